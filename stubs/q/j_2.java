// Stand-in for the Mobile Ads InterstitialAd under its obfuscated name q.j_2: c = set the ad unit,
// b = set the listener, a(request) = load (no fill unless vh.setFill(true)), e() = show a loaded ad.
package q;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ads.core.f01;

import com.google.android.gms.internal.ads.vh;

public class j_2 {
    public final f01 a = new f01();
    private b_2 listener;

    public j_2(Context context) {
    }

    public void c(String adUnitId) {
    }

    public void b(b_2 adListener) {
        listener = adListener;
    }

    public void a(d_2 request) {
        final boolean hasAd = vh.hasFill();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                a.e.loaded = hasAd;
                if (listener == null) return;
                if (hasAd) listener.onAdLoaded();
                else listener.onAdFailedToLoad(3);
            }
        });
    }

    public void e() {
        if (!a.e.loaded) return;
        a.e.loaded = false;
        if (listener != null) {
            // Here closed follows opened at once; a real interstitial sends it only when the user
            // dismisses the ad.
            listener.onAdOpened();
            listener.onAdClosed();
        }
    }
}
