/*
 * Covers the settings screen and the home-screen widget: the stored choices, how the widget draws
 * the moon phase and earth image from them, and its half-hourly FORCE_UPDATE alarm. Widgets are
 * created through Robolectric's AppWidgetManager shadow, which renders each widget's views so they
 * can be inspected and clicked. All state passes through the MOONWIDGET preferences: tests seed
 * them, then create a widget or send FORCE_UPDATE and idle the main looper so the rendering lands.
 */
package de.zalrevio.android.moon;

import static de.zalrevio.android.moon.Stand.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

/** The widget settings and the home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * JUnit builds a fresh instance for each test, so these fields always point at the current
	 * test's application and its widget and alarm shadows.
	 */
	Context app = RuntimeEnvironment.getApplication();
	ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Idling lets the work the settings screen posts during setup run, such as the spinner's
	 * selection callback.
	 */
	MyPreferenceActivity openSettings(Intent intent) {
		MyPreferenceActivity a = Robolectric.buildActivity(MyPreferenceActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/**
	 * Returns the resource id the image's drawable was created from, which tells a selected skin
	 * icon from a plain one.
	 */
	static int resId(View image) {
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	static void assertImage(String file, View widget, int id) {
		Stand.assertShows(file, Stand.shown(((ImageView) widget.findViewById(id)).getDrawable()));
	}

	@Test
	public void settingsFromMenuStoreChoices() {
		Menu menu = new RoboMenu(app);
		Robolectric.buildActivity(MainActivity.class).setup().get().onCreateOptionsMenu(menu);
		MyPreferenceActivity a = openSettings(menu.getItem(0).getIntent());
		// With empty preferences the moon and earth are shown, text is off and the first skin is
		// selected.
		assertTrue(MyPreferenceActivity.cbMoon.isChecked());
		assertTrue(MyPreferenceActivity.cbEarth.isChecked());
		assertFalse(MyPreferenceActivity.cbShowText.isChecked());
		assertEquals(R.drawable.skin1iconselectd, resId(MyPreferenceActivity.imSkin1));
		// Picking the third skin leaves only that icon in its selected form.
		MyPreferenceActivity.imSkin3.performClick();
		assertEquals(R.drawable.skin1icon, resId(MyPreferenceActivity.imSkin1));
		assertEquals(R.drawable.skin2icon, resId(MyPreferenceActivity.imSkin2));
		assertEquals(R.drawable.skin3iconselected, resId(MyPreferenceActivity.imSkin3));
		MyPreferenceActivity.cbShowText.performClick();
		// The spinner writes the continent at once, before Done is pressed, while the skin and
		// text choice are stored only by Done; skins count from 0, so the third is stored as 2.
		MyPreferenceActivity.spinner.setSelection(5);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, prefs().getInt("PREF_CURRENT_CONTINENT", 0));
		a.findViewById(R.id.ButtonDone).performClick();
		assertTrue(prefs().getBoolean("SHOW_TEXT", false));
		assertEquals(2, prefs().getInt("SKIN_USED", 0));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(WidgetProvider.FORCE_UPDATE, shadowOf((android.app.Application) app).getBroadcastIntents().get(0).getAction());
		assertTrue(a.isFinishing());
	}

	@Test
	public void configureScreenShowsStoredValuesAndAnswersWidgetId() {
		// SKIN_USED 1 highlights the second icon, and the stored continent 7 must survive the
		// spinner's own setup.
		prefs().edit().putBoolean("SHOW_MOON", false).putBoolean("SHOW_TEXT", true).putInt("SKIN_USED", 1).putInt("PREF_CURRENT_CONTINENT", 7).commit();
		// A configure intent carries the new widget's id, which must come back in the result so
		// the host accepts the widget.
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, MyPreferenceActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42);
		MyPreferenceActivity a = openSettings(configure);
		assertFalse(MyPreferenceActivity.cbMoon.isChecked());
		assertTrue(MyPreferenceActivity.cbShowText.isChecked());
		assertEquals(R.drawable.skin2iconselected, resId(MyPreferenceActivity.imSkin2));
		assertEquals(7, prefs().getInt("PREF_CURRENT_CONTINENT", 0));
		a.findViewById(R.id.ButtonDone).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(42, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void placedWidgetShowsPhaseAndImagesAndOpensActivities() {
		prefs().edit().putBoolean("SHOW_TEXT", true).commit();
		// Placing a widget schedules a repeating alarm every 30 minutes (1,800,000 ms) whose
		// intent is FORCE_UPDATE.
		int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_initial_layout);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(30 * 60 * 1000L, alarm.getIntervalMs());
		assertEquals(WidgetProvider.FORCE_UPDATE, shadowOf(alarm.operation).getSavedIntent().getAction());
		View w = widgets.getViewFor(id);
		// The default skin 0 shows row LinearLayout02 and hides LinearLayout03.
		assertEquals(View.VISIBLE, w.findViewById(R.id.LinearLayout02).getVisibility());
		assertEquals(View.GONE, w.findViewById(R.id.LinearLayout03).getVisibility());
		// The text is three spaces, a phase name, six spaces and the continent's name, which is
		// "Earth" for continent 0.
		assertTrue(text(w, R.id.TextViewMoonPhase).matches("   (New Moon|Waxing crescient|First quarter|Waxing gibbous|Full moon|Waning gibbous|Last quarter|Waning crescient)      Earth"));
		assertImage("phase.gif", w, R.id.ImageViewMoon);
		assertImage("earth1.jpg", w, R.id.ImageViewEarth);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The earth image opens EarthActivity with this widget's id, so a continent set there
		// reaches the right widget.
		w.findViewById(R.id.ImageViewEarth).performClick();
		Intent started = shadowOf((android.app.Application) app).getNextStartedActivity();
		assertEquals(EarthActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		w.findViewById(R.id.ImageViewMoon).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf((android.app.Application) app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void storedSkinShowsItsRowAndHidesWhatIsOff() {
		// Skin 1 shows only row LinearLayout03; with the earth switched off its image turns
		// INVISIBLE, keeping its space, and with text off the label is empty.
		prefs().edit().putInt("SKIN_USED", 1).putBoolean("SHOW_EARTH", false).commit();
		View w = widgets.getViewFor(widgets.createWidget(WidgetProvider.class, R.layout.widget_initial_layout));
		assertEquals(View.GONE, w.findViewById(R.id.LinearLayout02).getVisibility());
		assertEquals(View.VISIBLE, w.findViewById(R.id.LinearLayout03).getVisibility());
		assertEquals(View.GONE, w.findViewById(R.id.LinearLayout04).getVisibility());
		assertEquals("", text(w, R.id.TextViewMoonPhase2));
		assertEquals(View.INVISIBLE, w.findViewById(R.id.ImageViewEarth2).getVisibility());
		assertEquals(View.VISIBLE, w.findViewById(R.id.ImageViewMoon2).getVisibility());
		// With skin 2 and the moon off, the moon image and its label both disappear even though
		// SHOW_TEXT is on.
		prefs().edit().putInt("SKIN_USED", 2).putBoolean("SHOW_MOON", false).putBoolean("SHOW_TEXT", true).commit();
		// FORCE_UPDATE re-renders the widget already placed, so the same view w reflects the new
		// settings.
		app.sendBroadcast(new Intent(WidgetProvider.FORCE_UPDATE));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, w.findViewById(R.id.LinearLayout03).getVisibility());
		assertEquals(View.VISIBLE, w.findViewById(R.id.LinearLayout04).getVisibility());
		assertEquals("", text(w, R.id.TextViewMoonPhase3));
		assertEquals(View.INVISIBLE, w.findViewById(R.id.ImageViewMoon3).getVisibility());
		assertEquals(View.INVISIBLE, w.findViewById(R.id.TextViewMoonPhase3).getVisibility());
	}

	@Test
	public void forceUpdateShowsStoredContinentAndTypeOnEveryWidget() {
		// A single FORCE_UPDATE must redraw every placed widget, not just one.
		int[] ids = widgets.createWidgets(WidgetProvider.class, R.layout.widget_initial_layout, 2);
		// Continent 1 with type 2 selects europe_clouds.jpg and the label "Europe".
		prefs().edit().putBoolean("SHOW_TEXT", true).putInt("PREF_CURRENT_CONTINENT", 1).putInt("SHOW_EARTH_IMAGE_TYPE", 2).commit();
		app.sendBroadcast(new Intent(WidgetProvider.FORCE_UPDATE));
		shadowOf(Looper.getMainLooper()).idle();
		for (int id : ids) {
			assertImage("europe_clouds.jpg", widgets.getViewFor(id), R.id.ImageViewEarth);
			assertTrue(text(widgets.getViewFor(id), R.id.TextViewMoonPhase).endsWith("      Europe"));
		}
		// For continent 6 the widget's text turns into "no connection yet." instead of a phase and
		// name.
		prefs().edit().putInt("PREF_CURRENT_CONTINENT", 6).commit();
		app.sendBroadcast(new Intent(WidgetProvider.FORCE_UPDATE));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("no connection yet.", text(widgets.getViewFor(ids[0]), R.id.TextViewMoonPhase));
	}

	@Test
	public void updateBroadcastDownloadsInTheBackground() throws InterruptedException {
		int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_initial_layout);
		prefs().edit().putInt("PREF_CURRENT_CONTINENT", 5).commit();
		List<Runnable> background = new ArrayList<>();
		// Background tasks are now only collected, so the widget is drawn first without the
		// download and gets the continent's image only when the task runs.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		app.sendBroadcast(new Intent(WidgetProvider.FORCE_UPDATE));
		shadowOf(Looper.getMainLooper()).idle();
		// Before the task runs, the widget still shows earth1.jpg even though continent 5 is
		// stored.
		assertImage("earth1.jpg", widgets.getViewFor(id), R.id.ImageViewEarth);
		// The task runs on its own thread and is joined, then idle delivers the result it posted
		// to the main looper.
		Thread worker = new Thread(background.get(0));
		worker.start();
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertImage("africa.jpg", widgets.getViewFor(id), R.id.ImageViewEarth);
	}

	@Test
	public void bootSetsHalfHourAlarmAndOnlyRemovingTheLastWidgetCancelsIt() {
		int[] ids = widgets.createWidgets(WidgetProvider.class, R.layout.widget_initial_layout, 2);
		prefs().edit().putInt("PREF_CURRENT_CONTINENT", 7).commit();
		// Boot schedules a single 30-minute alarm for all widgets and redraws them, so continent 7
		// shows asia.jpg.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		assertEquals(30 * 60 * 1000L, scheduled.get(0).getIntervalMs());
		assertImage("asia.jpg", widgets.getViewFor(ids[0]), R.id.ImageViewEarth);
		// The host hands the deletions to the widget's own provider, as Robolectric's host does with its other broadcasts.
		AppWidgetProvider provider = widgets.getAppWidgetProviderFor(ids[0]);
		// Deleting one of two widgets keeps the alarm; only after the second is deleted and
		// DISABLED arrives is it gone.
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]));
		assertEquals(1, alarms.getScheduledAlarms().size());
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[1]));
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
