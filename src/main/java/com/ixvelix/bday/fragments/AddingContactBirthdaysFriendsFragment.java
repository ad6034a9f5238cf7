/*
 * Shows the contact friends passed in through newInstance as a checkable list, and hands the
 * ticked ones to the hosting ContainerActivity when Save is pressed. The adapter reports each
 * checkbox change to onNotify, which keeps checkBoxArray as the ticked row positions, and
 * setSaveBtnStatus enables Save only while that list is non-empty. A BirthdayActionListener
 * registered on the default EventBus drops a row when a matching birthday edit event arrives. A
 * date picker path can also set a friend's birth date, queue the friend with FriendsListManager
 * and remove the row.
 */
package com.ixvelix.bday.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.ContainerActivity;
import com.ixvelix.bday.adapters.AddContactFriendsAdapter;
import com.ixvelix.bday.events.BirthdayEditEvent;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.ui.dialogs.DatePickerDialog;
import com.ixvelix.bday.vos.BirthdayVO;

import de.greenrobot.event.EventBus;

import h0.b_2;

import java.util.ArrayList;
import java.util.EventObject;

public class AddingContactBirthdaysFriendsFragment extends DispatcherFragment implements AddContactFriendsAdapter.MyListener{
    private ListView _listEdit;
    private CheckBox _checkBox;
    private Button _btnSave;
	private TextView _txtNoFriends;
	private BirthdayVO _chosenFriendsList;
	public ArrayList<String> checkedValue;
	private Button _btnCancel;
	/**
	 * Ticked row positions in the order they were ticked, filled and emptied by onNotify and read
	 * by the Save handler and setSaveBtnStatus.
	 */
	private ArrayList<Integer> checkBoxArray = new ArrayList<Integer>();
	public final ArrayList<BirthdayVO> chosenListContacts=new ArrayList<BirthdayVO>();
	private BirthdayActionListener _birthdayActionListener;
	/**
	 * Friend whose date picker is to be shown on the next onResume, which clears it.
	 */
	private BirthdayVO _voForResumeState = null;


	/**
	 * Button title resources; changes made after newInstance and before onActivityCreated are
	 * applied there.
	 */
	public int _btnSaveTitleRes = R.string.save;
	public int _btnCancelTitleRes = R.string.cancel;





	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		_btnSave.setText(_btnSaveTitleRes);
		_btnCancel.setText(_btnCancelTitleRes);

