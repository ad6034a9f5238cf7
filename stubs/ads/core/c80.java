// Stand-in for the Mobile Ads initialization status (an InitializationStatus) under its obfuscated name c80.
package ads.core;

public class c80 implements v.b_2 {
    public c80(com.google.android.gms.internal.ads.vh mobileAds) {
    }
}
