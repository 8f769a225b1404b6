/*
 * Shows a title, a description and a picture for the feature last selected on the map, chosen by
 * the static Moon.currentObjectNr. Numbers 1 to 13 take their text from string resources, and 14
 * and 15 have a literal placeholder description with their own image. Any other value, including
 * the initial 0, falls through to a generic entry with the small moon image. Leaving by the Back
 * key starts a new MainActivity, because the map activity finishes itself when it is paused.
 */
package de.zalrevio.android.moon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

public class MoonDetailsActivity extends Activity
{
	static TextView txtDetails;
	static TextView txtTitle;
	static ImageView imDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.moondetails);
		txtDetails = (TextView) findViewById(R.id.TextViewDetailsText);
		txtTitle = (TextView) findViewById(R.id.TextViewDetailsTitle);
		imDetail = (ImageView) findViewById(R.id.ImageViewDetails);
		// These numbers must match those assigned in MainActivity.identifyObject, for example 1
		// for Mare Vaporum and 13 for Crater Copernicus; a mismatch shows the wrong entry.
		if (Moon.currentObjectNr == 1)
		{
			txtDetails.setText(R.string.detail_vaporum);
			txtTitle.setText("Mare Vaporum");
			imDetail.setImageDrawable(getResources().getDrawable(R.drawable.marevaporum));
		}
		else if (Moon.currentObjectNr == 2)
		{
			txtDetails.setText(R.string.detail_crisium);
			txtTitle.setText("Mare Crisium");
			imDetail.setImageDrawable(getResources().getDrawable(R.drawable.marecrisium));
		}
		else if (Moon.currentObjectNr == 3)
		{
			txtDetails.setText(R.string.detail_tranquilitatis);
			txtTitle.setText("Mare Tranquilitatis");
			imDetail.setImageDrawable(getResources().getDrawable(R.drawable.maretranquilitatis));
		}
		else if (Moon.currentObjectNr == 4)
		{
			txtDetails.setText(R.string.detail_fecunditatis);
			txtTitle.setText("Mare Fecunditatis");
			imDetail.setImageDrawable(getResources().getDrawable(R.drawable.marefecunditatis));
		}
		else if (Moon.currentObjectNr == 5)
		{
			txtDetails.setText(R.string.detail_serenitatis);
			txtTitle.setText("Mare Serenitatis");
			imDetail.setImageDrawable(getResources().getDrawable(R.drawable.mareserenitatis));
		}
		else if (Moon.currentObjectNr == 6)
		{
			txtDetails.setText(R.string.detail_imbrium);
			txtTitle.setText("Mare imbrium");
			imDetail.setImageDrawable(getResources().getDrawable(R.drawable.mareimbrium));
		}
		else if (Moon.currentObjectNr == 7)
		{
			txtDetails.setText(R.string.detail_procellarum);
			txtTitle.setText("Oceanus Procellarum");
			imDetail.setImageDrawable(getResources().getDrawable(R.drawable.procellarum));
		}
		else if (Moon.currentObjectNr == 8)
		{
			txtDetails.setText(R.string.detail_nubium);
			txtTitle.setText("Mare Nubium");
			imDetail.setImageDrawable(getResources().getDrawable(R.drawable.marenubium));
		}
		else if (Moon.currentObjectNr == 9)
		{
			txtDetails.setText(R.string.detail_nectaris);
			txtTitle.setText("Mare Nectaris");
			imDetail.setImageDrawable(getResources().getDrawable(R.drawable.marenectaris));
		}
		else if (Moon.currentObjectNr == 10)
		{
			txtDetails.setText(R.string.detail_frigoris);
			txtTitle.setText("Mare Frigoris");
			imDetail.setImageDrawable(getResources().getDrawable(R.drawable.marefrigoris));
		}
		else if (Moon.currentObjectNr == 11)
		{
			txtDetails.setText(R.string.detail_ptolemaeus);
			txtTitle.setText("Crater Ptolemaeus");
			imDetail.setImageDrawable(getResources().getDrawable(R.drawable.craterptolemaeus));
		}
		else if (Moon.currentObjectNr == 12)
		{
			txtDetails.setText(R.string.detail_humorum);
			txtTitle.setText("Mare Humorum");
			imDetail.setImageDrawable(getResources().getDrawable(R.drawable.marehumorum));
		}
		else if (Moon.currentObjectNr == 13)
		{
			txtDetails.setText(R.string.detail_copernicus);
			txtTitle.setText("Crater Copernicus");
			imDetail.setImageDrawable(getResources().getDrawable(R.drawable.cratercopernicus));
		}
		else if (Moon.currentObjectNr == 14)
		{
			txtDetails.setText("Not yet available");
			txtTitle.setText("Crater Albategnius");
			imDetail.setImageDrawable(getResources().getDrawable(R.drawable.crateralbategnius));
		}
		else if (Moon.currentObjectNr == 15)
		{
			txtDetails.setText("Not yet available");
			txtTitle.setText("Crater Petavius");
			imDetail.setImageDrawable(getResources().getDrawable(R.drawable.craterpetavius));
		}
		else
		{
			txtDetails.setText("No information available yet for this object");
			txtTitle.setText("Not yet available");
			imDetail.setImageDrawable(getResources().getDrawable(R.drawable.moon_small));
		}

	}

	/**
	 * MainActivity finished itself in onPause when this screen opened, so it is no longer there to
	 * return to and a fresh one is started instead.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The result code equals the request code MainActivity used to open this screen;
			// MainActivity does not read it.
			setResult(12345);
			finish();
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
		}
		// After the new activity is started, the Back event still goes on to the default handling.
		return super.onKeyDown(keyCode, event);
	}

}
