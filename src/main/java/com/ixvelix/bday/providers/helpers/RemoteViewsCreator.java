/*
 * Builds RemoteViews for home-screen birthday widgets, drawing each text field as a bitmap and
 * placing it in an ImageView. Each factory looks up the widget's provider info and returns null if
 * none exists. Otherwise it takes a column width and row height from the widget's minimum size and
 * converts sp sizes to pixels. It then calls buildUpdate once each for the name, the "when" text
 * and the date. The static margin is written by each factory before its buildUpdate calls, and
 * buildUpdate reads it to place the baseline, so that assignment must come first. Some factories
 * also set a contact picture or color a divider line from _colors.
 */
package com.ixvelix.bday.providers.helpers;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.ixvelix.bday.R;
import com.ixvelix.bday.utils.BitmapCache;
import com.ixvelix.bday.utils.DateFormatterUtil;
import com.ixvelix.bday.managers.TypefaceManager;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.BirthdayVO;

import java.util.Locale;

public class RemoteViewsCreator {

	/**
	 * Three opaque ARGB colors for the divider view R.id.line, chosen by list position in
	 * createView; positions 0 to 2 get a color and any higher position hides the line instead.
	 */
	private static int[] _colors = { 0xffc22406, 0xff771504, 0xff390702 };
	/**
	 * Pixel gap shared between the factories and buildUpdate: it pads each row's bitmap height and
	 * sets how far the baseline sits above the bottom. Every factory overwrites it before drawing,
	 * with 7 dip in the Adapter variants and 5 dip in the rest, so its value is whatever the last
	 * factory call set.
	 */
	private static int margin = 0;

