// STAND-IN for the Google Play Store's in-app billing service interface (AIDL
// com.android.vending.billing.IInAppBillingService, API version 3), reduced to the calls the app's IabHelper makes.
// Answers are Bundles keyed as the Play billing service keys them (RESPONSE_CODE, BUY_INTENT, INAPP_*, DETAILS_LIST).
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

public interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** skusBundle holds "ITEM_ID_LIST"; the answer holds "DETAILS_LIST" (one JSON per SKU). */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** The answer holds "BUY_INTENT", the purchase screen to start for a result. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /** The answer holds "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST". */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
