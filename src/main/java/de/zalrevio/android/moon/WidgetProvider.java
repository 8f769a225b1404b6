/*
 * Drives a home-screen widget that shows a moon-phase image, an earth or continent image and,
 * optionally, a text with the computed phase and region name. Broadcasts arrive in onReceive,
 * which moves the work onto a background task. A repeating alarm sends FORCE_UPDATE every
 * WIDGET_UPDATE_TIME_MINUTES: it is set when the first instance appears or after boot, and
 * cancelled when the last instance goes. Each such update, like onUpdate, runs updateAppWidget for
 * each widget id. updateAppWidget reads the saved settings into static fields, picks the view IDs
 * for the chosen skin and wires the clicks; downloadImages then fetches both images over HTTP into
 * the RemoteViews before they are pushed. Those static fields are shared across calls, so the IDs
 * and continentString set by one update are what later steps and the next update see.
 */
package de.zalrevio.android.moon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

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
 * Widget Provider class implementation. Displays the widget within user's home screen.
 */

public class WidgetProvider extends AppWidgetProvider {

	/**
	 * Phase indexes 0 to 7 that calcMoonPhase's switch turns into text; its formula yields exactly
	 * this range.
	 */
	private final static int NEW_MOON = 0;
    private final static int WAXING_CRESCENT = 1;
    private final static int FIRST_QUARTER = 2;
    private final static int WAXING_GIBBOUS = 3;
    private final static int FULL_MOON = 4;
    private final static int WANING_GIBBOUS = 5;
    private final static int LAST_QUARTER = 6;
    private final static int WANING_CRESCENT = 7;

    /**
     * Image addresses, four per region; downloadImages picks one by continent and earth view,
     * where view 0 is the plain image, 1 weather, 2 clouds and 3 topo.
     */
    public static final String URL_AFRICA = "http://www.moonwidget.example/africa.jpg";
    public static final String URL_AFRICA_CLOUDS = "http://www.moonwidget.example/africa_clouds.jpg";
    public static final String URL_AFRICA_TOPO = "http://www.moonwidget.example/africa_topo.jpg";
    public static final String URL_AFRICA_WEATHER = "http://www.moonwidget.example/africa_weather.jpg";
    public static final String URL_ASIA = "http://www.moonwidget.example/asia.jpg";
    public static final String URL_ASIA_CLOUDS = "http://www.moonwidget.example/asia_clouds.jpg";
    public static final String URL_ASIA_TOPO = "http://www.moonwidget.example/asia_topo.jpg";
    public static final String URL_ASIA_WEATHER = "http://www.moonwidget.example/asia_weather.jpg";
    public static final String URL_EARTH = "http://www.moonwidget.example/earth1.jpg";
    public static final String URL_EARTH_CLOUDS = "http://www.moonwidget.example/earth2.jpg";
    public static final String URL_EARTH_TOPO = "http://www.moonwidget.example/earth4.jpg";
    public static final String URL_EARTH_WEATHER = "http://www.moonwidget.example/earth3.jpg";
    public static final String URL_EUROPE = "http://www.moonwidget.example/europe.jpg";
    public static final String URL_EUROPE_CLOUDS = "http://www.moonwidget.example/europe_clouds.jpg";
    public static final String URL_EUROPE_TOPO = "http://www.moonwidget.example/europe_topo.jpg";
    public static final String URL_EUROPE_WEATHER = "http://www.moonwidget.example/europe_weather.jpg";
    public static final String URL_MIDDLE_AMERICA = "http://www.moonwidget.example/middleamerica.jpg";
    public static final String URL_MIDDLE_AMERICA_CLOUDS = "http://www.moonwidget.example/middleamerica_clouds.jpg";
    public static final String URL_MIDDLE_AMERICA_TOPO = "http://www.moonwidget.example/middleamerica_topo.jpg";
    public static final String URL_MIDDLE_AMERICA_WEATHER = "http://www.moonwidget.example/middleamerica_weather.jpg";
    public static final String URL_NORTH_AMERICA = "http://www.moonwidget.example/northamerica.jpg";
    public static final String URL_NORTH_AMERICA_CLOUDS = "http://www.moonwidget.example/northamerica_clouds.jpg";
    public static final String URL_NORTH_AMERICA_TOPO = "http://www.moonwidget.example/northamerica_topo.jpg";
    public static final String URL_NORTH_AMERICA_WEATHER = "http://www.moonwidget.example/northamerica_weather.jpg";
    public static final String URL_SOUTH_AMERICA = "http://www.moonwidget.example/southamerica.jpg";
    public static final String URL_SOUTH_AMERICA_CLOUDS = "http://www.moonwidget.example/southamerica_clouds.jpg";
    public static final String URL_SOUTH_AMERICA_TOPO = "http://www.moonwidget.example/southamerica_topo.jpg";
    public static final String URL_SOUTH_AMERICA_WEATHER = "http://www.moonwidget.example/southamerica_weather.jpg";

