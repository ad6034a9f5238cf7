// Stand-in for the Mobile Ads banner AdView: a(request) = load; no fill (onAdFailedToLoad) unless
// vh.setFill(true), then onAdLoaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.internal.ads.vh;

public class AdView extends FrameLayout {
    private q.b_2 listener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(q.b_2 adListener) {
        listener = adListener;
    }

    /**
     * Unlike the real SDK, nothing is requested; the posted callback reports an ad or error 3 (no
     * fill) from vh's flag.
     */
    public void a(q.d_2 request) {
        final boolean hasAd = vh.hasFill();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (hasAd) listener.onAdLoaded();
                else listener.onAdFailedToLoad(3);
            }
        });
    }
}
