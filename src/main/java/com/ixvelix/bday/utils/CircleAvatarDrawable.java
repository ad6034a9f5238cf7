/*
 * Draws a bitmap clipped to a circle by painting a circle with a clamped BitmapShader, which
 * leaves the corners transparent. One constructor uses the bitmap as given; the other first crops
 * it with BitmapProcessingUtil.cropPhoto and scales it to a requested size. The circle is inset by
 * AppSettings.AVATAR_BORDER, and the intrinsic size is the size of the final bitmap.
 */
package com.ixvelix.bday.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.ixvelix.bday.AppSettings;

public class CircleAvatarDrawable extends Drawable {
    private final Paint _bitmapPaint;

    private final int _bitmapWidth;
    private final int _bitmapHeight;

    public CircleAvatarDrawable(Bitmap bitmap) {
        _bitmapPaint = new Paint();

        _bitmapPaint.setAntiAlias(true);
        _bitmapPaint.setDither(true);
        _bitmapPaint.setFilterBitmap(true);
        _bitmapPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        _bitmapWidth = bitmap.getWidth();
        _bitmapHeight = bitmap.getHeight();
    }

    public CircleAvatarDrawable(Bitmap bitmap, int width, int height) {
        _bitmapPaint = new Paint();
        _bitmapPaint.setAntiAlias(true);
        _bitmapPaint.setDither(true);
        _bitmapPaint.setFilterBitmap(true);

        // Scales without filtering. If this yields a new bitmap, the caller's bitmap is recycled,
        // so the caller must not draw that bitmap afterwards.
        Bitmap bmp = Bitmap.createScaledBitmap(BitmapProcessingUtil.cropPhoto(bitmap), width, height, false);

        if (bmp != bitmap) {
            bitmap.recycle();
            bitmap = bmp;
        }

        _bitmapPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        _bitmapWidth = bitmap.getWidth();
        _bitmapHeight = bitmap.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        // The circle sits at the top-left of the bitmap. For 100×80 the radius is 40 and the
        // center is (40, 40), so the rightmost 20 pixels are never drawn.
        float radius = ((float) Math.min(_bitmapWidth, _bitmapHeight)) / 2f;

        canvas.drawCircle(radius, radius, radius - AppSettings.AVATAR_BORDER, _bitmapPaint);
    }

    @Override
    public int getIntrinsicHeight() {
        return _bitmapHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return _bitmapWidth;
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the pixels outside the circle are transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {

        // Invalidates only when the alpha actually changes.
        if (this._bitmapPaint.getAlpha() != alpha) {
            this._bitmapPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }


    @Override
    public void setColorFilter(ColorFilter color) {
        this._bitmapPaint.setColorFilter(color);
    }

    @Override
    public void setDither(boolean dither) {
        this._bitmapPaint.setDither(dither);
        invalidateSelf();
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        this._bitmapPaint.setFilterBitmap(filter);
        invalidateSelf();
    }

}
