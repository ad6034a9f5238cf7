package com.ixvelix.crosspromosdk;

import java.util.ArrayList;

/**
 * An interface for receiving the CrossPromo items once a request has completed.
 *
 */
public interface IOnCrossPromoStateChangeListener {
    /**
     * Fired when the items change.
     * @param items A list of the CrossPromo items.
     * @param masterBadgeValue The master badge value.
     */
    public void onChange(ArrayList<CrossPromoItem> items, int masterBadgeValue);
}
