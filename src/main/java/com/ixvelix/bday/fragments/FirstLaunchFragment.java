/*
 * Runs the first-launch screen: it places the splash views off-screen, then plays a launch
 * animation that slides in the login buttons, or goes straight to the enter animation when the
 * user is already signed in. Tapping start may register an anonymous account, fades the buttons
 * out and loops a bubble animation until the static load flag is set, then hands off through
 * initializationComplete. Facebook login goes through a BCLoginManager fed by onActivityResult,
 * and an event-bus listener hides the Facebook button once sync data arrives. The static flags
 * _isAutoLoginUsed and _isLoadCompleted are shared across instances, so the code that sets them
 * can run before or after this fragment exists.
 */
package com.ixvelix.bday.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.BdayApplication;
import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.AddManuallyFriendActivity;
import com.ixvelix.bday.activities.LaunchActivity;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.events.AppSettingsInitializedEvent;
import com.ixvelix.bday.events.CustomEvent;
import com.ixvelix.bday.events.DataInitializedEvent;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.managers.BCLoginManager;
import com.ixvelix.bday.providers.social.IxvelixProvider;
import com.ixvelix.bday.ui.dialogs.AlertDialog;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.BirthdayVO;
import com.facebook.AccessToken;
import com.facebook.login.widget.LoginButton;

import de.greenrobot.event.EventBus;

import analytics.ScreenHitBuilder;
import analytics.EventHitBuilder;
import analytics.HitBuilder;
import analytics.Tracker;

import java.util.EventObject;
import java.util.UUID;

public class FirstLaunchFragment extends DispatcherFragment {
    /**
     * Request code for AddManuallyFriendActivity; a reply with RESULT_ADDED carries the new
     * birthday in the "friend" extra.
     */
    private static final int ADD_EXTRA_FRIEND = 8888;
    public static final int RESULT_ADDED = 2222;
    public static final int PRIVACY = 7777;
    public static final int CONTACT_ACCESS = 8889;
    private LoginButton _btnFacebookLogin;
    private View _btnFacebookLoginView, _btnManually, _btnContacts;
    private TextView _btnStart;
    private boolean _isContactsAdded = false;
    private boolean _isStarted = false;
    /**
     * When true, the sync listener clicks start once more after data arrives, then clears the
     * flag.
     */
    private boolean _reinitNeeded = false;
    /**
     * Set in onActivityResult when the friends permission was refused, and consumed once by
     * onResume to show the explanation dialog.
     */
    private boolean _permissionsNotGranted = false;
    private boolean _isInnerLoginUsed;
    /**
     * Rebuilt on each Facebook tap, gets every activity result, and is dropped when no read
     * permission was granted.
     */
    private BCLoginManager _loginManager;
    /**
     * Static so a request made before the view exists survives until onActivityCreated, which
     * clicks start and then clears it.
     */
    private static boolean _isAutoLoginUsed;

    /**
     * Chooses the bubble factors: 1.0 and 1.2 when true, 0.5 and 1.0 when false, in
     * initStartPositions and startLaunchAnimation.
     */
    private boolean _isMSupported = true;
    private ImageView _imgBottomView, _imgTopView;
    private TextView _txtTitle, _txtDescription;
    private View _imgBubbles;
    /**
     * The repeating bubble loop; each repeat polls _isLoadCompleted to find out when to hand off.
     */
    private ObjectAnimator _infiniteAnimation = null;
    /**
     * Static so the loader can set it through markLoadAsCompleted without an instance;
     * initializationComplete resets it.
     */
    private static boolean _isLoadCompleted;
    private View _buttonsLayout;
    /**
     * Holds the set built by startLaunchAnimation, so that startEnterAnimation can cancel it
     * before fading the views out.
     */
    private AnimatorSet _enterAnimatorSet;

