/*
 * Holds one purchase parsed from the billing service's JSON. The constructor reads the product id,
 * purchase time, developer payload and token once into final fields, and the getters only return
 * them. The raw JSON and the signature are kept unchanged beside these fields, and only the
 * signature can be replaced afterwards.
 */
package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase or subscription as the billing service reports it: its JSON and signature.
 */
public class Purchase {
    private final String _itemType; // "inapp" or "subs"
    private final String _originalJson;
    private final String _sku;
    private final long _purchaseTime;
    private final String _developerPayload;
    private final String _token;
    private String _signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        _itemType = itemType;
        _originalJson = jsonPurchaseInfo;
        // Throws JSONException when the text is not a JSON object; every key read below is
        // optional, and a missing one becomes "" or 0.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        _sku = o.optString("productId");
        _purchaseTime = o.optLong("purchaseTime");
        _developerPayload = o.optString("developerPayload");
        // Prefers "token" and falls back to "purchaseToken"; when neither key exists the result is
        // "", because optString returns that for a missing key.
        _token = o.optString("token", o.optString("purchaseToken"));
        _signature = signature;
    }

    public String getItemType() {
        return _itemType;
    }

    public String getSku() {
        return _sku;
    }

    public long getPurchaseTime() {
        return _purchaseTime;
    }

    public String getDeveloperPayload() {
        return _developerPayload;
    }

    public String getToken() {
        return _token;
    }

    public String getOriginalJson() {
        return _originalJson;
    }

    public String getSignature() {
        return _signature;
    }

    public void setSignature(String signature) {
        _signature = signature;
    }

    public String toString() {
        return "Purchase(type:" + _itemType + "): " + _originalJson;
    }
}
