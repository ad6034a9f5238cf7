// Stand-in for the Mobile Ads remote rewarded video ad under its obfuscated name od. A load (U2) reports
// no fill (failed, code 3) unless vh.setFill(true); a loaded ad, when shown, opens, plays, rewards and closes.
package ads.core;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.internal.ads.vh;

public class od {
    private yd holder;
    private boolean loaded;

    public void n0(yd listenerHolder) throws RemoteException {
        holder = listenerHolder;
    }

    /**
     * Requests no ad, unlike the Mobile Ads SDK, which fetches one over the network; the result is
     * only vh.hasFill(), reported on the main looper.
     */
    public void U2(xd request) throws RemoteException {
        final boolean hasAd = vh.hasFill();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = hasAd;
                e0.d_2 l = holder == null ? null : holder.d;
                if (l == null) return;
                if (hasAd) l.onRewardedVideoAdLoaded();
                else l.onRewardedVideoAdFailedToLoad(3);
            }
        });
    }

    public boolean u0() throws RemoteException {
        return loaded;
    }

    public void show() throws RemoteException {
        e0.d_2 l = holder == null ? null : holder.d;
        if (!loaded || l == null) return;
        loaded = false;
        l.onRewardedVideoAdOpened();
        l.onRewardedVideoStarted();
        l.onRewardedVideoCompleted();
        l.onRewarded(new e0.b_2());
        l.onRewardedVideoAdClosed();
    }
}
