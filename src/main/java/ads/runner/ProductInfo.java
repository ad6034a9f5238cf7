/*
 * Plain mutable record of a product lookup outcome: response code, flags, details list, type, SKU
 * and price.
 */
package ads.runner;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;

public class ProductInfo {
    public int responseCode = 0;
    public boolean valid;
    public boolean pending;
    public ArrayList<SkuDetails> skuDetailsList;
    public String type;
    public String sku;
    public String price;
}
