/*
 * Exercises WebApiDatasource against an HttpServer bound to the loopback address on a free port.
 * One endpoint issues an OAuth2 client-credentials token and counts how often it is asked. The
 * other endpoint answers only requests carrying that token as a Bearer header. A second test
 * checks that a Functions script is judged by compiling it.
 */
package com.sl.surveyor.data.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class WebApiDatasourceTest {

	/**
	 * Sends a complete response with a known length and closes the body stream, which ends the
	 * exchange.
	 */
	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	@Test
	public void requestsCarryTheClientCredentialsToken() throws Exception {
		// Port 0 lets the system pick a free port; the datasource properties below read the chosen
		// host and port back from the server.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		AtomicInteger tokenRequests = new AtomicInteger();
		server.createContext("/oauth2/token", ex -> {
			String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			tokenRequests.incrementAndGet();
			// The token is granted only when all four form fields match the datasource properties
			// set below. Otherwise the endpoint answers 400 with an empty JSON object.
			boolean ok = form.contains("grant_type=client_credentials") && form.contains("client_id=app")
					&& form.contains("client_secret=s3cret") && form.contains("scope=metricsapi.read_access");
			reply(ex, ok ? 200 : 400, ok ? "{\"access_token\":\"tok\",\"expires_in\":3600}" : "{}");
		});
		server.createContext("/api/ping", ex -> {
			// Any request without exactly "Bearer tok" gets 401. So a "pong" answer proves that
			// the token obtained above was sent.
			boolean ok = "Bearer tok".equals(ex.getRequestHeaders().getFirst("Authorization"));
			reply(ex, ok ? 200 : 401, ok ? "pong" : "denied");
		});
		server.start();
		try {
			Map<String, Object> props = new HashMap<String, Object>();
			props.put("name", "metrics api");
			props.put("priority", 1);
			props.put("protocol", "http");
			props.put("host", server.getAddress().getHostString());
			props.put("port", Integer.toString(server.getAddress().getPort()));
			props.put("authEnabled", "true");
			props.put("clientId", "app");
			props.put("clientSecret", "s3cret");
			props.put("scope", "metricsapi.read_access");
			WebApiDatasource ds = new WebApiDatasource();
			ds.init("1", props, new DatasourceType(new HashMap<>(), null));

			assertEquals("pong", ds.getRemoteData("/api/ping"));
			// A path without the leading slash reaches the same endpoint.
			assertEquals("pong", ds.getRemoteData("api/ping"));
			// Two requests but only one token request: with expires_in at 3600 seconds, the cached
			// token is still valid for the second call.
			assertEquals("the token is reused until it nears expiry", 1, tokenRequests.get());
			try {
				// No context is registered for /api/missing, so the server answers 404. Since 200
				// is the only valid code, the datasource must throw, marking the failure as a
				// response error and not a connection error.
				ds.makeRequest("GET", "/api/missing", null, true, null, 200);
				fail("a response other than the valid code must fail");
			} catch (WebApiDatasourceException e) {
				assertEquals(404, e.getResponseCode());
				assertFalse(e.isConnectionError());
			}
		} finally {
			// Stopping the server in finally releases the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void functionsScriptIsValidatedByCompilingIt() {
		List<String> messages = new ArrayList<String>();
		assertTrue(WebApiDatasource.validateScript("api",
				"class Functions extends com.sl.surveyor.data.source.WebApiScriptAdapter {}", messages));
		assertTrue(messages.isEmpty());
		// The broken script must fail validation and add exactly one message, prefixed with the
		// module name.
		assertFalse(WebApiDatasource.validateScript("api", "class Broken extends {", messages));
		assertEquals(1, messages.size());
		assertTrue(messages.get(0).startsWith("Module api: "));
	}
}
