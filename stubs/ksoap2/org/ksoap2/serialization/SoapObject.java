// Small replacement for ksoap2 (no registry serves it): only what this app calls.
package org.ksoap2.serialization;

import java.util.Vector;

public class SoapObject {
	private String namespace;
	private String name;
	Vector<PropertyInfo> properties = new Vector<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(PropertyInfo info) {
		properties.addElement(info);
		return this;
	}

	public SoapObject addSoapObject(SoapObject so) {
		PropertyInfo info = new PropertyInfo();
		info.name = so.name;
		info.namespace = so.namespace;
		info.value = so;
		return addProperty(info);
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public Object getProperty(int index) {
		return properties.elementAt(index).value;
	}

	// the first property of that name, null when absent
	public Object getProperty(String name) {
		// A name that is absent gives null in this stub, unlike ksoap2's SoapObject, which throws
		// a RuntimeException ("illegal property").
		for (PropertyInfo info : properties) {
			if (info.name.equals(name))
				return info.value;
		}
		return null;
	}

	public boolean hasProperty(String name) {
		for (PropertyInfo info : properties) {
			if (info.name.equals(name))
				return true;
		}
		return false;
	}

	public String getPropertyAsString(String name) {
		return getProperty(name).toString();
	}

	public String getPropertySafelyAsString(String name) {
		Object value = getProperty(name);
		return value == null ? "" : value.toString();
	}

	public void getPropertyInfo(int index, PropertyInfo info) {
		PropertyInfo p = properties.elementAt(index);
		info.name = p.name;
		info.namespace = p.namespace;
		info.value = p.value;
	}

	// an element read without children gives "anyType{}"
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (PropertyInfo info : properties)
			sb.append(info.name).append('=').append(info.value).append("; ");
		return sb.append('}').toString();
	}
}
