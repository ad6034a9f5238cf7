/*
 * Fetches the app's startup data from the server and parses each JSON reply into shared
 * singletons: cards and categories into CategoriesManager, the user and settings into AppSettings,
 * and friends and holidays into FriendsListManager, with friends and holidays also saved through
 * DBCommunicator. Each static factory creates an instance and stores the activity, listeners and
 * tracker in static fields. It then hands that instance's listener objects to ServerCommunicator,
 * either one data set at a time or all at once through loadUserDataOnly. Category and holiday
 * parsing look up cards stored by the cards listener, and friend parsing reads sent-card times. A
 * finished friends parse triggers makeFinalRequest, which notifies the final listener on the UI
 * thread and clears the static state.
 */
package com.ixvelix.bday.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.db.DBCommunicator;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.vos.ApplicationSettingsVO;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.CategoryVO;
import com.ixvelix.bday.vos.HolidayVO;
import com.ixvelix.bday.vos.SendReceivedCardVO;
import com.ixvelix.bday.vos.UserVO;
import com.ixvelix.bday.vos.share.ShareTemplateVO;
import com.ixvelix.utils.Logger;
import com.ixvelix.utils.interfaces.ILoadListener;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in static fields shared by every instance, so the most recent factory call
 * overwrites the activity, listeners and tracker that any earlier, still running load will use.
 */
public class DataInitializer {
    public static final String LOG_TAG = "DataInitializer";
    /**
     * Held weakly so the activity can still be collected, and every use checks for a null
     * reference or a cleared referent and then returns early.
     */
    private static WeakReference<Activity> _activity;
    /**
     * Set by loadFriendsOnly and loadUserDataOnly; makeFinalRequest calls it once and then nulls
     * it, so later calls find nothing to notify.
     */
    private static ILoadListener _finalListener;
    /**
     * One-shot listener: whichever of the sent, received or friends parses finishes first calls it
     * with null and clears it, and the others then skip it.
     */
    private static ILoadListener _specialReinitListener;
    /**
     * Passed on to ServerCommunicator requests; nulled together with the one-shot listeners so the
     * tracker is not held after a load ends.
     */
    private static Tracker _gaTracker;
    private LongSparseArray<String> _friendsPhotoUrls = new LongSparseArray<String>();

    /**
     * Instances only come from the static factories, which exist to give the instance's listener
     * fields to ServerCommunicator.
     */
    private DataInitializer() {
    }

    /**
     * Categories loading and parsing
     */
    private ILoadListener _categoryListener = new ILoadListener() {
        @Override
        public void onLoadComplete(Object data) {
            CategoriesManager categoryMan = CategoriesManager.getInstance();
            // Clearing first means a repeated load replaces the categories instead of appending; a
            // reply carrying "error" therefore leaves the manager with no categories at all.
            categoryMan.clearCategories();
            JSONArray arr = null;
            int l = 0;

            try {
                JSONObject json = (JSONObject) data;
                if (!json.has("error")) {
                    arr = json.getJSONArray("data");
                    int len = arr.length();
                    // The user must already be in AppSettings (set by _userListener) for the
                    // purchased-cards branch below to record card ids.
                    UserVO user = AppSettings.getInstance().getUser();
                    for (int i = 0; i < len; i++) {
                        JSONObject category = arr.getJSONObject(i);

                        CategoryVO categoryVO = new CategoryVO();
                        categoryVO.setBigImage(category.getString("image_retina"));
                        categoryVO.setName(category.getString("name"));
                        categoryVO.setImage(category.getString("image"));
                        JSONArray cards = category.getJSONArray("cards");
                        l = cards.length();
                        try {
                            // The id is read as a string first so the literal "newest" can map to
                            // the fixed id 123; any other id goes through getInt, and any
                            // exception in this block, not only a failed getInt, sends the
                            // category into the catch branch.
                            String id = category.getString("id");
                            if (id.equals("newest")) {
                                categoryVO.setId(123);
                            } else {
                                categoryVO.setId(category.getInt("id"));
                            }
                            for (int j = 0; j < l; j++) {
                                // Card ids are resolved against the cards that _cardsListener
                                // stored in CategoriesManager.
                                categoryVO.addCard(categoryMan.getCardById(cards.getLong(j)));

                            }
                            categoryMan.addCategory(categoryVO);
                        } catch (Exception e) {
                            // A non-numeric id marks the category of purchased cards
                            l = cards.length();
                            // Ids are recorded on the user before the cards are flagged, and the
                            // category goes to addToStartCategory instead of addCategory.
                            for (int j = 0; j < l; j++)
                                user.addPurchasedCard(cards.getLong(j));
                            for (int j = 0; j < l; j++) {
                                CardVO card = categoryMan.getCardById(cards.getLong(j));
                                card.setPurchased(true);
                                categoryVO.addCard(card);
                            }
                            categoryMan.addToStartCategory(categoryVO);
                        }

                    }

                }
            } catch (JSONException e) {
                // A JSON error stops the whole loop, but categories added before it stay in the
                // manager.
                Logger.log("Error in parse categories", e);
            }
        }
    };

