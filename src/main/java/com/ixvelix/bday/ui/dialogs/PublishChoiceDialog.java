/*
 * Dialog offering Facebook, email or SMS publishing plus cancel; each choice becomes a named event
 * on the dialog's own Dispatcher, which callers reach through getDispatcher. The three publish
 * buttons only fire their event and leave the dialog open, while the cancel button dismisses it
 * and then fires CANCEL. A system cancel fires CANCEL through onCancel. Button visibility is
 * decided at two points: the Facebook flag when the view is built, and the device's telephony
 * feature once the activity exists.
 */
package com.ixvelix.bday.ui.dialogs;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixvelix.bday.R;
import com.ixvelix.bday.interfaces.IDispatcher;
import com.ixvelix.bday.utils.Dispatcher;
import com.ixvelix.bday.managers.TypefaceManager;
import com.ixvelix.bday.utils.Utils;

public class PublishChoiceDialog extends DialogFragment
{
    public static final String SMS_PUBLISH = "onSMSPublish";
    public static final String EMAIL_PUBLISH = "onEmailPublish";
    /**
     * Subscribers receive this exact string as the event name, so the value is used as it stands.
     */
    public static final String FACEBOOK_PUBLISH = "onFacebokkPublish";
    public static final String CANCEL = "onCancel";
    private Button _buttonEmail;
    private Button _buttonFacebook;
    private Button _buttonSMS;
    private IDispatcher _dispatcher = new Dispatcher();
    private Button _buttonCancel;
    /**
     * Read only in onCreateView, so showFacebookButton must be called before the view is created
     * to take effect.
     */
    private boolean _isFacebookButtonVisible = true;
    private View.OnClickListener onDialogButtonClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.btn_facebook:
                    _dispatcher.fireItemSelectEvent(FACEBOOK_PUBLISH, "");
                    break;

                case R.id.btn_email:
                    _dispatcher.fireItemSelectEvent(EMAIL_PUBLISH, "");
                    break;

                case R.id.btn_sms:
                    _dispatcher.fireItemSelectEvent(SMS_PUBLISH, "");
                    break;

                case R.id.buttonCancel:
                    // Dismissing does not go through onCancel, so this path fires CANCEL once,
                    // after the dialog is told to close.
                    PublishChoiceDialog.this.dismiss();
                    _dispatcher.fireItemSelectEvent(CANCEL, "");
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.layout_dialog_publish_choice, container);
        Utils.disableHardwareRendering(view.findViewById(R.id.dash));

        _buttonEmail = (Button) view.findViewById(R.id.btn_email);
        _buttonFacebook = (Button) view.findViewById(R.id.btn_facebook);
        _buttonSMS = (Button) view.findViewById(R.id.btn_sms);
        _buttonCancel = (Button)view.findViewById(R.id.buttonCancel);
        TextView txtStatic = (TextView)view.findViewById(R.id.txt_static);

        _buttonEmail.setOnClickListener(onDialogButtonClick);
        _buttonFacebook.setOnClickListener(onDialogButtonClick);
        _buttonFacebook.setVisibility(_isFacebookButtonVisible ? View.VISIBLE : View.GONE);
        _buttonSMS.setOnClickListener(onDialogButtonClick);
        _buttonCancel.setOnClickListener(onDialogButtonClick);

        String text = txtStatic.getText().toString();
        TypefaceManager.setupTypeface(txtStatic, 0, text);
        TypefaceManager.setupTypeface(_buttonEmail, 0, text);
        TypefaceManager.setupTypeface(_buttonFacebook, 0, text);
        TypefaceManager.setupTypeface(_buttonSMS, 0, text);
        TypefaceManager.setupTypeface(_buttonCancel, 0, text);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);

        // Runs after onCreateView, so _buttonSMS is already set; devices without telephony lose
        // the SMS choice.
        if(!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
            _buttonSMS.setVisibility(View.GONE);
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);

        // A back press or outside touch that cancels the dialog fires the same CANCEL event as the
        // cancel button.
        _dispatcher.fireItemSelectEvent(CANCEL, "");
    }

    public IDispatcher getDispatcher()
    {
        return _dispatcher;
    }

    public void showFacebookButton(boolean value)
    {
        // Only stores the flag; a view that is already built keeps its current Facebook button
        // visibility.
        _isFacebookButtonVisible = value;
    }
}
