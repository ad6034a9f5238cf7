/*
 * Loads, caches and publishes the app's remote settings, and holds process-wide session state such
 * as the user, social provider, account type, alert and location, in one lazily created singleton.
 * `initAppSettings` must run first: it keeps a weak reference to the activity, copies resource
 * strings into static fields, and then either fetches settings JSON from the server or rebuilds
 * them from preferences on a worker thread before refreshing from the server. Parsed settings
 * reach other code as `AppSettingsInitializedEvent` and `AppSettingsLoadedEvent` on the default
 * EventBus. The singleton's own `onEvent` copies the CDN root and purchase flag into statics.
 * Preference reads and writes silently do nothing until an activity has been registered.
 */
package com.ixvelix.bday;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ixvelix.bday.activities.ErrorActivity;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.events.AppSettingsInitializedEvent;
import com.ixvelix.bday.events.AppSettingsLoadedEvent;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.interfaces.ISocialProvider;
import com.ixvelix.bday.providers.social.IxvelixProvider;
import com.ixvelix.bday.providers.social.FacebookProvider;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.vos.AlertVO;
import com.ixvelix.bday.vos.ApplicationSettingsVO;
import com.ixvelix.bday.vos.CrosspromoVO;
import com.ixvelix.bday.vos.UserVO;
import com.ixvelix.bday.vos.share.ShareTemplateVO;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared holder. Its static fields act as global configuration that `initAppSettings` and
 * `onEvent` overwrite.
 */
public class AppSettings {

    /**
     * Created on the first `getInstance` call and kept in a static field for the life of the
     * process.
     */
    private static AppSettings _instance;

    public static final String PUBLISH_PERMISSION = "publish_actions";
    public static final String ACTION_LAUNCH_ACTIVITY_FROM_WIDGET = "com.ixvelix.bday.LAUNCH_ACTIVITY_FROM_WIDGET";
    /**
     * 1 × 60 × 60 × 1000 = 3,600,000 ms, which is one hour.
     */
    public static final int UPDATE_WIDGET_TIME = 1 * 60 * 60 * 1000; // ms
    public static final int ALARM_REQUEST_CODE = 1986;

    /**
     * Account type codes run 0, 1, 2. `getPreferredAccountType` also returns 0 when nothing usable
     * is stored or no activity is available.
     */
    public static final int ACCOUNT_TYPE_UNDEFINED = 0;
    public static final int ACCOUNT_TYPE_ANONYMOUS = ACCOUNT_TYPE_UNDEFINED + 1;
    public static final int ACCOUNT_TYPE_FACEBOOK = ACCOUNT_TYPE_UNDEFINED + 2;

    /**
     * Null until `initAppSettings` assigns it, and reassigned on every call.
     */
    public static List<String> PERMISSIONS;
    public static List<String> FRIENDS_PERMISSION;

    /**
     * Set in `initAppSettings` only when the resource string equals "true" exactly, case included.
     */
    public static boolean IS_PRODUCTION;

    public static int AVATAR_BORDER = 2;
    public static int CORNER_ROUND = 28;

    public static String NAMESPACE;

    //If it has been more than 31 days (in seconds) since application settings were persisted,
    // new application settings are loaded from the server.
    private static final int APP_SETTING_TTL = 31 * 24 * 60 * 60;

    public static final String APP_VERSION_UNKNOWN = "APP_VERSION_UNKNOWN";

    /**
     * Stays `APP_VERSION_UNKNOWN` until `initAppSettings` reads the package version name. While it
     * is unknown, both settings builders skip every version-gated section.
     */
    private String _appVersion = APP_VERSION_UNKNOWN;
    /**
     * A weak reference lets the singleton avoid holding the activity. Every use checks both the
     * reference and `get()` for null, because the activity may already be collected.
     */
    private WeakReference<Activity> _activityRef;
    private ISocialProvider _provider;
    private long _lastSendUid = -1;
    private boolean _wasAnyCardSent = false;
    /**
     * Volatile, so a user set on one thread is seen by reads on other threads.
     */
    private volatile UserVO _user;
    private boolean _isFromNotification = false;
    private Intent _adIntent;
    /**
     * Starts as an empty VO, so `getSettings` never returns null before loading. Each accepted
     * load replaces the whole object rather than updating it.
     */
    private ApplicationSettingsVO _settings = new ApplicationSettingsVO();

