/*
 * Shows a moon map that names the surface feature under the user's finger and offers a details
 * screen for it. On create it wires the touch and button listeners and starts a background
 * download of the map image. The image is decoded, scaled and handed to the map view on the main
 * thread through a static Handler. Each touch shifts the point and tests it against fixed pixel
 * rectangles. The result goes into the Moon view as a label, a highlight rectangle and an object
 * number, and the details button is enabled once an object is chosen. Pausing frees the shared
 * bitmap, refreshes the home-screen widget and finishes the activity, so every visit starts a
 * fresh instance and a fresh download.
 */
package de.zalrevio.android.moon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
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
import android.widget.TextView;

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

public class MainActivity extends Activity implements View.OnClickListener, View.OnTouchListener
{
	/**
	 * Static so the download's response handler can post the bitmap to the main thread; it is
	 * created in onCreate before the download starts.
	 */
	static Handler handler;
	/**
	 * Shared by the download, which recycles any earlier bitmap before replacing it, and by
	 * onPause, which recycles the current one.
	 */
	static Bitmap bmImg;

	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries a widget id; updateWidget
	 * uses it both for the widget refresh and for the result.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	static Moon imgMap = null;
	TextView txtObjectInfo = null;
	static Button btShowDetails;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		handler = new Handler();
		txtObjectInfo = (TextView) findViewById(R.id.TextViewObjectInfo);
		imgMap = (Moon) findViewById(R.id.ImageViewMoonMap);
		imgMap.setOnTouchListener(this);
		// The download runs alongside the rest of onCreate; its bitmap reaches imgMap only through
		// a handler post, after the view lookup above has run.
		loadMoonMap();
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		btShowDetails = (Button) findViewById(R.id.ButtonShowDetails);
		btShowDetails.setOnClickListener(this);

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onClick(View v)
	{
		vibrate();
		// 12345 is the request code; onActivityResult only delegates, so the returned code is
		// never inspected.
		startActivityForResult(new Intent(this, MoonDetailsActivity.class), 12345);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Returning true below consumes the whole gesture, so moves as well as the first press
		// re-run the hit test and the crosshair follows the finger.
		super.onTouchEvent(event);
		float xTouch = event.getX();
		// The y coordinate is moved up by 100 pixels before both the crosshair and the hit test
		// use it, so the rectangles in identifyObject are in this shifted space.
		float yTouch = event.getY() - 100;
		imgMap.setClickX(xTouch);
		imgMap.setClickY(yTouch);

		int width = imgMap.getWidth();
		int height = imgMap.getHeight();

		identifyObject(width, height, xTouch, yTouch);
		imgMap.invalidate();
		txtObjectInfo.setText(imgMap.getCurrentObject());
		// Only identifyObject changes the number and it only assigns 1 to 15, so the button stays
		// disabled until the first hit; a miss keeps the previous selection and the button state.
		if (imgMap.getCurrentObjectNr() == 0)
			btShowDetails.setEnabled(false);
		else
			btShowDetails.setEnabled(true);
		return true;
	}

