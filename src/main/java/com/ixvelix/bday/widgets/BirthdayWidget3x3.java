/*
 * Shows upcoming events as a collection, with R.id.content fed by WidgetCollectionService in both
 * the common and the birthday layout. The two initialize hooks differ only in the background
 * height they record, which BaseWidget reads through getBitmapHeight after the hook has run. Item
 * taps broadcast LAUNCH_ACTIVITY_FROM_WIDGET back to this class, and afterAllCreation asks the
 * collection to reload once the views are pushed.
 */
package com.ixvelix.bday.widgets;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.ixvelix.bday.R;
import com.ixvelix.bday.services.WidgetCollectionService;

@SuppressLint("NewApi")
public class BirthdayWidget3x3 extends BaseWidget {

	private static void initListView(Context ctx, int appWidgetId, RemoteViews views) {
		Intent svcIntent = new Intent(ctx, WidgetCollectionService.class);
		svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Its own URI as data makes the adapter intent unique per widget id.
		svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
		views.setRemoteAdapter(R.id.content, svcIntent);
		// The empty_view child shows whenever the adapter has no items.
		views.setEmptyView(R.id.content, R.id.empty_view);

		Intent clickIntent = new Intent(ctx, BirthdayWidget3x3.class);
		clickIntent.setAction("com.ixvelix.bday.LAUNCH_ACTIVITY_FROM_WIDGET");
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
		// Request code appWidgetId gives each widget its own template.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, appWidgetId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		views.setPendingIntentTemplate(R.id.content, pendingIntent);
	}

	/**
	 * Holds a dimension resource id, not pixels.
	 */
	private int _bgHeight = R.dimen.bg_height_3x3;

	@Override
	public int getCommonLayout() {
		return R.layout.layout_container_widget_3x3;
	}

	@Override
	public int getNoContentLayout() {
		return R.layout.layout_no_content_3x3_widget;
	}

	@Override
	public void commonInitialize(RemoteViews views, Context ctx, int appWidgetId) {
		_bgHeight = R.dimen.bg_height_3x3;
		initListView(ctx, appWidgetId, views);
	}

	@Override
	public void bdayInitialize(RemoteViews views, int appWidgetId, Context ctx) {
		_bgHeight = R.dimen.bg_height_3x3_bday;
		initListView(ctx, appWidgetId, views);
	}

	@Override
	public int getBdayLayout() {
		return R.layout.layout_container_widget_3x3_bday;
	}

	@Override
	public int getBitmapWidth() {
		return R.dimen.bg_width_3x3;
	}

	@Override
	public int getBitmapHeight() {
		return _bgHeight;
	}

	@Override
	public Class<?> getWidgetClass() {
		return BirthdayWidget3x3.class;
	}

	@Override
	public String getWidgetClassId() {
		return "3x3";
	}

	@Override
	public int getWidgetLayout() {
		return R.layout.layout_content_3x3_bday;
	}

	@Override
	public void afterAllCreation(AppWidgetManager appWidgetManager, int appWidgetId) {
		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.content);
	}
}
