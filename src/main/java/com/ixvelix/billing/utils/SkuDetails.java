/*
 * Parses one product's JSON description once, at construction, and keeps its SKU and price text as
 * read-only values.
 */
package com.ixvelix.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as the billing service describes it (its JSON): the SKU and its price text.
 */
public class SkuDetails {
    private final String _sku;
    private final String _price;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // productId is required: getString throws JSONException when it is absent, so no instance
        // exists without a SKU.
        _sku = o.getString("productId");
        // price is optional: optString gives an empty string when the key is missing.
        _price = o.optString("price");
    }

    public String getSku() {
        return _sku;
    }

    public String getPrice() {
        return _price;
    }

    public String toString() {
        return "SkuDetails: " + _sku + " " + _price;
    }
}
