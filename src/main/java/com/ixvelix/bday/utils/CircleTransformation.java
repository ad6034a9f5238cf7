/*
 * A Picasso transformation that crops the center square of a bitmap and returns a new bitmap with
 * the image drawn as a circle. A full circle in the background color is painted first, and the
 * image circle, inset by AppSettings.AVATAR_BORDER, is drawn on top. This leaves a ring of
 * background color around the image; with the default color 0 the ring is transparent.
 */
package com.ixvelix.bday.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

import com.ixvelix.bday.AppSettings;
import com.squareup.picasso.Transformation;

public class CircleTransformation implements Transformation {

    private static final int BORDER_COLOR = Color.parseColor("#DADADA");

    private int _bgColor = 0;

    public CircleTransformation() {
        super();
    }

    public CircleTransformation(int bgColor) {
        super();
        _bgColor = bgColor;
    }

    @Override
    public String key() {
        return "circle";
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());

        // These offsets center the square: 200×120 gives a size of 120, x of 40 and y of 0.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
        // Picasso requires the source to be recycled when a different bitmap is returned. The
        // source is kept if createBitmap returned it unchanged.
        if (squaredBitmap != source) {
            source.recycle();
        }

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Paint pnt = new Paint();
        BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        pnt.setAntiAlias(true);

        float r = size / 2f;

        Paint borderPanit = new Paint();
        borderPanit.setAntiAlias(true);
        borderPanit.setStyle(Paint.Style.FILL);
        borderPanit.setStrokeWidth(0);
        borderPanit.setColor(_bgColor);

        canvas.drawCircle(r, r, r, borderPanit);

        pnt.setShader(shader);
        canvas.drawCircle(r, r, r - AppSettings.AVATAR_BORDER, pnt);

        // The square copy is no longer needed once it has been drawn into the output bitmap.
        squaredBitmap.recycle();

        return bitmap;
    }
}