    /**
     * Widget update time in minutes
     */
    public static final int WIDGET_UPDATE_TIME_MINUTES = 30;
    /**
     * Shall widget show the moon?
     */
    static boolean bMoon=true;
    /**
     * Shall widget show the earth?
     */
    static boolean bEarth=true;
    /**
     * Shall widget show text message?
     */
	static boolean bShowText=false;
	/**
	 * Shall widget be shown in small size?
	 */
	static boolean bSmallwidget=false;
	/**
	 * Current preferred continent
	 */
	static int currentContinent = 0;
	
	/**
	 * Current preferred earth view
	 */
	static int currentEarthView =0;
	
	/**
	 * Used to display correct preferred continent in widet text
	 */
	static String continentString = "Earth";
	
	/**
	 * Active skin to use
	 */
	static int activeSkin = 0;
		
	/**
	 * View IDs of the moon image, earth image and phase text in the active skin. updateAppWidget
	 * sets them, and loadImage and downloadImages write through them; being static, they keep the
	 * last skin's values between updates.
	 */
	static int imgMoonID;
	static int imgEarthID;
	static int txtMoonPhaseID;
	
	/**
	 * Decoded downloads, phase image then earth image. The response handlers write them,
	 * downloadImages copies them into the views, and its finally block clears both after each
	 * pass.
	 */
	static Bitmap bmImg = null;
	static Bitmap bmImg2 = null;
	
