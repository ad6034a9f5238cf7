/*
 * Describes a card template: its title, image and preview file names, paid, VIP and purchased
 * flags, the card and pack it belongs to, and the layout of two overlay areas, text and sign. Each
 * area has position, size, stroke, alignment, length, colors and typefaces. Image and preview URLs
 * are built from the images server base plus a tpls/ folder. Colors arrive as strings and are
 * stored as parsed ints, and alignment strings become Layout.Alignment values when read.
 * Parcelling packs the fields into one Bundle by key, read back by the Parcel constructor that
 * CREATOR calls.
 */
package com.ixvelix.bday.vos;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;

import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.interfaces.ICard;

import java.util.ArrayList;

public class TemplateVO implements ICard {

    private long _id;
    private String _title;
    private String _url;
    /**
     * _preview and _cardPackId are not put in the Bundle, so a copy made through CREATOR has a
     * null preview and pack id 0.
     */
    private String _preview;
    private int _isPaid;
    private boolean _isPurchased = false;
    private int _isVip;
    /**
     * Layout of the text area; the _sign* fields below hold the same set for the sign area.
     */
    private int _textX;
    private int _textY;
    private int _textStrokeWidth;
    private String _textStrokeColor;
    private String _textAlign;
    private int _textWidth;
    private int _textHeight;
    private int _textSize;
    private int _textLength;
    private int _signX;
    private int _signY;
    private int _signStrokeWidth;
    private String _signStrokeColor;
    private String _signAlign;
    private int _signWidth;
    private int _signHeight;
    private int _signLength;
    private int _signSize;


    /**
     * Colors are held as packed ARGB ints from Color.parseColor and typefaces as names. All four
     * lists start empty and are filled by the add* methods.
     */
    private ArrayList<Integer> _textColors = new ArrayList<Integer>();
    private ArrayList<String> _textTypefaces = new ArrayList<String>();
    private ArrayList<Integer> _signColors = new ArrayList<Integer>();
    private ArrayList<String> _signTypefaces = new ArrayList<String>();
    private int _cardPackId;
    private long _cardId;

    public static final Parcelable.Creator<TemplateVO> CREATOR = new Parcelable.Creator<TemplateVO>() {
        public TemplateVO createFromParcel(Parcel in) {
            return new TemplateVO(in);
        }

        public TemplateVO[] newArray(int size) {
            return new TemplateVO[size];
        }
    };

    public TemplateVO() {

    }

    /**
     * Keys must match writeToParcel. Stroke color and align fall back to the empty string when
     * absent, while other missing strings and lists come back as null and replace the empty lists
     * the fields start with.
     */
    public TemplateVO(Parcel in) {
        Bundle data = in.readBundle();
        this._id = data.getLong("id");
        this._title = data.getString("title");
        this._url = data.getString("url");
        this._isVip = data.getInt("is_vip");
        this._isPaid = data.getInt("is_paid");
        this._textColors = data.getIntegerArrayList("text_colors");
        this._isPurchased = data.getBoolean("is_purchased");
        _textX = data.getInt("text_x");
        _textY = data.getInt("text_y");
        _textStrokeWidth = data.getInt("text_stroke_width");
        _textStrokeColor = data.getString("text_stroke_color", "");
        _textAlign = data.getString("text_align", "");
        _textWidth = data.getInt("text_width");
        _textHeight = data.getInt("text_height");
        _textSize = data.getInt("text_size");
        _textLength = data.getInt("text_length");
        _signX = data.getInt("sign_x");
        _signY = data.getInt("sign_y");
        _signStrokeWidth = data.getInt("sign_stroke_width");
        _signStrokeColor = data.getString("sign_stroke_color", "");
        _signAlign = data.getString("sign_align", "");
        _signWidth = data.getInt("sign_width");
        _signHeight = data.getInt("sign_height");
        _signLength = data.getInt("sign_length");
        _signSize = data.getInt("sign_size");
        _signColors = data.getIntegerArrayList("sign_colors");
        _signTypefaces = data.getStringArrayList("sign_fonts");
        _textTypefaces = data.getStringArrayList("text_fonts");
        _cardId = data.getLong("card_id");


    }