    /**
     * Views are placed first because every later branch animates from those start positions. A
     * pending auto-login clicks start. With no stored access token it waits for the app settings
     * event. Otherwise the user is signed in and either hands off now or plays the enter
     * animation, which waits for the load.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        _gaTracker.set("&cd", "Login Screen");
        _gaTracker.send(new ScreenHitBuilder().build());

        initStartPositions();

        if (_isAutoLoginUsed) {
            autoLogin();
            // Cleared so the next instance does not log in on its own.
            _isAutoLoginUsed = false;
        } else if (PreferencesHelper.getAccessToken(getActivity()) == null) {
            // Sticky registration also delivers a settings event posted before this fragment
            // existed; the handler unregisters.
            EventBus.getDefault().registerSticky(this);
        } else {
            if (_isLoadCompleted) {
                initializationComplete();
            } else {
                startEnterAnimation();
            }
        }
    }

    /**
     * The event bus delivers this on the main thread. It unregisters first so the sticky event
     * cannot fire twice. It reports the A/B variant, then either clicks start (forced
     * registration) or slides in the buttons so the user can choose.
     */
    public void onEventMainThread(AppSettingsInitializedEvent event) {
        EventBus.getDefault().unregister(this);

        boolean variant = event.getAppSettingVO().isForcedRegistrationUsed();

        Tracker tracker = ((BdayApplication) getActivity().getApplication()).getTracker();
        HitBuilder<EventHitBuilder> builder = new EventHitBuilder();
        builder.set("&ec", "AB_testing");
        builder.set("&ea", "forced_registration");
        builder.set("&el", AppSettings.getForcedRegistrationAbTestVariantLatter(variant));

        tracker.send(builder.build());

        if (variant) {
            autoLogin();
            // autoLogin clicks at once here, since the views exist; the flag is cleared so it
            // cannot carry over to a later instance.
            _isAutoLoginUsed = false;
        } else {
            startLaunchAnimation();
        }
    }

