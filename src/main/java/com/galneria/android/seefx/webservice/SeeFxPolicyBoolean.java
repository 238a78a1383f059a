/*
 * Holds a boolean policy: whether the setting is forced, and its default. Each flag is false
 * unless its property text is "true", ignoring case.
 */
package com.galneria.android.seefx.webservice;

import org.ksoap2.serialization.SoapObject;

public class SeeFxPolicyBoolean {
	private boolean forced;
	private boolean defaultValue;
	public SeeFxPolicyBoolean(SoapObject property) {
		 forced = Boolean.parseBoolean(property.getPropertySafelyAsString("Forced"));
		 defaultValue = Boolean.parseBoolean(property.getPropertySafelyAsString("Default"));
	}
	
	public boolean isForced() {
		return forced;
	}
	
	public boolean isDefaultOn() {
		return defaultValue;
	}
}