    /**
     * Builds the large 3x3 row with the today marker shown and the divider always in the first
     * color. The text column is 70% of the minimum width and the height is split into nine rows.
     * Example: minWidth 300 and minHeight 270 give a 210 px column and 30 px rows, so each text
     * bitmap is 30 plus margin pixels tall.
     */
    public static RemoteViews createView3x3BdayAdapter(BirthdayVO vo,
            Context context, int position, int widgetId, int layoutId) {

        RemoteViews rv = null;
        String str = Utils.getBirthdayFieldText(context, vo);
        int gridLine = 9;
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager
                .getAppWidgetInfo(widgetId);
        // getAppWidgetInfo gives null for an id with no bound provider; returning here means
        // callers must cope with a null RemoteViews.
        if (appWidgetInfo == null) {
            return rv;
        }

        int mainMinWidth = appWidgetInfo.minWidth;
        int minWidth = (int) (mainMinWidth * 0.7);
        int minHeight = appWidgetInfo.minHeight;
        int textSize = 32;
        int textWhenSize = 26;
        int textDateSize = 20;

        // Integer division drops the remainder, so a minHeight of 100 gives 11 px rows.
        int rowHeight = minHeight / gridLine;

        rv = new RemoteViews(context.getPackageName(), layoutId);
        int todayVisibility = View.VISIBLE;
        int color = 0xffe35c0b;

        rv.setViewVisibility(R.id.img_today, todayVisibility);

        // Every factory uses typeface 0 from TypefaceManager, read through the app's assets, for
        // all three rows.
        Typeface typeFace = TypefaceManager.getTypeface(context.getAssets(),0).getTypeface();
        Resources r = context.getResources();

        // applyDimension scales the sp value by the display's density and font scale, and the cast
        // truncates; 32 sp at a scale of 1.5 becomes 48 px.
        int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textSize, r.getDisplayMetrics());
        // Must be set before the first buildUpdate call, because buildUpdate reads margin to place
        // the text baseline.
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                7.0f, r.getDisplayMetrics());

        // Name row in a cream color; the bitmap is one grid row plus margin tall.
        Bitmap myBitmap = buildUpdate(typeFace,
                Utils.trimNameOfFriend(vo), minWidth,
                rowHeight + margin, false, sizePx, 0xffffebbf);

        rv.setImageViewBitmap(R.id.txt_name, myBitmap);
        sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textWhenSize, r.getDisplayMetrics());

        myBitmap = buildUpdate(typeFace, str, minWidth,
                rowHeight + margin, false, sizePx, color);

        rv.setImageViewBitmap(R.id.txt_when, myBitmap);

        sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textDateSize, r.getDisplayMetrics());

        // The date string comes from DateFormatterUtil with Locale.US passed rather than the
        // device default.
        myBitmap = buildUpdate(typeFace, DateFormatterUtil.formatDate(vo,
                Locale.US), minWidth, rowHeight + margin, false, sizePx, 0xffe35c0b);

        rv.setImageViewBitmap(R.id.txt_date, myBitmap);

        rv.setInt(R.id.line, "setBackgroundColor", _colors[0]);

        // Pictures are cached under the origin id turned into a string; on a miss the default
        // drawable is decoded from resources again on every call.
        Bitmap bitmap = BitmapCache.getCachedImage(vo.getOriginId() + "");

        if (bitmap != null) {
            rv.setImageViewBitmap(R.id.img_icon, bitmap);
        } else {
            // set default image
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.view_none_user_pic);
            rv.setImageViewBitmap(R.id.img_icon, bitmap);
        }	
        return rv;
    }


    /**
     * Builds the 4x1 row with a contact picture. The text column takes 95% of the minimum width
     * and the height is split into three rows, with the name row one and a half rows tall.
     * Example: minHeight 120 gives 40 px rows, so the name bitmap is 60 plus margin and the other
     * two are 40 plus margin.
     */
    public static RemoteViews createView4x1BdayAdapter(BirthdayVO vo,
            Context context, int widgetId, int layoutId, boolean isWide) {

        RemoteViews rv = null;
        String str = Utils.getBirthdayFieldText(context, vo);
        int gridLine = 3;
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager
                .getAppWidgetInfo(widgetId);
        if (appWidgetInfo == null) {
            return rv;
        }

        int mainMinWidth = appWidgetInfo.minWidth;
        int minWidth = (int) (mainMinWidth * 0.95);
        int minHeight = appWidgetInfo.minHeight;
        // isWide lowers the name size from 30 to 27 sp to leave room across the wider layout.
        int textSize = 30 - (isWide?3:0);
        int textWhenSize = 20;
        int textDateSize = 16;

        int rowHeight = minHeight / gridLine;

        rv = new RemoteViews(context.getPackageName(), layoutId);
        int color = 0xffe35c0b;

        Typeface typeFace = TypefaceManager.getTypeface(context.getAssets(),0).getTypeface();
        Resources r = context.getResources();

        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                7.0f, r.getDisplayMetrics());

        int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            textSize, r.getDisplayMetrics());

        

        // (int) truncates the 1.5 factor, so rowHeight 25 gives a 37 px name row before margin.
        Bitmap myBitmap = buildUpdate(typeFace,
                Utils.trimNameOfFriend(vo), minWidth,
                (int)(rowHeight*1.5) + margin, false, sizePx, 0xffffebbf);

        rv.setImageViewBitmap(R.id.txt_name, myBitmap);
        sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textWhenSize, r.getDisplayMetrics());

        myBitmap = buildUpdate(typeFace, str, minWidth,
                rowHeight + margin, false, sizePx, color);

        rv.setImageViewBitmap(R.id.txt_when, myBitmap);

        sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textDateSize, r.getDisplayMetrics());

        myBitmap = buildUpdate(typeFace, DateFormatterUtil.formatDate(vo,
                Locale.US), minWidth, rowHeight + margin, false, sizePx, color);

        rv.setImageViewBitmap(R.id.txt_date, myBitmap);

        Bitmap bitmap = BitmapCache.getCachedImage(vo.getOriginId() + "");

        if (bitmap != null) {
            rv.setImageViewBitmap(R.id.img_icon, bitmap);
        } else {
            // set default image
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.view_none_user_pic);
            rv.setImageViewBitmap(R.id.img_icon, bitmap);
        }
        return rv;
    }


    /**
     * Same three-row rendering as createView4x1BdayAdapter, but into the fixed 4x2 header layout
     * with larger 35/24/19 sp text. The column is 70% of the minimum width and the height is split
     * into six rows. Example: minHeight 240 gives 40 px rows and a 60 px name bitmap before
     * margin.
     */
    public static RemoteViews createView4x2HeaderBdayAdapter(BirthdayVO vo,
            Context context, int widgetId) {

        RemoteViews rv = null;
        String str = Utils.getBirthdayFieldText(context, vo);
        int gridLine = 6;
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager
                .getAppWidgetInfo(widgetId);
        if (appWidgetInfo == null) {
            return rv;
        }

        int mainMinWidth = appWidgetInfo.minWidth;
        int minWidth = (int) (mainMinWidth * 0.7);
        int minHeight = appWidgetInfo.minHeight;
        int textSize = 35 ;
        int textWhenSize = 24;
        int textDateSize = 19;

        int rowHeight = minHeight / gridLine;

        // The layout is fixed here rather than passed in, unlike most of the other factories.
        rv = new RemoteViews(context.getPackageName(), R.layout.layout_content_4x2_header);
        int color = 0xffe35c0b;

        Typeface typeFace = TypefaceManager.getTypeface(context.getAssets(),0).getTypeface();
        Resources r = context.getResources();

        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                7.0f, r.getDisplayMetrics());

        int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            textSize, r.getDisplayMetrics());

        

        Bitmap myBitmap = buildUpdate(typeFace,
                Utils.trimNameOfFriend(vo), minWidth,
                (int)(rowHeight*1.5) + margin, false, sizePx, 0xffffebbf);

        rv.setImageViewBitmap(R.id.txt_name, myBitmap);
        sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textWhenSize, r.getDisplayMetrics());

        myBitmap = buildUpdate(typeFace, str, minWidth,
                rowHeight + margin, false, sizePx, color);

        rv.setImageViewBitmap(R.id.txt_when, myBitmap);

        sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textDateSize, r.getDisplayMetrics());

        myBitmap = buildUpdate(typeFace, DateFormatterUtil.formatDate(vo,
                Locale.US), minWidth, rowHeight + margin, false, sizePx, color);

        rv.setImageViewBitmap(R.id.txt_date, myBitmap);

        // Same picture lookup as the other Adapter factories: cached bitmap first, default
        // drawable otherwise.
        Bitmap bitmap = BitmapCache.getCachedImage(vo.getOriginId() + "");

        if (bitmap != null) {
            rv.setImageViewBitmap(R.id.img_icon, bitmap);
        } else {
            // set default image
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.view_none_user_pic);
            rv.setImageViewBitmap(R.id.img_icon, bitmap);
        }
        return rv;
    }


    /**
     * General list-row builder behind the 3x3 wrappers. It classifies the entry by its "when"
     * text, sizes rows and text differently for today and for upcoming entries, and colors the
     * divider by position. factor divides every text size: 1.0 keeps 32/26/20 sp and 2.0 would
     * give 16/13/10. No picture is set here.
     */
    public static RemoteViews createView(BirthdayVO vo, Context context,
            int position, int widgetId, int layoutId, double factor) {
        RemoteViews rv = null;
        String str = Utils.getBirthdayFieldText(context, vo);
        // Today is detected by matching the displayed text against the literal "Today!", so this
        // relies on getBirthdayFieldText returning exactly that string.
        boolean isToday = str.equals("Today!");
        int gridLine = 9;
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager
                .getAppWidgetInfo(widgetId);
        if (appWidgetInfo == null) {
            return rv;
        }

        int minWidth = appWidgetInfo.minWidth;
        int minHeight = appWidgetInfo.minHeight;
        // The cast comes after the division, so factor 1.5 gives 21 rather than 21.33.
        int textSize = (int) (32 / factor);
        int textWhenSize = (int) (26 / factor);
        int textDateSize = (int) (20 / factor);

        int rowHeight = minHeight / gridLine;

        rv = new RemoteViews(context.getPackageName(), layoutId);
        int color;
        if (!isToday) {
            // narrower, smaller rows for upcoming birthdays
            minWidth = (int) (minWidth * 0.7);
            // 8 is View.GONE, so the today marker takes no space in upcoming rows; the today
            // branch below passes 0, View.VISIBLE.
            rv.setViewVisibility(R.id.img_today, 8);
            color = 0xffffebbf;

            gridLine = 27;
            // Upcoming rows are two 27ths of the height instead of one ninth; minHeight 270 gives
            // 20 px rows instead of 30. The multiplication runs before the division, so less is
            // lost to rounding.
            rowHeight = minHeight * 2/ gridLine;

            textSize = (int) (22 / factor);
            textWhenSize = (int) (18 / factor);
            textDateSize = (int) (15 / factor);
        } else {
            rv.setViewVisibility(R.id.img_today, 0);
            color = 0xffe35c0b;
        }

        Typeface typeFace = TypefaceManager.getTypeface(context.getAssets(),0).getTypeface();
        Resources r = context.getResources();

        int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textSize, r.getDisplayMetrics());
        // 5 dip here against 7 dip in the Adapter variants; it still has to be set before
        // buildUpdate runs.
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                5.0f, r.getDisplayMetrics());

        Bitmap myBitmap = buildUpdate(typeFace,
                Utils.trimNameOfFriend(vo), minWidth,
                rowHeight + margin, false, sizePx, 0xffffebbf);

        rv.setImageViewBitmap(R.id.txt_name, myBitmap);
        sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textWhenSize, r.getDisplayMetrics());

        // The "when" row uses the state color, orange for today and cream otherwise, while the
        // date row is always orange.
        myBitmap = buildUpdate(typeFace, str, minWidth,
                rowHeight + margin, false, sizePx, color);

        rv.setImageViewBitmap(R.id.txt_when, myBitmap);

        sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textDateSize, r.getDisplayMetrics());

        myBitmap = buildUpdate(typeFace, DateFormatterUtil.formatDate(vo,
                Locale.US), minWidth, rowHeight + margin, false, sizePx, 0xffe35c0b);

        rv.setImageViewBitmap(R.id.txt_date, myBitmap);

        // Positions 0, 1 and 2 pick a divider color; position 3 or more hides the line with
        // INVISIBLE, which keeps its space. A negative position would throw
        // ArrayIndexOutOfBoundsException.
        if (position < _colors.length) {
            rv.setInt(R.id.line, "setBackgroundColor", _colors[position]);
        } else {
            rv.setViewVisibility(R.id.line, View.INVISIBLE);
        }

        return rv;
    }



    /**
     * Builds one cell of a 4x1 widget that shows several entries side by side. verticalDivider
     * splits the width into that many columns and maxItems sets how many rows the height is split
     * into. Both must be non-zero or the integer division throws ArithmeticException. It toggles
     * the today marker from the "Today!" text, but sets no picture or divider.
     */
    public static RemoteViews createView4x1(BirthdayVO vo, Context context,
            int widgetId, int layout, int maxItems, int verticalDivider, boolean wide) {
        RemoteViews rv = null;
        String str = Utils.getBirthdayFieldText(context, vo);
        boolean isToday = str.equals("Today!");
        int gridLine = maxItems;
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager
                .getAppWidgetInfo(widgetId);
        if (appWidgetInfo == null) {
            return rv;
        }

        // The integer division runs before the 0.95 factor: 294 / 2 = 147, times 0.95 = 139.65,
        // truncated to 139.
        int minWidth = (int) (appWidgetInfo.minWidth / verticalDivider * 0.95);
        int minHeight = appWidgetInfo.minHeight;
        int textSize = 30 - (wide?3:0);
        int textWhenSize = 20;
        int textDateSize = 16;

        int rowHeight = minHeight / gridLine;

        rv = new RemoteViews(context.getPackageName(), layout);
        int color;
        if (!isToday) {
            color = 0xffffebbf;
            rv.setViewVisibility(R.id.img_today, 8);
        } else {
            rv.setViewVisibility(R.id.img_today, 0);
            color = 0xffe35c0b;
        }

        Typeface typeFace = TypefaceManager.getTypeface(context.getAssets(),0).getTypeface();
        Resources r = context.getResources();

        // sizePx briefly holds the 5 dip margin in pixels and is then reused for the name size.
        int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                5.0f, r.getDisplayMetrics());
        margin = sizePx;

        sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            textSize, r.getDisplayMetrics());

        // The name row is one and a half rows tall here, like the Adapter layouts, while "when"
        // and date get one row each.
        Bitmap myBitmap = buildUpdate(typeFace,
                Utils.trimNameOfFriend(vo), minWidth,
                (int)(rowHeight*1.5) + margin, false, sizePx, 0xffffebbf);

        rv.setImageViewBitmap(R.id.txt_name, myBitmap);
        sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textWhenSize, r.getDisplayMetrics());

        myBitmap = buildUpdate(typeFace, str, minWidth,
                rowHeight + margin, false, sizePx, color);

        rv.setImageViewBitmap(R.id.txt_when, myBitmap);

        sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textDateSize, r.getDisplayMetrics());

        myBitmap = buildUpdate(typeFace, DateFormatterUtil.formatDate(vo,
                Locale.US), minWidth, rowHeight + margin, false, sizePx, 0xffe35c0b);

        rv.setImageViewBitmap(R.id.txt_date, myBitmap);

        return rv;
    }


    /**
     * Header layout without a picture; the today marker follows the "Today!" text. The column is
     * 80% of the minimum width and the height is split into six rows. Example: minWidth 300 gives
     * a 240 px column.
     */
    public static RemoteViews createView4x2Header(BirthdayVO vo, Context context,
            int widgetId) {
        RemoteViews rv = null;
        String str = Utils.getBirthdayFieldText(context, vo);
        boolean isToday = str.equals("Today!");
        int gridLine = 6;
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager
                .getAppWidgetInfo(widgetId);
        if (appWidgetInfo == null) {
            return rv;
        }

        int minWidth = appWidgetInfo.minWidth;
        int minHeight = appWidgetInfo.minHeight;
        int textSize = (int) (35 );
        int textWhenSize = (int) (24 );
        int textDateSize = (int) (19);

        minWidth = (int) (minWidth * 0.8);

        int rowHeight = minHeight / gridLine;

        rv = new RemoteViews(context.getPackageName(), R.layout.layout_content_4x2_header);
        int color;
        // Only the marker and the "when" color change with the state; text sizes and row heights
        // stay the same for today and upcoming.
        if (!isToday) {
            rv.setViewVisibility(R.id.img_today, 8);
            color = 0xffffebbf;
        } else {
            rv.setViewVisibility(R.id.img_today, 0);
            color = 0xffe35c0b;
        }

        Typeface typeFace = TypefaceManager.getTypeface(context.getAssets(),0).getTypeface();
        Resources r = context.getResources();

        int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                5.0f, r.getDisplayMetrics());
        margin = sizePx;

        sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            textSize, r.getDisplayMetrics());

        Bitmap myBitmap = buildUpdate(typeFace,
                Utils.trimNameOfFriend(vo), minWidth,
                (int)(rowHeight*1.5) + margin, false, sizePx, 0xffffebbf);

        rv.setImageViewBitmap(R.id.txt_name, myBitmap);
        sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textWhenSize, r.getDisplayMetrics());

        myBitmap = buildUpdate(typeFace, str, minWidth,
                rowHeight + margin, false, sizePx, color);

        rv.setImageViewBitmap(R.id.txt_when, myBitmap);

        sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textDateSize, r.getDisplayMetrics());

        myBitmap = buildUpdate(typeFace, DateFormatterUtil.formatDate(vo,
                Locale.US), minWidth, rowHeight + margin, false, sizePx, 0xffe35c0b);

        rv.setImageViewBitmap(R.id.txt_date, myBitmap);

        return rv;
    }


    /**
     * Builds a half-width 4x2 cell: the width is halved, then scaled by 0.8, and the height is
     * split into eight rows. Example: minWidth 250 gives 125 then 100 px, and minHeight 160 gives
     * 20 px rows and a 30 px name bitmap before margin. The "when" text is always cream, and there
     * is no today marker or picture.
     */
    public static RemoteViews createView4x2Small(BirthdayVO vo,
            Context context, int widgetId, int layoutId) {
        RemoteViews rv = null;
        String str = Utils.getBirthdayFieldText(context, vo);
        int gridLine = 8;
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager
                .getAppWidgetInfo(widgetId);
        if (appWidgetInfo == null) {
            return rv;
        }

        int mainMinWidth = appWidgetInfo.minWidth;
        // Halving is integer division before the 0.8 factor, so an odd width of 251 also gives 125
        // and then 100.
        int minWidth = (int) ((mainMinWidth / 2) * 0.8);
        int minHeight = appWidgetInfo.minHeight;
        int textSize = 23 ;
        int textWhenSize = 19;
        int textDateSize = 18;

        

        int rowHeight = minHeight / gridLine;

        rv = new RemoteViews(context.getPackageName(), layoutId);

        Typeface typeFace = TypefaceManager.getTypeface(context.getAssets(),0).getTypeface();
        Resources r = context.getResources();

        int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                5.0f, r.getDisplayMetrics());
        margin = sizePx;

        sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            textSize, r.getDisplayMetrics());

        Bitmap myBitmap = buildUpdate(typeFace,
                Utils.trimNameOfFriend(vo), minWidth,
                (int)(rowHeight*1.5) + margin, false, sizePx, 0xffffebbf);

        rv.setImageViewBitmap(R.id.txt_name, myBitmap);
        sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textWhenSize, r.getDisplayMetrics());

        myBitmap = buildUpdate(typeFace, str, minWidth,
                rowHeight + margin, false, sizePx, 0xffffebbf);

        rv.setImageViewBitmap(R.id.txt_when, myBitmap);

        sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textDateSize, r.getDisplayMetrics());

        myBitmap = buildUpdate(typeFace, DateFormatterUtil.formatDate(vo,
                Locale.US), minWidth, rowHeight + margin, false, sizePx, 0xffe35c0b);

        rv.setImageViewBitmap(R.id.txt_date, myBitmap);

        return rv;
    }

    /**
     * Same as createView4x2Small except the height is split into seven rows, making each row
     * taller; minHeight 168 gives 24 px rows where eight rows would give 21.
     */
    public static RemoteViews createView4x2SmallPortrait(BirthdayVO vo,
            Context context, int widgetId, int layoutId) {
        RemoteViews rv = null;
        String str = Utils.getBirthdayFieldText(context, vo);
        int gridLine = 7;
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager
                .getAppWidgetInfo(widgetId);
        if (appWidgetInfo == null) {
            return rv;
        }

        int mainMinWidth = appWidgetInfo.minWidth;
        int minWidth = (int) ((mainMinWidth / 2) * 0.8);
        int minHeight = appWidgetInfo.minHeight;
        int textSize = 23 ;
        int textWhenSize = 19;
        int textDateSize = 18;

        

        int rowHeight = minHeight / gridLine;

        rv = new RemoteViews(context.getPackageName(), layoutId);

        Typeface typeFace = TypefaceManager.getTypeface(context.getAssets(),0).getTypeface();
        Resources r = context.getResources();

        int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                5.0f, r.getDisplayMetrics());
        margin = sizePx;

        sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            textSize, r.getDisplayMetrics());

        Bitmap myBitmap = buildUpdate(typeFace,
                Utils.trimNameOfFriend(vo), minWidth,
                (int)(rowHeight*1.5) + margin, false, sizePx, 0xffffebbf);

        rv.setImageViewBitmap(R.id.txt_name, myBitmap);
        sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textWhenSize, r.getDisplayMetrics());

        myBitmap = buildUpdate(typeFace, str, minWidth,
                rowHeight + margin, false, sizePx, 0xffffebbf);

        rv.setImageViewBitmap(R.id.txt_when, myBitmap);

        sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textDateSize, r.getDisplayMetrics());

        myBitmap = buildUpdate(typeFace, DateFormatterUtil.formatDate(vo,
                Locale.US), minWidth, rowHeight + margin, false, sizePx, 0xffe35c0b);

        rv.setImageViewBitmap(R.id.txt_date, myBitmap);

        return rv;
    }


    /**
     * Only picks the small no-birthday layout for createView at factor 1.0, passing position
     * through so the divider color follows the list index.
     */
    public static RemoteViews createView3x3NoBdaySmall(BirthdayVO vo,
            Context context, int position, int widgetId) {

        return createView(vo, context, position, widgetId,
                R.layout.layout_content_3x3_nobday_small, 1.0);
    }

    /**
     * Only picks the small birthday layout for createView at factor 1.0, passing position through.
     */
    public static RemoteViews createView3x3BdaySmall(BirthdayVO vo,
            Context context, int position, int widgetId) {

        return createView(vo, context, position, widgetId,
                R.layout.layout_content_3x3_bday_small, 1.0);
    }

    /**
     * Always passes position 0 to createView, so the divider takes the first color and is never
     * hidden.
     */
    public static RemoteViews createView3x3Bday(BirthdayVO vo, Context context,
            int position, int widgetId) {

        return createView(vo, context, 0, widgetId,
                R.layout.layout_content_3x3_bday, 1.0);
    }

    // Renders a single line of text into a bitmap so custom typefaces can be shown in a widget
    protected static Bitmap buildUpdate(Typeface typeface, String time, int minWidth,
            int minHeight, boolean shadow, int textSize, int colorShadow) {

    // createBitmap throws IllegalArgumentException when the width or height is not positive, so a
    // minimum width that scales down to 0 fails here. ARGB_4444 uses 16 bits per pixel, half the
    // memory of ARGB_8888, at lower color precision.
    Bitmap myBitmap = Bitmap.createBitmap(minWidth, minHeight,
            Bitmap.Config.ARGB_4444);
    Canvas myCanvas = new Canvas(myBitmap);
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setSubpixelText(true);
    paint.setTypeface(typeface);
    paint.setStyle(Style.FILL);
    // colorShadow is the fill color of the text itself, not of a shadow; the shadow flag only
    // turns on fake bold, and every caller here passes false.
    paint.setColor(colorShadow);
    paint.setTextSize(textSize);
    paint.setTextAlign(Align.LEFT);
    paint.setFakeBoldText(shadow);

    // The baseline sits half a margin above the bottom, leaving that gap for descenders; minHeight
    // 44 with margin 14 gives y = 37.
    float y = (float)(minHeight - margin *0.5);
    // Drawn 5 px from the left edge without measuring, so text wider than the bitmap is cut off at
    // its right edge.
    myCanvas.drawText(time, 5, y, paint);

    return myBitmap;
}
}
