/*
 * Shows whether the system exempts this app from battery optimization and lets the user open the
 * system settings screen to change it. onCreate inflates the layout and sets the status views
 * once. When the settings screen launched with request code 1 returns, onActivityResult queries
 * PowerManager again and refreshes the views, so the status reflects any change the user made
 * there.
 */
package com.obtafen.epda2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class BatterySettingsActivity extends AppCompatActivity
{
	/**
	 * True on API 23 and later, where per-app battery optimization exists and PowerManager can
	 * report it.
	 */
	public static boolean isMarshmallowOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
// UI OnClick

	public void OnClickChangeSettings(View view)
	{
		Intent mIntent = new Intent();
		String mPackageName = getPackageName();
		mIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
		// The package-specific form is tried first. The catch below retries with the plain action
		// and no data for devices that have no activity for this form.
		mIntent.setData(Uri.parse("package:"+mPackageName));
		try
		{
			startActivityForResult(mIntent, 1);
		}
		catch(ActivityNotFoundException e)
		{
			mIntent = new Intent();
			mIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
			startActivityForResult(mIntent, 1);
		}
	}

	public void OnClickCloseButton(View view)
	{
		finish();
	}

// END UI OnClick

	boolean isBatteryOptimizationIgnored()
	{
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// Before API 23 there is no battery optimization, so the app counts as exempt and the good
		// status is shown.
		if (isMarshmallowOrLater())
		{
			return pm.isIgnoringBatteryOptimizations("com.obtafen.epda2");
		}
		else return true;
	}

	void updateStatusViews()
	{
		View good = findViewById(R.id.textViewBatterySettingsStatusGood);
		View bad  = findViewById(R.id.textViewBatterySettingsStatusBad);
		// Exactly one of the two status texts is visible at a time. INVISIBLE keeps the hidden
		// one's layout space, so nothing shifts when they swap.
		if (isBatteryOptimizationIgnored())
		{
			good.setVisibility(View.VISIBLE);
			bad.setVisibility(View.INVISIBLE);
		}
		else
		{
			good.setVisibility(View.INVISIBLE);
			bad.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is not used: the state is read fresh from PowerManager instead.
		if (requestCode == 1) updateStatusViews();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_battery_settings);
		updateStatusViews();
	}

}
