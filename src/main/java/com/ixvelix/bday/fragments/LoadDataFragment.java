/*
 * Restores a saved login when the launch screen starts, or shows the login buttons, and then opens
 * ChooseFriendActivity either plainly or on the screen a deep link asks for. onActivityCreated
 * puts any stored access token back on the saved provider. With a provider and token it first
 * checks them by fetching the user from the server; otherwise it goes straight to
 * initAfterNotExpired. initAfterNotExpired navigates when a user exists, and otherwise runs init
 * to pick a login path. Provider events reach _socialListener, where action 2 fetches the user's
 * data and hands the result to _installListener on success or _failListener on failure. The
 * AppSettings singleton and PreferencesHelper hold the state these steps share: user, provider and
 * token.
 */
package com.ixvelix.bday.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.BdayApplication;
import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.ChooseFriendActivity;
import com.ixvelix.bday.activities.LaunchActivity;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.data.DBCommunicator;
import com.ixvelix.bday.events.CustomEvent;
import com.ixvelix.bday.interfaces.ISocialProvider;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.providers.social.IxvelixProvider;
import com.ixvelix.bday.providers.social.FacebookProvider;
import com.ixvelix.bday.ui.LoaderImageView;
import com.ixvelix.bday.ui.dialogs.AlertDialog;
import com.ixvelix.bday.data.FetchCustomUserSpecificDataAsyncTask;
import com.ixvelix.bday.data.FetchUserSpecificDataAsyncTask;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.managers.TypefaceManager;
import com.ixvelix.bday.utils.DateFormatterUtil;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.UserVO;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.facebook.Session;
import com.facebook.widget.LoginButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.URLDecoder;
import java.util.UUID;


public class LoadDataFragment extends DispatcherFragment {

    /**
     * Key of the intent extra that tells ChooseFriendActivity which of the behavior values below
     * to open with.
     */
    public final static String SCREEN_BEHAVIOR = "screen_behavior";

    /**
     * CATEGORY_BEHAVIOR is used for a "create_card" link whose friend is found,
     * AFTER_SEND_CARD_BEHAVIOR for card links, and DEFAULT_BEHAVIOR otherwise or when the linked
     * card is not found.
     */
    public static final int DEFAULT_BEHAVIOR = 0;
    public static final int CATEGORY_BEHAVIOR = 1;
    public static final int CARD_BEHAVIOR = 2;
    public static final int AFTER_SEND_CARD_BEHAVIOR = 3;

    private LoginButton _btnFacebookLogin;
    private View _buttonsLayout;

    private LoaderImageView _loadingListProgress;
    /**
     * Intent that launched the activity, read back from the arguments in onCreateView. Its data is
     * the deep link, and its "reinit" extra makes initProviders drop the saved provider.
     */
    private Intent _startIntent;
    /**
     * Link that proceedDeepLinking tests; callers set it just before each call.
     */
    private Uri _deepLinkingLink = Uri.parse("");
    /**
     * Set when a stored IxvelixProvider token failed the server check, so init logs in again
     * through IxvelixProvider instead of showing the buttons.
     */
    private boolean _isInnerLoginUsed;


    /**
     * Runs after a successful user fetch. It navigates on through initializationComplete and, for
     * a Facebook user who is not just installed, shows the welcome-back dialog if the saved flag
     * says it has not been shown.
     */
    private ILoadListener _installListener = new ILoadListener() {
        @Override
        public void onLoadComplete(Object source) {

            // The fetch finishes asynchronously, so the activity may already be gone or finishing.
            if (getActivity() != null && !getActivity().isFinishing()) {
                initializationComplete();

                if (AppSettings.getInstance().getSocialProvider() instanceof FacebookProvider) {
                    if (AppSettings.getInstance().getUser() != null && !AppSettings.getInstance().getUser().isJustInstalled()) {
                        if (!PreferencesHelper.isComebackDialogShown(getActivity())) {
                            AlertDialog dlg = new AlertDialog();
                            dlg.setStyle(AlertDialog.STYLE_NORMAL, R.style.SimpleDialogTheme);

                            Bundle bundle = new Bundle();
                            bundle.putInt("mode", 1);
                            bundle.putString("message", getString(R.string.welcome_back));
                            bundle.putString("title", getString(R.string.congrats));


                            dlg.setArguments(bundle);
                            dlg.show(getChildFragmentManager(), "welcome_back_dialog");
                            // The flag is saved right after showing, so later launches skip the
                            // dialog.
                            PreferencesHelper.saveComebackDialogShown(getActivity(), true);
                        }
                    }
                }
            }
        }
    };

