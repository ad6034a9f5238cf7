/*
 * Facebook variant of the extra-friends flow, driven by a three-state _mode. onActivityCreated
 * registers a Facebook login callback and then picks a path. If the stored social provider is an
 * IxvelixProvider, it logs in through BCLoginManager; if the Facebook provider lacks the friends
 * permission, it asks for it; otherwise it loads friends at once via showView. onActivityResult
 * sends results to the CallbackManager or the login manager according to _mode. A denied
 * permission or missing token sets a flag that onResume turns into an explanation dialog. showView
 * feeds loaded friends into the base class split.
 */
package com.ixvelix.bday.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.BdayApplication;
import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.ContainerActivity;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.managers.BCLoginManager;
import com.ixvelix.bday.providers.social.IxvelixProvider;
import com.ixvelix.bday.providers.social.FacebookProvider;
import com.ixvelix.bday.ui.dialogs.AlertDialog;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.vos.BirthdayVO;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.EventObject;

@SuppressLint("NewApi")
public class AddExtraFriendsFromFacebookFragment extends AddExtraFriendsAbstractFragment {

	private BCLoginManager _loginManager;
    private static final int MODE_DEFAULT = 0;
    private static final int MODE_LOGIN_TO_FACEBOOK = 1;
    private static final int MODE_ASK_FRIENDS_PERMISSION = 2;
    /**
     * Selects which request showView makes and which step onActivityResult and the dialog's
     * confirm button handle; it leaves MODE_DEFAULT only when a login or permission request
     * starts, and nothing here sets it back.
     */
    private int _mode = MODE_DEFAULT;
    private CallbackManager callbackManager;
    /**
     * Set by onActivityResult when the permission or login did not come through; onResume acts on
     * it.
     */
    private boolean _showPermissionsExplanation = false;
	

	public AddExtraFriendsFromFacebookFragment() {
		super();
        _btnAddWithoutBirthdaysTitleRes = R.string.add_facebook_friends_w_o_birthdays;
        _fragmentTag = "add_extra_facebook_friends";
	}

	public static AddExtraFriendsFromFacebookFragment newInstance(int layoutId) {

		Bundle args = new Bundle();
        args.putInt("title", layoutId);

        AddExtraFriendsFromFacebookFragment fragment = new AddExtraFriendsFromFacebookFragment();

		fragment.setArguments(args);

		return fragment;
	}

    @Override
    public void clear() {
        super.clear();

        _loginManager = null;
    }

    private void showPermissionsExplanation() {
        // Cleared first so a later onResume does not show the same dialog again.
        _showPermissionsExplanation = false;
        final AlertDialog dlg = AlertDialog.newInstance(0,getString(R.string.warning),getString(R.string.you_should_give_a_permission_to_add_friends_to_your_list), getString(R.string.cancel), getString(R.string.ok));
        dlg.setStyle(0, R.style.SimpleDialogTheme);
        dlg.show(getFragmentManager(), "exit_dialog");

        dlg.getDispatcher().addEventListener("onConfirm", new ISelectListener() {

            @Override
            public void handleItemSelectEvent(EventObject event) {

                dlg.dismiss();

                // Confirm retries whichever step failed, chosen by _mode; in MODE_DEFAULT it only
                // dismisses the dialog.
                if(_mode == MODE_ASK_FRIENDS_PERMISSION){

                    ((FacebookProvider)AppSettings.getInstance().getSocialProvider()).askForFriendsPermissions(AddExtraFriendsFromFacebookFragment.this);
                } else if (_mode == MODE_LOGIN_TO_FACEBOOK) {

                    loginWithFacebook();
                }
            }
        });

        dlg.getDispatcher().addEventListener("onCancel", new ISelectListener() {

            @Override
            public void handleItemSelectEvent(EventObject event) {

                dlg.dismiss();
                // Cancel leaves the screen through the activity's back handling.
                getActivity().onBackPressed();
            }
        });
    }

