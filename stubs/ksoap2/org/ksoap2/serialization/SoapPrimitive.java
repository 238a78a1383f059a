// Small replacement for ksoap2 (no registry serves it): only what this app calls.
package org.ksoap2.serialization;

public class SoapPrimitive {
	private String value;

	public SoapPrimitive(String namespace, String name, String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
