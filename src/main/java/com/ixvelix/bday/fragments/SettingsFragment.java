/*
 * Builds its view in onCreateView. Each init method reads its saved preference into a widget
 * before attaching the listener, so restoring state triggers no save. A language change saves the
 * index, applies it through Utils.changeLanguage and re-reads the visible strings. A reminder
 * change saves the flag, and turning reminders on re-arms the daily alarm. Feedback goes to the
 * server with a device description, and the reply is handled on the UI thread. The hosting
 * activity must be a BaseActivity, because sendFeedback casts to it for the tracker.
 */
package com.ixvelix.bday.fragments;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.BaseActivity;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.utils.Utils;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Settings screen: UI language, daily birthday reminders (on/off and time) and sending feedback.
 * Fires "onUpdateApplicationLanguage" (select event, the language code) after the language
 * changed, "onStartRequest" with 0 when the feedback request starts and 8 when it ends, and
 * "onFeedBackWasSent" when the server took the feedback.
 */
public class SettingsFragment extends DispatcherFragment {
    /**
     * Minimum trimmed length for sending; for example, "  too short  " trims to 9 characters and
     * keeps the button disabled.
     */
    private static final int MIN_FEEDBACK_LENGTH = 10;
    /**
     * Language codes of Utils.changeLanguage, in the order of R.array.settings_languages.
     */
    private static final String[] LANGUAGE_CODES = {"en", "ru", "es", "uk"};

    private Spinner _spinnerLanguage;
    private CompoundButton _switchReminders;
    private TextView _txtReminderTime;
    private EditText _editFeedback;
    private Button _btnSendFeedback;
    /**
     * Index into LANGUAGE_CODES and the spinner; new selections are compared with it, so
     * re-selecting the current language is ignored.
     */
    private int _language;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_fragment_settings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        _spinnerLanguage = (Spinner) root.findViewById(R.id.spinner_language);
        _switchReminders = (CompoundButton) root.findViewById(R.id.switch_reminders);
        _txtReminderTime = (TextView) root.findViewById(R.id.txt_reminder_time);
        _editFeedback = (EditText) root.findViewById(R.id.edit_feedback);
        _btnSendFeedback = (Button) root.findViewById(R.id.btn_send_feedback);

