package com.galneria.android.seefx.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.galneria.android.seefx.R;
import com.galneria.android.seefx.util.ActivityWrapper;

import net.simonvt.numberpicker.NumberPicker;

// Create a new view controller
public class PermitValidForView extends ActivityWrapper
{
	// Min, Max and given ValidFor value.
	public static final String VALIDFOR_MIN = "ValidFor_Min";
	/**
	 * Intent extra keys; VALIDFOR_VALUE is also used for the returned result.
	 */
	public static final String VALIDFOR_MAX = "ValidFor_Max";
	public static final String VALIDFOR_VALUE = "ValidFor_Value";
	
	// Current value of the control.
	private int validFor;
	
	// Handle the generation of the screen after the view is loaded.
	// Called when the activity is first created.
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_permit_valid_for_view );
		
		// Analyze the passed values.
		// In case no values are given, set some reasonable defaults.
		Intent intent = getIntent();
		// Defaults when no extras are given are a value of 5, a minimum of 0 and a maximum of
		// 999999.
		validFor = intent.getIntExtra( VALIDFOR_VALUE, 5 );
		final int min = intent.getIntExtra( VALIDFOR_MIN, 0 );
		final int max = intent.getIntExtra( VALIDFOR_MAX, 999999 );
		
		// Do range checking on the parameters.
		int maxdefault;
		// Only the upper bound is capped at 999999; the minimum is taken as given.
		if ( max > 999999 )
		{
			maxdefault = 999999;
		}
		else
		{
			maxdefault = max;
		}
		
		NumberPicker np = (NumberPicker) findViewById( R.id.PermitValidFor_Picker );
		np.setMaxValue( maxdefault );
		np.setMinValue( min );
		np.setFocusable( true );
		np.setFocusableInTouchMode( true );
		// The value is set after the range so that the range is already in place.
		np.setValue( validFor );
		np.setOnValueChangedListener( new NumberPicker.OnValueChangeListener()
			{
				@Override
				public void onValueChange( NumberPicker picker, int oldVal, int newVal )
				{
					updateValidFor( newVal );
				}
			} );
		
		// The listener fires only on changes, so the label is filled once here for the initial
		// value.
		updateValidFor( validFor );
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Returning false shows no options menu.
		return false;
	}
	
	
	
	private void updateValidFor( int validForValue )
	{
		validFor = validForValue;
		String unit;
		// Only values above 1 use the plural unit; 0 and 1 use the singular. For example, 1 shows
		// the singular and 2 shows the plural.
		if ( validFor > 1 )
		{
			// Je nach Anzahl Tage oder Monate, benutze Singular oder Plural.
			unit = getString( R.string.createuploadpermit_validfor_unitplural );
		}
		else
		{
			unit = getString( R.string.createuploadpermit_validfor_unit );
		}
		
		String validforString = validFor + " " + unit;
		TextView validForLabel = (TextView) findViewById( R.id.PermitValidFor_ValidFor );
		validForLabel.setText( validforString );
	}
	
	
	
	@Override
	public void onBackPressed()
	{
		// Store the selected value in the intent.
		Intent result = new Intent();
		// This always returns RESULT_OK with the current value, also when leaving through the home
		// button.
		result.putExtra( VALIDFOR_VALUE, validFor );
		setResult( RESULT_OK, result );
		
		super.onBackPressed();
	}
	
	
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean success;
		
		if ( item.getItemId() == android.R.id.home )
		{
			onBackPressed();
			success = true;
		}
		else
		{
			// Let the superclass handle other items.
			success = super.onOptionsItemSelected( item );
		}
		return success;
	}
}