	/**
	 * Action of the alarm broadcast that refreshes every instance; onEnabled, onDisabled and the
	 * boot branch all build their PendingIntent from it.
	 */
	public static final String FORCE_UPDATE = "de.zalrevio.android.moon.FORCE_UPDATE";
	/**
	 * Matched in onReceive to arm the alarm again after a restart, since alarms set with
	 * AlarmManager do not survive a reboot.
	 */
	public static final String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The updates download images, which must not hold up the main thread: the broadcast is
		// handled in a background task, and goAsync keeps it open until the task has ended. goAsync
		// gives null when onReceive is called directly rather than for a broadcast.
		final PendingResult result = goAsync();
		new AsyncTask<Void, Void, Void>() {
		@Override
		protected Void doInBackground(Void... params) {
		// The base class dispatches the standard widget broadcasts to onUpdate, onEnabled,
		// onDisabled and onDeleted, so those callbacks also run on this background thread; only
		// after that are the two custom actions checked.
		WidgetProvider.super.onReceive(context, intent);
		
		// The action is compared without regard to case; a FORCE_UPDATE from the alarm refreshes
		// every placed instance, each downloading its own pair of images.
		if (intent.getAction().equalsIgnoreCase(FORCE_UPDATE)) {
			
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
				
			for (int i=0; i< ids.length;i++) {
					updateAppWidget(context, appWidgetManager, ids[i],"");
			}
		} 
			else if (intent.getAction().equalsIgnoreCase(BOOT_COMPLETED)) {
				AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				 
			    // Same action and request code 0 as in onEnabled and onDisabled, so all three refer
			    // to one PendingIntent. setRepeating replaces an existing alarm for it, and cancel
			    // removes it.
			    Intent intentAlarm = new Intent(FORCE_UPDATE);
			    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentAlarm,
			        PendingIntent.FLAG_UPDATE_CURRENT);
			 
			    // Wakes the device with a first trigger right away and then every 30 × 60 × 1000 =
			    // 1,800,000 ms, the same period onEnabled uses.
			    alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
			        SystemClock.elapsedRealtime(), WidgetProvider.WIDGET_UPDATE_TIME_MINUTES * 60 * 1000L,
			        pendingIntent);
			    
			    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
				
				for (int i=0; i< ids.length;i++) {
						updateAppWidget(context, appWidgetManager, ids[i],"");	
				}
			}
		return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			// Ends the async broadcast only after all updates in doInBackground are done; result
			// is null when no broadcast is pending.
			if (result != null) result.finish();
		}
		}.execute();
	}
	
	/**
     * Called once the first widget instance is placed on home screen.
     * Automatically sets update time to WIDGET_UPDATE_TIME_MINUTES
     */
	@Override
	public void onEnabled(Context context) {		
		super.onEnabled(context);
		AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		 
	    Intent intent = new Intent(FORCE_UPDATE);
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
	        PendingIntent.FLAG_UPDATE_CURRENT);
	 
	    // First trigger now, then every 1,800,000 ms; this product is computed in int and stays
	    // well within its range.
	    alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
	        SystemClock.elapsedRealtime(), WidgetProvider.WIDGET_UPDATE_TIME_MINUTES*60*1000,
	        pendingIntent);
		}

	/**
     * Called after the last instance of the widget is deleted from home screen
     * Disable widget update.
     */
	@Override
	public void onDisabled(Context context) {		
		super.onDisabled(context);	
		AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		 
	    Intent intent = new Intent(FORCE_UPDATE);
	    // An equal intent with the same request code yields the PendingIntent the alarm was set
	    // with, which is what cancel has to match.
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
	        PendingIntent.FLAG_UPDATE_CURRENT);
	    // Cancels the shared update alarm once no instance is left.
	    alarms.cancel(pendingIntent);
		}

	/**
     * Called when instances of the widget are deleted from homescreen.
     * Nothing to do here: the remaining instances keep the shared update alarm.
     * @param context, the application context
     * @param appWidgetIds, the widget IDs that are deleted.
     */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);	
		}

	/**
     * Called when a instance of the widget needs to be updated (on creation or update time)
     * @param context, the application context
     * @param appWidgetManager, the widget manager instance
     * @param appWidgetIds, the app instance id to update
     */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		//Show the initial layout first, before the images are downloaded
		final RemoteViews views = new RemoteViews(context.getPackageName(),
		        R.layout.widget_initial_layout);
		// The initial layout goes to every id first, so each instance shows something while the
		// slower, downloading updates below run one after another.
		final int N = appWidgetIds.length;
		for (int i=0; i<N; i++) {
			appWidgetManager.updateAppWidget(appWidgetIds[i], views);
		}
		
		//Update widgets
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			// Each call downloads both images again, so N instances cost N pairs of downloads.
			updateAppWidget(context, appWidgetManager, appWidgetId,"");	
		}
	
	}
