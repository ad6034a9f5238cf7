// Stand-in for the Mobile Ads logger under its obfuscated name app.ads.n0_2.
package app.ads;

import android.util.Log;

public class n0_2 {
    public static void e(String msg, Throwable t) {
        Log.e("Ads", msg, t);
    }

    public static void g(String msg, Throwable t) {
        Log.w("Ads", msg, t);
    }

    public static void i(String msg) {
        Log.i("Ads", msg);
    }
}
