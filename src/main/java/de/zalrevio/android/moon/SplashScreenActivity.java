/*
 * Shows a help splash screen with three buttons. The moon and earth buttons start MainActivity or
 * EarthActivity and leave this screen open, and a click on any other view, such as the OK button,
 * finishes it.
 */
package de.zalrevio.android.moon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * SplashScreen Activity. Simple SplashScreen with help.
 * 
 */
public class SplashScreenActivity extends Activity implements View.OnClickListener {

	Button bMoon;
	Button bEarth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splashscreen);
		Button b = (Button) findViewById(R.id.ButtonSplashOK);
		bMoon = (Button) findViewById(R.id.ButtonLaunchMoon);
		bEarth = (Button) findViewById(R.id.ButtonLaunchEarth);
		
		b.setOnClickListener(this);
		bEarth.setOnClickListener(this);
		bMoon.setOnClickListener(this);
	}

	public void onClick(View v) {
		int id = v.getId();

		// Matching is done against the ids of the stored buttons, so every id that is not the moon
		// or earth button falls through to finish.
		if (id == bMoon.getId()) {
			Intent intent = new Intent(getApplicationContext(),
					MainActivity.class);
			startActivity(intent);

		} else if (id == bEarth.getId()) {
			Intent intent = new Intent(getApplicationContext(),
					EarthActivity.class);
			startActivity(intent);

		} else
			finish();

	}

}
