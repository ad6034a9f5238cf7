/*
 * Bundles a Typeface with numeric adjustments used alongside it (a resize multiplier, a
 * line-spacing multiplier, padding and an extra per-line amount) as a plain mutable holder with a
 * getter and setter per field.
 */
package com.ixvelix.bday.vos;

import android.graphics.Typeface;

public class TypefaceVO
{
    /**
     * Stays null until setTypeface is called; the unset float and int fields start at 0 by Java
     * defaults.
     */
    private Typeface _typeface;
    private float _resizeMultiplier;
    private float _lineSpacingMultiplier;
    private int _padding = 0;
    private int _extraAddToLine;

    public int getExtraAddToLine()
    {
        return _extraAddToLine;
    }

    public float getLineSpacingMultiplier()
    {
        return _lineSpacingMultiplier;
    }

    public int getPadding()
    {
        return _padding;
    }

    public float getResizeMultiplier()
    {
        return _resizeMultiplier;
    }

    public Typeface getTypeface()
    {
        return _typeface;
    }

    public void setExtraAddToLine(int value)
    {
        _extraAddToLine = value;
    }

    public void setLineSpacingMultiplier(float value)
    {
        _lineSpacingMultiplier = value;
    }

    public void setPadding(int value)
    {
        _padding = value;
    }

    public void setResizeMultiplier(float value)
    {
        _resizeMultiplier = value;
    }

    public void setTypeface(Typeface typeface)
    {
        _typeface = typeface;
    }
}
