/*
 * Runs a social login, then friends sync and user data loading, and reports each outcome as a
 * named event through its own Dispatcher. loginToFacebook builds a LoginLayout whose click handler
 * creates the provider and subscribes _socialListener before the login starts, and performClick
 * fires it at once. The host must forward onActivityResult, which fires PERMISSIONS_ACCEPTED. When
 * the provider reports initialization, the provider is stored and its token saved. Then
 * synchronizeFriends runs, directly or after a user fetch, and hands off to loadUserData, which
 * fires SUCCESSFULL_INSTALL or FAILED_INSTALL. The activity and fragment are held weakly, and
 * clear releases the rest.
 */
package com.ixvelix.bday.managers;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.view.View;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.R;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.events.CustomEvent;
import com.ixvelix.bday.interfaces.IDispatcher;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.providers.social.FacebookProvider;
import com.ixvelix.bday.ui.dialogs.AlertDialog;
import com.ixvelix.bday.data.FetchCustomUserSpecificDataAsyncTask;
import com.ixvelix.bday.data.FetchUserSpecificDataAsyncTask;
import com.ixvelix.bday.utils.Dispatcher;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.facebook.widget.LoginLayout;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Facebook manager
 */
public class LoginManager implements IDispatcher {
	public static final int LOGIN_REQUEST = 300;


	public static final String SUCCESSFULL_INSTALL = "onSuccessInstall";
	public static final String FAILED_INSTALL = "onFailInstall";

	public static final String LIKE = "onLike";
	public static final String UNLIKE = "onUnlike";
	public static final String LIKE_CHANGED = "onLikeChanged";
	public static final String FRIENDLIST_SYNCHRONIZATION_COMPLETE = "onFriendsListSynchronizationComplete";

	public static final String PERMISSIONS_ACCEPTED = "onPermissionsAccepted";

	private FacebookProvider _facebookProvider;
	private Tracker _gaTracker;

	/**
	 * Weak references keep the manager from holding the screen alive, so each callback checks
	 * get() for null first.
	 */
	private WeakReference<Fragment> _weakFragment;
	private WeakReference<FragmentActivity> _weakActivity;
	/**
	 * Both constructors store the caller's list itself, not a copy. Clearing it after sync or in
	 * clear() empties the caller's list too.
	 */
	private ArrayList<BirthdayVO> _createdList = new ArrayList<>();
	private IDispatcher _dispatcher = new Dispatcher();
	/**
	 * When true, initialization goes straight to friends sync and skips the first user fetch.
	 */
	private boolean _needToLoadAllDataImmediately = false;
	/**
	 * like() sets this and the install listener resets it. Callers read it through
	 * isNotHideLoaderAfterLike.
	 */
	private boolean _notHideLoaderAfterLike = false;

	public LoginManager(FragmentActivity aActivity, ArrayList<BirthdayVO> aCreatedList, Tracker aGaTracker) {
		_weakActivity = new WeakReference<>(aActivity);
		_createdList = aCreatedList;
		_gaTracker = aGaTracker;
	}

	public LoginManager(FragmentActivity aActivity, ArrayList<BirthdayVO> aCreatedList, Tracker aGaTracker, boolean aLoadAllDataImmediately) {
		_weakActivity = new WeakReference<>(aActivity);
		_createdList = aCreatedList;
		_gaTracker = aGaTracker;
		_needToLoadAllDataImmediately = aLoadAllDataImmediately;
	}

	private ILoadListener _installListener = new ILoadListener() {
		@Override
		public void onLoadComplete(Object aData) {
			// Goes ahead only when the activity is still running, and skips when it is gone or
			// finishing.
			if (_weakActivity != null && _weakActivity.get() != null && !_weakActivity.get().isFinishing()) {
				// Removing the provider's listeners stops further provider actions from reaching
				// _socialListener once login has finished.
				_notHideLoaderAfterLike = false;
				_facebookProvider.removeAllListeners();

				AppSettings.getInstance().setSocialProvider(_facebookProvider);


				// This relies on the successful fetch having set a user in AppSettings.
				boolean isInstalled = AppSettings.getInstance().getUser().isJustInstalled();
				showComeBackDialog(isInstalled);

				fireItemLoadEvent(SUCCESSFULL_INSTALL, "");
			}
		}
	};

