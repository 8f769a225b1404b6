package de.zalrevio.android.moon;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/** Tells which of the stand-in's images (stubs/www, each its own colour) a view shows. */
final class Stand {

	static Bitmap shown(Drawable d) {
		return ((BitmapDrawable) d).getBitmap();
	}

	static void assertShows(String file, Bitmap shown) {
		Bitmap b = BitmapFactory.decodeFile("stubs/www/" + file);
		int want = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		int got = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		for (int shift = 0; shift < 24; shift += 8)
			assertTrue(file + " not shown", Math.abs((want >> shift & 255) - (got >> shift & 255)) < 12);
	}
}
