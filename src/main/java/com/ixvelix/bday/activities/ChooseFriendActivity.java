/*
 * Runs the app's main screen, where the user picks a friend or holiday from the birthday list,
 * then a category, then a card, and finally a way to publish it. Each step is a fragment placed in
 * one container under a shared header. The inner listener fields join the steps together.
 * Fragments and dialogs raise named events, and the matching listener updates the shared selection
 * fields (_selectedFriend, _selectedCard), rebinds the two header buttons and shows the next
 * fragment. Several other screens share the same container and header state: settings, feedback,
 * sent and received cards, a manage-birthdays edit mode and in-app purchase of premium cards.
 * onBackPressed, onResume and onActivityResult undo or finish these flows, and they resynchronize
 * the friends list when a child activity returns.
 */
package com.ixvelix.bday.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.util.LongSparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.vending.billing.Purchase;
import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.R;
import com.ixvelix.bday.adapters.ChooseCategoryAdapter;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.events.CustomEvent;
import com.ixvelix.bday.fragments.AddFriendFragment;
import com.ixvelix.bday.fragments.ChooseCategoryFragment;
import com.ixvelix.bday.fragments.CardsFragment;
import com.ixvelix.bday.fragments.ChooseFriendFragment;
import com.ixvelix.bday.fragments.DispatcherFragment;
import com.ixvelix.bday.fragments.FeedbackFragment;
import com.ixvelix.bday.fragments.ManageBirthdaysFragment;
import com.ixvelix.bday.fragments.SendCardFragment;
import com.ixvelix.bday.fragments.SettingsFragment;
import com.ixvelix.bday.fragments.ViewCardFragment;
import com.ixvelix.bday.interfaces.ICard;
import com.ixvelix.bday.interfaces.IPublishable;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.providers.social.IxvelixProvider;
import com.ixvelix.bday.providers.social.FacebookProvider;
import com.ixvelix.bday.publish.PublishAction;
import com.ixvelix.bday.ui.HeaderLeftButton;
import com.ixvelix.bday.ui.dialogs.AddFriendDialog;
import com.ixvelix.bday.ui.dialogs.AlertDialog;
import com.ixvelix.bday.ui.dialogs.InstallDialog;
import com.ixvelix.bday.ui.dialogs.PublishChoiceDialog;
import com.ixvelix.bday.utils.AppRater;
import com.ixvelix.bday.utils.BitmapCache;
import com.ixvelix.bday.utils.InAppPurchase;
import com.ixvelix.bday.data.FetchCustomUserSpecificDataAsyncTask;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.CategoryVO;
import com.ixvelix.bday.vos.HolidayVO;
import com.ixvelix.bday.vos.SendReceivedCardVO;
import com.ixvelix.bday.vos.UserVO;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sessionm.api.SessionM;

import java.util.ArrayList;
import java.util.EventObject;

import net.hockeyapp.android.CrashManager;

/**
 * Works with the header buttons, ad controls, sliding menu, menu fragment and fragment list that
 * it inherits from AdMenuActivity.
 */
public class ChooseFriendActivity extends AdMenuActivity {

	public static final String LOG_TAG = "ChooseFriendActivity";
	private ChooseCategoryFragment _categoryFragment;
	private ChooseFriendFragment _chooseFriendFragment;
	/**
	 * The friend chosen from the list. It is null for holiday cards, so the publish paths pass -1
	 * and an empty id when it is null.
	 */
	private BirthdayVO _selectedFriend;
	/**
	 * The card being viewed, shared or bought. The purchase and savePayment path reads its id, so
	 * it must be set before a purchase starts.
	 */
	private CardVO _selectedCard;
	private SendCardFragment _sendCardFragment;
	private ViewCardFragment _viewCardFragment;
	private AddFriendFragment _addFriendFragment;
	private SettingsFragment _settingsFragment;
	private FeedbackFragment _feedbackFragment;
	private ManageBirthdaysFragment _manageBirthdaysFragment;
	private boolean _isPermissionAskedAfterPopup = false;
	/**
	 * Set by social action 7 and consumed once in onActivityResult, when the provider is
	 * initialized and has publish permission.
	 */
	private boolean _isNeedToSendReminderRequest = false;
	private Purchase _purchase;
	/**
	 * Set by request results 999 (when was_published is set) and 3001. onResume then clears the
	 * selection, returns to the birthday list and resets this flag.
	 */
	private boolean _cardWasPublished = false;
	/**
	 * True while the manage-birthdays screen is open. The two switch methods flip it rather than
	 * assign it, so callers must know its current value.
	 */
	private boolean _isInEditMode = false;
	/**
	 * Counts the pending synchronization callbacks started by friendsListSynchronization. The list
	 * is refreshed once the count drops to zero or below.
	 */
	private int _reinitCount = 0;
	/**
	 * Set together with _cardWasPublished after a successful share. onResume then drops the
	 * card-flow fragments and restores the menu header.
	 */
	private boolean _needToRestoreBack = false;
	
	/**
	 * The default handler for the right header button. It opens AddFriendDialog and subscribes to
	 * its four choices on the dialog's dispatcher after show().
	 */
	private OnClickListener _onAddFriends = new OnClickListener() {
		@Override
		public void onClick(View v) {
			FragmentManager fm = getSupportFragmentManager();
			final AddFriendDialog dialogAddFriend = new AddFriendDialog();
			dialogAddFriend.setStyle(DialogFragment.STYLE_NORMAL, R.style.SimpleDialogTheme);
			dialogAddFriend.show(fm, "");
			
			dialogAddFriend.getDispatcher().addEventListener("onAddFacebookFriends", new ISelectListener() {
				@Override
				public void handleItemSelectEvent(EventObject e) {
					// An IxvelixProvider user has no Facebook session yet. Logging in first with
					// true makes facebookLoginSuccessfull open the Facebook import screen
					// afterwards.
					if (AppSettings.getInstance().getSocialProvider() instanceof IxvelixProvider) {
						loginWithFacebook(true);
					} else {
						addFromFacebookFriends();
					}
				}
			});
			
			dialogAddFriend.getDispatcher().addEventListener("addFriendsFromContacts", new ISelectListener() {
				
				@Override
				public void handleItemSelectEvent(EventObject e) {
					Tracker t = getTracker();
					t.send(new HitBuilders.EventBuilder()
							.setCategory("UX")
							.setAction("touch")
							.setLabel("Contacts")
							.build());
					// AppSettings stores the fragment class name as the last screen, while the
					// tracker gets a readable name.
					String screenName = "com.ixvelix.bday.fragments.ManageFriendsListFragment";
					AppSettings.getInstance().setLastScreenName(screenName);
					t.setScreenName("Add from Contacts");
					t.send(new HitBuilders.AppViewBuilder().build());
					
					// The blocker stays up until request 1111 returns and
					// friendsListSynchronization decides when to hide it.
					showBlocker(true);
					Intent intent = new Intent(ChooseFriendActivity.this, AddItemsListActivity.class);
					// what_to_load 1 loads contacts here, and addFromFacebookFriends passes 0.
					// Both come back through request code 1111.
					intent.putExtra("what_to_load", 1);
					startActivityForResult(intent, 1111);
					overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
				}
			});

			dialogAddFriend.getDispatcher().addEventListener("onEditBirthdays", new ISelectListener() {
				
				@Override
				public void handleItemSelectEvent(EventObject e) {
					Tracker t = getTracker();
					t.send(new HitBuilders.EventBuilder()
							.setCategory("UX")
							.setAction("touch")
							.setLabel("Edit Birthdays")
							.build());
					String screenName = "com.ixvelix.bday.fragments.ManageBirthdaysFragment";
					AppSettings.getInstance().setLastScreenName(screenName);
					t.setScreenName("Edit Birthdays");
					t.send(new HitBuilders.AppViewBuilder().build());
					
					// Reuses the edit-mode toggle. It passes the real right button because that
					// listener returns at once on a null view.
					_switchEditModeListener.onClick(_ivUpperRight);
				}
			});			
			
			dialogAddFriend.getDispatcher().addEventListener("addFriendManually", new ISelectListener() {
				
				@Override
				public void handleItemSelectEvent(EventObject e) {
					Tracker t = getTracker();
					t.send(new HitBuilders.EventBuilder()
							.setCategory("UX")
							.setAction("touch")
							.setLabel("Manual")
							.build());
					String screenName = "com.ixvelix.bday.fragments.AddFriendFragment";
					AppSettings.getInstance().setLastScreenName(screenName);
					t.setScreenName("Add Friend Manually");
					t.send(new HitBuilders.AppViewBuilder().build());
					
					// An event whose source is an empty string makes _addFriendListener open a
					// blank form instead of editing a friend.
					_addFriendListener.handleItemSelectEvent(new EventObject(""));
				}
			});			
		}
	};
	
