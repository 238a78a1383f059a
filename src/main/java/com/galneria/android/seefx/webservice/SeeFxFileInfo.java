/*
 * Holds one file or folder entry from a SOAP listing, filled field by field in the constructor.
 * Date strings are parsed by toDate, and the rights list is turned into a Right set.
 */
package com.galneria.android.seefx.webservice;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

public class SeeFxFileInfo {
	public String name;
	public String path;
	public String description;
	public String creadedBy;
	public Set<Right> rights;
	public long size;
	public Date lastAccess;
	public Date created;
	public Date lastModified;
	public boolean isDirectory;
	public boolean canDelete;

	/**
	 * Keeps the input order; the vector is presized to the list length.
	 */
	public static Vector<SeeFxFileInfo> convertToFileInfoVector(
			Vector<SoapObject> fileList) {
		Vector<SeeFxFileInfo> infos = new Vector<SeeFxFileInfo>(fileList.size());
		for (SoapObject so : fileList) {
			infos.addElement(new SeeFxFileInfo(so));
		}
		return infos;
	}

	public SeeFxFileInfo(SoapObject property) {
		name = property.getPropertySafelyAsString("Name");
		path = property.getPropertySafelyAsString("Path");
		description = property.getPropertySafelyAsString("Description");
		// A description that arrives as the text anyType{} is stored as an empty string.
		if ("anyType{}".equals(description))
			description = "";
		creadedBy = property.getPropertySafelyAsString("CreatedBy");
		// A missing or non-numeric Size throws NumberFormatException, so the whole entry fails.
		size = Long.parseLong(property.getPropertySafelyAsString("Size"));
		lastAccess = toDate((property.getPropertySafelyAsString("LastAccess")));
		created = toDate(property.getPropertySafelyAsString("Created"));
		lastModified = toDate(property
				.getPropertySafelyAsString("LastModified"));
		isDirectory = Boolean.parseBoolean(property
				.getPropertySafelyAsString("IsDirectory"));
		canDelete = Boolean.parseBoolean(property
				.getPropertySafelyAsString("CanDelete"));

		rights = Right.createSet((SoapObject) property.getProperty("RightsList"));
	}
	
	
	/**
	 * Returns null for null or empty input and on any parse error, which is printed instead of
	 * thrown.
	 */
	private Date toDate(String val) {
		Date date = null;
		if (val != null && val.length() != 0) {
            SimpleDateFormat sdf = 
	            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            try {
            	// remove the colon of the timezone offset so that the Z pattern can parse it
            	int lastColumn = val.lastIndexOf(":");
            	// An offset such as +01:00 becomes +0100, which the Z pattern accepts; a value
            	// without any colon makes substring throw, which the catch turns into null.
            	val = val.substring(0, lastColumn) + val.substring(lastColumn + 1);
                date = sdf.parse(val);
            } catch (Exception e) {
                   e.printStackTrace();
            }           
            return date;
		}
			return date;
	}
}
