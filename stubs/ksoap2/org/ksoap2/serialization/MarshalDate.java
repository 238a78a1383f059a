// Small replacement for ksoap2 (no registry serves it): only what this app calls.
package org.ksoap2.serialization;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MarshalDate {
	public static final Class<?> DATE_CLASS = Date.class;

	public void register(SoapSerializationEnvelope envelope) {
		envelope.marshalDate = this;
	}

	// xsd:dateTime in UTC
	String format(Date date) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(date);
	}
}
