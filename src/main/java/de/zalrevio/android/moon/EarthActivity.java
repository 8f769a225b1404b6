/*
 * Shows a whole-Earth image picked with four radio buttons, lets the user tap the image to pick a
 * continent, and passes that choice on to the home-screen widget. Each image choice starts a
 * DownloadTask that fetches the picture off the UI thread and posts the decoded bitmap through the
 * handler to the Earth view. Touches move the Earth view's crosshair and map the touch position to
 * a continent code in selectedContinent, which the continent button saves under
 * PREF_CURRENT_CONTINENT. The image type is saved under SHOW_EARTH_IMAGE_TYPE in the same
 * MOONWIDGET preferences, so onCreate restores it and the fullscreen activity reads both values.
 */
package de.zalrevio.android.moon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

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
 * Provides an overview of the whole Earth. Different Views like visual,
 *                       clouds, weather or map are available.
 *                       Further you can select a Continent for the widget.
 *
 */

public class EarthActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener {

	static final int ID_DIALOG_LOADING = 1;
	static RadioButton rbMap = null;
	static Button btRefresh = null;
	static Button btSelectContinent = null;
	static TextView txtTitle = null;
	Handler handler;

	static DownloadTask dt;
	/**
	 * These fields are static, so all instances share them and each onCreate replaces them. A
	 * posted runnable sets its bitmap on whichever Earth view imgMap holds when the runnable runs.
	 */
	static Earth imgMap;
	static RadioButton rbStandard, rbWeather, rbClouds;
	/**
	 * Written on the download thread and read in the posted runnable on the UI thread; each
	 * finished download overwrites it.
	 */
	static Bitmap bmImg = null;

	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries a widget id; updateWidget
	 * passes it on as it stands.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	TextView txtObjectInfo = null;
	/**
	 * Continent code from the last touch: 0 Earth, 1 Europe, 2 North America, 3 South America, 4
	 * Middle America, 5 Africa, 7 Asia. onTouch never sets 6.
	 */
	static int selectedContinent = 0;
	/**
	 * Only urlStandard ends in "1.jpg", so DownloadTask decodes it at full size and the other
	 * three with inSampleSize 2, that is at half width and half height.
	 */
	static final String urlStandard = "http://images.example/earth1.jpg";
	static final String urlClouds = "http://images.example/earth2.jpg";
	static final String urlWeather = "http://images.example/earth3.jpg";
	static final String urlMap = "http://www.fourmilab.ch/cgi-bin/uncgi/Earth?img=NOAAtopo.evif&imgsize=600&dynimg=y&opt=-l&lat=55&ns=North&lon=27&ew=West&alt=222222&tle=&date=0&utc=&jd=";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.earthinfo);

		imgMap = (Earth) findViewById(R.id.EarthBigImage);
		imgMap.setOnTouchListener(this);

		txtObjectInfo = (TextView) findViewById(R.id.TextViewObjectInfoEarth);

		// The handler must be created here on the main thread, before the switch below starts a
		// download, because DownloadTask posts its bitmap through it.
		handler = new Handler();

		rbStandard = (RadioButton) findViewById(R.id.RadioButtonStandard);
		rbStandard.setOnClickListener(this);
		rbWeather = (RadioButton) findViewById(R.id.RadioButtonWeather);
		rbWeather.setOnClickListener(this);
		rbClouds = (RadioButton) findViewById(R.id.RadioButtonClouds);
		rbClouds.setOnClickListener(this);
		rbMap = (RadioButton) findViewById(R.id.RadioButtonMap);
		rbMap.setOnClickListener(this);

		// txtTitle must be assigned before the switch, since each show method sets its text.
		txtTitle = (TextView) findViewById(R.id.TextViewEarthTitle);

		Button btSelectContinent = (Button) findViewById(R.id.ButtonSetContinent);
		btSelectContinent.setOnClickListener(this);

		// Read the preferences and select the chosen kind of image.
		SharedPreferences prefs = getSharedPreferences("MOONWIDGET",
				MODE_PRIVATE);
		// Values 0 to 3 match the four radio buttons in order; any other value loads no image and
		// checks no button.
		int imType = prefs.getInt("SHOW_EARTH_IMAGE_TYPE", 0);
		switch (imType) {
		case 0:
			showVisual();
			rbStandard.setChecked(true);
			break;
		case 1:
			showWeather();
			rbWeather.setChecked(true);
			
			break;
		case 2:
			showClouds();
			rbClouds.setChecked(true);
			
			break;
		case 3:
			showMap();
			rbMap.setChecked(true);
			
			break;
		}
		// mAppWidgetId stays INVALID_APPWIDGET_ID without extras, and also when they hold no
		// widget id.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each item carries an intent, so with no onOptionsItemSelected override the framework
		// starts that activity when the item is picked.
		MenuItem mSettings = menu.add("Widget Settings...");
		Intent it = new Intent(this.getApplicationContext(),
				MyPreferenceActivity.class);
		mSettings.setIntent(it);
		MenuItem mFullscreen = menu.add("Fullscreen");
		Intent it2 = new Intent(this.getApplicationContext(),
				EarthFullScreenActivity.class);
		mFullscreen.setIntent(it2);

		return super.onCreateOptionsMenu(menu);
	}

	public void onClick(View v) {
		vibrate();
		// Besides the continent button, this listener is registered only on the four radio
		// buttons, so every other click is handled as a change of image type.
		if (v.getId() == R.id.ButtonSetContinent) {
			// Set the selected continent to show in the widget data view.				
				SharedPreferences.Editor prefs = getSharedPreferences(
						"MOONWIDGET", MODE_PRIVATE).edit();
				// Saves the code from the last touch. Before any touch it is 0, or whatever an
				// earlier instance in the same process left in the static field.
				prefs.putInt("PREF_CURRENT_CONTINENT", selectedContinent);
				prefs.commit();

			// Update widget data
			updateWidget();

			Toast t = Toast.makeText(this, "OK. The Continent has been set.",
					Toast.LENGTH_LONG);
			t.setMargin(10, 120);
			t.show();
		} else {
			// Radio buttons are tested in order and the first checked one wins. Each branch starts
			// a new download and stores its index, which onCreate and the fullscreen activity read
			// back.
			if (rbStandard.isChecked()) {
				showVisual();
				SharedPreferences.Editor prefs = getSharedPreferences(
						"MOONWIDGET", MODE_PRIVATE).edit();
				prefs.putInt("SHOW_EARTH_IMAGE_TYPE", 0);
				prefs.commit();
			} else if (rbWeather.isChecked()) {
				showWeather();
				SharedPreferences.Editor prefs = getSharedPreferences(
						"MOONWIDGET", MODE_PRIVATE).edit();
				prefs.putInt("SHOW_EARTH_IMAGE_TYPE", 1);
				prefs.commit();
			} else if (rbClouds.isChecked()) {
				showClouds();
				SharedPreferences.Editor prefs = getSharedPreferences(
						"MOONWIDGET", MODE_PRIVATE).edit();
				prefs.putInt("SHOW_EARTH_IMAGE_TYPE", 2);
				prefs.commit();
			} else if (rbMap.isChecked()) {
				showMap();
				SharedPreferences.Editor prefs = getSharedPreferences(
						"MOONWIDGET", MODE_PRIVATE).edit();
				prefs.putInt("SHOW_EARTH_IMAGE_TYPE", 3);
				prefs.commit();
			}
		}
	}

	/**
	 * Vibrate
	 */
	private void vibrate() {
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// A 20 ms pulse gives tactile feedback on every click, before the click is handled.
		long milliseconds = 20;
		v.vibrate(milliseconds);

	}

	/**
	 * Download Earth clouds image.
	 */
	private void showClouds() {
		// Each call starts a new task without cancelling one that is still running, so whichever
		// download posts last decides the image shown.
		dt = new DownloadTask();
		dt.execute(urlClouds);
		txtTitle.setText("Clouds");
	}

	/**
	 * Download and show a map of the Earth.
	 */
	private void showMap() {
		dt = new DownloadTask();
		dt.execute(urlMap);
		txtTitle.setText("Map");
	}

	/**
	 * Download and show a weather image of the Earth.
	 */
	private void showWeather() {
		dt = new DownloadTask();
		dt.execute(urlWeather);
		txtTitle.setText("Color Weather");
	}

	/**
	 * Download and show Earth image.
	 */
	private void showVisual() {
		dt = new DownloadTask();
		dt.execute(urlStandard);
		txtTitle.setText("Visual");
	}

	/**
	 * Update widget data
	 */
	private void updateWidget() {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(this);
		// Passes mAppWidgetId as it stands, which is INVALID_APPWIDGET_ID when the activity was
		// not started with a widget id.
		WidgetProvider.updateAppWidget(this, appWidgetManager,
				mAppWidgetId, "");

		// We need to update with the correct appWidget id
		Intent resultValue = new Intent();

		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				mAppWidgetId);
		// Returning the widget id with RESULT_OK is what a widget host expects from an activity it
		// started to configure a widget.
		setResult(RESULT_OK, resultValue);

		// Also broadcast an force update notification to all MoonWidgets
		// installed
		Intent i = new Intent("de.zalrevio.android.moon.FORCE_UPDATE");
		// The intent names no target component, so every receiver registered for this action gets
		// it.
		sendBroadcast(i);
	}

	/**
	 * OnTouch Listener for the map view. Calculate the current Location on the
	 * map according to the x/y touch/click position.
	 */
	public boolean onTouch(View v, MotionEvent event) {

		// Every event of the gesture runs this method, including down, move and up, so dragging
		// moves the crosshair and reselects the continent continuously.
		float xTouch = event.getX();
		// The crosshair is drawn at the shifted y as well, so it appears 100 pixels above the
		// finger.
		float yTouch = event.getY() - 100; // Vertical offset of the touch area

		imgMap.setClickX(xTouch);
		imgMap.setClickY(yTouch);
		imgMap.setHit(true);

		// Scale the touch position to the map coordinates
		float x = xTouch / 1.0f;
		// Dividing by 1.0f leaves the values unchanged, so the boxes below are in view pixels
		// after the 100-pixel shift.
		float y = yTouch / 1.0f;

		// Determine the continent from the touch position.
		// The boundaries depend on the map bitmap.
		if (x >= 172f && x <= 241f && y >= 107f && y <= 186f) {
			imgMap.setCurrentObject("Europe");
			selectedContinent = 1;
		} else if (x >= 174f && x <= 288f && y >= 197f && y <= 280f) {
			imgMap.setCurrentObject("Africa");
			selectedContinent = 5;
		} else if (x >= 14f && x <= 129f && y >= 213f && y <= 296f) {
			imgMap.setCurrentObject("South America");
			selectedContinent = 3;
		} else if (x >= 7f && x <= 113f && y >= 91f && y <= 176f) {
			imgMap.setCurrentObject("North America");
			selectedContinent = 2;
		} else if (x >= 3f && x <= 60f && y >= 178f && y <= 222f) {
			imgMap.setCurrentObject("Middle America");
			selectedContinent = 4;
		} else if (x >= 127f && x <= 287f && y >= 1f && y <= 86f) {
			imgMap.setCurrentObject("Asia");
			selectedContinent = 7;
		} else {
			imgMap.setCurrentObject("Earth");
			selectedContinent = 0;
		}

		// Redraw the view
		imgMap.invalidate();

		txtObjectInfo.setText(imgMap.getCurrentObject());
		// Returning true consumes the down event, so the rest of the gesture keeps arriving here.
		return true;
	}

	/**
	 * Download an Earth image and show it in the map view.
	 * 
	 */
	private class DownloadTask extends AsyncTask<String, Void, Void> {

		/**
		 * The dialog is created with the activity as its context; onPreExecute shows it and
		 * onPostExecute dismisses it, both on the UI thread.
		 */
		private ProgressDialog Dialog = new ProgressDialog(EarthActivity.this);

		protected synchronized Void doInBackground(final String... urls) {
			try {
				HttpParams params = new BasicHttpParams();
				HttpConnectionParams.setStaleCheckingEnabled(params, false);
				// 15000 ms bounds both the connect and each wait for data. A timeout throws and is
				// caught below, which leaves the previous image in place.
				HttpConnectionParams.setConnectionTimeout(params, 15000);
				HttpConnectionParams.setSoTimeout(params, 15000);
				DefaultHttpClient httpClient = new DefaultHttpClient(params);
				final URI url = new URL(urls[0]).toURI();

				HttpGet getMethod = new HttpGet(url);
				httpClient.execute(getMethod,
						new ResponseHandler<Void>() {
							public Void handleResponse(HttpResponse response)
									throws ClientProtocolException, IOException {
								HttpEntity resp_entity = response.getEntity();
								if (resp_entity != null) {
									InputStream is = resp_entity.getContent();
									if (is != null) {

										if (!url.toString()
												.endsWith("1.jpg")) {
											BitmapFactory.Options options = new BitmapFactory.Options();
											// Decodes every second pixel in each direction, so a
											// 1000x800 image becomes 500x400 and takes a quarter
											// of the memory.
											options.inSampleSize = 2;
											bmImg = BitmapFactory.decodeStream(
													is, null, options);

											Runnable r = new Runnable() {
												public void run() {
													// setImageBitmap must run on the UI thread, hence
													// the post through the handler created in onCreate.
													imgMap.setImageBitmap(bmImg);
												}
											};
											handler.post(r);
										} else {

											bmImg = BitmapFactory
													.decodeStream(is);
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
				httpClient.getConnectionManager().shutdown();

			} catch (Exception ex) {
				// Any failure, such as a malformed URL, a network error or a timeout, is only
				// printed. No image is set, and onPostExecute still dismisses the dialog.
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
				// exception from dismiss is logged as a warning and not rethrown.
				Dialog.dismiss();
			} catch (Exception ex) {
				Log.w("LIVEBYTHEMOON", ex.getMessage());
			}
		};
	}

	protected void onPause() {
		// Leaving the screen also refreshes the widget and sets the result, so a changed image
		// type reaches the widget even when the continent button was not pressed.
		updateWidget();
		super.onPause();

	}
}
