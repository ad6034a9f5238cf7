/*
 * Draws a toolbar navigation icon from a drawable resource, with a counter badge that appears only
 * for the cross-promo icon. Where the icon sits depends on which resource is set and on the
 * isTablet resource flag. It is centred vertically in toolbar_height. setImageResource and
 * setValue change state and request a redraw. Each draw decodes the bitmap again from the weakly
 * held Resources and draws nothing after they are collected.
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
 * Класс, управляющий рисованием иконок навигации в Toolbar
 * 
 */

public class NavigationDrawable extends Drawable {
	
    private WeakReference<Resources> _resourcesRef;
    private int				_currentResource	= R.drawable.ic_crosspromo;
    private String			_value				= "";
    
	public NavigationDrawable(Resources resources) {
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
		boolean isTablet = resources.getBoolean(R.bool.isTablet);

		int iconLeft, iconTop;
		
		// Cross-promo and crown icons sit at the left edge on tablets or at
		// navigation_icon_left_margin otherwise. Any other icon is offset by its own width on
		// tablets, or by 1.25 times it otherwise, so a 48 px icon starts at 60.
		if (_currentResource == R.drawable.ic_crosspromo || _currentResource == R.drawable.ic_vip_crown) {
			iconLeft = isTablet ? 0 : (int) resources.getDimension(R.dimen.navigation_icon_left_margin);
		}else{
			iconLeft = isTablet ? icon.getWidth() : (int)((icon.getWidth() * 1.25));
		}
		
		int radius		= (int) resources.getDimension(R.dimen.badge_radius);

		// Half the toolbar height minus half the icon height centres the icon vertically, so a 56
		// px toolbar and a 24 px icon give 16. On tablets the icon is raised a further half badge
		// radius.
		iconTop = (int)(resources.getDimension(R.dimen.toolbar_height) / 2 - icon.getHeight() / 2);
		iconTop -= isTablet ? radius / 2 : 0;
		
		canvas.drawBitmap(icon, iconLeft, iconTop, strokePaint);

		// значек со счётчиком рисуем только для иконки кросс-промо
		
		if (_value.length() != 0 && !_value.equals("0") && (_currentResource == R.drawable.ic_crosspromo)) {

			float leftColonMargin	= resources.getDimension(R.dimen.card_border) * 2;
			int bottomRowMargin	= radius / 2;
			int leftTextMargin	= radius / 4;
			
			strokePaint.setStrokeWidth(leftColonMargin);
			strokePaint.setColor(Color.parseColor("#00C0E0"));
			strokePaint.setStyle(Paint.Style.FILL);
			
			// The badge centre is a quarter radius past the icon's right edge and half a radius
			// below its top. The circle is filled first, then outlined in white with a stroke
			// twice card_border wide.
			canvas.drawCircle(leftTextMargin + iconLeft + icon.getWidth(), iconTop + bottomRowMargin, radius, strokePaint);

			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setColor(Color.WHITE);
			
			canvas.drawCircle(leftTextMargin + iconLeft + icon.getWidth(), iconTop + bottomRowMargin, radius, strokePaint);
			
			strokePaint.setFakeBoldText(false);
			strokePaint.setStrokeWidth(resources.getDimension(R.dimen.card_border) * 0.6f);
			strokePaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

			strokePaint.setTextSize(resources.getDimension(R.dimen.badge_crosspromo_size));

			Rect rect = new Rect();

			// Text is centred on the badge by moving it left half its measured width and dropping
			// the baseline half its height.
			strokePaint.getTextBounds(_value, 0, _value.length(), rect);
			int bottomTextMargin = rect.height() / 2;
			
			canvas.drawText(_value, leftTextMargin + iconLeft + icon.getWidth() - rect.width() / 2, iconTop + bottomRowMargin + bottomTextMargin, strokePaint);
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
