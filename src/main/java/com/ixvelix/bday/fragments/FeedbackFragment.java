/*
 * Shows a feedback form whose send button is enabled only while the trimmed message has at least
 * ten characters and is not one run of word characters around a cluster of punctuation. On send,
 * it hides the keyboard, disables the button, fires event 0 to the registered listeners, and posts
 * the message with a device summary through ServerCommunicator. The reply is then handled on the
 * UI thread: event 8 is fired, and either an error toast or a confirmation dialog is shown before
 * the button is re-enabled. clear() detaches the click handler and nulls the views, which the
 * reply handler checks for.
 */
package com.ixvelix.bday.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.BdayApplication;
import com.ixvelix.bday.R;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.events.CustomEvent;
import com.ixvelix.bday.ui.dialogs.DismissableDialog;
import com.ixvelix.bday.managers.TypefaceManager;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends Fragment
{
	/**
	 * Every method that reads or changes this list is synchronized on the fragment, so
	 * registration from another thread cannot interleave with notification.
	 */
	private List<ILoadListener> _listeners = new ArrayList<ILoadListener>();
	private TextView _txtMessage;
	private TextView _txtInfo;
	private EditText _editMessage;
	private Button _btnSend;

	public static FeedbackFragment newInstance()
	{
		return new FeedbackFragment();
	}

	/**
	 * Reports a screen view under the fixed name below and records the same name in AppSettings.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Send a screen view when the Fragment is displayed to the user.
		Tracker t = ((BdayApplication) getActivity().getApplication()).getTracker(BdayApplication.TrackerName.APP_TRACKER);

		// Set screen name.
		String screen = "Bug Report";
		t.setScreenName(screen);

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());

		AppSettings.getInstance().setLastScreenName(screen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The container is not used as the inflation root. It is passed to init, and its context
		// is later used to hide the keyboard, load strings and post the reply handling to the UI
		// thread.
		View view = inflater.inflate(R.layout.layout_fragment_feedback, null);
		init(view, container);
		return view;
	}

	/**
	 * Remove all listeners
	 */
	private synchronized void removeEventListeners()
	{
		_listeners.clear();
	}

	/**
	 * Dispose all variables of Fragment to null
	 */
	public void clear()
	{
		removeEventListeners();

		// A server reply arriving after this sees _btnSend as null and returns before touching any
		// view.
		if (_btnSend != null)
			_btnSend.setOnClickListener(null);

		_txtMessage = null;
		_txtInfo = null;
		_editMessage = null;
		_btnSend = null;
	}

	/**
	 * Add listener to Fragment
	 */
	public synchronized void addEventListener(ILoadListener listener)
	{
		_listeners.add(listener);
	}

	/**
	 * Remove listener from Fragment
	 */
	public synchronized void removeEventListener(ILoadListener listener)
	{
		_listeners.remove(listener);
	}

	/**
	 * Notify all listeners with the given event
	 */
	private synchronized void fireItemSelectEvent(Object eventType)
	{
		// Each listener gets a new CustomEvent wrapping the code. The codes used here are 0 when
		// sending starts and 8 when a reply has been handled. Listeners run in registration order
		// while the lock is held.
		CustomEvent event = new CustomEvent(eventType);
		Iterator<ILoadListener> i = _listeners.iterator();

		while (i.hasNext())
		{
			i.next().onLoadComplete(event);
		}
	}

	/**
	 * Initialize fragment UI
	 */
	private void init(View view, View container)
	{
		_txtMessage = (TextView) view.findViewById(R.id.txt_static1);
		_txtInfo = (TextView) view.findViewById(R.id.txt_static);
		_editMessage = (EditText) view.findViewById(R.id.edit_message);
		_btnSend = (Button) view.findViewById(R.id.btn_send);

		// The button starts disabled, and only the text watcher below enables it, so an empty form
		// cannot be sent.
		_btnSend.setEnabled(false);

		_editMessage.setMovementMethod(new ScrollingMovementMethod());
		_editMessage.setVerticalScrollBarEnabled(true);

		initListeners(container);
		updateTextFieldsLanguage(container);
	}

	/**
	 * Attach listeners to the send button and the message field.
	 */
	private void initListeners(final View view)
	{
		_btnSend.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// This checks the untrimmed length, while the watcher checks the trimmed text. A
				// message under ten characters shows the R.string.message text as a toast and
				// resets the pressed look without sending.
				if (_editMessage.getText().toString().length() < 10)
				{
					Toast.makeText(getActivity(), getString(R.string.message), Toast.LENGTH_LONG).show();

					_btnSend.setPressed(false);
					_btnSend.invalidate();
				}
				else
				{
					final String msg = _editMessage.getText().toString().trim();
					InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_editMessage.getWindowToken(), 0);
					// Disabling the button before the request stops a second tap from posting the
					// message twice. It is re-enabled only in the reply handler.
					_btnSend.setEnabled(false);
					fireItemSelectEvent(0);

					// Builds a summary such as "Maker M1,SDK version 30,Display density 420 app
					// version 1.2". There is no comma before the app version, and that part is
					// left out if the package lookup fails.
					StringBuilder deviceInfo = new StringBuilder();
					deviceInfo.append(getDeviceName());
					deviceInfo.append(",");
					deviceInfo.append("SDK version ");
					deviceInfo.append(Build.VERSION.SDK_INT);
					DisplayMetrics metrics = _btnSend.getResources().getDisplayMetrics();
					deviceInfo.append(",");
					deviceInfo.append("Display density ");
					deviceInfo.append(metrics.densityDpi);

					try
					{
						String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
						deviceInfo.append(" app version " + version);
					} catch (PackageManager.NameNotFoundException e)
					{
						Logger.log("Error to initialize application version", e);
					}

					ServerCommunicator.postFeedback(msg, deviceInfo.toString(), new ILoadListener()
					{

						@Override
						public void onLoadComplete(Object eventType)
						{
							// A null reply skips all handling, so event 8 is not fired and the
							// button stays disabled.
							if (eventType != null)
							{
								boolean wasError = false;

								try
								{
									// The reply counts as failed when it has a non-null errorCode
									// or cannot be parsed as a JSON object. The finally block
									// reports either outcome on the UI thread.
									JSONObject json = new JSONObject(eventType.toString());

									if (!json.isNull("errorCode"))
									{
										wasError = true;
									}
								}
								catch (JSONException e)
								{
									Logger.log("Problem in post feedback to server", e);

									wasError = true;
								} finally
								{
									final boolean finalWasError = wasError;
									// The container's context is cast to Activity so the view
									// updates below run on the main thread.
									Activity activity = (Activity) view.getContext();
									activity.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											fireItemSelectEvent(8);

											// The user may have left the screen, or clear() run, before the reply.
											if (getView() == null || _btnSend == null)
												return;

											if (finalWasError)
											{
												String error = view.getContext().getString(R.string.sent_report_error);
												Toast.makeText(view.getContext(), error, Toast.LENGTH_LONG).show();
											}
											else
											{
												// On success, a DismissableDialog is shown as a
												// child of this fragment and the field is cleared.
												// Clearing makes the watcher disable the button just
												// before it is re-enabled below.
												DismissableDialog dlg = new DismissableDialog();
												dlg.setStyle(DialogFragment.STYLE_NORMAL, R.style.SimpleDialogTheme);
												dlg.show(getChildFragmentManager(), "feedback_dialog");
												// if no error
												_editMessage.setText("");
											}

											_btnSend.setEnabled(true);
											_btnSend.setPressed(false);
											_btnSend.invalidate();
										}
									});
								}

							}

						}
					}, ((BdayApplication) getActivity().getApplication()).getTracker(BdayApplication.TrackerName.APP_TRACKER));
				}

			}
		});

		_editMessage.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

				String trim = s.toString().trim();
				// For example, "hello!!world" (12 characters) matches the pattern as a whole and
				// keeps the button disabled. "hello world" does not match, because a space is not
				// a word character, so it enables the button.
				if (trim.length() >= 10 && !trim.matches("[\\w]*[!@#$%^&*(),.?]{2,}+[\\w]*"))
				{

					_btnSend.setEnabled(true);
				}
				else
				{

					_btnSend.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}

		});
	}

	private String getDeviceName()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The check is case-sensitive. Manufacturer "maker" with model "maker M1" gives "Maker
		// M1", and with model "M1" it also gives "Maker M1".
		if (model.startsWith(manufacturer))
		{
			return capitalize(model);
		}

		return capitalize(manufacturer) + " " + model;
	}

	/**
	 * Update all text fields with specific language
	 */
	private void updateTextFieldsLanguage(View view)
	{
		_txtInfo.setText(view.getContext().getString(R.string.your_feedback_is_important_to_us_and_we_use_it_to_improve_this_application_every_day_please_let_us_know_how_can_we_improve_it));
		_btnSend.setText(view.getContext().getString(R.string.send_feedback));
		_txtMessage.setText(view.getContext().getString(R.string.message));
		TypefaceManager.setupTypeface(_btnSend, 0, _btnSend.getText().toString());
		TypefaceManager.setupTypeface(_txtInfo, 0, _txtInfo.getText().toString());
		TypefaceManager.setupTypeface(_txtMessage, 0, _txtMessage.getText().toString());
		TypefaceManager.setupTypeface(_editMessage, 0, _btnSend.getText().toString());
	}

	private String capitalize(String s)
	{
		// Null or empty input gives an empty string. Otherwise only the first character is
		// upper-cased, and a string that already starts upper-case is returned unchanged.
		if (s == null || s.length() == 0)
		{
			return "";
		}
		char first = s.charAt(0);
		return Character.isUpperCase(first) ? s : Character.toUpperCase(first) + s.substring(1);
	}

}
