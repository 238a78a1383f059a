/*
 * Lets the user choose a maximum volume in MB with a number picker. The value is returned to the
 * caller as MAXVOLUME_VALUE with RESULT_OK when the user leaves by back or by the home button. The
 * caller passes the start value, the minimum and the maximum in the extras, and each picker change
 * updates maxVolume and the label.
 */
package com.galneria.android.seefx.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.galneria.android.seefx.R;
import com.galneria.android.seefx.util.ActivityWrapper;

import net.simonvt.numberpicker.NumberPicker;

public class PermitMaxVolumeView extends ActivityWrapper {

	public static final String	MAXVOLUME_MIN	= "MaxVolume_Min";
	public static final String	MAXVOLUME_MAX	= "MaxVolume_Max";
	public static final String	MAXVOLUME_VALUE	= "MaxVolume_Value";

	private int					maxVolume;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permit_max_volume_view);

		// The defaults are value 5, minimum 0 and maximum 999999; a larger maximum is capped, so
		// 2000000 becomes 999999.
		maxVolume = getIntent().getIntExtra(MAXVOLUME_VALUE, 5);

		int min = getIntent().getIntExtra(MAXVOLUME_MIN, 0);
		int max = getIntent().getIntExtra(MAXVOLUME_MAX, 999999);
		max = max > 999999 ? 999999 : max;

		NumberPicker np = (NumberPicker) findViewById(R.id.PermitMaxVolume_Picker);
		np.setMaxValue(max);
		np.setMinValue(min);
		np.setFocusable(true);
		np.setFocusableInTouchMode(true);
		np.setValue(maxVolume);
		np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateMaxVolume(newVal);
			}
		}

		);

		// Fills the label once, before any picker change.
		updateMaxVolume(maxVolume);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	private void updateMaxVolume(int maxVol) {
		maxVolume = maxVol;
		String maxVolStr = maxVol + "MB";
		TextView label = (TextView) findViewById(R.id.PermitMaxVolume_MaxVolume);
		label.setText(maxVolStr);
	}
	
	
	@Override
	public void onBackPressed()
	{
		// The result is set before super.onBackPressed finishes, so the caller gets the current
		// value even when it was not changed.
		Intent result = new Intent();
		result.putExtra(MAXVOLUME_VALUE, maxVolume);
		setResult(Activity.RESULT_OK, result);
		super.onBackPressed();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int itemId = item.getItemId();
		// The home button takes the same path as back, so it also returns the value.
		if (android.R.id.home == itemId) {
			onBackPressed();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
