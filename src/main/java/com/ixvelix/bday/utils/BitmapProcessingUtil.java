/*
 * Builds new ARGB_8888 bitmaps from a source. The public helpers choose a size, corner radius and
 * border, and all of them pass to draw, which paints the source through a scaled BitmapShader into
 * a rounded rectangle and strokes an optional border on top. A circle is just a rounded square
 * whose radius is half its side. The only shared state is a lazily created placeholder, guarded by
 * the class lock.
 */
package com.ixvelix.bday.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Avatar and card bitmap helpers: square crops, rounded corners and circles with a coloured
 * border, and the plain placeholder shown while a card image loads.
 */
public class BitmapProcessingUtil {
    private static final int PLACEHOLDER_COLOR = 0xFFE0E0E0;
    /**
     * One instance is handed to every caller, so drawing on it or recycling it affects all of
     * them.
     */
    private static Bitmap _placeholder;

    /**
     * Centre square of the picture, as wide as its shorter side.
     */
    public static Bitmap cropPhoto(Bitmap src) {
        int size = Math.min(src.getWidth(), src.getHeight());
        // Example: a 300x200 picture gives size 200 and offset (50, 0), which keeps the middle
        // 200x200.
        return Bitmap.createBitmap(src, (src.getWidth() - size) / 2, (src.getHeight() - size) / 2, size, size);
    }

    /**
     * Widget avatars: the centre square in a rounded white frame like the widget's blank avatar.
     */
    public static Bitmap cropPhotoWidget(Bitmap src) {
        Bitmap square = cropPhoto(src);
        // The border is one twenty-fifth of the side and at least 1 px. A 100 px square gets a 4
        // px white border and, from the overload it calls, a 25 px corner radius.
        return getRoundedCornerBitmap(square, Math.max(1, square.getWidth() / 25), Color.WHITE);
    }

    /**
     * Decodes an image (e.g. a contact's photo) from a content uri; throws when it has none.
     */
    public static Bitmap decodeUri(Uri uri, ContentResolver resolver) throws IOException {
        InputStream is = resolver.openInputStream(uri);
        // openInputStream can return null, and this turns that case into the declared exception.
        if (is == null) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            Bitmap bmp = BitmapFactory.decodeStream(is);
            if (bmp == null) {
                throw new IOException("Not an image: " + uri);
            }
            return bmp;
        } finally {
            is.close();
        }
    }

    /**
     * The centre square cut to a circle inside a ring of the given colour (holiday icons).
     */
    public static Bitmap getCircleBitmap(Bitmap src, int color) {
        Bitmap square = cropPhoto(src);
        int size = square.getWidth();
        // A radius of size/2 turns the rounded square into a circle; a 120 px square gets a 6 px
        // ring.
        return draw(square, size, size, size / 2f, Math.max(1, size / 20), color);
    }

    /**
     * Solid light placeholder for card images that are still loading.
     */
    public static synchronized Bitmap getPlaceholder(Context context) {
        if (_placeholder == null) {
            _placeholder = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            _placeholder.eraseColor(PLACEHOLDER_COLOR);
        }
        return _placeholder;
    }

    /**
     * Rounded avatar: round and border are in dp (times scale) and converted with the context's
     * density; the border is drawn in the given colour.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap src, int round, int border, Context context, int color, int scale) {
        // scale multiplies the density. For example, round 8 and border 2 at density 2.0 and scale
        // 1 become a 16 px radius and a 4 px border.
        float density = context.getResources().getDisplayMetrics().density * scale;
        return draw(src, src.getWidth(), src.getHeight(), round * density, border * density, color);
    }

    /**
     * Rounded frame of the given width (px) and colour; the corner radius is a quarter of the
     * shorter side.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap src, int border, int color) {
        // The radius is a quarter of the shorter side, so an 80x60 bitmap gets a 15 px radius.
        return draw(src, src.getWidth(), src.getHeight(), Math.min(src.getWidth(), src.getHeight()) / 4f, border, color);
    }

    /**
     * The picture stretched to width x height (px) with rounded corners and no border (widget
     * backgrounds).
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap src, int radius, int width, int height) {
        // Width and height are clamped to at least 1 because createBitmap rejects zero sizes. A
        // border of 0 makes draw skip the stroke.
        return draw(src, Math.max(1, width), Math.max(1, height), radius, 0, Color.TRANSPARENT);
    }

    private static Bitmap draw(Bitmap src, int width, int height, float radius, float border, int borderColor) {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // The shader is scaled so the whole source fills the output. A 50x50 source drawn at
        // 100x40 is stretched by 2 horizontally and 0.8 vertically.
        matrix.setScale((float) width / src.getWidth(), (float) height / src.getHeight());
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        RectF rect = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rect, radius, radius, paint);

        if (border > 0) {
            Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(border);
            stroke.setColor(borderColor);
            // The stroke is centred on its path, so the rect is inset by half its width.
            rect.inset(border / 2f, border / 2f);
            // The corner radius shrinks by the same half-width so the stroke follows the filled
            // corner. It is floored at 0 for thin corners.
            canvas.drawRoundRect(rect, Math.max(0, radius - border / 2f), Math.max(0, radius - border / 2f), stroke);
        }
        return out;
    }
}
