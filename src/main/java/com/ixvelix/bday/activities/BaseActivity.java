/*
 * Base activity for the app's screens. onCreate loads the shared container layout and a blocking
 * loader. For a signed-in non-VIP user it also sets up banner and interstitial ads, and it always
 * loads a rewarded video. It then registers a Facebook-login observer on the event bus and a
 * connectivity receiver, and shows either a critical alert or an email prompt, possibly followed
 * by a card-pack promotion overlay. The flag _isPaused, set by onPause and cleared by onResume,
 * decides whether connectivity changes may touch the UI. _loginManager is created by the observer
 * and later receives results through onActivityResult. onDestroy unregisters what onCreate
 * registered, and subclasses supply the login, reconnection and rewarded-video hooks.
 */
package com.ixvelix.bday.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.BdayApplication;
import com.ixvelix.bday.R;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.data.FetchAdsAsyncTask;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.events.BuyVIPEvent;
import com.ixvelix.bday.events.CustomEvent;
import com.ixvelix.bday.events.LoginWithFacebookEvent;
import com.ixvelix.bday.events.ShowVipMenuEvent;
import com.ixvelix.bday.fragments.AddFriendFragment;
import com.ixvelix.bday.fragments.BaseViewCardFragment;
import com.ixvelix.bday.fragments.SmartLogicContainerFragment;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.managers.BCLoginManager;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.ui.LoaderImageView;
import com.ixvelix.bday.ui.SharedComponents;
import com.ixvelix.bday.ui.dialogs.AlertDialog;
import com.ixvelix.bday.ui.dialogs.EnterEmailDialog;
import com.ixvelix.bday.utils.AddBdayBannerContentProvider;
import com.ixvelix.bday.utils.InAppPurchase;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.AlertVO;
import com.ixvelix.bday.vos.CardPackVO;
import com.ixvelix.bday.vos.UserVO;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.internal.ads.vh;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import e0.c_2;
import e0.d_2;

import h0.h_2;
import analytics.AnalyticsTracker;

import java.util.Calendar;
import java.util.EventObject;

import q.b_2;
import q.j_2;

import app.ads.n0_2;

import ads.core.ax0;
import ads.core.b01;
import ads.core.b0_2;
import ads.core.c01;
import ads.core.c80;
import ads.core.dz0;
import ads.core.ex0;
import ads.core.f01;
import ads.core.jy0;
import ads.core.k8;
import ads.core.od;
import ads.core.p8;
import ads.core.r_2;
import ads.core.sx0;
import ads.core.vf;
import ads.core.vu0;
import ads.core.xd;
import ads.core.yd;
import ads.core.zd;

