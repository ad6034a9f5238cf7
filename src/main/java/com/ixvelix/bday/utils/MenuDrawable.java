/*
 * Draws a menu icon from a drawable resource, optionally with a round counter badge showing the
 * current value. setImageResource and setValue store state and call invalidateSelf. Each draw then
 * decodes the resource afresh and paints the icon and badge from that state. Resources are held
 * weakly, so draw paints nothing once they have been collected.
 */
package com.ixvelix.bday.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.ixvelix.bday.R;

import java.lang.ref.WeakReference;

/**
 * Класс, управляющий рисованием иконки со значком-счётчиком
 * 
 */

public class MenuDrawable extends Drawable {
	
    private WeakReference<Resources> _resourcesRef;
    private int				_currentResource	= R.drawable.ic_crosspromo;
    private String			_value				= "";
    
	public MenuDrawable(Resources resources) {
		_resourcesRef = new WeakReference<Resources>(resources);		
	}

	@Override
	public void draw(Canvas canvas) {
		
		if (_resourcesRef == null || _resourcesRef.get() == null) {
			return;
		}
		
		// нарисовать сам значек в соответствии с ресурсом
		
		Paint strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		
		Resources resources = _resourcesRef.get();
		
		Bitmap icon = BitmapFactory.decodeResource(resources, _currentResource);
		
		int radius		= (int) resources.getDimension(R.dimen.badge_radius);
		// The icon's top is placed half its height above the canvas origin, so a 48 px icon is
		// drawn from y = -24 to 24.
		int iconHeight  = -icon.getHeight() / 2;

		canvas.drawBitmap(icon, 0, iconHeight, strokePaint);

		// значек со счётчиком рисуем только при непустом и ненулевом значении
		
		if (_value.length() != 0 && !_value.equals("0")) {

			// Both an empty value and the string 0 hide the badge, leaving only the icon.
			float leftColonMargin	= resources.getDimension(R.dimen.card_border) * 2;
			int bottomRowMargin	= radius / 2;
			int leftTextMargin	= radius / 4;
			
			strokePaint.setStrokeWidth(leftColonMargin);
			strokePaint.setColor(Color.parseColor("#00C0E0"));
			strokePaint.setStyle(Paint.Style.FILL);
			
			// The badge centre sits a quarter radius right of the icon's right edge and half a
			// radius below its top. With radius 20 and a 48 px icon that is (53, -14). The circle
			// is filled first, then outlined in white with a stroke twice card_border wide.
			canvas.drawCircle(leftTextMargin + icon.getWidth(), iconHeight + bottomRowMargin, radius, strokePaint);

			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setColor(Color.WHITE);
			
			canvas.drawCircle(leftTextMargin + icon.getWidth(), iconHeight + bottomRowMargin, radius, strokePaint);
			
			strokePaint.setFakeBoldText(false);
			strokePaint.setStrokeWidth(resources.getDimension(R.dimen.card_border) * 0.6f);
			strokePaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

			strokePaint.setTextSize(resources.getDimension(R.dimen.badge_crosspromo_size));

			Rect rect = new Rect();

			// Measuring the text lets it be centred on the badge. x moves left by half the text
			// width, and the baseline drops by half the text height below the circle centre.
			strokePaint.getTextBounds(_value, 0, _value.length(), rect);
			int bottomTextMargin = rect.height() / 2;
			
			canvas.drawText(_value, leftTextMargin + icon.getWidth() - rect.width() / 2, iconHeight + bottomRowMargin + bottomTextMargin, strokePaint);
		}
	}

	public int getCurrentResource() {
		return _currentResource;
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		// The alpha value is ignored; only a redraw is requested.
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// The colour filter is ignored; only a redraw is requested.
		invalidateSelf();
	}

	public void setImageResource(int aResourceId) {
		_currentResource = aResourceId;
		invalidateSelf();
	}

	public void setValue(String aValue) {
		_value = aValue;
		invalidateSelf();
	}
}