	private ILoadListener _failListener = new ILoadListener() {
		@Override
		public void onLoadComplete(Object aData) {
			// Like the install listener, this treats a gone activity as finishing.
			boolean isActivityFinishing = _weakActivity == null || _weakActivity.get() == null || _weakActivity.get().isFinishing();
			// The fail event is fired before the provider's listeners are removed.
			if (!isActivityFinishing) {
				fireItemLoadEvent(FAILED_INSTALL, "");
				_facebookProvider.removeAllListeners();
			}
		}
	};

	private ILoadListener _socialListener = new ILoadListener() {
		@Override
		public void onLoadComplete(Object aData) {
			// aData must be a CustomEvent with an Integer source, or the cast or the unboxing in
			// the switch throws. Values with no case are ignored.
			Integer event = (Integer) ((CustomEvent) aData).getSource();

			switch (event) {
				// initialized
				case 12: {
					if (_weakActivity != null && _weakActivity.get() != null) {
						AppSettings.getInstance().setSocialProvider(_facebookProvider);

						// The token is saved as soon as the provider reports initialization,
						// before any data loading.
						PreferencesHelper.saveAccessToken(_weakActivity.get(), _facebookProvider.getAccessToken());
						if (_needToLoadAllDataImmediately) {
							synchronizeFriends();
						} else {
							// The user (data type 600) is fetched and initialized; it tells whether it
							// was just installed.
							new FetchCustomUserSpecificDataAsyncTask(_weakActivity.get(), 600) {
								@Override
								public void onPostExecute(Boolean aData) {
									super.onPostExecute(aData);
									if (_weakActivity != null && _weakActivity.get() != null) {
										if (!_weakActivity.get().isFinishing()) {
											// Friends sync runs whenever the activity is still
											// alive, even if the fetch failed. The dialog is shown
											// only when the fetch succeeded and a user exists.
											synchronizeFriends();
											try {
												if (aData && AppSettings.getInstance().getUser() != null) {
													boolean isJustInstalled = AppSettings.getInstance().getUser().isJustInstalled();

													showComeBackDialog(isJustInstalled);
												}
											} catch (Exception ex) {
												Logger.log("FirstLaunchFragment error in parse user", ex);
											}
										}
									}
								}
							}.execute();
						}
					}
					break;
				}
				// like
				case 18: {
					fireItemLoadEvent(LIKE, "");
					break;
				}

				// unlike
				case 20: {
					fireItemLoadEvent(UNLIKE, "");
					break;
				}
			}
		}
	};




	/**
	 * Needs a live activity, and setFragment must be called first for the fragment to be attached.
	 * This must run before onActivityResult, which uses the provider created here.
	 */
	public void loginToFacebook() {

		LoginLayout loginLayout = new LoginLayout(_weakActivity.get());
		if(_weakFragment != null && _weakFragment.get() != null) {
			loginLayout.setFragment(_weakFragment.get());
		}
		loginLayout.setReadPermissions(AppSettings.PERMISSIONS);
		// The provider is created and _socialListener attached before super.onClick starts the
		// login, so the provider's first events already have a listener.
		loginLayout.setOnClickListener(loginLayout.new LoginClickListener() {
			@Override
			public void onClick(View v) {
				_facebookProvider = new FacebookProvider();
				_facebookProvider.initialize(_weakActivity.get());
				_facebookProvider.setActivity(_weakActivity.get(), false);
				_facebookProvider.setTracker(_gaTracker);
				_facebookProvider.addEventListener("onAction", _socialListener);

				super.onClick(v);

				_gaTracker.send(new HitBuilders.EventBuilder()
						.setCategory("Login")
						.setAction("Login")
						.setLabel(null)
						.build());
			}
		});

		// The click is simulated, so the login starts without any user tap.
		loginLayout.performClick();
	}

	/**
	 * PERMISSIONS_ACCEPTED carries true only when the provider reports both pre-initialized and
	 * initialized, and false otherwise.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		_facebookProvider.addEventListener("onAction", _socialListener);
		_facebookProvider.onActivityResult(requestCode, resultCode, data, 3);

		if (_facebookProvider.isPreInitialized() && _facebookProvider.isInitialized()) {
			_dispatcher.fireItemLoadEvent(PERMISSIONS_ACCEPTED, true);
		} else {
			_dispatcher.fireItemLoadEvent(PERMISSIONS_ACCEPTED, false);
		}
	}

	/**
	 * This method and the listener methods below all delegate to the internal Dispatcher.
	 */
	@Override
	public void addEventListener(String aEvent, ILoadListener aListener) {
		_dispatcher.addEventListener(aEvent, aListener);
	}