	/**
	 * When a category is chosen, opens the card list for that category id, titled with the word
	 * "Category" plus the localized category name.
	 */
	private ISelectListener _sendCardFromCategoryListener = new ISelectListener() {
		private String[] _categories;
		
		// Localizes a raw category name by its position. If name equals entry i of
		// R.array.categories, it returns the string resource ChooseCategoryAdapter.CATEGORIES[i];
		// otherwise it returns name unchanged. For example, a name matching the third entry
		// becomes CATEGORIES[2]. This relies on both arrays being in the same order, and on
		// _categories being loaded first.
		public String getItemName(String name) {
			for (int i = 0; i < _categories.length; i++) {
				if (_categories[i].equals(name)) {
					name = getString(ChooseCategoryAdapter.CATEGORIES[i]);
					break;
				}
			}
			return name;
		}
		
		@Override
		public void handleItemSelectEvent(EventObject e) {
			CategoryVO vo = (CategoryVO)e.getSource();
			setHeader(getString(R.string.choose_a_card));
			// Must be loaded before getItemName runs on the next line, because that method reads
			// _categories.
			_categories = getResources().getStringArray(R.array.categories);
			_sendCardFragment = SendCardFragment.newInstance(getString(R.string.category) + " " + getItemName(vo.getName()), vo.getId());
			_sendCardFragment.addEventListener("onCardSelected", _sendCardListener);
			// Both events go to _sendCardListener, which opens ShareCardActivity for the card from
			// the event.
			_sendCardFragment.addEventListener("onBuyPremiumCard", _sendCardListener);
			showFragment(_sendCardFragment, R.string.choose_a_card, R.string.choose_a_category, "card");			
		}
	};
	
	/**
	 * Stores the card, blocks the UI and starts an in-app purchase with the card id. The result
	 * arrives in _purchaseCompletedListener.
	 */
	private ISelectListener _startBuyListener = new ISelectListener() {
		
		@Override
		public void handleItemSelectEvent(EventObject e) {
			_selectedCard = (CardVO)e.getSource();
			showBlocker(true);
			InAppPurchase.getInstance().purchaseDPI(_selectedCard.getId(), _purchaseCompletedListener);
		}
	};
	