		_gaTracker.e("&cd", "Check Friends Birthdays to add");
		_gaTracker.d(new b_2().a());
	}

	/**
	 * Casts the host, so this fragment must be attached to a ContainerActivity or the cast throws
	 * ClassCastException; while detached the result is null.
	 */
	private ContainerActivity getParentActivity()
	{
		ContainerActivity activity = (ContainerActivity) getActivity();

		return activity;
	}


	/**
	 * The list is stored under "items_contact_friends", the key onCreateView reads back, so both
	 * must stay the same.
	 */
	public static AddingContactBirthdaysFriendsFragment newInstance(ArrayList<BirthdayVO> friendsList) {
		AddingContactBirthdaysFriendsFragment f = new AddingContactBirthdaysFriendsFragment();

		Bundle args = new Bundle();
		args.putParcelableArrayList("items_contact_friends", friendsList);
		f.setArguments(args);

		return f;
	}
	/**
	 * The selection arrives as the event source's string, split on " / ": two parts are month and
	 * day, and three are month, day and year. The birth date is rebuilt as year-month-day, so "03
	 * / 14" gives "0000-03-14" and "03 / 14 / 1990" gives "1990-03-14". Any other part count
	 * leaves the birth date unchanged, but the friend is still queued and removed.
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
                    // The friend is queued with the application context, then the row is removed
                    // so it can't be picked again; if that empties the adapter, the list is
                    // swapped for the no-friends text.
                    FriendsListManager.getInstance().addFriendToQueue(vo, getActivity().getApplicationContext());
                    AddContactFriendsAdapter adapt = (AddContactFriendsAdapter) _listEdit.getAdapter();
                    adapt.remove(vo);
                    if (adapt.getCount() == 0) {
                        _listEdit.setVisibility(View.GONE);
                        _txtNoFriends.setVisibility(View.VISIBLE);
                    }

                }
            });


    }


    @Override
    public int getLayoutId() {
        return R.layout.layout_fragment_add_from_contact_list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // Makes this fragment the adapter's listener before the adapter is built, so checkbox
        // changes reach onNotify.
        AddContactFriendsAdapter.setListener(this);

        Bundle args = getArguments();
        final ArrayList<BirthdayVO> items = args.getParcelableArrayList("items_contact_friends");
		_txtNoFriends = (TextView) view.findViewById(R.id.txt_no_text);
		_listEdit = (ListView) view.findViewById(R.id.list_edit);
        _checkBox=(CheckBox) view.findViewById(R.id.checkbox);
		_btnCancel = (Button) view.findViewById(R.id.btn_cancel_contact);
        _btnSave = (Button) view.findViewById(R.id.btn_save_contact);
        // Save stays disabled until at least one position is recorded in checkBoxArray.
        _btnSave.setEnabled(false);

        // With no friends no adapter is set and neither button gets a click handler; the
        // no-friends text keeps the visibility the layout gives it.
        if (items.size()>0) {
			_txtNoFriends.setVisibility(View.GONE);

			final AddContactFriendsAdapter adapter = new AddContactFriendsAdapter(getActivity(), R.layout.layout_add_contact_friend_item, items);
			_listEdit.setAdapter(adapter);
            _btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
            _btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

					// Positions index the adapter's current rows, which shrink as friends are
					// removed from the adapter.
					ArrayList<Integer> checkedList = checkBoxArray;
					for(int i = 0;i<checkedList.size();i++)
					{
						// Positions are read in tick order, so ticking row 4 and then row 1 passes
						// the row 4 item first.
						Integer j = checkedList.get(i);
						BirthdayVO vo = (BirthdayVO) adapter.getItem(j);
						chosenListContacts.add(vo);

					}
					ContainerActivity activity = getParentActivity();
					activity.addChosenContacts(chosenListContacts);


                }
            });
            _listEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    BirthdayVO vo = (BirthdayVO) adapter.getItem(position);
                    CheckBox chk = (CheckBox) view.findViewById(R.id.checkbox);
                    // performClick toggles the row's checkbox through its own click handling, so a
                    // tap anywhere on the row acts like a tap on the box; the Save state is then
                    // recomputed from checkBoxArray.
                    chk.performClick();
                    setSaveBtnStatus(checkBoxArray);

                }
            });
		}
		if (_birthdayActionListener != null) {
			EventBus.getDefault().unregister(_birthdayActionListener);
		}
		_birthdayActionListener = new BirthdayActionListener();
		// Registered on every view creation; a listener left from an earlier view is
		// unregistered first, so only one stays registered.
		EventBus.getDefault().register(_birthdayActionListener);
		return view;
	}
    /**
     * The inner listener holds a reference to this fragment, so it is unregistered here to stop
     * the bus from keeping the fragment reachable after detach.
     */
    @Override
    public void onDetach(){
        super.onDetach();
		if(_birthdayActionListener != null) {
			EventBus.getDefault().unregister(_birthdayActionListener);
			_birthdayActionListener = null;
		}
    }

    public void restoreFriend(BirthdayVO vo) {

    }

    /**
     * new Integer(position) makes remove pick the remove(Object) overload, so the value is removed
     * rather than the element at that index: with [3, 5], unchecking row 5 gives [3]. A null
     * isChecked throws NullPointerException when it is unboxed for the comparison.
     */
    @Override
    public void onNotify(Integer position, Boolean isChecked) {
        if(isChecked==true)
        {
            checkBoxArray.add(position);

        }
        else if(isChecked!=true)
        {
            checkBoxArray.remove(new Integer(position));

        }
        setSaveBtnStatus(checkBoxArray);


    }
    public void setSaveBtnStatus(ArrayList<Integer> checked)
    {
        if(checked.size()>0)
        {
            _btnSave.setEnabled(true);
        }
        else
        {
            _btnSave.setEnabled(false);
        }
        ;
    }
	/**
	 * EventBus delivers each BirthdayEditEvent to onEvent by its method name and parameter type; a
	 * list built empty has no adapter, so the event is ignored.
	 */
	public class BirthdayActionListener {
		public void onEvent(BirthdayEditEvent event) {
			if (event.getAction() == 1
					|| event.getAction() == 2) {

				AddContactFriendsAdapter adapt = (AddContactFriendsAdapter) _listEdit.getAdapter();
				if (adapt == null) {
					return;
				}
				int count = adapt.getCount();

				// Returning right after the first match means count, taken before the loop, is
				// never used to index the shrunken adapter.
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
	/**
	 * Shows a deferred date picker now that the fragment is resumed, and clears the field so it is
	 * shown once.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (_voForResumeState != null) {
			showDatePickerDialog(_voForResumeState);
			_voForResumeState = null;
		}
	}
}