    /**
     * Runs after a failed user fetch. It drops the user, the provider, the Facebook session and
     * the stored token, then re-runs the start-up steps. With no user, initAfterNotExpired ends in
     * connectionTurnedOn and the login screen.
     */
    private ILoadListener _failListener = new ILoadListener() {
        @Override
        public void onLoadComplete(Object source) {
            AppSettings.getInstance().setUser(null);
            AppSettings.getInstance().clearSocialProvider();

            if (Session.getActiveSession() != null) {
                Session.getActiveSession().closeAndClearTokenInformation();
                Session.setActiveSession(null);
            }

            PreferencesHelper.saveAccessToken(getActivity(), null);

            initProviders();

            initAfterNotExpired();
        }
    };

    public LoadDataFragment() {
    }

    /**
     * Keeps the launching intent in the fragment arguments, which survive fragment re-creation;
     * onCreateView reads it back.
     */
    public static LoadDataFragment newInstance(Intent intent) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("intent", intent);

        LoadDataFragment loadDataFragment = new LoadDataFragment();
        loadDataFragment.setArguments(bundle);

        return loadDataFragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        if (getArguments() != null) {
            _startIntent = getArguments().getParcelable("intent");
        }

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here because getView is set by now; initControls starts with the
        // buttons hidden and the progress shown.
        initControls();

        Tracker tracker = ((BdayApplication) getActivity().getApplication()).getTracker(BdayApplication.TrackerName.APP_TRACKER);
        tracker.setScreenName("Restore Last Session");
        tracker.send(new HitBuilders.AppViewBuilder().build());