    /**
     * User data loading and parsing
     */
    private ILoadListener _userListener = new ILoadListener() {
        @Override
        public void onLoadComplete(Object data) {
            // A null reply is only logged; a reply that is not a JSONObject is ignored without any
            // log.
            if (data == null)
                Logger.log("Error in get install application. Object is null", new Exception("Error in get install application. Object is null"));
            else if (data instanceof JSONObject) {
                JSONObject json = (JSONObject) data;

                try {
                    if (!json.has("error")) {
                        UserVO user = new UserVO();
                        // The user counts as just installed only when the two date strings are
                        // exactly equal.
                        user.setJustInstalled(json.getString("last_login_date").equals(json.getString("install_date")));
                        user.setOriginId(json.getLong("id"));
                        // The app id is the numeric id as text, so id 42 gives "42";
                        // _getFacebookDataListener can later overwrite both values.
                        user.setAppId("" + user.getOriginId());
                        user.setBirthday(json.getString("birthday"));
                        user.setName(json.getString("first_name") + " " + json.getString("last_name"));
                        user.setSex(json.getString("gender"));
                        // Replaces the user object in AppSettings; other listeners call getUser
                        // and mutate whatever is stored then, so the order in which they run
                        // decides which object they change.
                        AppSettings.getInstance().setUser(user);
                    }
                } catch (JSONException e) {
                    Logger.log("Error in get install application", e);
                }


            }

        }
    };

    /**
     * Cards data loading and parsing
     */
    private ILoadListener _cardsListener = new ILoadListener() {
        @Override
        public void onLoadComplete(Object o) {
            // No "error" check is made here: a reply without "data" throws and is only logged.
            JSONObject json = (JSONObject) o;
            try {
                JSONArray arr = json.getJSONArray("data");
                int l = arr.length();
                for (int i = 0; i < l; i++) {
                    JSONObject card = arr.getJSONObject(i);
                    CardVO cardVO = new CardVO();
                    cardVO.setId(card.getLong("id"));
                    cardVO.setImage(card.getString("image"));
                    cardVO.setImageHorizontal(card.getString("image_horizontal"));
                    cardVO.setImageSquare(card.getString("image_square"));
                    cardVO.setImageFull(card.getString("image_full"));
                    // is_paid is stored as the raw integer from the reply.
                    cardVO.setIsPaid(card.getInt("is_paid"));
                    cardVO.setTitle(card.getString("title"));
                    // Stored by id so that categories and holidays can later fetch each card
                    // through getCardById.
                    CategoriesManager.getInstance().addCard(cardVO.getId(), cardVO);
                }

            } catch (Exception e) {
                // Cards parsed before a failing entry stay stored, and the rest are dropped.
                Logger.log("Error in parse cards", e);
            }

        }
    };

