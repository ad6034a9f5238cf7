/*
 * Runs the screen that imports birthdays from Facebook or the contacts list as a stack of
 * fragments in one container. The root list fragment, tagged "load_list", raises events that push
 * either a list of friends without birthdays ("loaded_list") or a birthday editor ("edit_list"),
 * and both of those raise "onEdit" to push the add/edit form ("add_friend"). Each step rewires the
 * header's OK and back buttons. onBackPressed picks what to do from the back stack and from which
 * fragments are present, then reattaches the listeners for the screen it reveals. When only the
 * root remains, back finishes the activity with a result saying whether any item started adding.
 */
package com.ixvelix.bday.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvelix.bday.R;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.events.BirthdayEditEvent;
import com.ixvelix.bday.fragments.AddFriendFragment;
import com.ixvelix.bday.fragments.AddingWithoutBirthdaysFriendsFragment;
import com.ixvelix.bday.fragments.DispatcherFragment;
import com.ixvelix.bday.fragments.ManageBirthdaysFragment;
import com.ixvelix.bday.fragments.ManageFriendsListFragment;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.ui.HeaderLayout;
import com.ixvelix.bday.ui.HeaderLeftButton;
import com.ixvelix.bday.ui.LoaderImageView;
import com.ixvelix.bday.ui.dialogs.AlertDialog;
import com.ixvelix.bday.managers.TypefaceManager;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.EventObject;

public class AddItemsListActivity extends FragmentActivity
{
	/**
	 * initHeader puts this in front of long header titles on API levels 12 to 16.
	 */
	private static final String DOUBLE_BYTE_SPACE = "　";
	
	/**
	 * Values of the "what_to_load" intent extra; onCreate sets the loading text and header title
	 * only for these two values.
	 */
	public static final int LOAD_FACEBOOK = 0;
	public static final int LOAD_CONTACTS = 1;
	
	private HeaderLayout _headerLayout;
	private TextView _loadingText;
	private View _loadingView;
	private ImageView _imgOk;
	private HeaderLeftButton _imgBack;
	
	/**
	 * Set just before the cancel-edit flow calls onBackPressed, so that call skips the "edit_list"
	 * prompt branch and pops instead; the final branch clears it again.
	 */
	private boolean _isAfterPopup = false;
	private LoaderImageView _loadingListProgress;
	/**
	 * Non-null only while the add/edit form is on screen; onBackPressed checks it to know it is
	 * unwinding from the form.
	 */
	private AddFriendFragment _addFriendFragment;
	/**
	 * Non-null while the birthday editor is on the stack; the confirm listener uses it to choose
	 * modifying over adding.
	 */
	private ManageBirthdaysFragment _manageBirthdaysFragment;
	
