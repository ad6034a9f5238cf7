/*
 * Wraps the bound billing service in a small state machine: startSetup binds and checks support,
 * and only then may the inventory query, purchase flows and consume run. flagStartAsync and
 * flagEndAsync allow one operation at a time and throw IabAsyncInProgressException on overlap.
 * Inventory and consume work runs on a new thread and posts its result to the main-thread handler,
 * while a purchase ends when the activity passes its result to handleActivityResult. Every
 * purchase is checked by verifyPurchase before it is reported or stored, and dispose, possibly
 * deferred until the running operation ends, unbinds the service and blocks further use.
 */
package com.ixvelix.billing.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.Purchase;
import com.ixvelix.bday.utils.Inventory;
import com.ixvelix.bday.utils.Logger;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (API version 3): setup, inventory, purchase flows and
 * consumption. One asynchronous operation at a time; listeners are called on the main thread.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    /**
     * These codes come from the helper itself and are negative, unlike the service codes above, so
     * the two never overlap in an IabResult.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";
    /**
     * Passed on every service call. Setup succeeds only if the service accepts this version for
     * in-app items.
     */
    private static final int API_VERSION = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an operation starts while another asynchronous one is still running. */
    public static class IabAsyncInProgressException extends RuntimeException {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context _context;
    private final String _publicKey;
    /**
     * Delivers results to the main thread, both from worker threads and from a failed bind.
     */
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the service connects, and null again after a disconnect or dispose.
     */
    private IInAppBillingService _service;
    private ServiceConnection _serviceConn;
    private boolean _debugLog;
    private boolean _setupDone;
    /**
     * Recorded during setup. When it is false, subscription purchases are refused and the
     * inventory query skips subscriptions.
     */
    private boolean _subscriptionsSupported;
    private boolean _disposed;
    /**
     * Set by disposeWhenFinished while an operation runs; flagEndAsync then performs the dispose.
     */
    private boolean _disposeAfterAsync;
    private boolean _asyncInProgress;
    /**
     * Name of the running operation, used only in the overlap exception message.
     */
    private String _asyncOperation = "";
    /**
     * These fields hold the pending purchase between launchPurchaseFlow and handleActivityResult.
     * While _purchaseListener is null, handleActivityResult ignores every result.
     */
    private int _requestCode;
    private String _purchasingItemType;
    private OnIabPurchaseFinishedListener _purchaseListener;

    /**
     * @param base64PublicKey the app's Base64 X.509 RSA key from the Play console; purchases are verified with it
     *                        (with an empty or invalid key every purchase is refused).
     */
    public IabHelper(Context context, String base64PublicKey) {
        _context = context;
        _publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        _debugLog = enable;
    }

    public boolean isSetupDone() {
        return _setupDone;
    }

    public synchronized boolean isAsyncInProgress() {
        return _asyncInProgress;
    }

    public IInAppBillingService getService() {
        return _service;
    }

    /** Binds the billing service; the listener hears, on the main thread, whether billing can be used. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (_setupDone) throw new IllegalStateException("IAB helper is already set up.");
        // This check runs either from onServiceConnected or, if binding fails, posted to the main
        // thread with a null service. Either way the listener hears a result unless the helper was
        // disposed first.
        final Runnable setup = new Runnable() {
            public void run() {
                if (_disposed) return;
                IabResult result;
                if (_service == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                } else {
                    try {
                        String pkg = _context.getPackageName();
                        int response = _service.isBillingSupported(API_VERSION, pkg, ITEM_TYPE_INAPP);
                        // Subscription support is recorded even when in-app billing is refused;
                        // only the in-app answer decides _setupDone.
                        _subscriptionsSupported = _service.isBillingSupported(API_VERSION, pkg, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                        _setupDone = response == BILLING_RESPONSE_RESULT_OK;
                        result = new IabResult(response, _setupDone ? "Setup successful." : "Error checking for billing v3 support.");
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                    }
                }
                logDebug("Setup: " + result);
                if (listener != null) listener.onIabSetupFinished(result);
            }
        };
        _serviceConn = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                _service = null;
            }

            public void onServiceConnected(ComponentName name, IBinder binder) {
                _service = IInAppBillingService.Stub.asInterface(binder);
                // ServiceConnection callbacks arrive on the main thread, so the setup listener is
                // called there too.
                setup.run();
            }
        };
        // The explicit package limits the bind to the Play Store's service; newer Android versions
        // reject implicit service intents.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (!_context.bindService(serviceIntent, _serviceConn, Context.BIND_AUTO_CREATE)) {
            // With no connection there is nothing for dispose to unbind. The posted setup sees a
            // null service and reports billing unavailable.
            _serviceConn = null;
            _mainHandler.post(setup);
        }
    }

    /**
     * Queries owned items and subscriptions, with the details of the owned SKUs and of the in-app SKUs in moreSkus,
     * on a background thread.
     */
    public void queryInventoryAsync(final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        // The checks run before the busy flag is set, so a failed check never leaves it set.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    // In-app items are queried first, together with moreSkus. Subscriptions are
                    // queried only when supported and after the first query succeeded, and without
                    // extra SKUs.
                    int response = queryPurchases(inventory, ITEM_TYPE_INAPP, moreSkus);
                    if (response == BILLING_RESPONSE_RESULT_OK && _subscriptionsSupported) response = queryPurchases(inventory, ITEM_TYPE_SUBS, null);
                    if (response != BILLING_RESPONSE_RESULT_OK) result = new IabResult(response, "Error refreshing inventory (querying owned items).");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                _mainHandler.post(new Runnable() {
                    public void run() {
                        flagEndAsync();
                        // flagEndAsync runs first, so the listener may start the next operation. A
                        // failure hands the listener null instead of the partly filled inventory.
                        if (!_disposed && listener != null) listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inventory : null);
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchSubscriptionPurchaseFlow(act, sku, requestCode, listener, "");
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Starts the Play Store's purchase screen; its answer comes back through the activity's onActivityResult,
     * which must pass it to handleActivityResult.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                    OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        if (itemType.equals(ITEM_TYPE_SUBS) && !_subscriptionsSupported) {
            result = new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
        } else {
            try {
                logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
                Bundle buyIntentBundle = _service.getBuyIntent(API_VERSION, _context.getPackageName(), sku, itemType, extraData);
                int response = buyIntentBundle.getInt("RESPONSE_CODE");
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    // The pending state is stored only once the buy intent is granted, just before
                    // the purchase screen starts.
                    _requestCode = requestCode;
                    _purchaseListener = listener;
                    _purchasingItemType = itemType;
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // The busy flag stays set until handleActivityResult, so no other asynchronous
                    // operation can start while the purchase screen is open.
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
                result = new IabResult(response, "Unable to buy item");
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
            } catch (IntentSender.SendIntentException e) {
                result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            }
        }
        // Every failure path ends the operation here and calls the listener synchronously, before
        // this method returns.
        flagEndAsync();
        logDebug("Purchase failed: " + result);
        if (listener != null) listener.onIabPurchaseFinished(result, null);
    }

    /** @return true if the result was the purchase flow's (requestCode matches) and was handled. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or with no purchase pending, are left to the caller.
        // The listener is cleared below so each purchase result is reported once.
        if (requestCode != _requestCode || _purchaseListener == null) return false;
        checkNotDisposed();
        flagEndAsync();
        OnIabPurchaseFinishedListener listener = _purchaseListener;
        _purchaseListener = null;
        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else {
            // A missing RESPONSE_CODE extra counts as OK, so only resultCode then decides the
            // outcome.
            int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // Example: RESULT_OK with RESPONSE_CODE 7 lands in the second branch and reports code
            // 7. A back press gives RESULT_CANCELED and IABHELPER_USER_CANCELLED.
            if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
                try {
                    // The Purchase is built before verification so a failed check can name the
                    // SKU. Any parse exception becomes IABHELPER_BAD_RESPONSE.
                    purchase = new Purchase(_purchasingItemType, purchaseData, signature);
                    result = verifyPurchase(purchaseData, signature) ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                            : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
                // The listener never receives a purchase that failed parsing or verification.
                if (result.isFailure()) purchase = null;
            } else if (resultCode == Activity.RESULT_OK) {
                result = new IabResult(response, "Problem purchashing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            } else {
                result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            }
        }
        logDebug("Purchase finished: " + result);
        if (listener != null) listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Consumes an owned in-app item on a background thread so it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                // Only in-app items that have a token reach the service. A subscription fails here
                // with IABHELPER_INVALID_CONSUMPTION and makes no remote call.
                if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
                    result = new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
                } else if (TextUtils.isEmpty(purchase.getToken())) {
                    result = new IabResult(IABHELPER_INVALID_CONSUMPTION, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                } else {
                    try {
                        int response = _service.consumePurchase(API_VERSION, _context.getPackageName(), purchase.getToken());
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku()
                                : "Error consuming sku " + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
                    }
                }
                final IabResult finalResult = result;
                _mainHandler.post(new Runnable() {
                    public void run() {
                        flagEndAsync();
                        if (!_disposed && listener != null) listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /** Releases the service now, or when the running asynchronous operation ends. */
    public synchronized void disposeWhenFinished() {
        if (_asyncInProgress) {
            _disposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    public synchronized void flagEndAsync() {
        _asyncInProgress = false;
        _asyncOperation = "";
        // Deferred disposal happens here, after the busy flag is cleared. The inventory and
        // consume callbacks check _disposed afterwards and then skip their listeners.
        if (_disposeAfterAsync) dispose();
    }

    private synchronized void dispose() {
        if (_serviceConn != null) _context.unbindService(_serviceConn);
        _serviceConn = null;
        _setupDone = false;
        // From now on, startSetup, the inventory query, the purchase flows and consume all throw
        // IllegalStateException through checkNotDisposed.
        _disposed = true;
        _service = null;
        _purchaseListener = null;
    }

    /**
     * Synchronized so that the busy check and the set happen as one step even when callers use
     * several threads.
     */
    private synchronized void flagStartAsync(String operation) {
        if (_asyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + _asyncOperation + ") is in progress.");
        }
        _asyncOperation = operation;
        _asyncInProgress = true;
    }

    private void checkNotDisposed() {
        if (_disposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void checkSetupDone(String operation) {
        if (!_setupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /** Adds the owned items of one type, and their SKU details and those of moreSkus, to the inventory. */
    private int queryPurchases(Inventory inventory, String itemType, List<String> moreSkus) throws RemoteException, JSONException {
        String pkg = _context.getPackageName();
        String continueToken = null;
        ArrayList<String> owned = new ArrayList<String>();
        // Results arrive in pages: each page's continuation token is passed back until the service
        // returns none. A non-OK page stops the loop with its code, and the caller then drops the
        // inventory.
        do {
            Bundle items = _service.getPurchases(API_VERSION, pkg, itemType, continueToken);
            int response = items.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> data = items.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = items.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are read at the same index. An entry that fails
            // verification is logged and left out, so the inventory holds only verified purchases.
            for (int i = 0; data != null && i < data.size(); i++) {
                if (verifyPurchase(data.get(i), signatures.get(i))) {
                    Purchase purchase = new Purchase(itemType, data.get(i), signatures.get(i));
                    inventory.addPurchase(purchase);
                    owned.add(purchase.getSku());
                } else {
                    logDebug("Purchase signature verification FAILED, not adding item: " + data.get(i));
                }
            }
            continueToken = items.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        // Extra SKUs are merged without duplicates. For example, owned [a, b] plus moreSkus [b, c]
        // asks for details of [a, b, c].
        for (int i = 0; moreSkus != null && i < moreSkus.size(); i++) {
            if (!owned.contains(moreSkus.get(i))) owned.add(moreSkus.get(i));
        }
        // With nothing owned and no extra SKUs, the details call is skipped.
        if (owned.isEmpty()) return BILLING_RESPONSE_RESULT_OK;
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", owned);
        Bundle details = _service.getSkuDetails(API_VERSION, pkg, itemType, query);
        int response = details.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) return response;
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        for (int i = 0; list != null && i < list.size(); i++) {
            inventory.addSkuDetails(new SkuDetails(list.get(i)));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Checks the purchase data's SHA1withRSA signature against the app's public key; with an empty or unreadable
     * key every purchase is refused.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // Empty purchase data is refused before the key is parsed.
        if (TextUtils.isEmpty(signedData)) return false;
        PublicKey key;
        try {
            // The key is parsed again on every check. A parse failure refuses the purchase instead
            // of throwing.
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(_publicKey)));
        } catch (Exception e) {
            logDebug("No valid public key, purchase refused.");
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON string as it was received, so
            // that string must reach this method unchanged.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature));
        } catch (Exception e) {
            // Malformed signature Base64 or any crypto error counts as an invalid signature.
            return false;
        }
    }

    private void logDebug(String msg) {
        if (_debugLog) Logger.debug("IabHelper: " + msg);
    }
}
