/*
 * Configuration screen for the widget: it loads the stored choices from the "MOONWIDGET" shared
 * preferences into a continent spinner, three checkboxes and three skin images, and writes them
 * back. The continent is saved as soon as the spinner reports a selection, while the checkboxes
 * and the skin index are saved only when Done is pressed. The skin index lives in the static
 * skinUsed field, which setActiveSkin sets both at startup and on image clicks, so Done stores
 * whichever skin was highlighted last. Done returns RESULT_OK with the widget id, sends a
 * FORCE_UPDATE broadcast and then finishes.
 */
package de.zalrevio.android.moon;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;

/**
 * Setup Activity for Moon Widget.
 * 
 */
public class MyPreferenceActivity extends Activity implements View.OnClickListener {

	/**
	 * Id of the widget being configured. It stays INVALID_APPWIDGET_ID when the launching intent
	 * has no extras or they lack it, and is echoed back in the result on Done.
	 */
	int mAppWidgetId=AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * The view fields are static, so they hold the views of the most recently created instance;
	 * onCreate assigns them before onClick or setActiveSkin reads them.
	 */
	static ImageView imSkin1, imSkin2;
	static CheckBox cbMoon, cbEarth, cbShowText = null;
	static Button btDone = null;
	static ImageView imSkin3 = null;
	static Spinner spinner = null;

	/**
	 * Skin index 0, 1 or 2, as written by setActiveSkin. Being static, it keeps its value across
	 * instances of the activity.
	 */
	static int skinUsed = 0;

	static SharedPreferences prefsShared;