    /**
     * Disables the view at once so it takes no taps while fading from alpha 1 to 0. It posts to
     * the UI thread, and does nothing when the fragment is detached.
     */
    private void hideButton(final View view, final long duration) {
        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(false);
                ObjectAnimator hideButton = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
                hideButton.setDuration(duration);
                hideButton.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // INVISIBLE keeps the layout space so the buttons beside it do not shift;
                        // the sync listener also checks for it to avoid fading twice.
                        view.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                hideButton.start();
            }
        });
    }

    /**
     * Called after a Facebook login result. It relabels start and gives it the primary style,
     * leaving manual entry as the secondary choice.
     */
    private void hideFacebookButton() {
        _btnFacebookLogin.setVisibility(View.INVISIBLE);
        _btnStart.setText(R.string.start);
        invertButtons(true);
    }

    /**
     * Bubbles travel from the screen bottom to just above the top in 2200 ms at linear speed,
     * forever. The load flag is checked only at each repeat, so a load that finishes 500 ms into a
     * cycle is picked up 1700 ms later.
     */
    private void initInfiniteAnimation(int screenHeight) {
        ObjectAnimator bubblesAnimation = ObjectAnimator.ofFloat(_imgBubbles, "translationY", screenHeight, -_imgBubbles.getLayoutParams().height);
        bubblesAnimation.setDuration(2200);
        bubblesAnimation.setInterpolator(new LinearInterpolator());
        _infiniteAnimation = bubblesAnimation;
        _infiniteAnimation.setRepeatCount(ValueAnimator.INFINITE);
        _infiniteAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                Intent launchActivity = new Intent(getActivity(), LaunchActivity.class);

                if (_isLoadCompleted) {
                    // initializationComplete resets the flag before cancel stops the loop, so no
                    // later repeat can hand off a second time.
                    initializationComplete();
                    _infiniteAnimation.cancel();
                }
            }

        });
        _infiniteAnimation.start();
    }


    /**
     * Event-bus subscriber kept apart from the fragment, so it can be registered per Facebook tap.
     * It acts only on events whose initialized set contains 700, and moves to the UI thread
     * because onEvent runs on the posting thread.
     */
    public class SynchronizationListener {
        public void onEvent(DataInitializedEvent event) {
            if (!event.getInitializedData().contains(700))
                return;

            // Skipped when detached or finishing, because hiding the button and clicking start
            // both need a live activity.
            if (getActivity() != null && !getActivity().isFinishing())
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (_btnFacebookLogin.getVisibility() != View.INVISIBLE)
                            hideButton(_btnFacebookLogin, 300);
                        if (_reinitNeeded) {
                            _btnStart.performClick();
                            _reinitNeeded = false;
                        }
                    }
                });
        }
    }

    private void initListeners() {
        _btnFacebookLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh manager for each tap replaces any earlier one; onActivityResult forwards
                // results to whichever is current.
                _loginManager = new BCLoginManager(getActivity(), _gaTracker);
                _loginManager.setPermissions(AppSettings.PERMISSIONS);

                SynchronizationListener syncListener = new SynchronizationListener();
                EventBus.getDefault().unregister(syncListener);
                EventBus.getDefault().register(syncListener);
                _loginManager.setFragment(FirstLaunchFragment.this);
                _loginManager.loginToFacebook();

                // The buttons slide in right away, without waiting for the login result.
                startLaunchAnimation();
            }
        });

        _btnManually.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                startActivityForResult(new Intent(getActivity(), AddManuallyFriendActivity.class), ADD_EXTRA_FRIEND);
            }
        });

        _btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration runs only after contacts were added, when Utils.isCurrentVersionM
                // holds, or with forced registration. The enter animation plays in every case.
                // startAppRegistration returns early once a provider exists, so repeat taps do not
                // register again.
                if (_isContactsAdded || Utils.isCurrentVersionM() || AppSettings.getInstance().getSettings().isForcedRegistrationUsed())
                    startAppRegistration();
                _isStarted = true;

                startEnterAnimation();
            }
        });
    }

    /**
     * Zero-duration single-value animators jump each view straight to its target. Buttons and
     * bubbles drop one screen height below their layout spot. Both images centre: height 1920 and
     * image 400 give 960 - 200 = 760. Title and description go transparent and rise to bubblesTop:
     * bubbles 600, factor 1.0 and margin 40 give -640.
     */
    private void initStartPositions() {
        int screenHeight = getResources().getDisplayMetrics().heightPixels;

        RelativeLayout.LayoutParams buttonsParams = (RelativeLayout.LayoutParams) _buttonsLayout.getLayoutParams();
        RelativeLayout.LayoutParams imageTopParams = (RelativeLayout.LayoutParams) _imgTopView.getLayoutParams();
        RelativeLayout.LayoutParams bubblesParams = (RelativeLayout.LayoutParams) _imgBubbles.getLayoutParams();

        double bubblesMultiplier = _isMSupported ? 1.0 : 0.5;
        int bubblesTop = (int) ((-bubblesParams.height * bubblesMultiplier) - buttonsParams.bottomMargin);

        ObjectAnimator buttonsAnimation = ObjectAnimator.ofFloat(_buttonsLayout, "translationY", screenHeight).setDuration(0);
        ObjectAnimator bubblesAnimation = ObjectAnimator.ofFloat(_imgBubbles, "translationY", screenHeight).setDuration(0);
        ObjectAnimator imageTopAnimation = ObjectAnimator.ofFloat(_imgTopView, "translationY", (screenHeight / 2) - imageTopParams.height / 2).setDuration(0);
        // The bottom image also uses the top image's height, so both land at the same offset.
        ObjectAnimator imageBotAnimation = ObjectAnimator.ofFloat(_imgBottomView, "translationY", (screenHeight / 2) - imageTopParams.height / 2).setDuration(0);

        ObjectAnimator titleAlphaAnimation = ObjectAnimator.ofFloat(_txtTitle, "alpha", 0).setDuration(0);
        ObjectAnimator titleAnimation = ObjectAnimator.ofFloat(_txtTitle, "translationY", bubblesTop).setDuration(0);

        ObjectAnimator descriptionAlphaAnimation = ObjectAnimator.ofFloat(_txtDescription, "alpha", 0).setDuration(0);
        ObjectAnimator descriptionAnimation = ObjectAnimator.ofFloat(_txtDescription, "translationY", bubblesTop).setDuration(0);

        AnimatorSet enterAnimatorSet = new AnimatorSet();
        enterAnimatorSet.playTogether(
                buttonsAnimation,
                bubblesAnimation,
                imageTopAnimation,
                imageBotAnimation,
                titleAlphaAnimation,
                descriptionAlphaAnimation,
                titleAnimation,
                descriptionAnimation
        );
        enterAnimatorSet.start();
    }

    /**
     * With no user, LaunchActivity restarts with the "reinit" extra and the login manager is left
     * alone. Otherwise listeners get onAllRequestsComplete and the manager is cleared.
     */
    private void initializationComplete() {
        // The completion is used once, so a later start waits for its own load.
        _isLoadCompleted = false;
        if (AppSettings.getInstance().getUser() == null) {
            Intent launchActivity = new Intent(getActivity(), LaunchActivity.class);
            launchActivity.putExtra("reinit", true);
            startActivity(launchActivity);
            return;
        }

        fireItemLoadEvent("onAllRequestsComplete", "");
        if (_loginManager != null) {
            _loginManager.clear();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_fragment_first_launch;
    }

    /**
     * Handles three things in order: a friend added by hand, the contacts reply, and the login
     * manager. A friend goes into the static createdBirthdays list. Before a provider exists it
     * only queues there. Once a provider exists, the list is reset to this one friend and synced
     * at once.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ADD_EXTRA_FRIEND && resultCode == RESULT_ADDED) {
            BirthdayVO birthday = (BirthdayVO) data.getParcelableExtra("friend");
            if (AppSettings.getInstance().getSocialProvider() == null) {
                BCLoginManager.createdBirthdays.add(birthday);
                _btnStart.setText(R.string.start);
            } else {
                BCLoginManager.createdBirthdays.clear();
                BCLoginManager.createdBirthdays.add(birthday);
                ServerCommunicator.friendsListSynchronization(getActivity().getApplicationContext(), BCLoginManager.createdBirthdays, null);
            }
        }
        // The literals equal CONTACT_ACCESS and RESULT_ADDED.
        if (requestCode == 8889 && resultCode == 2222) {
            showRequestContacts();
        }
        // Every result is passed on whatever its request code, so the manager also sees Facebook's
        // own codes. A missing friends permission flags the dialog for onResume. With no read
        // permission at all the manager is dropped; any grant hides the Facebook button.
        if (_loginManager != null) {
            _loginManager.onActivityResult(requestCode, resultCode, data);
            if (!_loginManager.isGotReadPermissions(AppSettings.FRIENDS_PERMISSION)) {
                _permissionsNotGranted = true;
                if (!_loginManager.isGotAnyReadPermissions()) {
                    _loginManager.removeAllListeners();
                    _loginManager = null;
                } else
                    hideFacebookButton();
            } else hideFacebookButton();
        }
    }

    /**
     * Views must be bound before initListeners, which dereferences them. The login button posts
     * its results to this fragment. getArguments must be non-null, as newInstance makes sure. An
     * expired token or the force_restart flag logs the user out before the screen is used.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        _btnFacebookLogin = (LoginButton) view.findViewById(R.id.buttonAddFromFB);
        _btnFacebookLoginView = view.findViewById(R.id.buttonAddFromFBView);
        _btnManually = view.findViewById(R.id.buttonAddManually);
        _btnStart = (TextView) view.findViewById(R.id.btn_start);
        _imgBottomView = (ImageView) view.findViewById(R.id.img_splash_bottom);
        _imgTopView = (ImageView) view.findViewById(R.id.img_splash_top);
        _txtTitle = (TextView) view.findViewById(R.id.txt_title);
        _txtDescription = (TextView) view.findViewById(R.id.txt_description);
        _imgBubbles = view.findViewById(R.id.img_splash_bubble);
        _buttonsLayout = view.findViewById(R.id.layout_buttons);

        initListeners();

        if (!Utils.isCurrentVersionM() || Utils.doWeHavePermission((Activity) view.getContext(), Manifest.permission.READ_CONTACTS)) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _buttonsLayout.getLayoutParams();
            _buttonsLayout.setLayoutParams(layoutParams);
            PreferencesHelper.getAccessToken(getActivity());
        }

        _btnFacebookLogin.setReadPermissions(AppSettings.PERMISSIONS);
        _btnFacebookLogin.setFragment(this);

        AccessToken token = AccessToken.getCurrentAccessToken();
        if ((token != null && token.isExpired()) || getArguments().getBoolean("force_restart")) {
            Logger.debug("Session expired");
            BCLoginManager.logOutUser(inflater.getContext());
        }

        return view;
    }

    /**
     * Moves the white filled style between start and manual entry; true makes start primary, with
     * red text. The -1 is opaque white as an ARGB int.
     */
    private void invertButtons(boolean addFromFB) {
        int colorWhite = -1;
        int colorRed = Color.parseColor("#C30217");
        TextView addManuallyText = (TextView) _btnManually.findViewById(R.id.buttonAddManuallyText);

        if (addFromFB) {
            _btnStart.setBackgroundResource(R.drawable.model_material_white_button);
            _btnStart.setTextColor(colorRed);
            _btnManually.setBackground(null);
            addManuallyText.setTextColor(colorWhite);
            addManuallyText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_contacts, 0, 0, 0);
        } else {
            _btnStart.setBackground(null);
            _btnStart.setTextColor(colorWhite);
            _btnManually.setBackgroundResource(R.drawable.model_material_white_button);
            addManuallyText.setTextColor(colorRed);
            addManuallyText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_login_add, 0, 0, 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so a refusal found there is explained as soon as
        // the screen comes back.
        if (_permissionsNotGranted) {
            showFacebookPermissionsExplanation();
            _permissionsNotGranted = false;
        }
    }

    /**
     * Any of these picks it up: onActivityCreated, the end of the enter animation, or the next
     * bubble repeat.
     */
    public static void markLoadAsCompleted() {
        Logger.debug("Mark loading as completed");
        _isLoadCompleted = true;
    }

    /**
     * force_restart is read in onCreateView; onCreateView needs these arguments.
     */
    public static FirstLaunchFragment newInstance(boolean needToLoadCards, boolean forceRestart, boolean reinit) {
        Bundle args = new Bundle();
        args.putBoolean("need_to_load_cards", needToLoadCards);
        args.putBoolean("reinit", reinit);
        args.putBoolean("force_restart", forceRestart);
        FirstLaunchFragment fragment = new FirstLaunchFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Both buttons only dismiss the dialog; nothing is asked for again.
     */
    private void showFacebookPermissionsExplanation() {
        final AlertDialog dlg = AlertDialog.newInstance(1, this.getString(R.string.warning),
                this.getString(R.string.you_should_give_a_permission_to_add_friends_to_your_list));
        dlg.setStyle(0, R.style.SimpleDialogTheme);
        dlg.show(getChildFragmentManager(), "exit_dialog");
        dlg.getDispatcher().addEventListener("onConfirm", new ISelectListener() {
            @Override
            public void handleItemSelectEvent(EventObject event) {
                dlg.dismiss();
            }
        });
        dlg.getDispatcher().addEventListener("onCancel", new ISelectListener() {
            @Override
            public void handleItemSelectEvent(EventObject event) {
                dlg.dismiss();
            }
        });
    }

    /**
     * Confirm asks the activity for the permission with the given code, so the result goes to the
     * activity. Cancel only dismisses.
     */
    public void showPlatformPermissionsExplanation(String text, final String permission, final int code) {
        final AlertDialog dlg = AlertDialog.newInstance(1, this.getString(R.string.warning),
                text);
        dlg.setStyle(0, R.style.SimpleDialogTheme);
        dlg.show(getChildFragmentManager(), "exit_dialog");
        dlg.getDispatcher().addEventListener("onConfirm", new ISelectListener() {
            @Override
            public void handleItemSelectEvent(EventObject event) {
                dlg.dismiss();
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{permission},
                        code);
            }
        });
        dlg.getDispatcher().addEventListener("onCancel", new ISelectListener() {
            @Override
            public void handleItemSelectEvent(EventObject event) {
                dlg.dismiss();
            }
        });
    }

    public void addFromContacts() {

    }

    /**
     * Asked through the activity with request code 1011, so the result goes to the activity.
     */
    public void showRequestContacts() {
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.READ_CONTACTS},
                1011);
    }

    /**
     * The provider is installed before auth, so a second call returns early. The identifier is
     * read from preferences, or generated once and saved, so later launches reuse the same
     * account. Action 12 from the provider logs the user in.
     */
    private void startAppRegistration() {
        if (AppSettings.getInstance().getSocialProvider() != null) return;

        IxvelixProvider provider = new IxvelixProvider();
        AppSettings.getInstance().setSocialProvider(provider);

        String uuid = PreferencesHelper.getAuthIdentifier(getActivity());

        if (uuid == null && getActivity() != null) {
            uuid = UUID.randomUUID().toString();
            PreferencesHelper.saveAuthIdentifier(getActivity(), uuid);
        }

        provider.addEventListener("onAction", new ILoadListener() {
            @Override
            public void onLoadComplete(Object event) {
                CustomEvent evt = (CustomEvent) event;

                int action = (Integer) evt.getSource();

                if (action == 12) {
                    BCLoginManager.logInUser(getActivity());
                }
            }
        });
        provider.auth(uuid);
    }

    public void clear() {
    }

    /**
     * When the view exists, clicking start runs registration and the enter animation. Otherwise
     * the static flag defers it to onActivityCreated.
     */
    public void autoLogin() {
        if (_btnStart != null) {
            _btnStart.performClick();
        } else {
            _isAutoLoginUsed = true;
        }
    }

    /**
     * Static so callers can ask for it before any instance exists; the next onActivityCreated
     * clicks start.
     */
    public static void useForceRegistration() {
        _isAutoLoginUsed = true;
    }

    /**
     * The launch set is cancelled first so its moves do not fight these. Buttons, title and
     * description fade over 400 ms and the images return to centre. The set ends with its longest
     * child, the 2200 ms bubble run. At the end it hands off if loading finished; if not, it
     * starts the bubble loop and hides the buttons.
     */
    private void startEnterAnimation() {
        if (_enterAnimatorSet != null) {
            _enterAnimatorSet.cancel();
        }

        int screenHeight = getResources().getDisplayMetrics().heightPixels;

        RelativeLayout.LayoutParams imageTopParams = (RelativeLayout.LayoutParams) _imgTopView.getLayoutParams();

        ObjectAnimator buttonsAnimation = ObjectAnimator.ofFloat(_buttonsLayout, "alpha", 0).setDuration(400);
        ObjectAnimator titleAlphaAnimation = ObjectAnimator.ofFloat(_txtTitle, "alpha", 0).setDuration(400);
        ObjectAnimator descriptionAlphaAnimation = ObjectAnimator.ofFloat(_txtDescription, "alpha", 0).setDuration(400);
        // Bubbles still sit one screen below from initStartPositions, so this run follows the same
        // path as one loop cycle and the loop continues it smoothly.
        ObjectAnimator bubblesAnimation = ObjectAnimator.ofFloat(_imgBubbles, "translationY", -_imgBubbles.getLayoutParams().height).setDuration(2200);
        ObjectAnimator imageTopAnimation = ObjectAnimator.ofFloat(_imgTopView, "translationY", (screenHeight / 2) - imageTopParams.height / 2).setDuration(400);
        ObjectAnimator imageBotAnimation = ObjectAnimator.ofFloat(_imgBottomView, "translationY", (screenHeight / 2) - imageTopParams.height / 2).setDuration(400);

        AnimatorSet enterAnimatorSet = new AnimatorSet();
        enterAnimatorSet.playTogether(bubblesAnimation, buttonsAnimation, imageTopAnimation, imageBotAnimation, titleAlphaAnimation, descriptionAlphaAnimation);

        enterAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                _btnFacebookLoginView.setEnabled(false);
                _btnFacebookLogin.setEnabled(false);
                _btnManually.setEnabled(false);
                _btnStart.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (_isLoadCompleted) {
                    initializationComplete();
                } else {
                    initInfiniteAnimation(screenHeight);
                    _buttonsLayout.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        enterAnimatorSet.start();
    }

    /**
     * Offset example: title 100, description margin 20 and bottom text 180 give 150. Images of 400
     * each bring it to 950, and bubbles 500 × 1.2 add 600, for 1550. With height 1920 the images
     * move from 760 to 960 - 1550 = -590.
     */
    private void startLaunchAnimation() {
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        RelativeLayout.LayoutParams buttonsParams = (RelativeLayout.LayoutParams) _buttonsLayout.getLayoutParams();
        RelativeLayout.LayoutParams imageTopParams = (RelativeLayout.LayoutParams) _imgTopView.getLayoutParams();
        RelativeLayout.LayoutParams imageBotParams = (RelativeLayout.LayoutParams) _imgBottomView.getLayoutParams();
        RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) _txtTitle.getLayoutParams();
        RelativeLayout.LayoutParams descriptionParams = (RelativeLayout.LayoutParams) _txtDescription.getLayoutParams();
        RelativeLayout.LayoutParams bubblesParams = (RelativeLayout.LayoutParams) _imgBubbles.getLayoutParams();

        double offsetMultiplier = 1.2;

        float bottomTextContainerHeight = getResources().getDimension(R.dimen.first_launch_bottom_text_height);

        double offset = (titleParams.height + descriptionParams.topMargin + bottomTextContainerHeight) / 2;
        offset += imageTopParams.height + imageBotParams.height;
        offset += _isMSupported ? bubblesParams.height * offsetMultiplier : bubblesParams.height * 1.0;

        // Buttons rise from one screen below to screen height minus their height and bottom
        // margin: 1920 - 300 - 40 = 1580.
        ObjectAnimator buttonsAnimation = ObjectAnimator.ofFloat(_buttonsLayout, "translationY", screenHeight, (screenHeight - buttonsParams.height - buttonsParams.bottomMargin)).setDuration(800);
        ObjectAnimator imageTopAnimation = ObjectAnimator.ofFloat(_imgTopView, "translationY", (screenHeight / 2) - imageTopParams.height / 2, (screenHeight / 2) - (int) offset).setDuration(800);
        ObjectAnimator imageBotAnimation = ObjectAnimator.ofFloat(_imgBottomView, "translationY", (screenHeight / 2) - imageTopParams.height / 2, (screenHeight / 2) - (int) offset).setDuration(800);
        ObjectAnimator titleAlphaAnimation = ObjectAnimator.ofFloat(_txtTitle, "alpha", 0, 1).setDuration(800);
        ObjectAnimator descriptionAlphaAnimation = ObjectAnimator.ofFloat(_txtDescription, "alpha", 0, 1).setDuration(800);

        // The text fades start at 500 ms and end at 1300 ms, after the 800 ms moves, so the whole
        // set runs 1300 ms.
        titleAlphaAnimation.setStartDelay(500);
        descriptionAlphaAnimation.setStartDelay(500);

        _enterAnimatorSet = new AnimatorSet();
        _enterAnimatorSet.playTogether(
                buttonsAnimation,
                imageTopAnimation,
                imageBotAnimation,
                titleAlphaAnimation,
                descriptionAlphaAnimation
        );
        _enterAnimatorSet.start();
    }
}
