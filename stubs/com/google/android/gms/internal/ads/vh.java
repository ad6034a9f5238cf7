// Stand-in for the Mobile Ads SDK singleton (MobileAds) under its obfuscated name vh. No ad server here:
// every ad load reports no fill, unless a test calls vh.setFill(true) (then every load gets an ad).
package com.google.android.gms.internal.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ads.core.c80;
import ads.core.dz0;
import ads.core.zd;

public class vh {
    private static final vh INSTANCE = new vh();
    private static volatile boolean fill;

    public final List<v.c_2> a = new ArrayList<>();
    public final Object b = new Object();
    public final dz0 c = new dz0();
    public boolean d;
    public boolean e;
    public v.b_2 h = new c80(this);

    public static vh f() {
        return INSTANCE;
    }

    /** Test hook: true gives every later banner, interstitial and rewarded load an ad. */
    public static void setFill(boolean hasAd) {
        fill = hasAd;
    }

    public static boolean hasFill() {
        return fill;
    }

    public e0.c_2 b(Context context) {
        return new zd(context);
    }

    public v.b_2 a() {
        return h;
    }

    public String c() {
        return "20.0.0";
    }

    public void e(Context context) {
    }

    /** Marks initialization done and tells the queued listeners. */
    public void done() {
        List<v.c_2> listeners;
        synchronized (b) {
            d = false;
            e = true;
            listeners = new ArrayList<>(a);
            a.clear();
        }
        for (v.c_2 l : listeners) l.onInitializationComplete(a());
    }

    public class a_2 {
        public a_2(Object unused) {
        }
    }
}
