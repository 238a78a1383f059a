// Small replacement for ksoap2 (no registry serves it): only what this app calls.
package org.ksoap2.transport;

public class Transport {
	public String url;
	public boolean debug;
	public String requestDump;
	public String responseDump;

	public Transport(String url) {
		this.url = url;
	}
}
