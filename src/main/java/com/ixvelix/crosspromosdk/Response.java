package com.ixvelix.crosspromosdk;

import java.util.ArrayList;

/**
 * A object to manage the response from the request
 */
class Response {

    /**
     * Null until setItems is called; CrossPromoTask always sets it.
     */
    private ArrayList<CrossPromoItem> items;
    private int masterBadge = 0;

    /*  *******************************************************
     *  Construction
     * **/
    public Response() {}

    /*  *******************************************************
     *  Accessors
     * **/

    /**
     * Get the discovered target items
     * @return the discovered items
     */
    public ArrayList<CrossPromoItem> getItems() {
        return items;
    }

    /**
     * Get the CrossPromo masterBadge value
     * @return The value
     */
    public int getMasterBadge() { return masterBadge; }

    /**
     * Set the discovered target items
     * @param items The discovered items
     */
    public void setItems(ArrayList<CrossPromoItem> items) {
        this.items = items;
    }

    /**
     * Set the CrossPromo masterBadge magnitude
     * @param masterBadge The master badge value
     */
    public void setMasterBadge(int masterBadge) {
        this.masterBadge = masterBadge;
    }
}
