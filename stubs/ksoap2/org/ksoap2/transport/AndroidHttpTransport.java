/*
 * Stand-in for ksoap2 (not served by a reachable registry): POSTs a SOAP request over HTTP and reads the answer.
 */
package org.ksoap2.transport;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class AndroidHttpTransport {
	public boolean debug;
	private final String url;
	private String xmlVersionTag = "";

	public AndroidHttpTransport(String url) {
		this.url = url;
	}

	public void setXmlVersionTag(String tag) {
		xmlVersionTag = tag;
	}

	/** A SOAP Fault or an HTTP error is an IOException. */
	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
		String request = xmlVersionTag + envelope.createRequest();
		// With debug, ksoap2 keeps the request and answer in requestDump and responseDump; this
		// stub logs them instead.
		if (debug) {
			Log.d("AndroidHttpTransport", "request: " + request);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestProperty("SOAPAction", soapAction);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(request.getBytes(StandardCharsets.UTF_8));
		}
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		byte[] answer = in == null ? new byte[0] : in.readAllBytes();
		String text = new String(answer, StandardCharsets.UTF_8);
		if (debug) {
			Log.d("AndroidHttpTransport", "answer " + status + ": " + text);
		}
		if (status >= 400) {
			throw new IOException("HTTP " + status + ": " + text);
		}
		envelope.parse(new ByteArrayInputStream(answer));
	}
}
