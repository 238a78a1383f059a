// Small replacement for ksoap2 (no registry serves it): only what this app calls.
package org.ksoap2.transport;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public class ServiceConnectionSE {
	private HttpURLConnection connection;

	public ServiceConnectionSE(Proxy proxy, String url, int timeout) throws IOException {
		URL u = new URL(url);
		connection = (HttpURLConnection) (proxy == null ? u.openConnection() : u.openConnection(proxy));
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
	}
}
