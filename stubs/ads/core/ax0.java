// Stand-in for the Mobile Ads ad request parcel under its obfuscated name ax0.
package ads.core;

public class ax0 {
}
