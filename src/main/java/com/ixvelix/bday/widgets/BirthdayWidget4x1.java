/*
 * Shows the single nearest event in one row when no birthday is today. On birthday days the same
 * container layout is used, but the content view is hidden and the flipper bound by BaseWidget
 * takes its place; on other days the flipper is hidden instead.
 */
package com.ixvelix.bday.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.ixvelix.bday.R;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.utils.DateFormatterUtil;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.BirthdayVO;

import java.util.List;

@SuppressLint("NewApi")
public class BirthdayWidget4x1 extends BaseWidget {

	@Override
	public int getCommonLayout() {
		return R.layout.layout_container_widget_4x1;
	}

	@Override
	public int getNoContentLayout() {
		return R.layout.layout_no_content_4x1_widget;
	}

	@Override
	public void commonInitialize(RemoteViews views, Context ctx, int appWidgetId) {
		List<BirthdayVO> list = FriendsListManager.getInstance().getNearestEvents(1);
		views.setViewVisibility(R.id.widget_elements_flipper, View.GONE);
		BirthdayVO item = list.get(0);
		views.setTextViewText(R.id.txt_name, item.getName());
		// The when text is built before setYear below changes the item.
		views.setTextViewText(R.id.txt_when, Utils.getBirthdayFieldText(ctx, item));
		// Year is set to 1 on the widget's copy of the event before formatting, so the date is
		// formatted from that value, not the real birth year.
		item.setYear(1);
		views.setTextViewText(R.id.txt_date, DateFormatterUtil.formatDate(item));

		// tvdpi screens load the picture on a background thread
		int densityDpi = ctx.getResources().getDisplayMetrics().densityDpi;
		if (densityDpi == 213)
			Utils.loadUserPicIntoWidgetBackgroundThread(ctx, item, views);
		else
			Utils.loadUserPicIntoWidgetMainThread(ctx, appWidgetId, item, views);

	}

	@Override
	public void bdayInitialize(RemoteViews views, int appWidgetId, Context ctx) {
		// Hides the single-event content so only the flipper shows.
		views.setViewVisibility(R.id.content, View.GONE);
	}

	@Override
	public int getBdayLayout() {
		// Same container as the common layout; the visibility calls in the two hooks tell the
		// states apart.
		return R.layout.layout_container_widget_4x1;
	}

	@Override
	public int getBitmapWidth() {
		return R.dimen.bg_width_4x1;
	}

	@Override
	public int getBitmapHeight() {
		return R.dimen.bg_height_4x1;
	}

	@Override
	public Class<?> getWidgetClass() {
		return BirthdayWidget4x1.class;
	}

	@Override
	public String getWidgetClassId() {
		return "4x1";
	}

	@Override
	public int getWidgetLayout() {
		return R.layout.layout_content_4x1_bday;
	}	
}
