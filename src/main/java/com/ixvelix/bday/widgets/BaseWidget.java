/*
 * Renders the app's home-screen birthday widgets, with subclasses supplying layout ids, dimension
 * resource ids and the hooks that fill in views. updateWidget is the core path: it loads data if
 * needed, picks the birthday layout when today has events and the common one otherwise, runs the
 * matching hook, draws a rounded background, attaches the click intent, pushes the views and calls
 * afterAllCreation. onEnabled starts a repeating alarm whose broadcast makes onReceive refresh
 * every instance of the concrete class, and onDisabled cancels it.
 */
package com.ixvelix.bday.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.RemoteViews;

import com.ixvelix.bday.BdayApplication;
import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.LaunchActivity;
import com.ixvelix.bday.data.DataInitializer;
import com.ixvelix.bday.exceptions.DataInitializationException;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.services.ViewFlipperWidgetService;
import com.ixvelix.bday.utils.BitmapProcessingUtil;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class BaseWidget extends AppWidgetProvider {

	/**
	 * Action of the broadcast fired when a flipper item is tapped; onReceive answers it by
	 * starting LaunchActivity with the friend and name extras.
	 */
	public final static String BIRTHDAY_CLICK_ACTION = "com.ixvelix.bday.widgets.BIRTHDAY_CLICK_ACTION";

	/**
	 * Action of the alarm broadcast set by forceUpdate; onReceive treats it like the system update
	 * action.
	 */
	private final static String UPDATE_ALL_WIDGETS = "update_all_widgets";
	/**
	 * Static, so one list serves every subclass for the life of the process; after a restart it
	 * starts empty and ids count as new again.
	 */
	private final static List<String> _allWidgetsIds = new ArrayList<String>();

	public abstract int getCommonLayout();

	public abstract int getBdayLayout();

	public abstract int getWidgetLayout();

	public abstract int getNoContentLayout();

	public abstract void commonInitialize(RemoteViews views, Context context, int widgetId);

	public abstract void bdayInitialize(RemoteViews views, int widgetId, Context context);

	/**
	 * Returns a dimension resource id, not pixels; updateWidget resolves it with getDimension.
	 */
	public abstract int getBitmapWidth();

	public abstract int getBitmapHeight();

	/**
	 * Target of the broadcast intents built here, so alarms and item clicks come back to the same
	 * subclass.
	 */
	public abstract Class<?> getWidgetClass();

	public abstract String getWidgetClassId();

	public void afterAllCreation(AppWidgetManager appWidgetManager, int appWidgetId) {

	}

	public void setViewFlipper(RemoteViews views, Context context, int appWidgetId) {
		Intent svcIntent = new Intent(context, ViewFlipperWidgetService.class);
		svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		svcIntent.putExtra("widget_layout", getWidgetLayout());
		// Intent equality ignores extras, so using the intent's own URI as data makes the adapter
		// intent differ per widget id.
		svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
		views.setRemoteAdapter(R.id.widget_elements_flipper, svcIntent);

		Intent clickIntent = new Intent(context.getApplicationContext(), getWidgetClass());
		clickIntent.setAction(BIRTHDAY_CLICK_ACTION);
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		clickIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
		// Request code appWidgetId keeps one PendingIntent per widget, and FLAG_UPDATE_CURRENT
		// refreshes its extras.
		PendingIntent clickPI = PendingIntent.getBroadcast(context, appWidgetId, clickIntent, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Item fill-in intents are merged into this template; onReceive reads friend and name
		// extras that the template itself does not set.
		views.setPendingIntentTemplate(R.id.widget_elements_flipper, clickPI);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		super.onUpdate(context, appWidgetManager, appWidgetIds);

		Calendar calendar = Calendar.getInstance();
		Utils.DAY_OF_YEAR = calendar.get(Calendar.DAY_OF_YEAR);

		String deviceType = (context.getResources().getBoolean(R.bool.isTablet)) ? "Tablet" : "Mobile";

		for (int i = 0; i < appWidgetIds.length; i++) {
			String appWidgetId = Integer.toString(appWidgetIds[i]);
			updateWidget(context, appWidgetManager, appWidgetIds[i]);

			// Only ids not yet seen in this process send a NewInstalls event; widget 42 updated
			// twice sends one.
			int idx = _allWidgetsIds.indexOf(appWidgetId);
			if (idx == -1) {
				_allWidgetsIds.add(appWidgetId);
				Tracker gat = ((BdayApplication) context.getApplicationContext()).getTracker();
				gat.send(new HitBuilders.EventBuilder()
						.setCategory("Widget")
						.setAction("Android-Widget_" + deviceType + "_" + getWidgetClassId() + "_NewInstalls")
						.setLabel(null)
						.build());
			}
		}
	}

	/**
	 * Makes a tap on layout_content open LaunchActivity with the configure action; with flags 0 an
	 * existing PendingIntent for the same widget id is reused with its old extras.
	 */
	public void onClick(Context ctx, int appWidgetId, RemoteViews views, String bdayClassId) {
		Intent launchIntent = new Intent(ctx, LaunchActivity.class);
		launchIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		launchIntent.putExtra("widget_class_index", bdayClassId);

		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, appWidgetId, launchIntent, 0);
		views.setOnClickPendingIntent(R.id.layout_content, pendingIntent);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

		String deviceType = (context.getResources().getBoolean(R.bool.isTablet)) ? "Tablet" : "Mobile";

		for (int i = 0; i < appWidgetIds.length; i++) {
			String appWidgetId = Integer.toString(appWidgetIds[i]);
			// Removing the id lets a later update with that id count as a new install; the Remove
			// event is sent for each id either way.
			_allWidgetsIds.remove(appWidgetId);

			Tracker gat = ((BdayApplication) context.getApplicationContext()).getTracker();
			gat.send(new HitBuilders.EventBuilder()
					.setCategory("Widget")
					.setAction("Android-Widget_" + deviceType + "_" + getWidgetClassId() + "_Remove")
					.setLabel(null)
					.build());
		}
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		Calendar calendar = Calendar.getInstance();
		Utils.DAY_OF_YEAR = calendar.get(Calendar.DAY_OF_YEAR);
		if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) || intent.getAction().equals(UPDATE_ALL_WIDGETS)) {
			// Looks up every instance of the concrete subclass instead of using ids from the
			// intent, which the alarm broadcast does not carry.
			ComponentName thisAppWidget = new ComponentName(ctx.getPackageName(), getClass().getName());

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

			for (int appWidgetId : appWidgetIds)
				updateWidget(ctx, appWidgetManager, appWidgetId);
		}
		if (intent.getAction().equals("com.ixvelix.bday.LAUNCH_ACTIVITY_FROM_WIDGET")) {
			Intent launchIntent = new Intent(ctx, LaunchActivity.class);
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(launchIntent);
		}
		if (intent.getAction().equals(BIRTHDAY_CLICK_ACTION)) {
			Intent launchIntent = new Intent(ctx, LaunchActivity.class);
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launchIntent.putExtra("friend", intent.getLongExtra("friend", -1));
			launchIntent.putExtra("name", intent.getStringExtra("name"));
			ctx.startActivity(launchIntent);
		}

		// Runs after the custom branches and dispatches standard widget actions to onUpdate,
		// onDeleted, onEnabled and onDisabled.
		super.onReceive(ctx, intent);
	}

	@Override
	public void onEnabled(Context ctx) {
		super.onEnabled(ctx);
		// refresh every hour
		forceUpdate(ctx, 3600000);
	}

	@Override
	public void onDisabled(Context ctx) {
		super.onDisabled(ctx);
		// Built like the intent in forceUpdate, with the same component, action and request code
		// 0, so cancel matches that alarm; extras such as was_error are not compared.
		Intent intent = new Intent(ctx, getWidgetClass());
		intent.setAction(UPDATE_ALL_WIDGETS);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	public void updateWidget(Context ctx, AppWidgetManager appWidgetManager, int appWidgetId) {
		// If loading fails the update is skipped and the widget keeps its previous views.
		if (!FriendsListManager.getInstance().isAnyHolidayExists()) {
			try {
				DataInitializer.initializeData(ctx, DataInitializer.getNotificationDataTypes());
			} catch (DataInitializationException ex) {
				Logger.log("updateWidget DataInitializationException", ex);
				return;
			}
		}

		RemoteViews views = null;
		boolean bday = FriendsListManager.getInstance().getTodayEvents().size() != 0;

		if (bday) {
			views = new RemoteViews(ctx.getPackageName(), getBdayLayout());
			setViewFlipper(views, ctx, appWidgetId);
			bdayInitialize(views, appWidgetId, ctx);
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_elements_flipper);
		}
		else {
			views = new RemoteViews(ctx.getPackageName(), getCommonLayout());
			commonInitialize(views, ctx, appWidgetId);
		}

		Resources res = ctx.getResources();
		Bitmap bmpOriginal = BitmapFactory.decodeResource(res, R.drawable.bg_title_pattern);
		int radius = (int) res.getDimension(R.dimen.widget_round);
		int bitmapWidth = (int) res.getDimension(getBitmapWidth());
		// Read after the initialize hook, because a subclass may change the height it returns
		// there, as the 3x3 widget does.
		int bitmapHeight = (int) res.getDimension(getBitmapHeight());

		Bitmap rounded = BitmapProcessingUtil.getRoundedCornerBitmap(bmpOriginal, radius, bitmapWidth, bitmapHeight);

		views.setImageViewBitmap(R.id.img_widget_bg, rounded);

		onClick(ctx, appWidgetId, views, getWidgetClassId());

		try {
			appWidgetManager.updateAppWidget(appWidgetId, views);
		} catch (Exception ex) {
			Logger.log("Failed to update widget", ex);
		}

		afterAllCreation(appWidgetManager, appWidgetId);
	}

	/**
	 * Sets a repeating RTC alarm, which does not wake the device, first firing millis from now;
	 * the matching PendingIntent means a new call replaces the earlier alarm.
	 */
	public void forceUpdate(Context ctx, int millis) {
		Intent intent = new Intent(ctx, getWidgetClass());
		intent.setAction(UPDATE_ALL_WIDGETS);
		intent.putExtra("was_error", false);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);

		AlarmManager manager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		manager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + millis, millis, pendingIntent);
	}
}
