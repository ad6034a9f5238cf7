/*
 * Asks the user for an email address, prefills it, and sends a valid entry to the server. The
 * field is filled from the email saved in preferences or, failing that, from the first device
 * account name that looks like an email. Results are reported as select events named "onCancel" or
 * "onConfirm" through the dialog's dispatcher, so callers subscribe through getDispatcher. On
 * confirm the address is saved locally first and then sent with ServerCommunicator, and the dialog
 * closes only when the server call reports completion.
 */
package com.ixvelix.bday.ui.dialogs;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.ixvelix.bday.R;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.interfaces.IDispatcher;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.utils.Dispatcher;
import com.ixvelix.bday.utils.Utils;

import java.util.regex.Pattern;

public class EnterEmailDialog extends DialogFragment{

    private static final String EMAIL = "email";


    /**
     * Receives the "onCancel" and "onConfirm" events. It is created with the fragment, so a new
     * fragment instance starts with no listeners.
     */
    private IDispatcher _dispatcher = new Dispatcher();


    public static EnterEmailDialog newInstance() {
        return new EnterEmailDialog();
    }

    public IDispatcher getDispatcher() {
        return _dispatcher;
    }

    public boolean isValidEmail(CharSequence target) {
        return (!TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootDialog = inflater.inflate(R.layout.layout_dialog_enter_email, container);

        final Button btnCancel = (Button) rootDialog.findViewById(R.id.btn_cancel);
        final Button btnOk = (Button) rootDialog.findViewById(R.id.btn_ok);
        final EditText emailInput = (EditText) rootDialog.findViewById(R.id.user_email);

        String email = PreferencesHelper.getOfferingEmail(getContext());

        if (email != null && !TextUtils.isEmpty(email)) {
            emailInput.setText(email);
        } else if (!Utils.isCurrentVersionM() || Utils.doWeHavePermission(getActivity(), Manifest.permission.GET_ACCOUNTS)) {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(getContext()).getAccounts();
            // Stops at the first account whose name matches the email pattern, so account names
            // that are not emails are skipped and later matches are ignored.
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    String possibleEmail = account.name;
                    emailInput.setText(possibleEmail);
                    break;
                }
            }
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The event fires before dismiss, so listeners see it while the dialog is still
                // attached.
                _dispatcher.fireItemSelectEvent("onCancel", "");

                dismiss();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Surrounding whitespace is trimmed before validation, and the trimmed text is
                // what gets saved and sent.
                String email = emailInput.getText().toString().trim();
                if (isValidEmail(email)) {
                    // The address is stored before the server call, so it is prefilled next time
                    // whatever the server result is.
                    PreferencesHelper.saveEmailForOffering(getContext(), email);
                    // Disabled to block repeat submissions while the request is pending; it is
                    // re-enabled only in the completion callback.
                    btnOk.setEnabled(false);
                    ServerCommunicator.saveEmail(getContext(), email, new ILoadListener() {
                        @Override
                        public void onLoadComplete(Object data) {
                            _dispatcher.fireItemSelectEvent("onConfirm", "");
                            // The callback may arrive after the fragment is detached, when
                            // getActivity() is null, and then the view changes are skipped.
                            // Otherwise they are posted to the UI thread, because the callback is
                            // not assumed to run on it.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnOk.setEnabled(true);
                                        dismiss();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.enter_email_error, Toast.LENGTH_SHORT).show();
                }
            }
        });

        return rootDialog;
    }
}
