// Small replacement for ksoap2 (no registry serves it): only what this app calls.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope extends SoapEnvelope {
	MarshalDate marshalDate;
	private Vector<String> namespaces = new Vector<String>();

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	// null for an empty answer, the one result, or a Vector of several
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault)
			throw (SoapFault) bodyIn;
		SoapObject so = (SoapObject) bodyIn;
		if (so.getPropertyCount() < 2)
			return so.getPropertyCount() == 0 ? null : so.getProperty(0);
		Vector<Object> results = new Vector<Object>();
		for (PropertyInfo info : so.properties)
			results.addElement(info.value);
		return results;
	}

	// the SOAP 1.1 request for bodyOut
	public String createRequestData() {
		StringBuilder sb = new StringBuilder("<v:Envelope xmlns:v=\"" + ENV + "\"><v:Header/><v:Body>");
		SoapObject so = (SoapObject) bodyOut;
		write(sb, so.getNamespace(), so.getName(), so, null, null);
		return sb.append("</v:Body></v:Envelope>").toString();
	}

	private void write(StringBuilder sb, String ns, String name, Object value, PropertyInfo info, String parentNs) {
		String tag = name, decl = "";
		if (ns != null && ns.length() > 0) {
			if (!namespaces.contains(ns))
				namespaces.addElement(ns);
			String prefix = "n" + namespaces.indexOf(ns);
			tag = prefix + ":" + name;
			if (!ns.equals(parentNs))
				decl = " xmlns:" + prefix + "=\"" + escape(ns) + "\"";
		}
		sb.append('<').append(tag).append(decl).append('>');
		if (value instanceof SoapObject) {
			for (PropertyInfo p : ((SoapObject) value).properties)
				write(sb, p.namespace, p.name, p.value, p, ns);
		} else if (value instanceof KvmSerializable) {
			KvmSerializable k = (KvmSerializable) value;
			for (int i = 0; i < k.getPropertyCount(); i++) {
				PropertyInfo p = new PropertyInfo();
				k.getPropertyInfo(i, null, p);
				write(sb, p.namespace, p.name, k.getProperty(i), p, ns);
			}
		} else if (value instanceof Vector) {
			for (Object item : (Vector<?>) value)
				write(sb, info.elementType.namespace, info.elementType.name, item, info.elementType, ns);
		} else if (value instanceof Date && marshalDate != null && info.type == MarshalDate.DATE_CLASS) {
			// the declared type picks the marshal: a Date declared otherwise is written as text
			sb.append(marshalDate.format((Date) value));
		} else if (value != null) {
			sb.append(escape(value.toString()));
		}
		sb.append("</").append(tag).append('>');
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// reads an answer envelope into bodyIn: the response element, or a SoapFault
	public void parse(InputStream in) throws IOException, XmlPullParserException {
		Node body;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// This stub reads the answer from a stream with the JDK's DOM parser, where ksoap2's
			// envelope parses from an XmlPullParser; parser errors are rethrown as
			// XmlPullParserException.
			body = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(ENV, "Body").item(0);
		} catch (Exception e) {
			throw new XmlPullParserException(e.toString());
		}
		SoapObject content = body == null ? null : children(body);
		if (content == null || content.getPropertyCount() == 0)
			throw new XmlPullParserException("no SOAP body");
		PropertyInfo first = content.properties.elementAt(0);
		bodyIn = first.value;
		if ("Fault".equals(first.name)) {
			SoapObject fault = (SoapObject) first.value;
			bodyIn = new SoapFault(fault.getPropertySafelyAsString("faultcode"), fault.getPropertySafelyAsString("faultstring"));
		}
	}

	// child elements as properties in document order
	private static SoapObject children(Node node) {
		SoapObject so = new SoapObject(node.getNamespaceURI(), "anyType");
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				PropertyInfo info = new PropertyInfo();
				info.name = n.getLocalName();
				info.namespace = n.getNamespaceURI();
				SoapObject child = children(n);
				String text = n.getTextContent();
				info.value = child.getPropertyCount() == 0 && text.length() > 0 ? new SoapPrimitive(info.namespace, info.name, text) : child;
				so.addProperty(info);
			}
		}
		return so;
	}
}
