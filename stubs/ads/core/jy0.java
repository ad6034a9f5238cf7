// Stand-in for the Mobile Ads remote interstitial ad under its obfuscated name jy0 (X = is loaded).
package ads.core;

import android.os.RemoteException;

public class jy0 {
    public boolean loaded;

    public boolean X() throws RemoteException {
        return loaded;
    }
}
