/*
 * Runs KSoap2HttpTransportMimeExtension against a local JDK HttpServer and checks the envelope the
 * transport fills. The server answers every POST with a fixed status, content type and body. serve
 * starts the server on a free port and returns a service URL. call sends a GetApplicationVersion
 * request through the transport, and tearDown stops the server after each test. One test feeds a
 * multipart/related XOP answer whose root part holds the SOAP envelope; the other feeds a bare
 * 401.
 */
package com.galneria.android.seefx.webservice;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.apache.http.auth.AuthenticationException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KSoap2HttpTransportMimeExtensionTest {
	private HttpServer server;

	// answers every POST with the given status, content type and body
	private String serve(final int status, final String type, final String body) throws Exception {
		// Port 0 lets the system pick a free port; the port actually bound is read back into the
		// returned URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			byte[] bytes = body.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", type);
			// -1 tells HttpServer there is no body, which the empty 401 answer needs; 0 would mean
			// a chunked body of unknown length instead.
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			OutputStream os = exchange.getResponseBody();
			os.write(bytes);
			os.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ws/FileTransferService2";
	}

	@After
	public void tearDown() {
		// server is assigned only in serve, so every test must call serve before tearDown runs.
		server.stop(0);
	}

	private SoapSerializationEnvelope call(String url) throws Exception {
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(new SoapObject(Webservice.NAMESPACE, "GetApplicationVersion"));
		new KSoap2HttpTransportMimeExtension(url, true).call(envelope, RuntimeEnvironment.getApplication());
		return envelope;
	}

	@Test
	public void readsTheEnvelopeFromAMultipartAnswer() throws Exception {
		String soap = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
				+ "<GetApplicationVersionResponse xmlns=\"" + Webservice.NAMESPACE + "\"><Version>4.2</Version>"
				+ "</GetApplicationVersionResponse></s:Body></s:Envelope>";
		// The answer has two parts split by the MIMEb boundary. The root part, with Content-ID
		// <root> as named by start=, holds the envelope. The octet-stream part holds three payload
		// bytes that reading must get past.
		String body = "--MIMEb\r\nContent-Type: application/xop+xml; charset=utf-8; type=\"text/xml\"\r\n"
				+ "Content-ID: <root>\r\n\r\n" + soap + "\r\n--MIMEb\r\nContent-Type: application/octet-stream\r\n\r\nxyz\r\n--MIMEb--\r\n";
		String url = serve(200, "multipart/related; type=\"application/xop+xml\"; boundary=\"MIMEb\"; start=\"<root>\"", body);
		// getResponse returns the single child of the response element, the Version primitive,
		// whose text is 4.2.
		assertEquals("4.2", call(url).getResponse().toString());
	}

	@Test(expected = AuthenticationException.class)
	public void turnsHttp401IntoAnAuthenticationError() throws Exception {
		call(serve(401, "text/plain", ""));
	}
}
