/*
 * Holds one purchase record as plain mutable fields (a numeric id, a SKU, a payload string and a
 * purchased flag kept as a String, not a boolean), each with its own getter and setter.
 */
package com.ixvelix.bday.vos;

public class PurchaseVO {

    private long _id;
    private String _sku;
    private String _payload;
    private String _isPurchased;

    public long getId() {
        return _id;
    }

    public String getPayload() {
        return _payload;
    }

    public String getSKU() {
        return _sku;
    }

    /**
     * Returns the stored String unchanged; nothing here converts it to a boolean.
     */
    public String isPurchased() {
        return _isPurchased;
    }

    public void setId(long id) {
        this._id = id;
    }

    public void setIsPurchased(String purchased) {
        this._isPurchased = purchased;
    }

    public void setPayload(String payload) {
        this._payload = payload;
    }

    public void setSKU(String sku) {
        this._sku = sku;
    }

}
