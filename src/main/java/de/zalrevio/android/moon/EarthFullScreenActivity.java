/*
 * Shows one Earth or continent image full screen, chosen from the image type and continent saved
 * in the MOONWIDGET preferences. onCreate maps that pair to a URL and starts a DownloadTask. The
 * task fetches and decodes the image on a worker thread and posts it through the handler to the
 * image view. handler and imgMap are assigned before the task starts, because the posted runnable
 * uses both.
 */
package de.zalrevio.android.moon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 
 * Fullscreen Earth Image Activity.
 *
 */
public class EarthFullScreenActivity extends Activity {
	/**
	 * Static, so the posted runnable sets its bitmap on whichever view the latest instance
	 * assigned.
	 */
	static ImageView imgMap;
	Handler handler;

	DownloadTask dt;
	static Bitmap bmImg = null;
	static final String urlStandard = "http://images.example/earth1.jpg";
	static final String urlClouds = "http://images.example/earth2.jpg";
	static final String urlWeather = "http://images.example/earth3.jpg";
	/**
	 * Only urlStandard ends in "1.jpg" and is decoded at full size. Every other URL here, the
	 * continent ones included, is decoded at half width and half height.
	 */
	static final String urlTopo = "http://images.example/earth4.jpg";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = getSharedPreferences("MOONWIDGET",
				MODE_PRIVATE);
		// Radio index 0 to 3 saved by EarthActivity; any other value matches no branch below and
		// keeps the default URL.
		int currentEarthView = prefs.getInt("SHOW_EARTH_IMAGE_TYPE", 0);
		// Continent code saved by EarthActivity's continent button: 0 Earth, 1 Europe, 2 North
		// America, 3 South America, 4 Middle America, 5 Africa, 7 Asia.
		int currentContinent = prefs.getInt("PREF_CURRENT_CONTINENT", 0);
		// Default used whenever the switch below sets nothing: an image type outside 0 to 3,
		// continent 6, or an unknown code. For example, continent 5 with type 2 gives the Africa
		// clouds URL, while continent 6 with any type keeps this one.
		String imageUrl = "http://images.example/earth1.jpg";
		setContentView(R.layout.earthfullscreen);
		// Created here on the main thread before the download starts, so the bitmap is posted back
		// to the UI thread.
		handler = new Handler();
		imgMap = (ImageView) findViewById(R.id.ImageViewEarthFullscreen);
		switch (currentContinent) {
		case 0:
			if (currentEarthView == 0) {
				imageUrl = urlStandard;
			} else if (currentEarthView == 1) {
				imageUrl = urlWeather;
			} else if (currentEarthView == 2) {
				imageUrl = urlClouds;
			} else if (currentEarthView == 3) {
				imageUrl = urlTopo;
			}
			break;
		case 1:
			if (currentEarthView == 0) {
				imageUrl = "http://images.example/europe.jpg";
			} else if (currentEarthView == 1) {
				imageUrl = "http://images.example/europe_weather.jpg";
			} else if (currentEarthView == 2) {
				imageUrl = "http://images.example/europe_clouds.jpg";
			} else if (currentEarthView == 3) {
				imageUrl = "http://images.example/europe_topo.jpg";
			}
			break;
		case 2:
			if (currentEarthView == 0) {
				imageUrl = "http://images.example/northamerica.jpg";
			} else if (currentEarthView == 1) {
				imageUrl = "http://images.example/northamerica_weather.jpg";
			} else if (currentEarthView == 2) {
				imageUrl = "http://images.example/northamerica_clouds.jpg";
			} else if (currentEarthView == 3) {
				imageUrl = "http://images.example/northamerica_topo.jpg";
			}
			break;
		case 3:
			if (currentEarthView == 0) {
				imageUrl = "http://images.example/southamerica.jpg";
			} else if (currentEarthView == 1) {
				imageUrl = "http://images.example/southamerica_weather.jpg";
			} else if (currentEarthView == 2) {
				imageUrl = "http://images.example/southamerica_clouds.jpg";
			} else if (currentEarthView == 3) {
				imageUrl = "http://images.example/southamerica_topo.jpg";
			}
			break;
		case 4:
			if (currentEarthView == 0) {
				imageUrl = "http://images.example/middleamerica.jpg";
			} else if (currentEarthView == 1) {
				imageUrl = "http://images.example/middleamerica_weather.jpg";
			} else if (currentEarthView == 2) {
				imageUrl = "http://images.example/middleamerica_clouds.jpg";
			} else if (currentEarthView == 3) {
				imageUrl = "http://images.example/middleamerica_topo.jpg";
			}
			break;
		case 5:
			if (currentEarthView == 0) {
				imageUrl = "http://images.example/africa.jpg";
			} else if (currentEarthView == 1) {
				imageUrl = "http://images.example/africa_weather.jpg";
			} else if (currentEarthView == 2) {
				imageUrl = "http://images.example/africa_clouds.jpg";
			} else if (currentEarthView == 3) {
				imageUrl = "http://images.example/africa_topo.jpg";
			}
			break;
		case 6:
			break;
		case 7:
			if (currentEarthView == 0) {
				imageUrl = "http://images.example/asia.jpg";
			} else if (currentEarthView == 1) {
				imageUrl = "http://images.example/asia_weather.jpg";
			} else if (currentEarthView == 2) {
				imageUrl = "http://images.example/asia_clouds.jpg";
			} else if (currentEarthView == 3) {
				imageUrl = "http://images.example/asia_topo.jpg";
			}
			break;
		default:
			imageUrl = "http://images.example/earth1.jpg";
		}

