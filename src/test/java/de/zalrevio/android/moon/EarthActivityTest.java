/*
 * Drives EarthActivity and EarthFullScreenActivity under Robolectric and checks which image the
 * map shows, how the stored image type and continent choose it, what a touch on the map names, and
 * what setting a continent stores and broadcasts. Each test opens the Earth screen through
 * Stand.launch, so it starts with the launcher's intent and its download has already finished
 * before any assertion. State is shared through static fields of EarthActivity and through the
 * MOONWIDGET preferences, which is why setUp resets the selected continent before every test.
 */
package de.zalrevio.android.moon;

import static de.zalrevio.android.moon.Stand.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EarthActivityTest {

	@Before
	public void setUp() {
		// AsyncTask work runs inline on the calling thread, so a download finishes inside launch
		// or idle and the assertions see the final image rather than a placeholder.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// selectedContinent is static and outlives one test in the same JVM, so a touch in an
		// earlier test would otherwise leak into the next.
		EarthActivity.selectedContinent = 0;
	}

	static Bitmap shown() {
		return Stand.shown(EarthActivity.imgMap.getDrawable());
	}

	/**
	 * Touches the map at (x, y) in the map's own coordinates and returns the info line that the
	 * activity rewrites in response.
	 */
	static String touch(float x, float y) {
		Stand.touch(EarthActivity.imgMap, x, y);
		return ((TextView) EarthActivity.imgMap.getRootView().findViewById(R.id.TextViewObjectInfoEarth)).getText().toString();
	}

	@Test
	public void opensWithVisualImage() {
		Stand.launch(R.id.ButtonLaunchEarth, EarthActivity.class);
		// The width tells the visual image (64 px) from the map image (32 px in the next test), on
		// top of the colour check.
		assertEquals(64, shown().getWidth());
		Stand.assertShows("earth1.jpg", shown());
		assertEquals("Visual", EarthActivity.txtTitle.getText().toString());
		assertTrue(EarthActivity.rbStandard.isChecked());
	}

	@Test
	public void storedTypeChoosesImageAndUnknownTypeDownloadsNothing() {
		// The type is stored before launch because the activity reads it only when it is created;
		// type 3 selects the map image and its radio button.
		prefs().edit().putInt("SHOW_EARTH_IMAGE_TYPE", 3).commit();
		Stand.launch(R.id.ButtonLaunchEarth, EarthActivity.class);
		assertEquals(32, shown().getWidth());
		Stand.assertShows("cgi-bin/uncgi/Earth", shown());
		assertEquals("Map", EarthActivity.txtTitle.getText().toString());
		assertTrue(EarthActivity.rbMap.isChecked());
		// Type 4 matches no radio button, so nothing is downloaded, the view keeps the bundled
		// R.drawable.earth, and neither button is checked.
		prefs().edit().putInt("SHOW_EARTH_IMAGE_TYPE", 4).commit();
		Stand.launch(R.id.ButtonLaunchEarth, EarthActivity.class);
		assertEquals(R.drawable.earth, shadowOf(EarthActivity.imgMap.getDrawable()).getCreatedFromResId());
		assertFalse(EarthActivity.rbStandard.isChecked() || EarthActivity.rbMap.isChecked());
	}

	@Test
	public void radioButtonDownloadsAndStoresType() {
		Stand.launch(R.id.ButtonLaunchEarth, EarthActivity.class);
		EarthActivity.rbClouds.performClick();
		// The click starts a download whose result is posted to the main looper; idle delivers it.
		shadowOf(Looper.getMainLooper()).idle();
		Stand.assertShows("earth2.jpg", shown());
		assertEquals("Clouds", EarthActivity.txtTitle.getText().toString());
		// The click also persists the choice, and Clouds is stored as type 2.
		assertEquals(2, prefs().getInt("SHOW_EARTH_IMAGE_TYPE", 0));
	}

	@Test
	public void touchNamesFirstMatchingContinent() {
		Stand.launch(R.id.ButtonLaunchEarth, EarthActivity.class);
		// Each touch replaces the previous selection: (200,150) gives Europe as 1, (30,215) South
		// America as 3 and (30,190) Middle America as 4, while (150,190) lies in no region and
		// falls back to 0 with the title "Earth".
		assertEquals("Europe", touch(200, 150));
		assertEquals(1, EarthActivity.selectedContinent);
		assertEquals("South America", touch(30, 215));
		assertEquals(3, EarthActivity.selectedContinent);
		assertEquals("Middle America", touch(30, 190));
		assertEquals(4, EarthActivity.selectedContinent);
		assertEquals("Earth", touch(150, 190));
		assertEquals(0, EarthActivity.selectedContinent);
	}

	@Test
	public void setContinentStoresItAndUpdatesWidget() {
		// The activity is opened with a widget id, as the widget does, so the set-continent button
		// must answer with that same id in its result.
		Intent fromWidget = new Intent(RuntimeEnvironment.getApplication(), EarthActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42);
		ActivityController<EarthActivity> c = Robolectric.buildActivity(EarthActivity.class, fromWidget).setup();
		EarthActivity a = c.get();
		// The point (250,50) selects continent 7, which the button then stores.
		touch(250, 50);
		a.findViewById(R.id.ButtonSetContinent).performClick();
		assertEquals(7, prefs().getInt("PREF_CURRENT_CONTINENT", 0));
		// The wake lock taken for the widget update must be released again afterwards.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(42, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// The first broadcast is the widget's forced update, and the pause below sends a second
		// one, so the count goes from 1 to 2.
		assertEquals(WidgetProvider.FORCE_UPDATE, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		assertEquals("OK. The Continent has been set.", ShadowToast.getTextOfLatestToast());
		c.pause();
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
	}

	@Test
	public void menuOpensSettingsAndFullscreenShowsStoredChoice() {
		Menu menu = new RoboMenu(RuntimeEnvironment.getApplication());
		Stand.launch(R.id.ButtonLaunchEarth, EarthActivity.class).get().onCreateOptionsMenu(menu);
		assertEquals("Widget Settings...", menu.getItem(0).getTitle());
		assertEquals(MyPreferenceActivity.class.getName(), menu.getItem(0).getIntent().getComponent().getClassName());
		assertEquals("Fullscreen", menu.getItem(1).getTitle());
		// Continent 7 with type 1 is stored before the full screen opens, and that combination
		// shows asia_weather.jpg.
		prefs().edit().putInt("PREF_CURRENT_CONTINENT", 7).putInt("SHOW_EARTH_IMAGE_TYPE", 1).commit();
		Robolectric.buildActivity(EarthFullScreenActivity.class, menu.getItem(1).getIntent()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Stand.assertShows("asia_weather.jpg", Stand.shown(EarthFullScreenActivity.imgMap.getDrawable()));
	}

	@Test
	public void fullscreenChoosesImageByContinentAndType() {
		// Each row holds continent, image type and expected file: continent 0 with type 3 gives
		// earth4.jpg, continent 5 gives africa.jpg, and continent 6 as well as the out-of-range 9
		// fall back to earth1.jpg.
		String[][] cases = { { "0", "3", "earth4.jpg" }, { "5", "0", "africa.jpg" }, { "6", "2", "earth1.jpg" }, { "9", "0", "earth1.jpg" } };
		for (String[] c : cases) {
			prefs().edit().putInt("PREF_CURRENT_CONTINENT", Integer.parseInt(c[0])).putInt("SHOW_EARTH_IMAGE_TYPE", Integer.parseInt(c[1])).commit();
			Robolectric.buildActivity(EarthFullScreenActivity.class).setup();
			shadowOf(Looper.getMainLooper()).idle();
			Stand.assertShows(c[2], Stand.shown(EarthFullScreenActivity.imgMap.getDrawable()));
		}
	}
}
