/*
 * A GET request whose parsed result is the raw HttpResponse plus cache metadata, passed unchanged
 * to the listener. Errors reach the same listener through a FutureErrorListener. When network
 * event logging is enabled, the request is logged at construction. On delivery it logs the status
 * and headers, an error event for a non-2xx status, and the body bytes when present.
 */
package app.ads;

import java.util.Map;

import ads.core.ErrorEvent;
import ads.core.HeaderParser;
import ads.core.HttpRequest;
import ads.core.HttpResponse;
import ads.core.NetworkEventLogger;
import ads.core.ParsedResponse;
import ads.core.RequestEvent;
import ads.core.ResponseBodyEvent;
import ads.core.ResponseEvent;
import ads.net.FutureErrorListener;

public final class NetworkRequest extends HttpRequest {

    public final com.google.android.gms.internal.ads.q0_2<HttpResponse> listener;

    public final NetworkEventLogger logger;

    public NetworkRequest(String url, final com.google.android.gms.internal.ads.q0_2<HttpResponse> listener) {
        // Method code 0 is the request logged below as "GET".
        super(0, url, new FutureErrorListener(listener));

        this.listener = listener;
        this.logger = new NetworkEventLogger(null);
        NetworkEventLogger eventLogger = this.logger;
        if (NetworkEventLogger.isEnabled()) {
            eventLogger.logEvent("onNetworkRequest", new RequestEvent(url, "GET", null, null));
        }
    }

    @Override
    public final ParsedResponse<HttpResponse> parseNetworkResponse(HttpResponse response) {

        return new ParsedResponse<>(response, HeaderParser.parseCacheHeaders(response));
    }

    @Override
    public final void deliverResponse(Object obj) {
        HttpResponse response = (HttpResponse) obj;
        NetworkEventLogger eventLogger = logger;
        Map<String, String> map = response.headers;
        int statusCode = response.statusCode;

        if (NetworkEventLogger.isEnabled()) {
            eventLogger.logEvent("onNetworkResponse", new ResponseEvent(statusCode, map));
            // Example: 204 lies in [200, 300) and logs no error; 304 or 404 logs an error event
            // with code 1. In every case the response is still delivered to the listener below.
            if (statusCode < 200 || statusCode >= 300) {
                eventLogger.logEvent("onNetworkRequestError", new ErrorEvent(null, 1));
            }
        }
        NetworkEventLogger bodyLogger = logger;
        byte[] data = response.data;

        // No body event is logged when the response has no data.
        if (NetworkEventLogger.isEnabled() && data != null) {
            bodyLogger.logEvent("onNetworkResponseBody", new ResponseBodyEvent(data));
        }
        listener.a(response);
    }
}
