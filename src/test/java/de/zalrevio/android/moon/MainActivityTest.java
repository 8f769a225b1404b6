/*
 * Tests the moon map and its details screen: MainActivity shows the downloaded moon image, a touch
 * selects a named region by its rectangle and enables the details button, and MoonDetailsActivity
 * shows title, text and picture for the selection. The selection lives in the static
 * Moon.currentObjectNr, which both activities read, so setUp clears it before every test. Further
 * tests cover the back key on the details screen, the options menu, and what pausing the map
 * releases, broadcasts and finishes.
 */
package de.zalrevio.android.moon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		// Runs AsyncTask work inline, so the moon download has finished by the time launch
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Moon.currentObjectNr = 0;
	}

	/**
	 * Coordinates are the map's own; Stand shifts them to match how the map reads touches.
	 */
	static void touch(float x, float y) {
		Stand.touch(MainActivity.imgMap, x, y);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * A null intent opens the details screen with the default intent, so it falls back to whatever
	 * Moon.currentObjectNr holds.
	 */
	static MoonDetailsActivity details(Intent intent) {
		return Robolectric.buildActivity(MoonDetailsActivity.class, intent).setup().get();
	}

	@Test
	public void mapShowsDownloadedMoonImage() {
		Stand.launch(R.id.ButtonLaunchMoon, MainActivity.class);
		Bitmap shown = Stand.shown(MainActivity.imgMap.getDrawable());
		assertEquals(600, shown.getWidth());
		assertEquals(600, shown.getHeight());
		Stand.assertShows("moon2.jpg", shown);
		// The progress dialog shown during the download must be closed once the image has arrived.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void touchedRegionOpensItsDetails() {
		MainActivity a = Stand.launch(R.id.ButtonLaunchMoon, MainActivity.class).get();
		assertFalse(MainActivity.btShowDetails.isEnabled());
		// The point lies inside Mare Crisium's rectangle, which runs from x 290 to 345 and y 74 to
		// 131, so 300 and 100 both fall within it.
		touch(300, 100);
		assertEquals("Mare Crisium (Sea of Crisis)", text(a, R.id.TextViewObjectInfo));
		assertEquals(new RectF(290, 74, 345, 131), MainActivity.imgMap.getObjectRect());
		// A change of selection makes the device vibrate.
		assertTrue(shadowOf(a.getSystemService(Vibrator.class)).isVibrating());
		MainActivity.btShowDetails.performClick();
		MoonDetailsActivity d = details(shadowOf(a).getNextStartedActivity());
		assertEquals("Mare Crisium", text(d, R.id.TextViewDetailsTitle));
		assertEquals(d.getString(R.string.detail_crisium), text(d, R.id.TextViewDetailsText));
		assertEquals(R.drawable.marecrisium, shadowOf(MoonDetailsActivity.imDetail.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void firstRectangleWinsAndOnlyAChangeVibrates() {
		MainActivity a = Stand.launch(R.id.ButtonLaunchMoon, MainActivity.class).get();
		Vibrator vibrator = a.getSystemService(Vibrator.class);
		// (400,400) hits no region: the selection stays 0, the details button stays disabled and
		// nothing vibrates.
		touch(400, 400);
		assertEquals(0, Moon.currentObjectNr);
		assertFalse(MainActivity.btShowDetails.isEnabled());
		assertFalse(shadowOf(vibrator).isVibrating());
		// Successive touches switch the selection to 13, then 6, then 3.
		touch(60, 120);
		assertEquals(13, Moon.currentObjectNr);
		touch(130, 100);
		assertEquals(6, Moon.currentObjectNr);
		touch(280, 140);
		assertEquals(3, Moon.currentObjectNr);
		// Cancelling here means the vibration check below sees only what the next two touches
		// cause.
		vibrator.cancel();
		// Neither this touch nor the miss at (400,400) changes selection 3, so nothing vibrates; a
		// miss keeps the last selection and its text rather than clearing them.
		touch(210, 100);
		touch(400, 400);
		assertEquals(3, Moon.currentObjectNr);
		assertEquals("Mare Tranquilitatis (Sea of Tranquility)", text(a, R.id.TextViewObjectInfo));
		assertTrue(MainActivity.btShowDetails.isEnabled());
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void detailsWithoutTextOrSelection() {
		// Object 15 has a title but no text, so the details show a placeholder text.
		Moon.currentObjectNr = 15;
		MoonDetailsActivity d = details(null);
		assertEquals("Crater Petavius", text(d, R.id.TextViewDetailsTitle));
		assertEquals("Not yet available", text(d, R.id.TextViewDetailsText));
		// Selection 0 means nothing is chosen, so title, text and picture all fall back to the
		// generic ones.
		Moon.currentObjectNr = 0;
		d = details(null);
		assertEquals("Not yet available", text(d, R.id.TextViewDetailsTitle));
		assertEquals("No information available yet for this object", text(d, R.id.TextViewDetailsText));
		assertEquals(R.drawable.moon_small, shadowOf(MoonDetailsActivity.imDetail.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void backOnDetailsReopensTheMap() {
		MoonDetailsActivity d = details(null);
		// Back leaves with result code 12345, starts MainActivity again and finishes the details
		// screen.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(12345, shadowOf(d).getResultCode());
		assertTrue(d.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuCarriesWidgetSettings() {
		Menu menu = new RoboMenu(RuntimeEnvironment.getApplication());
		Stand.launch(R.id.ButtonLaunchMoon, MainActivity.class).get().onCreateOptionsMenu(menu);
		assertEquals("Widget Settings...", menu.getItem(0).getTitle());
		assertEquals(MyPreferenceActivity.class.getName(), menu.getItem(0).getIntent().getComponent().getClassName());
	}

	@Test
	public void pauseRecyclesUpdatesWidgetAndFinishes() {
		ActivityController<MainActivity> c = Stand.launch(R.id.ButtonLaunchMoon, MainActivity.class);
		Bitmap shown = Stand.shown(MainActivity.imgMap.getDrawable());
		// Pausing recycles the shown bitmap, releases the wake lock, reports RESULT_OK, broadcasts
		// the widget's forced update and finishes, so the map never stays open in the background.
		c.pause();
		assertTrue(shown.isRecycled());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertNotNull(lock);
		assertFalse(lock.isHeld());
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		assertEquals(WidgetProvider.FORCE_UPDATE, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		assertTrue(c.get().isFinishing());
	}
}
