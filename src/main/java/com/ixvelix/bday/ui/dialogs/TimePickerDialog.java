/*
 * Lets the user pick a time on a 24-hour picker and reports it as an "onTimeSet" select event
 * carrying an "H:MM" string. The initial hour and minute travel in the fragment arguments set by
 * newInstance and are read back when the view is created. The dialog is itself an IDispatcher that
 * forwards each call to a private Dispatcher, so callers register listeners on the dialog
 * directly. Both buttons dismiss the dialog and then clear all listeners, so each registration
 * lasts for one showing.
 */
package com.ixvelix.bday.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.ixvelix.bday.R;
import com.ixvelix.bday.interfaces.IDispatcher;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.utils.Dispatcher;

public class TimePickerDialog extends DialogFragment implements IDispatcher {

    private Dispatcher _dispatcher = new Dispatcher();

    /**
     * Left-pads values below 10 with a zero: 5 gives "05" and 30 gives "30". Only the minute
     * passes through here, so hour 9 with minute 5 produces "9:05".
     */
    private String getTimeRepresentation(int value) {
        return ((value < 10) ? "0" : "") + value;
    }

    /**
     * The values go into the argument bundle rather than fields, so they are still available if
     * the system recreates the fragment.
     */
    public static TimePickerDialog newInstance(int hour, int minutes) {
        TimePickerDialog f = new TimePickerDialog();

        Bundle args = new Bundle();
        args.putInt("hour", hour);
        args.putInt("minutes", minutes);

        f.setArguments(args);
        return f;
    }


    @Override
    public void addEventListener(String eventType, ILoadListener listener) {
        _dispatcher.addEventListener(eventType, listener);
    }

    @Override
    public void addEventListener(String eventType, ISelectListener listener) {
        _dispatcher.addEventListener(eventType, listener);
    }

    @Override
    public void fireItemLoadEvent(String eventType, Object data) {
        _dispatcher.fireItemLoadEvent(eventType, data);
    }

    @Override
    public void fireItemSelectEvent(String eventType, Object data) {
        _dispatcher.fireItemSelectEvent(eventType, data);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootDialog = inflater.inflate(R.layout.layout_dialog_time_picker, container);

        final TextView btnOk = (TextView) rootDialog.findViewById(R.id.btn_ok);
        final TextView btnCancel = (TextView) rootDialog.findViewById(R.id.btn_cancel);
        final TimePicker timePicker = (TimePicker) rootDialog.findViewById(R.id.time_picker);

        // Requires creation through newInstance, because without arguments getArguments() returns
        // null.
        int hour = getArguments().getInt("hour");
        int minutes = getArguments().getInt("minutes");
        // The picker is set to 24-hour mode so the hour is shown as 0–23, matching the reported
        // value.
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minutes);


        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel fires no event; the listeners are simply dropped.
                dismiss();
                _dispatcher.removeAllListeners();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();

                int hr = timePicker.getCurrentHour();
                int min = timePicker.getCurrentMinute();
                // Fired after dismiss but before the listeners are cleared; clearing them first
                // would leave no one to receive the time.
                fireItemSelectEvent("onTimeSet", hr + ":" + getTimeRepresentation(min));
                _dispatcher.removeAllListeners();
            }
        });


        return rootDialog;
    }


    @Override
    public void removeAllListeners() {
        _dispatcher.removeAllListeners();
    }

    @Override
    public void removeEventListener(String eventType, ILoadListener listener) {
        _dispatcher.removeEventListener(eventType, listener);
    }

    @Override
    public void removeEventListener(String eventType, ISelectListener listener) {
        _dispatcher.removeEventListener(eventType, listener);
    }
}