		// Started once per onCreate, so a recreated activity downloads the image again.
		dt = new DownloadTask();
		dt.execute(imageUrl);
	}

	/**
	 * Download Earth image and display in fullscreen.
	 */
	private class DownloadTask extends AsyncTask<String, Void, Void> {

		/**
		 * The dialog is created with the activity as its context; onPreExecute shows it and
		 * onPostExecute dismisses it, both on the UI thread.
		 */
		private ProgressDialog Dialog = new ProgressDialog(
				EarthFullScreenActivity.this);

		protected synchronized Void doInBackground(final String... urls) {
			try {
				HttpParams params = new BasicHttpParams();
				HttpConnectionParams.setStaleCheckingEnabled(params, false);
				HttpConnectionParams.setConnectionTimeout(params, 15000);
				HttpConnectionParams.setSoTimeout(params, 15000);
				DefaultHttpClient httpClient = new DefaultHttpClient(params);
				// Building a URL and then a URI rejects malformed strings; the exception lands in
				// the catch below.
				final URI url = new URL(urls[0]).toURI();

				HttpGet getMethod = new HttpGet(url);
				httpClient.execute(getMethod, new ResponseHandler<Void>() {
					public Void handleResponse(HttpResponse response)
							throws ClientProtocolException, IOException {
						HttpEntity resp_entity = response.getEntity();
						if (resp_entity != null) {
							InputStream is = resp_entity.getContent();
							if (is != null) {

								if (!url.toString().endsWith("1.jpg")) {
									BitmapFactory.Options options = new BitmapFactory.Options();
									// Decodes every second pixel in each direction; a 1000x800
									// image becomes 500x400 and takes a quarter of the memory.
									options.inSampleSize = 2;
									bmImg = BitmapFactory.decodeStream(is,
											null, options);

									Runnable r = new Runnable() {
										public void run() {
											imgMap.setImageBitmap(bmImg);
										}
									};
									// setImageBitmap must run on the UI thread, which is why the
									// update goes through the handler created in onCreate.
									handler.post(r);
								} else {

									bmImg = BitmapFactory.decodeStream(is);
									Runnable r = new Runnable() {
										public void run() {
											imgMap.setImageBitmap(bmImg);

										}
									};
									handler.post(r);
								}
							}
						}
						return null;
					}
				});
				// Closes the client's connections once the response handler has returned.
				httpClient.getConnectionManager().shutdown();

			} catch (Exception ex) {
				// Failures are only printed, so the view stays empty and the dialog is still
				// dismissed in onPostExecute.
				ex.printStackTrace();
			}
			return null;
		};

		protected void onPreExecute() {
			Dialog.setMessage("Downloading live image...");
			Dialog.show();
		};

		protected void onPostExecute(Void result) {
			try {
				// Runs after doInBackground returns, whether or not the download worked. Any
				// exception from dismiss is logged with its stack trace instead of propagating.
				Dialog.dismiss();
			} catch (Exception ex) {
				Log.w("LIVEBYTHEMOON", ex);
			}
		};
	}
}