	@Override
	public void removeEventListener(String aEvent, ILoadListener aListener) {
		_dispatcher.removeEventListener(aEvent, aListener);
	}

	@Override
	public void addEventListener(String aEvent, ISelectListener aListener) {
		_dispatcher.addEventListener(aEvent, aListener);
	}

	@Override
	public void removeEventListener(String aEvent, ISelectListener aListener) {
		_dispatcher.removeEventListener(aEvent, aListener);
	}

	@Override
	public void fireItemLoadEvent(String aEvent, Object aObject) {
		_dispatcher.fireItemLoadEvent(aEvent, aObject);
	}

	@Override
	public void fireItemSelectEvent(String aEvent, Object aObject) {
		_dispatcher.fireItemSelectEvent(aEvent, aObject);
	}

	@Override
	public void removeAllListeners() {
		_dispatcher.removeAllListeners();
	}

	/**
	 * After this call _dispatcher is null, so the dispatcher methods on this instance throw
	 * NullPointerException. The shared created list is emptied as well.
	 */
	public void clear(){
		if(_dispatcher != null){
			_dispatcher.removeAllListeners();
		}
		_dispatcher = null;

		_createdList.clear();
		_facebookProvider = null;
		_gaTracker = null;
		_weakActivity.clear();
	}

	private void synchronizeFriends() {
		// With nothing to sync, the completion event fires at once and loading follows. Otherwise
		// FriendsListManager syncs first, and in both cases the list is cleared before the event
		// fires.
		if (_createdList.size() == 0) {
			_createdList.clear();
			_dispatcher.fireItemLoadEvent(FRIENDLIST_SYNCHRONIZATION_COMPLETE, "");
            loadUserData();
		} else {
			FriendsListManager.getInstance().friendsListSynchronization(_weakActivity.get(), _createdList, new ILoadListener() {
				@Override
				public void onLoadComplete(Object aData) {
					_createdList.clear();
					_dispatcher.fireItemLoadEvent(FRIENDLIST_SYNCHRONIZATION_COMPLETE, "");

					// The completion event still fires if the activity is gone, but user data
					// loading is skipped.
					if(_weakActivity != null && _weakActivity.get() != null){
                        loadUserData();
                    }
				}
			});
		}
	}

	/**
	 * Fetches and initializes the user's data, then calls the install or the fail listener.
	 */
	private void loadUserData() {
		new FetchUserSpecificDataAsyncTask(_weakActivity.get()) {
			@Override
			public void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				(result ? _installListener : _failListener).onLoadComplete(result);
			}
		}.execute();
	}

	/**
	 * The dialog appears only for a user who was not just installed, and only once, because the
	 * shown flag is saved afterward. A returning user sees it on the first login, and later logins
	 * skip it.
	 */
	private void showComeBackDialog(boolean aIsInstalled) {
		if (!aIsInstalled && !PreferencesHelper.isComebackDialogShown(_weakActivity.get())) {
			AlertDialog dlg = new AlertDialog();
			dlg.setStyle(0, R.style.SimpleDialogTheme);
			Bundle b = new Bundle();
			b.putInt("mode", 1);
			b.putString("message", _weakActivity.get().getString(R.string.welcome_back));
			b.putString("title", _weakActivity.get().getString(R.string.congrats));
			dlg.setArguments(b);
			dlg.show(_weakActivity.get().getSupportFragmentManager(), "welcome_back_dialog");

			PreferencesHelper.saveComebackDialogShown(_weakActivity.get(), true);
		}
	}

	/**
	 * The provider is asked about the id, and the flag stays true until the install listener
	 * resets it.
	 */
	public void like(long aId){
		_facebookProvider.isLiked(aId);
		_notHideLoaderAfterLike = true;
	}

	public boolean isNotHideLoaderAfterLike(){
		return _notHideLoaderAfterLike;
	}

	/**
	 * Takes effect only if called before loginToFacebook, which reads it when building the
	 * LoginLayout.
	 */
	public void setFragment(Fragment aFragment){
		_weakFragment = new WeakReference<>(aFragment);
	}

}
