// STAND-IN for the Google Play Store's in-app billing service interface (AIDL
// com.android.vending.billing.IInAppBillingService, API version 3), reduced to the calls the app's IabHelper makes.
// Answers are Bundles keyed as the Play billing service keys them (RESPONSE_CODE, BUY_INTENT, INAPP_*, DETAILS_LIST).
// As AIDL shapes it: the service's binder is a Stub, and Stub.asInterface turns the binder a ServiceConnection
// receives back into the service (here the service is always in this process, so there is no remote proxy).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    /**
     * Generated AIDL Stubs override onTransact to unmarshal incoming calls; this one does not, so
     * a call reaches the service only as a direct Java call.
     */
    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind a bound binder, or null for a null binder or one that is no billing service. */
        public static IInAppBillingService asInterface(IBinder binder) {
            IInterface service = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return service instanceof IInAppBillingService ? (IInAppBillingService) service : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** skusBundle holds "ITEM_ID_LIST"; the answer holds "DETAILS_LIST" (one JSON per SKU). */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** The answer holds "BUY_INTENT", the purchase screen to start for a result. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /** The answer holds "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST". */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
