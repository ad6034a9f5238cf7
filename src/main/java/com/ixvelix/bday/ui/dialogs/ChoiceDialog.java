/*
 * Lets the user pick one of four languages from check boxes that behave like a radio group, and
 * reports the choice through a Dispatcher it wraps. newInstance stores the four display names and
 * the starting index; onCreateView labels the boxes, checks the starting one and records each
 * click in _selectedLanguage. OK fires "onLanguageSelected" with that index and Cancel fires
 * nothing; both dismiss and then remove every listener. The IDispatcher methods forward to the
 * wrapped Dispatcher, so callers register listeners on the dialog itself.
 */
package com.ixvelix.bday.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixvelix.bday.R;
import com.ixvelix.bday.interfaces.IDispatcher;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.utils.Dispatcher;

import java.util.ArrayList;

public class ChoiceDialog extends DialogFragment implements IDispatcher {


//~ Instance fields ----------------------------------------------------------------------------------------------------------------------------

/** The event dispatcher. */
private Dispatcher _dispatcher = new Dispatcher();

/** The selected language: 0 English, 1 Russian, 2 Spanish, 3 Ukrainian. */
private int _selectedLanguage = 0;


//~ Constructors -------------------------------------------------------------------------------------------------------------------------------

/**
 * Instantiates a new choice dialog.
 */
public ChoiceDialog() {
	super();
}


//~ Methods ------------------------------------------------------------------------------------------------------------------------------------

/**
 * New instance.
 *
 * @param languagesNames the languages names
 * @param language the language
 * @return the choice dialog
 */
public static ChoiceDialog newInstance(String[] languagesNames, int language) {
	final ChoiceDialog dialog = new ChoiceDialog();
	final Bundle args = new Bundle();
	// languagesNames needs at least four entries, ordered to match indexes 0 to 3 in onCreateView;
	// a shorter array throws ArrayIndexOutOfBoundsException when the view is built.
	args.putStringArray("languages_names", languagesNames);
	args.putInt("language", language);
	dialog.setArguments(args);
	return dialog;
}

/**
 * Unchecked all fields.
 *
 * @param fields the fields
 * @param checkedViews the checked view
 * @param language the language
 */
private void uncheckedAllFields(ArrayList<CheckedTextView> fields, CheckedTextView checkedViews, int language) {
	// Records the index first, then clears all four boxes and checks only the clicked one, so
	// after any click exactly one box is checked.
	_selectedLanguage = language;

	for (CheckedTextView view : fields) {
		view.setChecked(false);
	}
	checkedViews.setChecked(true);
}

@Override
public void addEventListener(String eventName, ILoadListener listener) {
	_dispatcher.addEventListener(eventName, listener);
}

@Override
public void addEventListener(String eventName, ISelectListener listener) {
	_dispatcher.addEventListener(eventName, listener);
}

@Override
public void fireItemLoadEvent(String eventName, Object obj) {
	_dispatcher.fireItemSelectEvent(eventName, obj);
}

@Override
public void fireItemSelectEvent(String eventName, Object obj) {
	_dispatcher.fireItemSelectEvent(eventName, obj);
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View v = inflater.inflate(R.layout.layout_dialog_choice, container);

	// An index outside 0 to 3 checks no box in the switch below, yet it is still what OK reports
	// unless the user clicks a box.
	_selectedLanguage = getArguments().getInt("language");

	TextView ok = (TextView)v.findViewById(R.id.btn_ok);
	TextView cancel = (TextView)v.findViewById(R.id.btn_cancel);
	CheckedTextView chLocaleRu = (CheckedTextView)v.findViewById(R.id.radio_russian);
	CheckedTextView chLocaleEn = (CheckedTextView)v.findViewById(R.id.radio_english);
	CheckedTextView chLocaleEs = (CheckedTextView)v.findViewById(R.id.radio_spain);
	CheckedTextView chLocaleUa = (CheckedTextView)v.findViewById(R.id.radio_ukrainian);
	String[] languagesNames = getArguments().getStringArray("languages_names");
	chLocaleEn.setText(languagesNames[0]);
	chLocaleRu.setText(languagesNames[1]);
	chLocaleEs.setText(languagesNames[2]);
	chLocaleUa.setText(languagesNames[3]);

	switch (_selectedLanguage) {
	case 0:
		chLocaleEn.setChecked(true);
		break;
	case 1:
		chLocaleRu.setChecked(true);
		break;
	case 2:
		chLocaleEs.setChecked(true);
		break;
	case 3:
		chLocaleUa.setChecked(true);
		break;
	}

	// Captured by each click listener so uncheckedAllFields can clear all four boxes.
	final ArrayList<CheckedTextView> languageViews = new ArrayList<>(4);
	languageViews.add(chLocaleEn);
	languageViews.add(chLocaleRu);
	languageViews.add(chLocaleEs);
	languageViews.add(chLocaleUa);

	chLocaleEn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uncheckedAllFields(languageViews, chLocaleEn, 0);
			}
	});

	chLocaleRu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uncheckedAllFields(languageViews, chLocaleRu, 1);
			}
	});

	chLocaleEs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uncheckedAllFields(languageViews, chLocaleEs, 2);
			}
	});

	chLocaleUa.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uncheckedAllFields(languageViews, chLocaleUa, 3);
			}
	});

	cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is reported; dropping the listeners keeps them from receiving any later
				// event from this instance.
				dismiss();
				_dispatcher.removeAllListeners();
			}
	});

	ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index is sent boxed as an Integer, and listeners are removed only after the
				// event, so they are still registered when it fires.
				dismiss();
				fireItemSelectEvent("onLanguageSelected", _selectedLanguage);
				_dispatcher.removeAllListeners();
			}
	});

	return v;
}

@Override
public void removeAllListeners() {
	_dispatcher.removeAllListeners();
}

@Override
public void removeEventListener(String eventName, ILoadListener listener) {
	_dispatcher.removeEventListener(eventName, listener);
}

@Override
public void removeEventListener(String eventName, ISelectListener listener) {
	_dispatcher.removeEventListener(eventName, listener);
}
}
