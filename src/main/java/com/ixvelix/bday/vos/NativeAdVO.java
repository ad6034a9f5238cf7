/*
 * Holds one native ad as an ICard item of type 2: title, tag line, call to action, tracking and
 * store links, image URLs and four colors. The card image getters all return the banner URL, and
 * the ad always reports not paid and not purchased. writeToParcel writes nothing and the Parcel
 * constructor reads nothing, so an ad rebuilt through CREATOR has every field at its default.
 */
package com.ixvelix.bday.vos;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixvelix.bday.interfaces.ICard;

public class NativeAdVO implements ICard
{
    private int _id;
    private String _title;
    private String _tagLine;
    private String _callToAction;
    private String _impressionURL;
    private String _bannerURL;
    private String _package;
    private String _trackingLink;
    private String _storeUrl;
    private String _imageUrl;

    /**
     * White until the setters run; a copy rebuilt from a Parcel keeps these defaults.
     */
    private int _bg = Color.WHITE;
    private int _tagLineColor = Color.WHITE;
    private int _textColor = Color.WHITE;
    private int _callToActionColor = Color.WHITE;

    public NativeAdVO()
    {

    }

    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes no fields. The matching constructor below reads none, so the two sides stay in step.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
    }

    public NativeAdVO(Parcel source)
    {

    }

    public String getBannerUrl()
    {
        return _bannerURL;
    }

    public int getBg()
    {
        return _bg;
    }

    public String getCallToAction()
    {
        return _callToAction;
    }

    public int getCallToActionColor()
    {
        return _callToActionColor;
    }

    /**
     * Widens the int id to the long that the ICard getter returns.
     */
    public long getId()
    {
        return _id;
    }

    /**
     * getImage, getImageFull and getPreview all return the banner URL; getImageUrl returns the
     * separate _imageUrl.
     */
    public String getImage()
    {
        return _bannerURL;
    }

    public String getImageFull()
    {
        return _bannerURL;
    }

    public String getImageUrl()
    {
        return _imageUrl;
    }

    public String getImpressionURL()
    {
        return _impressionURL;
    }

    public String getPackage()
    {
        return _package;
    }

    public String getPreview()
    {
        return _bannerURL;
    }

    public String getStoreUrl()
    {
        return _storeUrl;
    }

    public String getTagLine()
    {
        return _tagLine;
    }

    public int getTagLineColor()
    {
        return _tagLineColor;
    }

    public int getTextColor()
    {
        return _textColor;
    }

    public String getTitle()
    {
        return _title;
    }

    public String getTrackingLink()
    {
        return _trackingLink;
    }

    /**
     * 2 sets the ad apart from cards, which return 0 in CardVO.
     */
    public int getType()
    {
        return 2;
    }

    public int isPaid()
    {
        return 0;
    }

    public boolean isPurchased()
    {
        return false;
    }

    public void setBannerUrl(String url)
    {
        _bannerURL = url;
    }

    public void setBg(int bg)
    {
        _bg = bg;
    }

    public void setCallToAction(String label)
    {
        _callToAction = label;
    }

    public void setCallToActionColor(int color)
    {
        _callToActionColor = color;
    }

    public void setId(int id)
    {
        _id = id;
    }

    public void setImageUrl(String url)
    {
        _imageUrl = url;
    }

    public void setImpressionURL(String url)
    {
        _impressionURL = url;
    }

    public void setPackage(String pack)
    {
        _package = pack;
    }

    /**
     * Ignores the value, so isPurchased stays false.
     */
    public void setPurchased(boolean value)
    {
        //nothing to do
    }

    public void setStoreUrl(String url)
    {
        _storeUrl = url;
    }

    public void setTagLine(String label)
    {
        _tagLine = label;
    }

    public void setTagLineColor(int value)
    {
        _tagLineColor = value;
    }

    public void setTextColor(int value)
    {
        _textColor = value;
    }

    public void setTitle(String text)
    {
        _title = text;
    }

    public void setTrackingLink(String link)
    {
        _trackingLink = link;
    }

    /**
     * Required field to create array from Parcelable
     */
    public static final Parcelable.Creator<NativeAdVO> CREATOR = new Parcelable.Creator<NativeAdVO>()
    {
        public NativeAdVO createFromParcel(Parcel in)
        {
            return new NativeAdVO(in);
        }

        public NativeAdVO[] newArray(int size)
        {
            return new NativeAdVO[size];
        }
    };
}
