/*
 * Shows a small centered dialog that closes when its OK button is tapped or about five seconds
 * after the host activity is created. The timer is posted from onActivityCreated; when it runs it
 * checks that the activity still exists and is not finishing, then dismisses on the UI thread.
 * onCreateDialog sizes the window to its content.
 */
package com.ixvelix.bday.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.ixvelix.bday.R;

public class DismissableDialog extends DialogFragment {
public DismissableDialog() {
	super();
}

@Override
public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	// new Handler() binds to the calling thread's looper, the main thread here, so the delay
	// counts from this lifecycle callback.
	new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if ((getActivity() != null) && !getActivity().isFinishing()) {
					getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The host may be in the background by then, with its state saved.
								dismissAllowingStateLoss();
							}
					});
				}
			}
	}, 5000);
}

@Override
public Dialog onCreateDialog(Bundle savedInstanceState) {
	Dialog result = super.onCreateDialog(savedInstanceState);
	Window window = result.getWindow();
	window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	window.setGravity(Gravity.CENTER);
	return result;
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View view = inflater.inflate(R.layout.layout_dialog_dismissable, container);
	View okView = view.findViewById(R.id.btn_ok);
	okView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				dismiss();
			}
	});
	return view;
}
}
