/*
 * Holds an integer policy range. A value that is absent or not an int falls back: the minimum to
 * 1, the maximum to Integer.MAX_VALUE, and the default to the parsed minimum, so Minimum 5 with no
 * Default gives a default of 5.
 */
package com.galneria.android.seefx.webservice;

import org.ksoap2.serialization.SoapObject;

public class SeeFxPolicyNumericRange {
	public int minimum;
	public int maximum;
	public int defaultValue;

	public SeeFxPolicyNumericRange(SoapObject property) {
		try {
			minimum = Integer.parseInt(property
					.getPropertySafelyAsString("Minimum"));
		} catch (NumberFormatException ex) {
			minimum = 1;
		}

		try {
			maximum = Integer.parseInt(property
					.getPropertySafelyAsString("Maximum"));
		} catch (NumberFormatException ex) {
			maximum = Integer.MAX_VALUE;
		}

		try {
			defaultValue = Integer.parseInt(property
					.getPropertySafelyAsString("Default"));
		} catch (NumberFormatException ex) {
			defaultValue = minimum;
		}
	}

}