    private String _location = null;
    private AlertVO _alert = null;
    /**
     * True once server settings have been accepted in this process. The cached-settings path
     * checks it to skip its follow-up server request.
     */
    private boolean _appSettingsAreSynced = false;

    /**
     * Set only after a failed server load while cached settings exist. The retried
     * `initAppSettings` then uses the cache whatever its age.
     */
    private boolean _shouldLoadFromPreferences = false;

    /**
     * -1 means the type has not been resolved yet. `getPreferredAccountType` fills it lazily and
     * `setPreferredAccountType` overwrites it.
     */
    private int  _preferredAccountType = -1;
    private String _lastScreenName;
    private boolean _accountTypeWasUpgraded = false;
    /**
     * Overwritten by `onEvent` with the loaded settings' premium-card purchase flag.
     */
    public static boolean IS_IN_APP_PURCHASES_ENABLED = true;


    /**
     * Four language display names, each written in its own script.
     */
    public static final String[] APPLICATION_LANGUAGES = new String[] {"English", "Русский", "Español", "Українська"};

    private AppSettings(){}

    /**
     * An empty letter or "a" means forced registration is used; any other letter, such as "b",
     * means it is not. The letter must not be null, since `equals` is called on it.
     */
    public static boolean isForcedRegistrationUsedByLetter(String letter){
        return letter.equals("") || letter.equals("a");
    }

    /**
     * The inverse of `isForcedRegistrationUsedByLetter`: true gives "a" and false gives "b", so
     * feeding the result back returns the original flag.
     */
    public static String getForcedRegistrationAbTestVariantLatter(boolean forceUse){
       return forceUse ? "a" : "b";
    }

    public static AppSettings getInstance(){
        if(_instance == null) {
            _instance = new AppSettings();
        }
        return _instance;
    }

    /**
     * `_provider` is nulled first because `initializeProviders` leaves it unchanged when neither
     * provider can be initialized. The result is null in that case.
     */
    public void clearSocialProvider() {
        this._provider = null;
        initializeProviders();
    }

    public Intent getAdIntent()
    {
        return this._adIntent;
    }


    public AlertVO getAlert() {
        return _alert;
    }

    public String getAppVersion() {
        return _appVersion;
    }

    public long getLastSendUid()
    {
        return this._lastSendUid;
    }

    public String getLocation() {
        return _location;
    }

    /**
     * Returns the cached type if one is set. Otherwise it reads preferences when an activity is
     * alive, caching only results other than undefined. For example, a stored 2 is cached and
     * returned, while a stored 0 is returned but `_preferredAccountType` stays -1, so the next
     * call reads preferences again.
     */
    public int getPreferredAccountType(){
        if(_preferredAccountType != -1){
            return _preferredAccountType;
        }
        if(_activityRef == null || _activityRef.get() == null){
            return ACCOUNT_TYPE_UNDEFINED;
        }
        int acTypte = new PreferencesHelper(_activityRef.get()).getAccountType();
        if(acTypte != ACCOUNT_TYPE_UNDEFINED) {
            _preferredAccountType = acTypte;
        }
        Logger.debug("Account type:" + acTypte);
        return acTypte;
    }

    public ApplicationSettingsVO getSettings() { return _settings; }

    public ISocialProvider getSocialProvider() {
        return this._provider;
    }

    public UserVO getUser() {
        return _user;
    }
    
