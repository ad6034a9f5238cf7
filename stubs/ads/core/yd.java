// Stand-in for the Mobile Ads rewarded video listener holder under its obfuscated name yd (d = the listener).
package ads.core;

public class yd {
    public e0.d_2 d;
}
