// Stand-in for the Mobile Ads RewardedVideoAd under its obfuscated name e0.c_2 (see ads.core.zd).
package e0;

public interface c_2 {
}
