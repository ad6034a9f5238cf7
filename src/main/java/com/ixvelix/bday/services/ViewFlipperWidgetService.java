package com.ixvelix.bday.services;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.ixvelix.bday.R;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.utils.DateFormatterUtil;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.BirthdayVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Feeds today's birthday events to a collection widget; the image server and widget id are saved
 * on each factory request.
 */
public class ViewFlipperWidgetService extends RemoteViewsService {
    private String _imageServer;
    private int _appWidgetId;

    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {

        PreferencesHelper helper = new PreferencesHelper(getApplicationContext());
        _imageServer = helper.getCdnWebRootFromAppSettings();
        _appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        return (new ViewFlipperWidgetAdapter(intent));
    }

    /**
     * This is the factory that will provide data to the collection widget.
     */
    public class ViewFlipperWidgetAdapter implements RemoteViewsService.RemoteViewsFactory {

        private int widgetLayout;
        private List<BirthdayVO> _data;

        public ViewFlipperWidgetAdapter(Intent intent) {
            // The row layout can be chosen by the caller through the "widget_layout" extra; the
            // 4x1 birthday layout is the default.
            widgetLayout = intent.getIntExtra("widget_layout", R.layout.layout_content_4x1_bday);
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // position will always range from 0 to getCount() - 1.
            // Construct a RemoteViews item based on the app widget item XML file,
            // and set the text based on the position.
            if (_data.size() == 0) {
                return (new RemoteViews(getApplicationContext()
                        .getPackageName(), R.layout.layout_empty));
            }
            BirthdayVO item = FriendsListManager.copyOf(_data.get(position));
            RemoteViews viewContent = new RemoteViews(getApplicationContext()
                    .getPackageName(), widgetLayout);
            // The year is set to 1 on the widget's copy before formatting, so the text is built from
            // that value and not from the stored year.
            item.setYear(1);
            String name = item.getName();
            viewContent.setTextViewText(R.id.txt_name, name);
            viewContent.setTextViewText(R.id.txt_date, DateFormatterUtil.formatDate(item));
            String whenText = Utils.getBirthdayFieldText(getApplicationContext(), item);
            viewContent.setTextViewText(R.id.txt_when, whenText);
            Utils.loadUserPicIntoWidgetBackgroundThread(getApplicationContext(), item, viewContent);

            Intent fillIntent = new Intent();
            fillIntent.setAction("com.ixvelix.bday.widgets.BIRTHDAY_CLICK_ACTION");
            fillIntent.putExtra("friend", item.getOriginId());
            fillIntent.putExtra("name", item.getName());
            // Only extras are filled in here; the widget's pending-intent template supplies the
            // rest of the click intent.
            viewContent.setOnClickFillInIntent(R.id.click_item, fillIntent);

            return viewContent;
        }

        @Override
        public int getCount() {
            return _data.size();
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Returns 0 for an empty list so callers never index into it.
            if (_data.size() == 0)
                return 0;
            return _data.get(position)
                    .getOriginId();
        }

        @Override
        public boolean hasStableIds() {
            // Stable ids depend on getItemId returning the friend's origin id for each row.
            return true;
        }

        public RemoteViews getLoadingView() {
            return null;
        }

        public void onCreate() {
            _data = new ArrayList<>();
        }

        // Called when the backing data is changed
        public void onDataSetChanged() {
            if (_data != null)
                _data.clear();
            Calendar cal = Calendar.getInstance();
            // The shared day of year is refreshed before today's events are read, so a widget
            // updating after midnight moves on to the new day.
            Utils.DAY_OF_YEAR = cal.get(Calendar.DAY_OF_YEAR);
            _data = FriendsListManager.getInstance().getTodayEvents();
        }

        public void onDestroy() {
            // In onDestroy() we clear our list of data.
            _data.clear();
        }
    }
}