    /**
     * Color.parseColor accepts forms like "#RRGGBB" and "#AARRGGBB" and throws
     * IllegalArgumentException on unknown text. "#FF0000" is stored as 0xFFFF0000, opaque red.
     */
    public void addSignColor(String color) {
        int col = Color.parseColor(color);
        _signColors.add(col);
    }

    public void addSignTypeface(String name) {
        _signTypefaces.add(name);
    }

    /**
     * Same parsing and failure rule as addSignColor, but into the text color list.
     */
    public void addTextColor(String color) {
        int col = Color.parseColor(color);
        _textColors.add(col);
    }

    public void addTextTypeface(String name) {
        _textTypefaces.add(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getCardId() {
        return _cardId;
    }

    @Override
    public long getId() {
        return _id;
    }

    @Override
    public String getImage() {
        return (ServerCommunicator.IMAGES_SERVER_URL + "tpls/" + _url);
    }

    @Override
    public String getImageFull() {
        return (ServerCommunicator.IMAGES_SERVER_URL + "tpls/" + _url);
    }

    public int getIsVip() {
        return _isVip;
    }

    @Override
    public String getPreview() {
        return (ServerCommunicator.IMAGES_SERVER_URL + "tpls/" + _preview);
    }

    /**
     * Maps left, center and right to ALIGN_NORMAL, ALIGN_CENTER and ALIGN_OPPOSITE. Null, empty or
     * any other text, including "Left" in different case, falls back to ALIGN_NORMAL.
     * ALIGN_OPPOSITE means right only for left-to-right text.
     */
    public Layout.Alignment getSignAlign() {
        if (_signAlign != null) {
            if (_signAlign.equals("left")) {
                return Layout.Alignment.ALIGN_NORMAL;
            } else if (_signAlign.equals("center")) {
                return Layout.Alignment.ALIGN_CENTER;
            } else if (_signAlign.equals("right")) {
                return Layout.Alignment.ALIGN_OPPOSITE;
            }
        }
        return Layout.Alignment.ALIGN_NORMAL;
    }

    public ArrayList<Integer> getSignColors() {
        return _signColors;
    }

    public int getSignHeight() {
        return _signHeight;
    }

    public int getSignLength() {
        return _signLength;
    }

    public int getSignSize() {
        return _signSize;
    }

    public String getSignStrokeColor() {
        return _signStrokeColor;
    }

    public int getSignStrokeWidth() {
        return _signStrokeWidth;
    }

    /**
     * Returns null rather than an empty list when no typeface was added. When the list is
     * non-empty the live list is returned, so later adds show up in it.
     */
    public ArrayList<String> getSignTypefaces() {
        if (_signTypefaces.size() > 0) {
            return _signTypefaces;
        }
        return null;
    }

    public int getSignWidth() {
        return _signWidth;
    }

    public int getSignX() {
        return _signX;
    }

    public int getSignY() {
        return _signY;
    }

    /**
     * Same mapping and fallback as getSignAlign, applied to _textAlign.
     */
    public Layout.Alignment getTextAlign() {
        if (_textAlign != null) {
            if (_textAlign.equals("left")) {
                return Layout.Alignment.ALIGN_NORMAL;
            } else if (_textAlign.equals("center")) {
                return Layout.Alignment.ALIGN_CENTER;
            } else if (_textAlign.equals("right")) {
                return Layout.Alignment.ALIGN_OPPOSITE;
            }
        }
        return Layout.Alignment.ALIGN_NORMAL;
    }

    public ArrayList<Integer> getTextColors() {
        return _textColors;
    }

    public int getTextHeight() {
        return _textHeight;
    }

    public int getTextLength() {
        return _textLength;
    }

    public int getTextSize() {
        return _textSize;
    }

    public String getTextStrokeColor() {
        return _textStrokeColor;
    }

    public int getTextStrokeWidth() {
        return _textStrokeWidth;
    }

    /**
     * Returns null when empty, as getSignTypefaces does.
     */
    public ArrayList<String> getTextTypefaces() {
        if (_textTypefaces.size() > 0) {
            return _textTypefaces;
        }
        return null;
    }

    public int getTextWidth() {
        return _textWidth;
    }

    public int getTextX() {
        return _textX;
    }

    public int getTextY() {
        return _textY;
    }

    public String getTitle() {
        return _title;
    }

    @Override
    public int getType() {
        return 1;
    }

    public String getUrl() {
        return _url;
    }

    public int get_cardPackId() {
        return _cardPackId;
    }

    @Override
    public int isPaid() {
        return _isPaid;
    }

    @Override
    public boolean isPurchased() {
        return _isPurchased;
    }


    public void setCardId(long cardId) {
        _cardId = cardId;
    }

    public void setCardPackId(int i) {
        _cardPackId = i;
    }

    /**
     * Takes an int, which is widened to the long _id.
     */
    public void setId(int id) {
        _id = id;
    }

    public void setIsPaid(int isPaid) {
        this._isPaid = isPaid;
    }

    public void setIsVip(int isVip) {
        this._isVip = isVip;
    }

    public void setPreview(String p) {
        _preview = p;
    }

    @Override
    public void setPurchased(boolean val) {
        _isPurchased = val;
    }

    public void setSignAlign(String signAlign) {
        _signAlign = signAlign;
    }

    public void setSignHeight(int signHeight) {
        _signHeight = signHeight;
    }

    public void setSignLength(int signLength) {
        _signLength = signLength;
    }

    public void setSignSize(int signSize) {
        _signSize = signSize;
    }

    public void setSignStrokeColor(String signStrokeColor) {
        _signStrokeColor = signStrokeColor;
    }

    public void setSignStrokeWidth(int signStrokeWidth) {
        _signStrokeWidth = signStrokeWidth;
    }

    public void setSignWidth(int signWidth) {
        _signWidth = signWidth;
    }

    public void setSignX(int signX) {
        _signX = signX;
    }

    public void setSignY(int signY) {
        _signY = signY;
    }

    public void setTextAlign(String textAlign) {
        _textAlign = textAlign;
    }

    public void setTextHeight(int textHeight) {
        _textHeight = textHeight;
    }

    public void setTextLength(int textLength) {
        _textLength = textLength;
    }

    public void setTextSize(int textSize) {
        _textSize = textSize;
    }

    public void setTextStrokeColor(String textStrokeColor) {
        _textStrokeColor = textStrokeColor;
    }

    public void setTextStrokeWidth(int textStrokeWidth) {
        _textStrokeWidth = textStrokeWidth;
    }

    public void setTextWidth(int textWidth) {
        _textWidth = textWidth;
    }

    public void setTextX(int textX) {
        _textX = textX;
    }

    public void setTextY(int textY) {
        _textY = textY;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public void setUrl(String url) {
        _url = url;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Bundle data = new Bundle();
        data.putLong("id", this._id);
        data.putString("title", this._title);
        data.putString("url", this._url);
        data.putInt("is_vip", this._isVip);
        data.putInt("is_paid", this._isPaid);
        data.putBoolean("is_purchased", this._isPurchased);
        data.putInt("text_x", _textX);
        data.putInt("text_y", _textY);
        data.putInt("text_stroke_width", _textStrokeWidth);
        data.putString("text_stroke_color", _textStrokeColor);
        data.putString("text_align", _textAlign);
        data.putInt("text_width", _textWidth);
        data.putInt("text_height", _textHeight);
        data.putInt("text_size", _textSize);
        data.putInt("text_length", _textLength);
        data.putInt("sign_x", _signX);
        data.putInt("sign_y", _signY);
        data.putInt("sign_stroke_width", _signStrokeWidth);
        data.putString("sign_stroke_color", _signStrokeColor);
        data.putString("sign_align", _signAlign);
        data.putInt("sign_width", _signWidth);
        data.putInt("sign_height", _signHeight);
        data.putInt("sign_length", _signLength);
        data.putInt("sign_size", _signSize);
        data.putIntegerArrayList("text_colors", _textColors);
        data.putIntegerArrayList("sign_colors", _signColors);
        data.putStringArrayList("sign_fonts", _signTypefaces);
        data.putStringArrayList("text_fonts", _textTypefaces);
        data.putLong("card_id", _cardId);
        out.writeBundle(data);
    }
}
