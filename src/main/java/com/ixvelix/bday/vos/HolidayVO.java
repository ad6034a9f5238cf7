/*
 * Extends the birthday record to describe a holiday: a start date, an end date, colors, copy text,
 * a preview URL, and its own cards and templates. setEndDate must run after setBirthDate, because
 * it reads the start date's dayOfTheYear, _month and _day to decide whether the holiday is running
 * today. It then moves the reported date, which getDay and getMonth return. addCard and
 * addTemplate keep repeats out of the lists, and getCardsWithTemplates mixes templates into the
 * cards at random. The Parcel carries the parent's fields first, then this class's fields.
 */
package com.ixvelix.bday.vos;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixvelix.bday.interfaces.ICard;
import com.ixvelix.bday.interfaces.ICardsHolder;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class HolidayVO extends BirthdayVO implements ICardsHolder
{
    private int _endMonth = -1;
    private int _endDay = -1;
    /**
     * Not written to the Parcel, so a copy read back from one has it null.
     */
    private Long[] _ids;
    private String _previewURL;
    private int _id;
    private String _copyText;
    private int _color;
    private int _textColor;
    private int _arrowColor;
    private int _arrowLineColor;
    private ArrayList<CardVO> _cards = new ArrayList<>();
    private ArrayList<TemplateVO> _templates = new ArrayList<>();
    /**
     * Captured when the object is created; setEndDate reads today's month and day from it.
     */
    private Calendar _calendar = Calendar.getInstance();

    //- parcelable code --------------------------------------
    public HolidayVO()
    {

    }

    public HolidayVO(Parcel source)
    {
        // The parent's fields come first, then this class's fields in the exact order
        // writeToParcel writes them. A change on one side alone shifts every later read.
        super(source);
        _endMonth = source.readInt();
        _endDay = source.readInt();
        _color = source.readInt();
        _arrowColor = source.readInt();
        _id = source.readInt();
        _copyText = source.readString();
        _previewURL = source.readString();
        _textColor = source.readInt();

        _cards = source.createTypedArrayList(CardVO.CREATOR);
        _arrowLineColor = source.readInt();
        _templates = source.createTypedArrayList(TemplateVO.CREATOR);
    }

    public static final Parcelable.Creator<HolidayVO> CREATOR = new Parcelable.Creator<HolidayVO>()
    {
        public HolidayVO createFromParcel(Parcel in)
        {
            return new HolidayVO(in);
        }

        public HolidayVO[] newArray(int size)
        {
            return new HolidayVO[size];
        }
    };

    /**
     * Reads the first six characters as hex RRGGBB and returns an opaque color. Example: "FF8000"
     * gives r 255, g 128, b 0. A leading '#' or fewer than six characters makes it throw.
     */
    private int getStringColor(String data)
    {
        String part;
        int r, g, b;
        part = data.substring(0, 2);
        r = Integer.parseInt(part, 16);
        part = data.substring(2, 4);
        g = Integer.parseInt(part, 16);
        part = data.substring(4, 6);
        b = Integer.parseInt(part, 16);
        return Color.rgb(r, g, b);
    }

    /**
     * A linear scan comparing ids, so each addCard takes time in proportion to the list size.
     */
    private boolean isCardAlreadyPresent(long id)
    {
        for (int i = 0; i < _cards.size(); i++)
        {
            if (_cards.get(i).getId() == id)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void addCard(CardVO card)
    {
        // Null cards, and cards whose id is already in the list, are ignored; the first card added
        // with a given id wins.
        if (card != null)
        {
            if (_cards.size() > 0)
            {	// skip duplicates
                if(isCardAlreadyPresent(card.getId()))
                    return;
            }
            _cards.add(card);
        }
    }

    public void addTemplate(TemplateVO template)
    {
    	// Uses contains, so whether two templates count as equal depends on TemplateVO's equals.
    	if (!_templates.contains(template))
    		_templates.add(template);
    }
    @Override
    public BirthdayVO clone()
    {
        // A shallow copy: the card and template lists, the id array and the calendar are shared.
        // Adding a card to the copy also adds it to the original.
        HolidayVO vo;
        vo = new HolidayVO();
        vo._arrowColor = _arrowColor;
        vo._arrowLineColor = _arrowLineColor;
        vo._calendar = _calendar;
        vo._cards = _cards;
        vo._templates = _templates;
        vo._color = _color;
        vo._copyText = _copyText;
        vo._day = _day;
        vo._endDay = _endDay;
        vo._endMonth = _endMonth;
        vo._id = _id;
        vo._month = _month;
        vo._textColor = _textColor;
        vo.dayOfTheYear = dayOfTheYear;
        vo._ids = _ids;
        vo._previewURL = _previewURL;
        vo.setName(getName());
        vo.setUserPicURL(getUserPicURL());
        return vo;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public int getArrowColor()
    {
        return _arrowColor;
    }

    public int getArrowLineColor()
    {
        return _arrowLineColor;
    }

    public ArrayList<CardVO> getCards()
    {
        return _cards;
    }

    public Long[] getCardsIds()
    {
        return _ids;
    }

    @Override
    public ArrayList<ICard> getCardsWithTemplates()
    {
        // Builds a new list on each call. Each template is inserted at floor(random * current
        // size), which is always below the size. With no cards the first template goes to index 0,
        // and no template is ever appended at the end.
        ArrayList<ICard> allItems = new ArrayList<>();
        ArrayList<CardVO> currentCards = _cards;
        ArrayList<TemplateVO> currentTemplates = _templates;

        allItems.addAll(currentCards);

        // each template goes to a random position
        for (TemplateVO element: currentTemplates)
            allItems.add((int) Math.floor(Math.random() * allItems.size()), element);

        return allItems;
    }

    public int getColor()
    {
        return _color;
    }

    public String getCopyText()
    {
        return _copyText;
    }

    @Override
    public int getDay()
    {
        // Returns the end day, not the start day. After setEndDate this is either the start day or
        // today's day.
        return _endDay;
    }

    @Override
    public int getId()
    {
        return _id;
    }

    @Override
    public int getMonth()
    {
        return _endMonth;
    }

    public String getPreviewURL()
    {
        return _previewURL;
    }

    @Override
    public ArrayList<TemplateVO> getTemplates()
    {
        return _templates;
    }

    public int getTextColor()
    {
        return _textColor;
    }

    @Override
    public int getYear()
    {
        // -1, since a holiday has no year.
        return -1;
    }

    /**
     * Determines if a card with the passed id belongs to the holiday.
     * Null cards are removed from the collection when no match is found.
     *
     * @param id the id being checked for membership in the holiday
     *
     * @return true if a card with this id is in the holiday
     */
    public boolean isCardBelongsToHoliday(long id)
    {
        for (CardVO card: _cards)
		{
			if (card != null && card.getId() == id)
				return true;
		}

		// Remove null objects
		try
		{
			// Runs only when no card matched, because a match returns first. It removes every null
			// entry, not just one.
			_cards.removeAll(Collections.singleton(null));
		}
		catch (Exception e)
		{
			Logger.log("Failed to remove null items", e);
		}

        return false;
    }

    public void setArrowColor(String color)
    {
        _arrowColor = getStringColor(color);
    }

    public void setArrowLineColor(String color)
    {
        _arrowLineColor = getStringColor(color);
    }

    /**
     * Calculates the day of the year and the sort index for holidays
     * the same way as for birthdays.
     */
    public void setBirthDate(String date)
    {
        String splitter = "/";
        int index = date.indexOf(splitter);
        if (index < 0)
            splitter = "-";
        String[] parts = date.split(splitter);
        //data is little bit different for holiday than for birthday
        _month = Integer.valueOf(parts[1]);
        _day = Integer.valueOf(parts[2]);

        dayOfTheYear = Utils.calculateDayOfTheYear(_month, _day);
        //update sort index in format MMDD
        sortIndex = Utils.calculateSortIndex(_month, _day);
    }

    public void setCardsIds(Long[] ids)
    {
        _ids = ids;
    }

    public void setColor(String color)
    {
        _color = getStringColor(color);
    }

    public void setCopyText(String copyText)
    {
        _copyText = copyText;
    }

    public void setEndDate(String date)
    {
        String splitter = "/";
        int index = date.indexOf(splitter);
        if (index < 0)
            splitter = "-";
        String[] parts = date.split(splitter);

        _endMonth = Integer.valueOf(parts[1]);
        _endDay = Integer.valueOf(parts[2]);

        // Example: the start is on day 100, the end on day 110, and today is day 105. Neither test
        // holds, so dayOfTheYear becomes 105 and the end date becomes today's date. If today were
        // day 120, the end test would hold and the end date would fall back to the start date.
        int currentDayOfTheYear = Utils.DAY_OF_YEAR;
        int endDayOfTheYear = Utils.calculateDayOfTheYear(_endMonth, _endDay);

        if (dayOfTheYear > currentDayOfTheYear || endDayOfTheYear < currentDayOfTheYear)
        {	// Today is outside the holiday period
            _endMonth = _month;
            _endDay = _day;
        } else
        {	// Active holiday
            dayOfTheYear = currentDayOfTheYear;
            // Calendar.MONTH counts from 0, so 1 is added to match the 1-based months set above.
            _endMonth = _calendar.get(Calendar.MONTH) + 1;
            _endDay = _calendar.get(Calendar.DAY_OF_MONTH);
        }
    }

    public void setId(int id)
    {
        _id = id;
    }

    public void setPreviewURL(String url)
    {
        _previewURL = url;
    }

    public void setTextColor(String value)
    {
        _textColor = getStringColor(value);
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);

        dest.writeInt(_endMonth);
        dest.writeInt(_endDay);

        dest.writeInt(_color);
        dest.writeInt(_arrowColor);
        dest.writeInt(_id);
        dest.writeString(_copyText);
        dest.writeString(_previewURL);
        dest.writeInt(_textColor);

        dest.writeTypedList(_cards);

        dest.writeInt(_arrowLineColor);

        dest.writeTypedList(_templates);
    }
    //------------------------------------------------------
}