	public static final String PREF_CURRENT_CONTINENT = "PREF_CURRENT_CONTINENT";
	public static final String PREF_SHOW_MOON = "SHOW_MOON";
	public static final String PREF_SHOW_EARTH = "SHOW_EARTH";
	public static final String PREF_SKIN_USED = "SKIN_USED";
	public static final String PREF_SHOW_TEXT = "SHOW_TEXT";
	public static final String PREF_SHOW_EARTH_IMAGE_TYPE = "SHOW_EARTH_IMAGE_TYPE";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingslayout);
		
		spinner = (Spinner) findViewById(R.id.Spinner01);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.continents,
				android.R.layout.simple_spinner_item);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Shows the stored continent, so the first selection event stores it again instead of 0.
		spinner.setSelection(getSharedPreferences("MOONWIDGET", MODE_PRIVATE).getInt(PREF_CURRENT_CONTINENT, 0));
		spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
				
		prefsShared = this.getSharedPreferences("MOONWIDGET", MODE_PRIVATE);
		imSkin1 = (ImageView) findViewById(R.id.ImageViewSkin1);
		imSkin2 = (ImageView) findViewById(R.id.ImageViewSkin2);
		imSkin3 = (ImageView) findViewById(R.id.ImageViewSkin3);

		imSkin1.setOnClickListener(this);
		imSkin2.setOnClickListener(this);
		imSkin3.setOnClickListener(this);
		btDone = (Button) findViewById(R.id.ButtonDone);
		btDone.setOnClickListener(this);
		cbMoon = (CheckBox) findViewById(R.id.CheckBoxShowMoon);
		cbEarth = (CheckBox) findViewById(R.id.CheckBoxShowEarth);		
		cbShowText = (CheckBox) findViewById(R.id.CheckBoxShowText);
		cbMoon.setChecked(prefsShared.getBoolean(PREF_SHOW_MOON, true));
		cbEarth.setChecked(prefsShared.getBoolean(PREF_SHOW_EARTH, true));
		cbShowText.setChecked(prefsShared.getBoolean(PREF_SHOW_TEXT, false));
		// A stored 0, 1 or 2 selects ImageViewSkin1, 2 or 3. Any other value matches no case, so
		// no image is highlighted and skinUsed keeps its previous value.
		int skin = prefsShared.getInt(PREF_SKIN_USED, 0);

		switch (skin) {
		case 0:
			setActiveSkin(R.id.ImageViewSkin1);
			break;
		case 1:
			setActiveSkin(R.id.ImageViewSkin2);
			break;
		case 2:
			setActiveSkin(R.id.ImageViewSkin3);
			break;
		}

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// With no extras, mAppWidgetId stays INVALID_APPWIDGET_ID and that value is what Done
		// returns.
		if (extras != null) {
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

	}


	public void onClick(View v) {

		System.gc();

		int id = v.getId();

		SharedPreferences prefs = this.getSharedPreferences("MOONWIDGET", MODE_PRIVATE);
		SharedPreferences.Editor prefsEdit = prefs.edit();

		// Any other clicked view is passed to setActiveSkin, which does nothing for ids that match
		// none of the three skin images.
		if (id == R.id.ButtonDone) {
		
			// Save preferences and show the widget
			prefsEdit.putBoolean(PREF_SHOW_MOON, cbMoon.isChecked());
			prefsEdit.putBoolean(PREF_SHOW_EARTH, cbEarth.isChecked());
			prefsEdit.putBoolean(PREF_SHOW_TEXT, cbShowText.isChecked());
			prefsEdit.putInt(PREF_SKIN_USED, skinUsed);
			// commit writes synchronously, so the new values are stored before the update
			// broadcast below is sent.
			prefsEdit.commit();
			
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					mAppWidgetId);
			setResult(RESULT_OK, resultValue);
			Intent update = new Intent ("de.zalrevio.android.moon.FORCE_UPDATE");
			sendBroadcast(update);
			finish();
			
		} else {
			setActiveSkin(id);
		}

	}

	/**
	 * Records the index of the clicked image and gives only that image its selected drawable. For
	 * example, ImageViewSkin2 sets skinUsed to 1, gives imSkin2 skin2iconselected, and gives the
	 * other two their plain icons.
	 */
	private void setActiveSkin(int id) {
		switch (id) {
		case R.id.ImageViewSkin1:
			skinUsed = 0;
			imSkin1.setImageDrawable(getResources().getDrawable(
					R.drawable.skin1iconselectd));
			imSkin2.setImageDrawable(getResources().getDrawable(
					R.drawable.skin2icon));
			imSkin3.setImageDrawable(getResources().getDrawable(
					R.drawable.skin3icon));
			invalidateImages();
			break;
		case R.id.ImageViewSkin2:
			skinUsed = 1;
			imSkin1.setImageDrawable(getResources().getDrawable(
					R.drawable.skin1icon));
			imSkin2.setImageDrawable(getResources().getDrawable(
					R.drawable.skin2iconselected));
			imSkin3.setImageDrawable(getResources().getDrawable(
					R.drawable.skin3icon));
			invalidateImages();
			break;
		case R.id.ImageViewSkin3:
			skinUsed = 2;
			imSkin1.setImageDrawable(getResources().getDrawable(
					R.drawable.skin1icon));
			imSkin2.setImageDrawable(getResources().getDrawable(
					R.drawable.skin2icon));
			imSkin3.setImageDrawable(getResources().getDrawable(
					R.drawable.skin3iconselected));
			invalidateImages();
			break;
		}
	}

	/**
	 * Requests a redraw of all three images after their drawables change.
	 */
	private void invalidateImages() {
		imSkin1.invalidate();
		imSkin2.invalidate();
		imSkin3.invalidate();
	}
	
	/**
	 * Saves the chosen position at once, independent of the Done button, so changing the continent
	 * is stored even if the screen is left without pressing Done.
	 */
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

	    public void onItemSelected(AdapterView<?> parent,
	        View view, int pos, long id) {
	    	 SharedPreferences prefs = MyPreferenceActivity.this.getSharedPreferences("MOONWIDGET", MODE_PRIVATE);
	   		 SharedPreferences.Editor prefsEdit = prefs.edit();
	    	 prefsEdit.putInt(PREF_CURRENT_CONTINENT, pos);
	    	 prefsEdit.commit();
	    }
	
	    /**
	     * When nothing is selected, the stored continent is reset to position 0.
	     */
	    public void onNothingSelected(AdapterView parent) {
	    	SharedPreferences prefs = MyPreferenceActivity.this.getSharedPreferences("MOONWIDGET", MODE_PRIVATE);
	   		SharedPreferences.Editor prefsEdit = prefs.edit();
	   		prefsEdit.putInt(PREF_CURRENT_CONTINENT, 0);
	   		prefsEdit.commit();
	    }
	}

}
