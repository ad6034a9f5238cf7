/*
 * Supplies the RemoteViews rows for a home-screen collection widget that lists friends whose
 * birthday is today. The widget host calls onCreate, then onDataSetChanged, which loads at most
 * five entries from a new DBCommunicator, then getCount and getViewAt for each position. The
 * intent's widget_class extra picks which RemoteViewsCreator builder renders every row.
 */
package com.ixvelix.bday.adapters;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.ixvelix.bday.R;
import com.ixvelix.bday.data.DBCommunicator;
import com.ixvelix.bday.providers.helpers.RemoteViewsCreator;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.BirthdayVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 
 * Adapter to use flipper widget.
 */
@SuppressLint("NewApi")
public class ViewFlipperWidgetAdapter implements RemoteViewsService.RemoteViewsFactory {

	private List<BirthdayVO> data;
	private Context context = null;
	private int widgetID;
	private int classId = -1;

	public ViewFlipperWidgetAdapter(Context context, Intent intent) {
		this.context = context;
		widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// A missing widget_class extra gives -1, which getViewAt sends to its default builder.
		classId = intent.getIntExtra("widget_class", -1);
	}

	@Override
	public void onCreate() {
		data = new ArrayList<BirthdayVO>();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public RemoteViews getLoadingView() {
		return new RemoteViews(context.getPackageName(), R.layout.layout_empty);
	}

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews views = null;
		// A position past the end of the list, for example after a refresh shrank it, gets the
		// empty layout instead of throwing.
		if (position >= data.size()) {
			views = new RemoteViews(context.getPackageName(), R.layout.layout_empty);
		} else {
			// classId 1 and any other unmatched value, including -1, fall to the default 4x1
			// builder, which also receives the arguments 3 and 1.
			switch (classId) {
			case 0:
				views = RemoteViewsCreator.createView4x1BdayAdapter(data.get(position), context, widgetID,
						R.layout.layout_content_4x1, context.getResources().getBoolean(R.bool.isTablet));
				break;
			case 2:
				views = RemoteViewsCreator.createView4x2HeaderBdayAdapter(data.get(position), context, widgetID);
				break;
			case 3:
				views = RemoteViewsCreator.createView3x3BdayAdapter(data.get(position), context, position, widgetID, R.layout.layout_content_3x3_bday);
				break;
			default:
				views = RemoteViewsCreator.createView4x1(data.get(position), context, widgetID, R.layout.layout_content_4x1, 3, 1, context.getResources()
								.getBoolean(R.bool.isTablet));
				break;
			}
		}
		return views;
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
	public void onDataSetChanged() {
		if (data != null) {
			data.clear();
		}
		// Set before the query, so code that reads Utils.DAY_OF_YEAR, such as getTodayHoliday,
		// compares against the current day.
		Utils.DAY_OF_YEAR = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		// A fresh instance is made on each refresh because every DBCommunicator query closes its
		// helper and sets it to null.
		DBCommunicator communicator = new DBCommunicator(context);
		data = communicator.getFriendsWithTodayBirthday();
		if (data != null && data.size() > 5) {
			// subList is a view of the first five elements; eight matches leave five rows.
			data = data.subList(0, 5);
		}
	}

	@Override
	public void onDestroy() {
		data.clear();
	}

}
