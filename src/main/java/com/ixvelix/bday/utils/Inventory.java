/*
 * Two SKU-keyed maps that the billing helper fills while it queries and that callers read
 * afterwards. Adding a second entry for the same SKU replaces the first, and a lookup of an
 * unknown SKU returns null.
 */
package com.ixvelix.bday.utils;

import com.android.vending.billing.Purchase;
import com.ixvelix.billing.utils.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What IabHelper.queryInventoryAsync found: the purchases the user owns and the details of SKUs, by SKU.
 */
public class Inventory {
    private final Map<String, SkuDetails> _skuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> _purchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return _skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return _purchaseMap.get(sku);
    }

    public List<String> getAllOwnedSkus() {
        // Returns a new list, so changing it leaves the map untouched. Its order follows HashMap
        // iteration and is not fixed.
        return new ArrayList<String>(_purchaseMap.keySet());
    }

    public void addSkuDetails(SkuDetails details) {
        _skuMap.put(details.getSku(), details);
    }

    public void addPurchase(Purchase purchase) {
        _purchaseMap.put(purchase.getSku(), purchase);
    }
}
