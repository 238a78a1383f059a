/*
 * Extends the ksoap2 connection to expose its underlying HttpURLConnection, which the superclass
 * keeps in a private field named connection.
 */
package com.galneria.android.seefx.webservice;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;

import org.ksoap2.transport.ServiceConnectionSE;

public class KSoap2ServiceConnectionExtension extends ServiceConnectionSE {

	public KSoap2ServiceConnectionExtension(Proxy proxy, String url, int timeout) throws IOException {
		super(proxy, url, timeout);
	}
	
	// reads the private connection field of the superclass
	public HttpURLConnection getConnection() {
		// Stays null when the field is missing, inaccessible or of another type, because every
		// exception is swallowed.
		HttpURLConnection conn = null;
		try {
			Field connectionField = ServiceConnectionSE.class.getDeclaredField("connection");
			connectionField.setAccessible(true);
			conn = (HttpURLConnection)connectionField.get(this);
		} catch (Exception ex) {
		}
		
		return conn;
	}

}
