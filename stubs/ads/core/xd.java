// Stand-in for the Mobile Ads rewarded video request parcel under its obfuscated name xd.
package ads.core;

public class xd {
    public xd(ax0 request, String adUnitId) {
    }
}
