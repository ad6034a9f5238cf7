// Stand-in for the Mobile Ads interstitial manager under its obfuscated name f01 (e = the remote ad).
package ads.core;

public class f01 {
    public final jy0 e = new jy0();
}