public abstract class BaseActivity extends AppCompatActivity implements d_2 {
    public static final int SUCCESSFUL_PACK_PURCHASE = 893;
    public static final int WRITE_STORAGE_REQUEST_PERMISSION = 1212;
    private static final String DIALOG_CONNECTION_ERROR = "connection_error";
    private static final String DIALOG_ALERT = "alert_dialog";
    private static final String DIALOG_ENTER_EMAIL = "enter_email_dialog";
    private static final String KIIP_TAG = "kiip_fragment_tag";
    private static final String DAILY_REWARD_KIIP = "daily_reward_kiip";
    private static final int FINE_LOCATION_PERMISSION_REQUEST = 1200;
    /**
     * Starts true, so broadcasts that arrive between onCreate and the first onResume open no
     * dialog; onResume runs its own connection check for that case.
     */
    public boolean _isPaused = true;
    private AdView _adView;
    private View _fragmentsContainer;
    /**
     * Set when the banner first loads; showBottomAd reads it to decide whether to reserve the
     * bottom margin for the banner.
     */
    private boolean _isAdLoaded = false;
    /**
     * Set by onActivityResult when the friends permission is missing, and cleared by onResume
     * after it has shown the explanation once.
     */
    private boolean _permissionsNotGranted = false;
    private BCLoginManager _loginManager;
    private LoginFacebookObserver _loginFacebookObserver;
    /**
     * Reacts to both connectivity and Wi-Fi state broadcasts. While a connection is missing it
     * keeps exactly one connection-error dialog, found by its tag. When the connection comes back
     * it removes that dialog and restores the ads.
     */
    private BroadcastReceiver _connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) || intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // Shows the dialog only if none is already showing and the screen is in the
                // foreground, so repeated broadcasts while offline do not stack dialogs.
                if (!isConnectionExist() && getSupportFragmentManager().findFragmentByTag(DIALOG_CONNECTION_ERROR) == null && !_isPaused) {
                    sendAnalytics("connection", "lost", null);
                    showConnectionError();

                }
                // This branch runs only while the error dialog exists, so connectionRestored is
                // called only after a real loss, not on every connectivity broadcast.
                if (isConnectionExist() && getSupportFragmentManager().findFragmentByTag(DIALOG_CONNECTION_ERROR) != null && !_isPaused) {
                    FragmentManager fm = getSupportFragmentManager();
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(DIALOG_CONNECTION_ERROR);
                    if (fragment != null) {
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.remove(fragment);
                        ft.commit();
                    }
                    // May be null when the smart flow fragment is not in the fragment manager; the
                    // null check below then just skips the listener registration.
                    SmartLogicContainerFragment logicContainerFragment = (SmartLogicContainerFragment) getSupportFragmentManager().findFragmentByTag("smart_flow_fragment");
                    if (!VipStatus.isVip2()) {
                        new FetchAdsAsyncTask(getApplicationContext()).execute();
                        if (logicContainerFragment != null) {
                            logicContainerFragment.registerAdsListener();
                        }
                        // Rebuilds the interstitial and reloads the banner, because ad requests
                        // made while offline are not retried here.
                        initAdView();
                    }
                    connectionRestored();

                }
            }
        }
    };
    /**
     * Created lazily by getLoader; showBlocker uses this field directly, so it needs onCreate to
     * have run first.
     */
    private Loader _loader;
    /**
     * Holds the moment that was requested before the camera permission prompt, so
     * onRequestPermissionsResult can show it once the permission is granted.
     */
    private String _currentKiipMoment;
    private j_2 _interstitialAd;
    private c_2 mRewardedVideoAd;

    /**
     * Creates a new interstitial object on every call, which replaces any earlier one, and starts
     * loading it. If the layout contains a banner view, it also loads the banner. Its listeners
     * need _fragmentsContainer, which onCreate sets before calling this method.
     */
    private void initAdView() {
        System.out.println("initAdView");
        _interstitialAd = new j_2(this);
        _interstitialAd.c(getString(R.string.admob_interstitial));

        // Each time the interstitial is closed, the next one is requested, so a loaded ad is
        // usually ready for the next showAd call.
        _interstitialAd.b(new b_2() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        // Begin loading your interstitial.
        requestNewInterstitial();
        _adView = (AdView) findViewById(R.id.ad);
        if (_adView != null) {
            q.d_2 adRequest = new q.d_2(new q.d_2.a_2());
            _adView.a(adRequest);
            Utils.disableHardwareRendering(_adView);
            _adView.setAdListener(new b_2() {
                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    // An empty back stack is reported under "Choose a Friends", and any deeper
                    // stack under "Choose a Card".
                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        sendAnalytics("Choose a Friends", "exit", "admob");
                    } else {
                        sendAnalytics("Choose a Card", "exit", "admob");
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    _isAdLoaded = true;
                    // Reserves 30 pixels at the bottom of the fragment container only while the
                    // banner is visible; hideBottomAd sets this margin back to zero.
                    if (_adView.getVisibility() == View.VISIBLE) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _fragmentsContainer.getLayoutParams();
                        params.setMargins(0, 0, 0, 30);
                        _fragmentsContainer.setLayoutParams(params);
                    }

                    // Moves the floating menu up by the ad-specific bottom padding so the loaded
                    // banner does not cover it.
                    View fab = SharedComponents.getFabMenu();
                    if (fab != null) {
                        fab.setPadding(0, 0, (int) getResources().getDimension(R.dimen.fab_padding_right), (int) getResources().getDimension(R.dimen.fab_padding_bottom_ad));
                    }
                }
            });
        }
    }

    /**
     * Called from onCreate and again from onRewardedVideoAdClosed, so a new video is requested
     * after each one is watched. It does nothing when the held remote object is null, and a remote
     * failure is only logged.
     */
    private void loadRewardedVideoAd() {
        System.out.println("loadRewardedVideoAd");
        c_2 rewardedAd = this.mRewardedVideoAd;
        String adUnitId = getString(R.string.admob_rewarded_video);
        b01 requestBuilder = new b01();
        requestBuilder.d.add("B3EEABB8EE11C2BE770B684D95219ECB");
        c01 adRequest = new c01(requestBuilder);
        zd rewardedVideoAd = (zd) rewardedAd;
        // Load the rewarded video through the remote ad service
        synchronized (rewardedVideoAd.c) {
            od remoteAd = rewardedVideoAd.a;
            if (remoteAd != null) {
                try {
                    ax0 requestParcel = ex0.a(rewardedVideoAd.b, adRequest);
                    remoteAd.U2(new xd(requestParcel, adUnitId));
                } catch (RemoteException e) {
                    n0_2.g("#007 Could not call remote method.", e);
                }
            }
        }
    }

    /**
     * Uses a fresh request with default settings each time; called from initAdView and from the
     * interstitial's onAdClosed.
     */
    private void requestNewInterstitial() {
        System.out.println("requestNewInterstitial");
        q.d_2 adRequest = new q.d_2(new q.d_2.a_2());
        _interstitialAd.a(adRequest);
    }

    /**
     * The order here matters. setContentView must come first, because the loader, the container
     * and the ad views are all looked up by id. The rewarded-ad listener is registered before the
     * first video is loaded. The container is found before initAdView, whose listeners change its
     * layout params.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_screen_container);


        // This activity implements the rewarded-video callbacks, so it registers itself as the
        // listener that receives the on... calls declared below.
        mRewardedVideoAd = vh.f().b(this);
        zd rewardedVideoAd = (zd) mRewardedVideoAd;
        // Register this activity as the rewarded video listener
        synchronized (rewardedVideoAd.c) {
            yd listenerHolder = rewardedVideoAd.d;
            listenerHolder.d = this;
            od remoteAd = rewardedVideoAd.a;
            if (remoteAd != null) {
                try {
                    remoteAd.n0(listenerHolder);
                } catch (RemoteException e) {
                    n0_2.g("#007 Could not call remote method.", e);
                }
            }
        }
        v.c_2 initializationCompleteListener = new v.c_2() {
            @Override
            public void onInitializationComplete(v.b_2 status) {
            }
        };
        // Initialize the mobile ads SDK
        vh mobileAds = vh.f();
        // Three branches. If flag d is already set, the listener is only queued. If e is set, the
        // listener is called at once. Otherwise d is set first, so a second activity's onCreate
        // takes the queue branch instead of starting again.
        synchronized (mobileAds.b) {
            if (mobileAds.d) {
                vh.f().a.add(initializationCompleteListener);
            } else if (mobileAds.e) {
                initializationCompleteListener.onInitializationComplete(mobileAds.a());
            } else {
                mobileAds.d = true;
                vh.f().a.add(initializationCompleteListener);
                try {
                    if (k8.f == null) {
                        k8.f = new k8();
                    }
                    k8.f.e(this, null);
                    mobileAds.e(this);
                    mobileAds.c.M0(mobileAds.new a_2(null));
                    mobileAds.c.s4(new p8());
                    mobileAds.c.t0();
                    dz0 settingManager = mobileAds.c;
                    h.n0_2 initRunnable = new h.n0_2(mobileAds, this);
                    settingManager.D3(null, new w0.b_2<>(initRunnable));
                    b0_2.a(this);
                    r_2<Boolean> initSetting = b0_2.R2;
                    if (!sx0.j.f.a(initSetting).booleanValue() && !mobileAds.c().endsWith("0")) {
                        n0_2.i("Google Mobile Ads SDK initialization functionality unavailable for this session. Ad requests can be made at any time.");
                        mobileAds.h = new c80(mobileAds);
                        vf.b.post(new vu0(mobileAds, initializationCompleteListener));
                    }
                } catch (RemoteException e) {
                    n0_2.e("MobileAdsSettingManager initialization failed", e);
                }
            }
        }
        // The first rewarded video starts loading here whether or not the user is VIP.
        loadRewardedVideoAd();

        // The Loader constructor shows the blocker, and the next line hides it at once, which also
        // caches the blocker's parent so that later show calls can put it back.
        _loader = getLoader();
        _loader.hide();

        // Publishes the loader so code that has no reference to this activity can block and
        // unblock the UI.
        SharedComponents.setLoader(_loader);

        _fragmentsContainer = findViewById(R.id.fragments_container);

        // Without a user, or for a VIP2 user, no ads are set up; instead the ABOVE rule is dropped
        // so the fragment container is no longer laid out above the ad area.
        if (AppSettings.getInstance().getUser() != null && !VipStatus.isVip2()) {
            initAdView();
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _fragmentsContainer.getLayoutParams();
            params.removeRule(RelativeLayout.ABOVE);
            Log.d("bRem","removeRule_here");
            _fragmentsContainer.setLayoutParams(params);
        }

        /*Init facebook login observer*/
        _loginFacebookObserver = new LoginFacebookObserver();
        EventBus.getDefault().register(_loginFacebookObserver);

        // Gifting stays enabled only if the server settings allow it and the stored preference
        // says it was enabled last time; either one being false turns it off.
        AppSettings.getInstance().getSettings().setGiftingEnabled(AppSettings.getInstance().getSettings().isGiftingEnabled() && PreferencesHelper.wasLastTimeGiftingEnabled(this));


        /*Init connection receiver*/
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Unregistered in onDestroy; onCreate and onDestroy come in pairs, so registering here
        // needs no guard against duplicates.
        this.registerReceiver(this._connectionReceiver, filter);
        // The critical alert takes priority: the email prompt is considered only when no alert was
        // shown, so the two dialogs never open together.
        boolean result = initCriticalAlert();
        if (!result) {
            askUserEmail();
        }
        InAppPurchase.getInstance().setup(this, getTracker());
        // Runs last because it looks up the overlay views that setContentView put in place.
        initInterstitial();
    }

    /**
     * Passes category, action and label under the keys &ec, &ea and &el; a null label, as the
     * connection-lost call passes, is handed on as is.
     */
    public void sendAnalytics(String category, String action, String label) {
        h_2 tracker = getTracker();
        h0.d_2<h0.c_2> builder = new h0.c_2();
        builder.b("&ec", category);
        builder.b("&ea", action);
        builder.b("&el", label);
        tracker.d(builder.a());
    }

    /**
     * Sets the screen name on the tracker before sending, so the value is already in place when
     * the hit is built and sent.
     */
    public void sendScreenAnalytics(String screen) {
        h_2 tracker = getTracker();
        tracker.e("&cd", screen);
        tracker.d(new h0.b_2()
                .a());
    }

    /**
     * Shows the interstitial only when the app settings allow it for this context and the ad has
     * finished loading; otherwise it does nothing. A remote failure is logged and counted as not
     * loaded.
     */
    public void showAd() {
        if (!AppSettings.getInstance().showVideoAd(this)) {
            return;
        }

        // Check whether the interstitial has finished loading
        f01 adManager = _interstitialAd.a;
        boolean loaded = false;
        try {
            jy0 remoteAd = adManager.e;
            if (remoteAd != null) {
                loaded = remoteAd.X();
            }
        } catch (RemoteException e) {
            n0_2.g("#007 Could not call remote method.", e);
        }
        if (loaded) {
            _interstitialAd.e();
        }
    }

    /**
     * The loaded check and the show call take the lock separately. If the video is not ready,
     * nothing happens and no new load is started here; reloading happens in
     * onRewardedVideoAdClosed.
     */
    public void showRewardedVideo() {
        zd rewardedVideoAd = (zd) this.mRewardedVideoAd;
        boolean loaded;
        synchronized (rewardedVideoAd.c) {
            od remoteAd = rewardedVideoAd.a;
            loaded = false;
            if (remoteAd != null) {
                try {
                    loaded = remoteAd.u0();
                } catch (RemoteException e) {
                    n0_2.g("#007 Could not call remote method.", e);
                }
            }
        }
        if (loaded) {
            zd loadedVideoAd = (zd) this.mRewardedVideoAd;
            synchronized (loadedVideoAd.c) {
                od remoteAd = loadedVideoAd.a;
                if (remoteAd != null) {
                    try {
                        remoteAd.show();
                    } catch (RemoteException e) {
                        n0_2.g("#007 Could not call remote method.", e);
                    }
                }
            }
        }
    }

    /**
     * Only clears the first-launch flag; no location permission is requested in this method.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void askGeolocation() {
        if (PreferencesHelper.isItFirstLaunch(this)) {
            PreferencesHelper.setFirstLaunch(this, false);
        }
    }

    /**
     * Shows the email dialog at most once per install, because the preference is marked before the
     * dialog opens.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void askUserEmail() {
        UserVO user = AppSettings.getInstance().getUser();
        // Conditions: a user exists, is past the just-installed state, has no email, and was never
        // asked before. In addition, the device is older than M, or the location permission has
        // already been granted, or a rationale for it should be shown.
        if (user != null && !user.isJustInstalled() && user.getEmail() == null && !PreferencesHelper.wasEmailAsked(this) &&
                (!Utils.isCurrentVersionM() || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

            PreferencesHelper.markEmailWasAsked(this);

            DialogFragment dlg = EnterEmailDialog.newInstance();
            dlg.setStyle(DialogFragment.STYLE_NORMAL, R.style.SimpleDialogTheme);
            dlg.show(getSupportFragmentManager(), DIALOG_ENTER_EMAIL);
        }
    }

    /**
     * Returns true only when the server alert matched this build and was shown today; onCreate
     * uses a false result to fall back to the email prompt.
     */
    private boolean initCriticalAlert() {
        final AlertVO alert = AppSettings.getInstance().getAlert();
        if (alert != null) {
            String currentVersion = "";
            try {
                PackageManager manager = getPackageManager();
                PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                currentVersion = info.versionName;
            } catch (PackageManager.NameNotFoundException ex) {
                Logger.log("Error to initialize application version", ex);
            }
            String versions = alert.getVersions();
            long time = PreferencesHelper.getLastTimeAlerShown(this);
            Calendar currentCalendar = Calendar.getInstance();
            // Encodes a day as year times 1000 plus day of year. Day 45 of a year gives that year
            // times 1000 plus 45. Because the day of year never reaches 1000, any later day,
            // including in a later year, always gives a larger number.
            int currentDay = currentCalendar.get(Calendar.YEAR) * 1000 + currentCalendar.get(Calendar.DAY_OF_YEAR);
            currentCalendar.setTimeInMillis(time);
            // The alert is shown when the version list contains this build's versionName as a
            // substring, and either it was never shown (stored -1) or it was last shown on an
            // earlier day.
            if (versions.contains(currentVersion) && (currentCalendar.get(Calendar.YEAR) * 1000 + currentCalendar.get(Calendar.DAY_OF_YEAR) < currentDay || time == -1)) {
                // Records the show time before the dialog opens, so reopening the activity the
                // same day does not show it again.
                PreferencesHelper.saveLastTimeAlertShown(this, System.currentTimeMillis());

                AlertDialog dialog = AlertDialog.newInstance(0, alert.getTitle(), alert.getBody(), alert.getNoText(), alert.getYesText());
                dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.SimpleDialogTheme);
                // Not cancelable, so the user must press one of the dialog buttons to close it.
                dialog.setCancelable(false);
                dialog.show(getSupportFragmentManager(), DIALOG_ALERT);
                dialog.getDispatcher().addEventListener("onConfirm", new ISelectListener() {
                    @Override
                    public void handleItemSelectEvent(EventObject event) {
                        // Alerts that are not of type update open their own link, and only when
                        // the link is non-empty. Update alerts open this app's store page instead.
                        if (!alert.getAlertType().equals("update")) {
                            if (alert.getYesLink() != null && alert.getYesLink().length() > 0) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(alert.getYesLink()));
                                startActivity(intent);
                            }
                        } else {
                            // Try Google play
                            final String appPackageName = getPackageName();
                            // Tries the store app first and falls back to the web store page when
                            // no activity can handle the store intent.
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                        }
                    }
                });
                return true;
            }
        }

        return false;
    }

    /**
     * Drives the card-pack promotion overlay from a count of days since a stored start day. Any
     * exception, such as a missing view, is swallowed, so the activity still starts, with the
     * overlay left as it was.
     */
    private void initInterstitial() {
        try {
            Calendar calendar = Calendar.getInstance();
            // A day count that ignores leap days. Day 3 of one year minus day 360 of the previous
            // year gives 365 + 3 - 360 = 8.
            int currentDay = (calendar.get(Calendar.YEAR) - 1) * 365 + calendar.get(Calendar.DAY_OF_YEAR);
            int startedDay = PreferencesHelper.getStartInterstitialDay(this);
            // A stored start day of 0 means none was recorded. The first run only records the
            // start day and does nothing else to the overlay here.
            if (startedDay == 0) {
                PreferencesHelper.setStartInterstitialDay(this, currentDay);
            } else {
                // Removes the overlay when a promotion was already handled today or when pack
                // purchases are turned off.
                if (PreferencesHelper.lastInterstitialShownDay(this) == currentDay || !AppSettings.getInstance().getSettings().isCardPacksPurchaseEnabled()) {
                    removeInterstitial();
                } else {
                    int day = currentDay - startedDay;
                    // Marks today as handled before any image loads, so even a day on which no
                    // pack ends up showing counts as done.
                    PreferencesHelper.setLastInterstitialShownDay(this, currentDay);
                    final CardPackVO pack;
                    UserVO user = AppSettings.getInstance().getUser();
                    if (user != null && day % 14 < 14 && !user.isJustInstalled() && user.getEmail() != null) {
                        ImageView imgCard = (ImageView) findViewById(R.id.img_interstitial);
                        ImageView btnClose = (ImageView) findViewById(R.id.layout_pack_interstitial).findViewById(R.id.img_close);
                        // The cycle repeats every 14 days. Day 0, 14, 28 and so on show the
                        // promoted pack, and day 3, 17, 31 and so on show the sale pack. For
                        // example, day 28 gives 28 % 14 = 0, and day 17 gives 3.
                        if (day % 14 == 0) {
                            pack = CategoriesManager.getInstance().getNewPromotedPack();
                            if (pack != null) {
                                loadInterstitial(pack, imgCard);
                                btnClose.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Closing the promoted pack does not simply hide the
                                        // overlay; it moves on to the sale pack through
                                        // initSecondInterstitial.
                                        initSecondInterstitial();
                                    }
                                });
                            }
                        } else if (day % 14 == 3) {
                            pack = CategoriesManager.getInstance().getSalePack();
                            if (pack != null) {
                                loadInterstitial(pack, imgCard);
                                btnClose.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Closing the sale pack removes the overlay and then
                                        // offers VIP; confirming posts a ShowVipMenuEvent for
                                        // another subscriber to handle.
                                        removeInterstitial();
                                        AlertDialog dialog = AlertDialog.newInstance(0, "", getString(R.string.tired_to_see_the_ads_become_vip), getString(R.string.not_now), getString(android.R.string.yes));
                                        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.SimpleDialogTheme);
                                        dialog.getDispatcher().addEventListener("onConfirm", new ISelectListener() {
                                            @Override
                                            public void handleItemSelectEvent(EventObject object) {
                                                BuyVIPEvent buyEvent = new BuyVIPEvent("view card screen");
                                                ShowVipMenuEvent event = new ShowVipMenuEvent(buyEvent);
                                                EventBus.getDefault().post(event);
                                            }
                                        });
                                        dialog.show(getSupportFragmentManager(), "vip_dialog");
                                    }
                                });
                            }
                        } else {
                            pack = null;
                        }

                        // Tapping either the card image or the buy button removes the overlay and
                        // opens the purchase screen for the chosen pack.
                        View.OnClickListener clickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                removeInterstitial();
                                BuyCardsPackActivity.show(BaseActivity.this, pack.getId());
                            }
                        };
                        imgCard.setOnClickListener(clickListener);
                        findViewById(R.id.btn_buy).setOnClickListener(clickListener);
                    } else {
                        removeInterstitial();
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Second overlay shown after the promoted pack is closed. If there is no sale pack, the
     * overlay is removed.
     */
    private void initSecondInterstitial() {
        // Reuses the same image view and overlay layout. Here the close button only removes the
        // overlay, so at most two packs are offered per day.
        final CardPackVO pack = CategoriesManager.getInstance().getSalePack();
        if (pack != null) {
            ImageView imgCard = (ImageView) findViewById(R.id.img_interstitial);
            loadInterstitial(pack, imgCard);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeInterstitial();
                    BuyCardsPackActivity.show(BaseActivity.this, pack.getId());
                }
            };
            imgCard.setOnClickListener(clickListener);
            findViewById(R.id.btn_buy).setOnClickListener(clickListener);
            View btnClose = findViewById(R.id.layout_pack_interstitial).findViewById(R.id.img_close);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeInterstitial();
                }
            });
        } else {
            removeInterstitial();
        }
    }

    private boolean isConnectionExist() {
        return Utils.isConnectionExist(this);
    }

    /**
     * Loads the pack's interstitial image from the images server. The overlay only becomes visible
     * when the image loads; on a load error it is left as it was.
     */
    private void loadInterstitial(CardPackVO pack, ImageView imageView) {
        Picasso.get().load(ServerCommunicator.IMAGES_SERVER_URL + "packs/" + pack.getImageInterstitial()).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                View layout = findViewById(R.id.layout_pack_interstitial);
                ObjectAnimator scaleDown1X = ObjectAnimator.ofFloat(layout, "scaleX", 0f, 1f);
                ObjectAnimator scaleDown1Y = ObjectAnimator.ofFloat(layout, "scaleY", 0f, 1f);
                AnimatorSet scaleDown1 = new AnimatorSet();
                // Grows the overlay from zero to full size on both axes together over 500
                // milliseconds.
                scaleDown1.setDuration(500);
                scaleDown1.playTogether(scaleDown1X, scaleDown1Y);
                scaleDown1.start();
                layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    /**
     * Detaches the overlay from its parent, so it stops taking touches, rather than only hiding
     * it.
     */
    private void removeInterstitial() {
        View layout = findViewById(R.id.layout_pack_interstitial);
        ViewGroup parent = (ViewGroup) layout.getParent();
        parent.removeView(layout);
    }

    /**
     * The tag it uses is the same one the receiver and onResume check, which keeps this to a
     * single dialog. Because it is not cancelable, the user can only leave it through its button.
     */
    private void showConnectionError() {
        AlertDialog dialog = AlertDialog.newInstance(1, getString(R.string.warning), getString(R.string.connection_error), getString(R.string.reconnect));
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.SimpleDialogTheme);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), DIALOG_CONNECTION_ERROR);
        dialog.getDispatcher().addEventListener("onConfirm", new ISelectListener() {
            @Override
            public void handleItemSelectEvent(EventObject event) {
                // Reconnect while still offline opens the dialog again. When online, a non-VIP
                // user gets ads fetched on the thread pool, and removing the dialog is left to the
                // receiver.
                if (!isConnectionExist()) {
                    showConnectionError();
                } else if (!VipStatus.isVip2()) {
                    new FetchAdsAsyncTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    /**
     * Both buttons only dismiss the dialog; no new permission request is made from here.
     */
    private void showFacebookPermissionsExplanation() {
        final AlertDialog dlg = AlertDialog.newInstance(1, getString(R.string.warning),
                getString(R.string.you_should_give_a_permission_to_add_friends_to_your_list));
        dlg.setStyle(DialogFragment.STYLE_NORMAL, R.style.SimpleDialogTheme);
        dlg.show(getSupportFragmentManager(), "exit_dialog");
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
     * Forwards every result to the current login manager, if any. When the friends permission is
     * still missing, it sets a flag, and onResume, which runs after this callback, then shows the
     * explanation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (_loginManager != null) {
            _loginManager.onActivityResult(requestCode, resultCode, data);
            if (!_loginManager.isGotReadPermissions(AppSettings.FRIENDS_PERMISSION)) {
                _permissionsNotGranted = true;
            }
        }
    }

    /**
     * Reverses the registrations made in onCreate and releases in-app purchase resources; the
     * banner content provider is reset here as well as in onPause.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(_loginFacebookObserver);
        unregisterReceiver(_connectionReceiver);
        InAppPurchase.getInstance().dispose();
        new AddBdayBannerContentProvider(this).resetColor();
        new AddBdayBannerContentProvider(this).resetUser();
    }

    @Override
    public void onPause() {
        super.onPause();
        // From this point, the connectivity receiver stops opening or removing dialogs until
        // onResume clears the flag.
        this._isPaused = true;
        new AddBdayBannerContentProvider(this).resetColor();
        new AddBdayBannerContentProvider(this).resetUser();
    }

    /**
     * Handles the storage request and request 1013, the camera request that showKiipOrInterstitial
     * makes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_STORAGE_REQUEST_PERMISSION:
                // Opens the avatar picker only when storage access was granted and the add-friend
                // fragment still has its view.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && isFragmentCurrent("add_friend")) {
                    ((AddFriendFragment) getSupportFragmentManager().findFragmentByTag("add_friend")).startSelectAvatarIntent();
                }
                break;
            case 1013:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A granted camera permission with a pending moment shows that moment and
                    // clears it. In every other case, including a denied permission, it falls
                    // through to showAd.
                    if (_currentKiipMoment != null) {
                        showKiip(_currentKiipMoment);
                        _currentKiipMoment = null;
                        break;
                    }
                }
                showAd();
                break;
        }
    }

    /**
     * Clears the pause flag, runs the subclass moment hook and shows the pending Facebook
     * permission explanation once. It then checks the connection itself, because broadcasts
     * received while paused were ignored.
     */
    @Override
    public void onResume() {
        super.onResume();
        this._isPaused = false;
        initKiipMoment();
        if (_permissionsNotGranted) {
            showFacebookPermissionsExplanation();
            _permissionsNotGranted = false;
        }
        if (!isConnectionExist()) {
            if (getSupportFragmentManager().findFragmentByTag(DIALOG_CONNECTION_ERROR) == null) {
                showConnectionError();
            }

        }
    }

    /**
     * Lazy, so the first call, made in onCreate after setContentView, builds the Loader that looks
     * up the blocker views.
     */
    public Loader getLoader() {
        if (_loader == null) {
            _loader = new Loader();
        }
        return _loader;
    }

    public AnalyticsTracker getTracker() {
        BdayApplication application = (BdayApplication) getApplication();
        return application.getTracker();
    }

    /**
     * Called on the UI thread after the login manager reports a successful install, once the
     * blocker has been hidden.
     */
    public abstract void facebookLoginSuccessful();

    /**
     * Called by the connectivity receiver after the error dialog has been removed and, for non-VIP
     * users, ads have been restored.
     */
    public abstract void connectionRestored();

    @Override
    public abstract void onRewardedVideoStarted();

    @Override
    public abstract void onRewardedVideoAdLoaded();

    /**
     * Nothing is retried on failure, so no rewarded video is ready until loadRewardedVideoAd runs
     * again after the next close.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
    }

    @Override
    public void onRewardedVideoCompleted() {
        Toast.makeText(this, "onRewardedVideoCompleted", Toast.LENGTH_SHORT).show();
    }

    /**
     * Gives the reward to the share-card fragment when it is present; otherwise the reward is
     * dropped.
     */
    @Override
    public void onRewarded(e0.b_2 rewardItem) {
        BaseViewCardFragment fragment = (BaseViewCardFragment) getSupportFragmentManager().findFragmentByTag("share_card");
        if (fragment!= null) {
            fragment.ApplyReward();
        }
    }

    @Override
    public abstract void onRewardedVideoAdOpened();

    /**
     * Requests the next video right away, so the following showRewardedVideo call can find one
     * loaded.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        // Preload the next video ad.
        loadRewardedVideoAd();
    }

    @Override
    public abstract void onRewardedVideoAdLeftApplication();

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug("onStart was called");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * VIP2 users never see these ads. On M and later, a missing camera permission stores the
     * moment and asks for the permission, and the ad then follows from onRequestPermissionsResult
     * with request 1013. On the other branch, a missing camera permission just returns without an
     * ad.
     */
    public void showKiipOrInterstitial(String moment) {
        if (VipStatus.isVip2()) {
            return;
        }

        if (Utils.isCurrentVersionM() && !Utils.doWeHavePermission(BaseActivity.this, Manifest.permission.CAMERA)) {
            if (ContextCompat.checkSelfPermission(BaseActivity.this, android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                this._currentKiipMoment = moment;
                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 1013);
                return;
            }
        } else if (ContextCompat.checkSelfPermission(BaseActivity.this, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        showAd();
    }

    /**
     * Empty hook called from onResume; subclasses can override it.
     */
    public void initKiipMoment() {

    }

    /**
     * Empty here, so a moment restored after the camera prompt shows nothing unless a subclass
     * overrides this.
     */
    public void showKiip(String moment) {
    }

    public void showDialog(String message) {
        DialogFragment dlg = AlertDialog.newInstance(1, message);
        dlg.setStyle(DialogFragment.STYLE_NORMAL, R.style.SimpleDialogTheme);
        dlg.show(getSupportFragmentManager(), "alert_dlg");
    }

    /**
     * A fragment that is still in the manager but has no view, for example after its view was
     * destroyed, counts as not current.
     */
    public boolean isFragmentCurrent(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.getView() != null;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Wraps a single permission into an array and delegates to the array version.
     */
    public void showPlatformPermissionsExplanation(String message, String permission, final int PERMISSION_REQUEST) {
        showPlatformPermissionsExplanation(message, new String[]{permission}, PERMISSION_REQUEST);
    }

    /**
     * Confirm dismisses the dialog and then requests the permissions with the given code, so the
     * answer arrives in onRequestPermissionsResult under that code. Cancel only dismisses.
     */
    public void showPlatformPermissionsExplanation(String message, final String[] permission, final int PERMISSION_REQUEST) {
        final AlertDialog dlg = AlertDialog.newInstance(1, getString(R.string.warning), message);
        dlg.setStyle(DialogFragment.STYLE_NORMAL, R.style.SimpleDialogTheme);
        dlg.show(getSupportFragmentManager(), "exit_dialog");
        dlg.getDispatcher().addEventListener("onConfirm", new ISelectListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void handleItemSelectEvent(EventObject event) {
                dlg.dismiss();
                BaseActivity.this.requestPermissions(permission, PERMISSION_REQUEST);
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
     * Switches the full-screen blocker through the loader field, which onCreate has already set.
     */
    public void showBlocker(boolean show) {
        if (show) {
            this._loader.show();
        } else {
            this._loader.hide();
        }
    }

    /**
     * Subscribed to the default event bus in onCreate and unsubscribed in onDestroy. Each login
     * event builds a new login manager, stores it for onActivityResult and starts the Facebook
     * login with the UI blocked.
     */
    public class LoginFacebookObserver {
        public void onEvent(final LoginWithFacebookEvent event) {
            if (event.isAfterBanner()) {
                PreferencesHelper.saveFBBannerCloseTime(BaseActivity.this, System.currentTimeMillis());
                sendAnalytics("Featured Banner", "Login with FB", "banner_tapped");
            }
            showBlocker(true);
            // Stored in the outer field so onActivityResult can forward the Facebook login result
            // to this manager.
            _loginManager = new BCLoginManager(BaseActivity.this, BaseActivity.this.getTracker(), true);
            _loginManager.addEventListener("onSuccessInstall", new ILoadListener() {
                @Override
                public void onLoadComplete(Object data) {
                    // The listener may be called off the main thread, so the UI work is posted to
                    // the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BaseActivity.this.showBlocker(false);
                            BaseActivity.this.facebookLoginSuccessful();
                            if (event.isAfterBanner()) {
                                sendAnalytics("Featured Banner", "Login with FB", "logged_in_succesfully");
                            }
                        }
                    });

                }
            });
            _loginManager.addEventListener("onFailInstall", new ILoadListener() {
                @Override
                public void onLoadComplete(Object data) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BaseActivity.this.showBlocker(false);
                            if (event.isAfterBanner()) {
                                sendAnalytics("Featured Banner", "Login with FB", "canceled");
                            }
                        }
                    });
                }
            });
            _loginManager.addEventListener("onPermissionsAccepted", new ILoadListener() {
                @Override
                public void onLoadComplete(Object data) {
                    // The event's source is a boolean; when it is false, the blocker is hidden
                    // right away, because no install step will follow to hide it.
                    if (!(boolean) ((CustomEvent) data).getSource()) {
                        BaseActivity.this.showBlocker(false);
                    }
                }
            });
            _loginManager.loginToFacebook();

        }
    }


    /**
     * Fades the banner out. Only when the fade ends are the banner removed from layout and the
     * container's bottom margin set back to zero, so the content does not jump during the fade.
     */
    public void hideBottomAd() {
        if (_adView == null) {
            return;
        }
        ObjectAnimator hide = ObjectAnimator.ofFloat(_adView, "alpha", 0f);
        hide.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animationSet) {

            }

            @Override
            public void onAnimationEnd(Animator animationSet) {
                _adView.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _fragmentsContainer.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                _fragmentsContainer.setLayoutParams(params);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        hide.start();
    }

    /**
     * Fades the banner in for non-VIP users. The background stays transparent during the fade and
     * turns white two seconds after it ends. The 30-pixel margin is reserved only if a banner has
     * already loaded.
     */
    public void showBottomAd() {
        if (VipStatus.isVip2()) {
            return;
        }
        ObjectAnimator show = ObjectAnimator.ofFloat(_adView, "alpha", 1f);
        if (_adView != null) _adView.setBackgroundColor(Color.TRANSPARENT);
        show.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animationSet) {
                if (_adView != null) _adView.setVisibility(View.VISIBLE);
                if (_isAdLoaded) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _fragmentsContainer.getLayoutParams();
                    params.setMargins(0, 0, 0, 30);
                    _fragmentsContainer.setLayoutParams(params);
                }
            }

            @Override
            public void onAnimationEnd(Animator animationSet) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (_adView != null) {
                            _adView.setBackgroundColor(Color.WHITE);
                        }
                    }
                }, 2000);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        show.start();
    }

    /**
     * Wraps the full-screen blocker and the progress image. Hiding removes the blocker from the
     * view tree, and showing adds it back to the parent that was cached on the first hide.
     */
    public class Loader {
        private View _blocker;
        private ViewGroup _parent;
        private LoaderImageView _loadingListProgress;

        public Loader() {
            this._blocker = findViewById(R.id.blocker);
            // The empty click listener makes the blocker take taps, so views underneath it get
            // none while it is shown.
            _blocker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            this._loadingListProgress = (LoaderImageView) findViewById(R.id.loading_cards_progress);
            // The loader starts visible; onCreate hides it right after construction.
            this.show();
        }

        /**
         * Checks direct children only, which is enough here because show re-adds the blocker
         * straight into the cached parent.
         */
        private boolean isViewInsideGroup(ViewGroup parent, View view) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View childView = parent.getChildAt(i);
                if (childView.equals(view)) return true;
            }

            return false;
        }

        public void hide() {
            this._loadingListProgress.setVisibility(View.GONE);
            // The parent is cached on the first hide, while the blocker is still attached; after
            // removal getParent would no longer return it.
            if (this._parent == null) {
                this._parent = (ViewGroup) this._blocker.getParent();
            }
            this._parent.removeView(_blocker);
        }

        public void show() {
            this._blocker.setVisibility(View.VISIBLE);
            this._loadingListProgress.setVisibility(View.VISIBLE);
            // Before any hide the parent is unknown, so show only changes visibility; the check
            // against the children keeps the blocker from being added twice.
            if (_parent != null && !isViewInsideGroup(_parent, this._blocker)) {
                this._parent.addView(_blocker);
            }
        }
    }
}
