/*
 * Drives Facebook login and reports its outcome to screens through a string-keyed event
 * dispatcher. loginToFacebook builds a hidden LoginButton; clicking it creates a FacebookProvider
 * and subscribes _socialListener, and onActivityResult passes the login result to that provider.
 * On AUTH_SUCCESSFULL the listener registers a LoadDataListener on the EventBus and calls
 * logInUser, which saves the token, syncs any createdBirthdays, then fetches user data;
 * LoadDataListener turns the resulting data events into SUCCESSFULL_INSTALL or FAILED_INSTALL.
 * logOutUser resets the local session and wipes the content provider tables on a background
 * thread.
 */
package com.ixvelix.bday.managers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.data.DBContract;
import com.ixvelix.bday.data.DataLoader;
import com.ixvelix.bday.data.FetchUserSpecificDataAsyncTask;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.events.CustomEvent;
import com.ixvelix.bday.events.DataInitializedEvent;
import com.ixvelix.bday.events.DataNotInitializedEvent;
import com.ixvelix.bday.interfaces.IDispatcher;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.interfaces.ISocialProvider;
import com.ixvelix.bday.providers.social.FacebookProvider;
import com.ixvelix.bday.providers.social.IxvelixProvider;
import com.ixvelix.bday.utils.Dispatcher;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.vos.BirthdayVO;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;

import de.greenrobot.event.EventBus;

