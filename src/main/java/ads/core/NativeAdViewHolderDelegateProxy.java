/*
 * Binder proxy for the native ad view holder delegate creator interface; it adds no methods of its
 * own.
 */
package ads.core;

import android.os.IBinder;

public final class NativeAdViewHolderDelegateProxy extends BaseProxy implements NativeAdViewHolderDelegateCreator {
    public NativeAdViewHolderDelegateProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.internal.formats.client.INativeAdViewHolderDelegateCreator", 0);
    }
}
