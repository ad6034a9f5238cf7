/*
 * Base fragment that splits a friends list into two groups: entries with a usable birthday, and
 * named entries without one. Subclasses set _fragmentTag and _btnAddWithoutBirthdaysTitleRes in
 * their constructors. onCreateView binds the two text blocks and the button and hides them, and
 * onActivityCreated labels the button and shows the shared loader. initTextAndList can run off the
 * UI thread, so it posts initView to the UI thread. initView hides the loader, passes the dated
 * entries to ContainerActivity.showContactFriendsBirthdays and wires the button to open the
 * undated list.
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

public abstract class AddAskSaveFriendsAbstractFragment extends DispatcherFragment {

    public TextView _btnAddWithoutBirthdays;
    public TextView _txtBlockA;
    public TextView _txtBlockB;
    /**
     * Tag passed to ContainerActivity when either list is shown; each subclass constructor sets
     * it.
     */
    public String _fragmentTag;
    /**
     * String resource for the button label, read in onActivityCreated, so a subclass must set it
     * before then.
     */
    public int _btnAddWithoutBirthdaysTitleRes;

    private ContainerActivity getParentActivity() {
        return (ContainerActivity) getActivity();
    }

    /**
     * Drops the view references; initView must not run after this, since it dereferences these
     * fields.
     */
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

            // An entry that still has a raw date string and no month (-1) gets one parse attempt,
            // so a date parsed here sends the entry to the synchronize list below.
            if (item.getUnparseableDate() != null && item.getMonth() == -1)
                item.parseDate();

            // Month -1 plus a non-empty name means no usable birthday. Such an entry is offered
            // for display only when FriendsListManager does not already hold its origin id.
            // Everything else, including undated entries with an empty name, goes to the
            // synchronize list. Example: months 4, -1 (named, unknown) and -1 (named, already
            // known) give one entry to synchronize and one to display.
            if (item.getMonth() == -1 && !item.getName().isEmpty()) {
				// item should be manual added
                //if this item already exist in friend's list it should not be displayed in additional list
				if (!FriendsListManager.getInstance().isFriendAlreadyExists(item.getOriginId()))
					itemsForDisplay.add(item);
			} else {
				itemsForSynchronize.add(item);
			}
		}

        // Captured as a final local so the UI-thread runnable can read it.
        final int itemsForSynchronizeQty = itemsForSynchronize.size();

		// With no live activity the UI update is skipped, but the caller still receives the
		// display list.
		if (getActivity() == null || getActivity().isFinishing()) return itemsForDisplay;

        // initView touches views, so it is posted to the UI thread; the returned list can be used
        // before it runs.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                initView(itemsForSynchronizeQty, itemsForDisplay, itemsForSynchronize);
            }
        });

        return itemsForDisplay;
	}

    /**
     * Only the zero case writes text into block A; otherwise the dated entries go to the activity
     * to be shown. The button always gets a listener that opens the undated list. Block B and the
     * button are made visible only when that list is non-empty; when it is empty, the button keeps
     * whatever visibility it had.
     */
    public void initView(int itemsForSynchronizeQty, ArrayList<BirthdayVO> itemsForDisplay, ArrayList<BirthdayVO> itemsForSynchronize) {

        SharedComponents.getLoader().hide();
        _txtBlockA.setVisibility(View.VISIBLE);

        if (itemsForSynchronizeQty == 0) {

            _txtBlockA.setText(R.string.no_new_birthdays);

        } else {
            getParentActivity().showContactFriendsBirthdays(_fragmentTag, itemsForSynchronize);
        }

        _btnAddWithoutBirthdays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParentActivity().showFriendsWithoutBirthdays(_fragmentTag, itemsForDisplay);
            }
        });

        if (itemsForDisplay.size() == 0) {
            _txtBlockB.setVisibility(View.GONE);
        } else{
            _txtBlockB.setVisibility(View.VISIBLE);
            _btnAddWithoutBirthdays.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle instance) {
        super.onActivityCreated(instance);

        // Runs after onCreateView has bound the button; the loader stays up until initView hides
        // it.
        _btnAddWithoutBirthdays.setText(_btnAddWithoutBirthdaysTitleRes);

        SharedComponents.getLoader().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        _txtBlockA = (TextView) v.findViewById(R.id.txt_block_a);
        _txtBlockB = (TextView) v.findViewById(R.id.txt_block_b);
        _btnAddWithoutBirthdays = (TextView) v.findViewById(R.id.btn_add_without_birthdays);

        // Everything starts invisible so nothing shows before initView decides what applies.
        _txtBlockA.setVisibility(View.INVISIBLE);
        _txtBlockB.setVisibility(View.INVISIBLE);
        _btnAddWithoutBirthdays.setVisibility(View.INVISIBLE);

        return v;
    }
}
