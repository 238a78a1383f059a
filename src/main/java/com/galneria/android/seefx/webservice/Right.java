/*
 * Maps a SOAP rights list to a set of Right values and formats such a set as a fixed
 * four-character label.
 */
package com.galneria.android.seefx.webservice;

import java.util.HashSet;
import java.util.Set;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public enum Right {
	Read, Write, Delete, Permit;
	
	/**
	 * Each right is searched for separately, so list order, duplicates and unknown entries have no
	 * effect.
	 */
	public static Set<Right> createSet(SoapObject rightsList)
	{
		Set<Right> set = new HashSet<Right>();
		if (hasProperty(rightsList, "Read"))
			set.add(Right.Read);
		if (hasProperty(rightsList, "Write"))
			set.add(Right.Write);
		if (hasProperty(rightsList, "Delete"))
			set.add(Right.Delete);
		if (hasProperty(rightsList, "Permit"))
			set.add(Right.Permit);
		return set;
	}
	
	/**
	 * The match is case-insensitive on each entry's text, and every entry must be a SoapPrimitive
	 * or the cast fails.
	 */
	private static boolean hasProperty(SoapObject rightsList, String propName) {
		for (int i = 0; i < rightsList.getPropertyCount(); i++) {
			SoapPrimitive sp = (SoapPrimitive)rightsList.getProperty(i);
			if (sp.toString().equalsIgnoreCase(propName))
				return true;
		}
		
		return false;
	}

	/**
	 * The label always has four characters in R, W, D, P order with '-' for a missing right; for
	 * example, {Read, Delete} gives "R-D-".
	 */
	public static String rightsLabelFromSet(Set<Right> rights) {
		String label = "";
		if (rights.contains(Right.Read))
			label += "R";
		else
			label += "-";
		if (rights.contains(Right.Write))
			label += "W";
		else
			label += "-";
		if (rights.contains(Right.Delete))
			label += "D";
		else
			label += "-";
		if (rights.contains(Right.Permit))
			label += "P";
		else
			label += "-";
		return label;
	}
}
