// Stand-in for the Mobile Ads runnable that reports initialization to a listener, under its obfuscated name vu0.
package ads.core;

import com.google.android.gms.internal.ads.vh;

public class vu0 implements Runnable {
    private final vh mobileAds;
    private final v.c_2 listener;

    public vu0(vh mobileAds, v.c_2 listener) {
        this.mobileAds = mobileAds;
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onInitializationComplete(mobileAds.a());
    }
}