/**
 * Downloads the moon and earth images into the views and sets the visibility of moon and earth
 * @param views, the widget views to fill
 * @param bShowEarth, whether the earth image is shown
 * @param bShowMoon, whether the moon image and text are shown
 * @param iCurrentContinent, the preferred continent
 * @param iCurrentEarthView, the preferred earth view
 */
	@SuppressWarnings("deprecation")
	 private static void loadImage(RemoteViews views,boolean bShowEarth,boolean bShowMoon,int iCurrentContinent,int iCurrentEarthView) {
		 
			// downloadImages catches its own failures and writes a message instead of throwing, so
			// the visibility below is still set after a failed download.
			try {
				downloadImages(views,iCurrentContinent,iCurrentEarthView);
	            // INVISIBLE keeps the hidden view's space in the layout, so the other image does
	            // not shift.
	            if (bShowEarth==false) views.setViewVisibility(imgEarthID, View.INVISIBLE); else views.setViewVisibility(imgEarthID, View.VISIBLE);
	            if (bShowMoon==false) {
	            	views.setViewVisibility(imgMoonID, View.INVISIBLE); 
	            	views.setViewVisibility(txtMoonPhaseID, View.INVISIBLE);
	            } else { 
	            	views.setViewVisibility(imgMoonID, View.VISIBLE);
	            	views.setViewVisibility(txtMoonPhaseID, View.VISIBLE);
	            }
	        } catch (IOException e) {
	            System.out.println("WIDGET FEHLER!!!: ");
	            e.printStackTrace();
	        }
	}
	
	/**
	 * Static and synchronized, so only one download pass runs at a time across all instances,
	 * since every pass writes the shared bitmaps and continentString. Any failure, whether in
	 * either download or in building the address, is logged and the phase text becomes "no
	 * connection yet."; a phase image set before the failure stays in the views.
	 */
	private static synchronized void downloadImages(RemoteViews views,int iCurrentContinent,int iCurrentEarthView) throws MalformedURLException, IOException {
		try {
			try {
				final HttpParams httpParams = new BasicHttpParams();
				// Stale checking is off, and connecting and reading each time out after 20 s. Each
				// download builds its own client and shuts it down afterwards.
				HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
				HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000);
				HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
				final DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
				
				URI uri = new URL("http://www.moonwidget.example/phase.gif").toURI();
			    HttpGet hg = new HttpGet(uri);
				ResponseHandler<Void> responseHandler = new ResponseHandler<Void>() {

			    	public Void handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
						HttpEntity resp_entity = response.getEntity();
				    	if (resp_entity != null) {
				    			final InputStream is = resp_entity.getContent();
				    			BitmapFactory.Options bmfo = new BitmapFactory.Options(); 
				    	    	// inSampleSize 2 decodes at half width and height, a quarter of
				    	    	// the pixels; a 400 × 400 image becomes 200 × 200.
				    	    	bmfo.inSampleSize = 2;
				    	    				    	    	
				    			// When the response has no entity, bmImg stays null from the
				    			// previous finally block; a stream that cannot be decoded also
				    			// gives null.
				    			bmImg = BitmapFactory.decodeStream(is, null, bmfo);
				    			is.close();
						}
						return null;
					}
				};
				httpclient.execute(hg,responseHandler );
				// The first client is shut down before the second download starts.
				httpclient.getConnectionManager().shutdown();
				
				HttpParams httpParams2 = new BasicHttpParams();
				HttpConnectionParams.setStaleCheckingEnabled(httpParams2, false);
				// The earth image gets 15 s timeouts, shorter than the 20 s used for the phase
				// image.
				HttpConnectionParams.setConnectionTimeout(httpParams2, 15 * 1000);
				HttpConnectionParams.setSoTimeout(httpParams2, 15 * 1000);
				final DefaultHttpClient httpclient2 = new DefaultHttpClient(httpParams2);
				
				views.setImageViewBitmap(imgMoonID, bmImg);
				String fileURL = null;
				
				// Continent 0 to 7 selects the region and earth view 0 to 3 the variant, and
				// continentString is set for the text. For example, continent 1 with view 2 gives
				// URL_EUROPE_CLOUDS and "Europe".
				switch (iCurrentContinent) {
				
				case 0: // 0 = Earth
					if (iCurrentEarthView == 0) {
						fileURL = URL_EARTH;
					}
					else
						if (iCurrentEarthView == 1) {
							fileURL = URL_EARTH_WEATHER;
						}
							else if (iCurrentEarthView == 2) {
									fileURL = URL_EARTH_CLOUDS;
								}
								else if (iCurrentEarthView == 3) {
									fileURL = URL_EARTH_TOPO;
								}
							
					continentString = "Earth";
					break;
					
				case 1: // 1 = Europe
					if (iCurrentEarthView == 0) {
						fileURL = URL_EUROPE;
					}
					else
						if (iCurrentEarthView == 1) {
							fileURL = URL_EUROPE_WEATHER;
						}
							else if (iCurrentEarthView == 2) {
									fileURL = URL_EUROPE_CLOUDS;
								}
								else if (iCurrentEarthView == 3) {
									fileURL = URL_EUROPE_TOPO;
								}
					continentString = "Europe";
					break;
						
				case 2: // 2 = North America
					if (iCurrentEarthView == 0) {
						fileURL = URL_NORTH_AMERICA;
					}
					else
						if (iCurrentEarthView == 1) {
							fileURL = URL_NORTH_AMERICA_WEATHER;
						}
							else if (iCurrentEarthView == 2) {
									fileURL = URL_NORTH_AMERICA_CLOUDS;
								}
								else if (iCurrentEarthView == 3) {
									fileURL = URL_NORTH_AMERICA_TOPO;
								}
					continentString = "North America";
					break;
						
				case 3: // 3 = South America
					if (iCurrentEarthView == 0) {
						fileURL = URL_SOUTH_AMERICA;
					}
					else
						if (iCurrentEarthView == 1) {
							fileURL = URL_SOUTH_AMERICA_WEATHER;
						}
							else if (iCurrentEarthView == 2) {
									fileURL = URL_SOUTH_AMERICA_CLOUDS;
								}
								else if (iCurrentEarthView == 3) {
									fileURL = URL_SOUTH_AMERICA_TOPO;
								}
								
					continentString="South America";
					break;
						
				case 4: // 4 = Middle America
					if (iCurrentEarthView == 0) {
						fileURL = URL_MIDDLE_AMERICA;
					}
					else
						if (iCurrentEarthView == 1) {
							fileURL = URL_MIDDLE_AMERICA_WEATHER;
						}
							else if (iCurrentEarthView == 2) {
									fileURL = URL_MIDDLE_AMERICA_CLOUDS;
								}
								else if (iCurrentEarthView == 3) {
									fileURL = URL_MIDDLE_AMERICA_TOPO;
								}
					continentString="Middle America";
					break;
						
				case 5: // 5 = Africa
					if (iCurrentEarthView == 0) {
						fileURL = URL_AFRICA;
					}
					else
						if (iCurrentEarthView == 1) {
							fileURL = URL_AFRICA_WEATHER;
						}
							else if (iCurrentEarthView == 2) {
									fileURL = URL_AFRICA_CLOUDS;
								}
								else if (iCurrentEarthView == 3) {
									fileURL = URL_AFRICA_TOPO;
								}
					continentString = "Africa";
					break;
						
				case 6:
					break;
						
				case 7: // 7 = Asia
					if (iCurrentEarthView == 0) {
						fileURL = URL_ASIA;
					}
					else
						if (iCurrentEarthView == 1) {
							fileURL = URL_ASIA_WEATHER;
						}
							else if (iCurrentEarthView == 2) {
									fileURL = URL_ASIA_CLOUDS;
								}
								else if (iCurrentEarthView == 3) {
									fileURL = URL_ASIA_TOPO;
								}
					continentString = "Asia";
					break;
					
					// Continents outside 0 to 7, negative ones included, get the plain earth image
					// whatever the earth view is.
					default:
						fileURL=URL_EARTH;
						continentString = "Earth";
						break;	
	}
				// The phase text was set before this switch chose continentString; set it again with it.
				if (bMoon == true && bShowText == true) views.setTextViewText(txtMoonPhaseID,"   "+calcMoonPhase()+"      "+continentString);
				
				uri = new URL(fileURL).toURI();
			    hg = new HttpGet(uri);
			    responseHandler = new ResponseHandler<Void>() {

			    	public synchronized Void handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
						HttpEntity resp_entity = response.getEntity();
				    	if (resp_entity != null) {
				    			final InputStream is2 = resp_entity.getContent();
				    			BitmapFactory.Options bmfo2 = new BitmapFactory.Options(); 
				    	    	bmfo2.inSampleSize = 2;
				    	    				    	    	
				    			// Same half-size decode as the phase image; the result lands in
				    			// bmImg2 and then in the earth view.
				    			bmImg2 = BitmapFactory.decodeStream(is2, null, bmfo2);
				    			is2.close();
				    			
						}
						return null;
					}
				};
				httpclient2.execute(hg,responseHandler);
				httpclient2.getConnectionManager().shutdown();
				views.setImageViewBitmap(imgEarthID, bmImg2);
			
				} catch (Exception e) {
					// String.valueOf turns a null message into the text "null" for the log call.
					Log.w("LIVEBYTHEMOON", String.valueOf(e.getMessage()));
					views.setTextViewText(txtMoonPhaseID, "no connection yet.");
				}
		}
		finally {
			// Clearing the statics drops this class's references to the bitmaps once they sit in
			// the views, so they are not held until the next update.
			bmImg = null;
			bmImg2 = null;
			}
	}
	

    /**
     * Widget update implementation
     * @param context, the application context
     * @param appWidgetManager, the widget manager instance
     * @param appWidgetId, the app instance id to update
     * @param detailed, currently unused
     */
    @SuppressWarnings("deprecation")
	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,int appWidgetId,String detailed) {


    	try {
	    	PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			// The wake lock keeps the device awake while the downloads run; the inner finally
			// releases it after the push, whether or not the push fails.
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
			wl.acquire();
			
			// The keys here must match those written by the settings screens.
			SharedPreferences prefs= context.getSharedPreferences("MOONWIDGET", Context.MODE_PRIVATE);
			// Defaults when nothing is saved: both images shown, no text, skin 0, continent 0
			// (earth) and earth view 0 (plain image).
			bEarth = prefs.getBoolean("SHOW_EARTH", true);
			bMoon = prefs.getBoolean("SHOW_MOON", true);
			bShowText = prefs.getBoolean("SHOW_TEXT",false);
			activeSkin = prefs.getInt("SKIN_USED", 0);
			
			currentContinent = prefs.getInt("PREF_CURRENT_CONTINENT", 0);
			currentEarthView = prefs.getInt("SHOW_EARTH_IMAGE_TYPE", 0);
			
			// Build the widget update for today
		    RemoteViews updateViews = new RemoteViews(context
		            .getPackageName(), R.layout.widget_initial_layout);
		    
		    // Each skin uses its own group of views in the same layout. The chosen group is made
		    // visible and the other two gone, and the image and text IDs point into that group.
		    switch (activeSkin) {
		    
		    case 0:
		    	imgEarthID = R.id.ImageViewEarth;
				imgMoonID = R.id.ImageViewMoon;
				txtMoonPhaseID = R.id.TextViewMoonPhase;
				updateViews.setViewVisibility(R.id.LinearLayout02, View.VISIBLE);
				updateViews.setViewVisibility(R.id.LinearLayout03, View.GONE);
				updateViews.setViewVisibility(R.id.LinearLayout04, View.GONE);
				
		    	
		    	break;
		    	
		    case 1:
		    	imgEarthID = R.id.ImageViewEarth2;
				imgMoonID = R.id.ImageViewMoon2;
				txtMoonPhaseID = R.id.TextViewMoonPhase2;
				updateViews.setViewVisibility(R.id.LinearLayout02, View.GONE);
				updateViews.setViewVisibility(R.id.LinearLayout04, View.GONE);
				updateViews.setViewVisibility(R.id.LinearLayout03, View.VISIBLE);
				break;
		    	
		    case 2:
		    	imgEarthID = R.id.ImageViewEarth3;
				imgMoonID = R.id.ImageViewMoon3;
				txtMoonPhaseID = R.id.TextViewMoonPhase3;
				updateViews.setViewVisibility(R.id.LinearLayout02, View.GONE);
				updateViews.setViewVisibility(R.id.LinearLayout03, View.GONE);
				updateViews.setViewVisibility(R.id.LinearLayout04, View.VISIBLE);
				break;
		    	
		    }
		    
		    // Tapping the earth image opens EarthActivity and tapping the moon opens MainActivity;
		    // both intents carry this widget's id as the extra appWidgetId.
		    Intent startActivityIntent = new Intent(context,EarthActivity.class);
		    startActivityIntent.putExtra("appWidgetId", appWidgetId);
		    PendingIntent detailsIntent = PendingIntent.getActivity(context,0,startActivityIntent,0);
		    
			updateViews.setOnClickPendingIntent(imgEarthID,detailsIntent);
			
			Intent backToMainIntent = new Intent(context,MainActivity.class);
			backToMainIntent.putExtra("appWidgetId",appWidgetId);
			PendingIntent backToMainDetailsIntent = PendingIntent.getActivity(context,0,backToMainIntent,0);
			updateViews.setOnClickPendingIntent(imgMoonID,backToMainDetailsIntent);
			
			
			// Computed here for the first text; downloadImages computes it again when it rewrites
			// the text with the newly chosen region.
			String moonPhase;
			moonPhase = calcMoonPhase();
			
			
			//Set Text dependend on show Moon/Earth setting
			if (bMoon == true && bShowText == true) {
				updateViews.setTextViewText(txtMoonPhaseID,"   "+moonPhase+"      "+continentString);
			} else updateViews.setTextViewText(txtMoonPhaseID,"");
		
			// Blocks here until both downloads finish or time out, so the push below carries the
			// images or the error text.
			loadImage(updateViews,bEarth,bMoon,currentContinent,currentEarthView);
	    // Push update for this widget to the home screen
	    try {
	    	
	    	appWidgetManager.updateAppWidget(appWidgetId, updateViews);
	    } catch (Exception e) {
	    	if (e.getMessage() != null) Log.e("LIVEBYTHEMOON",e.getMessage()); else Log.e("LIVEBYTHEMOON","Could not get Error message! Error message is null");
	    }
	    finally { 
	    	wl.release(); 
	    	}
    	} catch (Exception e) {
    		// The outer catch covers failures before the inner try, such as getting the wake lock
    		// or the preferences; it logs the message, or a fixed text when the message is null.
    		if (e.getMessage() != null) Log.e("LIVEBYTHEMOON",e.getMessage()); else Log.e("LIVEBYTHEMOON","Could not get Error message! Error message is null");
    	}
    }

	/**
	 * Calculate current moon phase for today
	 * @return, moon phase as string
	 */
	private static String calcMoonPhase() {
		String moonPhase;
		
		Calendar cal = new GregorianCalendar();
	        
		cal.setTime(new Date());

		// get the epact:
		int m = cal.get(Calendar.DAY_OF_YEAR);
		int y = cal.get(Calendar.YEAR);
		int mm, yy;
		int e;

		// year within the 19-year Metonic cycle
		yy = (y - 1900) % 19 + 1;

		// mm is an offset in 0 to 29 that depends on the year; for yy = 11 it is (121 + 18) % 30 =
		// 19.
		mm = ((11 * yy) + 18) % 30;

		// Offset 24 is always moved up by one, and offset 25 only in cycle years above 11.
		if ((mm == 25 && yy > 11) || mm == 24) {
			++mm;
		}

		// The value grows by 6 per day modulo 177, a cycle of 29.5 days, and dividing by 22 cuts
		// that cycle into eight steps. & binds after the division, so 176 / 22 = 8 folds back to
		// 0, new moon. Example: day 1 of 2024 gives ((1 + 19) * 6 + 11) % 177 / 22 = 131 / 22 = 5,
		// waning gibbous.
		e = ((m + mm) * 6 + 11) % 177 / 22 & 7;
		
		switch (e) {
		case NEW_MOON: {
			moonPhase = "New Moon";
			break;
		}
		case WAXING_CRESCENT: {
			moonPhase = "Waxing crescient";
			break;
		}
		case FIRST_QUARTER: {
			moonPhase = "First quarter";
			break;
		}
		case WAXING_GIBBOUS: {
			moonPhase = "Waxing gibbous";
			break;
		}
		case FULL_MOON: {
			moonPhase = "Full moon";
			break;
		}
		case WANING_GIBBOUS: {
			moonPhase = "Waning gibbous";
			break;
		}
		case LAST_QUARTER: {
			moonPhase = "Last quarter";
			break;
		}
		case WANING_CRESCENT: {
			moonPhase = "Waning crescient";
			break;
		}
		// Not reached, since & 7 keeps e within 0 to 7.
		default:
			moonPhase = "";
		}
		
		return moonPhase;
	}
}