	/**
	 * Default action of both header buttons: behave like the system back key.
	 */
	private OnClickListener _backListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			onBackPressed();
		}
	};
	
	@Override
	public void onBackPressed()
	{
		// Hides the keyboard first, so it does not stay open over the screen revealed after the
		// pop.
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		View v = getCurrentFocus();
		if(v != null)
		{
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		
		// The root fragment committed in onCreate; the finish branch and the return-to-root branch
		// both call it.
		ManageFriendsListFragment manageFragment = (ManageFriendsListFragment)getSupportFragmentManager().findFragmentByTag("load_list");
		// An empty back stack means the root list is showing: return result code 1111 with
		// "is_start_add", finish, then clear the list and play the reverse slide.
		if(getSupportFragmentManager().getBackStackEntryCount() == 0)
		{
			Intent intent = new Intent();
			intent.putExtra("is_start_add", manageFragment.isAnyItemStartAdd());
			setResult(1111, intent);
			finish();
			manageFragment.clear();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		}
		else if(_addFriendFragment != null)
		{
			// Popping the form reveals either the no-birthdays list or the birthday editor;
			// "onEdit" is registered again on whichever is present so the next edit opens a new
			// form.
			super.onBackPressed();
			DispatcherFragment withoutBdaysFragment = (DispatcherFragment)getSupportFragmentManager().findFragmentByTag("loaded_list");
			_addFriendFragment = null;
			_headerLayout.hideRight();
			_imgOk.setOnClickListener(_backListener);
			if(withoutBdaysFragment != null)
			{
				withoutBdaysFragment.addEventListener("onEdit", _addFriendListener);
				_headerLayout.showLeft();
				_imgBack.setOnClickListener(_backListener);
			}
			else
			{
				_manageBirthdaysFragment.addEventListener("onEdit", _addFriendListener);
			}
		}
		else if(getSupportFragmentManager().findFragmentByTag("edit_list") != null 
				&& !_isAfterPopup)
		{
			// Editor on screen and no prompt answered yet: go through the cancel flow, which may
			// ask about saving and later calls back here with _isAfterPopup set.
			_cancelEditListener.onClick(null);
		}
		else
		{
			// Return from a second-level list to the root: reset the header to OK only and
			// register the root's two navigation events again.
			_isAfterPopup = false;
			_manageBirthdaysFragment = null;
			_headerLayout.hideLeft();
			_headerLayout.showRight();
			super.onBackPressed();
			manageFragment.addEventListener("onAddWithoutBirthdays", _addWithoutBirthdays);
			manageFragment.addEventListener("onEditBirthdays", _editBirthdaysList);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		setContentView(R.layout.layout_screen_load_list);
		// A missing extra is treated as LOAD_FACEBOOK.
		int whatToLoad = getIntent().getIntExtra("what_to_load", LOAD_FACEBOOK);
		
		_headerLayout = (HeaderLayout)findViewById(R.id.deep_linking_layout);
		_loadingText = (TextView)findViewById(R.id.txt_static);
		_loadingView = findViewById(R.id.content_layout);
		_imgOk = (ImageView)findViewById(R.id.img_ok);
		_imgBack = (HeaderLeftButton)findViewById(R.id.img_back);
		
		_loadingListProgress = (LoaderImageView)findViewById(R.id.loading_cards_progress);
		
		_imgOk.setImageResource(R.drawable.model_btn_ok);
		_imgBack.setImageResource(R.drawable.model_btn_back);
		_headerLayout.hideLeft();
		_headerLayout.showRight();
		_imgBack.hideBadgeCount();
		_imgOk.setOnClickListener(_backListener);
		
		ManageFriendsListFragment manageFragment = ManageFriendsListFragment.newInstance(whatToLoad);
		// onLoadComplete may arrive off the UI thread, so hideSplash is posted with runOnUiThread,
		// and it is skipped once the activity is finishing.
		manageFragment.addEventListener("onLoadComplete", new ILoadListener()
		{
			@Override
			public void onLoadComplete(Object data)
			{
				if(!isFinishing())
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							hideSplash();
						}
					});
				}
			}
		});
		
		manageFragment.addEventListener("onAddWithoutBirthdays", _addWithoutBirthdays);
		manageFragment.addEventListener("onEditBirthdays", _editBirthdaysList);
		
		// The spinner stays visible until the root fragment reports onLoadComplete.
		_loadingListProgress.setVisibility(View.VISIBLE);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (manageFragment.isAnimationNeeded())
		{
			ft.setCustomAnimations(R.anim.push_right_in, R.anim.push_left_out, R.anim.push_left_in, R.anim.push_right_out);
		}
		// onBackPressed finds the root fragment by this "load_list" tag.
		ft.replace(R.id.fragments_container, manageFragment, "load_list");
		ft.commit();
		
		TextView txtHeader = (TextView)findViewById(R.id.txt_header);
		if(whatToLoad == LOAD_FACEBOOK)
		{
			_loadingText.setText(getString(R.string.adding_birthdays_from_facebook));
			initHeader(txtHeader, getString(R.string.add_from_facebook));
		}
		else if(whatToLoad == LOAD_CONTACTS)
		{
			_loadingText.setText(R.string.adding_birthdays_from_contacts);
			initHeader(txtHeader, getString(R.string.add_from_contacts));
		}
		
		TypefaceManager.setupTypeface(_loadingText, Typeface.NORMAL, _loadingText.getText().toString());
		TypefaceManager.setupTypeface(txtHeader, Typeface.BOLD, _loadingText.getText().toString());
	}
	
	/**
	 * Adds the prefix only when the API level is 12 through 16 and the title exceeds 15
	 * characters: a 16-character title on API 14 gets it, a 15-character one does not, and API 17
	 * never does.
	 */
	private void initHeader(TextView txtHeader, String text)
	{
		String fixString = "";
		if(android.os.Build.VERSION.SDK_INT >= 12 && android.os.Build.VERSION.SDK_INT <= 16
				&& text.length() > 15)
		{
			fixString = DOUBLE_BYTE_SPACE;
		}
		
		txtHeader.setText(
				new StringBuilder(fixString)
					.append(text)
					.toString());
	}
	
	/**
	 * Hides the spinner and slides the loading view up by the full screen height (for a 1920 px
	 * display, translationY goes from 0 to -1920), uncovering the list.
	 */
	private void hideSplash()
	{
		_loadingListProgress.setVisibility(View.GONE);
		ObjectAnimator.ofFloat(_loadingView, "translationY", 0, -getResources().getDisplayMetrics().heightPixels).start();
	}
	
	/**
	 * Handles "onEdit" from either second-level list: pushes the form, makes OK confirm the form,
	 * and makes back restore the default listeners before unwinding.
	 */
	private ISelectListener _addFriendListener = new ISelectListener()
	{
		@Override
		public void handleItemSelectEvent(EventObject info)
		{
			_imgBack.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					_imgOk.setImageResource(R.drawable.model_btn_ok);
					_imgOk.setOnClickListener(_backListener);
					_headerLayout.hideRight();
					_imgBack.setOnClickListener(_backListener);
					onBackPressed();
				}
			});
			
			// A source whose string form is non-empty is cast to the BirthdayVO to edit; otherwise
			// null is passed and the form creates a new friend.
			_addFriendFragment = AddFriendFragment.newInstance(info.getSource().toString().length() > 0 ? (BirthdayVO)info.getSource() : null, R.string.add_friend, 0);
			// The form's own save action does the same as the header OK button.
			_addFriendFragment.addEventListener("onSave", new ISelectListener()
			{
				
				@Override
				public void handleItemSelectEvent(EventObject event)
				{
					_confirmAddFriendListener.onClick(null);
				}
			});
			
			_imgOk.setImageResource(R.drawable.model_btn_ok);
			_headerLayout.showRight();
			_imgOk.setOnClickListener(_confirmAddFriendListener);
			_imgBack.setImageResource(R.drawable.model_btn_back);

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// Every push uses the back stack name "load_list", so each one is undone by a single
			// pop.
			ft.addToBackStack("load_list");
			ft.setCustomAnimations(R.anim.push_right_in, R.anim.push_left_out, R.anim.push_left_in, R.anim.push_right_out);
			ft.replace(R.id.fragments_container, _addFriendFragment, "add_friend");
			ft.commit();
		}
	};
	
	private OnClickListener _confirmAddFriendListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// If confirmAdd() returns false, nothing else runs and the form stays open.
			if(_addFriendFragment.confirmAdd())
			{
				if(_addFriendFragment.getCreatedFriend() != null)
				{
					// A newly created friend is queued as an addition.
					FriendsListManager.getInstance().addFriendToQueue(_addFriendFragment.getCreatedFriend(), AddItemsListActivity.this);
				}
				else
				{
					BirthdayVO vo = _addFriendFragment.getFriendForEdit();
					if(_manageBirthdaysFragment != null)
					{
						// The edited friend is queued as a modification when it came from the
						// birthday editor.
						FriendsListManager.getInstance().modifyFriendToQueue(vo, AddItemsListActivity.this);
					}
					else
					{
						AddingWithoutBirthdaysFriendsFragment manageWithoutBdays = 
							(AddingWithoutBirthdaysFriendsFragment)getSupportFragmentManager().findFragmentByTag("loaded_list");
						// When the edit came from the no-birthdays list, a BirthdayEditEvent is
						// posted on the EventBus and the friend is queued as an addition.
						de.greenrobot.event.EventBus.getDefault().post(new BirthdayEditEvent(BirthdayEditEvent.ACTION_EDITED, vo));
						FriendsListManager.getInstance().addFriendToQueue(vo, AddItemsListActivity.this);
					}
				}

				_imgOk.setImageResource(R.drawable.model_btn_ok);
				_headerLayout.hideRight();
				_imgBack.setOnClickListener(_backListener);
				// Reached with _addFriendFragment still set, so onBackPressed takes the branch
				// that pops the form.
				onBackPressed();
			}
		}
	};
	
	private OnClickListener _cancelEditListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// With no changes, leave the editor at once; otherwise ask whether to keep them.
			boolean wasChanged = FriendsListManager.getInstance().wasFriendsListChanged();
			if(!wasChanged)
			{
				_isAfterPopup = true;
				onBackPressed();
			}
			else if(wasChanged)
			{
				FragmentManager supportFragmentManager = getSupportFragmentManager();
				AlertDialog dlg = new AlertDialog();
				dlg.setStyle(DialogFragment.STYLE_NORMAL, R.style.SimpleDialogTheme);
				Bundle bundle = new Bundle();
				bundle.putString("title", getString(R.string.warning));
				bundle.putString("negative_button_text", getString(R.string.no));
				bundle.putString("message", AddItemsListActivity.this.getString(R.string.you_have_made_some_changes_do_you_want_to_save_them));
				dlg.setArguments(bundle);
				dlg.show(supportFragmentManager, "exit_dialog");
				dlg.getDispatcher().addEventListener("onConfirm", new ISelectListener()
				{
					@Override
					public void handleItemSelectEvent(EventObject info)
					{
						// The edits are sent as they are made; this waits for the ones still pending.
						ILoadListener syncListener = new ILoadListener()
						{
							@Override
							public void onLoadComplete(Object data)
							{
								_isAfterPopup = true;
								onBackPressed();
							}
						};
						// Runs the callback at once when everything is already synchronized;
						// otherwise FriendsListManager is given it to run when syncing ends.
						if (FriendsListManager.getInstance().isAllFriendsSyncronized())
							syncListener.onLoadComplete(null);
						else
							FriendsListManager.getInstance().setEndSyncronizedListener(syncListener);
					}
				});
				dlg.getDispatcher().addEventListener("onCancel", new ISelectListener()
				{
					@Override
					public void handleItemSelectEvent(EventObject info)
					{
						// Dropping the edit results before leaving discards the changes.
						FriendsListManager.getInstance().clearEditResults();
						_isAfterPopup = true;
						onBackPressed();
					}
				});
			}
		}
	};
	
	private OnClickListener _confirmEditListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
		}
	};
	
	
	/**
	 * Receives the friends without birthdays as an ArrayList in the event source and pushes them
	 * as "loaded_list"; OK is hidden and back returns to the root.
	 */
	private ISelectListener _addWithoutBirthdays = new ISelectListener()
	{
		@Override
		public void handleItemSelectEvent(EventObject info)
		{
			DispatcherFragment fragment = AddingWithoutBirthdaysFriendsFragment.newInstance((ArrayList)info.getSource());
			fragment.addEventListener("onEdit", _addFriendListener);

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.addToBackStack("load_list");
			ft.setCustomAnimations(R.anim.push_right_in, R.anim.push_left_out, R.anim.push_left_in, R.anim.push_right_out);
			ft.replace(R.id.fragments_container, fragment, "loaded_list");
			ft.commit();

			_headerLayout.hideRight();
			_headerLayout.showLeft();
			_imgBack.setOnClickListener(_backListener);
		}
	};
	
	/**
	 * Pushes the birthday editor as "edit_list"; its back button goes through _cancelEditListener
	 * so leaving with unsaved changes prompts first.
	 */
	private ISelectListener _editBirthdaysList = new ISelectListener()
	{
		@Override
		public void handleItemSelectEvent(EventObject info)
		{
			_manageBirthdaysFragment = ManageBirthdaysFragment.newInstance(R.string.manage_birthdays);

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.addToBackStack("load_list");
			ft.setCustomAnimations(R.anim.push_right_in, R.anim.push_left_out, R.anim.push_left_in, R.anim.push_right_out);
			ft.replace(R.id.fragments_container, _manageBirthdaysFragment, "edit_list");
			ft.commit();

			// Registered after the commit, on the instance just pushed, so editing a row opens the
			// add/edit form.
			_manageBirthdaysFragment.addEventListener("onEdit", _addFriendListener);
			_headerLayout.hideRight();
			_headerLayout.showLeft();
			_imgBack.setOnClickListener(_cancelEditListener);
		}
	};
}
