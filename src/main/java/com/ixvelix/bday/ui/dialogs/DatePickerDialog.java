/*
 * Picks a day and month, with an optional year, and reports it as a "MM / DD" or "MM / DD / YYYY"
 * string to listeners added with addEventListener. State lives in mSelectedDay, zero-based
 * mSelectedMonth and mSelectedYear, where 0 means no year; newInstance seeds them through the
 * arguments, and onSaveInstanceState keeps them across recreation. Tapping the day, month or year
 * label shows the matching grid or list; picking a month or year refills the day grid from getDays
 * and resets the day to 1 when it no longer fits. OK formats the selection with getFormatedDate,
 * fires it, then dismisses.
 */
package com.ixvelix.bday.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixvelix.bday.R;
import com.ixvelix.bday.events.CustomEvent;
import com.ixvelix.bday.interfaces.ISelectListener;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class DatePickerDialog extends DialogFragment {


//~ Instance fields ----------------------------------------------------------------------------------------------------------------------------

/** The listeners. */
private List<ISelectListener> _listeners = new ArrayList<>();

/** The selected day. */
public int mSelectedDay = 0;

/** The selected month. */
public int mSelectedMonth = 0;

/** The selected year. */
public int mSelectedYear = 0;


//~ Constructors -------------------------------------------------------------------------------------------------------------------------------

/**
 * Instantiates a new date picker dialog.
 */
public DatePickerDialog() {
	super();
}


//~ Methods ------------------------------------------------------------------------------------------------------------------------------------

/**
 * Fire item select event.
 *
 * @param date the date
 */
private synchronized void fireItemSelectEvent(String date) {
	final CustomEvent event = new CustomEvent(date);

	for (ISelectListener listener : _listeners) {
		listener.handleItemSelectEvent(event);
	}
}

private String getFormatedDate() {
	// The zero-based month is shown one-based and both parts are padded to two digits: month 2,
	// day 5, year 0 give "03 / 05"; a non-zero year is appended as a four-digit third part.
	// newInstance(String) parses this same shape back.
	String result = mSelectedYear == 0
	? String.format("%02d / %02d", (mSelectedMonth + 1), mSelectedDay) : String.format("%02d / %02d / %04d", (mSelectedMonth + 1), mSelectedDay, mSelectedYear);
	return result;
}

/**
 * New instance.
 *
 * @return the date picker dialog
 */
public static DatePickerDialog newInstance() {
	// The year stays 0, so a fresh picker starts on today's day and month with no year.
	final Calendar cal = Calendar.getInstance();

	int month = cal.get(Calendar.MONTH);
	int day = cal.get(Calendar.DAY_OF_MONTH);

	final DatePickerDialog dialog = new DatePickerDialog();
	final Bundle args = new Bundle();
	args.putInt("year", 0);
	args.putInt("month", month);
	args.putInt("day", day);
	dialog.setArguments(args);
	return dialog;
}

/**
 * New instance.
 *
 * @param date the date
 * @return the date picker dialog
 */
public static DatePickerDialog newInstance(String date) {
	int year = 0;
	int month = 0;
	int day = 0;

	// Splits on the exact " / " separator that getFormatedDate writes: "03 / 05" gives month 2,
	// day 5, year 0. An empty string splits into one empty element and falls through to today's
	// date; non-numeric parts throw NumberFormatException.
	String[] dateArr = date.split(" / ");

	if (dateArr.length == 3) {
		month = Integer.valueOf(dateArr[0]) - 1;

		day = Integer.valueOf(dateArr[1]);
		year = Integer.valueOf(dateArr[2]);
	} else if ((dateArr.length == 2) && (!dateArr[0].equals(""))) {
		month = Integer.valueOf(dateArr[0]) - 1;
		day = Integer.valueOf(dateArr[1]);
	} else {
		final Calendar cal = Calendar.getInstance();
		month = cal.get(Calendar.MONTH);
		day = cal.get(Calendar.DAY_OF_MONTH);
	}

	final DatePickerDialog dialog = new DatePickerDialog();
	final Bundle args = new Bundle();
	args.putInt("year", year);
	args.putInt("month", month);
	args.putInt("day", day);
	dialog.setArguments(args);
	return dialog;
}

/**
 * Adds the event listener.
 *
 * @param listener the listener
 */
public synchronized void addEventListener(ISelectListener listener) {
	_listeners.add(listener);
}

/**
 * Gets the days.
 *
 * @param month the month
 * @return the days
 */
public ArrayList<Integer> getDays(int month) {
	ArrayList<Integer> days = new ArrayList<>();

	// February defaults to 29 days so the 29th stays selectable when no year is set; a known year
	// narrows it below.
	int[] monthsLength = new int[] { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	if (mSelectedYear != 0) {
		// Gregorian rule: divisible by 400, or by 4 but not by 100, so 2000 keeps 29 days and 1900
		// gets 28.
		if ((mSelectedYear % 400 == 0) || ((mSelectedYear % 4 == 0) && !(mSelectedYear % 100 == 0))) {
			monthsLength[1] = 29;
		} else {
			monthsLength[1] = 28;
		}
	}

	// month must lie in 0 to 11, or the array index throws.
	int monthLength = monthsLength[month];
	for (int i = 1; i <= monthLength; i++) {
		days.add(i);
	}
	return days;
}

/**
 * Gets the months.
 *
 * @return the months
 */
public ArrayList<String> getMonths() {
	ArrayList<String> months = new ArrayList<>();
	DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
	String[] monthNames = dfs.getShortMonths();
	for (int i = 0; i < monthNames.length; i++) {
		// DateFormatSymbols returns thirteen short month names, the last one empty for the
		// Gregorian calendar; dropping empty names keeps list positions equal to the month indexes
		// 0 to 11.
		if (monthNames[i].length() > 0) {
			months.add(monthNames[i]);
		}
	}
	return months;
}

public int getYearPositionInList(int yearValue) {
	String requredValue = String.valueOf(yearValue);
	ArrayList<String> yearsList = getYears();
	// Falls back to 0, the position of the no-year entry, when the year is not listed, for example
	// one before 1900.
	int searchedValue = 0;
	for (int i = 0; i < yearsList.size(); i++) {
		String value = yearsList.get(i);
		if (requredValue.equals(value)) {
			searchedValue = i;
			break;
		}
	}

	return searchedValue;
}

/**
 * Gets the years.
 *
 * @return the years
 */
public ArrayList<String> getYears() {
	int currentYear = Calendar.getInstance().get(Calendar.YEAR);
	ArrayList<String> years = new ArrayList<>();

	// Position 0 is the no-year marker; position k, for k of 1 or more, holds the current year
	// minus k plus 1, descending to 1900.
	years.add(YEAR_NONE_VALUE);
	for (int i = currentYear; i >= 1900; i--) {
		years.add(String.valueOf(i));
	}

	return years;
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View v = inflater.inflate(R.layout.layout_dialog_date_picker, container);

	final TextView day = (TextView)v.findViewById(R.id.date_picker_day);
	final TextView month = (TextView)v.findViewById(R.id.date_picker_month);
	final TextView year = (TextView)v.findViewById(R.id.date_picker_year);

	// On recreation the date is read back from the saved instance state.
	if (savedInstanceState == null) {
		// First creation: the date comes only from the arguments set by newInstance.
		mSelectedDay = getArguments().getInt("day");
		mSelectedMonth = getArguments().getInt("month");
		mSelectedYear = getArguments().getInt("year");

		day.setText(String.valueOf(mSelectedDay));
		month.setText(getMonths().get(mSelectedMonth));
		year.setText(mSelectedYear != 0 ? String.valueOf(mSelectedYear) : YEAR_NONE_VALUE);
	} else {
		// Each key missing from the saved state falls back to its argument.
		mSelectedDay = savedInstanceState.getInt("day", getArguments().getInt("day"));
		mSelectedMonth = savedInstanceState.getInt("month", getArguments().getInt("month"));
		mSelectedYear = savedInstanceState.getInt("year", getArguments().getInt("year"));

		day.setText(String.valueOf(mSelectedDay));
		month.setText(getMonths().get(mSelectedMonth));
		year.setText(mSelectedYear != 0 ? String.valueOf(mSelectedYear) : YEAR_NONE_VALUE);
	}

	final GridView daysGrid = (GridView)v.findViewById(R.id.date_picker_daysgrid);
	final ListView monthsList = (ListView)v.findViewById(R.id.date_picker_monthslist);
	final ListView yearsList = (ListView)v.findViewById(R.id.date_picker_yearslist);

	// The month and year handlers clear and refill this adapter in place rather than replacing it.
	final ArrayAdapter<Integer> daysAdapter = new ArrayAdapter<>(getActivity(), R.layout.layout_dialog_date_picker_grid_item, getDays(mSelectedMonth));
	daysGrid.setAdapter(daysAdapter);
	daysGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Recomputed from mSelectedMonth, which matches the adapter's contents because
				// both handlers refill it after changing the month or year.
				mSelectedDay = getDays(mSelectedMonth).get(position);
				day.setText(Integer.toString(mSelectedDay));
			}
	});

	final ArrayAdapter<String> monthsAdapter =
		new ArrayAdapter<>(getActivity(), R.layout.layout_dialog_date_picker_list_item, getMonths());
	monthsList.setAdapter(monthsAdapter);
	monthsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mSelectedMonth = position;
				month.setText(getMonths().get(position));
				ArrayList<Integer> daysList = getDays(mSelectedMonth);
				daysAdapter.clear();
				daysAdapter.addAll(daysList);
				// A day past the new month's end resets to 1 rather than to the last day: with day
				// 31 selected, picking a 30-day month sets the day to 1.
				if (mSelectedDay > daysList.get(daysList.size() - 1)) {
					mSelectedDay = 1;
					day.setText("1");
				}
			}
	});

	final ArrayAdapter<String> yearsAdapter =
		new ArrayAdapter<>(getActivity(), R.layout.layout_dialog_date_picker_list_item, getYears());
	yearsList.setAdapter(yearsAdapter);
	yearsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The no-year marker maps back to 0; any other entry is parsed as the year.
				mSelectedYear = getYears().get(position).equals(YEAR_NONE_VALUE) ? 0 : Integer.parseInt(getYears().get(position));
				year.setText(getYears().get(position));
				ArrayList<Integer> daysList = getDays(mSelectedMonth);
				daysAdapter.clear();
				daysAdapter.addAll(daysList);
				// With day 29 in month index 1 selected, picking a non-leap year shortens the
				// month to 28 days and resets the day to 1.
				if (mSelectedDay > daysList.get(daysList.size() - 1)) {
					mSelectedDay = 1;
					day.setText("1");
				}
			}
	});

	day.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				daysGrid.setVisibility(View.VISIBLE);
				monthsList.setVisibility(View.GONE);
				yearsList.setVisibility(View.GONE);
			}
	});
	month.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				daysGrid.setVisibility(View.GONE);
				// Scrolls the list to the current month before showing it.
				monthsList.setSelection(mSelectedMonth);
				monthsList.setVisibility(View.VISIBLE);
				yearsList.setVisibility(View.GONE);
			}
	});
	year.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				daysGrid.setVisibility(View.GONE);
				monthsList.setVisibility(View.GONE);
				// With no year set, the list is shown without repositioning.
				if (mSelectedYear != 0) {
					yearsList.setSelection(getYearPositionInList(mSelectedYear));
				}

				yearsList.setVisibility(View.VISIBLE);
			}
	});

	((TextView)v.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Listeners receive the formatted string before the dialog is dismissed.
				fireItemSelectEvent(getFormatedDate());
				dismiss();
			}
	});
	((TextView)v.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
	});

	return v;
}

@Override
public void onSaveInstanceState(Bundle outState) {
	// Saved under the same keys as the arguments; onCreateView reads them back, with the arguments
	// as fallback.
	super.onSaveInstanceState(outState);
	outState.putInt("day", mSelectedDay);
	outState.putInt("month", mSelectedMonth);
	outState.putInt("year", mSelectedYear);
}


//~ Static fields/initializers -----------------------------------------------------------------------------------------------------------------

public static final String YEAR_NONE_VALUE = "- - - -";
}
