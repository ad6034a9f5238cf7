/*
 * Asks the user to rate the app, offering rate, remind later and no thanks buttons whose labels
 * and prompts come from string resources with the app name filled in. Each click is mapped by view
 * id to ON_RATE, ON_LATER or ON_NOT_RATE and delivered as a CustomEvent to every listener added
 * with addEventListener. The dialog never dismisses itself on a click, so the listeners decide
 * what happens next.
 */
package com.ixvelix.bday.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixvelix.bday.R;
import com.ixvelix.bday.events.CustomEvent;
import com.ixvelix.bday.interfaces.ISelectListener;

import java.util.ArrayList;
import java.util.List;

public class AppRaterDialog extends DialogFragment {


//~ Instance fields ----------------------------------------------------------------------------------------------------------------------------

/** The listeners. */
private List<ISelectListener> _listeners = new ArrayList<>();


//~ Constructors -------------------------------------------------------------------------------------------------------------------------------

/**
 * Instantiates a new app rater dialog.
 */
public AppRaterDialog() {
	super();
}


//~ Methods ------------------------------------------------------------------------------------------------------------------------------------

/**
 *
 * Fire item select event.
 *
 * @param type the type
 */
private synchronized void fireItemSelectEvent(int type) {
	final CustomEvent event = new CustomEvent(type);
	// Iterates over a copy so a listener may add or remove listeners during dispatch without a
	// ConcurrentModificationException; being synchronized, like add and remove, keeps the list
	// consistent across threads.
	for (ISelectListener listener : new ArrayList<>(_listeners)) {
		listener.handleItemSelectEvent(event);
	}
}

private void setupButton(int id, View parentView, String text) {
	TextView button = (TextView)parentView.findViewById(id);
	button.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// All three buttons share this listener shape: the clicked view's id picks the event
			// code, and an id outside the three cases fires nothing.
			switch (v.getId()) {
			case R.id.btn_dont_remind:
				fireItemSelectEvent(AppRaterDialog.ON_NOT_RATE);
				break;
			case R.id.btn_rate:
				fireItemSelectEvent(AppRaterDialog.ON_RATE);
				break;
			case R.id.btn_remind_later:
				fireItemSelectEvent(AppRaterDialog.ON_LATER);
				break;
			}
		}
	});
	// The label is set here, so the layout's own button text is always replaced.
	button.setText(text);
}

/**
 * Adds the event listener.
 *
 * @param listener the listener
 */
public synchronized void addEventListener(ISelectListener listener) {
	_listeners.add(listener);
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View v = inflater.inflate(R.layout.layout_dialog_rate, container);

	// The same formatted string serves as the headline and as the rate button's label.
	String rateText = getActivity().getString(R.string.rate, getActivity().getString(R.string.app_name));

	TextView txtRate1 = (TextView)v.findViewById(R.id.txt_static_1);
	TextView txtRate2 = (TextView)v.findViewById(R.id.txt_static_2);

	txtRate1.setText(rateText);
	txtRate2.setText(getActivity().getString(R.string.if_you_enjoy_using, getActivity().getString(R.string.app_name)));

	setupButton(R.id.btn_rate, v, rateText);
	setupButton(R.id.btn_remind_later, v, getActivity().getString(R.string.remind_me_later));
	setupButton(R.id.btn_dont_remind, v, getActivity().getString(R.string.no_thanks));

	return v;
}

/**
 * Removes the event listener.
 *
 * @param listener the listener
 */
public synchronized void removeEventListener(ISelectListener listener) {
	_listeners.remove(listener);
}


//~ Static fields/initializers -----------------------------------------------------------------------------------------------------------------

/** The Constant ON_RATE. */
public static final int ON_RATE = 1;

/** The Constant ON_LATER. */
public static final int ON_LATER = 2;

/** The Constant ON_NOT_RATE. */
public static final int ON_NOT_RATE = 3;

}
