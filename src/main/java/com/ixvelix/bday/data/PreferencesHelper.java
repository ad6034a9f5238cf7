/*
 * Persists the app's small settings and flags as key-value pairs in one private SharedPreferences
 * file and reads them back with fixed defaults when a key is missing. Static methods each take a
 * Context, open the file named by PREFERENCES_NAME and read or write one key, mostly through
 * asynchronous apply(). Instance methods use the Context passed to the public constructor and
 * mainly handle server-provided app settings, which are stored as strings and parsed on read,
 * mostly with synchronous commit(). Both kinds of method work on the same file, so clear() also
 * wipes every value the static methods wrote.
 */
package com.ixvelix.bday.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.utils.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each key constant below names one entry in the shared file, and a getter must pass the same type
 * its setter wrote. SharedPreferences throws ClassCastException when a key holds a value of
 * another type, which is why a few getters wrap the read in try/catch.
 */
public class PreferencesHelper {
    private static final String PREFERENCES_NAME = "BD";
    private static final String AUTH_IDENTIFIER = "auth_identifier";
    private static final String APPLICATION_LANGUAGE = "application_language";
    /**
     * Public so other classes can refer to the stored value by key, for example when writing it in
     * a batch; getSettingsAbValue creates it on first read.
     */
    public static final String SETTINGS_AB_VALUE = "settings_ab_value";
    private static final String APPLICATION_CELEBRITIES_ENABLED = "is_celebrities_enabled";
    private static final String LAST_TIME_ALERT_SHOWN = "last_time_alert_shown";
    private static final String LAST_BANNER_CLOSED = "last_banner_closed";
    private static final String LAST_TRENDING = "last_trending";
    private static final String LAST_TRENDING_NOTIFICATION_DAY = "last_trending_notification_day";
    private static final String LAST_VIEWED_CONTACT_INDEX = "last_viewed_contact_index";
    private static final String SENT_CARDS_COUNT = "sent_cards_count";
    private static final String LAST_TIME_FB_BANNER_CLOSED = "last_time_fb_banner_closed";
    private static final String LAST_TIME_VIP_BANNER_CLOSED = "last_time_vip_banner_closed";
    private static final String LAST_TIME_CONTACTS_BANNER_CLOSED = "last_time_contacts_banner_closed";
    private static final String LAST_TIME_ADD_BDAY_BANNER_CLOSED = "last_time_add_bday_banner_closed";
    private static final String FIRST_LAUNCH = "is_it_first_launch";
    private static final String REMOVED_CONTACTS = "removed_contacts";
    private static final String UPDATE_TIME_HOUR = "update_time_hour";
    private static final String UPDATE_TIME_MINUTE = "update_time_minute";
    private static final String WAS_INTERSTITIAL_SHOWN_TODAY = "was_interstitial_shown_today";
    private static final String APPLICATION_REMIND_ENABLED = "remind_enabled";
    private static final String SAVE_ACCESS_TOKEN = "access_token";
    private static final String VIP_PURCHASE_ID = "vip_purchase_id";
    private static final String OFFERING_EMAIL = "offering_email";
    private static final String MANUAL_INDEX = "manual_index";
    private static final String FLAG_IF_EMAIL_WAS_ASKED = "flag_if_email_was_asked";
    private static final String START_INTERSTITIAL_DAY = "start_interstitial_day";
    private static final String ADD_BDAY_BANNER_COLOR = "add_bday_banner_color";
    private static final String FORCED_REGISTRATION_USER = "is_forced_registration_user";
    private static final String LAST_TIME_GIFTING_ENABLED = "last_time_gifting_enabled";

    /**
     * Used only by the instance methods; the static methods take their own Context on each call
     * and never touch this field.
     */
    public Context mContext;

    /**
     * Instance methods such as getSharedPreferences depend on this context, so a helper must be
     * built with this constructor before any of them is called.
     */
    public PreferencesHelper(Context context) {
        mContext = context;
    }

    /**
     * Private, so outside code cannot create an instance whose mContext is null.
     */
    private PreferencesHelper() {
    }

    /**
     * Defaults to false, so the flag reads as "not asked" until markEmailWasAsked has run once.
     */
    public static boolean wasEmailAsked(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getBoolean(FLAG_IF_EMAIL_WAS_ASKED, false);
    }

