/*
 * Holds one card category: its id, name, image, default and subcategory flags, and the lists of
 * cards and templates that belong to it. Callers fill it with the setters and with addCard and
 * addTemplates, then read a mixed list through getCardsWithTemplates. The category can pass
 * through a Parcel. It also stores measured row heights that an expanding list row reports through
 * OnSizeChangedListener.
 */
package com.ixvelix.bday.vos;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixvelix.bday.interfaces.ICard;
import com.ixvelix.bday.interfaces.ICardsHolder;
import com.ixvelix.bday.interfaces.OnSizeChangedListener;

import java.util.ArrayList;

public class CategoryVO implements ICardsHolder, OnSizeChangedListener
{
    private int _id = -1;
    private String _name = "";
    private String _image = "";
    private boolean _isSubCategory = false;
    private boolean _isDefault = false;
    /**
     * Created empty in both constructors. getCards and getTemplates return these same lists, so
     * changes a caller makes to them show up in the category.
     */
    private ArrayList<CardVO> _cards;

    private ArrayList<TemplateVO> _templates;

    // Row state of the older category list (ExpandableArrayAdapter); not written to the Parcel.
    private String _bigImage = "";
    private boolean _isExpanded = false;
    private int _expandedHeight = -1;
    private int _collapsedHeight = -1;

    /**
     * Constructor
     */
    public CategoryVO()
    {
        _cards = new ArrayList<>();
        _templates = new ArrayList<>();
    }

    /**
     * Parcel
     * @param source    source parcel
     */
    public CategoryVO(Parcel source)
    {
        // Fields are read in the exact order writeToParcel writes them: id, name, image, the flags
        // Bundle, cards, templates. Changing one side alone shifts every later read.
        _cards = new ArrayList<>();
        _templates = new ArrayList<>();

        _id = source.readInt();
        _name = source.readString();
        _image = source.readString();
        Bundle data = source.readBundle();
        _isDefault = data.getBoolean("is_default");
        _isSubCategory = data.getBoolean("is_subcategory");
        // Replaces the empty list made above with the one rebuilt by CardVO.CREATOR.
        _cards = source.createTypedArrayList(CardVO.CREATOR);
        _templates = source.createTypedArrayList(TemplateVO.CREATOR);
    }

    /**
     * Adds the card to the internal cards collection
     * @param card  the card to add
     */
    public void addCard(CardVO card)
    {
        // Null cards are dropped; duplicates are kept.
        if (card != null)
            _cards.add(card);
    }

    /**
     * Adds the template to the internal templates collection
     * @param template  the template to add
     */
    public void addTemplates(TemplateVO template)
    {
        if (template != null)
            _templates.add(template);
    }

    /**
     * Returns the cards collection
     * @return  the internal cards collection
     */
    public ArrayList<CardVO> getCards()
    {
        return _cards;
    }

    @Override
    public ArrayList<ICard> getCardsWithTemplates()
    {
        // Builds a new list on each call, so the order is random per call and the stored lists are
        // not changed.
        ArrayList<ICard> allItems = new ArrayList<>();
        ArrayList<CardVO> currentCards = _cards;
        ArrayList<TemplateVO> currentTemplates = _templates;

        allItems.addAll(currentCards);

        // the first template goes somewhere among the first four items
        int maxPosition = Math.min(allItems.size(), 4);
        // Example: with 10 cards maxPosition is 4, so the first template lands at index 0 to 3.
        // With no cards maxPosition is 0, so it lands at 0.
        int randomPosition = (int) Math.floor(Math.random() * maxPosition);

        TemplateVO element;
        for (int i = 0; i < currentTemplates.size(); i++)
        {
            element = currentTemplates.get(i);
            allItems.add(randomPosition, element);
            // The next template's index comes from the list size after this insertion. With 10
            // cards and one template already in, the next lands at 0 to 10. floor(random * size)
            // is always below size, so no template is ever appended at the very end.
            randomPosition = (int) Math.floor(Math.random() * allItems.size());
        }
        return allItems;
    }

    public int getId()
    {
        return _id;
    }

    public String getImage()
    {
        return _image;
    }

    public String getName()
    {
        return _name;
    }

    @Override
    public ArrayList<TemplateVO> getTemplates()
    {
        return _templates;
    }

    public boolean isDefault()
    {
        return _isDefault;
    }

    public boolean isSubCategory()
    {
        return _isSubCategory;
    }

    public void setDefault(boolean isDefault)
    {
        _isDefault = isDefault;
    }

    public void setId(int id)
    {
        _id = id;
    }

    public void setImage(String image)
    {
        _image = image;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public void setSubCategory(boolean value)
    {
        _isSubCategory = value;
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        Bundle data = new Bundle();
        data.putBoolean("is_default", _isDefault);
        data.putBoolean("is_subcategory", _isSubCategory);

        // The int and strings go first, then the flags Bundle, then both typed lists; the Parcel
        // constructor must read them in this order.
        dest.writeInt(_id);
        dest.writeString(_name);
        dest.writeString(_image);
        dest.writeBundle(data);

        dest.writeTypedList(_cards);

        dest.writeTypedList(_templates);
    }

    public String getBigImage()
    {
        return _bigImage;
    }

    public void setBigImage(String bigImage)
    {
        _bigImage = bigImage;
    }

    public boolean isExpanded()
    {
        return _isExpanded;
    }

    public int getExpandedHeight()
    {
        return _expandedHeight;
    }

    public int getCollapsedHeight()
    {
        return _collapsedHeight;
    }

    public void setCollapsedHeight(int collapsedHeight)
    {
        _collapsedHeight = collapsedHeight;
    }

    /**
     * Remembers the height the opened row was measured at (ExpandingLayout reports it).
     */
    @Override
    public void onSizeChanged(int h)
    {
        // Until the row reports a height, getExpandedHeight returns -1.
        _expandedHeight = h;
    }

    /**
     * Required field to create array from Parcelable
     */
    public static final Parcelable.Creator<CategoryVO> CREATOR = new Parcelable.Creator<CategoryVO>()
    {
        public CategoryVO createFromParcel(Parcel in)
        {
            return new CategoryVO(in);
        }

        public CategoryVO[] newArray(int size)
        {
            return new CategoryVO[size];
        }
    };

}
