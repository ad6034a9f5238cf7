/*
 * Contacts variant of the extra-friends flow. The contacts list arrives through the fragment
 * arguments rather than being loaded here, and is run through the base class split and
 * synchronization once the activity is created.
 */
package com.ixvelix.bday.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import com.ixvelix.bday.R;
import com.ixvelix.bday.vos.BirthdayVO;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class AddExtraFriendsFromContactsFragment extends AddExtraFriendsAbstractFragment {


	/**
	 * Static, so it holds the most recent display list across every instance.
	 */
	private static ArrayList<BirthdayVO> _contacts;
	
	public AddExtraFriendsFromContactsFragment() {
		super();
        _btnAddWithoutBirthdaysTitleRes = R.string.add_contacts_friends_w_o_birthdays;
        _fragmentTag = "add_extra_contact_friends";
	}
	
	public static AddExtraFriendsFromContactsFragment newInstance(int layoutId, ArrayList<BirthdayVO> contacts) {

		Bundle args = new Bundle();
		args.putInt("title", layoutId);
		// Stored as a parcelable list; addFromContacts reads it back under the same key.
		args.putParcelableArrayList("", contacts);

		AddExtraFriendsFromContactsFragment fragment = new AddExtraFriendsFromContactsFragment();

		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void clear() {
		super.clear();
	}

	private void addFromContacts() {

        _btnAddWithoutBirthdays.setVisibility(View.VISIBLE);
        final Bundle args = getArguments();

        // Without arguments an empty list is processed, which produces the no-new-birthdays text
        // and hides the button.
        final ArrayList<BirthdayVO> contacts =  (args != null) ? args.<BirthdayVO>getParcelableArrayList("") : new ArrayList<BirthdayVO>() ;
        _contacts = initTextAndList(contacts);
        if (_contacts.size() == 0) {

            _btnAddWithoutBirthdays.setVisibility(View.GONE);
        }

        // Fires "onStartRequest" with View.GONE once processing has finished.
        fireItemLoadEvent("onStartRequest", View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle instance) {
        super.onActivityCreated(instance);

        addFromContacts();
    }
}
