/*
 * Shows up to three nearest events in a header slot and two bottom slots. With no birthday today,
 * the first event fills the header, the next two fill the bottom slots, and the flipper is hidden.
 * With a birthday today, the header is hidden, the first two events fill the bottom slots, and the
 * flipper stays visible. Both cases use the same container layout.
 */
package com.ixvelix.bday.widgets;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.ixvelix.bday.R;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.utils.DateFormatterUtil;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.BirthdayVO;

import java.util.List;

public class BirthdayWidget4x2 extends BaseWidget {

	/**
	 * Number of nearest events requested: one header and two bottom slots.
	 */
	private static final int MAX_VISIBLE_FRIENDS = 3;

	@Override
	public int getCommonLayout() {
		return R.layout.layout_container_widget_4x2;
	}

	@Override
	public int getNoContentLayout() {
		return R.layout.layout_no_content_4x2_widget;
	}

	/**
	 * Fills two slots from list[startIdx] and list[startIdx+1], as far as the list holds items.
	 */
	private void initBottomItems(Context ctx, int appWidgetId, List<BirthdayVO> list, RemoteViews views, int startIdx) {
		// E.g. two events with startIdx 1: slot 1 gets list[1], then the check below finds 2 <= 2
		// and returns, leaving slot 2 as the layout has it.
		if (list.size() <= startIdx) return;
		BirthdayVO item1 = list.get(0 + startIdx);
		views.setTextViewText(R.id.txt_name1, item1.getName());
		views.setTextViewText(R.id.txt_when1, Utils.getBirthdayFieldText(ctx, item1));
		// Set after the when text is built, so that text still sees the original year.
		item1.setYear(1);
		views.setTextViewText(R.id.txt_date1, DateFormatterUtil.formatDate(item1));
		// 213 is tvdpi, where pictures load on a background thread.
		int densityDpi = ctx.getResources().getDisplayMetrics().densityDpi;
		if (densityDpi == 213)
			Utils.loadUserPicIntoWidgetBackgroundThread(ctx, item1, views, R.id.img_icon1);
		else
			Utils.loadUserPicIntoWidgetMainThread(ctx, appWidgetId, item1, views, R.id.img_icon1);

		if (list.size() <= 1 + startIdx) return;
		BirthdayVO item2 = list.get(1 + startIdx);
		views.setTextViewText(R.id.txt_name2, item2.getName());
		views.setTextViewText(R.id.txt_when2, Utils.getBirthdayFieldText(ctx, item2));
		item2.setYear(1);
		views.setTextViewText(R.id.txt_date2, DateFormatterUtil.formatDate(item2));
		if (densityDpi == 213)
			Utils.loadUserPicIntoWidgetBackgroundThread(ctx, item2, views, R.id.img_icon2);
		else
			Utils.loadUserPicIntoWidgetMainThread(ctx, appWidgetId, item2, views, R.id.img_icon2);
	}

	@Override
	public void commonInitialize(RemoteViews views, Context ctx, int appWidgetId) {
		List<BirthdayVO> list = FriendsListManager.getInstance().getNearestEvents(MAX_VISIBLE_FRIENDS);

		// An empty list leaves the layout and flipper as inflated.
		if (list.size() > 0) {
			views.setViewVisibility(R.id.widget_elements_flipper, View.GONE);

			BirthdayVO item = list.get(0);
			views.setTextViewText(R.id.txt_name, item.getName());
			views.setTextViewText(R.id.txt_when, Utils.getBirthdayFieldText(ctx, item));
			item.setYear(1);
			views.setTextViewText(R.id.txt_date, DateFormatterUtil.formatDate(item));
			int densityDpi = ctx.getResources().getDisplayMetrics().densityDpi;
			if (densityDpi == 213)
				Utils.loadUserPicIntoWidgetBackgroundThread(ctx, item, views);
			else
				Utils.loadUserPicIntoWidgetMainThread(ctx, appWidgetId, item, views);

			// Starts at 1 because list[0] went to the header.
			initBottomItems(ctx, appWidgetId, list, views, 1);
		}
	}

	@Override
	public void bdayInitialize(RemoteViews views, int appWidgetId, Context ctx) {
		// With the header hidden, the first two events fill the bottom slots.
		views.setViewVisibility(R.id.header_item, View.GONE);

		List<BirthdayVO> list = FriendsListManager.getInstance().getNearestEvents(MAX_VISIBLE_FRIENDS);

		if (list.size() > 0) {
			initBottomItems(ctx, appWidgetId, list, views, 0);
		}
	}

	@Override
	public int getBdayLayout() {
		return R.layout.layout_container_widget_4x2;
	}

	@Override
	public int getBitmapWidth() {
		return R.dimen.bg_width_4x2;
	}

	@Override
	public int getBitmapHeight() {
		return R.dimen.bg_height_4x2;
	}

	@Override
	public Class<?> getWidgetClass() {
		return BirthdayWidget4x2.class;
	}

	@Override
	public String getWidgetClassId() {
		return "4x2";
	}

	@Override
	public int getWidgetLayout() {
		return R.layout.layout_content_4x2_bday;
	}

}
