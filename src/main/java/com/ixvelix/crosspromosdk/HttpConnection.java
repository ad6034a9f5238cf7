/*
 * Builds and runs one HTTP request for the cross-promo code. The static helpers assemble or escape
 * the url. The constructor opens an unsent HttpURLConnection and, for POST, moves the url's query
 * into a form-encoded body. read() then sends the request and returns the response text. Callers
 * may adjust the connection through getConnection() between construction and read(), and read()
 * always disconnects afterwards, so each instance serves one request.
 */
package com.ixvelix.crosspromosdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Minimal HTTP driver for the cross-promo service: GET sends the query in the url, POST sends
 * it as a form body.
 */
class HttpConnection {

    private static final String CHARSET = "UTF-8";
    /**
     * 30 seconds in milliseconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 30 * 1000;

    private HttpURLConnection connection;
    /**
     * Stays null for every method except POST. A non-null body is what turns on output and the
     * form Content-Type, and read() writes it.
     */
    private byte[] body;

    /**
     * @param data   the url with its query, as made by buildQuery/encode
     * @param method "GET" or "POST"
     */
    public HttpConnection(String data, String method) throws IOException {
        String url = data;
        if ("POST".equals(method)) {
            // The query moves into the body.
            int q = data.indexOf('?');
            url = q < 0 ? data : data.substring(0, q);
            body = (q < 0 ? "" : data.substring(q + 1)).getBytes(CHARSET);
        }
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
        }
    }

    /**
     * The connection, not yet opened, so request properties can still be set.
     */
    public HttpURLConnection getConnection() {
        return connection;
    }

    /**
     * Sends the request and returns the response body (the error body for an HTTP error).
     */
    public String read() throws IOException {
        try {
            if (body != null) {
                OutputStream os = connection.getOutputStream();
                os.write(body);
                os.close();
            }
            // getResponseCode() is what sends the request. For status 400 and up the text comes
            // from the error stream, which can be null; that is why the next check returns an
            // empty string.
            InputStream is = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (is == null) {
                return "";
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, CHARSET));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops each line ending, so every line gets '\n' back. A non-empty
                // result therefore always ends with '\n', and CRLF endings come out as '\n'.
                sb.append(line).append('\n');
            }
            reader.close();
            return sb.toString();
        } finally {
            // Runs on success and on IOException alike, so the connection is released even when
            // reading fails.
            connection.disconnect();
        }
    }

    /**
     * url?k=v&k=v with keys and values form-encoded; the url alone when there are no params.
     */
    public static String buildQuery(String url, Map<String, String> params) throws UnsupportedEncodingException {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url).append(url.indexOf('?') < 0 ? '?' : '&');
        boolean first = true;
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!first) {
                sb.append('&');
            }
            first = false;
            sb.append(URLEncoder.encode(e.getKey(), CHARSET)).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), CHARSET));
        }
        return sb.toString();
    }

    /**
     * Percent-encodes what may not stand in a url (spaces, non-ASCII); url syntax and existing
     * %xx escapes are kept.
     */
    public static String encode(String url) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes(CHARSET)) {
            int c = b & 0xFF;
            // Works on the UTF-8 bytes. Printable ASCII other than the listed characters passes
            // unchanged, '%' included, so existing escapes survive. Space, control bytes, DEL and
            // every byte of a non-ASCII character become %XX. Example: "a b/é" gives
            // "a%20b/%C3%A9".
            if (c > 0x20 && c < 0x7F && c != '"' && c != '<' && c != '>' && c != '\\' && c != '^' && c != '`'
                    && c != '{' && c != '|' && c != '}') {
                sb.append((char) c);
            } else {
                sb.append('%').append(String.format("%02X", c));
            }
        }
        return sb.toString();
    }
}