        // The views must be found first; updateTexts comes last so every text is set in the
        // current language.
        initLanguage();
        initReminders();
        initFeedback();
        updateTexts(root);
        return root;
    }

    private void initLanguage() {
        _language = getCurrentLanguage();
        // The array's entries must match LANGUAGE_CODES one to one, or changeLanguage would index
        // past its end.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.settings_languages, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinnerLanguage.setAdapter(adapter);
        // Selected before the listener is attached, so the restored choice equals what _language
        // already holds.
        _spinnerLanguage.setSelection(_language);
        _spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports its first selection on layout; only a real change counts.
                if (position != _language) {
                    changeLanguage(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The saved choice, else the device language when the app has it, else English.
     */
    private int getCurrentLanguage() {
        int saved = PreferencesHelper.getLanguage(getActivity());
        // A stored value outside 0..3 is ignored. Example: with nothing valid saved, a device in
        // "ru" gives 1 and one in "de" falls back to 0.
        if (saved >= 0 && saved < LANGUAGE_CODES.length) {
            return saved;
        }
        String current = Locale.getDefault().getLanguage();
        for (int i = 0; i < LANGUAGE_CODES.length; i++) {
            if (LANGUAGE_CODES[i].equals(current)) {
                return i;
            }
        }
        return 0;
    }

    private void changeLanguage(int language) {
        // Updated first, so the spinner listener treats this position as current.
        _language = language;
        PreferencesHelper.saveLanguage(getActivity(), language);
        // Utils receives the index, not the code.
        Utils.changeLanguage(getActivity(), language);
        if (getView() != null) {
            // The texts are re-read from the resources so they follow the new language; this is
            // skipped when the view is gone.
            updateTexts(getView());
        }
        if (_gaTracker != null) {
            sendAnalyticsAction("Settings", "language_changed", LANGUAGE_CODES[language]);
        }
        // Fired last, after the choice is saved and applied.
        fireItemSelectEvent("onUpdateApplicationLanguage", language);
    }

    private void updateTexts(View root) {
        ((TextView) root.findViewById(R.id.txt_language)).setText(R.string.settings_language);
        _switchReminders.setText(R.string.settings_reminders);
        ((TextView) root.findViewById(R.id.txt_feedback)).setText(R.string.your_feedback_is_important_to_us_and_we_use_it_to_improve_this_application_every_day_please_let_us_know_how_can_we_improve_it);
        _editFeedback.setHint(R.string.settings_feedback_hint);
        _btnSendFeedback.setText(R.string.send_feedback);
        showReminderTime();
    }

    private void initReminders() {
        // The saved state is set before the listener exists, so setting it saves and re-arms
        // nothing.
        _switchReminders.setChecked(PreferencesHelper.isNotificationsEnabled(getActivity()));
        _txtReminderTime.setEnabled(_switchReminders.isChecked());
        showReminderTime();
        _switchReminders.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setRemindersEnabled(isChecked);
            }
        });
        _txtReminderTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the saved time and follows the device's 12- or 24-hour
                // setting.
                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Saves the time and moves the daily alarm (and the trends one after it).
                        Utils.initNotificationsTimer(getActivity(), hourOfDay, minute);
                        showReminderTime();
                    }
                }, PreferencesHelper.getNotifyHour(getActivity()), PreferencesHelper.getNotifyMinute(getActivity()),
                        DateFormat.is24HourFormat(getActivity())).show();
            }
        });
    }

    private void setRemindersEnabled(boolean enabled) {
        // Saved in both directions; turning reminders off does not cancel the alarm here.
        PreferencesHelper.saveNotificationsEnabled(getActivity(), enabled);
        if (enabled) {
            // Re-arms the alarm; while reminders are off the receivers skip their work.
            Utils.initNotificationsTimer(getActivity(), PreferencesHelper.getNotifyHour(getActivity()), PreferencesHelper.getNotifyMinute(getActivity()));
        }
        // The time can be changed only while reminders are on.
        _txtReminderTime.setEnabled(enabled);
        if (_gaTracker != null) {
            sendAnalyticsAction("Settings", enabled ? "reminders_on" : "reminders_off", null);
        }
    }

    private void showReminderTime() {
        // Example: hour 7 and minute 5 show "07:05"; Locale.US keeps the digits ASCII.
        _txtReminderTime.setText(getString(R.string.settings_reminder_time,
                String.format(Locale.US, "%02d:%02d", PreferencesHelper.getNotifyHour(getActivity()), PreferencesHelper.getNotifyMinute(getActivity()))));
    }

    /**
     * Result of the Facebook publish permission the older ChooseFriendActivity asks before reminders:
     * granted turns them on, refused leaves them off.
     */
    public void onPermissionRequestResult(boolean granted) {
        // A result that arrives after the fragment detached is dropped.
        if (getActivity() == null) {
            return;
        }
        // Moving the switch saves the choice through its listener.
        if (_switchReminders.isChecked() != granted) {
            _switchReminders.setChecked(granted);
        } else {
            // The switch already shows the result, so nothing calls its listener; the choice is
            // saved here, and a grant also re-arms the alarm.
            setRemindersEnabled(granted);
        }
    }

    private void initFeedback() {
        // The field starts empty, so sending begins disabled.
        _btnSendFeedback.setEnabled(false);
        _editFeedback.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-checked on every edit, including the clearing after a successful send, which
                // disables the button again.
                _btnSendFeedback.setEnabled(s.toString().trim().length() >= MIN_FEEDBACK_LENGTH);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        _btnSendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is what gets sent.
                sendFeedback(_editFeedback.getText().toString().trim());
            }
        });
    }

    private void sendFeedback(String message) {
        final Activity activity = getActivity();
        // Needs an attached activity; the keyboard is closed before the request starts.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_editFeedback.getWindowToken(), 0);
        // Disabled until the reply, so one message is not posted twice.
        _btnSendFeedback.setEnabled(false);
        // 0 and 8 equal View.VISIBLE and View.GONE.
        fireItemLoadEvent("onStartRequest", 0);

        ServerCommunicator.postFeedback(message, getDeviceInfo(activity), new ILoadListener() {
            @Override
            public void onLoadComplete(Object data) {
                // A reply with a non-null "errorCode" is a failure.
                final boolean wasError = !(data instanceof JSONObject) || !((JSONObject) data).isNull("errorCode");
                // The reply may arrive on another thread. The captured activity is used because
                // getActivity may be null by then.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Sent before the view check, so every start event is matched by an end
                        // event.
                        fireItemLoadEvent("onStartRequest", 8);
                        if (getView() == null) {
                            return;
                        }
                        if (wasError) {
                            Toast.makeText(activity, R.string.sent_report_error, Toast.LENGTH_LONG).show();
                            // Re-enabled only on error, so the same text can be sent again.
                            _btnSendFeedback.setEnabled(true);
                        } else {
                            // Clearing the field also disables the button through the text
                            // watcher.
                            _editFeedback.setText("");
                            fireItemLoadEvent("onFeedBackWasSent", data);
                        }
                    }
                });
            }
        }, ((BaseActivity) activity).getTracker());
    }

    /**
     * e.g. "Acme X1,SDK version 34,Display density 480 app version 1.0".
     */
    private static String getDeviceInfo(Activity activity) {
        // Example: manufacturer "Acme" with model "Acme X1" stays "Acme X1"; with model "X1" it
        // becomes "Acme X1".
        String model = Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
        StringBuilder info = new StringBuilder(model)
                .append(",SDK version ").append(Build.VERSION.SDK_INT)
                .append(",Display density ").append(activity.getResources().getDisplayMetrics().densityDpi);
        try {
            // If the package lookup fails, the version is left out and the rest is still returned.
            info.append(" app version ").append(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log("SettingsFragment: no app version", e);
        }
        return info.toString();
    }
}
