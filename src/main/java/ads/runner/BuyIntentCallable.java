/*
 * Packages one service request as a Callable for deferred execution. call() invokes l2 on the
 * client's field f with the stored API version, the package name from client.e, skuDetails.a(),
 * the SKU type, null and the extras bundle. It returns l2's result and lets any RemoteException
 * propagate.
 */
package ads.runner;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.billingclient.api.SkuDetails;

import java.util.concurrent.Callable;

public final class BuyIntentCallable implements Callable {

    public final com.android.billingclient.api.b_2 client;

    public final int apiVersion;

    public final SkuDetails skuDetails;

    public final String skuType;

    public final Bundle extras;

    @Override
    public final Object call() throws RemoteException {
        return client.f.l2(apiVersion, client.e.getPackageName(), skuDetails.a(), skuType, null, extras);
    }

    public BuyIntentCallable(com.android.billingclient.api.b_2 client, int apiVersion, SkuDetails skuDetails, String skuType, ProductInfo productInfo, Bundle extras) {
        this.client = client;
        this.apiVersion = apiVersion;
        this.skuDetails = skuDetails;
        this.skuType = skuType;
        this.extras = extras;
    }
}
