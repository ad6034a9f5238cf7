/*
 * Dialog with four add-or-edit choices; each tap becomes a named event on the dialog's own
 * Dispatcher, and then the dialog closes. Callers subscribe through getDispatcher and receive one
 * of the four string constants as the event name, with an empty string as the second argument.
 * onCreateView wires all four buttons to one shared click listener and applies the typeface to the
 * heading and buttons.
 */
package com.ixvelix.bday.ui.dialogs;

import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvelix.bday.R;
import com.ixvelix.bday.interfaces.IDispatcher;
import com.ixvelix.bday.utils.Dispatcher;
import com.ixvelix.bday.managers.TypefaceManager;
import com.ixvelix.bday.utils.Utils;

public class AddFriendDialog extends DialogFragment
{
    /**
     * Event names passed to fireItemSelectEvent, one per button; subscribers get these exact
     * strings.
     */
    public static final String ADD_FRIEND_MANUALLY = "addFriendManually";
    public static final String ADD_FACEBOOK_FRIENDS = "onAddFacebookFriends";
    public static final String ADD_FRIENDS_FROM_CONTACTS = "addFriendsFromContacts";
    public static final String EDIT_BIRTHDAYS = "onEditBirthdays";

    /**
     * Created with the fragment, so listeners can be added through getDispatcher before the dialog
     * is shown.
     */
    private IDispatcher _dispatcher = new Dispatcher();

    private View _btnAddManually;
    private View _btnAddFromFB;
    private View _btnAddFromContacts;
    private View _btnEdit;

    private View.OnClickListener onDialogButtonClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.buttonAddFromFB:
                    _dispatcher.fireItemSelectEvent(ADD_FACEBOOK_FRIENDS, "");
                    break;

                case R.id.buttonAddFromContacts:
                    _dispatcher.fireItemSelectEvent(ADD_FRIENDS_FROM_CONTACTS, "");
                    break;

                case R.id.buttonAddManually:
                    _dispatcher.fireItemSelectEvent(ADD_FRIEND_MANUALLY, "");
                    break;

                case R.id.buttonEdit:
                    _dispatcher.fireItemSelectEvent(EDIT_BIRTHDAYS, "");
                    break;
            }

            // The event fires before dismissal, so listeners run while the dialog is still
            // showing; only the four buttons use this listener.
            AddFriendDialog.this.dismiss();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.layout_dialog_add_friend, container);
        Utils.disableHardwareRendering(view.findViewById(R.id.dash));

        _btnAddManually = view.findViewById(R.id.buttonAddManually);
        _btnAddFromFB = view.findViewById(R.id.buttonAddFromFB);
        _btnAddFromContacts = view.findViewById(R.id.buttonAddFromContacts);
        _btnEdit = view.findViewById(R.id.buttonEdit);
        TextView txtStatic = (TextView)view.findViewById(R.id.txt_static);

        _btnAddManually.setOnClickListener(onDialogButtonClick);
        _btnAddFromFB.setOnClickListener(onDialogButtonClick);
        _btnAddFromContacts.setOnClickListener(onDialogButtonClick);
        _btnEdit.setOnClickListener(onDialogButtonClick);

        // The heading's text is passed as the sample for all five views, not each button's own
        // label.
        String text = txtStatic.getText().toString();
        TypefaceManager.setupTypeface(txtStatic, 0, text);
        // These casts require the four button views in the layout to be TextViews or subclasses.
        TypefaceManager.setupTypeface((TextView) _btnAddManually, 0, text);
        TypefaceManager.setupTypeface((TextView) _btnEdit, 0, text);
        TypefaceManager.setupTypeface((TextView) _btnAddFromContacts, 0, text);
        TypefaceManager.setupTypeface((TextView) _btnAddFromFB, 0, text);

        return view;
    }

    public IDispatcher getDispatcher()
    {
        return _dispatcher;
    }
}
