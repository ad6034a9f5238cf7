/*
 * Parcelable card contract: a purchase flag with a setter, an int paid value, three image strings,
 * a type code and a long id.
 */
package com.ixvelix.bday.interfaces;

import android.os.Parcelable;

public interface ICard extends Parcelable {

    /**
     * Integer constants 0 to 3 declared beside getType; implementers choose which value they
     * return.
     */
    public static final int CARD = 0;
    public static final int TEMPLATE = 1;
    public static final int PUBNATIVE = 2;
    public static final int RECEIVED = 3;

    boolean isPurchased();

    void setPurchased(boolean purchased);

    int isPaid();

    String getImage();

    String getImageFull();

    String getPreview();

    int getType();

    long getId();
}