	/**
	 * Tests the point against fixed rectangles in order and takes the first that contains it,
	 * bounds inclusive. Overlaps make the order matter: a touch at (150, 100) lies in Mare Imbrium
	 * (x 65–156, y 22–118) and in Mare Vaporum (x 126–164, y 86–122), and Imbrium wins because it
	 * is tested first. A point inside no rectangle changes nothing.
	 */
	private void identifyObject(int width, int height, float x, float y)
	{
		if (((x >= 59) && (x <= 78)) && ((y >= 117) && (y <= 137)))
		{
			imgMap.setCurrentObject("Crater Copernicus, diameter: 92Km");
			// width - (width - 78) reduces to 78, so the highlight uses the same absolute pixel
			// bounds as the test whatever the view size; every branch follows this pattern.
			imgMap.setObjectRectCoords(59, 117, (width - (width - 78)), (height - (height - 137)));
			// Vibrates only when the selection changes, so dragging within one feature buzzes
			// once.
			if (imgMap.getCurrentObjectNr() != 13)
				vibrate();
			imgMap.setCurrentObjectNr(13);
		}

		else if (((x >= 290) && (x <= 345)) && ((y >= 74) && (y <= 131)))
		{
			imgMap.setCurrentObject("Mare Crisium (Sea of Crisis)");
			imgMap.setObjectRectCoords(290, 74, (width - (width - 345)), (height - (height - 131)));
			if (imgMap.getCurrentObjectNr() != 2)
				vibrate();
			imgMap.setCurrentObjectNr(2);
		}

		else if (((x >= 200) && (x <= 285)) && ((y >= 89) && (y <= 156)))
		{
			imgMap.setCurrentObject("Mare Tranquilitatis (Sea of Tranquility)");
			imgMap.setObjectRectCoords(200, 89, (width - (width - 285)), (height - (height - 156)));
			if (imgMap.getCurrentObjectNr() != 3)
				vibrate();
			imgMap.setCurrentObjectNr(3);
		}

		else if (((x >= 275) && (x <= 324)) && ((y >= 133) && (y <= 196)))
		{
			imgMap.setCurrentObject("Mare Fecunditatis (Sea of Fecundity)");
			imgMap.setObjectRectCoords(275, 133, (width - (width - 324)), (height - (height - 196)));
			if (imgMap.getCurrentObjectNr() != 4)
				vibrate();
			imgMap.setCurrentObjectNr(4);
		}

		else if (((x >= 161) && (x <= 227)) && ((y >= 38) && (y <= 96)))
		{
			imgMap.setCurrentObject("Mare Serenitatis (Sea of Serenity)");
			imgMap.setObjectRectCoords(161, 38, (width - (width - 227)), (height - (height - 96)));
			if (imgMap.getCurrentObjectNr() != 5)
				vibrate();
			imgMap.setCurrentObjectNr(5);
		}

		else if (((x >= 65) && (x <= 156)) && ((y >= 22) && (y <= 118)))
		{
			imgMap.setCurrentObject("Mare Imbrium (Sea of rains)");
			imgMap.setObjectRectCoords(65, 22, (width - (width - 156)), (height - (height - 118)));
			if (imgMap.getCurrentObjectNr() != 6)
				vibrate();
			imgMap.setCurrentObjectNr(6);
		}

		else if (((x >= 4) && (x <= 64)) && ((y >= 108) && (y <= 215)))
		{
			imgMap.setCurrentObject("Oceanis Procellarum (Ocean of Storms)");
			imgMap.setObjectRectCoords(4, 108, (width - (width - 64)), (height - (height - 215)));
			if (imgMap.getCurrentObjectNr() != 7)
				vibrate();
			imgMap.setCurrentObjectNr(7);
		}

		else if (((x >= 70) && (x <= 108)) && ((y >= 188) && (y <= 254)))
		{
			imgMap.setCurrentObject("Mare Nubium (Sea of Clouds)");
			imgMap.setObjectRectCoords(70, 188, (width - (width - 108)), (height - (height - 254)));
			if (imgMap.getCurrentObjectNr() != 8)
				vibrate();
			imgMap.setCurrentObjectNr(8);
		}

		else if (((x >= 218) && (x <= 257)) && ((y >= 178) && (y <= 227)))
		{
			imgMap.setCurrentObject("Mare Nectaris (Sea of Nectar)");
			imgMap.setObjectRectCoords(218, 178, (width - (width - 257)), (height - (height - 227)));
			if (imgMap.getCurrentObjectNr() != 9)
				vibrate();
			imgMap.setCurrentObjectNr(9);
		}

		else if (((x >= 145) && (x <= 236)) && ((y >= 1) && (y <= 23)))
		{
			imgMap.setCurrentObject("Mare Frigoris (Sea of Cold)");
			imgMap.setObjectRectCoords(145, 1, (width - (width - 236)), (height - (height - 23)));
			if (imgMap.getCurrentObjectNr() != 10)
				vibrate();
			imgMap.setCurrentObjectNr(10);
		}

		else if (((x >= 106) && (x <= 130)) && ((y >= 170) && (y <= 190)))
		{
			imgMap.setCurrentObject("Crater Ptolemaeus");
			imgMap.setObjectRectCoords(106, 170, (width - (width - 130)), (height - (height - 190)));
			if (imgMap.getCurrentObjectNr() != 11)
				vibrate();
			imgMap.setCurrentObjectNr(11);
		}

		else if (((x >= 23) && (x <= 57)) && ((y >= 227) && (y <= 280)))
		{
			imgMap.setCurrentObject("Mare Humorum (Sea of Moisture)");
			imgMap.setObjectRectCoords(23, 227, (width - (width - 57)), (height - (height - 280)));
			if (imgMap.getCurrentObjectNr() != 12)
				vibrate();
			imgMap.setCurrentObjectNr(12);
		}

		else if (((x >= 126) && (x <= 164)) && ((y >= 86) && (y <= 122)))
		{
			imgMap.setCurrentObject("Mare Vaporum (Sea of Vapors)");
			imgMap.setObjectRectCoords(126, 86, (width - (width - 164)), (height - (height - 122)));
			if (imgMap.getCurrentObjectNr() != 1)
				vibrate();
			imgMap.setCurrentObjectNr(1);
		}

		else if (((x >= 133) && (x <= 149)) && ((y >= 178) && (y <= 195)))
		{
			imgMap.setCurrentObject("Crater Albategnius");
			imgMap.setObjectRectCoords(133, 178, (width - (width - 149)), (height - (height - 195)));
			if (imgMap.getCurrentObjectNr() != 14)
				vibrate();
			imgMap.setCurrentObjectNr(14);
		}
		else if (((x >= 300) && (x <= 323)) && ((y >= 232) && (y <= 253)))
		{
			imgMap.setCurrentObject("Crater Petavius");
			imgMap.setObjectRectCoords(300, 232, (width - (width - 323)), (height - (height - 253)));
			if (imgMap.getCurrentObjectNr() != 15)
				vibrate();
			imgMap.setCurrentObjectNr(15);
		}

	}

