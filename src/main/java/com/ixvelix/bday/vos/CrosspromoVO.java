/*
 * Parses one cross-promotion JSON record into an image URL, a store link, analytics event fields
 * and a background color, and keeps the raw object as well.
 */
package com.ixvelix.bday.vos;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public class CrosspromoVO
{
    private String _imageUrl;
    private String _url;
    private String _category;
    private String _action;
    private String _label;
    private String _value;
    private int _color = Color.WHITE;
    private JSONObject _originalJson;

    /**
     * image, url.google_market, event.category and event.action are required, and each throws
     * JSONException when missing. label and value stay null when absent, and the color stays white
     * when there is no bg_color.
     */
    public CrosspromoVO(JSONObject data) throws JSONException
    {
        _originalJson = data;
        _imageUrl = data.getString("image");
        _url = data.getJSONObject("url").getString("google_market");

        JSONObject jsonEvent = data.getJSONObject("event");
        _category = jsonEvent.getString("category");
        _action = jsonEvent.getString("action");
        if (data.has("bg_color"))
            _color = Color.parseColor(data.getString("bg_color"));

        if (jsonEvent.has("label"))
            _label = jsonEvent.getString("label");
        if (jsonEvent.has("value"))
            _value = jsonEvent.getString("value");
    }

    public String getAction()
    {
        return _action;
    }

    public String getCategory()
    {
        return _category;
    }

    public int getColor()
    {
        return _color;
    }

    public String getImageUrl()
    {
        return _imageUrl;
    }

    public String getLabel()
    {
        return _label;
    }

    public JSONObject getOriginalJson()
    {
        return _originalJson;
    }

    public String getUrl()
    {
        return _url;
    }

    public String getValue()
    {
        return _value;
    }
}
