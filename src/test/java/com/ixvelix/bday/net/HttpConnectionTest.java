/*
 * Checks HttpConnection and AdaptiveHttpConnection against a local com.sun HttpServer that is
 * started before each test and stopped after it. One handler serves every path. It records the
 * method, raw query and body of the latest request in _seen. It answers 401 with an error JSON
 * when the path ends in "/fail", and otherwise 200 with a two-line body. Each test makes a request
 * through the class under test and then reads _seen, so its checks assume the handler has finished
 * before getResponse returns.
 */
package com.ixvelix.bday.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {
    private HttpServer _server;
    /**
     * Written by the server's handler thread and read by the test thread; each request overwrites
     * all three keys, so only the latest request can be checked.
     */
    private final Map<String, String> _seen = new HashMap<>();
    private String _base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so parallel runs don't collide; the real port
        // is read back into _base.
        _server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        _server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Drains the whole request body before replying; the loop ends when read returns -1 at
            // end of stream.
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            _seen.put("method", exchange.getRequestMethod());
            _seen.put("query", exchange.getRequestURI().getRawQuery());
            _seen.put("body", body.toString("UTF-8"));
            boolean fail = exchange.getRequestURI().getPath().endsWith("/fail");
            // The success body has a "\n" inside it, so the tests can see how HttpConnection
            // splits and rejoins lines.
            byte[] reply = (fail ? "{\"error\":{\"code\":401}}" : "{\"ok\":1}\nlast").getBytes("UTF-8");
            // The length passed is the exact byte count of the reply, so the client reads a
            // fixed-length body.
            exchange.sendResponseHeaders(fail ? 401 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        _server.start();
        _base = "http://localhost:" + _server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        _server.stop(0);
    }

    private static Map<String, String> params() {
        // Insertion order fixes the order of the encoded pairs that the assertions compare; the
        // space and the '&' exercise form encoding.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("name", "Ann Lee");
        params.put("access_token", "a&b");
        return params;
    }

    @Test
    public void getPutsEncodedParametersInTheQueryAndPostInTheBody() {
        String reply = new HttpConnection(_base + "get", params()).getResponse(HttpConnection.METHOD_GET);
        assertEquals("GET", _seen.get("method"));
        // Every pair is followed by '&', including the last, and the space and '&' come out as '+'
        // and "%26".
        assertEquals("name=Ann+Lee&access_token=a%26b&", _seen.get("query"));
        // Each response line comes back terminated by "\r": "{\"ok\":1}\nlast" becomes
        // "{\"ok\":1}\rlast\r".
        assertEquals("{\"ok\":1}\rlast\r", reply);

        new HttpConnection(_base + "post", HttpConnection.METHOD_POST, params()).getResponse();
        assertEquals("POST", _seen.get("method"));
        // A POST carries the parameters only in the body, so the server sees no query at all.
        assertEquals(null, _seen.get("query"));
        assertEquals("name=Ann+Lee&access_token=a%26b&", _seen.get("body"));
    }

    @Test
    public void failedRequestReturnsTheServersErrorBody() {
        String reply = new HttpConnection(_base + "fail", params()).getResponse();
        // A 401 still yields the server's error body rather than an empty result.
        assertEquals("{\"error\":{\"code\":401}}\r", reply);

        // Nothing listens on port 1, so the connection is refused; the call still returns a
        // JSON-like error string instead of throwing.
        String unreachable = new HttpConnection("http://localhost:1/x").getResponse();
        assertTrue(unreachable.contains("\"error\""));
    }

    @Test
    public void adaptiveConnectionSendsTheBatchAndKeepsTheLastLine() throws Exception {
        AdaptiveHttpConnection connection = new AdaptiveHttpConnection(_base + "graph/");
        Map<String, String> part = new LinkedHashMap<>();
        part.put("access_token", "t");
        connection.addBatchRequest("users/me/birthdays", HttpConnection.METHOD_PUT, part);
        connection.addBatchRequest("v1.1/users/me", HttpConnection.METHOD_GET, new HashMap<>(part));
        assertEquals(AdaptiveHttpConnection.STATUS_OK, connection.getResponse());

        // The first stored response is "last", the final line of the server's two-line reply.
        assertEquals("last", connection.getResponses().get(0));
        // The batch goes out as a form body "batch=" followed by a URL-encoded JSON array of the
        // queued requests.
        String batch = java.net.URLDecoder.decode(_seen.get("body").substring("batch=".length()), "UTF-8");
        JSONArray parts = new JSONArray(batch);
        assertEquals(2, parts.length());
        assertEquals("users/me/birthdays", parts.getJSONObject(0).getString("relative_url"));
        assertEquals("PUT", parts.getJSONObject(0).getString("method"));
        // The trailing '&' left by the parameter encoding is stripped before comparing.
        assertEquals("access_token=t", parts.getJSONObject(0).getString("body").replaceAll("&$", ""));
    }

    @Test
    public void adaptiveConnectionGivesUpWhenTheServerKeepsFailing() throws Exception {
        AdaptiveHttpConnection connection = new AdaptiveHttpConnection(_base + "fail");
        Map<String, String> part = new LinkedHashMap<>();
        part.put("access_token", "t");
        connection.addBatchRequest("users/me/birthdays", HttpConnection.METHOD_PUT, part);
        // getResponse runs on a daemon thread with a 30-second join, so a retry loop that never
        // ends cannot hang the run; isAlive being false shows it gave up.
        Thread send = new Thread(connection::getResponse);
        send.setDaemon(true);
        send.start();
        send.join(30000);
        assertFalse(send.isAlive());
        assertEquals("{\"error\":{\"code\":401}}\r", connection.getResponses().get(0));
    }
}
