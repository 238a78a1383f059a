/*
 * Validates strings against a policy of allowed and denied regular expressions, collected from
 * repeated child properties named Allowed and Denied.
 */
package com.galneria.android.seefx.webservice;

import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class SeeFxPolicyPattern {
	private Vector<String> allowed = new Vector<String>();
	private Vector<String> denied = new Vector<String>();

	public SeeFxPolicyPattern(SoapObject property) {
		PropertyInfo info = new PropertyInfo();
		// One PropertyInfo is refilled for each index; children with any other name are skipped.
		for (int i = 0; i < property.getPropertyCount(); i++) {
			property.getPropertyInfo(i, info);
			if ("Allowed".equals(info.getName()))
				allowed.addElement(info.getValue().toString());
			else if ("Denied".equals(info.getName()))
				denied.addElement(info.getValue().toString());
		}
	}
	
	/**
	 * Each pattern is compiled on every call and must match the whole input, not just a part of
	 * it.
	 */
	private boolean matchValueWithRegExps(String input, List<String> regExps) {
		for (int i = 0; i < regExps.size(); i++) {
			String regEx = regExps.get(i);
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(input);
			if (m.matches()) {
				 return true;
			}
		}
		
		return false;
	}

	/**
	 * Empty or null input always passes, a denied match wins over an allowed one, and an empty
	 * allowed list accepts anything not denied. For example, denied "a.*" with allowed "[a-z]+"
	 * rejects "abc" and "X1" and accepts "xyz".
	 */
	public boolean validateString(String string) {
		if (string == null || string.length() == 0)
			return true;
		
		if (matchValueWithRegExps(string, denied))
			return false;
		
		if (allowed != null && allowed.size() != 0 && !matchValueWithRegExps(string, allowed))
			return false;
		
		return true;
	}
}
