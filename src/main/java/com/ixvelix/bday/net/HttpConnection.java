/*
 * Sends one HTTP request per getResponse call and returns the reply body as text, or error text
 * when the request fails. With no queued batch, getCommonConnection builds a plain request from
 * _method and _params: a query string for GET and DELETE, and otherwise a form body or, when file
 * bytes were given, a multipart body. Once addBatchRequest has been called, getResponse instead
 * posts the accumulated JSON array through getBatchConnection. After each call, _url, _params and
 * _batchRequest are cleared.
 */
package com.ixvelix.bday.net;

import com.ixvelix.bday.interfaces.IConnection;
import com.ixvelix.bday.utils.Logger;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class HttpConnection implements IConnection {
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_DELETE = "DELETE";

    private static final String CHARSET = "UTF-8";

    private String _url = null;
    private Map<String, String> _params = null;
    private byte[] _fileContent = null;
    private String _fileName = null;
    /**
     * Stays null until addBatchRequest opens it with [; getBatchConnection adds the closing ] just
     * before sending, and while it is non-null getResponse uses batch mode.
     */
    private StringBuilder _batchRequest = null;
    private String _method = METHOD_GET;

    public HttpConnection(String url) {
        _url = url;
    }

    public HttpConnection(String url, Map<String, String> params) {
        _url = url;
        _params = params;
    }

    public HttpConnection(String url, String method) {
        _url = url;
        _method = method;
    }

    public HttpConnection(String url, String method, Map<String, String> params) {
        _url = url;
        _params = params;
        _method = method;
    }

    /**
     * _method stays GET here, and GET sends no body, so the file is only sent when a body method
     * such as POST is passed to getResponse(String).
     */
    public HttpConnection(String url, Map<String, String> params, byte[] fileContent, String fileName) {
        _url = url;
        _params = params;
        _fileContent = fileContent;
        _fileName = fileName;
    }

    private void close(Closeable input) {
        try {
            if (input != null)
                input.close();
        } catch (Exception e) {
            Logger.log("Failed to close input stream", e);
        }
    }

    private HttpURLConnection getBatchConnection() throws IOException {
        // Closes the array opened by addBatchRequest; this runs once per send because getResponse
        // then sets _batchRequest to null.
        _batchRequest.append("]");

        HttpURLConnection connection = (HttpURLConnection) (new URL(_url)).openConnection();
        connection.setRequestProperty("charset", CHARSET);
        connection.setRequestProperty("Accept-Charset", CHARSET);
        connection.setRequestMethod(HttpConnection.METHOD_POST);
        connection.setDoOutput(true);
        connection.setDoInput(true);

        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
        String encodedParam = "batch=" + URLEncoder.encode(_batchRequest.toString(), "UTF-8");

        wr.writeBytes(encodedParam);
        wr.flush();
        wr.close();

        return connection;
    }

    private HttpURLConnection getCommonConnection(String method) throws IOException {
        StringBuilder request = new StringBuilder();

        if (_params != null) {
            for (String key : _params.keySet()) {
                // Keys are not encoded but values are; each pair ends with &, so {a=1} gives a=1&.
                request.append(key + "=").append(URLEncoder.encode(_params.get(key), CHARSET));
                request.append("&");
            }
        }

        boolean withRequest = method.equals(METHOD_GET) || method.equals(METHOD_DELETE);
        // For GET and DELETE the pairs go in the URL after ?, which is added even when there are
        // no params; other methods send them in the body.
        HttpURLConnection connection = (HttpURLConnection) (new URL(_url + (withRequest ? "?" + request.toString() : ""))).openConnection();
        connection.setRequestProperty("charset", CHARSET);

        // The match is on the literal substring; setRequestProperty replaces a header, so the
        // multipart Content-Type set below wins when a file is sent.
        if (_url.contains("amazon"))
            connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");

        connection.setRequestProperty("Accept-Charset", CHARSET);
        connection.setRequestMethod(method);
        connection.setDoInput(true);

        if (!withRequest) {
            connection.setDoOutput(true);

            if (_fileContent != null) {
                String boundary = "**-3141151253---24522332--325---***";

                connection.setUseCaches(false);
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                // Each param becomes a form-data part, then the file follows as an image/png part
                // named _fileName with a fixed filename, ended by the closing boundary with two
                // trailing dashes.
                DataOutputStream dos = new DataOutputStream(connection.getOutputStream());

                if (_params != null) {
                    for (String key : _params.keySet()) {
                        // writeBytes sends only the low eight bits of each char, so keys and
                        // boundary lines go out at one byte per char.
                        dos.writeBytes("--" + boundary + "\r\n");
                        dos.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + "\r\n");
                        dos.writeBytes("\r\n");

                        // Part values are sent as they are, in UTF-8.
                        dos.write(_params.get(key).getBytes(CHARSET));
                        dos.writeBytes("\r\n");
                    }
                }

                dos.writeBytes("--" + boundary + "\r\n");
                dos.writeBytes("Content-Type: image/png" + "\r\n");
                dos.writeBytes("Content-Disposition: form-data; name=\"" + _fileName + "\";filename=\"" + "pic.png" + "\"" + "\r\n");
                dos.writeBytes("\r\n");

                dos.write(_fileContent);
                dos.writeBytes("\r\n");
                dos.writeBytes("--" + boundary + "--" + "\r\n");

                dos.flush();
                dos.close();
            } else if (_params != null) {
                // Without a file, the same &-joined string is written as the body through a writer
                // that uses the platform default charset; with neither a file nor params, no body
                // is written.
                OutputStreamWriter outWriter = new OutputStreamWriter(connection.getOutputStream());
                outWriter.write(request.toString());
                outWriter.flush();
                outWriter.close();
            }
        }

        return connection;
    }

    @Override
    public void addBatchRequest(String relative_url, String method, Map<String, String> parameters) {
        // The first call opens the array and later calls add a comma separator, so the entries
        // form a JSON array.
        if (_batchRequest == null) {
            _batchRequest = new StringBuilder();
            _batchRequest.append("[");
        } else {
            _batchRequest.append(",");
        }

        JSONObject batchParam = new JSONObject();
        try {
            // Unlike the plain request, body values are not URL-encoded and every pair keeps a
            // trailing &; with null parameters the exception is logged and an empty object is
            // still appended.
            Iterator<String> iterator = parameters.keySet().iterator();
            StringBuilder params = new StringBuilder();
            while (iterator.hasNext()) {
                String key = iterator.next();
                params.append(key + "=" + parameters.get(key));
                params.append("&");
            }

            batchParam.put("method", method);
            batchParam.put("relative_url", relative_url);
            batchParam.put("body", params.toString());
        } catch (Exception e) {
            Logger.log("Error in create batch request for non GET method", e);
        }
        _batchRequest.append(batchParam.toString());
    }

    @Override
    public String getResponse() {
        StringBuffer requestResponse = new StringBuffer();
        HttpURLConnection connection = null;
        InputStream input = null;
        InputStreamReader inputReader = null;
        BufferedReader buffer = null;
        try {
            if (_batchRequest == null)
                connection = getCommonConnection(_method);
            else
                connection = getBatchConnection();

            input = connection.getInputStream();
            inputReader = new InputStreamReader(input);
            buffer = new BufferedReader(inputReader);

            String line = null;
            // Each line is followed by a carriage return, so a reply with lines a and b yields
            // a\rb\r.
            while ((line = buffer.readLine()) != null) {
                requestResponse.append(line);
                requestResponse.append('\r');
            }
        } catch (Exception e) {
            Logger.log("HttpConnection fail get GET response", e);
            InputStream inputStream = null;
            InputStreamReader errorReader = null;
            BufferedReader errorBufferedReader = null;
            try {
                String line = "";
                // Error text is appended after any lines already read. With no connection or no
                // error stream, the reader setup throws and the outer handler appends the nested
                // error JSON; a failure partway through reading appends the flat error JSON.
                inputStream = connection.getErrorStream();
                errorReader = new InputStreamReader(inputStream);
                errorBufferedReader = new BufferedReader(errorReader);

                try {
                    while ((line = errorBufferedReader.readLine()) != null) {
                        requestResponse.append(line);
                        requestResponse.append('\r');
                    }
                } catch (IOException f) {
                    Logger.log("Couldn't read from error stream", f);
                    requestResponse.append("{\"error\":\"Unknown error\",\"code\":1000}");
                }
            } catch (Exception ex) {
                requestResponse.append("{\"error\":{\"message\":\"Unknown error\",\"code\":1000}}");
                Logger.log("Unknown error", ex);
            } finally {
                close(errorBufferedReader);
                close(errorReader);
                close(inputStream);
            }
        } finally {
            close(buffer);
            close(inputReader);
            close(input);
            if (connection != null)
                connection.disconnect();
        }

        // The map passed to the constructor is itself emptied, not just dropped.
        if (_params != null) {
            _params.clear();
            _params = null;
        }

        // Once these are cleared, a further call on the same object builds its URL from the text
        // null, fails, and returns the nested error JSON.
        _url = null;
        _batchRequest = null;

        return requestResponse.toString();
    }

    @Override
    public String getResponse(String method) {
        // The new method persists for later calls and has no effect while a batch is queued.
        _method = method;
        return getResponse();
    }
}