import analytics.AnalyticsTracker;
import analytics.EventHitBuilder;
import analytics.HitBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BCLoginManager implements IDispatcher {

    /**
     * Event keys that callers pass to addEventListener to hear this manager's outcomes.
     */
    public static final String LIKE = "onLike";
    public static final String UNLIKE = "onUnlike";
    public static final String SUCCESSFULL_INSTALL = "onSuccessInstall";
    public static final String FAILED_INSTALL = "onFailInstall";
    public static final String PERMISSIONS_ACCEPTED = "onPermissionsAccepted";
    public static final String LIKE_CHANGED = "onLikeChanged";
    public static final String PUBLISHED_SUCCESSFULLY = "onPublishedSuccessfully";

    public static final int LOGIN_REQUEST = 300;

    /**
     * Held weakly so the manager does not keep a finished activity or fragment alive; any get()
     * may return null.
     */
    private WeakReference<FragmentActivity> _weakActivity;
    private WeakReference<Fragment> _weakFragment;
    private AnalyticsTracker _gaTracker;
    /**
     * Backs the IDispatcher methods below; clear() sets it to null, so the instance must not be
     * used after clear().
     */
    private IDispatcher _dispatcher = new Dispatcher();
    private boolean _needToLoadAllDataImmediately = false;
    private boolean _notHideLoaderAfterLike = false;
    /**
     * Set by askForPublishPermissions; a later like or unlike event resets it together with
     * _notHideLoaderAfterLike.
     */
    private boolean _isDoublePermissionsAsk = false;

    /**
     * Static, so every instance and the static logInUser share it: logInUser sends these birthdays
     * to the server before fetching user data, and clear() also empties it.
     */
    public static ArrayList<BirthdayVO> createdBirthdays = new ArrayList<>();

    /**
     * Null until a login click creates it, and replaced on each click; unlike and the permission
     * methods need it to exist already.
     */
    private FacebookProvider _facebookProvider;
    private ILoadListener _socialListener = new ILoadListener() {
        @Override
        public void onLoadComplete(Object obj) {
            // The cast assumes every event fired under PROVIDER_EVENT is a CustomEvent with an
            // Integer source; anything else throws ClassCastException.
            int event = (Integer) ((CustomEvent) obj).getSource();
            switch (event) {
                case ISocialProvider.PUBLISHED_SUCCESSFULLY: {
                    fireItemLoadEvent(PUBLISHED_SUCCESSFULLY, "");
                    break;
                }
                case ISocialProvider.AUTH_SUCCESSFULL: {
                    // Without a live activity there is no Context for logInUser, so the successful
                    // auth is dropped.
                    if (_weakActivity == null || _weakActivity.get() == null) return;
                    // A fresh listener is never registered yet; it is registered before logInUser
                    // starts the fetch, so the data events that fetch produces are not missed.
                    LoadDataListener listener = new LoadDataListener();
                    if (!EventBus.getDefault().isRegistered(listener)) {
                        EventBus.getDefault().register(listener);
                    }
                    // Installed app-wide before logInUser, which reads the access token through
                    // AppSettings.getSocialProvider().
                    AppSettings.getInstance().setSocialProvider(_facebookProvider);
                    BCLoginManager.logInUser(_weakActivity.get());
                    break;
                }
                case 18: { // liked
                    fireItemLoadEvent(LIKE, "");
                    // Resets the flags set by askForPublishPermissions once a like or unlike
                    // result arrives.
                    if (_isDoublePermissionsAsk) {
                        _isDoublePermissionsAsk = false;
                        _notHideLoaderAfterLike = false;
                    }
                    break;
                }
                case 20: { // unliked
                    fireItemLoadEvent(UNLIKE, "");
                    if (_isDoublePermissionsAsk) {
                        _isDoublePermissionsAsk = false;
                        _notHideLoaderAfterLike = false;
                    }
                    break;
                }
            }
        }
    };

    /**
     * Read permissions given to the login button; defaults to AppSettings.PERMISSIONS and can be
     * replaced with setPermissions before loginToFacebook.
     */
    private List<String> _permissions;

    /**
     * The activity is held weakly; this constructor leaves _needToLoadAllDataImmediately false.
     */
    public BCLoginManager(FragmentActivity context, AnalyticsTracker tracker) {
        _weakActivity = new WeakReference<>(context);
        _gaTracker = tracker;
        _permissions = AppSettings.PERMISSIONS;
    }

    public BCLoginManager(FragmentActivity context, AnalyticsTracker tracker, boolean needToLoadAllDataImmediately) {
        _weakActivity = new WeakReference<>(context);
        _gaTracker = tracker;
        _needToLoadAllDataImmediately = needToLoadAllDataImmediately;
        _permissions = AppSettings.PERMISSIONS;
    }

    public void unlike() {
        _facebookProvider.clearLike();
    }

    /**
     * Static, so it needs only a Context. It requires AppSettings to hold a social provider,
     * because that provider's token is read first. With no created birthdays it starts the fetch
     * at once; otherwise it syncs the list with the server and starts the fetch only inside the
     * sync callback.
     */
    public static void logInUser(final Context context) {
        Logger.debug("Log in");
        PreferencesHelper.saveAccessToken(context, AppSettings.getInstance().getSocialProvider().getAccessToken());
        if (createdBirthdays.size() == 0) {
            final FetchUserSpecificDataAsyncTask task = new FetchUserSpecificDataAsyncTask(context);
            task.execute();
        } else {
            ServerCommunicator.friendsListSynchronization(context, createdBirthdays, new ILoadListener() {
                @Override
                public void onLoadComplete(Object data) {
                    // The list is cleared only when the sync calls back, so if the sync never
                    // completes the birthdays stay queued for the next login.
                    createdBirthdays.clear();
                    FetchUserSpecificDataAsyncTask task = new FetchUserSpecificDataAsyncTask(context);
                    task.execute();
                }
            });
        }
    }

    public static void logOutUser(final Context context) {
        Logger.debug("Log out");
        PreferencesHelper.saveAccessToken(context, null);
        // The provider's static token is read again (now null), so clearSocialProvider makes no provider from the old one.
        IxvelixProvider.preInitialize(context);
        // In-memory user and provider are reset before the method returns, while the table deletes
        // below run on a new thread and may finish later.
        AppSettings.getInstance().setUser(null);
        AppSettings.getInstance().clearSocialProvider();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Holding DataLoader.syncLock keeps these deletes from interleaving with other
                // code that takes the same lock.
                synchronized (DataLoader.syncLock) {
                    ContentResolver resolver = context.getContentResolver();
                    // Five tables are emptied: categories, users, birthdays, sent cards and
                    // received cards.
                    resolver.delete(DBContract.CategoryEntry.CONTENT_URI, null, null);
                    resolver.delete(DBContract.UserEntry.CONTENT_URI, null, null);
                    resolver.delete(DBContract.BirthdayEntry.CONTENT_URI, null, null);
                    resolver.delete(DBContract.SentcardEntry.CONTENT_URI, null, null);
                    resolver.delete(DBContract.ReceivedCardEntry.CONTENT_URI, null, null);
                }
            }
        }).start();
        // Also logs out of the Facebook SDK's LoginManager, separately from the local token
        // cleared above.
        LoginManager.getInstance().logOut();
    }

    /**
     * A LoginButton is created in code, configured and clicked programmatically, so the SDK's
     * login flow starts without a visible button; the activity must still be alive here.
     */
    public void loginToFacebook() {
        LoginButton button = new LoginButton(_weakActivity.get());
        // When a fragment was set, the button is tied to it so the SDK routes the login result
        // through that fragment.
        if (_weakFragment != null && _weakFragment.get() != null) {
            button.setFragment(_weakFragment.get());
        }
        button.setReadPermissions(_permissions);
        // Each click builds a new provider, wires it to the activity and tracker, and subscribes
        // _socialListener, so earlier providers no longer receive this manager's listener.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _facebookProvider = new FacebookProvider();
                _facebookProvider.initialize(_weakActivity.get());
                _facebookProvider.setActivity(_weakActivity.get(), false);
                _facebookProvider.setTracker(_gaTracker);
                _facebookProvider.addEventListener(ISocialProvider.PROVIDER_EVENT, _socialListener);
                // Sends an analytics event with category and action "Login" and no label; the
                // tracker must not have been cleared.
                AnalyticsTracker tracker = _gaTracker;
                HitBuilder<EventHitBuilder> builder = new EventHitBuilder();
                builder.set("&ec", "Login");
                builder.set("&ea", "Login");
                builder.set("&el", null);
                tracker.send(builder.build());
            }
        });
        button.performClick();
    }

    /**
     * Affects only later loginToFacebook calls, because the list is read when the button is built.
     */
    public void setPermissions(List<String> permissions) {
        _permissions = permissions;
    }

    /**
     * Held weakly; set it before loginToFacebook for the button to be tied to the fragment.
     */
    public void setFragment(Fragment fragment) {
        _weakFragment = new WeakReference<>(fragment);
    }

    /**
     * These IDispatcher methods forward to _dispatcher, which is also where _socialListener and
     * LoadDataListener fire their outcomes.
     */
    @Override
    public void fireItemSelectEvent(String key, Object data) {
        _dispatcher.fireItemSelectEvent(key, data);
    }

    @Override
    public void fireItemLoadEvent(String key, Object data) {
        _dispatcher.fireItemLoadEvent(key, data);
    }

    @Override
    public void addEventListener(String key, ISelectListener listener) {
        _dispatcher.addEventListener(key, listener);
    }

    @Override
    public void addEventListener(String key, ILoadListener listener) {
        _dispatcher.addEventListener(key, listener);
    }

    @Override
    public void removeEventListener(String key, ISelectListener listener) {
        _dispatcher.removeEventListener(key, listener);
    }

    @Override
    public void removeEventListener(String key, ILoadListener listener) {
        _dispatcher.removeEventListener(key, listener);
    }

    @Override
    public void removeAllListeners() {
        _dispatcher.removeAllListeners();
    }

    /**
     * The flag is set after the request is sent; a later like or unlike event clears it.
     */
    public void askForPublishPermissions() {
        _facebookProvider.askForPublishPermissions();
        _isDoublePermissionsAsk = true;
    }

    /**
     * These permission queries go straight to the provider, so a login click must have created it
     * first.
     */
    public boolean isGotPublishPermissions() {
        return _facebookProvider.isGotPublishPermission();
    }

    public boolean isGotReadPermissions(List<String> permissions) {
        return _facebookProvider.isGotReadPermissions(permissions);
    }

    public boolean isGotAnyReadPermissions() {
        return _facebookProvider.isGotAnyReadPermission();
    }

    /**
     * The listener is attached again because loginToFacebook may have created a new provider;
     * it is removed first so a provider that already has it does not report to it twice.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No provider means no login click has happened on this instance, so the result is
        // ignored.
        if (_facebookProvider == null) return;
        _facebookProvider.removeEventListener(ISocialProvider.PROVIDER_EVENT, _socialListener);
        _facebookProvider.addEventListener(ISocialProvider.PROVIDER_EVENT, _socialListener);
        // RELOGIN_ACTIVITY is passed as the mode for every result, whatever requestCode it
        // carries.
        _facebookProvider.onActivityResult(requestCode, resultCode, data, ISocialProvider.RELOGIN_ACTIVITY);
        if (_facebookProvider != null) {
            // The payload is a Boolean that is true only when the provider reports both
            // pre-initialized and initialized.
            _dispatcher.fireItemLoadEvent(PERMISSIONS_ACCEPTED, _facebookProvider.isPreInitialized() && _facebookProvider.isInitialized());
        }
    }


    /**
     * EventBus subscriber found through its public onEvent methods, per the de.greenrobot EventBus
     * naming convention; as an inner class it reads and updates this manager's fields.
     */
    public class LoadDataListener {

        public void onEvent(DataInitializedEvent event) {
            // Only a load whose initialized set contains 600 counts; any other data load leaves
            // the listener registered and waiting.
            if (!event.getInitializedData().contains(600)) return;
            // One login, one success: later loads of the user data must not report it again.
            EventBus.getDefault().unregister(this);
            if (_weakActivity.get() == null || _weakActivity.get().isFinishing()) return;
            _notHideLoaderAfterLike = false;
            // Removes the provider's listeners before installing it app-wide, which ends this
            // manager's part in the provider's events.
            _facebookProvider.removeAllListeners();
            // Set again, as in the AUTH_SUCCESSFULL branch, now that the user data has loaded.
            AppSettings.getInstance().setSocialProvider(_facebookProvider);
            if (_isDoublePermissionsAsk)
                _notHideLoaderAfterLike = false;
            fireItemLoadEvent(SUCCESSFULL_INSTALL, "");
        }

        /**
         * Unlike the success handler, this one leaves the listener registered, so a later
         * successful load can still report SUCCESSFULL_INSTALL.
         */
        public void onEvent(DataNotInitializedEvent event) {
            // A collected, cleared or finishing activity means there is nothing to report to.
            if (_weakActivity.get() == null || _weakActivity.get().isFinishing()) return;
            fireItemLoadEvent(FAILED_INSTALL, "");
            // The provider's listeners are removed only after the failure has been reported.
            _facebookProvider.removeAllListeners();
        }

    }

    /**
     * Tears the instance down: the dispatcher is nulled, the static createdBirthdays is emptied
     * for every user of the class, and the provider, tracker and activity reference are dropped. A
     * LoadDataListener still registered then finds the activity reference cleared and returns
     * without firing.
     */
    public void clear() {
        if (_dispatcher != null)
            _dispatcher.removeAllListeners();
        _dispatcher = null;
        createdBirthdays.clear();
        _facebookProvider = null;
        _gaTracker = null;
        _weakActivity.clear();
    }

}