    private void showView() {

        _btnAddWithoutBirthdays.setText(R.string.add_facebook_friends_w_o_birthdays);

        getLoader().show();

        final ILoadListener loadListener = new ILoadListener() {
			@Override
			public void onLoadComplete(Object event) {

                getLoader().hide();

                // A non-null event is the friends list, and initTextAndList posts its own UI
                // update. A null event counts as a failed load: the explanation dialog appears and
                // initView runs with empty lists, which shows the no-new-birthdays text.
                if (event != null) {

                    ArrayList<BirthdayVO> friends = (ArrayList<BirthdayVO>) event;
                    initTextAndList(friends);

                } else {
                    if (getActivity() == null || getActivity().isFinishing()) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPermissionsExplanation();
                            initView(0, new ArrayList<BirthdayVO>(), new ArrayList<BirthdayVO>());
                        }
                    });
                }
			}
		};

        // When a provider is already initialized, the one stored in AppSettings replaces this
        // fresh instance.
        FacebookProvider sp = new FacebookProvider();

        // initialize the Facebook provider if it is not initialized yet, otherwise use the current one
        if (!sp.isPreInitialized()) {

            sp.initialize(getActivity());
        } else {

            sp = (FacebookProvider) AppSettings.getInstance().getSocialProvider();
        }

        // MODE_DEFAULT, reached only when the stored provider already had the permission, requests
        // extra friends. After a login or permission request, the full friends list is requested
        // instead.
        if (_mode == MODE_DEFAULT) {

            sp.requestForExtraFriends(loadListener);
        } else {

            sp.requestForFriends(loadListener);
        }
    }

    public void loginWithFacebook() {

        getLoader().show();

        // Kept in a field because onActivityResult forwards the login result to it.
        _loginManager = new BCLoginManager(getActivity(), ((BdayApplication)getActivity().getApplication()).getTracker(), true);
        _loginManager.setFragment(AddExtraFriendsFromFacebookFragment.this);
        _loginManager.addEventListener("onSuccessInstall", new ILoadListener() {
            @Override
            public void onLoadComplete(Object event) {

                if (getActivity() == null || getActivity().isFinishing()) return;

                final FacebookProvider fp = (FacebookProvider) AppSettings.getInstance().getSocialProvider();

                // After a successful login, the friends permission is checked before loading. If
                // it is missing, the mode switches to MODE_ASK_FRIENDS_PERMISSION and the dialog
                // is shown, and its confirm button then asks for the permission.
                if (!fp.isGotReadPermissions(AppSettings.FRIENDS_PERMISSION)) {

                    _mode = MODE_ASK_FRIENDS_PERMISSION;
                    showPermissionsExplanation();

                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getLoader().hide();

                            ((ContainerActivity) getActivity()).facebookLoginSuccessful();

                            // The activity is told about the login before friends are loaded.
                            showView();
                        }
                    });
                }
            }
        });
        _loginManager.addEventListener("onFailInstall", new ILoadListener() {
            @Override
            public void onLoadComplete(Object event) {

                // On failure the loader is hidden and the screen is left.
                if (getActivity() == null || getActivity().isFinishing()) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getLoader().hide();
                        getActivity().onBackPressed();
                    }
                });
            }
        });
        _loginManager.loginToFacebook();
    }

    @Override
	public void onActivityCreated(Bundle instance) {
		super.onActivityCreated(instance);

        // The SDK is initialized and the callback manager created before any login or permission
        // request below, because onActivityResult hands results to callbackManager.
        FacebookSdk.fullyInitialize();
        callbackManager = CallbackManager.Factory.create();

        // The callback only logs; the outcome is judged in onActivityResult by checking
        // permissions or the access token.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        Log.d("bDayLog. loginResult", loginResult.toString());
                    }

                    @Override
                    public void onCancel() {
                        Log.d("bDayLog. loginResult", "onCancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d("bDayLog. FBException", "onError");
                    }
                });

        // An IxvelixProvider means no Facebook session exists yet, so a login is needed; any other
        // stored provider is cast to FacebookProvider.
        if (AppSettings.getInstance().getSocialProvider() instanceof IxvelixProvider) {

            _mode = MODE_LOGIN_TO_FACEBOOK;
            loginWithFacebook();

        } else {
            FacebookProvider fp = (FacebookProvider) AppSettings.getInstance().getSocialProvider();

            if (!fp.isGotReadPermissions(AppSettings.FRIENDS_PERMISSION)) {

                _mode = MODE_ASK_FRIENDS_PERMISSION;
                fp.askForFriendsPermissions(this);

            } else {

                showView();
            }
        }
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(data);

        if (_mode == MODE_ASK_FRIENDS_PERMISSION) {

            // The result reaches the CallbackManager first so the SDK can process it before the
            // permission check that follows.
            callbackManager.onActivityResult(requestCode, resultCode, data);

            FacebookProvider fp = (FacebookProvider) AppSettings.getInstance().getSocialProvider();
            if (fp.isGotReadPermissions(AppSettings.FRIENDS_PERMISSION)) {

                showView();
            } else {

                _showPermissionsExplanation = true;
            }

        } else if (_mode == MODE_LOGIN_TO_FACEBOOK) {

            _loginManager.onActivityResult(requestCode, resultCode, data);

            // No current access token after the login manager has handled the result counts as a
            // failed login; the success path arrives through the "onSuccessInstall" event instead.
            if (AccessToken.getCurrentAccessToken() == null) {

                _showPermissionsExplanation = true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag set in onActivityResult is acted on once the fragment resumes; the loader is
        // hidden so it does not sit behind the dialog.
        if (_showPermissionsExplanation) {
            getLoader().hide();
            showPermissionsExplanation();
        }
    }

}
