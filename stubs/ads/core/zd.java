// Stand-in for the Mobile Ads rewarded video ad (RewardedVideoAd implementation) under its obfuscated
// name zd: a = the ad, b = context, c = lock, d = listener holder.
package ads.core;

import android.content.Context;

public class zd implements e0.c_2 {
    public final od a = new od();
    public final Context b;
    public final Object c = new Object();
    public final yd d = new yd();

    public zd(Context context) {
        b = context;
    }
}
