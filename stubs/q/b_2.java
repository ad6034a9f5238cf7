// Stand-in for the Mobile Ads AdListener under its obfuscated name q.b_2.
package q;

public abstract class b_2 {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
