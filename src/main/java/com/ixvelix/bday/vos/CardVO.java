/*
 * Holds one greeting card's data: its id, title, image names and URLs, paid, purchased and
 * received flags, pack id and like id. fillDataFromJson fills it from a server record, and the
 * getters build the image URLs used for display. writeToParcel and CREATOR pack the fields into a
 * single Bundle inside a Parcel and rebuild the card from it. The setters and getters share the
 * instance fields with no checks, so each field keeps the default below until something sets it.
 */
package com.ixvelix.bday.vos;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.interfaces.ICard;

import org.json.JSONException;
import org.json.JSONObject;

public class CardVO implements ICard
{
    /**
     * Starts at -1 and stays there until fillDataFromJson, setId or a Parcel read sets it.
     */
    private long _id = -1;
    private String _image = "";
    private String _imageSquare = "";
    private String _imageFull = "";
    private int _isPaid = 0;
    private String _title = "";
    private boolean _isPurchased = false;
    private boolean _isReceived = false;
    private String _imageHorizontal = "";
    private int _cardPackId = -1;
    /**
     * Null means not liked (see isLiked). It is not written to the Parcel, so a copy read back
     * from one has it null.
     */
    private String _likeId;

    /**
     * Parses a card record in three parts: the title if present, the required image name, and the
     * id. The image name is joined to the user card URL from AppSettings and stored as both the
     * full and the horizontal image. A non-null imageName must be a decimal number, since
     * Long.valueOf throws NumberFormatException otherwise. A null imageName means the record must
     * hold card_id. A missing image or card_id key throws JSONException.
     */
    public void fillDataFromJson(JSONObject data, String imageName) throws JSONException
    {
        // titles come with '+' in place of spaces
        if(data.has("title"))
        {
            String title = data.getString("title");
            // Example: "Happy+Birthday" becomes "Happy Birthday"; every '+' is replaced, not just
            // the first.
            title = title.replace("+", " ");
            setTitle(title);
        }

        String imagePrefix = AppSettings.getInstance().getSettings().getUserCardUrl();
        String imageNamePostfix = data.getString("image");
        setImageFull(imagePrefix + imageNamePostfix);
        setImageHorizontal(imagePrefix + imageNamePostfix);

        // The caller's imageName wins over card_id: imageName "1234" sets id 1234 whatever card_id
        // the record holds.
        if(imageName != null)
            setId(Long.valueOf(imageName));
        else
            setId(data.getLong("card_id"));
    }

    public long getCardPackId()
    {
        return _cardPackId;
    }

    @Override
    public long getId()
    {
        return _id;
    }

    public String getLikeId()
    {
        return _likeId;
    }

    public void setLikeId(String likeId)
    {
        _likeId = likeId;
    }

    /** A card is liked while it holds the id of its Facebook like. */
    public boolean isLiked()
    {
        return _likeId != null;
    }

    /**
     * Joins the image server base, the cards folder and the bare name in _image. getPreview
     * returns the same string, and getOnlyImage returns the bare name.
     */
    @Override
    public String getImage()
    {
        return ServerCommunicator.IMAGES_SERVER_URL + "cards/" + _image;
    }

    @Override
    public String getImageFull()
    {
        return _imageFull;
    }

    public String getImageHorizontal()
    {
        return _imageHorizontal;
    }

    public String getImageSquare()
    {
        return _imageSquare;
    }

    public String getOnlyImage()
    {
        return _image;
    }

    @Override
    public String getPreview()
    {
        return ServerCommunicator.IMAGES_SERVER_URL + "cards/" + _image;
    }

    public String getTitle()
    {
        return _title;
    }

    /**
     * 0 marks a card item in ICard lists; NativeAdVO returns 2.
     */
    @Override
    public int getType()
    {
        return 0;
    }

    public int isPaid()
    {
        return _isPaid;
    }

    public boolean isPurchased()
    {
        return _isPurchased;
    }

    public boolean isReceived()
    {
        return _isReceived;
    }

    public void setCardPackId(int cardPackId)
    {
        _cardPackId = cardPackId;
    }

    public void setId(long id)
    {
        this._id = id;
    }

    public void setImage(String image)
    {
        _image = image;
    }

    public void setImageFull(String imageFull)
    {
        _imageFull = imageFull;
    }

    public void setImageHorizontal(String shemjenka)
    {
        _imageHorizontal = shemjenka;
    }

    public void setImageSquare(String imageSquare)
    {
        _imageSquare = imageSquare;
    }

    public void setIsPaid(int isPaid)
    {
        this._isPaid = isPaid;
    }

    /**
     * Sets the purchased status of the card
     *
     * @param value
     */
    public void setPurchased(boolean value)
    {
        _isPurchased = value;
    }

    /**
     * Sets the received status of the card
     *
     * @param value
     */
    public void setReceived(boolean value)
    {
        _isReceived = value;
    }

    public void setTitle(String title)
    {
        _title = title;
    }

    /**
     * Constructor
     */
    public CardVO()
    {

    }

    private CardVO(Parcel source)
    {
        readFromParcel(source);
    }

    /**
     * Reads data from the Parcel into the CardVO instance
     *
     * @param source
     */
    private void readFromParcel(Parcel source)
    {
        // Reads by key, so the order need not match writeToParcel, but every key read here must be
        // written there. Pack id and like id are not read and keep their defaults.
        Bundle data = source.readBundle();
        _id = data.getLong("id");
        _imageHorizontal = data.getString("image_horizontal");
        _imageSquare = data.getString("image_square");
        _imageFull = data.getString("image_full");
        _image = data.getString("image");
        _title = data.getString("title");
        _isPaid = data.getInt("is_paid");
        _isPurchased = data.getBoolean("is_purchased");
        _isReceived = data.getBoolean("is_received");
    }

    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes data from the instance into the new Parcel
     *
     * @param dest  The Parcel to write data to
     * @param flags Additional flags about how the object should be written
     */
    public void writeToParcel(Parcel dest, int flags)
    {
        // All fields go into one Bundle, written as a single Parcel entry; readFromParcel reads
        // the same keys back.
        Bundle data = new Bundle();
        data.putLong("id", _id);

        data.putString("image_horizontal", _imageHorizontal);
        data.putString("image", _image);
        data.putString("image_square", _imageSquare);
        data.putString("image_full", _imageFull);
        data.putBoolean("is_purchased", _isPurchased);
        data.putString("title", _title);
        data.putInt("is_paid", _isPaid);
        data.putBoolean("is_received", _isReceived);

        dest.writeBundle(data);

    }

    /**
     * Required field to create array from Parcelable
     */
    public static final Parcelable.Creator<CardVO> CREATOR = new Parcelable.Creator<CardVO>()
    {
        public CardVO createFromParcel(Parcel in)
        {
            return new CardVO(in);
        }

        public CardVO[] newArray(int size)
        {
            return new CardVO[size];
        }
    };
}
