/*
 * Queues sub-requests as JSON objects and posts them to one URL in batches whose size adapts.
 * addBatchRequest appends to _batchesPull, and getResponse calls makeSingleRequest repeatedly,
 * each call sending the next window of items through getBatchConnection. A window holds
 * START_BATCH_COUNT plus _batchesCountIncreaser items; it grows by up to five after a success and
 * shrinks by five after a failure. The reply text of each attempt is stored in _responses.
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AdaptiveHttpConnection implements IConnection
{
    private static final String CHARSET = "UTF-8";
    public static final String STATUS_OK = "success";
    private static final int START_BATCH_COUNT = 30;

    private String _url = null;
    /**
     * Signed offset on START_BATCH_COUNT; it goes negative after failures but never below 1 -
     * START_BATCH_COUNT, so a window keeps at least one item.
     */
    private int _batchesCountIncreaser = 0;
    private Map<String, String> _params = null;
    /**
     * Index of the first queued item not yet sent successfully; only a success moves it.
     */
    private int _processedBatches = 0;
    private ArrayList<String> _responses = new ArrayList<>();
    private ArrayList<StringBuilder> _batchesPull = new ArrayList<>();

    public AdaptiveHttpConnection(String url)
    {
        _url = url;
    }

    private void close(Closeable input)
    {
        try
        {
            if (input != null)
                input.close();
        }
        catch (Exception e)
        {
            Logger.log("Failed to close input stream", e);
        }
    }

    private HttpURLConnection getBatchConnection() throws IOException
    {
        StringBuilder batchBiggie = new StringBuilder();

        batchBiggie.append("[");
        // Joins the items from _processedBatches up to the window size, cut off at the end of the
        // queue, into a JSON array; at index 30 with increaser 5 it takes items 30 to 64.
        for (int i= _processedBatches;i < _processedBatches + START_BATCH_COUNT + _batchesCountIncreaser && i < _batchesPull.size();i++)
        {
            if (i != _processedBatches)
                batchBiggie.append(",");
            batchBiggie.append(_batchesPull.get(i));
        }
       batchBiggie.append("]");

        HttpURLConnection connection = (HttpURLConnection)(new URL(_url)).openConnection();
		connection.setRequestProperty("charset", CHARSET);
		connection.setRequestProperty("Accept-Charset", CHARSET);
		connection.setRequestMethod(HttpConnection.METHOD_POST);
		connection.setDoOutput(true);
		connection.setDoInput(true);

        DataOutputStream wr = new DataOutputStream(connection.getOutputStream ());
        String encodedParam = "batch=" + URLEncoder.encode(batchBiggie.toString(), "UTF-8");

        wr.writeBytes(encodedParam);
        wr.flush();
        wr.close();

        return connection;
    }

    /**
     * Any exception counts as a failure, including the one getInputStream throws for an error
     * status; a failure leaves _processedBatches unchanged, so getResponse retries the same start
     * with a smaller window.
     */
    private String makeSingleRequest()
    {
        String requestResponse = "";
        HttpURLConnection connection = null;
        InputStream input = null;
        InputStreamReader inputReader = null;
        BufferedReader buffer = null;

        try
        {
            connection = getBatchConnection();
            connection.setConnectTimeout(10000);
            input = connection.getInputStream();
            inputReader = new InputStreamReader(input);
            buffer = new BufferedReader(inputReader);

            String line = null;
            // Each line overwrites the one before, so only the final line is kept.
            while ((line = buffer.readLine()) != null) {
                requestResponse = line;
            }

            // a successful batch lets the next one grow
            _processedBatches += START_BATCH_COUNT + _batchesCountIncreaser;
            // With 100 queued items, a successful window of 30 sets processed to 30 and the
            // increaser to 5; the next window of 35 takes them to 65 and 10.
            _batchesCountIncreaser += Math.min(5, _batchesPull.size() - _batchesCountIncreaser);
        }
        catch (Exception e)
        {
            Logger.log("HttpConnection fail get GET response " + _processedBatches + " " + _batchesPull.size() + " " + _batchesCountIncreaser, e);

            // a failed batch makes the next one smaller
            _batchesCountIncreaser = Math.max(_batchesCountIncreaser - 5, 1 - START_BATCH_COUNT);

            // When the connection was never opened or has no error stream, requestResponse stays empty.
            if (connection != null && (input = connection.getErrorStream()) != null)
            {
                String line = "";

                inputReader = new InputStreamReader(input);
                buffer = new BufferedReader(inputReader);

                try
                {
                    // Only the last error line, followed by a carriage return, is kept.
                    while ((line = buffer.readLine()) != null)
                    {
                        requestResponse = line + "\r";
                    }
                }
                catch (IOException f)
                {
                    f.printStackTrace();
                }
            }
        }
        finally
        {
            close(buffer);
            close(inputReader);
            close(input);
            if (connection != null)
                connection.disconnect();

            // Runs in finally, so failed attempts also add an entry, which may be empty.
            _responses.add(requestResponse);
        }

        if (_params != null)
        {
            _params.clear();
            _params = null;
        }

        return requestResponse;
    }

    /**
     * Body values are joined with & but not URL-encoded; if building throws, as with null
     * parameters, the error is logged and the partly built object is still queued.
     */
    @Override
    public void addBatchRequest(String relative_url, String method, Map<String, String> parameters)
    {
        StringBuilder newRequest = new StringBuilder();

        JSONObject batchParam = new JSONObject();
        try
        {
            Iterator<String> iterator = parameters.keySet().iterator();
            StringBuilder params = new StringBuilder();
            while (iterator.hasNext())
            {
                if (params.length() != 0)
                    params.append("&");
                String key = iterator.next();
                params.append(key + "=" + parameters.get(key));
            }

            batchParam.put("method", method);
            batchParam.put("relative_url", relative_url);
            batchParam.put("body", params.toString());
        }
        catch (Exception e)
        {
            Logger.log("Error in create batch request for non GET method", e);
        }
        newRequest.append(batchParam.toString());

       _batchesPull.add(newRequest);
    }

    @Override
    public String getResponse()
    {
        int batchesRequestSize = _batchesPull.size();

        while (_processedBatches < batchesRequestSize)
        {
            int processedBefore = _processedBatches;
            boolean smallestWindow = START_BATCH_COUNT + _batchesCountIncreaser <= 1;
            makeSingleRequest();
            // A single-item window that fails cannot shrink further, so stop here.
            if (smallestWindow && _processedBatches == processedBefore)
                break;
        }

        // Returned even when the loop stops early; per-window results are only in getResponses.
        return STATUS_OK;
    }

    @Override
    public String getResponse(String method)
    {
        // The method argument is ignored.
        return getResponse();
    }

    /**
     * Returns the field itself, so the list keeps growing across getResponse calls.
     */
    public ArrayList<String> getResponses()
    {
        return _responses;
    }
}
