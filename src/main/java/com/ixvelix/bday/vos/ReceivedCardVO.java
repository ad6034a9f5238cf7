/*
 * Represents a card another user sent, holding the sender's name and id, the received time and up
 * to two card ids, and presents it as an ICard. Image, preview and full-image lookups use id when
 * it is nonzero, else userCreatedCardId, and fetch the CardVO from the CategoriesManager
 * singleton, so their results depend on what that manager holds at call time. Parcelling goes
 * through one Bundle keyed by name, written by writeToParcel and read back by the private
 * constructor that CREATOR calls.
 */
package com.ixvelix.bday.vos;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.interfaces.ICard;
import com.ixvelix.bday.managers.CategoriesManager;

public class ReceivedCardVO implements ICard {
    private long id = 0;
    private String senderFbId = "";
    private String senderFirstName = "";
    private String senderLastName = "";
    private String date = "";

    /**
     * Zero means unset. The lookups below use it only when id is zero, and when both it and id are
     * nonzero getImage and getPreview treat the card as user-created.
     */
    private long userCreatedCardId = 0;


    public ReceivedCardVO() {

    }

    /**
     * Reached only through CREATOR; reads the single Bundle that writeToParcel wrote.
     */
    private ReceivedCardVO (Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<ReceivedCardVO> CREATOR = new Parcelable.Creator<ReceivedCardVO>() {
        public ReceivedCardVO createFromParcel(Parcel in) {
            return new ReceivedCardVO(in);
        }

        public ReceivedCardVO[] newArray(int size) {
            return new ReceivedCardVO[size];
        }
    };

    /**
     * Keys must match writeToParcel exactly. A missing long key reads back as 0 and a missing
     * string key as null, not as the empty-string defaults the fields start with.
     */
    private void readFromParcel(Parcel in) {
        Bundle data = in.readBundle();
        this.id = data.getLong("card_id");
        this.date = data.getString("received_time");
        this.senderFbId = data.getString("sender_fb_uid");
        this.senderFirstName = data.getString("first_name");
        this.senderLastName = data.getString("last_name");
        this.userCreatedCardId = data.getLong("user_created_card_id");

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDate() {
        return date;
    }

    public String getFbId() {
        return senderFbId;
    }

    /**
     * Picks the lookup id the same way as the image methods. For example, id 0 with
     * userCreatedCardId 42 looks up 42, while id 7 looks up 7 whatever the other id holds.
     */
    public ICard getICardFromReceivedCard() {
        long idToUse = getId() != 0 ? getId() : getUserCreatedCardId();
        return CategoriesManager.getInstance().getCardById(idToUse);
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getImage() {
        long idToUse = getId() != 0 ? getId() : getUserCreatedCardId();
        CardVO cardVO = CategoriesManager.getInstance().getCardById(idToUse);
        if (cardVO == null) {
            return "";
        }

        // Both ids set marks a user-created card, whose image is the user card base URL plus the
        // bare image name.
        if(getId() != 0 && getUserCreatedCardId() != 0){ // user-created card
            return AppSettings.getInstance().getSettings().getUserCardUrl() + cardVO.getOnlyImage();
        }
        else{ // normal card
            return cardVO.getPreview();
        }
    }

    @Override
    public String getImageFull() {
        // Falls back to the user-created id when id is zero, as in getImage.
        long idToUse = getId() != 0 ? getId() : getUserCreatedCardId();
        CardVO cardVO = CategoriesManager.getInstance().getCardById(idToUse);
        return cardVO.getImageFull();
    }

    public String getName() {
        // Joins first and last name with one space, so an empty last name still leaves a trailing
        // space: "Ann" and "" give "Ann ".
        return getSenderFirstName() + " " + getSenderLastName();
    }

    @Override
    public String getPreview() {
        long idToUse = getId() != 0 ? getId() : getUserCreatedCardId();
        CardVO cardVO = CategoriesManager.getInstance().getCardById(idToUse);

        if(getId() != 0 && getUserCreatedCardId() != 0){ // user-created card
            return AppSettings.getInstance().getSettings().getUserCardUrl() + cardVO.getOnlyImage();
        }
        else{ // normal card
            if (cardVO == null) {
                return "";
            } else {
                return cardVO.getPreview();
            }
        }
    }

    public String getSenderFirstName() {
        return senderFirstName;
    }

    public String getSenderLastName() {
        return senderLastName;
    }

    @Override
    public int getType() {
        // Fixed type code for received cards; TemplateVO returns 1 here.
        return 3;
    }

    public long getUserCreatedCardId() {
        return userCreatedCardId;
    }

    @Override
    public int isPaid() {
        return 0;
    }

    @Override
    public boolean isPurchased() {
        return false;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public void setPurchased(boolean purchased) {

    }

    public void setSenderFbId(String fbId) {
        this.senderFbId = fbId;
    }

    public void setSenderFirstName(String senderFirstName) {
        this.senderFirstName = senderFirstName;
    }

    public void setSenderLastName(String senderLastName) {
        this.senderLastName = senderLastName;
    }

    public void setUserCreatedCardId(long userCreatedCardId) {
        this.userCreatedCardId = userCreatedCardId;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Bundle data = new Bundle();
        data.putLong("card_id", this.id);
        data.putString("received_time", this.date);
        data.putString("sender_fb_uid", this.senderFbId);
        data.putString("first_name", this.senderFirstName);
        data.putString("last_name", this.senderLastName);
        data.putLong("user_created_card_id", this.userCreatedCardId);
        out.writeBundle(data);
    }
}