    /**
     * Holidays data loading and parsing
     */
    private ILoadListener _holidaysListener = new ILoadListener() {
        @Override
        public void onLoadComplete(Object data) {
            JSONObject json = (JSONObject) data;

            try {
                List<BirthdayVO> holidays = new ArrayList<BirthdayVO>();
                JSONArray arr = json.getJSONArray("holidays");
                int len = arr.length();

                // If the activity is gone nothing is parsed, not even the holiday categories; it
                // is checked again after the loop because it can be collected meanwhile.
                if (_activity == null || _activity.get() == null)
                    return;
                for (int i = 0; i < len; i++) {

                    JSONObject holiday = arr.getJSONObject(i);
                    HolidayVO birthday = new HolidayVO();
                    birthday.setName(holiday.getString("name"));
                    String date = holiday.getString("start");
                    // Keeps the text before the first space; a value with no space makes indexOf
                    // return -1, substring throws, and the remaining holidays are skipped by the
                    // catch.
                    date = date.substring(0, date.indexOf(" "));
                    birthday.setBirthDate(date);
                    date = holiday.getString("end");
                    date = date.substring(0, date.indexOf(" "));
                    birthday.setEndDate(date);
                    birthday.setUserPicURL(holiday.getString("img"));
                    birthday.setCopyText(holiday.getString("copy"));
                    birthday.setTextColor(holiday.getString("txtColor"));
                    birthday.setColor(holiday.getString("bgColor"));
                    // Every holiday gets the same fixed arrow color instead of one from the reply.
                    birthday.setArrowColor("bce738");
                    birthday.setId(holiday.getInt("id"));

                    CategoriesManager categoryMan = CategoriesManager.getInstance();
                    JSONArray cards = holiday.getJSONArray("cards");
                    int l = cards.length();
                    for (int j = 0; j < l; j++) {
                        birthday.addCard(categoryMan.getCardById(cards.getLong(j)));
                    }

                    holidays.add(birthday);
                    // Each holiday is also registered as a category in CategoriesManager, besides
                    // being collected for FriendsListManager and the database.
                    categoryMan.addCategory(birthday);

                }


                FriendsListManager.getInstance().setHolidays(holidays);
                if (_activity == null || _activity.get() == null)
                    return;
                // The database write runs on the calling thread, unlike the friends write, which
                // uses its own thread.
                DBCommunicator dbCom = new DBCommunicator(_activity.get());
                dbCom.addHolidays(holidays);
                return;

            } catch (Exception e) {
                Logger.log("Error in parse holidays", e);
            }
        }
    };

