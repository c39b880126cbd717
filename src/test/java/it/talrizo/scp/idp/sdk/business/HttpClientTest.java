/*
 * Tests HttpClient against a local JDK HttpServer that echoes each request's method, query, X-Test
 * header, Content-Type and body back as a JSON object. One test reuses a single RequestParameters
 * object while adding body kinds, and expects only one kind to be sent: multipart over form over
 * raw. The other test expects null from executeMethod on a non-200 status or when nothing listens.
 */
package it.talrizo.scp.idp.sdk.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.talrizo.scp.idp.sdk.business.HttpClient.HttpMethod;
import it.talrizo.scp.idp.sdk.common.Utility;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hc.core5.http.ContentType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class HttpClientTest {
	private static HttpServer echo;
	private static HttpClient client;
	
	/** Answers /echo with 200 and what it received as JSON; any other path with 404. */
	@BeforeAll
	static void startEcho() throws IOException {
		echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		echo.createContext("/", ex -> {
			Map<String, String> m = new LinkedHashMap<>();
			m.put("method", ex.getRequestMethod());
			// getQuery decodes percent escapes but leaves + alone, so the expected "q=a b" means
			// the client sends the space as %20.
			m.put("query", ex.getRequestURI().getQuery());
			m.put("header", ex.getRequestHeaders().getFirst("X-Test"));
			m.put("type", ex.getRequestHeaders().getFirst("Content-Type"));
			m.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] b = Utility.beanToJson(m).getBytes(StandardCharsets.UTF_8);
			// Every path gets a JSON body, but only /echo gets 200, so other paths exercise the
			// client's non-200 handling.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/echo") ? 200 : 404, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		echo.start();
		client = new HttpClient("http://127.0.0.1:" + echo.getAddress().getPort());
	}
	
	@AfterAll
	static void stopEcho() {
		echo.stop(0);
	}
	
	private static Map<String, Object> send(RequestParameters parameters) {
		return client.executeMethod(HttpMethod.PUT, "/echo", new RequestHeaders().add("X-Test", "yes"), parameters,
				HttpClient.JSON_TO_MAP_RESPONSE_HANDLER);
	}
	
	@Test
	void sendsQueryHeadersAndOneBodyKindByPriority() {
		RequestParameters parameters = new RequestParameters()
				.addQueryStringParameter("q", "a b")
				.setRawParameters("raw body");
		Map<String, Object> raw = send(parameters);
		assertEquals("PUT", raw.get("method"));
		assertEquals("q=a b", raw.get("query"));
		assertEquals("yes", raw.get("header"));
		assertEquals("raw body", raw.get("body"));
		
		// The parameters now hold both the raw text and a form field, and the body must be the
		// form alone.
		Map<String, Object> form = send(parameters.addUrlEncodedFormParameters("field", "value"));
		assertTrue(form.get("type").toString().startsWith("application/x-www-form-urlencoded"));
		assertEquals("field=value", form.get("body"));
		
		Map<String, Object> multipart = send(parameters.addMultipartFormDataParameter("part", "text", ContentType.TEXT_PLAIN));
		assertTrue(multipart.get("type").toString().startsWith("multipart/form-data"));
		assertTrue(multipart.get("body").toString().contains("name=\"part\""));
		// Once a multipart part is added, the form field must be absent from the body.
		assertFalse(multipart.get("body").toString().contains("field=value"));
	}
	
	@Test
	void givesNullForAnotherStatusOrNoServer() throws IOException {
		// Both executeMethod overloads, with and without a response handler, must give null for
		// the 404 and accept null headers and parameters.
		assertNull(client.executeMethod(HttpMethod.GET, "/missing", null, null));
		assertNull(client.executeMethod(HttpMethod.GET, "/missing", null, null, HttpClient.JSON_TO_MAP_RESPONSE_HANDLER));
		
		// A refused connection must also give null, not an exception.
		assertNull(new HttpClient("http://127.0.0.1:" + closedPort()).executeMethod(HttpMethod.GET, "/echo", null, null));
	}
	
	/** A port that was free a moment ago, so nothing listens on it. */
	static int closedPort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
