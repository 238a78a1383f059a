/*
 * Lets the user turn password use on or off with a checkbox and returns the choice to the caller
 * as USEPASSOWRD with RESULT_OK when the user leaves by back or by the home button.
 */
package com.galneria.android.seefx.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.galneria.android.seefx.R;
import com.galneria.android.seefx.util.ActivityWrapper;

public class PermitPasswordView extends ActivityWrapper {

	public static final String	USEPASSOWRD	= "Use_Password";

	private boolean				usePassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permit_password_view);
		
		// When the caller passes no value, password use starts enabled.
		usePassword = getIntent().getBooleanExtra(USEPASSOWRD, true);
		CheckBox box = (CheckBox)findViewById(R.id.PermitPassword_Password);
		box.setChecked(usePassword);
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				usePassword = isChecked;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	@Override
	public void onBackPressed()
	{
		// The result is set before super.onBackPressed finishes, so the caller always gets the
		// current checkbox state.
		Intent result = new Intent();
		result.putExtra(USEPASSOWRD, usePassword);
		setResult(Activity.RESULT_OK, result);
		super.onBackPressed();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int itemId = item.getItemId();
		if (android.R.id.home == itemId) {
			onBackPressed();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
