/*
 * Stand-in for ksoap2 (not served by a reachable registry): writes a SOAP 1.1 request and reads its answer.
 */
package org.ksoap2.serialization;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope {
	/** With dotNet the properties are written in the request's namespace. */
	public boolean dotNet;
	private SoapObject bodyOut;
	private Object response;

	/** Only SOAP 1.1 is written, whatever the version. */
	public SoapSerializationEnvelope(int version) {
	}

	public void setOutputSoapObject(SoapObject request) {
		bodyOut = request;
	}

	/** The text of the first child of the response element. */
	public Object getResponse() {
		// This stub hands back the text as a String; ksoap2 gives a SoapPrimitive for a text
		// result, whose toString is that text.
		return response;
	}

	public String createRequest() {
		StringBuilder xml = new StringBuilder("<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Body><");
		xml.append(bodyOut.name).append(" xmlns=\"").append(escape(bodyOut.namespace)).append("\">");
		for (Object[] property : bodyOut.properties) {
			// No xsi:type attributes are written, whereas ksoap2 by default types each property.
			xml.append('<').append(property[0]).append(dotNet ? ">" : " xmlns=\"\">");
			xml.append(escape(String.valueOf(property[1]))).append("</").append(property[0]).append('>');
		}
		return xml.append("</").append(bodyOut.name).append("></v:Body></v:Envelope>").toString();
	}

	/** Reads the answer (Envelope, Body, response element, its first child); a SOAP Fault is an IOException. */
	public void parse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, null);
		boolean fault = false;
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getDepth() == 3) {
				fault = "Fault".equals(parser.getName());
			} else if (parser.getDepth() == 4 && !fault) {
				response = parser.nextText();
				return;
			} else if (parser.getDepth() == 4 && "faultstring".equals(parser.getName())) {
				throw new IOException("SOAP Fault: " + parser.nextText());
			}
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
