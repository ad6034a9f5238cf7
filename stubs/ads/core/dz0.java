// Stand-in for the Mobile Ads settings manager under its obfuscated name dz0; D3 (initialize) runs the
// wrapped init runnable on the main looper. The other calls do nothing.
package ads.core;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class dz0 {
    public void M0(com.google.android.gms.internal.ads.vh.a_2 listener) throws RemoteException {
    }

    public void s4(p8 adapter) throws RemoteException {
    }

    public void t0() throws RemoteException {
    }

    public void D3(String appId, w0.b_2<? extends Runnable> init) throws RemoteException {
        new Handler(Looper.getMainLooper()).post(init.a);
    }
}
