/*
 * Base class for list-row delegates. Each subclass builds its view in getView and reports its view
 * type from getType, and the static factory methods choose the subclass for each kind of value
 * object. The class holds the select event returned by getSelectEvent, the dispatcher set through
 * setDispatcher, and one placeholder drawable that is drawn once and shared by every delegate.
 * markItem and animateBackward are defaults for subclasses to override, and sendAnalyticsAction
 * builds a category, action and label event for a tracker.
 */
package com.ixvelix.bday.adapters.delegates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.utils.Dispatcher;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.CelebrityVO;
import com.ixvelix.bday.vos.HolidayVO;
import com.ixvelix.bday.vos.NativeAdVO;
import com.ixvelix.bday.vos.ReceivedCardVO;
import com.ixvelix.bday.vos.TemplateVO;
import com.ixvelix.bday.vos.TrendingVO;

import analytics.EventBuilder;
import analytics.Tracker;

public abstract class BaseAdapterDelegate {

    /**
     * View-type ids run from 0 to 9, and TYPES_COUNT is one more than the largest.
     */
    public static final int BIRTHDAY_TYPE = 0;
    public static final int HOLIDAY_TYPE = 1;
    public static final int AD_TYPE = 2;
    public static final int KIIP_AD_TYPE = 3;
    public static final int CELEBRITY_TYPE = 4;
    public static final int TRENDING_TYPE = 5;
    public static final int FB_BANNER_TYPE = 6;
    public static final int VIP_BANNER_TYPE = 7;
    public static final int CONTACTS_BANNER_TYPE = 8;
    public static final int ADD_BDAY_BANNER_TYPE = 9;

    public static final int TYPES_COUNT = 10;

    /**
     * Static, so the first ImageView passed to getPlaceholderIcon fixes the placeholder's size for
     * all later callers.
     */
    public static Drawable _placeholderIcon;

    /**
     * Returned by getSelectEvent; subclasses assign it in their constructors.
     */
    public Object _selectEvent;

    public Dispatcher _dispatcher;

    abstract public View getView(Context context, int position, View convertView, ViewGroup parent);

    abstract public int getType();

    public void setDispatcher(Dispatcher pDispatcher) {
        _dispatcher = pDispatcher;
    }

    public Drawable getPlaceholderIcon(ImageView pView) {
        if (_placeholderIcon != null) {
            return _placeholderIcon;
        }

        // Reads the width and height from the layout params in pixels, so both must be fixed
        // sizes; createBitmap rejects the negative MATCH_PARENT and WRAP_CONTENT constants.
        ViewGroup.LayoutParams params = pView.getLayoutParams();
        Bitmap bitmap = Bitmap.createBitmap(params.width, params.height, Bitmap.Config.ARGB_4444);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#ECECEC"));
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        // Centres the circle on the smaller side: for a 96x80 view, xy is 40, so the circle sits
        // at (40, 40) with a radius of 40 minus AVATAR_BORDER.
        float xy = (float) Math.min(params.width, params.height) / 2f;

        canvas.drawCircle(xy, xy, xy - AppSettings.AVATAR_BORDER, paint);

        BitmapDrawable drawable = new BitmapDrawable(pView.getResources(), bitmap);
        // Caches the drawable and returns it in one step.
        return _placeholderIcon = drawable;
    }

    /**
     * Default is false; subclasses may override it.
     */
    public boolean markItem(long id) {
        return false;
    }

    public static BaseAdapterDelegate createBirthdayDelegate(BirthdayVO pVO, Context context){
        // Friend and holiday delegates receive the screen density in dpi, read when the delegate
        // is created.
        final int deviceDPI = context.getResources().getDisplayMetrics().densityDpi;
        return new FriendAdapterDelegate(pVO,deviceDPI);
    }

    public static BaseAdapterDelegate createCardReceivedDelegate(ReceivedCardVO pVO) {
        return new CardReceivedAdapterDelegate(pVO);
    }

    public static BaseAdapterDelegate createCardTemplateDelegate(TemplateVO pVO) {
      return new CardTemplateAdapterDelegate(pVO);
    }

    public static BaseAdapterDelegate createHolidayDelegate(HolidayVO pVO, Context context){
        final int deviceDPI = context.getResources().getDisplayMetrics().densityDpi;
        return new HolidayAdapterDelegate(pVO,deviceDPI);
    }

    public static BaseAdapterDelegate createNativeAdDelegate(NativeAdVO pVO){
        return new AdAdapterDelegate(pVO);
    }

    public static BaseAdapterDelegate createKiipDelegate(){
        return new KiipAdapterDelegate();
    }

    public static BaseAdapterDelegate createCelebrityDelegate(CelebrityVO pVO){
        return new CelebrityAdapterDelegate(pVO);
    }

    public static BaseAdapterDelegate createTrendingDelegate(TrendingVO pVO){
        return new TrendingAdapterDelegate(pVO);
    }

    public static BaseAdapterDelegate createFBBannerDelegate() {
        return new FbBannerAdapterDelegate();
    }

    public static BaseAdapterDelegate createVipBannerDelegate() {
        return new VipBannerAdapterDelegate();
    }

    public static BaseAdapterDelegate createContactsBannerDelegate() {
        return new ContactsBannerAdapterDelegate();
    }

    public static BaseAdapterDelegate createAddBirthdayDelegate(BirthdayVO birthdayVO) {
        return new AddBdayBannerAdapterDelegate(birthdayVO);
    }


    public Object getSelectEvent() {
        return _selectEvent;
    }

    public void animateBackward() {

    }

    /**
     * The keys "&ec", "&ea" and "&el" carry the category, action and label.
     */
    public void sendAnalyticsAction(Tracker tracker, String category, String action, String label) {
        EventBuilder builder = new EventBuilder();
        builder.set("&ec", category);
        builder.set("&ea", action);
        builder.set("&el", label);
        tracker.send(builder.build());
    }
}
