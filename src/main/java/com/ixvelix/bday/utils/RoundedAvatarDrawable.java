/*
 * Draws an avatar bitmap as a rounded rectangle with a white frame and a soft shadow, and adds
 * marks for paid items: a yellow frame, then either a stripe bitmap near the corner when
 * purchased, or a translucent white veil with a centered lock when not. onBoundsChange derives the
 * shadow, frame and picture rectangles from the bounds and the shadow size. draw then paints
 * shadow, frame, bitmap and overlays in that order. setPurchased chooses which overlays apply.
 */
package com.ixvelix.bday.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundedAvatarDrawable extends Drawable
{
	private final RectF _whiteRectF   = new RectF();
	private final RectF _shadowRectF  = new RectF();
	private final RectF _bitmapRectF  = new RectF();

	private final       Paint _whitePaint  = new Paint();
	private final       Paint _bitmapPaint = new Paint();
	private final       Paint _shadowPaint;

	private final int   _bitmapWidth;
	private final int   _bitmapHeight;

	/**
	 * The shadow blur radius, reused as the inset from the bounds and added to the intrinsic size.
	 */
	private final float _shadowOffset;

	private boolean _isPurchased = false;
	private boolean _isPaid = false;

	public RoundedAvatarDrawable( Bitmap bitmap, float shadowSize, int shadowColor )
	{
		_whitePaint.setColor( 0xFFFFFFFF );
		_whitePaint.setStyle( Paint.Style.FILL );
		_whitePaint.setDither( true );
		_whitePaint.setAntiAlias( true );

		_bitmapPaint.setAntiAlias( true );
		_bitmapPaint.setDither( true );
		_bitmapPaint.setFilterBitmap( true );

		// Copied before the shader is set, so the shadow paint keeps the antialias, dither and
		// filter flags but not the bitmap.
		_shadowPaint = new Paint( _bitmapPaint );
		BitmapShader shader = new BitmapShader( bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP );
		_bitmapPaint.setShader( shader );

		// A transparent fill means only the shadow layer shows around the shape.
		_shadowPaint.setColor( 0x00000000 );
		_shadowPaint.setShadowLayer( shadowSize, 0, 0, shadowColor );

		_shadowOffset = shadowSize;
		// Adding 0.5 before the int cast rounds to the nearest pixel; a 100 px bitmap with shadow
		// 4.0 gives 104.
		_bitmapWidth = (int) ( bitmap.getWidth() + _shadowOffset + 0.5f );
		_bitmapHeight = (int) ( bitmap.getHeight() + _shadowOffset + 0.5f );
	}


	public void setPurchased( boolean isPurchased, boolean isPaid )
	{
		_isPurchased = isPurchased;
		_isPaid = isPaid;
	}

	@Override
	public void draw(Canvas canvas)
	{
		canvas.drawRoundRect( _shadowRectF, 4 * 7, 4 * 7, _shadowPaint );
		// The color is reset on every draw because the unpurchased branch leaves it translucent.
		if( !_isPaid )
			_whitePaint.setColor( 0xFFFFFFFF );
		else
			_whitePaint.setColor( 0xFFFFFF00 );

		// The frame radius is one more than the picture's 28, so its rounded edge stays outside
		// the picture.
		canvas.drawRoundRect( _whiteRectF, 4 * 7 + 1, 4 * 7 + 1, _whitePaint );
		// The CLAMP shader maps bitmap pixels one to one from the canvas origin, so the rounded
		// rectangle shows the part of the bitmap beneath it.
		canvas.drawRoundRect( _bitmapRectF, 4 * 7, 4 * 7, _bitmapPaint );
		if( _isPaid )
		{
			Paint btmpPaint = new Paint();
			btmpPaint.setAntiAlias( true );
			btmpPaint.setFilterBitmap(true);
			btmpPaint.setDither( true );
			btmpPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
			if( _isPurchased )
			{
				Rect rect = new Rect( 2, 2, BitmapCache.getStripe().getWidth() + 1 * 40, BitmapCache.getStripe().getHeight() );
				canvas.drawBitmap( BitmapCache.getStripe(), 3, 3, btmpPaint);

			}
			else
			{
				_whitePaint.setColor( 0x99FFFFFF );
				canvas.drawRoundRect( _whiteRectF, 4 * 7 + 1, 4 * 7 + 1, _whitePaint );

				Bitmap lockBitmap = BitmapCache.getLock();
				int lockBitmapWidth = lockBitmap.getWidth();
				int lockBitmapHeight = lockBitmap.getHeight();

				// Centered on the intrinsic size, not the bounds: with an intrinsic 104×104 and a
				// 24×24 lock, the lock lands at (40, 40).
				canvas.drawBitmap( lockBitmap, _bitmapWidth / 2 - lockBitmapWidth / 2, _bitmapHeight / 2  - lockBitmapHeight / 2, btmpPaint);

			}

		}
	}

	@Override
	protected void onBoundsChange( Rect bounds )
	{
		super.onBoundsChange( bounds );
		_whiteRectF.set( bounds );
		// Leaves room on every side for the shadow blur.
		_whiteRectF.inset( _shadowOffset, _shadowOffset );

		// The shadow shape is shifted 7 right and 10 down from the frame, so it shows below and to
		// the right.
		_shadowRectF.left   = _whiteRectF.left   + 1 * 7f;
		_shadowRectF.top    = _whiteRectF.top    + 1 * 10f;
		_shadowRectF.right  = _whiteRectF.right;
		_shadowRectF.bottom = _whiteRectF.bottom;

		// The 3 px inset leaves a 3 px frame ring around the picture.
		_bitmapRectF.left   = _whiteRectF.left  + 3;
		_bitmapRectF.top    = _whiteRectF.top    + 3;
		_bitmapRectF.right  = _whiteRectF.right  - 3;
		_bitmapRectF.bottom = _whiteRectF.bottom - 3;
	}

	@Override
	public void setAlpha( int alpha )
	{
		// Alpha applies to the bitmap paint only, and the drawable invalidates only when the value
		// actually changes.
		if( _bitmapPaint.getAlpha() != alpha )
		{
			_bitmapPaint.setAlpha( alpha );
			invalidateSelf();
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
		_bitmapPaint.setColorFilter( cf );
	}

	@Override
	public int getOpacity()
	{
		// The rounded corners and the shadow leave transparent pixels.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicWidth()
	{
		return _bitmapWidth;
	}

	@Override
	public int getIntrinsicHeight()
	{
		return _bitmapHeight;
	}

	public void setAntiAlias(boolean aa)
	{
		_bitmapPaint.setAntiAlias( aa );
		invalidateSelf();
	}

	@Override
	public void setFilterBitmap(boolean filter)
	{
		_bitmapPaint.setFilterBitmap(filter);
		invalidateSelf();
	}

	@Override
	public void setDither(boolean dither)
	{
		_bitmapPaint.setDither(dither);
		invalidateSelf();
	}
}
