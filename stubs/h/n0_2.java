// Stand-in for the Mobile Ads initialization runnable under its obfuscated name h.n0_2: marks the SDK initialized.
package h;

import android.content.Context;

import com.google.android.gms.internal.ads.vh;

public class n0_2 implements Runnable {
    private final vh mobileAds;

    public n0_2(vh mobileAds, Context context) {
        this.mobileAds = mobileAds;
    }

    @Override
    public void run() {
        mobileAds.done();
    }
}
