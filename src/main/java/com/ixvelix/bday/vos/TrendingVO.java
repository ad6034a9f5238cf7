/*
 * Holds one trending entry (an id, name, image URL, tag string, a list of CardVO objects and an
 * array of card ids) and lets Android pass it between components as a Parcelable. writeToParcel
 * and the Parcel constructor must stay in step. Scalar fields travel in a Bundle, then the card
 * list, then the long id array, and the reader pulls them back in exactly that order. Both
 * constructors set dayOfTheYear from Utils.DAY_OF_YEAR.
 */
package com.ixvelix.bday.vos;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixvelix.bday.utils.Utils;

import java.util.ArrayList;

public class TrendingVO implements Parcelable
{
    /**
     * Android uses this to rebuild instances from a Parcel and to size arrays of them;
     * createFromParcel delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<TrendingVO> CREATOR = new Creator<TrendingVO>() {

        @Override
        public TrendingVO createFromParcel(Parcel source)
        {
            return new TrendingVO(source);
        }

        @Override
        public TrendingVO[] newArray(int size)
        {
            return new TrendingVO[size];
        }
 
    };

    // keys
    private final static String ID = "id";
    /**
     * These are the Bundle keys shared by writeToParcel and the Parcel constructor. Renaming a key
     * on only one side makes the reader get null or 0 for that field.
     */
    private final static String NAME = "name";
    private final static String IMAGE_URL = "image_url";
    private final static String TAGS = "tags";
    private final static String DAY_OF_THE_YEAR = "day_of_the_year";  

    private int _id;
    private String _name;
    private String _imageURL;  
    private String _tags;
    /**
     * Card ids are stored apart from _cards and set only through setCardsIds. Nothing in this
     * class keeps the two in step.
     */
    private long[] _ids;
    public int dayOfTheYear = 0;  

    private ArrayList<CardVO> _cards = new ArrayList<CardVO>();

    public TrendingVO()
    {
        dayOfTheYear = Utils.DAY_OF_YEAR;  
    }

    public TrendingVO(Parcel source)
    {
        Bundle bundle = source.readBundle();
        
        // This read must come after the Bundle and before the long array, matching the write order
        // in writeToParcel.
        _cards = source.createTypedArrayList(CardVO.CREATOR);
        _ids = source.createLongArray();
        
        _tags = bundle.getString(TAGS);
        _id = bundle.getInt(ID);
        _name = bundle.getString(NAME);
        _imageURL = bundle.getString(IMAGE_URL);
        // dayOfTheYear is taken from Utils.DAY_OF_YEAR, not from the value written under
        // DAY_OF_THE_YEAR.
        dayOfTheYear = Utils.DAY_OF_YEAR;          
    }

    public void addCard(CardVO cardVo)
    {
        _cards.add(cardVo);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public long[] getCardIds()
    {
        return _ids;
    }

    public ArrayList<CardVO> getCards()
    {
        // Returns the held list itself, so additions or removals made by the caller show up in
        // this object and in what writeToParcel writes.
        return _cards;
    }

    public int getId()
    {
        return _id;
    }

    public String getImageURL()
    {
        return _imageURL;
    }

    public String getName()
    {
        return _name;
    }

    public String getTags()
    {
        return _tags;
    }
  
    public void setCardsIds(long[] ids)
    {
        _ids = ids;
    }

    public void setId(int id)
    {
        _id = id;
    }

    public void setImageURL(String value)
    {
        _imageURL = value;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public void setTags(String tags)
    {
        _tags = tags;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        Bundle bundle = new Bundle();
        bundle.putInt(DAY_OF_THE_YEAR, dayOfTheYear);
        bundle.putInt(ID, _id);
        bundle.putString(NAME, _name);
        bundle.putString(IMAGE_URL, _imageURL);
        bundle.putString(TAGS, _tags);

        dest.writeBundle(bundle);
        dest.writeTypedList(_cards);
        dest.writeLongArray(_ids);
    }
}