	private void vibrate()
	{
		// A 20 ms pulse, used for each new selection and each press of the details button.
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		long milliseconds = 20;
		vibrator.vibrate(milliseconds);
	}

	private void loadMoonMap()
	{

		new DownloadTask().execute("");
	}

	/**
	 * onPreExecute shows the progress dialog on the main thread, doInBackground fetches and
	 * decodes off it, and onPostExecute dismisses the dialog whether or not the download
	 * succeeded.
	 */
	private class DownloadTask extends AsyncTask<String, Void, Void>
	{

		private InputStream is;

		private ProgressDialog Dialog = new ProgressDialog(MainActivity.this);

		protected synchronized Void doInBackground(String... urls)
		{
			try
			{

				URI url = new URL("http://moonimages.example/moon2.jpg").toURI();

				HttpParams params = new BasicHttpParams();
				// A 15 s limit applies both to connecting and to each wait for socket data.
				HttpConnectionParams.setStaleCheckingEnabled(params, false);
				HttpConnectionParams.setConnectionTimeout(params, 15000);
				HttpConnectionParams.setSoTimeout(params, 15000);
				DefaultHttpClient httpClient = new DefaultHttpClient(params);

				HttpGet getMethod = new HttpGet(url);

				// The response is consumed inside this handler, before execute returns and the
				// connection manager is shut down below.
				httpClient.execute(getMethod, new ResponseHandler<Void>()
				{

					public Void handleResponse(HttpResponse response) throws ClientProtocolException, IOException
					{
						HttpEntity resp_entity = response.getEntity();

						if (resp_entity != null)
						{
							InputStream is = resp_entity.getContent();
							BitmapFactory.Options options = new BitmapFactory.Options();
							// Decodes at half width and half height, a quarter of the pixels,
							// before the result is scaled to 600 by 600 regardless of the source
							// aspect ratio.
							options.inSampleSize = 2;

							if (bmImg != null)
								bmImg.recycle();

							bmImg = BitmapFactory.decodeStream(is, null, options);

							bmImg = Bitmap.createScaledBitmap(bmImg, 600, 600, true);
							// Views must be changed on the main thread, so the bitmap is given to
							// imgMap through the handler instead of being set here.
							handler.post(new Runnable()
							{

								public void run()
								{
									imgMap.setImageBitmap(bmImg);
								}
							});

						}
						return null;
					}
				});
				httpClient.getConnectionManager().shutdown();

			}
			catch (Exception ex)
			{
				// Any failure while building the request, fetching or decoding ends here; the task
				// still completes, so onPostExecute still dismisses the dialog.
				ex.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPreExecute()
		{
			try
			{
				Dialog.setMessage("Downloading live image...");
				// Back can dismiss the dialog; nothing here cancels the task along with it.
				Dialog.setCancelable(true);
				Dialog.show();
			}
			catch (Exception ex)
			{
				if (ex.getMessage() != null)
					Log.e("LIVEBYTHEMOON", ex.getMessage());
				else
					Log.e("LIVEBYTHEMOON", "Could not get error message! message is null!");
			}

		}

		@Override
		protected void onPostExecute(Void result)
		{
			try
			{
				Dialog.dismiss();
			}
			catch (Exception ex)
			{
				if (ex.getMessage() != null)
					Log.e("LIVEBYTHEMOON", ex.getMessage());
				else
					Log.e("LIVEBYTHEMOON", "Could not get error message! message is null!");
			}

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The item carries its own intent, so selecting it opens MyPreferenceActivity without an
		// onOptionsItemSelected handler.
		MenuItem mSettings = menu.add("Widget Settings...");
		Intent it = new Intent(this, MyPreferenceActivity.class);
		mSettings.setIntent(it);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onPause()
	{
		// Takes the shared bitmap off the map, so that no redraw uses it, and frees it before
		// updateWidget finishes the activity.
		imgMap.setImageDrawable(null);
		if (bmImg != null)
			bmImg.recycle();
		// updateWidget ends by finishing the activity, so any pause closes this instance,
		// including opening the details screen or the settings.
		updateWidget();
		super.onPause();
	}

	private void updateWidget()
	{
		// create an update intent and broadcast it

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		WidgetProvider.updateAppWidget(this, appWidgetManager, mAppWidgetId, "");

		// create an intent to return to the widget start activity
		Intent resultValue = new Intent();
		// The result carries the widget id, or INVALID_APPWIDGET_ID when the launching intent had
		// none.
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

		// finish success
		setResult(RESULT_OK, resultValue);

		// This custom broadcast is sent in addition to the direct widget update above.
		sendBroadcast(new Intent("de.zalrevio.android.moon.FORCE_UPDATE"));

		finish();
	}

}