    /**
     * Chooses the settings source from the stored last-update time. With no cache, or a cache past
     * the TTL, it asks the server; otherwise it loads the cache on a worker thread, publishes it,
     * and then refreshes from the server once per process. A failed server load falls back to the
     * cache by recursing with `_shouldLoadFromPreferences` set. A failed first load shows
     * `ErrorActivity`. All results arrive asynchronously through `ILoadListener` callbacks.
     */
    public void initAppSettings(final Activity activity) {
        _activityRef = new WeakReference<Activity>(activity);


        // The version is looked up only while unknown, so repeated and recursive calls reuse the
        // first resolved value.
        String appVersion = getAppVersion();
        if(appVersion == null || appVersion.equals(APP_VERSION_UNKNOWN)) {
            try {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                setAppVersion(pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.log("Error getting app version", e);
            }
        }

        PERMISSIONS = Arrays.asList(new String[]{"user_friends", "email"});
        FRIENDS_PERMISSION = Arrays.asList(new String[]{"user_friends"});

        // These statics are written on every call, before any settings request below is made.
        IS_PRODUCTION = activity.getString(R.string.is_production).equals("true");
        ServerCommunicator.SERVER_URL = activity.getString(R.string.server_url);
        ServerCommunicator.WEB_APP_URL = activity.getString(R.string.web_app_url);
        ServerCommunicator.DEEPLINK_SERVER = activity.getString(R.string.deep_link_server);
        ServerCommunicator.FB_APP_LINK_URL = activity.getString(R.string.fb_app_links);
        NAMESPACE = activity.getString(R.string.namespace);

        // The guard avoids a second registration when `initAppSettings` runs again or recurses.
        // `onEvent` unregisters after the first initialized event, so a later call registers
        // again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        final PreferencesHelper preferencesHelper = new PreferencesHelper(activity);
        // -1 marks settings that were never persisted, which makes this a first load.
        final long lastUpdateTime = preferencesHelper.getLastUpdateTimeAppSetting();
        final long currentTime = System.currentTimeMillis();
        final boolean isFirstLoad = lastUpdateTime == -1;
        // Elapsed milliseconds are divided by 1000 to compare in seconds. For a cache written 40
        // days ago, 3,456,000 s > 2,678,400 s (31 days), so the value is true.
        final boolean needTryToLoadSettingsFromPreferences = !isFirstLoad && (currentTime - lastUpdateTime)/1000 > APP_SETTING_TTL;
        // Cached settings are used only when they exist and are either within the TTL or
        // _shouldLoadFromPreferences is set. That flag starts false and is set after a failed
        // server load, so stale cached settings are then used instead of asking the server again.
        final boolean useSettingsFromPreferences = !isFirstLoad && (_shouldLoadFromPreferences || !needTryToLoadSettingsFromPreferences);

        // Taken on a first load, or when the cache is past the TTL and no earlier server failure
        // has set `_shouldLoadFromPreferences`.
        if(!useSettingsFromPreferences) {
            _appSettingsAreSynced = false;
            ServerCommunicator.requestAppSettings(activity.getApplicationContext(), new ILoadListener() {
                @Override
                public void onLoadComplete(Object data) {
                    // Null here means the JSON could not be parsed, since
                    // `initApplicationSettingsVOFromJson` returns null on any exception.
                    ApplicationSettingsVO settings = initApplicationSettingsVOFromJson(data);
                    boolean shouldTryInitAgain = (settings == null || !settings.isInitialised()) ? true : false;
                    if(!shouldTryInitAgain) {
                        _settings = settings;
                        // Posted sticky so subscribers registering later still get the settings.
                        // The loaded event carries the activity, which may already be null if it
                        // was collected.
                        EventBus.getDefault().postSticky(new AppSettingsInitializedEvent(settings));
                        EventBus.getDefault().post(new AppSettingsLoadedEvent(_activityRef.get(), settings));
                        // Persisting also stamps the update time, so starts within the next 31
                        // days take the cache branch.
                        persistSettings(settings);
                        _appSettingsAreSynced = true;
                    } else if(shouldTryInitAgain && !isFirstLoad) {
                        _shouldLoadFromPreferences = true;
                        initAppSettings(activity);

                    } else {
                       // A first load that fails has no cache to fall back on, so the error screen
                       // is shown with the remembered activity.
                       ErrorActivity.show((Context) _activityRef.get());
                    }
                }
            });
        } else {
            // The listener runs on the worker thread started by
            // `initApplicationSettingsVOFromPreferences`, so the posts and the refresh request
            // below begin off the main thread. If the activity is gone, that method returns
            // without calling the listener and nothing is published.
            initApplicationSettingsVOFromPreferences(new ILoadListener() {
                @Override
                public void onLoadComplete(Object data) {
                    ApplicationSettingsVO settings = (ApplicationSettingsVO) data;
                    // Uninitialised cached settings are not published. The stored update time is
                    // reset and the whole initialisation runs again.
                    if(!settings.isInitialised()) {
                        preferencesHelper.resetLastUpdateTimeAppSetting();
                        initAppSettings(activity);
                        return;
                    }
                    _settings = settings;
                    // The cached settings are posted non-sticky, unlike the server branches.
                    EventBus.getDefault().post(new AppSettingsInitializedEvent(settings));

                    // Server settings already accepted in this process make the refresh
                    // unnecessary.
                    if(_appSettingsAreSynced){
                        return;
                    }

                    // Background refresh. A failed or uninitialised response is ignored and the
                    // cached settings stay in effect.
                    ServerCommunicator.requestAppSettings(activity.getApplicationContext(), new ILoadListener() {
                        @Override
                        public void onLoadComplete(Object data) {
                            ApplicationSettingsVO settings = initApplicationSettingsVOFromJson(data);
                            if(settings == null || !settings.isInitialised()){
                                return;
                            }
                            // The loaded event is posted on every successful refresh. The sticky
                            // initialized event and persistence happen only when `equals` finds
                            // the fresh settings differ from the current ones.
                            EventBus.getDefault().post(new AppSettingsLoadedEvent(_activityRef.get(), settings));
                            if(!settings.equals(_settings)){
                                EventBus.getDefault().postSticky(new AppSettingsInitializedEvent(settings));
                                _settings = settings;
                                persistSettings(settings);
                            }
                            _appSettingsAreSynced = true;
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds a VO from the server response, or returns null when any required key is missing or
     * mistyped. Required keys are the app id, both CDN roots, the templates object, the
     * forced-registration letter, and the native-share, fyber, native-ads and celebrities values.
     * When the version is known, the grab and disabled-version entries are required too.
     * `card_packs`, `user-cards-url`, `cross_promo` and `gifting_enabled` are optional.
     */
    public ApplicationSettingsVO initApplicationSettingsVOFromJson(Object data) {
        try {
            ApplicationSettingsVO settings = new ApplicationSettingsVO();
            JSONObject dataObject = new JSONObject(data.toString());

            JSONObject facebookObject = dataObject.getJSONObject("facebook");
            settings.setAppId(facebookObject.getString("appId"));

            JSONObject cdnObject = dataObject.getJSONObject("cdn");
            settings.setCdnWebRoot(cdnObject.getString("cdn-web-root"));
            settings.setCdnRoot(cdnObject.getString("cdn-root"));

            JSONObject templatesObject = dataObject.getJSONObject("templates");
            // The raw templates JSON is kept so `persistSettings` can store it and the cache path
            // can parse it again.
            settings.setTemplatesJson(templatesObject);

            // If any template fails, `parseTplsJson` returns null. The settings then carry no
            // share templates but are still returned.
            HashMap<String, ShareTemplateVO> templates = parseTplsJson(templatesObject);
            if(templates != null) {
                for(Map.Entry<String, ShareTemplateVO> entry : templates.entrySet()) {
                    settings.addShareTemplate(entry.getKey(), entry.getValue());
                }
            }

            String appVersion = getAppVersion();
            JSONObject appObject = dataObject.getJSONObject("app");
            // When `card_packs` exists, its promo values and all ten price keys are required, and
            // a single missing key fails the whole parse.
            if (appObject.has("card_packs")) {
                JSONObject promoObject = appObject.getJSONObject("card_packs").getJSONObject("promo");
                settings.setDay1NewPack(promoObject.getInt("day1_new_pack"));
                settings.setDay1PrevPack(promoObject.getInt("day1_prev_pack"));
                settings.setDay2PrevPack(promoObject.getInt("day2_prev_pack"));
                settings.setDay2VipPack(promoObject.getInt("day2_vip"));
                JSONObject promoStoreItems = appObject.getJSONObject("card_packs").getJSONObject("price_store_item_map");
                settings.addStoreItem("0.99", promoStoreItems.getString("0.99"));
                settings.addStoreItem("1.99", promoStoreItems.getString("1.99"));
                settings.addStoreItem("2.99", promoStoreItems.getString("2.99"));
                settings.addStoreItem("3.99", promoStoreItems.getString("3.99"));
                settings.addStoreItem("4.99", promoStoreItems.getString("4.99"));
                settings.addStoreItem("5.99", promoStoreItems.getString("5.99"));
                settings.addStoreItem("6.99", promoStoreItems.getString("6.99"));
                settings.addStoreItem("7.99", promoStoreItems.getString("7.99"));
                settings.addStoreItem("8.99", promoStoreItems.getString("8.99"));
                settings.addStoreItem("9.99", promoStoreItems.getString("9.99"));
            }

            if(appObject.has("user-cards-url")){
                settings.setUserCardUrl(appObject.getString("user-cards-url"));
            }

            // For example, a letter of "a" sets forced registration on, while "b" sets it off.
            settings.setUseForcedRegistration(isForcedRegistrationUsedByLetter(appObject.getJSONObject("ab_tests").getJSONObject("forced_registration").getString("letter")));
            int isNativeDialogPossible = appObject.getInt("android_use_native_share_dialog_if_possible");
            settings.setIsNativeDialogPossible(isNativeDialogPossible == 1);

            // Version-specific data is handled only when the version is known. Otherwise the
            // purchase flags keep the VO's initial values and no disabled-version lists are
            // stored.
            if(!appVersion.equals(APP_VERSION_UNKNOWN)) {
                // Grabbing is enabled only when the value is 1 and the current version is absent
                // from the disable list. For example, with value 1, list ["2.1"] and version
                // "2.1", it ends up false.
                int shouldGrab = appObject.getJSONObject("grab-users-data").getInt("android");
                if(shouldGrab == 1){
                    settings.setNeedToGrab(true);
                    JSONArray disableVer = appObject.getJSONObject("disable_grab_users_data_for_versions").getJSONArray("android");
                    for(int i = 0; i < disableVer.length(); i++){
                        if(disableVer.getString(i).equals(appVersion)){
                            settings.setNeedToGrab(false);
                            break;
                        }
                    }
                }
                // The flag is set true before the helper runs, because the helper can only turn it
                // off for a listed version.
                settings.setPremiumCardInAppPurchasesEnabled(true);
                JSONObject disableInAppPurchases = appObject.getJSONObject("disable_card_purchase_for_versions");
                setupPremiumCardPurchaseDisable(settings, appVersion, disableInAppPurchases);
                // The raw lists are kept so `persistSettings` can store them and the cache path
                // can reapply them.
                settings.setDisabledPremiumCardsVersions(disableInAppPurchases);

                settings.setIsVipInAppPurchaseEnabled(appObject.getInt("android_vip_purchase_mode"));
                JSONObject disableInAppPurchasesForVip = appObject.getJSONObject("disable_vip_mode_purchase_for_versions");
                setupVipModeDisable(settings, appVersion, disableInAppPurchasesForVip);
                settings.setDisableVipVersions(disableInAppPurchasesForVip);

                JSONObject disableInAppPacks = appObject.getJSONObject("disable_card_pack_purchase_for_versions");
                setupCardPacksPurchaseDisable(settings, appVersion, disableInAppPacks);
                settings.setDisabledCardPacksVersions(disableInAppPacks);

            }

            // An object with at least one key becomes the cross-promo banner. Anything else under
            // this key, such as an empty object or an array, clears the stored banner in
            // preferences instead.
            if(appObject.has("cross_promo")) {

                if((appObject.get("cross_promo") instanceof JSONObject) && appObject.getJSONObject("cross_promo").names() != null){
                    JSONObject crosspromoObj = appObject.getJSONObject("cross_promo");
                    CrosspromoVO crosspromo = new CrosspromoVO(crosspromoObj);
                    settings.setCrosspromo(crosspromo);
                } else {
                    new PreferencesHelper(_activityRef.get()).setCrosspromo(null);
                }
            }
            // Any nonzero value enables it.
            settings.setFyberEnabled(appObject.getInt("android_is_fyber_enabled") != 0);

            // The server path always enables likes, while the cache path reads the stored flag.
            settings.setLikeEnabled(true);
            settings.setNativeAdSettings(appObject.getInt("android-native-ads-setting"));
            settings.setCelebritiesEnabled(appObject.getInt("android_celebrities_enabled") == 1);

            // When this key exists, `gifting_landing_page` is required. Gifting is enabled only if
            // the server value is 1 and, when an activity is available,
            // `wasLastTimeGiftingEnabled` also holds.
            if(appObject.has("gifting_enabled")) {
                settings.setGiftingLandingPage(appObject.getString("gifting_landing_page"));
                boolean isGiftingEnabled = appObject.getInt("gifting_enabled") == 1 ? true : false;
                if(_activityRef != null && _activityRef.get() != null) {
                    settings.setGiftingEnabled(isGiftingEnabled && PreferencesHelper.wasLastTimeGiftingEnabled(_activityRef.get()));
                } else {
                    settings.setGiftingEnabled(isGiftingEnabled);
                }
            }

            return settings;

        } catch (Exception e) {
            Logger.log("Error parse app settings", e);
        }

        return null;
    }

    /**
     * Rebuilds settings from preferences on a new max-priority thread and hands them to the
     * listener on that thread. Without a live activity it returns at once and never calls the
     * listener.
     */
    public void initApplicationSettingsVOFromPreferences(final ILoadListener onInitListener){

       if(_activityRef == null || _activityRef.get() == null){
           return;
       }

        Thread settingsInitializer = new Thread(new Runnable() {
            @Override
            public void run() {
                ApplicationSettingsVO settings = new ApplicationSettingsVO();
                PreferencesHelper pHelper = new PreferencesHelper(_activityRef.get());

                settings.setAppId(pHelper.getAppIdFromAppSettings());
                settings.setUserCardUrl(pHelper.getUserCardsUrlFromAppSettings());
                settings.setCdnWebRoot(pHelper.getCdnWebRootFromAppSettings());
                settings.setCdnRoot(pHelper.getCdnRootFromAppSettings());
                settings.setGiftingEnabled(pHelper.isGiftingEnabled() && PreferencesHelper.wasLastTimeGiftingEnabled(_activityRef.get()));
                settings.setGiftingLandingPage(pHelper.getGiftingLandingPage());

                JSONObject crosspromoObj = pHelper.getCrosspromoBannerAsJson();

                // A JSON error from the cross-promo banner or a disabled-version list is logged.
                // Any disable checks not yet reached are skipped, and the remaining fields are
                // still filled.
                try {
                    if (crosspromoObj != null) {
                        settings.setCrosspromo(new CrosspromoVO(crosspromoObj));
                    }

                    String appVersion = getAppVersion();
                    // Unlike the server path, the enabled flags are not set beforehand, so they
                    // start from whatever `ApplicationSettingsVO` initializes them to. Only the
                    // listed versions switch them off.
                    if (!appVersion.equals(APP_VERSION_UNKNOWN)) {

                        JSONObject disabledVersionsJson = pHelper.getDisabledPremiumCardVersions();
                        if (disabledVersionsJson != null) {
                            setupPremiumCardPurchaseDisable(settings, appVersion, disabledVersionsJson);
                        }

                        JSONObject disabledVipVersions = pHelper.getDisabledVipVersions();
                        if (disabledVipVersions != null) {
                            setupVipModeDisable(settings, appVersion, disabledVipVersions);
                        }

                        JSONObject disabledPacks = pHelper.getDisabledCardPacksVersions();
                        if (disabledPacks != null) {
                            setupCardPacksPurchaseDisable(settings, appVersion, disabledPacks);
                        }

                    }
                } catch (JSONException e){
                    Logger.log("Failed to init crosspromo", e);
                }

                JSONObject templatesJson = pHelper.getTemplatesFromAppSettingsAsJson();
                settings.setTemplatesJson(templatesJson);
                HashMap<String, ShareTemplateVO> templates = parseTplsJson(templatesJson);
                if (templates != null) {
                    for (Map.Entry<String, ShareTemplateVO> entry : templates.entrySet()) {
                        settings.addShareTemplate(entry.getKey(), entry.getValue());
                    }
                }

                settings.setLikeEnabled(pHelper.isLikeEnabled());
                settings.setFyberEnabled(pHelper.getFyberStatusFromAppSettings());
                settings.setNativeAdSettings(pHelper.getNativeAdSettingsFromAppSettings());
                settings.setUseForcedRegistration(pHelper.isForceRegistrationUsed());
                // Called on this worker thread, not the UI thread.
                onInitListener.onLoadComplete(settings);
            }
        });

        settingsInitializer.setPriority(Thread.MAX_PRIORITY);
        settingsInitializer.start();
    }

    /**
     * Facebook is tried before the other provider. If neither can be initialized, `_provider` is
     * left as it was.
     */
    public void initializeProviders()
    {
        if(FacebookProvider.canBeInitialized()) {
            this._provider = new FacebookProvider();
        }else if(IxvelixProvider.canBeInitialized()) {
            this._provider = new IxvelixProvider();
        }
    }

    public boolean isFromNotification()
    {
        return this._isFromNotification;
    }

    public void markAccountAsJustUpgraded(){
        _accountTypeWasUpgraded = true;
    }

    /**
     * The EventBus handler for initialized events. It copies the CDN root into
     * `ServerCommunicator.IMAGES_SERVER_URL` and sets the purchase flag, then unregisters. Later
     * initialized events, such as one from a changed background refresh, do not reach it until
     * `initAppSettings` registers again.
     */
    public void onEvent(AppSettingsInitializedEvent event) {
        ApplicationSettingsVO appSetting = event.getAppSettingVO();
        ServerCommunicator.IMAGES_SERVER_URL = appSetting.getCdn();
        IS_IN_APP_PURCHASES_ENABLED = appSetting.isPremiumCardInAppPurchasesEnabled();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Scans the "android" array for an exact match of the app version. The first match disables
     * card-pack purchases and stops the scan. A missing "android" key throws `JSONException` to
     * the caller. For example, ["1.0", "2.3"] with version "2.3" disables purchases, while "2.4"
     * leaves them as they were.
     */
    private void setupCardPacksPurchaseDisable(ApplicationSettingsVO settings, String appVersion, JSONObject disableVersion) throws JSONException {
        JSONArray disableVer = disableVersion.getJSONArray("android");
        for(int i = 0; i < disableVer.length(); i++){
            if(disableVer.getString(i).equals(appVersion)){
                settings.setIsCardPacksPurchaseEnabled(0);
                break;
            }
        }
    }

    /**
     * Uses the same exact-match scan of the "android" array as the card-pack helper, but switches
     * off premium-card purchases.
     */
    private void setupPremiumCardPurchaseDisable(ApplicationSettingsVO settings, String appVersion, JSONObject disableVersion) throws JSONException {
        JSONArray disableVer = disableVersion.getJSONArray("android");
        for(int i = 0; i < disableVer.length(); i++){
            if(disableVer.getString(i).equals(appVersion)){
                settings.setPremiumCardInAppPurchasesEnabled(false);
                break;
            }
        }
    }

    /**
     * Uses the same exact-match scan, setting VIP purchase mode to 0 for a listed version.
     */
    private void setupVipModeDisable(ApplicationSettingsVO settings, String appVersion, JSONObject disableInAppPurchases) throws JSONException {
        JSONArray disableVer = disableInAppPurchases.getJSONArray("android");
        for (int i = 0; i < disableVer.length(); i++) {
            if (disableVer.getString(i).equals(appVersion)) {
                settings.setIsVipInAppPurchaseEnabled(0);
                break;
            }
        }
    }

    /**
     * Maps each top-level key to a template built by `ShareTemplateVO.createTemplate`. A null
     * input gives null, and any key whose value is not an object, or any other exception, discards
     * the whole map and returns null.
     */
    public HashMap<String, ShareTemplateVO> parseTplsJson(JSONObject tplsObj) {
        if(tplsObj == null){
            return null;
        }
        HashMap<String, ShareTemplateVO> result = new HashMap<>();

        Iterator<String> keysIterator = tplsObj.keys();
        try{
            while(keysIterator.hasNext()) {
                String key = keysIterator.next();
                JSONObject tplJson = tplsObj.getJSONObject(key);
                if(tplJson != null) {
                    ShareTemplateVO tpl = ShareTemplateVO.createTemplate(key, tplJson);
                    result.put(key, tpl);
                }
            }
        } catch (Exception e){
            Logger.log("Error gettring templates", e);
            return null;
        }

        return result;
    }

    /**
     * Writes all settings to preferences in one batch and stamps the current time as the last
     * update, which `initAppSettings` compares against the TTL. It does nothing without a live
     * activity. Null cross-promo and disabled-version values are left out of the batch.
     */
    public void persistSettings(ApplicationSettingsVO settings){
        if(_activityRef == null || _activityRef.get() == null){
            return;
        }
        PreferencesHelper preferencesHelper = new PreferencesHelper(_activityRef.get());
        HashMap<String, String> batchOfData = new HashMap<>();

        batchOfData.put("app_setting_app_id", settings.getAppId());
        batchOfData.put("app_setting_cdn_web_root", settings.getCdn());
        batchOfData.put("app_setting_cdn_root", settings.getCdnRoot());
        batchOfData.put("app_setting_templates", settings.getTemplatesJson().toString());
        batchOfData.put("app_setting_fyber_status", Boolean.toString(settings.isFyberEnabled()));
        batchOfData.put("app_setting_force_registration", Boolean.toString(settings.isForcedRegistrationUsed()));
        batchOfData.put("app_setting_gifting_enabled", Boolean.toString(settings.isGiftingEnabled()));
        batchOfData.put("app_setting_gifting_landing_page", settings.getGiftingLandingPage());
        batchOfData.put("app_setting_user_cards_url", settings.getUserCardUrl());

        // Pack numbers are stored as decimal strings through string concatenation.
        batchOfData.put("app_setting_card_packs_day1_new_pack", "" + settings.getDay1NewPack());
        batchOfData.put("app_setting_card_packs_day1_prev_pack", "" + settings.getDay1PrevPack());
        batchOfData.put("app_setting_card_packs_day2_prev_pack", "" + settings.getDay2PrevPack());
        batchOfData.put("app_setting_card_packs_day2_vip", "" + settings.getDay2VipPack());

        batchOfData.put("app_setting_card_packs_price_099", settings.getStoreItem("0.99"));
        batchOfData.put("app_setting_card_packs_price_199", settings.getStoreItem("1.99"));
        batchOfData.put("app_setting_card_packs_price_299", settings.getStoreItem("2.99"));
        batchOfData.put("app_setting_card_packs_price_399", settings.getStoreItem("3.99"));
        batchOfData.put("app_setting_card_packs_price_499", settings.getStoreItem("4.99"));
        batchOfData.put("app_setting_card_packs_price_599", settings.getStoreItem("5.99"));
        batchOfData.put("app_setting_card_packs_price_699", settings.getStoreItem("6.99"));
        batchOfData.put("app_setting_card_packs_price_799", settings.getStoreItem("7.99"));
        batchOfData.put("app_setting_card_packs_price_899", settings.getStoreItem("8.99"));
        batchOfData.put("app_setting_card_packs_price_999", settings.getStoreItem("9.99"));

        CrosspromoVO crosspromo = settings.getCrosspromo();
        if(crosspromo != null) {
            batchOfData.put("app_setting_crosspromo_banner",
                    crosspromo.getOriginalJson().toString());
        }

        if(settings.getDisabledPremiumVersions() != null) {
            batchOfData.put("app_setting_disable_card_purchase_for_versions",
                    settings.getDisabledPremiumVersions().toString());
        }

        if(settings.getDisabledVipVersions() != null) {
            batchOfData.put("app_setting_disable_vip_mode_purchase_for_versions",
                    settings.getDisabledVipVersions().toString());
        }

        if(settings.getDisabledCardPacksVersions() != null) {
            batchOfData.put("app_setting_disable_card_packs_purchase_for_versions",
                    settings.getDisabledCardPacksVersions().toString());
        }

        batchOfData.put("app_setting_native_ads_setting",
                Integer.toString(settings.getNativeAdSettings()));

        // Stored in milliseconds, the same unit `initAppSettings` subtracts from
        // `System.currentTimeMillis`.
        batchOfData.put("app_setting_last_update_time",
                Long.valueOf(System.currentTimeMillis()).toString());

        batchOfData.put("app_setting_like_enabled", "" + settings.isLikeEnabled());
        preferencesHelper.saveBatchOfStrings(batchOfData);
    }

    public void setAlert(AlertVO alert) {
        _alert = alert;
    }

    public void setAppVersion(String appVersion) {
        this._appVersion = appVersion;
    }

    public void setFromNotification(boolean isFromNotification) {
        this._isFromNotification = isFromNotification;
    }

    public void setLastSendUid(long lastSendUid)
    {
        this._lastSendUid = lastSendUid;
    }

    public void setLastScreenName(String lastScreenName) {
        _lastScreenName = lastScreenName;
    }

    public void setLocation(String location) {
        _location = location;
    }

    /**
     * The in-memory value is always updated, but it is persisted only while an activity is
     * available.
     */
    public void setPreferredAccountType(int accountType) {
        _preferredAccountType = accountType;
        if(_activityRef == null || _activityRef.get() == null){
            return;
        }
        Logger.debug("New account type:" + accountType);
        new PreferencesHelper(_activityRef.get()).saveAccountType(accountType);
    }

    public void setSocialProvider(ISocialProvider provider) {
        this._provider = provider;
    }

    public void setUser(UserVO user) {
        this._user = user;
    }

    public void setWasAnyCardSent(boolean wasSent){
        _wasAnyCardSent = wasSent;
    }

    /**
     * `Boolean.valueOf` ignores case, so "TRUE" also counts here, whereas `IS_PRODUCTION` needs
     * "true" exactly.
     */
    public boolean showVideoAd(Activity activity) {
        return Boolean.valueOf(activity.getString(R.string.is_production));
    }

    public boolean wasAccountJustUpgraded(){
        return _accountTypeWasUpgraded;
    }

    public boolean wasAnyCardSent() {
        return _wasAnyCardSent;
    }
}
