/*
 * Serves as both result and error callback for URL loads, with two untyped fields whose meaning
 * depends on the constructor used. Those are a Context and URL, an ad object and Bundle, or a URL
 * and ResultFuture. onResponse casts the fields as the first constructor stores them, and
 * onErrorResponse casts them as the third does.
 */
package app.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.internal.util.h_2;

import ads.core.ErrorListener;
import ads.core.RequestError;
import ads.core.ResultCallback;
import ads.globals.AdsGlobals;
import ads.runner.StringSizes;

public class UrlLoadCallback implements ErrorListener, ResultCallback {

    /**
     * Untyped because each constructor stores different types here; the ad-object constructor puts
     * the ad object in url and the Bundle in context.
     */
    public final Object context;
    public final Object url;

    public UrlLoadCallback(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    @Override
    public void onResponse(String res) {
        h_2 h2 = AdsGlobals.instance.util;

        // Passes the context, URL and response text to the static s method of h_2.
        h_2.s((Context) context, (String) url, res);
    }

    public UrlLoadCallback(com.google.android.gms.ads.a_2 adObject, Bundle bundle) {
        url = adObject;
        context = bundle;
    }

    @Override
    public void onErrorResponse(RequestError error) {
        String url = (String) this.url;
        String message = error.toString();
        // The extra 21 characters cover the fixed text: "Failed to load URL: " is 20 and the
        // newline is 1.
        StringBuilder sb = new StringBuilder(StringSizes.withLength(message, StringSizes.withLength(url, 21)));
        sb.append("Failed to load URL: ");
        sb.append(url);
        sb.append("\n");
        sb.append(message);
        // After the warning, null is passed to the stored ResultFuture's a method.
        AdLog.warn(sb.toString());
        ((ResultFuture) context).a(null);
    }

    public UrlLoadCallback(String url, ResultFuture resultFuture) {
        this.url = url;
        this.context = resultFuture;
    }
}
