/*
 * Holds one celebrity's birthday record: id, name, image URL, tags, birth date, the cards tied to
 * the celebrity and a list of card ids. setDate parses a date string and derives dayOfTheYear and
 * sortIndex through Utils, and callers read both from the public fields. The record passes through
 * a Parcel as a Bundle of scalar fields, followed by the card list and then the id array.
 */
package com.ixvelix.bday.vos;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixvelix.bday.interfaces.IDate;
import com.ixvelix.bday.utils.Utils;

import java.util.ArrayList;

public class CelebrityVO implements IDate, Parcelable
{
    private static final String DAY_OF_THE_YEAR = "day_of_the_year";
    private static final String SORT_INDEX = "sort_index";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String IMAGE_URL = "image_url";
    private static final String DAY = "day";
    private static final String MONTH = "month";
    private static final String YEAR = "year";
    private static final String TAGS = "tags";

    /**
     * Both are derived from month and day only, so setDate updates them and setYear does not.
     */
    public int dayOfTheYear = 0;
    public int sortIndex = 0;
    /**
     * Card ids set through setCardsIds; null until set.
     */
    private long[] _ids;

    private ArrayList<CardVO> _cards = new ArrayList<>();
    private int _id;
    private int _year;
    private int _month;
    private int _day;
    private String _name;
    private String _imageURL;
    private String _tags;

    public CelebrityVO()
    {

    }

    public CelebrityVO(Parcel source)
    {
        Bundle data = source.readBundle();

        // same order as in writeToParcel
        _cards = source.createTypedArrayList(CardVO.CREATOR);
        _ids = source.createLongArray();

        sortIndex = data.getInt(SORT_INDEX);
        dayOfTheYear = data.getInt(DAY_OF_THE_YEAR);
        _tags = data.getString(TAGS);
        _id = data.getInt(ID);
        _name = data.getString(NAME);
        _imageURL = data.getString(IMAGE_URL);
        _day = data.getInt(DAY);
        _month = data.getInt(MONTH);
        _year = data.getInt(YEAR);
    }

    public void addCard(CardVO card)
    {
        // Adds the card as given, with no null or duplicate check.
        _cards.add(card);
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
        return _cards;
    }

    public int getDay()
    {
        return _day;
    }

    public int getId()
    {
        return _id;
    }

    public String getImageURL()
    {
        return _imageURL;
    }

    public int getMonth()
    {
        return _month;
    }

    public String getName()
    {
        return _name;
    }

    public String getTags()
    {
        return _tags;
    }

    public int getYear()
    {
        return _year;
    }

    public void setCardsIds(long[] ids)
    {
        _ids = ids;
    }

    /**
     * Sets the celebrity's bday
     *
     * @param dateString should be in the 1990/1/30 or 1990-1-30 format
     */
    public void setDate(String dateString)
    {
        // Parses year, month and day in that order. Example: "1990/1/30" gives year 1990, month 1,
        // day 30. A string with no '/' is split on '-', so "1990-1-30" gives the same result.
        // Fewer than three parts throw ArrayIndexOutOfBoundsException, and a non-numeric part
        // throws NumberFormatException.
        String splitter = "/";
        int index = dateString.indexOf(splitter);
        if (index < 0)
            splitter = "-";
        String[] parts = dateString.split(splitter);
        _year = Integer.valueOf(parts[0]);
        _month = Integer.valueOf(parts[1]);
        _day = Integer.valueOf(parts[2]);
        // Computed after _month and _day are set, because both values depend on them and not on
        // the year.
        dayOfTheYear = Utils.calculateDayOfTheYear(_month, _day);
        sortIndex = Utils.calculateSortIndex(_month, _day);
    }

    public void setId(int id)
    {
        _id = id;
    }

    public void setImageURL(String imageURL)
    {
        _imageURL = imageURL;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public void setTags(String tags)
    {
        _tags = tags;
    }

    public void setYear(int year)
    {
        _year = year;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The scalars go into one Bundle, which is written first, then the card list, then the id
        // array. The Parcel constructor reads them back in this order.
        Bundle data = new Bundle();
        data.putInt(SORT_INDEX, sortIndex);
        data.putInt(DAY_OF_THE_YEAR, dayOfTheYear);
        data.putInt(ID, _id);

        data.putInt(YEAR, _year);
        data.putInt(MONTH, _month);
        data.putInt(DAY, _day);

        data.putString(NAME, _name);
        data.putString(IMAGE_URL, _imageURL);
        data.putString(TAGS, _tags);
        dest.writeBundle(data);

        dest.writeTypedList(_cards);

        dest.writeLongArray(_ids);
    }

    public static final Parcelable.Creator<CelebrityVO> CREATOR = new Parcelable.Creator<CelebrityVO>()
    {
        public CelebrityVO createFromParcel(Parcel in)
        {
            return new CelebrityVO(in);
        }

        public CelebrityVO[] newArray(int size)
        {
            return new CelebrityVO[size];
        }
    };
}
