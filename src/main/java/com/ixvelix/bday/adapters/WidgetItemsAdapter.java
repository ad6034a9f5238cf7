/*
 * Supplies the rows of a home-screen app widget's collection view. onCreate starts with an empty
 * list, onDataSetChanged refills it from the friends-list manager, and getCount and getViewAt read
 * that list to build one RemoteViews row per event. Without contacts permission the rows come from
 * the nearest holidays, otherwise from the nearest events, and one extra row is requested when
 * nothing happens today. Each row opens LaunchActivity when tapped.
 */
package com.ixvelix.bday.adapters;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.LaunchActivity;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.utils.DateFormatterUtil;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.BirthdayVO;

import java.util.ArrayList;
import java.util.List;

public class WidgetItemsAdapter implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Base row count: onDataSetChanged requests 3 rows, or 4 when the list of today's events is
     * empty.
     */
    private static final int MAX_FRIENDS_IN_LIST = 3;
    private List<BirthdayVO> _data;
    /**
     * Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id.
     */
    private int _appWidgetId;
    private Context context;
    private String _imageServer;

    public WidgetItemsAdapter(Context pContext, Intent pIntent) {
        PreferencesHelper mPref = new PreferencesHelper(pContext);
        _imageServer = mPref.getCdnWebRootFromAppSettings();
        _appWidgetId = pIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        context = pContext;
    }

    @Override
    public int getCount() {
        return _data.size();
    }

    @Override
    public long getItemId(int position) {
        // The row position is the id, so an id stays stable only while the list keeps its order.
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        return new RemoteViews(context.getPackageName(), R.layout.layout_empty);
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // A position beyond the current list size gets the empty loading layout instead of
        // reaching _data.get.
        if (position >= getCount()) {
            return getLoadingView();
        }
        final BirthdayVO vo = _data.get(position);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_content_3x3_common);

        remoteViews.setTextViewText(R.id.txt_name, vo.getName());
        remoteViews.setTextViewText(R.id.txt_when, Utils.getBirthdayFieldText(context, vo));
        // Sets year 1 on the widget's copy before formatting the date, so the displayed date
        // ignores the real year.
        vo.setYear(1);
        remoteViews.setTextViewText(R.id.txt_date, DateFormatterUtil.formatDate(vo));
        Utils.loadUserPicIntoWidgetBackgroundThread(context, vo, remoteViews);


        // Hides the separator only on the last row: with 4 rows, only position 3 has no line.
        if (position == getCount()-1) {
            remoteViews.setViewVisibility(R.id.line, View.INVISIBLE);
        }

        // The fill-in intent carries no extras; it is merged with the widget's pending intent
        // template, so a tap on any row opens LaunchActivity.
        Intent fillInIntent = new Intent(context, LaunchActivity.class);
        remoteViews.setOnClickFillInIntent(R.id.widget_item, fillInIntent);

        return remoteViews;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {
        _data = new ArrayList<>();
    }

    @Override
    public void onDataSetChanged() {
        if(_data != null){
            _data.clear();
        }

        // Only the size of this list is used, and an empty list raises the requested count from 3
        // to 4.
        List<BirthdayVO> todayEvents = FriendsListManager.getInstance().getTodayEvents();

        // Without contacts permission only holidays are shown
        if (Utils.isCurrentVersionM() && (!Utils.isCurrentVersionM() || context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)) {
            _data = todayEvents.size() == 0 ? FriendsListManager.getInstance().getNearestHolidays(MAX_FRIENDS_IN_LIST + 1) : FriendsListManager.getInstance().getNearestHolidays(MAX_FRIENDS_IN_LIST);
        } else {
            _data = todayEvents.size() == 0 ? FriendsListManager.getInstance().getNearestEvents(MAX_FRIENDS_IN_LIST + 1): FriendsListManager.getInstance().getNearestEvents(MAX_FRIENDS_IN_LIST);
        }
    }

    @Override
    public void onDestroy() {
        // Empties the list when the host discards the factory; after this, getCount returns 0.
        _data.clear();
    }
}
