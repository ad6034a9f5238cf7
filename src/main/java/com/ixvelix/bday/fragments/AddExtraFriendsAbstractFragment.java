/*
 * Base fragment that splits a friends list into two groups. Entries with a usable birthday go
 * straight to FriendsListManager for synchronization; named entries without one are kept for the
 * user to open separately. Subclasses set _fragmentTag and the button title resource in their
 * constructors. onCreateView binds and hides the views, onActivityCreated labels the button and
 * shows the loader, and initTextAndList posts initView to the UI thread to report how many
 * birthdays were added. Unlike the ask-and-save base, dated entries are synchronized here without
 * being shown to the user first.
 */
package com.ixvelix.bday.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.ContainerActivity;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.ui.SharedComponents;
import com.ixvelix.bday.vos.BirthdayVO;

import java.util.ArrayList;

public abstract class AddExtraFriendsAbstractFragment extends DispatcherFragment {

    public TextView _btnAddWithoutBirthdays;
    public TextView _txtBlockA;
    public TextView _txtBlockB;
    /**
     * Tag passed to ContainerActivity when the undated list is opened; set by each subclass
     * constructor.
     */
    public String _fragmentTag;
    /**
     * Button label resource, applied in onActivityCreated, so subclasses must set it in their
     * constructor.
     */
    public int _btnAddWithoutBirthdaysTitleRes;

    private ContainerActivity getParentActivity() {
        return (ContainerActivity) getActivity();
    }

    public void clear() {

        _txtBlockA = null;
        _txtBlockB = null;
        _btnAddWithoutBirthdays = null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_fragment_manage_adding_list;
    }

	/**
     * Parse list - select items with proper birthdays and items without proper birthdays/names
	 * @param fbList list of friends
	 */
	public ArrayList<BirthdayVO> initTextAndList(ArrayList<BirthdayVO> fbList) {

        final ArrayList<BirthdayVO> itemsForSynchronize = new ArrayList<>();
        final ArrayList<BirthdayVO> itemsForDisplay = new ArrayList<>();

		BirthdayVO item;

        for(int i = 0, len = fbList.size(); i < len; i++) {

			item = fbList.get(i);

            // One parse attempt for entries holding a raw date string but no month (-1); success
            // moves them to the synchronize list.
            if (item.getUnparseableDate() != null && item.getMonth() == -1)
                item.parseDate();

            // An undated entry with a name is offered for display only if its origin id is not
            // already a friend; all other entries are synchronized. Example: months 7, -1 (named,
            // new) and -1 (empty name) give two entries to synchronize and one to display.
            if (item.getMonth() == -1 && !item.getName().isEmpty()) {
				// item should be manual added
                //if this item already exist in friend's list it should not be displayed in additional list
				if (!FriendsListManager.getInstance().isFriendAlreadyExists(item.getOriginId()))
					itemsForDisplay.add(item);
			} else {
				itemsForSynchronize.add(item);
			}
		}

		// Synchronization starts before the activity-finishing check below, so it still runs when
		// the UI update is skipped for a finishing activity.
		if (itemsForSynchronize.size() > 0) {

            FriendsListManager friendsListManager = FriendsListManager.getInstance();
            friendsListManager.friendsListSynchronization(getActivity().getApplicationContext(), itemsForSynchronize, null);
        }

        final int itemsForSynchronizeQty = itemsForSynchronize.size();

		// The display list is returned even when no UI update is posted.
		if (getActivity() == null || getActivity().isFinishing()) return itemsForDisplay;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                initView(itemsForSynchronizeQty, itemsForDisplay, itemsForSynchronize);
            }
        });

        return itemsForDisplay;
	}

    public void initView(int itemsForSynchronizeQty, ArrayList<BirthdayVO> itemsForDisplay, ArrayList<BirthdayVO> itemsForSynchronize) {

        SharedComponents.getLoader().hide();
        _txtBlockA.setVisibility(View.VISIBLE);

        // The message follows the count: 0 gives no_new_birthdays and 1 gives added_one_birthday,
        // both without formatting; 2 to 4 use added_some_birthdays; anything else, which for a
        // list size means 5 or more, uses added_1s_birthdays. Example: 3 formats
        // added_some_birthdays with 3, and 7 formats added_1s_birthdays with 7.
        if (itemsForSynchronizeQty == 0) {

            _txtBlockA.setText(R.string.no_new_birthdays);

        } else if (itemsForSynchronizeQty == 1) {

            _txtBlockA.setText(R.string.added_one_birthday);

        } else if (itemsForSynchronizeQty > 1 && itemsForSynchronizeQty < 5) {

            _txtBlockA.setText(getString(R.string.added_some_birthdays, itemsForSynchronizeQty));

        }else{

            _txtBlockA.setText(getString(R.string.added_1s_birthdays, itemsForSynchronizeQty));

        }

		// The listener captures the display list, so a click opens exactly the entries split out
		// in this pass.
		_btnAddWithoutBirthdays.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                getParentActivity().showFriendsWithoutBirthdays(_fragmentTag, itemsForDisplay);
			}
		});

		// With no undated entries, block B is removed and the button keeps its earlier visibility.
		if (itemsForDisplay.size() == 0){
			_txtBlockB.setVisibility(View.GONE);
		} else{
			_txtBlockB.setVisibility(View.VISIBLE);
			_btnAddWithoutBirthdays.setVisibility(View.VISIBLE);
		}
    }

    @Override
    public void onActivityCreated(Bundle instance) {
        super.onActivityCreated(instance);

        _btnAddWithoutBirthdays.setText(_btnAddWithoutBirthdaysTitleRes);

        SharedComponents.getLoader().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        _txtBlockA = (TextView) v.findViewById(R.id.txt_block_a);
        _txtBlockB = (TextView) v.findViewById(R.id.txt_block_b);
        _btnAddWithoutBirthdays = (TextView) v.findViewById(R.id.btn_add_without_birthdays);

        // Hidden until initView decides what to show.
        _txtBlockA.setVisibility(View.INVISIBLE);
        _txtBlockB.setVisibility(View.INVISIBLE);
        _btnAddWithoutBirthdays.setVisibility(View.INVISIBLE);

        return v;
    }
}
