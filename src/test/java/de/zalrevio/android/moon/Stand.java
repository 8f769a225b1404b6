/*
 * Shared helpers: launch opens a screen the way the launcher does, prefs is the settings file that
 * every test reads or seeds, and touch and shown reach into a map view. assertShows decides
 * whether a view shows a given file by comparing only the centre pixel of both bitmaps, colour
 * channel by colour channel.
 */
package de.zalrevio.android.moon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens screens, touches maps, reads the settings, and tells which of the stand-in's images (stubs/www, each its own colour) a view shows. */
final class Stand {

	/** Opens the screen that a button of the launcher starts, and lets its download finish. */
	static <T extends Activity> ActivityController<T> launch(int button, Class<T> screen) {
		// The launcher is built first so that its button creates the very intent the screen is
		// then started with.
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		splash.findViewById(button).performClick();
		ActivityController<T> c = Robolectric.buildActivity(screen, shadowOf(splash).getNextStartedActivity()).setup();
		// Delivers download results posted to the main looper before the caller asserts anything.
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	/** The file in which the app and the widget keep their settings. */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MOONWIDGET", Context.MODE_PRIVATE);
	}

	/**
	 * Only an ACTION_DOWN is sent, with event time and meta state 0 and no matching up event.
	 */
	static void touch(View map, float x, float y) {
		// The map takes the touch's y 100 px higher.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y + 100, 0));
	}

	/**
	 * Casts to BitmapDrawable, so this suits only views that show a decoded image.
	 */
	static Bitmap shown(Drawable d) {
		return ((BitmapDrawable) d).getBitmap();
	}

	static void assertShows(String file, Bitmap shown) {
		// The path is relative to the working directory; a missing file makes decodeFile return
		// null and the next line fail.
		Bitmap b = BitmapFactory.decodeFile("stubs/www/" + file);
		int want = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		int got = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		// Shifts 0, 8 and 16 pick blue, green and red while alpha is ignored; each channel may
		// differ by less than 12, so a wanted 0x80 passes against 0x8A (10 apart) but fails
		// against 0x8C (12 apart).
		for (int shift = 0; shift < 24; shift += 8)
			assertTrue(file + " not shown", Math.abs((want >> shift & 255) - (got >> shift & 255)) < 12);
	}
}
