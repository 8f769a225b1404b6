/*
 * Checks the launcher screen: its Moon and Earth buttons each start their activity, and OK closes
 * it. Each started intent is checked right after its click, because getNextStartedActivity removes
 * the intent it returns from the queue.
 */
package de.zalrevio.android.moon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

	@Test
	public void buttonsStartMoonAndEarthAndOkCloses() {
		SplashScreenActivity a = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		a.findViewById(R.id.ButtonLaunchMoon).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.ButtonLaunchEarth).performClick();
		assertEquals(EarthActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.ButtonSplashOK).performClick();
		assertTrue(a.isFinishing());
	}
}
