/*
 * Receives binder transactions for the custom template ad loaded listener, turns the incoming
 * binder into a CustomTemplateAdDelegate and passes it to handleAdLoaded. Any subclass must also
 * implement CustomTemplateAdLoadedHandler, because the cast in dispatchTransaction assumes it.
 */
package ads.core;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class CustomTemplateAdLoadedStub extends BaseStub implements CustomTemplateAdLoadedListener {

    public CustomTemplateAdLoadedStub() {
        super("com.google.android.gms.ads.internal.formats.client.IOnCustomTemplateAdLoadedListener");
    }

    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        // Only transaction code 1 is handled; returning false reports every other code as not
        // handled.
        if (code != 1) {
            return false;
        }
        IBinder binder = data.readStrongBinder();
        CustomTemplateAdDelegate ad;
        if (binder == null) {
            ad = null;
        } else {
            IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.formats.client.INativeCustomTemplateAd");
            // A same-process implementation is used directly; otherwise calls go through a proxy
            // over the binder.
            ad = localInterface instanceof CustomTemplateAdDelegate
                    ? (CustomTemplateAdDelegate) localInterface
                    : new CustomTemplateAdDelegateProxy(binder);
        }
        ((CustomTemplateAdLoadedHandler) this).handleAdLoaded(ad);
        // Marks the reply as successful after the handler returns.
        reply.writeNoException();
        return true;
    }
}
