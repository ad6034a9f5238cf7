/*
 * Shows the user's friends in an editable list, swapping in a no-friends text when there are none.
 * The edit and remove icons go through handleIconClick. For an entry still marked just added,
 * handleIconClick parks the action in a BirthdayIdLoadObserver registered on the default EventBus
 * and shows the loader. The observer runs that action once a DataInitializedEvent containing 700
 * arrives, then unregisters itself, and onStop unregisters any observer still waiting. onResume
 * checks connectivity, showing a retry-or-exit dialog when offline, and reloads the list from
 * FriendsListManager.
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
import com.ixvelix.bday.adapters.EditFriendsAdapter;
import com.ixvelix.bday.events.DataInitializedEvent;
import com.ixvelix.bday.interfaces.ICallback;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.ui.dialogs.AlertDialog;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.BirthdayVO;

import de.greenrobot.event.EventBus;

import h0.c_2;
import h0.d_2;

import java.util.ArrayList;
import java.util.EventObject;

public class ManageBirthdaysFragment extends DispatcherFragment {
	private EditFriendsAdapter _editFriendsAdapter;
	private ListView _listView;
	private static final String DIALOG_CONNECTION_ERROR = "connection_error";
	private TextView _txtNoFriends;
	/**
	 * Set when handleIconClick defers an action; onStop unregisters it and clears the field.
	 */
	private BirthdayIdLoadObserver _birthdayIdLoadObserver;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Analytics event: friends list shown
		d_2<c_2> eventBuilder = new c_2();
		eventBuilder.b("&ec", "Manage Birthdays");
		eventBuilder.b("&ea", "friends_shown");
		_gaTracker.d(eventBuilder.a());
	}

	private ContainerActivity getParentActivity() {
		return (ContainerActivity) getActivity();
	}

	/**
	 * Runs the callback at once for an ordinary entry. For a just-added one it registers an
	 * observer with priority -1, shows the loader and returns, so the callback runs only from
	 * BirthdayIdLoadObserver.onEvent. A null birthday or callback does nothing.
	 */
	private void handleIconClick(BirthdayVO birthday, ICallback callback) {
		if (birthday != null && callback != null) {
			// A just-added birthday is handled only after its id data has loaded
			if (birthday.isJustAdded()) {
				_birthdayIdLoadObserver = new BirthdayIdLoadObserver(callback);
				EventBus.getDefault().register(_birthdayIdLoadObserver, -1);
				if (birthday.isJustAdded()) {
					getLoader().show();
					return;
				}
				EventBus.getDefault().unregister(_birthdayIdLoadObserver);
				_birthdayIdLoadObserver = null;
			}
			callback.call();
		}
	}

	public static ManageBirthdaysFragment newInstance(int pageNumber) {
		ManageBirthdaysFragment fragment = new ManageBirthdaysFragment();
		Bundle args = new Bundle();
		args.putInt("title", pageNumber);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * The dialog cannot be dismissed by tapping outside. Confirming re-checks connectivity and, if
	 * still offline, calls this method again, so the dialog keeps coming back until a connection
	 * exists. Cancelling backs out of the activity.
	 */
	private void showConnectionError() {
		AlertDialog dialog = AlertDialog.newInstance(0, getString(R.string.warning), getString(R.string.connection_error), getString(R.string.exit),
				getString(R.string.reconnect));
		dialog.setStyle(0, R.style.SimpleDialogTheme);
		dialog.setCancelable(false);
		dialog.show(getActivity().getSupportFragmentManager(), DIALOG_CONNECTION_ERROR);
		dialog.getDispatcher().addEventListener("onConfirm", new ISelectListener() {

			@Override
			public void handleItemSelectEvent(EventObject ev) {
				if (!Utils.isConnectionExist(getActivity())) {
					showConnectionError();
				}
			}
		});
		dialog.getDispatcher().addEventListener("onCancel", new ISelectListener() {

			@Override
			public void handleItemSelectEvent(EventObject ev) {
				getActivity().onBackPressed();
			}
		});
	}

	@Override
	public int getLayoutId() {
		return R.layout.layout_fragment_manage_birthdays;
	}

	/**
	 * Fills the list from a sorted copy of the managed friends. With at least one entry it hides
	 * the no-friends text and swaps the data in; with none it clears the adapter and shows the
	 * text instead. onResume calls this, so the list is rebuilt each time the fragment resumes.
	 */
	public void initAdapter() {
		ArrayList<BirthdayVO> temp = FriendsListManager.getInstance().getCopySortedFriendsForManaging();
		if (temp.size() > 0) {
			_txtNoFriends.setVisibility(View.GONE);
			_editFriendsAdapter.swapArray(temp);
			_listView.setVisibility(View.VISIBLE);
		} else {
			_listView.setVisibility(View.GONE);
			_editFriendsAdapter.clear();
			_txtNoFriends.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		_txtNoFriends = (TextView) view.findViewById(R.id.txt_no_text);
		_txtNoFriends.setText(getString(R.string.no_friends));
		_listView = (ListView) view.findViewById(R.id.pull_refresh_expandable_list);
		_listView.setSelector(android.R.color.transparent);
		_editFriendsAdapter = new EditFriendsAdapter(this, getActivity(), R.layout.layout_friend_edit_item);
		_listView.setAdapter(_editFriendsAdapter);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				BirthdayVO selectedFriend = (BirthdayVO) parent.getItemAtPosition(pos);
				// Only rows whose month is -1 open the add-friend screen on a plain tap; other
				// rows ignore the tap.
				if (selectedFriend.getMonth() == -1) {
					getParentActivity().showAddFriendFragment(selectedFriend);
				}
			}
		});
		return view;
	}

	/**
	 * Opens the add-friend screen for vo once handleIconClick lets the action run.
	 */
	public void onEditIconClick(final BirthdayVO vo) {
		handleIconClick(vo, new ICallback() {

			@Override
			public void call() {
				getParentActivity().showAddFriendFragment(vo);
			}
		});
	}

	/**
	 * Asks for confirmation in a dialog on the child fragment manager. On confirm the row leaves
	 * the adapter at once, an emptied list is replaced by the no-friends text, and
	 * FriendsListManager queues the removal.
	 */
	public void onRemoveIconClick(final BirthdayVO vo) {
		handleIconClick(vo, new ICallback() {

			@Override
			public void call() {
				Logger.debug("ManageBirthdaysFragment.onRemoveIconClick #" + vo.getAppId());
				FragmentManager fm = getChildFragmentManager();
				AlertDialog dialog = AlertDialog.newInstance(0,
						getString(R.string.are_you_sure_you_want_to_remove_friend_from_list_, vo.getName()));
				dialog.setStyle(0, R.style.SimpleDialogTheme);
				dialog.show(fm, "remove_dialog");
				dialog.getDispatcher().addEventListener("onConfirm", new ISelectListener() {

					@Override
					public void handleItemSelectEvent(EventObject ev) {
						_editFriendsAdapter.remove(vo);

						if (_editFriendsAdapter.getCount() == 0) {
							_listView.setVisibility(View.GONE);
							_txtNoFriends.setVisibility(View.VISIBLE);
						}
						FriendsListManager.getInstance().removeFriendToQueue(vo,
								getActivity().getApplicationContext());
					}
				});
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The connection dialog does not block loading; initAdapter still runs offline from
		// whatever FriendsListManager holds.
		if (!Utils.isConnectionExist(getActivity())) {
			showConnectionError();
		}
		initAdapter();
	}

	@Override
	public void onStop() {
		// Unregistering keeps a pending observer from calling back into a stopped fragment; the
		// deferred action is dropped, not replayed later.
		super.onStop();
		if (_birthdayIdLoadObserver != null) {
			EventBus.getDefault().unregister(_birthdayIdLoadObserver);
			_birthdayIdLoadObserver = null;
		}
	}

	/**
	 * Receives DataInitializedEvent from the default EventBus and ignores any event whose
	 * initialized data lacks 700.
	 */
	public class BirthdayIdLoadObserver {
		private ICallback callback;

		public BirthdayIdLoadObserver(ICallback cb) {
			callback = cb;
		}

		public void onEvent(DataInitializedEvent ev) {
			if (ev.getInitializedData().contains(700)) {
				// The event can be delivered on the posting thread, so hiding the loader, the
				// callback and unregistering run on the UI thread. The callback is nulled after
				// its one call.
				getParentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getLoader().hide();
						callback.call();
						callback = null;
						EventBus.getDefault().unregister(BirthdayIdLoadObserver.this);
					}
				});
			}
		}
	}
}
