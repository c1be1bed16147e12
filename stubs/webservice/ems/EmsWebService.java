/*
 * Stand-in for the SOAP web service that GCMIntentService.WS_URL names (ems.php), which can't be had here: a small
 * server on 127.0.0.1 that the tests start. It keeps each record that AddNotificationUserkey or AddUserContact_type
 * gives it and answers with the record's number; any other method gets a SOAP Fault.
 */
package ems;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

public class EmsWebService {
	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	/** Each record, its method under "method"; a record's number is its place here, from 1. */
	public final List<Map<String, String>> records = new ArrayList<>();
	private final HttpServer server;

	public EmsWebService() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/guj_ebook/webservice/ems.php", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Node call = factory.newDocumentBuilder().parse(exchange.getRequestBody())
					.getElementsByTagNameNS(SOAP_NS, "Body").item(0).getFirstChild();
			String method = call.getLocalName();
			if (!List.of("AddNotificationUserkey", "AddUserContact_type").contains(method)) {
				throw new IllegalArgumentException("unknown method " + method);
			}
			Map<String, String> record = new HashMap<>(Map.of("method", method));
			for (Node field = call.getFirstChild(); field != null; field = field.getNextSibling()) {
				record.put(field.getLocalName(), field.getTextContent());
			}
			records.add(record);
			body = "<r:" + method + "Response xmlns:r=\"" + call.getNamespaceURI() + "\"><return>" + records.size()
					+ "</return></r:" + method + "Response>";
		} catch (Exception e) {
			status = 500;
			body = "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + e + "</faultstring></s:Fault>";
		}
		byte[] answer = ("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"" + SOAP_NS + "\"><s:Body>" + body
				+ "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}
}