    /**
     * Only ever writes true; no method in this class sets the flag back to false except clear().
     */
    public static void markEmailWasAsked(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(FLAG_IF_EMAIL_WAS_ASKED, true);
        editor.apply();
    }

    /**
     * When nothing is stored, the default is computed fresh on each call and is not saved:
     * floor(random × 10000) + 10000 gives a number from 10000 to 19999. A draw of 0.4567 becomes
     * floor(4567.0) + 10000 = 14567. Two calls before saveManualIndex can therefore return
     * different numbers.
     */
    public static long getManualIndex(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        try {
            return prefs.getLong(MANUAL_INDEX, (long) (Math.floor(Math.random() * 10000) + 10000));
        } catch (Exception e) {
            // Reached when getLong throws, for example when MANUAL_INDEX holds a value of another
            // type; the negative result lies outside the 10000 to 19999 range of the random
            // default.
            return -10000;
        }
    }

    public static void saveManualIndex(Context c, long index) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(MANUAL_INDEX, index);
        editor.apply();
    }

    public static String getOfferingEmail(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(OFFERING_EMAIL, null);
    }

    /**
     * An empty string is ignored, so an email saved earlier stays in place. Calling equals on a
     * null email throws NullPointerException before anything is written.
     */
    public static void saveEmailForOffering(Context context, String email) {
        if (email.equals("")) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(OFFERING_EMAIL, email);
        editor.apply();
    }

    /**
     * Returns null until saveVipPurchaseId has stored an id.
     */
    public static String getVipPurchaseId(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(VIP_PURCHASE_ID, null);
    }

    public static void saveVipPurchaseId(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(VIP_PURCHASE_ID, id);
        editor.apply();
    }

    public static String getAccessToken(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(SAVE_ACCESS_TOKEN, null);
    }

    /**
     * Any exception raised while opening or editing the file is swallowed, so the caller gets no
     * sign that the token was not stored.
     */
    public static void saveAccessToken(Context context, String accessToken) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(SAVE_ACCESS_TOKEN, accessToken);
            editor.apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns 0 when no color has been saved, so callers cannot tell a stored 0 from a missing
     * value.
     */
    public static int getAddBdayBannerColor(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getInt(ADD_BDAY_BANNER_COLOR, 0);
    }

    public static void setAddBdayBannerColor(Context context, int color) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(ADD_BDAY_BANNER_COLOR, color);
        editor.apply();
    }

    /**
     * Defaults to true, so a fresh install reports a first launch until setFirstLaunch(context,
     * false) is called.
     */
    public static boolean isItFirstLaunch(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(FIRST_LAUNCH, true);
    }

    public static void setFirstLaunch(Context context, boolean firstLaunch) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(FIRST_LAUNCH, firstLaunch);
        editor.apply();

    }

    /**
     * Only ever sets the flag to true; isForceRegistrationUser reads false until this has run.
     */
    public static void setForceRegistrationUser(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(FORCED_REGISTRATION_USER, true);
        editor.apply();
    }

    public static boolean isForceRegistrationUser(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(FORCED_REGISTRATION_USER, false);
    }

    /**
     * Returns -1 when the banner close time was never saved; the same -1 default is used by the
     * other three banner close-time getters below.
     */
    public static long getFBBannerCloseTime(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getLong(LAST_TIME_FB_BANNER_CLOSED, -1);
    }

    public static void saveFBBannerCloseTime(Context context, long time) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAST_TIME_FB_BANNER_CLOSED, time);
        editor.apply();
    }

    public static long getContactsBannerCloseTime(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getLong(LAST_TIME_CONTACTS_BANNER_CLOSED, -1);
    }

    public static void saveContactsBannerCloseTime(Context context, long time) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAST_TIME_CONTACTS_BANNER_CLOSED, time);
        editor.apply();
    }

    public static long getAddBdayBannerCloseTime(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getLong(LAST_TIME_ADD_BDAY_BANNER_CLOSED, -1);
    }

    public static void saveAddBdayBannerCloseTime(Context context, long time) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAST_TIME_ADD_BDAY_BANNER_CLOSED, time);
        editor.apply();
    }

    public static long getVipBannerCloseTime(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getLong(LAST_TIME_VIP_BANNER_CLOSED, -1);
    }

    public static void saveVipBannerCloseTime(Context context, long time) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAST_TIME_VIP_BANNER_CLOSED, time);
        editor.apply();
    }

    public static int getSentCardsCount(Context c) {
        return c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getInt(SENT_CARDS_COUNT, 0);
    }

    /**
     * Raises the AppSettings "any card sent" flag on every call, whatever value is passed (0 as
     * well), and does so before the count is written.
     */
    public static void saveSentCards(Context c, int value) {
        AppSettings.getInstance().setWasAnyCardSent(true);
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SENT_CARDS_COUNT, value);
        editor.apply();
    }

    public static int getLastViewedIndex(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getInt(LAST_VIEWED_CONTACT_INDEX, 0);
    }

    public static void setLastViewedIndex(Context context, int index) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(LAST_VIEWED_CONTACT_INDEX, index);
        editor.apply();
    }

    /**
     * Returns -1 when no trending value has been saved, unlike the 0 default of the other int
     * getters near it.
     */
    public static int getLastTrending(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getInt(LAST_TRENDING, -1);
    }

    public static void saveLastTrending(Context c, int value) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(LAST_TRENDING, value);
        editor.apply();
    }

    /**
     * The try/catch returns -1 both when the key is missing and when the stored value cannot be
     * read as a long.
     */
    public static long getPossibleTrendingDay(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        long result = -1;
        try {
            result = prefs.getLong(LAST_TRENDING_NOTIFICATION_DAY, -1);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Takes an int but stores it as a long through widening, so getPossibleTrendingDay reads it
     * back with getLong without a type error.
     */
    public static void savePossibleTrendingDay(Context c, int value) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAST_TRENDING_NOTIFICATION_DAY, value);
        editor.apply();
    }

    /**
     * Returns -1 until saveLastTimeAlertShown has stored a value.
     */
    public static long getLastTimeAlerShown(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getLong(LAST_TIME_ALERT_SHOWN, -1);
    }

    public static void saveLastTimeAlertShown(Context c, long value) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAST_TIME_ALERT_SHOWN, value);
        editor.apply();
    }

    /**
     * Defaults to true, so the celebrities setting counts as on until it is saved as false.
     */
    public static boolean isCelebritiesEnabled(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(APPLICATION_CELEBRITIES_ENABLED, true);
    }

    /**
     * Takes a FragmentActivity, which is a Context, so only callers holding an activity can use
     * it.
     */
    public static void saveCelebritiesEnabled(FragmentActivity c, boolean value) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(APPLICATION_CELEBRITIES_ENABLED, value);
        editor.apply();
    }

    /**
     * Picks a number once and then keeps it: the first call draws nextInt(100) + 1, which lies in
     * 1 to 100, saves it as a string and returns it. Later calls find the stored string and return
     * it unchanged. A draw of 41 gives "42" on this call and on every later one, until clear()
     * removes it.
     */
    public static String getSettingsAbValue(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String res = prefs.getString(SETTINGS_AB_VALUE, null);

        if ( res != null ) {
            return res;
        }

        // The value is written with apply(), so it reaches memory at once and a call right after
        // this one already sees it.
        Random r = new Random();
        int rr = r.nextInt(100) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SETTINGS_AB_VALUE, "" + rr);
        editor.apply();

        return rr + "";

    }

    /**
     * Returns 0 when no banner has been recorded as closed.
     */
    public static int getLastClosedBanner(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(LAST_BANNER_CLOSED, 0);
    }

    public static void saveLastClosedBanner(Context c, int value) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(LAST_BANNER_CLOSED, value);
        editor.apply();
    }

    /**
     * Despite the key name, this holds an int day value rather than a boolean; it defaults to 0.
     */
    public static int lastInterstitialShownDay(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(WAS_INTERSTITIAL_SHOWN_TODAY, 0);
    }

    public static void setLastInterstitialShownDay(Context c, int value) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(WAS_INTERSTITIAL_SHOWN_TODAY, value);
        editor.apply();
    }

    /**
     * Returns 0 until setStartInterstitialDay has stored a day.
     */
    public static int getStartInterstitialDay(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(START_INTERSTITIAL_DAY, 0);
    }

    public static void setStartInterstitialDay(Context c, int value) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(START_INTERSTITIAL_DAY, value);
        editor.apply();
    }

    /**
     * Puts the new id in front of the comma-separated list that is already stored, with no check
     * for duplicates. Starting from an empty value, adding "42" stores "42,", then adding "7"
     * stores "7,42,", so the list always ends with a comma.
     */
    public static void addToRemovedContacts(Context context, String contactId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REMOVED_CONTACTS, contactId + "," + getFromRemovedContacts(context));
        editor.apply();
    }

    /**
     * Returns the raw comma-separated list, or "" when no contact has been removed; callers must
     * split it themselves.
     */
    public static String getFromRemovedContacts(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(REMOVED_CONTACTS, "");
    }

    public static void saveLanguage(Context c, int value) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(APPLICATION_LANGUAGE, value);
        editor.apply();
    }

    /**
     * Returns -1 both when no language was saved and when the stored value cannot be read as an
     * int.
     */
    public static int getLanguage(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        int res = -1;
        try {
            res = prefs.getInt(APPLICATION_LANGUAGE, -1);
        } catch (Exception e) {

        }
        return res;
    }

    /**
     * Both parts go into one editor and one apply(), so hour and minute are always updated
     * together.
     */
    public static void saveNotifyTime(Context context, int hour, int minute) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(UPDATE_TIME_HOUR, hour);
        editor.putInt(UPDATE_TIME_MINUTE, minute);
        editor.apply();
    }

    /**
     * Defaults to true, so reminders count as on until they are turned off.
     */
    public static boolean isNotificationsEnabled(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getBoolean(APPLICATION_REMIND_ENABLED, true);
    }

    public static void saveNotificationsEnabled(Context context, boolean enabled) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(APPLICATION_REMIND_ENABLED, enabled);
        editor.apply();
    }

    /**
     * With nothing saved, hour 8 and minute 0 from getNotifyMinute together give 08:00.
     */
    public static int getNotifyHour(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(UPDATE_TIME_HOUR, 8);
    }

    public static int getNotifyMinute(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(UPDATE_TIME_MINUTE, 0);
    }

    public static void setLastTimeGiftingEnabled(Context context, boolean mode) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(LAST_TIME_GIFTING_ENABLED, mode);
        edit.apply();
    }

    /**
     * Defaults to true, matching the "true" default of isGiftingEnabled.
     */
    public static boolean wasLastTimeGiftingEnabled(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(LAST_TIME_GIFTING_ENABLED, true);
    }

    /**
     * Returns null until saveAuthIdentifier has stored an identifier.
     */
    public static String getAuthIdentifier(Context context) {
      return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(AUTH_IDENTIFIER, null);
    }

    public static void saveAuthIdentifier(Context context, String identifier) {
      SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(AUTH_IDENTIFIER, identifier);
      editor.apply();
    }


    /**
     * The APP_SETTING* keys below are read by the instance getters as strings, so they can be
     * filled all at once through saveBatchOfStrings.
     */
    public static final String APP_SETTING_CDN_ROOT = "app_setting_cdn_root";
    public static final String APP_SETTING_CDN_WEB_ROOT = "app_setting_cdn_web_root";
    public static final String APP_SETTING_TEMPLATES = "app_setting_templates";
    public static final String APP_SETTINGS_CARD_PACKS_DAY2_VIP = "app_setting_card_packs_day2_vip";

    public static final String APP_SETTINGS_CARD_PACKS_099 = "app_setting_card_packs_price_099";
    public static final String APP_SETTINGS_CARD_PACKS_199 = "app_setting_card_packs_price_199";
    public static final String APP_SETTINGS_CARD_PACKS_299 = "app_setting_card_packs_price_299";
    public static final String APP_SETTINGS_CARD_PACKS_399 = "app_setting_card_packs_price_399";
    public static final String APP_SETTINGS_CARD_PACKS_499 = "app_setting_card_packs_price_499";
    public static final String APP_SETTINGS_CARD_PACKS_599 = "app_setting_card_packs_price_599";
    public static final String APP_SETTINGS_CARD_PACKS_699 = "app_setting_card_packs_price_699";
    public static final String APP_SETTINGS_CARD_PACKS_799 = "app_setting_card_packs_price_799";
    public static final String APP_SETTINGS_CARD_PACKS_899 = "app_setting_card_packs_price_899";
    public static final String APP_SETTINGS_CARD_PACKS_999 = "app_setting_card_packs_price_999";

    public static final String APP_SETTINGS_LIKE_ENABLED = "app_setting_like_enabled";
    public static final String APP_SETTINGS_FORCE_REGISTRATION = "app_setting_force_registration";
    public static final String APP_SETTINGS_GIFTING_ENABLED = "app_setting_gifting_enabled";
    public static final String APP_SETTINGS_GIFTING_LANDING_PAGE = "app_setting_gifting_landing_page";
    public static final String APP_SETTING_CROSS_PROMO_BANNER = "app_setting_crosspromo_banner";

    public static final String APP_SETTINGS_VIP_DISABLED_VERSIONS = "app_setting_disable_vip_mode_purchase_for_versions";

    public static final String APP_SETTING_FYBER_STATUS = "app_setting_fyber_status";
    public static final String APP_SETTINGS_CARD_PACKS_DAY1_NEW_PACK = "app_setting_card_packs_day1_new_pack";
    public static final String APP_SETTINGS_CARD_PACKS_DAY1_PREV_PACK = "app_setting_card_packs_day1_prev_pack";
    public static final String APP_SETTINGS_CARD_PACKS_DAY2_PREV_PACK = "app_setting_card_packs_day2_prev_pack";
    public static final String APP_SETTINGS_PREMIUM_CARD_DISABLED_VERSIONS = "app_setting_disable_card_purchase_for_versions";
    public static final String APP_SETTINGS_CAR_PACKS_DISABLED_VERSIONS = "app_setting_disable_card_packs_purchase_for_versions";
    public static final String APP_SETTING_LAST_UPDATE_TIME = "app_setting_last_update_time";
    public static final String APP_SETTING_NATIVE_ADS_SETTING = "app_setting_native_ads_setting";
    public static final String APP_SETTING_APP_ID = "app_setting_app_id";
    public static final String APP_SETTING_USER_CARDS_URL = "app_setting_user_cards_url";



    public static final String ACCOUNT_TYPE = "account_type";

    /**
     * Removes every key in the file, including all values the static methods wrote, and returns
     * whether commit() succeeded. A null editor would throw NullPointerException here, since there
     * is no null check as in the other callers.
     */
    public boolean clear() {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.clear();
        return editor.commit();
    }
    
    /**
     * Opens the file each time it is called; the instance getters check the result for null before
     * reading.
     */
    public SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * Returns null when the file cannot be opened; callers such as saveAccountType and
     * saveBatchOfStrings check for that null before writing.
     */
    public SharedPreferences.Editor getSharedPreferencesEditor() {
        if ( getSharedPreferences() == null )
            return null;
        
        return getSharedPreferences().edit();
    }
    
    /**
     * Returns 0 both when the file cannot be opened and when no account type was saved.
     */
    public int getAccountType() {
        SharedPreferences prefs = getSharedPreferences();
        
        if ( prefs == null )
            return 0;
        
        return prefs.getInt(ACCOUNT_TYPE, 0);
    }
    
    /**
     * Writes with commit(), so the value is on disk when the method returns, but the boolean
     * result is dropped.
     */
    public void saveAccountType(int accountType) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        
        if ( editor == null )
            return;
        
        editor.putInt(ACCOUNT_TYPE, accountType);
        editor.commit();
    }
    
    /**
     * Returns null in three cases: the file cannot be opened, the key is missing, or the stored
     * text is not a JSON object. For example, a stored "[1,2]" makes the JSONObject constructor
     * throw, and the error is logged before null is returned.
     */
    public JSONObject getTemplatesFromAppSettingsAsJson() {
        SharedPreferences prefs = getSharedPreferences();
        if ( prefs == null )
            return null;
        
        String resStr = prefs.getString(APP_SETTING_TEMPLATES, null);
        
        if ( resStr == null )
            return null;
        
        JSONObject jsonRes;
        
        try {
            jsonRes = new JSONObject(resStr);
        } catch (JSONException e) {
            Logger.log("Error parse JSON", e);
            return null;
        }
        
        return jsonRes;
    }

    /**
     * Returns null when the file cannot be opened or no app id has been stored.
     */
    public String getAppIdFromAppSettings() {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) {
            return null;
        }
        prefs.getAll();
        return prefs.getString(APP_SETTING_APP_ID, null);
    }

    /**
     * Returns null when the file cannot be opened or no user cards URL has been stored.
     */
    public String getUserCardsUrlFromAppSettings() {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs == null) {
            return null;
        }
        prefs.getAll();
        return prefs.getString(APP_SETTING_USER_CARDS_URL, null);
    }

    public String getCdnRootFromAppSettings() {
        SharedPreferences prefs = getSharedPreferences();
        if ( prefs == null )
            return null;
        
        return prefs.getString(APP_SETTING_CDN_ROOT, null);
    }

    public String getCdnWebRootFromAppSettings() {
        SharedPreferences prefs = getSharedPreferences();
        if ( prefs == null )
            return null;

        return prefs.getString(APP_SETTING_CDN_WEB_ROOT, null);
    }

    /**
     * Boolean.parseBoolean ignores case, so "TRUE" gives true, while a missing key, "yes" or any
     * other text gives false.
     */
    public boolean getFyberStatusFromAppSettings() {
        SharedPreferences prefs = getSharedPreferences();
        if ( prefs == null )
            return false;

        return Boolean.parseBoolean(prefs.getString(APP_SETTING_FYBER_STATUS, "false"));
    }

    /**
     * Unlike the parse above, this comparison is case-sensitive: only the exact string "true"
     * counts, so a stored "TRUE" yields false. A missing key or a null file gives true.
     */
    public boolean isForceRegistrationUsed() {
        SharedPreferences prefs = getSharedPreferences();
        if ( prefs != null ) {
            return prefs.getString(APP_SETTINGS_FORCE_REGISTRATION, "true").equals("true");
        }
        return true;
    }

    public String getGiftingLandingPage() {
        String result = null;
        SharedPreferences prefs = getSharedPreferences();
        if ( prefs != null ) {
            // Reads APP_SETTINGS_GIFTING_LANDING_PAGE and returns "" when it is missing; null only when
            // the store is null.
            result = prefs.getString(APP_SETTINGS_GIFTING_LANDING_PAGE, "");
        }
        return result;
    }
    
    /**
     * Uses the same exact "true" comparison; a missing setting or a null file counts as enabled.
     */
    public boolean isGiftingEnabled() {
        SharedPreferences prefs = getSharedPreferences();
        if ( prefs != null ) {
            return prefs.getString(APP_SETTINGS_GIFTING_ENABLED, "true").equals("true");
        }
        return true;
    }

    /**
     * Defaults the other way from isGiftingEnabled: a missing setting or a null file counts as
     * disabled.
     */
    public boolean isLikeEnabled() {
        SharedPreferences prefs = getSharedPreferences();
        if ( prefs != null ) {
            return prefs.getString(APP_SETTINGS_LIKE_ENABLED, "false").equals("true");
        }
        return false;
    }

    /**
     * Parses the string stored by setCrosspromo or by a batch save; an absent key or invalid JSON
     * gives null, and invalid JSON is also logged.
     */
    public JSONObject getCrosspromoBannerAsJson() {
        SharedPreferences prefs = getSharedPreferences();
        if ( prefs == null )
            return null;

        String resStr = prefs.getString(APP_SETTING_CROSS_PROMO_BANNER, null);

        if ( resStr == null )
            return null;

        JSONObject jsonRes;

        try {
            jsonRes = new JSONObject(resStr);
        } catch (JSONException e) {
            Logger.log("Error parse JSON", e);
            return null;
        }

        return jsonRes;

    }

    /**
     * Stores the raw string without checking that it is valid JSON; such a value is caught only
     * later, when getCrosspromoBannerAsJson returns null for it. Unlike the other instance
     * methods, this does not check whether the file is null.
     */
    public void setCrosspromo(String crosspromo) {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(APP_SETTING_CROSS_PROMO_BANNER, crosspromo);
        editor.apply();
    }

    /**
     * Follows the same null-on-missing-or-invalid rule as getTemplatesFromAppSettingsAsJson.
     */
    public JSONObject getDisabledVipVersions() {
        SharedPreferences prefs = getSharedPreferences();
        if ( prefs == null )
            return null;

        String resStr = prefs.getString(APP_SETTINGS_VIP_DISABLED_VERSIONS, null);

        if ( resStr == null )
            return null;

        JSONObject jsonRes;

        try {
            jsonRes = new JSONObject(resStr);
        } catch (JSONException e) {
            Logger.log("Error parse JSON", e);
            return null;
        }

        return jsonRes;

    }

    /**
     * Returns the stored JSON object, or null when the file cannot be opened, the key is absent or
     * the text does not parse.
     */
    public JSONObject getDisabledPremiumCardVersions() {
        SharedPreferences prefs = getSharedPreferences();
        if ( prefs == null )
            return null;

        String resStr = prefs.getString(APP_SETTINGS_PREMIUM_CARD_DISABLED_VERSIONS, null);

        if ( resStr == null )
            return null;

        JSONObject jsonRes;

        try {
            jsonRes = new JSONObject(resStr);
        } catch (JSONException e) {
            Logger.log("Error parse JSON", e);
            return null;
        }

        return jsonRes;

    }

    /**
     * Reads the key named APP_SETTINGS_CAR_PACKS_DISABLED_VERSIONS and handles failure the same
     * way as the two getters above.
     */
    public JSONObject getDisabledCardPacksVersions() {
        SharedPreferences prefs = getSharedPreferences();
        if ( prefs == null )
            return null;

        String resStr = prefs.getString(APP_SETTINGS_CAR_PACKS_DISABLED_VERSIONS, null);

        if ( resStr == null )
            return null;

        JSONObject jsonRes;

        try {
            jsonRes = new JSONObject(resStr);
        } catch (JSONException e) {
            Logger.log("Error parse JSON", e);
            return null;
        }

        return jsonRes;
    }
    
    /**
     * The time is stored as a string, so the default is the string "-1" and parsing it gives -1. A
     * stored value that is not a decimal long makes Long.parseLong throw NumberFormatException to
     * the caller.
     */
    public long getLastUpdateTimeAppSetting() {
        if ( getSharedPreferences() == null )
            return -1;
        
        return Long.parseLong(getSharedPreferences().getString(APP_SETTING_LAST_UPDATE_TIME, Integer.toString(APP_SETTING_LAST_UPDATE_TIME_DEFAUL_VALUE)));
    }
    
    /**
     * Writes the same "-1" string that getLastUpdateTimeAppSetting uses as its default, so after a
     * successful reset the getter returns -1 just as if the key had never been set.
     */
    public boolean resetLastUpdateTimeAppSetting() {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        
        if ( editor == null )
            return false;
        
        editor.putString(APP_SETTING_LAST_UPDATE_TIME, Integer.toString(APP_SETTING_LAST_UPDATE_TIME_DEFAUL_VALUE));
        
        return editor.commit();
    }
    
    /**
     * Defaults to 2 both when the file cannot be opened and when the key is missing. A non-numeric
     * stored string makes Integer.parseInt throw NumberFormatException.
     */
    public int getNativeAdSettingsFromAppSettings() {
        SharedPreferences prefs = getSharedPreferences();
        if ( prefs == null )
            return 2;

        return Integer.parseInt(prefs.getString(APP_SETTING_NATIVE_ADS_SETTING, Integer.toString(2)));
    }
    
    /**
     * All entries go through one editor and one commit(), so the whole batch is written in a
     * single step. A null editor or an empty map returns false with nothing written; otherwise the
     * commit result is returned.
     */
    public boolean saveBatchOfStrings(HashMap<String, String> appSettings) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        
        if ( editor == null )
            return false;
        
        if ( appSettings.size() == 0 )
            return false;
        
        for ( Map.Entry<String, String> entry: appSettings.entrySet() ) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        
        boolean result = editor.commit();
        
        getSharedPreferences().getAll();
        
        return result;
    }

    /**
     * Shared default for getLastUpdateTimeAppSetting and resetLastUpdateTimeAppSetting; both turn
     * it into the string "-1" before it is stored or parsed.
     */
    public static final int APP_SETTING_LAST_UPDATE_TIME_DEFAUL_VALUE = -1;


    /**
     * Uses the literal key "last_time" rather than a constant and writes with commit(), discarding
     * its boolean result.
     */
    public static void saveCacheTime(Context context, long time) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putLong("last_time", time).commit();
    }

    public static long getCacheTime(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getLong("last_time", -1);
    }

    /**
     * The stored long is read back by getFacebookLoginHideTime, which returns 0 when nothing has
     * been stored.
     */
    public static void setFacebookLoginHideTime(Context context, long time) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putLong("facebook_login_shown", time).commit();
    }

    public static long getFacebookLoginHideTime(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getLong("facebook_login_shown", 0);
    }

    /**
     * Read back by isComebackDialogShown, which returns false until a value has been saved.
     */
    public static void saveComebackDialogShown(Context context, boolean value) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean("comeback_dialog_shown", value).commit();
    }

    public static boolean isComebackDialogShown(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean("comeback_dialog_shown", false);
    }

    /**
     * Defaults to true. No method in this class writes the "mpoints_notifications" key, so the
     * stored value can only come from outside this class.
     */
    public static boolean ismPointsNotificationsEnabled(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean("mpoints_notifications", true);
    }
}