	/**
	 * Receives the server's answer from savePayment and moves to the UI thread before touching
	 * views or showing toasts. It refetches categories, and the blocker is hidden only when that
	 * fetch ends. It then reports the result: null shows a generic toast, text containing "error"
	 * is shown as is, and anything else tells the visible fragment the card was bought.
	 */
	private ILoadListener _savePaymentListener = new ILoadListener() {
		
		@Override
		public void onLoadComplete(final Object obj) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					final ILoadListener categoriesListener = new ILoadListener() {
						@Override
						public void onLoadComplete(Object object) {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									showBlocker(false);
								}
							});
						}
					};
					// Categories (data type 400) are fetched again and initialized.
					new FetchCustomUserSpecificDataAsyncTask(ChooseFriendActivity.this, 400) {
						@Override
						public void onPostExecute(Boolean result) {
							super.onPostExecute(result);
							categoriesListener.onLoadComplete(result);
						}
					}.execute();
					
					if (obj != null) {
						if (obj.toString().indexOf("error") != -1){
							Toast.makeText(ChooseFriendActivity.this, obj.toString(), Toast.LENGTH_LONG).show();
						} else {
							// An open card view takes precedence. Otherwise the card list is told,
							// and failing that the category screen.
							if (_viewCardFragment == null) {
								if (_sendCardFragment != null) {
									_sendCardFragment.cardWasBought(_selectedCard.getId());										
								} else
									if (_categoryFragment != null) {
										_categoryFragment.cardWasBought(_selectedCard.getId());
									}
							} else {
								_viewCardFragment.cardWasBought();
							}
						}
					} else {
						Toast.makeText(ChooseFriendActivity.this, "Problem to make purchase", Toast.LENGTH_LONG).show();
					}				
				}
			});
		}
	};
	
	/**
	 * Handles the OK button on the add-friend form. If confirmAdd accepts the input, a newly
	 * created friend is queued as an addition and an edited one as a modification. The header is
	 * then put back to the manage-birthdays look before going back.
	 */
	private OnClickListener _confirmAddFriendListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (_addFriendFragment.confirmAdd()) {
				if (_addFriendFragment.getCreatedFriend() != null) {
					FriendsListManager.getInstance().addFriendToQueue(_addFriendFragment.getCreatedFriend(), getApplicationContext());					
				} else
					FriendsListManager.getInstance().modifyFriendToQueue(_addFriendFragment.getFriendForEdit(), getApplicationContext());
				_ivUpperRight.setImageResource(R.drawable.model_btn_plus);
				_ivUpperRight.setOnClickListener(_onAddFriends);
				if (_isInEditMode) {
					_headerLayout.hideRight();
				}
				_ivUpperLeft.setOnClickListener(_backListener);
				_ivUpperLeft.setImageResource(R.drawable.model_btn_remove_friend);
				onBackPressed();
			} 
		}
	};
	
	/**
	 * Runs when queued friend edits have finished syncing, or at once if nothing is pending. Edit
	 * results are cleared first, and the list refresh and back step run on the UI thread.
	 */
	private ILoadListener _friendListChangedListener = new ILoadListener() {
		
		@Override
		public void onLoadComplete(final Object obj) {
			FriendsListManager.getInstance().clearEditResults();
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					_chooseFriendFragment.refreshFriendsList();									
					showBlocker(false);
					onBackPressed();			
				}
			});
		}
	};
	
	/**
	 * Toggles manage-birthdays mode. On leaving it checks, in order: added friends without a
	 * birthday, then deleted friends, then whether anything changed at all. The first two cases
	 * show a confirm dialog whose Yes still saves. An unchanged list just switches back without
	 * syncing.
	 */
	private OnClickListener _switchEditModeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == null) {
				return;
			}
			
			if (_isInEditMode) {
				// A month of -1 marks a friend whose birthday is not set (see
				// isAllBirthdaysAssigned).
				if (FriendsListManager.getInstance().getAddedFriends().size() > 0 && !isAllBirthdaysAssigned()) {
					showAlertDialog(getString(R.string.seems_like_you_forgot_to_set));
					return;
				}
				
				if (FriendsListManager.getInstance().getDeletedFriends().size() > 0) {
					showAlertDialog(getString(R.string.seems_like_you_remove_some_of_your_friends));
					return;
				}
				
				if (!FriendsListManager.getInstance().wasFriendsListChanged()) {
					switchFromEditToNormalMode();
					return;
				}
				
				showBlocker(true);
				// The edits are sent as they are made; this waits for the ones still pending.
				if (FriendsListManager.getInstance().isAllFriendsSyncronized())
					_friendListChangedListener.onLoadComplete(null);
				else
					FriendsListManager.getInstance().setEndSyncronizedListener(_friendListChangedListener);
			} else {
				switchFromNormalToEditMode();
				AppSettings.getInstance().setLastScreenName("Edit Birthdays");
				Tracker tracker = getTracker();
				tracker.setScreenName("Edit Birthdays");
				// Send a screen view.
				tracker.send(new HitBuilders.AppViewBuilder().build());
			}
		}
	};
	
	/**
	 * The event source is a card id (a Long). It looks up the card, notes whether it differs from
	 * the previous selection, and opens a new ViewCardFragment wired to purchase, login, like and
	 * publish events. onCreate (screen_behavior 3) and social action 5 also call it.
	 */
	private ISelectListener _cardViewListener = new ISelectListener() {
		
		@Override
		public void handleItemSelectEvent(EventObject e) {
			AppSettings.getInstance().getSocialProvider().canPublish(true);
			CardVO selectedCard = CategoriesManager.getInstance().getCardById((Long)e.getSource());
			
			boolean isCardChanged = _selectedCard != selectedCard;
			_selectedCard = selectedCard;
			_menuFragment.setMenuItemIndex(-1);
			_viewCardFragment = ViewCardFragment.newInstance(_selectedCard, isCardChanged);
			_viewCardFragment.addEventListener("start_requst", new ILoadListener() {

				@Override
				public void onLoadComplete(Object obj) {
					// An action of 0 shows the blocker; any other value hides it.
					int action = (Integer) ((CustomEvent)obj).getSource();
					showBlocker(action == 0);
				}
			});
			_viewCardFragment.addEventListener("onLoginWithFacebook", new ILoadListener() {
				
				@Override
				public void onLoadComplete(Object obj) {
					loginWithFacebook(false);
				}
			});
			_viewCardFragment.addEventListener("onItemSelected", new ISelectListener() {
				
				@Override
				public void handleItemSelectEvent(EventObject e) {
					_selectedFriend = (BirthdayVO)e.getSource();
					showBlocker(true);
					showPublishDialog();
				}
			});
			_viewCardFragment.addEventListener("onBuyPremiumCard", _startBuyListener);
			// Picking another card from inside the view comes back here and replaces the view with
			// a new one.
			_viewCardFragment.addEventListener("onCardSelected", _cardViewListener);
			_menuFragment.setMenuItemIndex(-1);
			showFragment(_viewCardFragment, _selectedCard.getTitle());
		}
	};
	
	private OnClickListener _backListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};
	
	/**
	 * Opens the add/edit friend form. The right button becomes OK, bound to
	 * _confirmAddFriendListener. The left button becomes back, and it restores the plus and
	 * remove-friend header before going back.
	 */
	private ISelectListener _addFriendListener = new ISelectListener() {
		@Override
		public void handleItemSelectEvent(EventObject e) {
			_ivUpperLeft.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					_ivUpperRight.setImageResource(R.drawable.model_btn_plus);
					_ivUpperRight.setOnClickListener(_onAddFriends);
					_ivUpperLeft.setOnClickListener(_backListener);
					_ivUpperLeft.setImageResource(R.drawable.model_btn_remove_friend);
					onBackPressed();				
				}
			});
			// An empty-string source means a new friend; any other source is cast to BirthdayVO
			// and edited.
			_addFriendFragment = AddFriendFragment.newInstance(e.getSource().toString().length() > 0 ? (BirthdayVO) e.getSource() : null, R.string.add_friend, 0);
			_addFriendFragment.addEventListener("onSave", new ISelectListener() {
				@Override
				public void handleItemSelectEvent(EventObject e) {
					// The form's own save event uses the same confirm path as the header OK
					// button. That listener ignores its view argument, so null is passed.
					_confirmAddFriendListener.onClick(null);
				}
			});
			getSlidingMenu().setTouchModeAbove(2);
			_ivUpperRight.setImageResource(R.drawable.model_btn_ok);
			_headerLayout.showRight();
			_ivUpperRight.setOnClickListener(_confirmAddFriendListener);
			_ivUpperLeft.setImageResource(R.drawable.model_btn_back);
			showFragment(_addFriendFragment, R.string.add_friend, R.string.choose_a_friend, null);
		}
	};
	
	/**
	 * A null purchase shows an error toast and unblocks the UI. Otherwise it logs the unlock and
	 * sends the card id, the purchase's original JSON and its signature to the server. The blocker
	 * stays up until _savePaymentListener's category refetch ends.
	 */
	private ILoadListener _purchaseCompletedListener = new ILoadListener() {
		
		@Override
		public void onLoadComplete(Object obj) {
			_purchase = (Purchase)obj;
			
			if (_purchase == null) {
				String error = getResources().getString(R.string.purchase_complete_error);
				Toast.makeText(ChooseFriendActivity.this, error, Toast.LENGTH_LONG).show();
				showBlocker(false);
			} else {
				getTracker().send(new HitBuilders.EventBuilder()
				.setCategory("Premium Card")
				.setAction("premium_card_is_unlocked")
				.setLabel(null)
				.build());
			
				ServerCommunicator.savePayment(String.valueOf(_selectedCard.getId()), _purchase.getOriginalJson() , _purchase.getSignature(), _savePaymentListener);
			}
		}
	};
	
	/**
	 * Opens ShareCardActivity with the card and the current friend, which is null for holiday
	 * cards. The share result returns as request 999.
	 */
	private ISelectListener _sendCardListener = new ISelectListener() {
		
		@Override
		public void handleItemSelectEvent(EventObject e) {
			_selectedCard = (CardVO)e.getSource();
			showBlocker(true);
			Intent intent = new Intent(ChooseFriendActivity.this, ShareCardActivity.class);
			intent.putExtra("card", _selectedCard);
			intent.putExtra("friend", _selectedFriend);
			startActivityForResult(intent, 999);
			showBlocker(false);
		}
	};
	
	/**
	 * A BirthdayVO source opens the category screen for that friend. A HolidayVO source skips
	 * categories, clears the friend and opens the holiday's card list. Either way, card-selected
	 * and buy events from the new fragment go to _sendCardListener.
	 */
	private ISelectListener _friendItemSelected = new ISelectListener() {
		@Override
		public void handleItemSelectEvent(EventObject e) {
			getSlidingMenu().setTouchModeAbove(2);
			
			DispatcherFragment fragment;
			
			if (!(e.getSource() instanceof HolidayVO)) {
				_selectedFriend = (BirthdayVO)e.getSource();			
				_categoryFragment = ChooseCategoryFragment.newInstance(_selectedFriend.getOriginId(), 
						_selectedFriend.getName(), getResources(), _selectedFriend.getOriginSource(),
						_selectedFriend.getGender(), _selectedFriend.getUserPicURL());
				showBlocker(false);
				_isNeedToShowAd = true;
				_ivUpperLeft.setImageResource(R.drawable.model_btn_back);
				_ivUpperLeft.setOnClickListener(_backListener);
				showFragment(_categoryFragment, R.string.choose_a_category, R.string.choose_a_friend, "category");
				_categoryFragment.addEventListener("onListItemSelected", _sendCardFromCategoryListener);
				fragment = _categoryFragment;
			} else {
				HolidayVO vo = (HolidayVO)e.getSource();
				_selectedFriend = null;
				_sendCardFragment = SendCardFragment.newInstance(vo.getName(), vo.getId());
				fragment = _sendCardFragment;
				showFragment(_sendCardFragment, R.string.choose_a_card, R.string.choose_a_category, "card");
			}
			fragment.addEventListener("onCardSelected", _sendCardListener);
			fragment.addEventListener("onBuyPremiumCard", _sendCardListener);
			_headerLayout.hideRight();
			getTracker().send(new HitBuilders.EventBuilder()
			.setCategory("Choose a friend")
			.setAction("friend_select")
			.setLabel(null)
			.build());
		}

	};
	
	/**
	 * Handles onAction events from the social provider, whose action number is carried in the
	 * CustomEvent source. It is registered in onResume, onActivityResult and
	 * facebookLoginSuccessfull, and removed in onPause.
	 */
	private ILoadListener _socialListener = new ILoadListener() {
		
		@Override
		public void onLoadComplete(Object obj) {
			int action = (Integer)((CustomEvent)obj).getSource();
			switch (action) {
				// Shows the ad only when there is no card or the card is free (isPaid 0). It then
				// reopens the current card's view and gives the left button back to the menu.
				case 5:
					if (_selectedCard == null || _selectedCard.isPaid() == 0) {
						showAd(true);
					}
					
					getSlidingMenu().setTouchModeAbove(1);
					showBlocker(false);
					_cardViewListener.handleItemSelectEvent(new EventObject(_selectedCard.getId()));
					_ivUpperLeft.setImageResource(R.drawable.model_btn_slide_panel);
					_ivUpperLeft.setOnClickListener(_toggleMenuListener);
					break;
					
				// Defers the reminder permission handling to the next provider result in
				// onActivityResult.
				case 7:
					_isNeedToSendReminderRequest = true;
					break;
					
				case 8:
					showBlocker(false);
					
					getTracker().send(new HitBuilders.EventBuilder()
					.setCategory("Choose a card")
					.setAction("card")
					.setLabel(null)
					.build());
					break;
					
				// Actions 18 and 20 are passed on as like and unlike to the open card view, if
				// there is one.
				case 18:
					if (_viewCardFragment != null)
						_viewCardFragment.like();
					break;
					
				case 20:
					if (_viewCardFragment != null)
						_viewCardFragment.unlike();
					break;
					
				default:
					break;
			}
		}
	};
	
	/**
	 * Expects _isInEditMode to be false, so the flip makes it true. It hides the ad, opens
	 * ManageBirthdaysFragment (whose onEdit opens the edit form), and then derives the header from
	 * the new flag.
	 */
	private void switchFromNormalToEditMode() {
		_isInEditMode = !_isInEditMode;
		getSlidingMenu().setTouchModeAbove(2);
		hideBottomAd();
		_manageBirthdaysFragment = ManageBirthdaysFragment.newInstance(R.string.manage_birthdays);
		_manageBirthdaysFragment.addEventListener("onEdit", _addFriendListener);
		showFragment(_manageBirthdaysFragment, R.string.manage_birthdays, R.string.choose_a_friend, "manage_birthdays");
		updateScreenControlsState();
	}
	
	/**
	 * Flips the flag back before showBottomAd, because the override of that method shows nothing
	 * while edit mode is on.
	 */
	private void switchFromEditToNormalMode() {
		_isInEditMode = !_isInEditMode;
		getSlidingMenu().setTouchModeAbove(1);
		updateScreenControlsState();
		showBottomAd();
	}

	/**
	 * Derives both header buttons from _isInEditMode. In edit mode, the right button is OK and
	 * leaves edit mode, the left button uses the remove-friend icon but acts as back, and the
	 * right slot is hidden. In normal mode, the plus opens the add dialog, the left button toggles
	 * the menu, and the right slot is shown.
	 */
	private void updateScreenControlsState() {
		_ivUpperRight.setOnClickListener(_isInEditMode ? _switchEditModeListener : _onAddFriends);
		_ivUpperLeft.setOnClickListener(_isInEditMode ? _backListener : _toggleMenuListener);
		_ivUpperRight.setImageResource(_isInEditMode ? R.drawable.model_btn_ok : R.drawable.model_btn_plus);
		if (_isInEditMode)
			_headerLayout.hideRight();
		else
			_headerLayout.showRight();
		_ivUpperLeft.setImageResource(_isInEditMode ? R.drawable.model_btn_remove_friend : R.drawable.model_btn_slide_panel);
	}
	
	/**
	 * Asks whether to save with Yes/No buttons. Only onConfirm is handled, and it saves the same
	 * way as a normal exit from edit mode. Declining leaves the user in edit mode.
	 */
	private void showAlertDialog(String message) {
		FragmentManager fm = getSupportFragmentManager();
		final AlertDialog dlg = new AlertDialog();
		dlg.setStyle(DialogFragment.STYLE_NORMAL, R.style.SimpleDialogTheme);
		Bundle bundle = new Bundle();
		bundle.putString("message", message);
		bundle.putString("positive_button_text", getString(R.string.yes_save));
		bundle.putString("negative_button_text", getString(R.string.no_wait));
		dlg.setArguments(bundle);

		dlg.show(fm, "exit_dialog");
		dlg.getDispatcher().addEventListener("onConfirm", new ISelectListener() {
			
			@Override
			public void handleItemSelectEvent(EventObject e) {
				showBlocker(true);
				if (FriendsListManager.getInstance().isAllFriendsSyncronized())
					_friendListChangedListener.onLoadComplete(null);
				else
					FriendsListManager.getInstance().setEndSyncronizedListener(_friendListChangedListener);
			}
		});
	}
	
	/**
	 * Without a user or a social provider, it restarts LaunchActivity with reinit and finishes.
	 * Otherwise it sets up the header and picks the first screen from the screen_behavior extra: 1
	 * is the category screen for the friend in the extras, 3 is the card view for card_id, and
	 * anything else is the birthday list. The intro dialog appears only for a just-installed user.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        UserVO user = AppSettings.getInstance().getUser();        
        if (user == null || AppSettings.getInstance().getSocialProvider() == null) {
        	Intent reinit = new Intent(ChooseFriendActivity.this, LaunchActivity.class);
        	reinit.putExtra("reinit", true);
        	startActivity(reinit);
        	// The return stops the code below from reading the null user or provider.
        	finish();
        	return;
        }
        
		CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID");

		AppEventsLogger.newLogger(getApplicationContext()).logEvent(LOG_TAG + " started");
		
		// Must run before init, because init sets listeners on the views found here.
		initControls();
        
		init();
        showBlocker(false);

        FragmentManager fm = getSupportFragmentManager();

        switch (getIntent().getIntExtra("screen_behavior", -1)) {
        
	        case 1:
		        _categoryFragment = ChooseCategoryFragment.newInstance(getIntent().getLongExtra("friend_id", -1),
		        		getIntent().getStringExtra("friend_name"), getResources(), 
		        		0, 
		        		getIntent().getStringExtra("gender"), null);
		        fm.beginTransaction().add(R.id.fragments_container, _categoryFragment, "show_category").commit();
		        _categoryFragment.addEventListener("onListItemSelected", _sendCardFromCategoryListener);
		        getSlidingMenu().setTouchModeAbove(2);
		        break;
	        	
	        case 3:
	        	_cardViewListener.handleItemSelectEvent(new CustomEvent(getIntent().getLongExtra("card_id", -1)));
	        	getSlidingMenu().setTouchModeAbove(2);
	        	break;
	        	
	        default:
				_chooseFriendFragment = ChooseFriendFragment.newInstance(R.string.birthdays);
				initChooseFriendsListeners();			
		        fm.beginTransaction().add(R.id.fragments_container, _chooseFriendFragment, "choose_friend").commit();
		        setHeader(getString(R.string.choose_a_friend));
	        	break;
        }
        
        if (user.isJustInstalled()) {
            showIntroDialog();
        } else {
        	SessionM.getInstance().logAction("daily_reward");
        }
        
		_ivUpperRight.setImageResource(R.drawable.model_btn_plus);
	}
	
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
    }    
    
	/**
	 * Hides the keyboard, then undoes the add-friend form or the edit-mode stack entry. With a
	 * card view open it clears the card-flow fragments; otherwise it does a normal back. If the
	 * back stack is then empty, it restores the list in normal mode and resyncs friends. Otherwise
	 * it forgets the last tracked fragment.
	 */
	@Override
	public void onBackPressed() {
		// Publishing is switched off on every back step; the card view listener switches it back
		// on.
		AppSettings.getInstance().getSocialProvider().canPublish(false);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		// Leaving the form returns to the manage-birthdays header and re-subscribes onEdit so the
		// next edit still opens the form.
		if (_addFriendFragment != null) {
			_ivUpperLeft.setVisibility(View.VISIBLE);
			_addFriendFragment = null;
			_ivUpperRight.setOnClickListener(_switchEditModeListener);
			_ivUpperLeft.setOnClickListener(_backListener);
			_ivUpperLeft.setImageResource(R.drawable.model_btn_remove_friend);
			if (_manageBirthdaysFragment != null) {
				_manageBirthdaysFragment.addEventListener("onEdit", _addFriendListener);
			}
		} else {
			// Outside the form, edit mode drops the top entry of _fragments before the back step.
			if (_isInEditMode)
				_fragments.remove(_fragments.size() - 1);
		}
		
		// With a card view open, _showSendCardCompleteListener clears the back stack fragments and
		// the category and card references instead of a single back.
		if (_viewCardFragment != null) {
			_showSendCardCompleteListener.onLoadComplete(null);
		} else {
			super.onBackPressed();
		}

		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			_headerLayout.showRight();
			showSendCardView();
			// Setting the flag to true first means the toggle in switchFromEditToNormalMode always
			// ends in normal mode, whatever the value was before.
			_isInEditMode = true;
			switchFromEditToNormalMode();
			
			// Uses the launching intent. Without an is_start_add extra, only pending syncs decide
			// whether the blocker is shown.
			friendsListSynchronization(getIntent());
		} else if (_fragments.size() > 0) {
			DispatcherFragment fragment = (DispatcherFragment) _fragments.remove(_fragments.size() - 1);
			// Going back from a card list to its category screen re-subscribes that screen's
			// events so the next pick still works.
			if (fragment == _sendCardFragment) {
				_sendCardFragment = null;
				_categoryFragment.addEventListener("onListItemSelected", _sendCardFromCategoryListener);
				_categoryFragment.addEventListener("onBuyPremiumCard", _sendCardListener);
				_categoryFragment.addEventListener("onCardSelected", _sendCardListener);
			}
			
			if (fragment == _categoryFragment) {			
				_categoryFragment = null;			
			}
		}
		
		setBackTitles();
	}
	
    /**
     * Releases the purchase helper, then removes listeners and unbinds views through clearActivity
     * and clear.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	InAppPurchase.getInstance().dispose();
    	
    	clearActivity();
		clear();
	}
    
	/**
	 * If the provider was cleared, a FacebookProvider is rebuilt with the stored access token, so
	 * that the listener removal here and the calls in onResume have a provider to use.
	 */
	@Override
    protected void onPause() {
		super.onPause();

		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);

		if (AppSettings.getInstance().getSocialProvider() == null) {
			AppSettings.getInstance().setSocialProvider(new FacebookProvider());
			AppSettings.getInstance().getSocialProvider().setAccessToken(PreferencesHelper.getAccessToken(getApplicationContext()));
		}
		AppSettings.getInstance().getSocialProvider().removeEventListener("onAction", _socialListener);
    }
    
    /**
     * Finishes the after-publish restore and binds the provider to this activity unless the
     * category screen is up. It re-adds the social listener, offers the rate prompt while
     * getLastSendUid is -1, returns to the list after a publish, and sets up purchases on a worker
     * thread.
     */
    @Override
    protected void onResume() {
		super.onResume();
		// A successful share sets both this flag and _cardWasPublished, so this block and the
		// publish block below both run.
		if (_needToRestoreBack) {
			_showSendCardCompleteListener.onLoadComplete(null);
			_needToRestoreBack = false;			
			_headerLayout.showRight();
			_ivUpperLeft.setImageResource(R.drawable.model_btn_slide_panel);
			_ivUpperLeft.setOnClickListener(_toggleMenuListener);
			showAd(true);
			getSlidingMenu().setTouchModeAbove(1);
		}
		
		if (_categoryFragment == null) {
			AppSettings.getInstance().getSocialProvider().setActivity(this, false);	
			AppSettings.getInstance().getSocialProvider().setTracker(getTracker());
		}
		AppSettings.getInstance().getSocialProvider().addEventListener("onAction", _socialListener);
		AppEventsLogger.activateApp(getApplicationContext());
		
		if (AppSettings.getInstance().getLastSendUid() == -1) {
			AppRater.appLaunched(this);
		}
		
		if (_cardWasPublished) {
			if (_selectedCard == null || _selectedCard.isPaid() == 0) {
				showAd(true);
			}
			getSlidingMenu().setTouchModeAbove(1);
			showBlocker(false);
			_cardWasPublished = false;
			_ivUpperLeft.setImageResource(R.drawable.model_btn_slide_panel);
			_ivUpperLeft.setOnClickListener(_toggleMenuListener);
			initChooseFriendsListeners();
			_selectedFriend = null;
			_selectedCard = null;
			showSendCardView();
		}
		
		 // Purchase setup runs off the UI thread, and only when IS_IN_APP_PURCHASES_ENABLED is
		 // true.
		 new Thread(new Runnable() {
	            @Override
	            public void run() {
	            	if (AppSettings.IS_IN_APP_PURCHASES_ENABLED) {
	            		InAppPurchase.getInstance().setup(ChooseFriendActivity.this, getTracker());
	            	}
	            }
	        }).start();		
	}
    
	/**
	 * Dispatches on the request code. 1111 resyncs friends, 999 handles the share result, 3001
	 * marks a publish, and 10001 goes to the purchase helper. Every other code goes to the
	 * superclass first. Request 1 then maps menu result codes 100 to 500 to screens, and anything
	 * else is handed to the social provider.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1111) {
			friendsListSynchronization(data);
		} else
		if (requestCode == 999) {			
			showBlocker(false);
			
			// data is null-checked because the share screen can finish without a result intent.
			if (data != null && data.getBooleanExtra("was_published", false)) {
				_needToRestoreBack = true;
				_cardWasPublished = true;
				
				if (PreferencesHelper.ismPointsNotificationsEnabled(getApplicationContext())) {
					SessionM.getInstance().logAction("card_was_sent");
				}
			}
			
			// Re-attaches the provider with true (onResume passes false) and re-adds the social
			// listener.
			AppSettings.getInstance().getSocialProvider().setActivity(this, true);	
			AppSettings.getInstance().getSocialProvider().addEventListener("onAction", _socialListener);			
		} else
		if (requestCode == 3001) {
			_cardWasPublished = true;
		} else
		if (requestCode == 10001) { // purchase request
			// Pass on the activity result to the helper for handling
			if (!InAppPurchase.getInstance().handleActivityResult(requestCode, resultCode, data)) {
				// not handled by the helper, so pass it to the superclass
				super.onActivityResult(requestCode, resultCode, data);
			}
			showBlocker(false);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
			
			if (requestCode == 1) {
				switch (resultCode) {
					case 100:
						showReceivedCards();
						break;
						
					case 200:
						showSendCardView();
						break;
						
					case 300:
						showSentCards();
						break;
						
					case 400:
						showBugReport();
						break;
						
					case 500:
						showSettings();
						break;
				}
			} else {			
	    		// Provider results are forwarded only once the provider is pre-initialized. The
	    		// reminder flag is then consumed at most once.
	    		if (AppSettings.getInstance().getSocialProvider().isPreInitialized()) {
	    			AppSettings.getInstance().getSocialProvider().onActivityResult(requestCode, resultCode, data, 1);
	    			if (_isPermissionAskedAfterPopup) {
	    				if (AppSettings.getInstance().getSocialProvider().isGotPublishPermission())
		    				getTracker().send(new HitBuilders.EventBuilder()
		    				.setCategory("Welcome popup")
		    				.setAction("permissions_accepted")
		    				.setLabel(null)
		    				.build());
	    				else
		    				getTracker().send(new HitBuilders.EventBuilder()
		    				.setCategory("Welcome popup")
		    				.setAction("permissions_canceled")
		    				.setLabel(null)
		    				.build());
	    			}
	    			
		    		if (AppSettings.getInstance().getSocialProvider().isInitialized()) {
		    			if (_isNeedToSendReminderRequest) {
							_isNeedToSendReminderRequest = false;
							
		    	    		if (AppSettings.getInstance().getSocialProvider().isGotPublishPermission()) {
		    	    			// An open settings screen gets the permission result itself;
		    	    			// otherwise the notifications preference is saved directly.
		    	    			if (_settingsFragment != null) {
		    	    				_settingsFragment.onPermissionRequestResult(true);		    	    				
		    	    			} else {
		    	    				PreferencesHelper.saveNotificationsEnabled(ChooseFriendActivity.this, true);		    	    				
		    	    			}
		    	    		}
						}
		    		}
	    		}
	    		
	    		BitmapCache.initialize(getApplicationContext());			
	        }
		}
	}

	/**
	 * If everything is synced and is_start_add is false, it refreshes at once. Otherwise it shows
	 * the blocker and adds one to _reinitCount per pending condition. The shared listener
	 * subtracts one per callback and refreshes at zero or below. For example, with both conditions
	 * the count goes 0→2; the first callback leaves 1 and does nothing, and the second reaches 0
	 * and refreshes.
	 */
	private void friendsListSynchronization(Intent data) {
		boolean allFriendsSyncronized = FriendsListManager.getInstance().isAllFriendsSyncronized();
		// is_start_add set to true makes this false, which forces waiting for a sync end even when
		// everything was already synced.
		boolean isListWithBirthdaysAdded = !data.getBooleanExtra("is_start_add", false);
		
		if (!allFriendsSyncronized || !isListWithBirthdaysAdded) {
			showBlocker(true);
		} else {
			showBlocker(false);
			_chooseFriendFragment.refreshFriendsList();
			return;
		}
		
		// refreshes the list once every pending synchronization has finished
		ILoadListener listener = new ILoadListener() {
			
			@Override
			public void onLoadComplete(Object obj) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						_reinitCount--;
						
						if (_reinitCount <= 0) {							
							showBlocker(false);
							_chooseFriendFragment.refreshFriendsList();
						}
					}
				});
			}
		};
		
		if (!allFriendsSyncronized) {
			FriendsListManager.getInstance().setEndSyncronizedListener(listener);			
			_reinitCount++;
		}
		
		if (!isListWithBirthdaysAdded) {
			_reinitCount++;
			FriendsListManager.getInstance().setEndSyncronizedListener(listener);			
		}
	}
	
	/**
	 * Shows the welcome dialog and logs that it appeared.
	 */
	private void showIntroDialog() {
		FragmentManager fm = getSupportFragmentManager();
		final InstallDialog dlg = new InstallDialog();
		dlg.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialogTheme);
		dlg.show(fm, "install_dialog");
		getTracker().send(new HitBuilders.EventBuilder()
		.setCategory("Welcome popup")
		.setAction("show")
		.setLabel(null)
		.build());
	
		// Records whether the welcome popup was continued (source 1) or cancelled. This is not
		// recorded for IxvelixProvider users.
		dlg.addEventListener(new ISelectListener() {
			@Override
			public void handleItemSelectEvent(EventObject e) {
				dlg.dismiss();
				
				if (!(AppSettings.getInstance().getSocialProvider() instanceof IxvelixProvider)) {
					String gaEvent;
					
					if ((Integer)e.getSource() == 1) {
						gaEvent = "popup_continue";
					} else {
						gaEvent = "popup_cancel";
					}

					getTracker().send(new HitBuilders.EventBuilder()
					.setCategory("Welcome popup")
					.setAction(gaEvent)
					.setLabel(null)
					.build());
				}
			}
		});
	}
	
	/**
	 * The layout for this screen, handed to the base class.
	 */
	@Override
	protected int getContentViewId() {
		return R.layout.layout_screen_choose_friend;
	}

	/**
	 * Returns to the birthday list. It reuses or creates the list fragment, refreshes and re-wires
	 * it, and replaces the container content; an open card view and its back stack are removed
	 * first. It then selects menu item 0 and clears the side-screen references so the other show
	 * methods see nothing open.
	 */
	@Override
	protected void showSendCardView() {
		showBlocker(false);
		_isNeedToShowAd = true;		
		showBottomAd();
		setHeader(getString(R.string.birthdays));
		
		if (_chooseFriendFragment == null)
			_chooseFriendFragment = ChooseFriendFragment.newInstance(R.string.birthdays);
		_chooseFriendFragment.refreshFriendsList();
		initChooseFriendsListeners();
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		if (_viewCardFragment != null) {
			clearBackStackFragments();
	    	ft.remove(_viewCardFragment);
	    	ft.replace(R.id.fragments_container, _chooseFriendFragment);
		} else
			ft.replace(R.id.fragments_container, _chooseFriendFragment);
		ft.commit();
		_headerLayout.showRight();
		_menuFragment.setMenuItemIndex(0);

		_settingsFragment = null;
		_feedbackFragment = null;
		_viewCardFragment = null;
	}

	/**
	 * Received and sent cards both go through changeSentReceivedMenuItem, where the label string
	 * picks the mode.
	 */
	@Override
	protected void showReceivedCards() {
		changeSentReceivedMenuItem(getString(R.string.received_cards), getString(R.string.cards_you_received_from_friends), getString(R.string.received));
	}

	@Override
	protected void showSentCards() {
		changeSentReceivedMenuItem(getString(R.string.sent_cards), getString(R.string.cards_you_sent_to_friends), getString(R.string.sent));
	}

	/**
	 * Hides the ad and shows settings in the container. A language change re-localizes the menu
	 * and header. The notifications toggle asks the provider for publish permission, and the
	 * result comes back through onActivityResult to onPermissionRequestResult.
	 */
	@Override
	protected void showSettings() {
		showBlocker(false);
		_isNeedToShowAd = false;
		hideBottomAd();
		setHeader(getString(R.string.settings));
		_settingsFragment = SettingsFragment.newInstance();
		_settingsFragment.addEventListener("start_requst", _loadListener);
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		if (_viewCardFragment != null) {
			clearBackStackFragments();
	    	ft.remove(_viewCardFragment);
		}
		ft.replace(R.id.fragments_container, _settingsFragment, "settings");
		ft.commit();
		_settingsFragment.addEventListener("onUpdateApplicationLanguage", new ISelectListener() {
			
			@Override
			public void handleItemSelectEvent(EventObject e) {
				_menuFragment.updateTextFieldsLanguage();
				setHeader(getString(R.string.settings));
			}
		});
		_settingsFragment.addEventListener("onUpdateFacebookNotifications", new ISelectListener() {
			
			@Override
			public void handleItemSelectEvent(EventObject e) {
				AppSettings.getInstance().getSocialProvider().askForPublishPermissions();
			}
		});
		_viewCardFragment = null;
		_feedbackFragment = null;
		_headerLayout.hideRight();
	}

	/**
	 * Works like showSettings but shows the feedback fragment, with request events going to
	 * _loadListener.
	 */
	@Override
	protected void showBugReport() {
		showBlocker(false);
		_isNeedToShowAd = false;
		setHeader(getResources().getString(R.string.send_feedback));
		hideBottomAd();
		_feedbackFragment = FeedbackFragment.newInstance();
		_feedbackFragment.addEventListener(_loadListener);
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		if (_viewCardFragment != null) {
			clearBackStackFragments();
	    	ft.remove(_viewCardFragment);
		}
		ft.replace(R.id.fragments_container, _feedbackFragment, "feedback");
		ft.commit();
		_viewCardFragment = null;
		_settingsFragment = null;
		_headerLayout.hideRight();
	}
	
	/**
	 * After any fragment is pushed, the left button becomes a back button.
	 */
	@Override
	protected void actionAfterShowFragment() {		
		_ivUpperLeft.setImageResource(R.drawable.model_btn_back);
		_ivUpperLeft.setOnClickListener(_backListener);		
	}
	
	/**
	 * Ads are suppressed during edit mode, which is why the switch methods order the flag change
	 * before this call.
	 */
	@Override
	protected void showBottomAd() {
		if (!_isInEditMode) {
			super.showBottomAd();
		}
	}

	@Override
	protected void like() {
		if (_viewCardFragment != null)
			_viewCardFragment.like();
	}

	@Override
	protected void unlike() {
		if (_viewCardFragment != null)
			_viewCardFragment.unlike();
	}
	
	/**
	 * If settings, feedback or a card view is showing, it first puts the list fragment back,
	 * dropping the card view and back stack. It then builds the card list. Received cards are
	 * taken directly. Sent records are mapped to cards by id, and a record is skipped when
	 * getCardById returns null for its id. Finally it shows a CardsFragment in the matching mode.
	 */
	private void changeSentReceivedMenuItem(String header, String descriptionText, String type) {
		showBlocker(false);
		_headerLayout.hideRight();
		_isNeedToShowAd = true;
		showBottomAd();
		setHeader(header);
		
		if (_chooseFriendFragment == null)
			_chooseFriendFragment = ChooseFriendFragment.newInstance(R.string.birthdays);
		
		if ((_settingsFragment != null) || (_feedbackFragment != null) || (_viewCardFragment != null)) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			if (_viewCardFragment != null) {
				ft.remove(_viewCardFragment);
				clearBackStackFragments();
			}
			ft.replace(R.id.fragments_container, _chooseFriendFragment);
			ft.commit();			
		}
		
		// The mode is chosen by comparing against the localized "received" label, so callers must
		// pass that exact string.
		// The cards are listed by CardsFragment.
		ArrayList<ICard> cards = new ArrayList<ICard>();
		if (type.equals(getString(R.string.received)))
			cards.addAll(CategoriesManager.getInstance().getReceivedCards());
		else
			for (SendReceivedCardVO sent : CategoriesManager.getInstance().getSentCards())
				if (CategoriesManager.getInstance().getCardById(sent.getCardId()) != null)
					cards.add(CategoriesManager.getInstance().getCardById(sent.getCardId()));
		getSupportFragmentManager().beginTransaction().replace(R.id.fragments_container,
				type.equals(getString(R.string.received)) ? CardsFragment.newReceivedInstance(cards) : CardsFragment.newInstance(cards)).commit();
	
		initChooseFriendsListeners();
		_viewCardFragment = null;
		_settingsFragment = null;
		_feedbackFragment = null;
	}

	private void init() {
		initListeners();
		showBlocker(false);
		_ivUpperLeft.setImageResource(R.drawable.model_btn_slide_panel);
	}

	/**
	 * Logs the exit and removes the list fragment's listeners before the base cleanup. It then
	 * detaches the header button listeners, which are inner objects holding this activity, and
	 * unbinds drawables under the content layout.
	 */
	@Override
	protected void clearActivity() {
		getTracker().send(new HitBuilders.EventBuilder()
		.setCategory("Choose a friend")
		.setAction("exit")
		.setLabel(null)
		.build());
		
		if (_chooseFriendFragment != null) {
			_chooseFriendFragment.removeAllListeners();
			_chooseFriendFragment.clear();
		}
		
		super.clearActivity();
		
		if (_ivUpperLeft != null) {
		    _ivUpperLeft.setOnClickListener(null);
		    _ivUpperLeft = null;
		}
		if (_ivUpperRight != null) {
		    _ivUpperRight.setOnClickListener(null);
		    _ivUpperRight = null;
		}
		
		View contentView = findViewById(R.id.content_layout);
		Utils.unbindDrawables(contentView);
	    System.gc();
	}
	
	/**
	 * Re-adds the social listener and reloads friends after login. When needToShowAddListScreen is
	 * true (from the add dialog), it opens the Facebook import screen. It then updates the left
	 * button's badge.
	 */
	@Override
	protected void facebookLoginSuccessfull(boolean needToShowAddListScreen) {
		AppSettings.getInstance().getSocialProvider().addEventListener("onAction", _socialListener);
		_chooseFriendFragment.updateFriendsList();
		if (needToShowAddListScreen)
			addFromFacebookFriends();		
		_ivUpperLeft.recalculateBadgeCount();		
	}
	
	/**
	 * Every friend added in manage-birthdays mode has a birth date.
	 */
	private boolean isAllBirthdaysAssigned() {
		// A month of -1 means no birthday was set. An empty list counts as all assigned.
		for (BirthdayVO vo : FriendsListManager.getInstance().getAddedFriends())
			if (vo.getMonth() == -1)
				return false;
		return true;
	}

	/**
	 * The normal-mode bindings: the left button toggles the menu and the right button opens the
	 * add dialog.
	 */
	private void initListeners() {
		_ivUpperLeft.setOnClickListener(_toggleMenuListener);
		_ivUpperRight.setOnClickListener(_onAddFriends);
	}
	
	/**
	 * Must run before any header code. The left button is a HeaderLeftButton, which carries the
	 * badge updated after login.
	 */
	private void initControls() {
		_ivUpperRight = (ImageView)findViewById(R.id.img_ok);
		_ivUpperLeft = (HeaderLeftButton)findViewById(R.id.img_back);
	}

	/**
	 * Called from the card view's onItemSelected, which has already shown the blocker. In the
	 * dialog branch, onCancel hides the blocker; the publish choices leave it to the publishable.
	 */
	private void showPublishDialog() {
		// Holiday cards are published straight through publish type 0, or through Facebook login
		// for IxvelixProvider users. Other cards offer a choice of channels.
		if (CategoriesManager.getInstance().isCardBelongsToHolidays(_selectedCard.getId())) {			
			if (AppSettings.getInstance().getSocialProvider() instanceof IxvelixProvider) {
				loginWithFacebook(false);
			} else {
				IPublishable publishable = PublishAction.createPublishableObject(getTracker(),
						ChooseFriendActivity.this, 0);
				// With no friend, -1 and an empty app id are passed.
				publishable.publish(_selectedFriend == null ? -1 : _selectedFriend.getOriginId(), _selectedCard, _selectedFriend == null ? "" : _selectedFriend.getAppId());				
			}
		} else {
			FragmentManager fm = getSupportFragmentManager();
			final PublishChoiceDialog dlg = new PublishChoiceDialog();
			// The Facebook button is offered when there is no friend, or when the friend's origin
			// source is 0 or 3.
			dlg.showFacebookButton(_selectedFriend == null || _selectedFriend.getOriginSource() == 0
										|| _selectedFriend.getOriginSource() == 3);
			dlg.setStyle(DialogFragment.STYLE_NORMAL, R.style.SimpleDialogTheme);
			dlg.show(fm, "publish_dialog");
			
			dlg.getDispatcher().addEventListener("onEmailPublish", new ISelectListener() {
				@Override
				public void handleItemSelectEvent(EventObject e) {
					IPublishable publishable = PublishAction.createPublishableObject(getTracker(),
							ChooseFriendActivity.this, 2);
					publishable.publish(_selectedFriend.getOriginId(), _selectedCard, _selectedFriend.getAppId());
					dlg.dismiss();
				}
			});

			dlg.getDispatcher().addEventListener("onSMSPublish", new ISelectListener() {
				@Override
				public void handleItemSelectEvent(EventObject e) {
					IPublishable publishable = PublishAction.createPublishableObject(getTracker(),
							ChooseFriendActivity.this, 1);
					publishable.publish(_selectedFriend.getOriginId(), _selectedCard, _selectedFriend.getAppId());
					dlg.dismiss();
				}
			});

			dlg.getDispatcher().addEventListener("onFacebokkPublish", new ISelectListener() {
				@Override
				public void handleItemSelectEvent(EventObject e) {
					IPublishable publishable = PublishAction.createPublishableObject(getTracker(),
							ChooseFriendActivity.this, 0);
					publishable.publish(_selectedFriend == null ? -1 : _selectedFriend.getOriginId(), _selectedCard, _selectedFriend == null ? "" : _selectedFriend.getAppId());
					dlg.dismiss();
				}
			});
			
			dlg.getDispatcher().addEventListener("onCancel", new ISelectListener() {
				@Override
				public void handleItemSelectEvent(EventObject e) {
					showBlocker(false);
				}
			});
		}
	}

	/**
	 * Subscribes the list fragment's three events; _chooseFriendFragment must already exist.
	 */
	private void initChooseFriendsListeners() {
		_chooseFriendFragment.addEventListener("onItemSelected", _friendItemSelected);
		_chooseFriendFragment.addEventListener("onCardSelected", _cardViewListener);
		_chooseFriendFragment.addEventListener("start_requst", _loadListener);
	}

	/**
	 * Logs the touch and screen, then opens the Facebook import list (what_to_load 0). The result
	 * arrives as request 1111.
	 */
	private void addFromFacebookFriends() {
		Tracker t = getTracker();
		t.send(new HitBuilders.EventBuilder()
				.setCategory("UX")
				.setAction("touch")
				.setLabel("Facebook")
				.build());
		String screenName = "com.ixvelix.bday.fragments.ManageFriendsListFragment";
		t.setScreenName("Add from Facebook");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		AppSettings.getInstance().setLastScreenName(screenName);
		
		Intent intent = new Intent(ChooseFriendActivity.this, AddItemsListActivity.class);
		intent.putExtra("what_to_load", 0);
		startActivityForResult(intent, 1111);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}
	
    /**
     * Clears the back stack fragments and forgets the category and card-list fragments, so later
     * back steps and onResume do not compare against stale references.
     */
    private ILoadListener _showSendCardCompleteListener = new ILoadListener() {
		
		@Override
		public void onLoadComplete(Object obj) {
	        clearBackStackFragments();
	        _categoryFragment = null;
	        _sendCardFragment = null;
		}
	};
	
}
