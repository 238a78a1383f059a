package com.galneria.android.seefx.webservice;

import android.content.Context;

import com.galneria.android.seefx.oauth.OAuth;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.auth.AuthenticationException;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.Transport;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Posts the envelope over an OAuth-signed connection. With mime set, a multipart/related answer
 * is read from the part that holds the SOAP envelope; a text/xml answer is read as it is.
 */
public class KSoap2HttpTransportMimeExtension extends Transport {
	private static final int TIMEOUT = 20000;
	private boolean mime;

	public KSoap2HttpTransportMimeExtension(String url, boolean mime) {
		super(url);
		this.mime = mime;
	}

	public void call(SoapSerializationEnvelope envelope, Context context) throws IOException, XmlPullParserException, AuthenticationException {
		SoapObject body = (SoapObject) envelope.bodyOut;
		String request = envelope.createRequestData();
		if (debug)
			requestDump = request;

		HttpURLConnection connection = new KSoap2ServiceConnectionExtension(null, url, TIMEOUT).getConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		connection.setRequestProperty("SOAPAction", "\"" + body.getNamespace() + "/" + body.getName() + "\"");
		// signed before anything is sent; without a token the server answers 401
		OAuth.authorizeRequest(connection, context);
		OutputStream os = connection.getOutputStream();
		os.write(request.getBytes("UTF-8"));
		os.close();

		int code = connection.getResponseCode();
		if (code == HttpURLConnection.HTTP_UNAUTHORIZED)
			throw new AuthenticationException("HTTP 401 from " + url);
		// a SOAP fault comes with 500 and is read like an answer
		if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_INTERNAL_ERROR)
			throw new IOException("HTTP " + code + " from " + url);
		InputStream is = code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = is.read(buf)) > 0;)
			bos.write(buf, 0, n);
		is.close();
		String answer = bos.toString("UTF-8");
		if (debug)
			responseDump = answer;

		String type = connection.getContentType();
		if (mime && type != null && type.toLowerCase().startsWith("multipart/"))
			answer = envelopePart(answer, type);
		envelope.parse(new ByteArrayInputStream(answer.getBytes("UTF-8")));
	}

	// the body of the MIME part that holds the SOAP envelope
	private static String envelopePart(String answer, String type) throws XmlPullParserException {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)", Pattern.CASE_INSENSITIVE).matcher(type);
		if (m.find()) {
			for (String part : answer.split(Pattern.quote("--" + m.group(1)))) {
				int start = part.indexOf("\r\n\r\n");
				if (start >= 0 && part.indexOf("Envelope", start) >= 0)
					return part.substring(start + 4).trim();
			}
		}
		throw new XmlPullParserException("no SOAP envelope in the MIME answer");
	}
}