    /**
     * Get sent cards loading and parsing
     */
    private ILoadListener _sentListener = new ILoadListener() {
        @Override
        public void onLoadComplete(Object o) {
            try {
                // Parsing from toString accepts any object whose text is JSON; a null argument
                // throws NullPointerException, which the JSONException catch below does not
                // handle.
                JSONObject json = new JSONObject(o.toString());
                List<SendReceivedCardVO> sendCards = new ArrayList<SendReceivedCardVO>();

                // isNull is true both when "error" is absent and when it holds JSON null.
                if (json.isNull("error")) {
                    //Set maximum possible time difference (31 days)
                    Calendar cal = Calendar.getInstance();
                    long curTime = cal.getTimeInMillis();
                    cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 31);
                    // On a lenient Calendar the day underflow rolls back into the previous month,
                    // so maxDiff is the negative length of 31 days, -2,678,400,000 ms.
                    long maxDiff = cal.getTimeInMillis() - curTime;

                    JSONArray arr = json.getJSONArray("data");
                    int l = arr.length();

                    for (int i = 0; i < l; i++) {
                        JSONObject cardJSON = arr.getJSONObject(i);
                        SendReceivedCardVO card = new SendReceivedCardVO();
                        card.setCanBeDeleted(false);
                        card.setCardId(cardJSON.getLong("card_id"));
                        card.setDate(cardJSON.getString("sent_time"));
                        card.setId(cardJSON.getString("id"));
                        String userUid = cardJSON.getString("birthday_id");
                        card.setUserUid(userUid);
                        BirthdayVO birthday = FriendsListManager.getInstance().findFriendById(userUid);

                        if (birthday != null) {
                            card.setOriginSource(birthday.getOriginSource());
                            card.setName(birthday.getName());
                            // The same calendar is reused for each card; the month is 0-based
                            // (hence getMonth() - 1) and the current time of day is kept.
                            cal.set(Calendar.DAY_OF_MONTH, card.getDay());
                            cal.set(Calendar.MONTH, card.getMonth() - 1);
                            cal.set(Calendar.YEAR, card.getYear());
                            long cardTime = cal.getTimeInMillis();
                            int dif = 0;
                            // dif between 0 and 31 inclusive puts the friend's day of year up to
                            // 31 days before Utils.DAY_OF_YEAR, e.g. 100 - 80 = 20; only then is
                            // the flag updated, and it becomes true when the card is at most 31
                            // days old (10 days old gives 10 days <= 31 days).
                            if ((dif = Utils.DAY_OF_YEAR - birthday.dayOfTheYear) <= 31 && dif >= 0) {
                                birthday.setWasSentInSixMonthes(curTime - cardTime <= -maxDiff);
                            }
                        }
                        // Delivery is set for every card, whether or not a friend matched.
                        card.setDeliveryMethod(cardJSON.getString("delivery"));
                        sendCards.add(card);
                    }
                }
                // Replaces the stored sent list even when the reply had an error, leaving it
                // empty.
                CategoriesManager.getInstance().setSentCards(sendCards);
                // Consumes the one-shot listener and drops the tracker so no later parse fires it
                // again.
                if (_specialReinitListener != null) {
                    _specialReinitListener.onLoadComplete(null);
                    _specialReinitListener = null;
                    _gaTracker = null;
                }
            } catch (JSONException e) {
                Logger.log("Error create sent cards", e);
            }
        }
    };

    /**
     * Get received cards data loading and parsing
     */
    private ILoadListener _receivedListener = new ILoadListener() {
        @Override
        public void onLoadComplete(Object o) {
            try {
                JSONObject json = new JSONObject(o.toString());
                List<SendReceivedCardVO> cards = new ArrayList<SendReceivedCardVO>();

                if (json.isNull("error")) {
                    JSONArray arr = json.getJSONArray("data");
                    int l = arr.length();

                    for (int i = 0; i < l; i++) {
                        JSONObject cardJSON = arr.getJSONObject(i);
                        SendReceivedCardVO card = new SendReceivedCardVO();
                        card.setCanBeDeleted(false);
                        card.setCardId(cardJSON.getLong("card_id"));
                        card.setId(cardJSON.getString("id"));
                        card.setDate(cardJSON.getString("received_time"));
                        // The sender's uid is matched against friends' origin ids; when a friend
                        // matches, the friend's own origin id replaces it below.
                        long senderUid = cardJSON.getLong("sender_fb_uid");
                        card.setSenderOriginId(senderUid);
                        card.setUserUid(cardJSON.getString("sender_id"));
                        BirthdayVO birthday = FriendsListManager.getInstance().findFriendByOriginId(senderUid);
                        if (birthday != null) {
                            card.setOriginSource(birthday.getOriginSource());
                            card.setName(birthday.getName());
                            card.setSenderOriginId(birthday.getOriginId());
                        }

                        cards.add(card);
                    }
                }

                // As with sent cards, an error reply stores an empty received list.
                CategoriesManager.getInstance().setReceivedCards(cards);
                if (_specialReinitListener != null) {
                    _specialReinitListener.onLoadComplete(null);
                    _specialReinitListener = null;
                    _gaTracker = null;
                }
            } catch (JSONException e) {
                Logger.log("Error create received cards", e);
            }
        }
    };

    /**
     * Application  settings data loading and parsing
     */
    private ILoadListener _appSettingsListener = new ILoadListener() {
        @Override
        public void onLoadComplete(Object o) {
            // The existing settings object is changed in place rather than replaced.
            ApplicationSettingsVO settings = AppSettings.getInstance().getSettings();
            try {
                JSONObject json = new JSONObject(o.toString());
                JSONObject app = json.getJSONObject("facebook");
                settings.setAppId(app.getString("appId"));
                app = json.getJSONObject("cdn");
                // The CDN web root is written both to the static ServerCommunicator field, which
                // affects every later image URL, and to the settings.
                ServerCommunicator.IMAGES_SERVER_URL = app.getString("cdn-web-root");
                settings.setCdnWebRoot(app.getString("cdn-web-root"));
                settings.setCdnRoot(app.getString("cdn-root"));
                // Needs a user already in AppSettings; data grabbing is on only when the value is
                // exactly 1.
                AppSettings.getInstance().getUser().setGrabData(json.getJSONObject("app").getInt("grab-users-data") == 1);

                JSONObject templates = json.getJSONObject("templates");
                // Each template is stored under its key name; an empty "templates" object makes
                // names() return null, and the resulting exception skips the version check below.
                for (int i = 0; i < templates.names().length(); i++) {
                    String name = templates.names().get(i).toString();
                    JSONObject template = templates.getJSONObject(name);
                    ShareTemplateVO sTemplate = ShareTemplateVO.createTemplate(name, template);
                    settings.addShareTemplate(name, sTemplate);
                }

                // The activity is needed only for package info, so without it the in-app purchase
                // check is skipped and the flag keeps its current value.
                if (_activity == null || _activity.get() == null)
                    return;
                Activity context = _activity.get();
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String version = info.versionName;
                app = json.getJSONObject("app");
                JSONArray versions = app.getJSONObject("disable_inapp_purchases_for_versions").getJSONArray("android");
                int l = versions.length();
                for (int i = 0; i < l; i++) {
                    // Exact string match against the app's versionName; a match turns in-app
                    // purchases off for the process, and nothing here turns them back on.
                    if (versions.getString(i).equals(version)) {
                        AppSettings.IS_IN_APP_PURCHASES_ENABLED = false;
                        break;
                    }
                }

            } catch (Exception e) {
                Logger.log("Error parse app settings", e);
            }
        }
    };

    /**
     * Facebook user  settings data loading and parsing
     */
    private ILoadListener _getFacebookDataListener = new ILoadListener() {
        @Override
        public void onLoadComplete(Object o) {
            try {
                JSONObject json = new JSONObject(o.toString());
                // Fields are copied only when the reply has no error, onto the user object already
                // stored in AppSettings.
                if (json.isNull("error")) {
                    UserVO user = AppSettings.getInstance().getUser();
                    user.setOriginId(json.getLong("id"));
                    // This app id comes from "user_id" and replaces the one derived from the
                    // numeric id by _userListener.
                    user.setAppId(json.getString("user_id"));
                    user.setReminderEnabled(json.getInt("is_reminder_enabled") != 0);
                }
            } catch (Exception e) {
                Logger.log("Error parse facebook user data", e);
            }
        }
    };

    /**
     * Sent and received cards may be parsed before friends exist, so names and sources are filled
     * in afterwards: sent cards match by user uid, received cards by sender origin id, both
     * through FriendsListManager.
     */
    private static void assignSentReceivedUsers(List<BirthdayVO> friends) {
        List<SendReceivedCardVO> sentCards = CategoriesManager.getInstance().getSentCards();
        for (SendReceivedCardVO item : sentCards) {
            BirthdayVO friend = FriendsListManager.getInstance().findFriendById(item.getUserUid());
            if (friend != null) {
                item.setName(friend.getName());
                item.setOriginSource(friend.getOriginSource());
                item.setSenderOriginId(friend.getOriginId());
            }

        }

        List<SendReceivedCardVO> receivedCards = CategoriesManager.getInstance().getReceivedCards();
        for (SendReceivedCardVO item : receivedCards) {
            BirthdayVO friend = FriendsListManager.getInstance().findFriendByOriginId(item.getSenderOriginId());
            if (friend != null) {
                item.setName(friend.getName());
                item.setOriginSource(friend.getOriginSource());
                item.setSenderOriginId(friend.getOriginId());
            }

        }
    }

    /**
     * Parses every friend, publishes the list, saves it on a background thread, then fires the
     * final and one-shot listeners; it returns a shallow clone of the manager's list so callers
     * can reorder it without touching the shared one.
     */
    public static ArrayList<BirthdayVO> parseFriendListJsonResponse(Object object, LongSparseArray<BirthdayVO> contacts) {
        JSONObject json;
        final ArrayList<BirthdayVO> friends = new ArrayList<BirthdayVO>();

        try {
            json = new JSONObject(object.toString());
            Calendar cal = Calendar.getInstance();
            long curTime = cal.getTimeInMillis();
            // Here the date moves back with add, giving maxDiff as minus 31 days; maxDaysOfYear is
            // read after the move, so in early January it is the previous year's length.
            cal.add(Calendar.DAY_OF_YEAR, -31);
            long maxDiff = cal.getTimeInMillis() - curTime;

            if (json.isNull("error")) {
                JSONArray arr = json.getJSONArray("data");
                int l = arr.length();
                BirthdayVO friendVO = null;
                int maxDaysOfYear = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
                for (int i = 0; i < l; i++) {
                    JSONObject friend = arr.getJSONObject(i);
                    // A JSONException in any entry ends the loop, and the finally block still
                    // publishes the friends parsed up to then.
                    friendVO = parseFriendJSONResponse(contacts, curTime, maxDiff, friend, maxDaysOfYear);
                    friends.add(friendVO);
                }

            }

            // The thread writes the same list object that is also handed to FriendsListManager
            // below.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (_activity == null || _activity.get() == null)
                        return;
                    DBCommunicator dbCom = new DBCommunicator(_activity.get());
                    dbCom.addFriends(friends);
                }
            }).start();

        } catch (JSONException e) {
            e.printStackTrace();
            Logger.log("Error parse friends birthdays", e);
        } finally {
            // Running in finally means the list is published and the final listener notified even
            // after a JSON error, with an empty or partial list.
            FriendsListManager.getInstance().setSortedFriends(friends);
            assignSentReceivedUsers(friends);
            // Posts the final notification to the UI thread, so it runs after this method returns.
            makeFinalRequest();
            if (_specialReinitListener != null) {
                _specialReinitListener.onLoadComplete(null);
                _specialReinitListener = null;
            }
        }

        return (ArrayList<BirthdayVO>) FriendsListManager.getInstance().getSortedFriends().clone();
    }

    private ILoadListener _requestForFriendsListener = new ILoadListener() {
        @Override
        public void onLoadComplete(Object data) {
            Log.d(LOG_TAG, "_requestForFriendsListener  -  onLoadComplete");
            // Contacts from FriendsListManager supply photo URLs for friends whose source matches.
            parseFriendListJsonResponse(data, FriendsListManager.getInstance().getContacts());
        }
    };

    /**
     * The next sent, received or friends parse to finish calls this listener once.
     */
    public static void setReinitListener(ILoadListener listener) {
        _specialReinitListener = listener;
    }

    /**
     * Builds one friend; contacts are keyed by origin id, and curTime, maxDiff and maxDaysOfYear
     * come from parseFriendListJsonResponse so every friend is judged against the same instant.
     */
    public static BirthdayVO parseFriendJSONResponse(LongSparseArray<BirthdayVO> contacts, long curTime, long maxDiff, JSONObject friend, int maxDaysOfYear) throws JSONException {
        BirthdayVO friendVO = new BirthdayVO();
        friendVO.setName(friend.getString("first_name") + " " + friend.getString("last_name"));
        friendVO.setGender(friend.getString("gender"));
        friendVO.setBirthDate(friend.getString("birthday"));
        friendVO.setAppId(friend.getString("id"));

        friendVO.setSource(friend.getString("source"));
        // When the source set above yields getOriginSource() == 1, object_id is read as a long and
        // used to look up the contact, whose picture URL is copied.
        if (friendVO.getOriginSource() == 1) {
            long originId = friend.getLong("object_id");
            BirthdayVO vo = contacts.get(originId);
            if (vo != null && vo.getOriginId() == originId) {
                friendVO.setUserPicURL(vo.getUserPicURL());
                // The pending date is parsed on the matched contact, not on the new friend.
                if (vo.getUnparseableDate() != null) {
                    vo.parseDate();
                }
            }
            friendVO.setOriginId(originId);
        } else {
            String test = friend.getString("object_id");
            // A JSON null object_id reads as the text "null" and gets a random id from -999 to 0,
            // e.g. 0.4567 gives -456; two such friends can get the same id.
            friendVO.setOriginId(test.equals("null") ? (long) -Math.floor(Math.random() * 1000) : Long.parseLong(friend.getString("object_id")));
        }

        String str = friend.getString("phone");
        // JSON null phone and email read as "null" and are stored as empty strings.
        str = str.equals("null") ? "" : str;
        friendVO.setPhone(str);
        str = friend.getString("email");
        str = str.equals("null") ? "" : str;
        friendVO.setEmail(str);

        // Depends on sent cards already being in CategoriesManager; the app id is the key.
        long cardTime = CategoriesManager.getInstance().getTimeWhenCardSent(friendVO.getAppId());
        // True when the card is at most 31 days old: sent 10 days ago gives 10 days <= 31 days.
        boolean wasSentSixMonthes = curTime - cardTime <= -maxDiff;
        int dif = Utils.DAY_OF_YEAR - friendVO.dayOfTheYear;
        // The second test covers the year boundary: with 365 days and Utils.DAY_OF_YEAR 10, 365 -
        // 31 + 10 = 344, so days 344 to 365 also count.
        if ((dif <= 31 && dif >= 0) || maxDaysOfYear - 31 + Utils.DAY_OF_YEAR <= friendVO.dayOfTheYear) {
            friendVO.setWasSentInSixMonthes(wasSentSixMonthes);
        }
        return friendVO;
    }


    /**
     * Start the friends request
     *
     * @param listener ILoadListener
     * @return DataInitializer
     */
    public static DataInitializer loadFriendsOnly(ILoadListener listener, Tracker gaTracker, Activity context) {
        // Overwrites the shared static state; the friends reply goes through
        // parseFriendListJsonResponse, which ends by notifying this listener.
        DataInitializer initializer = new DataInitializer();
        _activity = new WeakReference<Activity>(context);
        _finalListener = listener;
        _gaTracker = gaTracker;

        String accessToken = AppSettings.getInstance().getSocialProvider().getAccessToken();
        ServerCommunicator.requestForFriends(accessToken, initializer._requestForFriendsListener, gaTracker);

        return initializer;
    }

    /**
     * Start the categories request
     *
     * @param listener ILoadListener
     * @return DataInitializer
     */
    public static DataInitializer loadCategoriesOnly(ILoadListener listener, Tracker gaTracker, Activity context) {
        DataInitializer dataInitializer = new DataInitializer();
        _activity = new WeakReference<Activity>(context);
        // The listener goes into the shared one-shot slot; _categoryListener never calls it, so it
        // fires only when a sent, received or friends parse next finishes.
        _specialReinitListener = listener;
        _gaTracker = gaTracker;

        ServerCommunicator.requestCategories(dataInitializer._categoryListener, _gaTracker);

        return dataInitializer;
    }

    public static DataInitializer loadSentCardsOnly(ILoadListener listener, Tracker gaTracker) {
        // No activity is stored, so whatever reference an earlier factory left remains in use.
        DataInitializer dataInitializer = new DataInitializer();
        _specialReinitListener = listener;
        _gaTracker = gaTracker;
        ServerCommunicator.getSentCards(dataInitializer._sentListener, _gaTracker);

        return dataInitializer;
    }

    public static DataInitializer loadReceivedCardsOnly(ILoadListener listener, Tracker gaTracker) {
        // Like loadSentCardsOnly, this keeps the activity left by an earlier call.
        DataInitializer dataInitializer = new DataInitializer();
        _specialReinitListener = listener;
        _gaTracker = gaTracker;
        ServerCommunicator.getReceivedCards(dataInitializer._receivedListener, _gaTracker);

        return dataInitializer;
    }

    public static final int INIT_RECEIVED_CARDS = 1;
    public static final int INIT_SENT_CARDS = 2;

    /**
     * Start all data requests
     *
     * @param listener ILoadListener
     * @return DataInitializer
     */
    public static DataInitializer loadUserDataOnly(ILoadListener listener, ILoadListener failListener, Tracker gaTracker, Activity context) {
        // Sends one request carrying all ten listeners; failListener goes only to
        // ServerCommunicator, and the final listener fires after the friends parse.
        DataInitializer dataInitializer = new DataInitializer();
        _activity = new WeakReference<Activity>(context);
        _finalListener = listener;
        _gaTracker = gaTracker;

        ServerCommunicator.makeInitializeRequest(_gaTracker, failListener, dataInitializer._userListener, dataInitializer._cardsListener, dataInitializer._categoryListener, dataInitializer._sentListener, dataInitializer._receivedListener, dataInitializer._holidaysListener, dataInitializer._appSettingsListener, dataInitializer._getFacebookDataListener, dataInitializer._requestForFriendsListener);

        return dataInitializer;
    }

    /**
     * Without a live activity it returns and the final listener is never called, while
     * _finalListener stays set.
     */
    private static void makeFinalRequest() {
        if (_activity == null || _activity.get() == null)
            return;
        _activity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The null check makes repeated calls harmless: the first run clears the listener
                // and the static state.
                if (_finalListener != null) {
                    // The argument is this Runnable, not a parsed result.
                    _finalListener.onLoadComplete(this);
                    _activity.clear();
                    _finalListener = null;
                    _activity = null;
                    _gaTracker = null;
                }
            }
        });
    }

}
