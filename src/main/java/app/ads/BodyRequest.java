/*
 * An HTTP request that sends a fixed byte body and header map. It decodes the response body to
 * text with the charset named in the Content-Type header, then hands that text first to the logger
 * and then to the listener. The listener field is read under lock, and delivery reaches the
 * listener only while it is non-null.
 */
package app.ads;

import androidx.annotation.GuardedBy;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

import ads.core.CacheEntry;
import ads.core.ErrorListener;
import ads.core.HeaderParser;
import ads.core.HttpRequest;
import ads.core.HttpResponse;
import ads.core.NetworkEventLogger;
import ads.core.ParsedResponse;

public final class BodyRequest extends HttpRequest {

    public final byte[] body;

    /**
     * May be null; getHeaders then substitutes an empty map.
     */
    public final Map headers;

    @GuardedBy("mLock")
    @Nullable
    public ResultFuture listener;

    public final NetworkEventLogger logger;
    public final Object lock = new Object();

    public BodyRequest(int method, String url, ResultFuture listener, ErrorListener errorListener, byte[] body, Map headers, NetworkEventLogger logger) {
        super(method, url, errorListener);
        this.body = body;
        this.headers = headers;
        this.logger = logger;
        this.listener = listener;
    }

    @Override
    public final Map<String, String> getHeaders() {
        Map map = this.headers;

        return map == null ? Collections.emptyMap() : map;
    }

    @Override
    public final ParsedResponse parseNetworkResponse(HttpResponse response) {
        CacheEntry cacheEntry;
        String text;
        // Fallback charset used when the response carries no Content-Type charset parameter.
        String charset = "ISO-8859-1";
        try {
            byte[] data = response.data;
            Map map = response.headers;

            if (map != null) {
                String contentType = (String) map.get("Content-Type");

                if (contentType != null) {
                    // Example: "text/html; charset=UTF-8" splits into "text/html" and "
                    // charset=UTF-8". The loop starts at index 1 to skip the media type, trims,
                    // splits on "=" and picks "UTF-8". A bare parameter without "=" gives one part
                    // and is skipped, and both the key "charset" and the header name are matched
                    // case-sensitively.
                    String[] parts = contentType.split(";", 0);

                    for (int i = 1; i < parts.length; i++) {
                        String[] pair = parts[i].trim().split("=", 0);

                        if (pair.length == 2 && pair[0].equals("charset")) {
                            charset = pair[1];

                            break;
                        }
                    }
                }
            }

            text = new String(data, charset);
        } catch (UnsupportedEncodingException e) {
            text = new String(response.data);
        }
        // Cache metadata is parsed from the response whichever decoding path was taken.
        cacheEntry = HeaderParser.parseCacheHeaders(response);

        return new ParsedResponse(text, cacheEntry);
    }

    @Override
    public final void deliverResponse(Object obj) {
        String text = (String) obj;

        logger.logBody(text);
        com.google.android.gms.internal.ads.q0_2 current;
        // The listener is copied under the lock and invoked outside it, so the callback never runs
        // while the lock is held.
        synchronized (lock) {
            current = listener;
        }
        if (current != null) {
            current.a(text);
        }
    }

    @Override
    public final byte[] getBody() {
        byte[] data = body;

        return data == null ? null : data;
    }

}
