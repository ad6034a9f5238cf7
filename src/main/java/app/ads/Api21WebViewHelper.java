/*
 * Supplies the API 21 versions of the WebView helper hooks. The cookie manager lookup returns null
 * when cookie access is disabled or when the platform call throws, so callers of getCookieManager
 * must handle null. The other hooks build a WebResourceResponse that carries status and headers,
 * create an Api21WebViewClient, and pick the Material alert dialog theme.
 */
package app.ads;

import android.annotation.TargetApi;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import com.google.android.gms.internal.ads.bg;

import java.io.InputStream;
import java.util.Map;

import ads.core.Api21WebViewClient;
import ads.globals.AdsGlobals;

@TargetApi(21)
public class Api21WebViewHelper extends WebViewHelperBase {

    @Override
    public final CookieManager getCookieManager(Context context) {

        if (PlatformChecks.isCookieAccessDisabled()) {
            return null;
        }

        // Any Throwable from the platform lookup is logged, reported through the globals' state
        // under a tag naming this lookup, and turned into null rather than propagating.
        try {
            return CookieManager.getInstance();
        } catch (Throwable th) {
            AdLog.error("Failed to obtain CookieManager.", th);
            com.google.android.gms.internal.ads.m0_2 state = AdsGlobals.instance.state;
            com.google.android.gms.internal.ads.b0_2.d(state.e, state.f).c(th, "ApiLevelUtil.getCookieManager");

            return null;
        }
    }

    @Override
    public final WebResourceResponse createWebResourceResponse(String mimeType, String encoding, int statusCode, String reasonPhrase, Map<String, String> headers, InputStream data) {
        // The constructor that takes a status code, reason phrase and response headers exists only
        // from API 21, which is why this method lives in the API 21 helper.
        return new WebResourceResponse(mimeType, encoding, statusCode, reasonPhrase, headers, data);
    }

    @Override
    public final com.google.android.gms.internal.ads.w0_2 createWebViewClient(com.google.android.gms.internal.ads.v0_2 view, bg delegate, boolean flag) {
        return new Api21WebViewClient(view, delegate, flag);
    }

    @Override
    public final int getAlertDialogTheme() {
        return android.R.style.Theme_Material_Dialog_Alert;
    }
}
