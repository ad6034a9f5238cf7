/*
 * Lists friends that have no birthday yet, passed in through newInstance, and lets a tap on a row
 * choose how the birthday is added. A name without a space sends the friend to
 * ContainerActivity.showAddFriendFragment, while any other name opens a date picker, deferred to
 * onResume through _voForResumeState when the fragment isn't resumed. A picked date is written to
 * the friend, who is then queued with FriendsListManager and removed from the list. A
 * BirthdayActionListener on the default EventBus also removes a row when a matching birthday edit
 * event arrives.
 */
package com.ixvelix.bday.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.ContainerActivity;
import com.ixvelix.bday.adapters.AddFriendsAdapter;
import com.ixvelix.bday.events.BirthdayEditEvent;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.ui.dialogs.DatePickerDialog;
import com.ixvelix.bday.vos.BirthdayVO;

import de.greenrobot.event.EventBus;

import h0.b_2;

import java.util.ArrayList;
import java.util.EventObject;

public class AddingWithoutBirthdaysFriendsFragment extends DispatcherFragment{

    private ListView _listEdit;
    private TextView _txtNoFriends;
    private BirthdayActionListener _birthdayActionListener;
	/**
	 * Friend waiting for a date picker because the row was tapped while the fragment wasn't
	 * resumed.
	 */
	private BirthdayVO _voForResumeState = null;





    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        _gaTracker.e("&cd", "Add Friends Without Birthdays");
        _gaTracker.d(new b_2().a());
    }

    /**
     * Casts the host activity, so this fragment must live in a ContainerActivity; the result is
     * null while detached.
     */
    private ContainerActivity getParentActivity()
    {
        ContainerActivity activity = (ContainerActivity) getActivity();

        return activity;
    }


    public static AddingWithoutBirthdaysFriendsFragment newInstance(ArrayList<BirthdayVO> friendsList) {
        AddingWithoutBirthdaysFriendsFragment f = new AddingWithoutBirthdaysFriendsFragment();

        Bundle args = new Bundle();
        // The key "items" is read back in onCreateView, so both must match.
        args.putParcelableArrayList("items", friendsList);
        f.setArguments(args);

        return f;
    }
	/**
	 * Two parts from the " / " split are month and day, and three are month, day and year; the
	 * birth date is rebuilt as year-month-day, so "11 / 02" becomes "0000-11-02" and "11 / 02 /
	 * 1985" becomes "1985-11-02". Other part counts keep the old birth date, but the friend is
	 * still queued and removed.
	 */
	private void showDatePickerDialog(final BirthdayVO vo){
		FragmentManager fragManager = getChildFragmentManager();
		DatePickerDialog newFragment = DatePickerDialog.newInstance();
		newFragment.setStyle(0, R.style.SimpleDialogTheme);
		newFragment.show(fragManager, "date_dialog");
		newFragment.addEventListener(new ISelectListener() {
			@Override
			public void handleItemSelectEvent(EventObject event) {
				String dateSelected=event.getSource().toString();
				String[] analyseDate=dateSelected.split(" / ");
				if(analyseDate.length==2) {
					// Feb 29 without a year is stored under leap year 0004
					if(analyseDate[0].equals("02")&&analyseDate[1].equals("29"))
					{
						vo.setBirthDate("0004-"+analyseDate[0]+"-"+analyseDate[1]);
					}
					else {
						vo.setBirthDate("0000-" + analyseDate[0] + "-" + analyseDate[1]);
					}
				}
				else if(analyseDate.length==3){
					vo.setBirthDate(analyseDate[2]+"-"+analyseDate[0]+"-"+analyseDate[1]);
				}
				FriendsListManager.getInstance().addFriendToQueue(vo,getActivity().getApplicationContext());
				AddFriendsAdapter adapt = (AddFriendsAdapter) _listEdit.getAdapter();
				adapt.remove(vo);
				// When the last row goes, the list is swapped for the no-friends text.
				if(adapt.getCount()==0){
					_listEdit.setVisibility(View.GONE);
					_txtNoFriends.setVisibility(View.VISIBLE);
				}

			}
		});


	}


    @Override
    public int getLayoutId() {
        return R.layout.layout_fragment_add_from_list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        Bundle args = getArguments();
        final ArrayList<BirthdayVO> items = args.getParcelableArrayList("items");
		_txtNoFriends = (TextView) view.findViewById(R.id.txt_no_text);
        _listEdit = (ListView) view.findViewById(R.id.list_edit);
        // With no friends, no adapter or click handler is set, and the event listener returns
        // early on the null adapter.
        if (items.size()>0) {
            _txtNoFriends.setVisibility(View.GONE);
            // Create the adapter to convert the array to views
            final AddFriendsAdapter adapter = new AddFriendsAdapter(getActivity(), R.layout.layout_add_friend_item, items);
            _listEdit.setAdapter(adapter);
            _listEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    BirthdayVO vo = (BirthdayVO) adapter.getItem(position);
					// A name with no space goes to the activity's add-friend screen with this
					// friend; a name containing a space, such as a first and last name, gets the
					// date picker instead.
					if(!vo.getName().contains(" ")) {
						ContainerActivity activity = getParentActivity();
						activity.showAddFriendFragment(vo);
					}
					else{
						// Showing a dialog fragment after state is saved makes its commit throw
						// IllegalStateException, so the picker is shown only while resumed and is
						// otherwise parked for onResume.
						if(isResumed() == true)
							showDatePickerDialog(vo);
						else
							_voForResumeState = vo;
					}
                }
            });
        }
		if (_birthdayActionListener != null) {
			EventBus.getDefault().unregister(_birthdayActionListener);
		}
		_birthdayActionListener = new BirthdayActionListener();
		// Registered per view creation; a listener left from an earlier view is unregistered
		// first, so only one stays registered.
		EventBus.getDefault().register(_birthdayActionListener);
        return view;
    }
    /**
     * Unregistering stops the bus from holding the inner listener, which references this fragment.
     */
    @Override
    public void onDetach(){
        super.onDetach();
		if(_birthdayActionListener != null) {
			EventBus.getDefault().unregister(_birthdayActionListener);
			_birthdayActionListener = null;
		}
    }

	public void restoreFriend(final BirthdayVO vo) {

	}


	@Override
	public void onResume() {
		super.onResume();

		if (_voForResumeState != null) {

			showDatePickerDialog(_voForResumeState);
			_voForResumeState = null;
		}
	}

	/**
	 * For action 1 or 2 it removes the first row with the event birthday's origin id and stops, so
	 * the count taken before the loop never indexes past the shrunken adapter.
	 */
	public class BirthdayActionListener {
		public void onEvent(BirthdayEditEvent event) {
			if (event.getAction() == 1
					|| event.getAction() == 2) {

				AddFriendsAdapter adapt = (AddFriendsAdapter) _listEdit.getAdapter();
				if (adapt == null) {
					return;
				}
				int count = adapt.getCount();

				for (int i = 0; i < count; i++) {
					BirthdayVO vo = (BirthdayVO) adapt.getItem(i);
					if (vo.getOriginId() == event.getBirthday().getOriginId()) {
						adapt.remove(vo);
						return;
					}
				}
			}
		}
	}
}
