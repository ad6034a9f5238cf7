/*
 * Shows a message dialog with an optional title and one or two buttons, configured entirely
 * through the arguments Bundle that the newInstance overloads fill. onCreateView reads that Bundle
 * back: the mode decides whether the cancel button is shown, and any title or button text that was
 * supplied replaces the layout's default. A click fires "onCancel" or "onConfirm" with an empty
 * payload on the dispatcher that getDispatcher returns, then dismisses the dialog.
 */
package com.ixvelix.bday.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixvelix.bday.R;
import com.ixvelix.bday.interfaces.IDispatcher;
import com.ixvelix.bday.utils.Dispatcher;

public class AlertDialog extends DialogFragment {


//~ Instance fields ----------------------------------------------------------------------------------------------------------------------------

private IDispatcher _dispatcher = new Dispatcher();

/**
 * Starts as NORMAL_MODE and is overwritten in onCreateView from the "mode" argument; only OK_MODE
 * changes behaviour.
 */
private int _mode = NORMAL_MODE;


//~ Constructors -------------------------------------------------------------------------------------------------------------------------------

public AlertDialog() {
	super();
}


//~ Methods ------------------------------------------------------------------------------------------------------------------------------------

/**
 * Instantiates a new alert dialog.
 *
 * @param message the message
 * @return the alert dialog
 */
public static AlertDialog newInstance(int mode, String message) {
	AlertDialog f = new AlertDialog();

	Bundle args = new Bundle();

	args.putInt("mode", mode);
	// With no title given, the title view keeps whatever text the layout has, because onCreateView
	// sets it only when "title" is non-null.
	args.putString("message", message);
	f.setArguments(args);

	return f;
}

/**
 * Instantiates a new alert dialog.
 *
 * @param title the title
 * @param message the message
 * @return the alert dialog
 */
public static AlertDialog newInstance(int mode, String title, String message) {
	AlertDialog f = new AlertDialog();

	Bundle args = new Bundle();

	args.putInt("mode", mode);
	args.putString("title", title);
	args.putString("message", message);
	f.setArguments(args);

	return f;
}

/**
 * Instantiates a new alert dialog.
 *
 * @param title the title
 * @param message the message
 * @param negativeButtonText the negative button text
 * @return the alert dialog
 */
public static AlertDialog newInstance(int mode, String title, String message, String negativeButtonText) {
	AlertDialog f = new AlertDialog();

	Bundle args = new Bundle();

	args.putInt("mode", mode);
	args.putString("title", title);
	args.putString("message", message);
	// Only the negative text is supplied here, so the confirm button keeps its layout label.
	args.putString("negative_button_text", negativeButtonText);
	f.setArguments(args);

	return f;
}

/**
 * Instantiates a new alert dialog.
 *
 * @param title the title
 * @param message the message
 * @param negativeButtonText the negative button text
 * @param positiveButtonText the positive button text
 * @return the alert dialog
 */
public static AlertDialog newInstance(int mode, String title, String message, String negativeButtonText, String positiveButtonText) {
	AlertDialog f = new AlertDialog();

	final Bundle args = new Bundle();

	args.putInt("mode", mode);
	args.putString("title", title);
	// The literal keys in the other overloads equal these constants, so every overload is read
	// back by the same lookups in onCreateView.
	args.putString(MESSAGE, message);
	args.putString(NEGATIVE_BUTTON_TEXT, negativeButtonText);
	args.putString(POSITIVE_BUTTON_TEXT, positiveButtonText);
	f.setArguments(args);

	return f;
}

/**
 * No "mode" is stored, so Bundle.getInt in onCreateView returns 0, which is NORMAL_MODE and shows
 * both buttons. The argument order differs from the five-argument overload: positive text comes
 * before negative.
 */
public static AlertDialog newInstance(String message, String positiveButtonText, String negativeButtonText) {
	final AlertDialog dialog = new AlertDialog();
	final Bundle args = new Bundle();
	args.putString(MESSAGE, message);
	args.putString(POSITIVE_BUTTON_TEXT, positiveButtonText);
	args.putString(NEGATIVE_BUTTON_TEXT, negativeButtonText);
	dialog.setArguments(args);
	return dialog;
}

/**
 * The dialog's click events are delivered only through this dispatcher.
 */
public IDispatcher getDispatcher() {
	return _dispatcher;
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View v = inflater.inflate(R.layout.layout_dialog_alert, container);

	TextView cancel = (TextView)v.findViewById(R.id.btn_cancel);
	TextView ok = (TextView)v.findViewById(R.id.btn_ok);

	// Arguments are read here before the null check below, so they must already be set, as every
	// newInstance overload does; a missing "mode" key reads as 0.
	_mode = getArguments().getInt("mode");
	// In OK_MODE the cancel button is GONE rather than INVISIBLE, so it takes no space and only
	// the confirm button remains.
	if (_mode == OK_MODE)
		cancel.setVisibility(View.GONE);

	cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The event fires before dismiss(), while the dialog is still attached.
				_dispatcher.fireItemSelectEvent("onCancel", "");
				dismiss();
			}
	});

	ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_dispatcher.fireItemSelectEvent("onConfirm", "");
				dismiss();
			}
	});

	TextView txtTitle = (TextView)v.findViewById(R.id.txt_static);
	TextView txtMessage = (TextView)v.findViewById(R.id.txt_static1);
	
	if (getArguments() != null) {
		// The message is set unconditionally, so a null message leaves the view empty, while the
		// title below is replaced only when one was supplied.
		txtMessage.setText(getArguments().getString(MESSAGE));
		if (getArguments().getString(TITLE) != null)
			txtTitle.setText(getArguments().getString(TITLE));

		// A null button text leaves the layout's default label in place.
		String positiveText = getArguments().getString(POSITIVE_BUTTON_TEXT);
		if (positiveText != null) {
			ok.setText(positiveText);
		}

		String negativeText = getArguments().getString(NEGATIVE_BUTTON_TEXT);
		if (negativeText != null) {
			cancel.setText(negativeText);
		}
	}

	return v;
}


//~ Static fields/initializers -----------------------------------------------------------------------------------------------------------------

public static final int NORMAL_MODE = 0;

public static final int OK_MODE = 1;

private static final String NEGATIVE_BUTTON_TEXT = "negative_button_text";

private static final String POSITIVE_BUTTON_TEXT = "positive_button_text";

private static final String MESSAGE = "message";

private static final String MODE = "mode";

private static final String TITLE = "title";

}
