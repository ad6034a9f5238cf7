// STAND-IN for the Google Play Store app on this machine (there is none): its billing service, an
// IInAppBillingService.Stub that the app binds through Intent "com.android.vending.billing.InAppBillingService.BIND"
// (package com.android.vending; the test base registers service(app) with Robolectric for it), and its purchase
// screen, the BUY_INTENT the app starts for a result. It answers unpaid: billing is supported, NOTHING is owned, any
// SKU has details with a price text, and the purchase screen answers cancelled (RESULT_CANCELED, RESPONSE_CODE 1) -
// unless a test's own call set a purchase:
//   BillingServiceStandIn.setNextPurchase(sku)     the next purchase screen for sku completes
//   BillingServiceStandIn.addOwned(itemType, sku)  sku ("inapp"/"subs") is owned (sends PURCHASES_UPDATED)
//   BillingServiceStandIn.reset()                  back to nothing owned
// A test hands the activity the purchase screen's answer (purchaseScreenResult()) as Robolectric delivers an
// activity result. Purchases are JSON {orderId, packageName, productId, purchaseTime, purchaseState:0,
// developerPayload, purchaseToken} with an empty signature: the stand-in has no Play signing key, so the app's
// signature check refuses them.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private static final Map<String, String[]> _owned = new LinkedHashMap<String, String[]>(); // token -> {type, sku, json, signature}
    private static String _nextPurchase;
    private static String[] _pendingBuy; // {type, sku, payload} of the last purchase screen asked for
    private static int _orders;
    private static Context _context;

    /** The binder the Play Store app hands this app's bindService for the billing intent. */
    public static synchronized IBinder service(Context context) {
        _context = context.getApplicationContext();
        return new BillingServiceStandIn();
    }

    public static synchronized void setNextPurchase(String sku) {
        _nextPurchase = sku;
    }

    public static void addOwned(String itemType, String sku) {
        synchronized (BillingServiceStandIn.class) {
            own(itemType, sku, "");
        }
        if (_context != null) {
            _context.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED").setPackage(_context.getPackageName()));
        }
    }

    public static synchronized void reset() {
        _owned.clear();
        _nextPurchase = null;
        _pendingBuy = null;
    }

    /**
     * The answer of the purchase screen the app last started (its BUY_INTENT): RESULT_OK with the purchase when
     * setNextPurchase named its SKU, else cancelled.
     */
    public static synchronized Instrumentation.ActivityResult purchaseScreenResult() {
        Intent data = new Intent();
        String[] buy = _pendingBuy;
        _pendingBuy = null;
        if (buy != null && buy[1].equals(_nextPurchase)) {
            _nextPurchase = null;
            String[] p = own(buy[0], buy[1], buy[2]);
            data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", p[2]).putExtra("INAPP_DATA_SIGNATURE", p[3]);
            return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
        }
        data.putExtra("RESPONSE_CODE", 1); // BILLING_RESPONSE_RESULT_USER_CANCELED
        return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
    }

    /**
     * Answers 0 (OK) whatever apiVersion, packageName and type are, where Play answers an error
     * code for an API version or item type it does not support.
     */
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null) {
            for (String sku : skus) {
                // Play answers only SKUs defined for the app, at their set prices; here every SKU
                // gets details, priced from a trailing _digits_two-digits suffix, so gift_4_99
                // gives "$4.99" and 4990000 micros, and any other SKU gives $1.99.
                Matcher m = Pattern.compile("_(\\d+)_(\\d\\d)$").matcher(sku);
                String price = m.find() ? m.group(1) + "." + m.group(2) : "1.99";
                try {
                    details.add(new JSONObject().put("productId", sku).put("type", type).put("price", "$" + price)
                            .put("price_amount_micros", Math.round(Double.parseDouble(price) * 1000000)).put("price_currency_code", "USD")
                            .put("title", sku).put("description", sku).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        for (String[] p : _owned.values()) {
            if (p[1].equals(sku)) {
                answer.putInt("RESPONSE_CODE", 7); // BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
                return answer;
            }
        }
        _pendingBuy = new String[]{type, sku, developerPayload == null ? "" : developerPayload};
        answer.putInt("RESPONSE_CODE", 0);
        // The buy intent is a broadcast to the app's own package rather than Play's purchase
        // screen, so its outcome comes only from purchaseScreenResult.
        answer.putParcelable("BUY_INTENT", PendingIntent.getBroadcast(_context, 0,
                new Intent("com.android.vending.billing.PURCHASE").setPackage(packageName), PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /**
     * continuationToken is ignored and every owned item comes in one answer with no
     * INAPP_CONTINUATION_TOKEN, where Play pages long lists.
     */
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (String[] p : _owned.values()) {
            if (p[0].equals(type)) {
                skus.add(p[1]);
                data.add(p[2]);
                signatures.add(p[3]);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String[] p = _owned.get(purchaseToken);
        if (p == null || !p[0].equals("inapp")) return 8; // BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED
        _owned.remove(purchaseToken);
        return 0;
    }

    private static String[] own(String type, String sku, String payload) {
        String pkg = _context != null ? _context.getPackageName() : "com.ixvelix.bday";
        // Play's purchase tokens are opaque and unique per purchase; this one is built from type,
        // package and SKU, so owning the same SKU again replaces its entry.
        String token = type + ":" + pkg + ":" + sku;
        try {
            String json = new JSONObject().put("orderId", "GPA.0000-0000-0000-" + (++_orders)).put("packageName", pkg)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", payload).put("purchaseToken", token).toString();
            String[] p = {type, sku, json, ""};
            _owned.put(token, p);
            return p;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
