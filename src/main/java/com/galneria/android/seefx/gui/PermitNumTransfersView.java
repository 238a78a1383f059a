/*
 * Lets the user choose a number of transfers with a number picker. The value is returned to the
 * caller as NUMTRANSFERS_VALUE with RESULT_OK when the user leaves by back or by the home button.
 * The caller passes the start value, the minimum and the maximum in the extras, and each picker
 * change updates numTransfers and the label.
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

public class PermitNumTransfersView extends ActivityWrapper {

	public static final String	NUMTRANSFERS_MIN	= "NumTransfers_Min";
	public static final String	NUMTRANSFERS_MAX	= "NumTransfers_Max";
	public static final String	NUMTRANSFERS_VALUE	= "NumTransfers_Value";

	private int					numTransfers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permit_num_transfers_view);

		// The defaults are value 5, minimum 0 and maximum 999999; a larger maximum is capped, so
		// 5000000 becomes 999999.
		numTransfers = getIntent().getIntExtra(NUMTRANSFERS_VALUE, 5);

		int min = getIntent().getIntExtra(NUMTRANSFERS_MIN, 0);
		int max = getIntent().getIntExtra(NUMTRANSFERS_MAX, 999999);
		max = max > 999999 ? 999999 : max;

		NumberPicker np = (NumberPicker) findViewById(R.id.PermitNumTransfers_Picker);
		np.setMaxValue(max);
		np.setMinValue(min);
		np.setFocusable(true);
		np.setFocusableInTouchMode(true);
		np.setValue(numTransfers);
		np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateNumTransfers(newVal);
			}
		});
		// Fills the label once, before any picker change.
		updateNumTransfers(numTransfers);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	private void updateNumTransfers(int numTransfers) {
		// The parameter hides the field, so this.numTransfers is needed to store the value.
		this.numTransfers = numTransfers;
		TextView label = (TextView) findViewById(R.id.PermitNumTransfers_NumTransfers);
		label.setText(numTransfers+"");
	}
	
	@Override
	public void onBackPressed()
	{
		// The result is set before super.onBackPressed finishes, so the caller gets the current
		// count even when it was not changed.
		Intent result = new Intent();
		result.putExtra(NUMTRANSFERS_VALUE, numTransfers);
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
