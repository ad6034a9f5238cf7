/*
 * Contacts variant of the ask-and-save flow: once the activity exists, it loads the device
 * contacts in a background task and runs them through the base class split.
 */
package com.ixvelix.bday.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import com.ixvelix.bday.R;
import com.ixvelix.bday.data.GetContactsAsyncTask;
import com.ixvelix.bday.events.CustomEvent;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.vos.BirthdayVO;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class AddAskSaveFriendsFromContactsFragment extends AddAskSaveFriendsAbstractFragment {


	/**
	 * Static, so the last display list is shared by every instance of this fragment.
	 */
	private static ArrayList<BirthdayVO> _contacts;
	
	public AddAskSaveFriendsFromContactsFragment() {
		super();
        _btnAddWithoutBirthdaysTitleRes = R.string.add_contacts_friends_w_o_birthdays;
        _fragmentTag = "ask_save_contact_friends";
	}
	
	public static AddAskSaveFriendsFromContactsFragment newInstance(int layoutId) {

		Bundle args = new Bundle();
		// Stores layoutId under the "title" argument key.
		args.putInt("title", layoutId);

		AddAskSaveFriendsFromContactsFragment fragment = new AddAskSaveFriendsFromContactsFragment();

		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void clear() {
		super.clear();
	}

	private void addFromContacts() {

        // The button is shown up front and hidden again once the load finds no undated contacts to
        // offer.
        _btnAddWithoutBirthdays.setVisibility(View.VISIBLE);

        GetContactsAsyncTask getContactsAsyncTask = new GetContactsAsyncTask(getActivity(), false);

        getContactsAsyncTask.addEventListener("onLoadComplete", new ILoadListener() {

            @Override
            public void onLoadComplete(Object event) {

                // The event source carries the loaded contacts; initTextAndList returns only the
                // undated ones not already in the friends list.
                final ArrayList<BirthdayVO> contacts = (ArrayList<BirthdayVO>)((CustomEvent)event).getSource();
                _contacts = initTextAndList(contacts);

                if (_contacts.size() == 0) {

                    _btnAddWithoutBirthdays.setVisibility(View.GONE);
                }

                // Fires "onStartRequest" with View.GONE through the dispatcher after the list has
                // been processed.
                fireItemLoadEvent("onStartRequest", View.GONE);
            }
        });

        getContactsAsyncTask.execute();
    }

    @Override
    public void onActivityCreated(Bundle instance) {
        super.onActivityCreated(instance);

        // Called after the base onActivityCreated, so the button label and loader are already set
        // up.
        addFromContacts();
    }
}