        // True means no provider is left, either none was saved or no token was stored, so the
        // flow goes straight on. False means a provider got its stored token back and must be
        // checked with the server first.
        boolean isSocialProviderInitialized = initProviders();
        if (isSocialProviderInitialized) {
            initAfterNotExpired();
        } else {
            // The stored token is checked with the server by fetching the user (data type 600). A
            // failed fetch clears the provider and the token. initAfterNotExpired runs in finally, so
            // navigation goes on in every case.
            new FetchCustomUserSpecificDataAsyncTask(getActivity(), 600) {
                @Override
                public void onPostExecute(Boolean source) {
                    super.onPostExecute(source);

                    if (getActivity() != null && !getActivity().isFinishing()) {

                        try {
                            // A null result would throw on unboxing and land in the catch block,
                            // which clears the provider and token the same way but leaves
                            // _isInnerLoginUsed unchanged.
                            if (!source) {
                                if (AppSettings.getInstance().getSocialProvider() instanceof IxvelixProvider) {
                                    // Remembered so that init logs in again with IxvelixProvider
                                    // rather than showing the buttons.
                                    _isInnerLoginUsed = true;
                                }

                                AppSettings.getInstance().setSocialProvider(null);

                                PreferencesHelper.saveAccessToken(getActivity(), null);
                                initProviders();
                            }
                        } catch (Exception e) {
                            AppSettings.getInstance().setSocialProvider(null);

                            PreferencesHelper.saveAccessToken(getActivity(), null);

                            initProviders();
                        } finally {
                            initAfterNotExpired();
                        }
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The provider lives in AppSettings, outside this fragment, so the listener is added again
        // on each resume.
        if (AppSettings.getInstance().getSocialProvider() != null) {
            AppSettings.getInstance().getSocialProvider().addEventListener("onAction", _socialListener);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ISocialProvider provider = AppSettings.getInstance().getSocialProvider();
        if (provider != null) {
            provider.addEventListener("onAction", _socialListener);
            // The listener is attached before the result is passed on, so events raised while
            // handling the result reach _socialListener.
            provider.onActivityResult(requestCode, resultCode, data, 0);

            // A provider that is pre-initialized and initialized is loading data, so the progress
            // shows and the buttons hide. initControls runs first if the views were never looked
            // up. A provider that is not pre-initialized only hides the progress.
            if (provider.isPreInitialized()) {
                if (provider.isInitialized()) {
                    if (_loadingListProgress == null) {
                        initControls();
                    }

                    _loadingListProgress.setVisibility(View.VISIBLE);
                    _buttonsLayout.setVisibility(View.INVISIBLE);
                }
            } else {
                _loadingListProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows both the progress and the buttons, then init decides which of them stays visible.
     */
    public void connectionTurnedOn() {
        _loadingListProgress.setVisibility(View.VISIBLE);
        _buttonsLayout.setVisibility(View.VISIBLE);

        init();
    }

    /**
     * Stops the progress animation; the null check covers a call made before initControls.
     */
    public void clear() {
        if (_loadingListProgress != null) {
            _loadingListProgress.clearAnimation();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_fragment_load_data;
    }

    /**
     * With a user, it tries the launch intent's deep link and otherwise opens ChooseFriendActivity
     * with DEFAULT_BEHAVIOR. Without a user, it shows the login screen.
     */
    private void initAfterNotExpired() {

        if (AppSettings.getInstance().getUser() != null) {

            Uri deepLink;

            if (_startIntent != null) {
                deepLink = _startIntent.getData();
            } else {
                deepLink = null;
            }

            boolean wasReplaced = false;
            if (deepLink != null) {
                _deepLinkingLink = deepLink;
                wasReplaced = proceedDeepLinking();
            }

            if (!wasReplaced) {

                Intent intent = new Intent(getActivity(), ChooseFriendActivity.class);
                intent.setData(deepLink);
                intent.putExtra("screen_behavior", DEFAULT_BEHAVIOR);

                // Listeners are removed before leaving, so provider events stop reaching this
                // fragment.
                AppSettings.getInstance().getSocialProvider().removeAllListeners();

                startActivity(intent);

                ((LaunchActivity) getActivity()).clearActivity();
            }
        } else {
            // Posted to the UI thread because it changes views; this method is also reached from
            // async task callbacks.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectionTurnedOn();
                }
            });
        }
    }

    /**
     * Returns true when no provider is left and false when the saved provider got its stored token
     * back. For example, a "reinit" extra of true clears the provider, and the method then returns
     * true.
     */
    private boolean initProviders() {
        boolean result = false;

        if (_startIntent != null) {
            if (_startIntent.getBooleanExtra("reinit", false)) {
                AppSettings.getInstance().clearSocialProvider();
            }
        }

        if (AppSettings.getInstance().getSocialProvider() != null) {
            String token = PreferencesHelper.getAccessToken(getActivity());
            if (token != null) {
                AppSettings.getInstance().getSocialProvider().setAccessToken(token);
            } else {
                AppSettings.getInstance().setSocialProvider(null);
                result = true;
            }
        } else {
            result = true;
        }

        return result;
    }

    private void initControls() {

        _buttonsLayout = getView().findViewById(R.id.buttons_layout);
        _loadingListProgress = (LoaderImageView) getView().findViewById(R.id.loading_cards_progress);

        _btnFacebookLogin = (LoginButton) getView().findViewById(R.id.login_button);

        _buttonsLayout.setVisibility(View.INVISIBLE);
        _loadingListProgress.setVisibility(View.VISIBLE);

        _btnFacebookLogin.setFragment(this);

        TextView txtLogin = (TextView) getView().findViewById(R.id.txt_login);
        TextView txtOr = (TextView) getView().findViewById(R.id.txt_static);
        String allCaps = txtLogin.getText().toString();
        TypefaceManager.setupTypeface(txtLogin, 0, allCaps);
        TypefaceManager.setupTypeface(txtOr, 0, allCaps);
    }

    /**
     * Picks one login path. A pre-initialized provider is resumed. If Facebook can be initialized,
     * the session is cleared and login is clicked. After an inner-login failure, IxvelixProvider
     * authenticates again. Otherwise the buttons show, and login is clicked at once when the local
     * database already holds friends.
     */
    private void init() {
        initListeners();

        ISocialProvider provider = AppSettings.getInstance().getSocialProvider();
        if (provider != null && provider.isPreInitialized()) {
            _buttonsLayout.setVisibility(View.INVISIBLE);

            _gaTracker = ((BdayApplication) getActivity().getApplication()).getTracker(BdayApplication.TrackerName.APP_TRACKER);
            // Without a tracker, LaunchActivity restarts with "reinit" set, so initProviders
            // clears the provider there, and this activity finishes.
            if (_gaTracker == null) {


                Intent intent = new Intent(getActivity(), LaunchActivity.class);
                intent.putExtra("reinit", true);

                AppSettings.getInstance().getSocialProvider().removeAllListeners();

                startActivity(intent);
                getActivity().finish();

                return;
            } else {

                _gaTracker.send(new HitBuilders.EventBuilder().setCategory("Login").setAction("session_exist_login_proceed").setLabel(null).build());

                provider.addEventListener("onAction", _socialListener);
                provider.initialize(getActivity());
                provider.setActivity(getActivity(), false);
                provider.setTracker(_gaTracker);
            }

        } else if (FacebookProvider.canBeInitialized()) {
            Session.getActiveSession().closeAndClearTokenInformation();
            _btnFacebookLogin.performClick();
        } else {

            if (!_isInnerLoginUsed) {
                _loadingListProgress.setVisibility(View.GONE);
                _buttonsLayout.setVisibility(View.VISIBLE);


                DBCommunicator communicator = new DBCommunicator(getActivity());
                int count = communicator.getFriendsCount();

                // Friends stored from an earlier session trigger the Facebook login automatically;
                // with none, the user chooses from the buttons.
                if (count != 0) {
                    _btnFacebookLogin.performClick();
                }
            } else {
                IxvelixProvider ixvelixProvider = new IxvelixProvider();
                AppSettings.getInstance().setSocialProvider(ixvelixProvider);

                String authIdentifier = PreferencesHelper.getAuthIdentifier(getActivity());
                // A fresh random UUID is used when no auth identifier is stored.
                if (authIdentifier == null) {
                    UUID uuid = UUID.randomUUID();
                    ixvelixProvider.auth(uuid.toString());
                } else {
                    ixvelixProvider.auth(authIdentifier);
                }

                ixvelixProvider.addEventListener("onAction", _socialListener);

                // Returning here skips the Facebook button setup below, which runs only on the
                // other paths that don't return early.
                return;
            }
        }

        _btnFacebookLogin.setReadPermissions(AppSettings.PERMISSIONS);
        _btnFacebookLogin.setBackgroundResource(R.drawable.model_facebook_btn);
    }

    /**
     * Returns true when the activity was replaced, or when the activity is gone or finishing, so
     * callers skip their default navigation in both cases. Returns false only for "create_card"
     * links with an unknown friend, card links without a numeric card id, or links that match no
     * pattern. The patterns are tested in
     * order, so "view_card" wins over "/card/".
     */
    private boolean proceedDeepLinking() {
        boolean wasReplaced = false;

        if (getActivity() != null && !getActivity().isFinishing()) {

            String link = _deepLinkingLink.toString();

            Intent intent = new Intent(getActivity(), ChooseFriendActivity.class);

            // Each match looks for the text anywhere in the whole link, query included.
            if (link.indexOf("create_card") != -1) {

                _gaTracker.send(new HitBuilders.EventBuilder().setCategory("deeplink").setAction("Daily reminder").setLabel(null).build());

                DBCommunicator dbCommunicator = new DBCommunicator(getActivity());
                BirthdayVO vo;

                try {
                    // If reading the "uid" parameter throws, for example on a non-hierarchical
                    // URI, the id is taken after the last "%3D" (an encoded "="). For example,
                    // "...uid%3D42" gives "42". A friend not found in the database leaves
                    // wasReplaced false.
                    vo = dbCommunicator.getFriendById(_deepLinkingLink.getQueryParameter("uid"));
                } catch (Exception e) {
                    vo = dbCommunicator.getFriendById(link.substring(link.lastIndexOf("%3D") + 3));
                }

                if (vo != null) {
                    wasReplaced = true;
                    intent.setData(_deepLinkingLink);
                    intent.putExtra("friend_id", vo.getOriginId());
                    intent.putExtra("friend_pic", vo.getUserPicURL());
                    intent.putExtra("gender", vo.getGender());
                    intent.putExtra("friend_name", vo.getName());

                    // A month of -1 gives an empty date string instead of a formatted one.
                    String helperString = vo.getMonth() == -1 ? "" : DateFormatterUtil.formatDate(vo);

                    intent.putExtra("friend_date", helperString);
                    intent.putExtra(SCREEN_BEHAVIOR, CATEGORY_BEHAVIOR);

                    AppSettings.getInstance().getSocialProvider().removeAllListeners();

                    startActivity(intent);
                    ((LaunchActivity) getActivity()).clearActivity();
                }
            } else if (link.indexOf("view_card") != -1) {

                _gaTracker.send(new HitBuilders.EventBuilder().setCategory("deeplink").setAction("View card").setLabel(null).build());
                intent.putExtra(SCREEN_BEHAVIOR, AFTER_SEND_CARD_BEHAVIOR);
                // Set before the id is parsed; the return false below still makes the caller fall
                // back.
                wasReplaced = true;
                intent.setData(_deepLinkingLink);

                // A missing or non-numeric "cid" falls back to the default navigation.
                long cardId;
                try {
                    cardId = Long.parseLong(_deepLinkingLink.getQueryParameter("cid"));
                } catch (NumberFormatException e) {
                    return false;
                }
                intent.putExtra("card_id", cardId);
                intent.putExtra("is_holiday", false);

                // If the card is not in CategoriesManager, the behavior falls back to
                // DEFAULT_BEHAVIOR, but the card id and link still go in the intent.
                CardVO card = CategoriesManager.getInstance().getCardById(cardId);

                if (card != null) {
                    intent.putExtra("card_text", card.getTitle());
                    intent.putExtra("card_url", ServerCommunicator.IMAGES_SERVER_URL + "cards/" + card.getImageFull());
                } else {
                    intent.putExtra(SCREEN_BEHAVIOR, DEFAULT_BEHAVIOR);
                }

                AppSettings.getInstance().getSocialProvider().removeAllListeners();

                startActivity(intent);
                ((LaunchActivity) getActivity()).clearActivity();
            } else if (link.indexOf("/card/") != -1) {

                intent.putExtra(SCREEN_BEHAVIOR, AFTER_SEND_CARD_BEHAVIOR);
                wasReplaced = true;
                // The card id is the last path segment, with any query or extra parameters cut
                // off. For example ".../card/123?x=1" gives "123". A segment that is not a number
                // falls back to the default navigation.
                link = link.substring(link.lastIndexOf("/") + 1);

                if (link.indexOf("?") != -1) {
                    link = link.substring(0, link.indexOf("?"));
                }

                if (link.indexOf("&") != -1) {
                    link = link.substring(0, link.indexOf("&"));
                }

                long cardId;
                try {
                    cardId = Long.parseLong(link);
                } catch (NumberFormatException e) {
                    return false;
                }
                // Unlike the "view_card" branch, this one asks CategoriesManager whether the card
                // is a holiday card and sends that in the extra and in the tracked action.
                boolean isHoliday = CategoriesManager.getInstance().isCardBelongsToHolidays(cardId);

                _gaTracker.send(new HitBuilders.EventBuilder().setCategory("deeplink").setAction(isHoliday ? "Holiday card" : "View card").setLabel(null).build());

                intent.putExtra("card_id", cardId);
                intent.putExtra("is_holiday", isHoliday);

                CardVO card = CategoriesManager.getInstance().getCardById(cardId);

                if (card != null) {
                    intent.putExtra("card_text", card.getTitle());
                    intent.putExtra("card_url", ServerCommunicator.IMAGES_SERVER_URL + "cards/" + card.getImageFull());
                } else {
                    intent.putExtra(SCREEN_BEHAVIOR, DEFAULT_BEHAVIOR);
                }

                AppSettings.getInstance().getSocialProvider().removeAllListeners();

                startActivity(intent);
                // This branch finishes the activity directly, while the other branches call
                // LaunchActivity.clearActivity.
                getActivity().finish();
            }
        } else {
            // No usable activity counts as handled, so callers do nothing more.
            wasReplaced = true;
        }

        return wasReplaced;
    }

    /**
     * A click puts a new FacebookProvider into AppSettings and wires it to the activity, tracker
     * and _socialListener.
     */
    private void initListeners() {
        _btnFacebookLogin.setOnClickListener(_btnFacebookLogin.new LoginClickListener() {

            @Override
            public void onClick(View v) {
                ISocialProvider provider = new FacebookProvider();

                AppSettings.getInstance().setSocialProvider(provider);
                provider.initialize(getActivity());
                provider.setActivity(getActivity(), false);
                provider.setTracker(_gaTracker);
                provider.addEventListener("onAction", _socialListener);

                // The provider is set and listened to before super.onClick starts the Facebook
                // login, so the login result reaches _socialListener.
                super.onClick(v);

                _gaTracker.send(new HitBuilders.EventBuilder().setCategory("Login").setAction("session_not_exist_first_login").setLabel(null).build());
            }
        });
    }

    /**
     * Handles provider actions: 1 hides the progress, 2 fetches the user's data and routes the
     * outcome, and 12 saves the provider's current access token. Any other id is ignored.
     */
    private ILoadListener _socialListener = new ILoadListener() {
        @Override
        public void onLoadComplete(Object source) {
            CustomEvent event = (CustomEvent) source;

            // the event source carries the social provider's action id
            Integer id = (Integer) event.getSource();

            switch (id) {
                case 1:
                    _loadingListProgress.setVisibility(View.GONE);
                    break;
                case 2:
                    new FetchUserSpecificDataAsyncTask(getActivity()) {
                        @Override
                        public void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            (result ? _installListener : _failListener).onLoadComplete(result);
                        }
                    }.execute();
                    break;
                case 12:
                    PreferencesHelper.saveAccessToken(getActivity(), AppSettings.getInstance().getSocialProvider().getAccessToken());
                    break;
                default:
                    break;
            }
        }
    };

    private void allRequestsComplete() {
        Uri deepLink;

        if (_startIntent != null) {
            deepLink = _startIntent.getData();
        } else {
            deepLink = null;
        }

        if (deepLink != null) {
            if (deepLink.getScheme() != null && (deepLink.getScheme().equals("http") || deepLink.getScheme().equals("https"))) {
                _deepLinkingLink = deepLink;
            } else {
                try {
                    String str = deepLink.toString();
                    str = str.substring(str.indexOf("target_url") + 11);
                    str = URLDecoder.decode(str, "UTF-8");
                    _deepLinkingLink = Uri.parse(str);
                } catch (Exception e) {
                    _deepLinkingLink = deepLink;
                }
            }

            // A handled link has already started its own screen, so the default navigation is
            // skipped.
            if (proceedDeepLinking()) {
                return;
            }
        }

        // The default path refreshes the widgets and passes the resolved link in the "deep_link"
        // extra, beside the raw link as data.
        Utils.updateAllWidgets(getActivity());
        Intent intent = new Intent(getActivity(), ChooseFriendActivity.class);
        intent.putExtra("deep_link", _deepLinkingLink);
        intent.setData(deepLink);
        intent.putExtra("screen_behavior", DEFAULT_BEHAVIOR);
        AppSettings.getInstance().getSocialProvider().removeAllListeners();

        startActivity(intent);

        _gaTracker.send(new HitBuilders.EventBuilder().setCategory("Login").setAction("everything_loaded").setLabel(null).build());
        ((LaunchActivity) getActivity()).clearActivity();
    }

    /**
     * The user is read before allRequestsComplete runs, and a gender event is sent afterwards. Any
     * sex value other than "F" is tracked as "male".
     */
    private void initializationComplete() {
        UserVO user = AppSettings.getInstance().getUser();

        allRequestsComplete();

        if (user != null) {
            String gender = user.getSex();

            if (gender.equals("F")) {
                _gaTracker.send(new HitBuilders.EventBuilder().setCategory("Login").setAction("female").build());
            } else {
                _gaTracker.send(new HitBuilders.EventBuilder().setCategory("Login").setAction("male").build());
            }
        }
    }
}
