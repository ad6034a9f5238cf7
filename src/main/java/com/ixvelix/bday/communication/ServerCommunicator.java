/*
 * Sends the app's requests to its backend server and hands the parsed replies back to callers.
 * Most static methods start a new thread and read the current access token from AppSettings'
 * social provider. They build a parameter map with a setupMapFor… helper, send it through
 * HttpConnection to SERVER_URL plus GRAPH_API_URL plus a relative path, parse the JSON reply and
 * call ILoadListener.onLoadComplete on that worker thread. Calls that change birthdays or payments
 * also post DataInvalidatedEvent through EventBus, which tells subscribers to reload. The static
 * base URLs must be assigned before any call, because every path is built from them by plain
 * concatenation. The instance side is a batch builder: initBatch, then addToBatch, then sendBatch,
 * which sends the queued GETs as one batched request and passes each reply body to its listener.
 */
package com.ixvelix.bday.communication;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.android.vending.billing.Purchase;
import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.data.DBContract;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.events.BuyVIPEvent;
import com.ixvelix.bday.events.DataInvalidatedEvent;
import com.ixvelix.bday.exceptions.FetchDataException;
import com.ixvelix.bday.exceptions.InvalidAccessTokenException;
import com.ixvelix.bday.interfaces.IConnection;
import com.ixvelix.bday.interfaces.IFetchDataListener;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.interfaces.ISocialProvider;
import com.ixvelix.bday.net.AdaptiveHttpConnection;
import com.ixvelix.bday.net.HttpConnection;
import com.ixvelix.bday.utils.DateFormatterUtil;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.HolidayVO;
import com.ixvelix.bday.vos.SyncVO;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import de.greenrobot.event.EventBus;

import h0.c_2;
import h0.d_2;
import h0.f_2;
import h0.h_2;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerCommunicator {
    /**
     * Relative endpoint paths. The request methods append them to SERVER_URL plus GRAPH_API_URL,
     * and batch calls queue them as the relative URL of one sub-request. A leading version segment
     * such as "v1.4/" selects that API version for that one endpoint only.
     */
    public static final String SERVER_URL_ME = "users/me";
    /**
     * Built from SERVER_URL_ME, so the value is "v1.1/users/me".
     */
    public static final String SERVER_URL_USER = "v1.1/" + SERVER_URL_ME;
    public static final String SERVER_URL_BLOCKLIST = "users/me/blocklist";
    public static final String SERVER_URL_SENT_CARDS = "users/me/sentcards";
    public static final String SERVER_URL_RECEIVED_CARDS = "users/me/receivedcards";
    /**
     * sendBatch compares this with the "code" of an error inside a batch body. A match clears the
     * saved token and logs the user out.
     */
    public static final int PLATFORM_ERROR_CODE_UNAUTHORIZED = 401;
    public static final String SERVER_URL_CARDS = "users/me/cards";
    public static final String SERVER_URL_CARDS_PACKS = "v1.4.1/app/card_packs";
    public static final String SERVER_URL_USER_CARDS_PACKS = "users/me/card_packs";
    public static final String SERVER_URL_HOLIDAYS = "app/holidays";
    public static final String SERVER_URL_TRENDINGS = "app/trends";
    public static final String SERVER_URL_CATEGORIES = "v1.4/users/me/categories";
    public static final String SERVER_URL_SUPERCATEGORIES = "v1.4/users/me/supercategories";
    public static final String SERVER_URL_CELEBRITIES = "app/celebrities";
    public static final String SERVER_URL_DELETE_ACCOUNT = "users/me/delete";
    public static final String SERVER_URL_ALL_CARDS = "v1.4.1/app/cards";
    public static final String SERVER_URL_TEMPLATES = "v1.4.1/app/cards/tpls";
    public static final String SERVER_ALERT_URL = "app/alert";
    public static final String SERVER_URL_BIRTHDAYS = "users/me/birthdays";
    /**
     * Ends in a slash, so retrieveTemplateCardById appends the id directly: "user/cards/" plus
     * "42" gives "user/cards/42".
     */
    public static final String SERVER_URL_TEMPLATE_CARD = "user/cards/";
    private static final String SERVER_URL_SUBSCRIPTION = "users/me/subscription";
    /**
     * Sent as client_id by both authUser overloads.
     */
    private static final String CLIENT_ANDROID_APPLICATION = "YOUR_CLIENT_ID";
    private static final String SERVER_URL_APP_SETTINGS = "v1.1.1/app/settings";
    private static final String SERVER_URL_SAVE_PAYMENT = "users/me/payments";
    private static final String SERVER_URL_LOCATION = "users/me/location";
    private static final String SERVER_URL_OAUTH = "oauth/token";
    /**
     * The "%s" is filled with String.replace, not String.format, so an app id of "17" gives
     * "users/17/feedback". postFeedback also sends the unfilled template as the timing label.
     */
    private static final String SERVER_URL_POST_FEEDBACK = "users/%s/feedback";
    private static final String SERVER_URL_NATIVE_AD = "app/native-ads";
    /**
     * Segment placed between the server root and the endpoint path. Every request here uses it
     * except the two oauth calls, the deep-link call and the Facebook picture URL.
     */
    private static final String GRAPH_API_URL = "graph/";

    private static final String SERVER_JOIN_ACCOUNTS = "users/me/accounts";
    public static final String SERVER_URL_UPDATE_FACEBOOK_VALUES = "users/me/facebook";
    /**
     * Guard flag for friendsListSynchronization. It is set while the class lock is held and
     * cleared by the worker thread. It is volatile so that the worker's reset is visible to the
     * next caller.
     */
    public static volatile boolean isItemsSynchronizationInProcess = false;
    /**
     * Base URLs, null until assigned elsewhere. SERVER_URL is followed directly by "graph/" or
     * "oauth/token", so it needs a trailing slash to form a valid path.
     */
    public static String SERVER_URL = null;
    public static String DEEPLINK_SERVER = null;
    public static String FB_APP_LINK_URL = null;
    public static String IMAGES_SERVER_URL = null;
    public static String WEB_APP_URL = null;
    private static final String SERVER_URL_LOGS = "app/appslog";
    /**
     * Maps a relative path to the listener for its reply. It stays null until initBatch runs.
     * Because the path is the key, adding the same path twice keeps only the last listener.
     */
    public Map<String, IFetchDataListener> mBatch;

    /**
     * Reports a completed subscription purchase to the server. The purchase token goes as
     * transactionId, and the purchase time and expiry time go as formatted dates. The loader may
     * be null. It is called only when the reply has "success": true. Any other reply is dropped,
     * and unparsable replies are only logged.
     */
    public static void applySubscription(final Purchase vipStatusPurchase, final long exparationTimeInMills, final ILoadListener loader) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String serverApiUrl = SERVER_URL + GRAPH_API_URL;
                // The purchase time is passed once but is sent as both originalPurchaseDate and
                // purchaseDate by the map builder.
                Map<String, String> params = setupMapForApplySubscription(vipStatusPurchase.getToken(), AppSettings.getInstance().getSocialProvider().getAccessToken(), getTime(vipStatusPurchase.getPurchaseTime()), getTime(exparationTimeInMills));
                HttpConnection conn = new HttpConnection(serverApiUrl + SERVER_URL_SUBSCRIPTION, params);
                String responseString = conn.getResponse("POST");

                try {
                    JSONObject response = new JSONObject(responseString);

                    // optBoolean yields false when the key is missing or is not a boolean, so such
                    // replies never reach the loader.
                    if (response.optBoolean("success")) {
                        if (loader != null)
                            loader.onLoadComplete(new BuyVIPEvent(null));
                    }
                } catch (JSONException e) {
                    Logger.log("Problem to confirm subscription", e);
                }
            }

            // Formats epoch milliseconds in the device's default time zone as "yyyy-MM-dd
            // HH:mm:ss". For example, 0 in a UTC zone becomes "1970-01-01 00:00:00".
            private String getTime(long expirationDate) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(expirationDate);

                Date startDate = calendar.getTime();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                return dateFormat.format(startDate);
            }
        });
        // Each request here runs on its own new maximum-priority thread, so the caller returns at
        // once. Listeners therefore run on that worker thread, not on the UI thread.
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Logs in anonymously with the advertising identifier, using grant_type "advertising". It
     * posts to SERVER_URL plus "oauth/token" without the graph segment and needs no access token.
     * The loader must be non-null.
     */
    public static void authUser(final String advertisingIdentifier, final ILoadListener loader) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                Map<String, String> params = setupMapForAuthUser(advertisingIdentifier, CLIENT_ANDROID_APPLICATION);

                HttpConnection conn = new HttpConnection(SERVER_URL + SERVER_URL_OAUTH, params);
                String responseString = conn.getResponse("POST");
                // An empty or null reply, or one that is not JSON, leaves the loader uncalled.
                if (responseString != null && responseString.length() > 0) {
                    try {
                        JSONObject response = new JSONObject(responseString);
                        loader.onLoadComplete(response);
                    } catch (JSONException e) {
                        Logger.log(e.getMessage(), e);
                    }
                }
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Same exchange as the advertising login, but with a provider token. The given loginType is
     * sent as grant_type.
     */
    public static void authUser(String accessToken, String loginType, ILoadListener loader) {
        Thread t = new Thread(() -> {
            Map<String, String> params = setupMapForAuthUser(accessToken, loginType, CLIENT_ANDROID_APPLICATION);

            HttpConnection conn = new HttpConnection(SERVER_URL + SERVER_URL_OAUTH, params);
            String responseString = conn.getResponse("POST");
            if (responseString != null && responseString.length() > 0) {
                try {
                    JSONObject response = new JSONObject(responseString);
                    loader.onLoadComplete(response);
                } catch (JSONException e) {
                    Logger.log(e.getMessage(), e);
                }
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Updates an existing birthday on the server with a POST to "users/me/birthdays/{appId}". When
     * the name has no space, formSendParams returns null and nothing is sent: no request, no
     * listener call and no events.
     */
    public static void modifyFriend(final BirthdayVO vo, final ILoadListener loader) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String accessToken = AppSettings.getInstance().getSocialProvider().getAccessToken();
                // The single-space splitter divides the stored full name into the first_name and
                // last_name fields.
                Map<String, String> params = formSendParams(vo, " ", accessToken);
                if (params != null) {
                    String url = SERVER_URL + GRAPH_API_URL + SERVER_URL_BIRTHDAYS + "/" + vo.getAppId();
                    HttpConnection conn = new HttpConnection(url, params);
                    String response = conn.getResponse("POST");
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        loader.onLoadComplete(jsonObject);
                    } catch (JSONException e) {
                        Logger.log("Cannot create json in add", e);
                    }
                    // Both invalidation events are posted after the listener, even when the reply
                    // failed to parse.
                    EventBus.getDefault().post(new DataInvalidatedEvent(700));
                    EventBus.getDefault().post(new DataInvalidatedEvent(1200));
                }
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    private static void makeAmazonRequest(String cathegory, String keyword, int catId) {
    }

    public static void requestAmazonItems() {
        Thread t0 = new Thread(new Runnable() {
            @Override
            public void run() {
                makeAmazonRequest("Grocery", "Flowers", 0);
            }
        });
        t0.setPriority(Thread.MAX_PRIORITY);
        t0.start();

        Thread t1 = new Thread(new Runnable() {
            @Override
            public void run() {
                makeAmazonRequest("Grocery", "Chocolate", 1);
            }
        });
        t1.setPriority(Thread.MAX_PRIORITY);
        t1.start();

        Thread tAmazon = new Thread(new Runnable() {
            @Override
            public void run() {
                makeAmazonRequest("GiftCards", "Amazon.com", 2);
            }
        });
        tAmazon.setPriority(Thread.MAX_PRIORITY);
        tAmazon.start();
    }

    /**
     * Deletes a stored payment with a DELETE to "users/me/payments/{subscriptionId}". The reply is
     * ignored.
     */
    public static void removePayment(final String subscriptionId) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The null check runs inside the thread, so a thread is still started for a null
                // id. It then exits without a request.
                if (subscriptionId == null) return;
                String url = SERVER_URL + GRAPH_API_URL;
                Map<String, String> params = setupMapForRemovePayment(AppSettings.getInstance().getSocialProvider().getAccessToken(), subscriptionId);
                HttpConnection conn = new HttpConnection(url + SERVER_URL_SAVE_PAYMENT + "/" + subscriptionId, "DELETE", params);
                conn.getResponse();
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Sends a free-text log message and the current user's app id to the server log endpoint. The
     * reply is ignored. Both the social provider and the user must be set, or the worker thread
     * throws.
     */
    public static void logAction(final String message) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String url = SERVER_URL + GRAPH_API_URL;
                Map<String, String> params = setupMapForLogAction(AppSettings.getInstance().getSocialProvider().getAccessToken(), message, AppSettings.getInstance().getUser().getAppId());

                HttpConnection conn = new HttpConnection(url + SERVER_URL_LOGS, "POST", params);
                conn.getResponse();
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    public static String getFBUserPictureUrl(long id, String size, String accessToken) {
        return "https://graph.facebook.com/" + id + "/picture?width=100&height=100&type=" + size + "&access_token=" + accessToken;
    }

    /**
     * Pushes the given birthdays to the server as one batch of PUTs, stores the returned ids and
     * avatars, then reports back. The caller's list is changed in place: entries the server
     * rejected are removed and accepted ones get their server app id.
     */
    public static synchronized void friendsListSynchronization(final Context cont, final ArrayList<BirthdayVO> payload, final ILoadListener loader) {
        Logger.log("isItemsSynchronizationInProcess " + isItemsSynchronizationInProcess);
        // The method is static synchronized, so checking and setting the flag happens under the
        // class lock. A second call while a run is active returns at once and its listener is
        // never called.
        if (isItemsSynchronizationInProcess) return;
        isItemsSynchronizationInProcess = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                String url = SERVER_URL + GRAPH_API_URL;
                // With no social provider there is no token to send. The flag is cleared and the
                // loader is not called.
                if (AppSettings.getInstance().getSocialProvider() == null) {
                    isItemsSynchronizationInProcess = false;
                    return;
                }
                String accessToken = AppSettings.getInstance().getSocialProvider().getAccessToken();
                AdaptiveHttpConnection conn = new AdaptiveHttpConnection(url);
                int payloadLenght = payload.size();
                ArrayList<BirthdayVO> sent = new ArrayList<>();
                // An empty payload reports null to the loader without making any request.
                if (payloadLenght == 0) {
                    if (loader != null) loader.onLoadComplete(null);
                    isItemsSynchronizationInProcess = false;
                    return;
                }
                for (int i = 0; i < payloadLenght; i++) {
                    BirthdayVO vo = payload.get(i);
                    // Items with month -1 and holidays are skipped, as are names without a space,
                    // where formSendParams returns null. Each accepted item is queued and appended
                    // to sent, so sent.get(i) is the i-th queued request.
                    if (vo.getMonth() != -1 && !(vo instanceof HolidayVO)) {
                        Map<String, String> params = formSendParams(vo, " ", accessToken);
                        if (params != null) {
                            conn.addBatchRequest(SERVER_URL_BIRTHDAYS, "PUT", params);
                            sent.add(vo);
                        }
                    }
                }
                // AdaptiveHttpConnection reports a successful round trip with the literal
                // "success" and keeps the raw replies in getResponses(). Any other value ends the
                // run with only the flag reset, and the loader is not called.
                String response = conn.getResponse("POST");
                if (response != null && response.equals("success")) {
                    try {
                        // The batch reply lists one entry per queued request, in queue order,
                        // so index i is matched to the i-th item that was sent.
                        JSONArray jsonObj = (conn.getResponses() != null && conn.getResponses().size() > 0) ? new JSONObject(conn.getResponses().get(0)).getJSONArray("batch") : new JSONArray();
                        // Example: sent is [A, B] and the batch bodies are [{"id":"5"},
                        // {"error":…}]. A gets app id "5" and B is removed from payload. Skipped
                        // items, such as holidays, stay in payload unchanged.
                        ArrayList<BirthdayVO> errorItems = new ArrayList<>();
                        for (int i = 0; i < jsonObj.length(); i++) {
                            JSONObject jObj = jsonObj.getJSONObject(i).getJSONObject("body");
                            if (jObj.has("id")) {
                                String id = jObj.getString("id");
                                sent.get(i).setAppId(id);
                            } else errorItems.add(sent.get(i));
                        }

                        for (BirthdayVO vo : errorItems) {
                            payload.remove(vo);
                        }
                    } catch (JSONException e) {
                        Logger.log(e.getMessage(), e);
                    }

                    // One row per remaining item that has an avatar, keyed by its app id, is
                    // written with a single bulkInsert into the birthday avatar table.
                    ArrayList<ContentValues> avatarsContentValue = new ArrayList<>();
                    for (BirthdayVO vo : payload) {
                        if (vo.getAvatar() != null) {
                            ContentValues cv = new ContentValues();
                            cv.put("_id", vo.getAppId());
                            cv.put("avatar", vo.getAvatar());
                            avatarsContentValue.add(cv);
                        }
                    }
                    if (avatarsContentValue.size() > 0) {
                        ContentValues[] arConCV = new ContentValues[avatarsContentValue.size()];
                        arConCV = avatarsContentValue.toArray(arConCV);
                        cont.getContentResolver().bulkInsert(DBContract.BirthdayAvatarEntry.CONTENT_URI, arConCV);
                    }

                    EventBus.getDefault().post(new DataInvalidatedEvent(700));
                    EventBus.getDefault().post(new DataInvalidatedEvent(1200));
                    // The loader receives the same list object the caller passed in, now changed.
                    if (loader != null) loader.onLoadComplete(payload);

                    isItemsSynchronizationInProcess = false;
                } else {
                    isItemsSynchronizationInProcess = false;
                }
                } finally {
                    // Clears the flag on every exit path, including exceptions, so a failed run
                    // cannot block later synchronizations.
                    isItemsSynchronizationInProcess = false;
                }
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Creates a birthday on the server with a PUT to "users/me/birthdays". The parsed reply goes
     * to the loader, which must be non-null. As in modifyFriend, a name without a space means no
     * request, no callback and no events.
     */
    public static void addFriend(final BirthdayVO vo, final ILoadListener loader) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String accessToken = AppSettings.getInstance().getSocialProvider().getAccessToken();

                Map<String, String> params = formSendParams(vo, " ", accessToken);
                if (params != null) {
                    // Only the parameter names are logged, not their values.
                    Log.d("bDayLog.addFriend:", params.keySet().toString());

                    HttpConnection conn = new HttpConnection(SERVER_URL + GRAPH_API_URL + SERVER_URL_BIRTHDAYS, params);
                    String response = conn.getResponse("PUT");
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        loader.onLoadComplete(jsonObject);
                    } catch (JSONException e) {
                        Logger.log("Cannot create json in add", e);
                    }
                    EventBus.getDefault().post(new DataInvalidatedEvent(700));
                    EventBus.getDefault().post(new DataInvalidatedEvent(1200));
                }
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Links the app account, identified by the given token, to the current Facebook session. The
     * reply is sent as access_token plus fb_access_token with type "facebook". The loader gets the
     * parsed reply, or null on any exception.
     */
    public static void joinAccounts(final String accessToken, final ILoadListener loader) {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String url = SERVER_URL + GRAPH_API_URL + SERVER_JOIN_ACCOUNTS;
                    // getCurrentAccessToken can return null when there is no Facebook session. The
                    // resulting exception is caught below, and the loader then gets null.
                    Map<String, String> conParameters = setupMapForJoinAccounts(accessToken, AccessToken.getCurrentAccessToken().getToken());
                    HttpConnection conn = new HttpConnection(url, conParameters);
                    String responseString = conn.getResponse("POST");
                    JSONObject response = new JSONObject(responseString);
                    loader.onLoadComplete(response);
                } catch (Exception e) {
                    Logger.log("Cannot create json in delete", e);
                    loader.onLoadComplete(null);
                }
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Deletes a birthday with a DELETE to "users/me/birthdays/{appId}". Items with month -1 are
     * not sent: the loader gets {"error":"true"} instead. If the request or the parse throws, the
     * exception is only logged and the loader is not called. Events are posted only after a parsed
     * reply.
     */
    public static void removeFriend(Context context, final BirthdayVO vo, final ILoadListener loader) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (vo.getMonth() != -1) {
                        String url = SERVER_URL + GRAPH_API_URL + SERVER_URL_BIRTHDAYS + "/" + vo.getAppId();
                        Map<String, String> conParameters = new HashMap<>();
                        conParameters.put("access_token", AppSettings.getInstance().getSocialProvider().getAccessToken());
                        HttpConnection conn = new HttpConnection(url, conParameters);
                        String responseString = conn.getResponse("DELETE");
                        JSONObject response = new JSONObject(responseString);
                        loader.onLoadComplete(response);

                        EventBus.getDefault().post(new DataInvalidatedEvent(700));
                        EventBus.getDefault().post(new DataInvalidatedEvent(1200));
                    } else loader.onLoadComplete(new JSONObject("{\"error\":\"true\"}"));
                } catch (Exception e) {
                    Logger.log("Cannot create json in delete", e);
                }
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Sends user feedback and device info with a PUT to the user's feedback path. It also reports
     * the request duration to the given tracker. The loader is called only for a non-empty,
     * parsable reply.
     */
    public static void postFeedback(final String msg, final String deviceInfo, final ILoadListener loader, final h_2 gaTracker) {
        // Captured on the caller's thread before the worker starts, so the reported time covers
        // thread start-up as well as the request.
        final long startTime = System.currentTimeMillis();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = setupMapForPostFeedback(AppSettings.getInstance().getSocialProvider().getAccessToken(), deviceInfo, msg);
                String feedbackUrl = SERVER_URL_POST_FEEDBACK.replace("%s", AppSettings.getInstance().getUser().getAppId());
                HttpConnection conn = new HttpConnection(SERVER_URL + GRAPH_API_URL + feedbackUrl, params);
                String responseString = conn.getResponse("PUT");

                // report the request duration as a timing hit
                d_2 timing = new f_2();
                timing.a.put("&utc", "bday-api");
                // The elapsed milliseconds are sent as a decimal string, for example 1500 becomes
                // "1500".
                timing.a.put("&utt", Long.toString(System.currentTimeMillis() - startTime));
                timing.a.put("&utv", SERVER_URL_POST_FEEDBACK);
                timing.a.put("&utl", null);
                gaTracker.d(timing.a());

                if (responseString != null && responseString.length() > 0) {
                    try {
                        JSONObject response = new JSONObject(responseString);
                        loader.onLoadComplete(response);
                    } catch (JSONException e) {
                        Logger.log(e.getMessage(), e);
                    }
                }
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Records a sent card with a PUT to "users/me/sentcards", giving the card id, the birthday id
     * and the delivery channel. A tracker event is sent only on success. The invalidation event is
     * posted either way.
     */
    public static void saveFeedPost(final long cardId, final String birthdayId, final String delivery, final h_2 gaTracker) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = setupMapForSaveFeedPost(AppSettings.getInstance().getSocialProvider().getAccessToken(), cardId, birthdayId, delivery);
                HttpConnection conn = new HttpConnection(SERVER_URL + GRAPH_API_URL + SERVER_URL_SENT_CARDS, params);
                String responseString = conn.getResponse("PUT");

                String info;
                // Success means a non-empty reply with no "error" substring anywhere. For example,
                // {"id":1} passes, but any reply text that contains the word error fails.
                if (responseString != null && responseString.length() > 0 && responseString.indexOf("error") == -1) {
                    info = "Report feed successful";
                    d_2<c_2> event = new c_2();
                    event.b("&ec", "Choose a card");
                    event.b("&ea", "card_sent");
                    event.b("&el", delivery);
                    gaTracker.d(event.a());
                } else info = "Report feed fail";

                Logger.log(info);

                EventBus.getDefault().post(new DataInvalidatedEvent(800));
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Fetches the user's country code and blocks the calling thread until the reply arrives. It
     * returns null when there is no provider or token, because nothing is sent. It returns "" when
     * the reply is not JSON or lacks location.country. Otherwise it returns that country string.
     */
    public static String retrieveLocation() {
        String countryCode = null;
        if (AppSettings.getInstance().getSocialProvider() == null || AppSettings.getInstance().getSocialProvider().getAccessToken() == null)
            return countryCode;

        String serverApiUrl = SERVER_URL + GRAPH_API_URL;
        // Shares its parameter map with prepareBuyVip, so this GET also carries system=android and
        // item=vip.
        Map<String, String> params = setupMapForBuyAndLocation(AppSettings.getInstance().getSocialProvider().getAccessToken());
        HttpConnection conn = new HttpConnection(serverApiUrl + SERVER_URL_LOCATION, "GET", params);
        String responseString = conn.getResponse();

        countryCode = "";
        try {
            JSONObject response = new JSONObject(responseString);

            if (response.has("location") && response.getJSONObject("location").has("country"))
                countryCode = response.getJSONObject("location").getString("country");
        } catch (JSONException e) {
            Logger.log("Problem to confirm subscription", e);
        }

        return countryCode;
    }

    /**
     * Fetches a deep link from DEEPLINK_SERVER with no parameters or token.
     */
    public static void requestDeepLink(final ILoadListener loader) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                HttpConnection conn = new HttpConnection(DEEPLINK_SERVER);
                String responseString = conn.getResponse();

                try {
                    JSONObject response = new JSONObject(responseString);

                    // A reply without "data" reports null.
                    if (!response.has("data")) {
                        loader.onLoadComplete(null);
                        return;
                    }

                    String link = response.getJSONObject("data").getString("link");

                    try {
                        // A link equal to the text "null" ends the call without notifying the
                        // loader. Any exception is only logged, and the loader is then not called
                        // either.
                        if (link.equals("null")) return;
                        loader.onLoadComplete(Uri.parse(link));
                    } catch (Exception e) {
                        Logger.log("Invalid deeplink format got " + link, e);
                    }
                } catch (Exception e) {
                    Logger.log("Error parse deep link", e);
                }
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Requests native ads with no access token, giving only the device type and the locale's
     * language. The loader is called only for a non-empty, parsable reply.
     */
    public static void getNativeAds(final ILoadListener loader) {
        Thread t = new Thread(new Runnable() {

            public void run() {
                Map<String, String> params = setupMapForNativeAds();

                HttpConnection conn = new HttpConnection(SERVER_URL + GRAPH_API_URL + SERVER_URL_NATIVE_AD, "GET", params);
                String responseString = conn.getResponse();
                if (responseString != null && responseString.length() > 0) {
                    try {
                        JSONObject response = new JSONObject(responseString);
                        loader.onLoadComplete(response);
                    } catch (JSONException e) {
                        Logger.log(e.getMessage(), e);
                    }
                }
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Registers a pending purchase with a PUT to "users/me/payments", naming the item and its id.
     * The loader gets the parsed reply.
     */
    public static void preparePayment(final long cardId, final String item, final ILoadListener loader) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                Map<String, String> params = setupMapForPreparePayment(AppSettings.getInstance().getSocialProvider().getAccessToken(), item, cardId);
                HttpConnection conn = new HttpConnection(SERVER_URL + GRAPH_API_URL + SERVER_URL_SAVE_PAYMENT, params);
                String responseString = conn.getResponse("PUT");
                Logger.log("prepare payment response", responseString);
                if (responseString != null && responseString.length() > 0) {
                    try {
                        JSONObject response = new JSONObject(responseString);
                        loader.onLoadComplete(response);
                    } catch (JSONException e) {
                        Logger.log(e.getMessage(), e);
                    }
                }
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Opens a VIP purchase with a PUT to the payments endpoint. The loader is called only when the
     * reply has an "id". Other replies and parse failures end without a callback.
     */
    public static void prepareBuyVip(final ILoadListener loader) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                String serverApiUrl = SERVER_URL + GRAPH_API_URL;
                Map<String, String> params = setupMapForBuyAndLocation(AppSettings.getInstance().getSocialProvider().getAccessToken());
                HttpConnection conn = new HttpConnection(serverApiUrl + SERVER_URL_SAVE_PAYMENT, "PUT", params);
                String responseString = conn.getResponse();

                try {
                    JSONObject response = new JSONObject(responseString);
                    if (response.has("id")) {
                        loader.onLoadComplete(response);
                    }
                } catch (JSONException e) {
                    Logger.log("Problem to confirm subscription", e);
                }
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Asks the server to delete the account. The loader receives the string data[0].result. If
     * "data" is missing, the first element lacks "result", or the array is empty (a caught
     * JSONException), the loader is not called.
     */
    public static void removeAccount(final ILoadListener loader) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                String serverApiUrl = SERVER_URL + GRAPH_API_URL;
                Map<String, String> params = setupMapForDeleteAccount(AppSettings.getInstance().getSocialProvider().getAccessToken());
                HttpConnection conn = new HttpConnection(serverApiUrl + SERVER_URL_DELETE_ACCOUNT, "POST", params);
                String responseString = conn.getResponse();

                try {
                    JSONObject response = new JSONObject(responseString);
                    if (response.has("data")) {
                        JSONArray jsonObj = response.getJSONArray("data");
                        if (jsonObj.getJSONObject(0).has("result")) {
                            loader.onLoadComplete(jsonObj.getJSONObject(0).getString("result"));
                        }
                    }
                } catch (JSONException e) {
                    Logger.log("Problem to delete account", e);
                }
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Sends a store purchase and its signature with a POST to "users/me/payments/{id}". The
     * invalidation event is posted for any non-empty reply, before parsing, so it fires even when
     * the reply is not JSON. The loader may be null.
     */
    public static void savePayment(final String id, final String purchase, final String signature, final ILoadListener loader) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                String url = SERVER_URL + GRAPH_API_URL;
                Map<String, String> params = setupMapForSavePayment(AppSettings.getInstance().getSocialProvider().getAccessToken(), purchase, signature);
                Logger.log("");
                Logger.log("savePayment");
                Logger.log(url + SERVER_URL_SAVE_PAYMENT);
                Logger.log(params.keySet().toString());
                HttpConnection conn = new HttpConnection(url + SERVER_URL_SAVE_PAYMENT + "/" + id, params);
                String responseString = conn.getResponse("POST");
                Logger.log("save payment response", responseString);
                if (responseString != null && responseString.length() > 0) {
                    try {
                        EventBus.getDefault().post(new DataInvalidatedEvent(400));
                        JSONObject response = new JSONObject(responseString);
                        if (loader != null) loader.onLoadComplete(response);
                    } catch (JSONException e) {
                        Logger.log(e.getMessage(), e);
                    }
                }
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Saves the user's email on the server. If the reply has no "error" key, it also writes the
     * email to the local user row and to the in-memory user.
     */
    public static void saveEmail(final Context cont, final String email, final ILoadListener loader) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Starts as an empty object, so the loader is always called. It gets {} when the
                // request or the parse failed, and the server's reply otherwise, including error
                // replies.
                JSONObject response = new JSONObject();
                try {
                    String url = SERVER_URL + GRAPH_API_URL + SERVER_URL_ME;
                    Map<String, String> conParameters = setupMapForSaveEmail(AppSettings.getInstance().getSocialProvider().getAccessToken(), email);
                    HttpConnection conn = new HttpConnection(url, conParameters);
                    String responseString = conn.getResponse("POST");
                    response = new JSONObject(responseString);
                    if (!response.has("error")) {
                        ContentValues cv = new ContentValues();
                        cv.put("email", email);
                        // Posted before the local row is updated, so a listener that reloads at
                        // once may still read the old email.
                        EventBus.getDefault().post(new DataInvalidatedEvent(600));
                        String appId = AppSettings.getInstance().getUser().getAppId();
                        // The selection is built by concatenation, for example "_id=17", with no
                        // selection arguments.
                        cont.getContentResolver().update(DBContract.UserEntry.CONTENT_URI, cv, "_id=" + appId, null);
                        AppSettings.getInstance().getUser().setEmail(email);
                    }
                } catch (Exception e) {
                    Logger.log("Cannot create json in delete", e);
                }
                loader.onLoadComplete(response);
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Sends the provider's current token and the given long-term token to the Facebook values
     * endpoint. The reply is ignored.
     */
    public static void updateToken(final String accessToken) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                String url = SERVER_URL + GRAPH_API_URL;
                Map<String, String> params = setupMapForTokens(AppSettings.getInstance().getSocialProvider().getAccessToken(), accessToken);
                HttpConnection conn = new HttpConnection(url + SERVER_URL_UPDATE_FACEBOOK_VALUES, params);
                conn.getResponse("POST");
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Requests app settings with a GET that carries the locally stored settings value as "value"
     * and no token. The raw reply string, which may be null or empty, goes to the loader unparsed.
     */
    public static void requestAppSettings(final Context cnt, final ILoadListener loader) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                Map<String, String> params = new HashMap<>();
                String settingsAbValue = PreferencesHelper.getSettingsAbValue(cnt);

                Logger.debug("Settings value is " + settingsAbValue);
                params.put("value", settingsAbValue);

                String url = SERVER_URL + GRAPH_API_URL;
                HttpConnection conn = new HttpConnection(url + SERVER_URL_APP_SETTINGS, params);
                String responseString = conn.getResponse("GET");
                loader.onLoadComplete(responseString);
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Loads one card template by id with no token and fills a CardVO from the reply. A reply that
     * cannot be parsed reports null.
     */
    public static void retrieveTemplateCardById(final String id, final ILoadListener loader) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                String url = SERVER_URL + GRAPH_API_URL + SERVER_URL_TEMPLATE_CARD + id;
                HttpConnection conn = new HttpConnection(url, "GET");
                String responseString = conn.getResponse();

                try {
                    JSONObject response = new JSONObject(responseString);
                    CardVO vo = new CardVO();
                    vo.fillDataFromJson(response, id);
                    loader.onLoadComplete(vo);
                } catch (JSONException e) {
                    Logger.log("Problem to retrieve card by id", e);
                    loader.onLoadComplete(null);
                }
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Uploads a rendered card image with its title and template id. The bitmap is encoded as PNG,
     * where the quality argument does not apply. The bytes go to HttpConnection under the name
     * "card". Any exception is only logged, and the loader is then not called.
     */
    public static void uploadCard(final Bitmap scr, final String text, final String category, final ILoadListener loader) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    // The category argument is sent as card_tpl_id.
                    Map<String, String> conParameters = setupMapForUploadCard(AppSettings.getInstance().getSocialProvider().getAccessToken(), text, category);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    scr.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    String url = SERVER_URL + GRAPH_API_URL + SERVER_URL_CARDS;
                    HttpConnection conn = new HttpConnection(url, conParameters, bos.toByteArray(), "card");
                    String responseString = conn.getResponse("POST");

                    JSONObject response = new JSONObject(responseString);
                    loader.onLoadComplete(response);
                } catch (Exception e) {
                    Logger.log("Cannot upload file", e);
                }
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Parameters for the anonymous advertising-id login.
     */
    public static Map<String, String> setupMapForAuthUser(String advertisingIdentifier, String clientId) {
        HashMap<String, String> conParameters = new HashMap<>();
        conParameters.put("grant_type", "advertising");
        conParameters.put("advertising_identifier", advertisingIdentifier);
        conParameters.put("client_id", clientId);
        return conParameters;
    }

    /**
     * The first argument, named idToJoin, is sent under the access_token key. The Facebook token
     * goes under fb_access_token.
     */
    public static Map<String, String> setupMapForJoinAccounts(String idToJoin, String facebookAccessToken) {
        HashMap<String, String> conParameters = new HashMap<>();
        conParameters.put("access_token", idToJoin);
        conParameters.put("fb_access_token", facebookAccessToken);
        conParameters.put("type", "facebook");
        return conParameters;
    }

    /**
     * The same start date fills both originalPurchaseDate and purchaseDate.
     */
    public static Map<String, String> setupMapForApplySubscription(String subscriptionId, String accessToken, String startDate, String expirationDate) {
        HashMap<String, String> conParameters = new HashMap<>();
        conParameters.put("transactionId", subscriptionId);
        conParameters.put("access_token", accessToken);
        conParameters.put("originalPurchaseDate", startDate);
        conParameters.put("purchaseDate", startDate);
        conParameters.put("expirationDate", expirationDate);
        return conParameters;
    }

    public static Map<String, String> setupMapForTokens(String fbToken, String fbAppLargeToken) {
        HashMap<String, String> conParameters = new HashMap<>();
        conParameters.put("access_token", fbToken);
        conParameters.put("long_term_access_token", fbAppLargeToken);
        return conParameters;
    }

    /**
     * cardId is turned into its decimal string, for example 42 becomes "42".
     */
    public static Map<String, String> setupMapForSaveFeedPost(String accessToken, long cardId, String birtdayId, String delivery) {
        HashMap<String, String> conParameters = new HashMap<>();
        conParameters.put("card_id", cardId + "");
        conParameters.put("access_token", accessToken);
        conParameters.put("birthday_id", birtdayId);
        conParameters.put("delivery", delivery);

        return conParameters;
    }

    public static Map<String, String> setupMapForPostFeedback(String accessToken, String user_agent, String message) {
        HashMap<String, String> conParameters = new HashMap<>();
        conParameters.put("access_token", accessToken);
        conParameters.put("user-agent", user_agent);
        conParameters.put("message", message);
        return conParameters;
    }

    /**
     * Locale language, not region, is sent as country_code. For example, en_US sends "en".
     */
    public static Map<String, String> setupMapForNativeAds() {
        HashMap<String, String> conParameters = new HashMap<>();
        String deviceType = "android";
        conParameters.put("device_type", deviceType);

        String countryCode = Locale.getDefault().getLanguage();
        conParameters.put("country_code", countryCode);
        return conParameters;
    }

    public static Map<String, String> setupMapForUploadCard(String accessToken, String title, String tpl_id) {
        HashMap<String, String> conParameters = new HashMap<>();
        conParameters.put("access_token", accessToken);
        conParameters.put("title", title);
        conParameters.put("card_tpl_id", tpl_id);
        return conParameters;
    }

    public static Map<String, String> setupMapForSavePayment(String accessToken, String payment, String signature) {
        HashMap<String, String> conParameters = new HashMap<>();
        conParameters.put("access_token", accessToken);
        conParameters.put("payment", payment);
        conParameters.put("signature", signature);
        return conParameters;
    }

    public static Map<String, String> setupMapForSaveEmail(String accessToken, String email) {
        HashMap<String, String> conParameters = new HashMap<>();
        conParameters.put("access_token", accessToken);
        conParameters.put("email", email);
        return conParameters;
    }

    public static Map<String, String> setupMapForAuthUser(String accessToken, String loginType, String clientId) {
        HashMap<String, String> conParameters = new HashMap<>();
        conParameters.put("access_token", accessToken);
        conParameters.put("grant_type", loginType);
        conParameters.put("client_id", clientId);
        return conParameters;
    }

    /**
     * Turns a birthday into request parameters. It returns null when the name has no splitter. The
     * name is split at the first splitter, and one character after it is skipped, so the splitter
     * must be one character long. For example, "Ann Marie Lee" gives first_name "Ann" and
     * last_name "Marie Lee".
     */
    public static Map<String, String> formSendParams(BirthdayVO vo, String splitter, String accessToken) {
        Map<String, String> conParameters = new HashMap<>();
        conParameters.put("access_token", accessToken);

        String name = vo.getName();
        String firstName, lastName;
        int pos = name.indexOf(splitter);
        if (pos != -1) {
            firstName = name.substring(0, pos);
            lastName = name.substring(pos + 1, name.length());
        } else {
            return null;
        }

        conParameters.put("first_name", firstName);
        conParameters.put("last_name", lastName);
        conParameters.put("gender", vo.getGender());

        // A phone or email equal to the text "null" is treated as absent and not sent.
        if (vo.getPhone() != null && !vo.getPhone().equals("null"))
            conParameters.put("phone", vo.getPhone());

        if (vo.getEmail() != null && !vo.getEmail().equals("null"))
            conParameters.put("email", vo.getEmail());

        // Years below 1900 count as unknown: 4 becomes "0004" and any other such year becomes
        // "0000". Examples: year 1985, month 3, day 7 gives "1985-03-07", and year 0 gives
        // "0000-03-07".
        String year = (vo.getYear() < 1900) ? (vo.getYear() == 4) ? "0004" : "0000" : vo.getYear() + "";
        String formattedDate = getValidMonthOrDay(vo.getMonth()) + "-" + getValidMonthOrDay(vo.getDay());
        conParameters.put("birthday", year + "-" + formattedDate);
        conParameters.put("source", vo.getSource());
        conParameters.put("object_id", vo.getOriginId() + "");
        return conParameters;
    }

    /**
     * Pads 1 to 9 to two digits, for example 3 becomes "03". Zero stays "0", and 12 stays "12".
     */
    private static String getValidMonthOrDay(int datePart) {
        String validMonthOrDay = String.valueOf(datePart);
        if (validMonthOrDay.length() <= 0) return validMonthOrDay;
        if (!validMonthOrDay.equals("0") && Integer.valueOf(validMonthOrDay) < 10)
            validMonthOrDay = "0" + validMonthOrDay;
        return validMonthOrDay;
    }

    /**
     * Shared by retrieveLocation and prepareBuyVip, so both send item=vip and system=android.
     */
    public static Map<String, String> setupMapForBuyAndLocation(String accessToken) {
        HashMap<String, String> conParameters = new HashMap<>();
        conParameters.put("access_token", accessToken);
        conParameters.put("system", "android");
        conParameters.put("item", "vip");
        return conParameters;
    }

    public static Map<String, String> setupMapForDeleteAccount(String accessToken) {
        HashMap<String, String> conParameters = new HashMap<>();
        conParameters.put("access_token", accessToken);
        conParameters.put("system", "android");
        return conParameters;
    }

    /**
     * For item "card" the id is sent twice. For example, "card" with 42 gives cardId "42",
     * itemData "42" and item "card". Other items send only itemData.
     */
    public static Map<String, String> setupMapForPreparePayment(String accessToken, String item, Long itemData) {
        HashMap<String, String> conParameters = new HashMap<>();
        conParameters.put("access_token", accessToken);
        conParameters.put("system", "android");
        if (item.equals("card")) conParameters.put("cardId", itemData + "");
        conParameters.put("itemData", itemData + "");
        conParameters.put("item", item);
        return conParameters;
    }

    public static Map<String, String> setupMapForLogAction(String accessToken, String message, String appId) {
        HashMap<String, String> conParameters = new HashMap<>();
        conParameters.put("access_token", accessToken);
        conParameters.put("message", message);
        conParameters.put("user_id", appId);
        return conParameters;
    }

    public static Map<String, String> setupMapForRemovePayment(String accessToken, String subscriptionId) {
        HashMap<String, String> conParameters = new HashMap<>();
        conParameters.put("access_token", accessToken);
        conParameters.put("transactionId", subscriptionId);
        return conParameters;
    }

    /**
     * Builds one contact's parameters and also changes vo.date. After a successful parse it holds
     * the server-format date that was sent. A name without a space goes entirely into first_name,
     * and last_name is omitted. A null name sends both keys with null values.
     */
    public static HashMap<String,String> setupMapForSynchroniseContacts(String accessToken, SyncVO vo) {
        HashMap<String, String> conParameters = new HashMap<>();
        conParameters.put("access_token", accessToken);
        if (vo.name != null) {
            String firstName, lastName;
            int pos = vo.name.indexOf(" ");
            if (pos != -1) {
                firstName = vo.name.substring(0, pos);
                lastName = vo.name.substring(pos + 1, vo.name.length());

                conParameters.put("first_name", firstName);
                conParameters.put("last_name", lastName);
            } else conParameters.put("first_name", vo.name);
        } else {
            conParameters.put("first_name", null);
            conParameters.put("last_name", null);
        }
        conParameters.put("object_id", vo.id + "");
        if (vo.date != null) {
            try {
                String sdate = DateFormatterUtil.parseDate(vo.date, Locale.getDefault());
                conParameters.put("birthday", sdate);
                vo.date = sdate;
            } catch (Exception e) {
                Logger.log("Error parse string date " + vo.date + " to server date format", e);
            }
        } else {
            vo.date = null;
            conParameters.put("birthday", null);
        }
        conParameters.put("source", "android-contact");
        return conParameters;
    }

    /**
     * Sends all contacts in one batch and blocks the calling thread until the reply arrives. The
     * token comes from preferences, not from the social provider. For type "modify", each contact
     * is a POST to "birthdays/{appId}" that also carries its id. Any other type creates the
     * contact with a PUT. The loader gets the reply's "batch" array, or is not called on an empty
     * or unparsable reply.
     */
    public static void synchroniseContacts(final Context cont, final String type, final List<SyncVO> contacts, final ILoadListener loader) {
        String url = SERVER_URL + GRAPH_API_URL;
        IConnection conn = new HttpConnection(url);
        String mainToken = PreferencesHelper.getAccessToken(cont);
        for (SyncVO vo : contacts) {
            String requestUrl;
            String method;
            HashMap<String, String> conParameters = setupMapForSynchroniseContacts(mainToken, vo);
            if (type.equals("modify")) {
                requestUrl = SERVER_URL_BIRTHDAYS + "/" + vo.appId;
                conParameters.put("id", vo.appId);
                method = "POST";
            } else {
                requestUrl = SERVER_URL_BIRTHDAYS;
                method = "PUT";
            }
            conn.addBatchRequest(requestUrl, method, conParameters);
        }
        String responseString = conn.getResponse("POST");
        if (responseString != null && responseString.length() > 0) {
            try {
                JSONObject response = new JSONObject(responseString);
                JSONArray array = response.getJSONArray("batch");
                loader.onLoadComplete(array);
            } catch (JSONException e) {
                Logger.log(e.getMessage(), e);
            }
        }
    }

    /**
     * Queues a relative path with the listener for its reply, and returns this for chaining, for
     * example initBatch().addToBatch(a, l1).addToBatch(b, l2).sendBatch(ctx). It throws if
     * initBatch has not run.
     */
    public ServerCommunicator addToBatch(String relative, IFetchDataListener dataListener) {
        if (mBatch == null) throw new NullPointerException("Batch was not initialized");
        mBatch.put(relative, dataListener);
        return this;
    }

    /**
     * Returns the live map, not a copy, so changes made through it affect the next sendBatch.
     */
    public Map<String, IFetchDataListener> getBatch() {
        return mBatch;
    }

    /**
     * Replaces any earlier map, which drops paths queued before this call.
     */
    public ServerCommunicator initBatch() {
        mBatch = new HashMap<>();
        return this;
    }

    /**
     * Sends every queued path as a GET in one batch with the same parameters, then passes each
     * reply body to its listener in order. It returns true only when every body lacked "error". It
     * returns false for an empty reply, any "errorCode" text, a non-401 error body or a parse
     * failure. A 401 body clears the saved token, logs out of Facebook and throws.
     */
    public boolean sendBatch(Context context) throws FetchDataException, InvalidAccessTokenException {
        if (mBatch == null) throw new NullPointerException("Batch was not initialized");
        if (mBatch.size() == 0) throw new RuntimeException("Batch is empty");

        String url = SERVER_URL + GRAPH_API_URL;
        IConnection conn = new HttpConnection(url);
        Map<String, String> conParameters = new HashMap<>();
        ISocialProvider socialNetworkProvider = AppSettings.getInstance().getSocialProvider();
        // Without a provider, the batch goes out with no access_token at all.
        if (socialNetworkProvider != null)
            conParameters.put("access_token", socialNetworkProvider.getAccessToken());
        conParameters.put("platform", "android");

        ArrayList<IFetchDataListener> listeners = new ArrayList<>();
        Logger.log("url", url);
        // Listeners are added in the same iteration order as the queued requests, so
        // listeners.get(i) matches reply element i even though HashMap order is unspecified.
        for (Map.Entry<String, IFetchDataListener> i : mBatch.entrySet()) {
            Logger.log("i.getKey()", i.getKey());
            conn.addBatchRequest(i.getKey(), "GET", conParameters);
            listeners.add(i.getValue());
        }
        // The batch is emptied before sending, so it can be refilled at once. The queued entries
        // are lost if the request then fails.
        mBatch.clear();

        String response = conn.getResponse();
        Logger.debug(response);
        if (response != null && response.length() > 0) {
            // A plain substring test on the whole reply text: any "errorCode" anywhere fails the
            // batch before any listener runs.
            if (response.contains("errorCode")) {
                return false;
            } else {
                try {
                    JSONArray array = new JSONObject(response).getJSONArray("batch");

                    for (int i = 0; i < listeners.size(); i++) {
                        IFetchDataListener listener = listeners.get(i);
                        // If the reply array is shorter than the listener list, get throws a
                        // JSONException and the method returns false.
                        JSONObject respos = (JSONObject) array.get(i);
                        if (respos.getJSONObject("body").has("error")) {
                            JSONObject errorObj = respos.getJSONObject("body").getJSONObject("error");

                            if (errorObj.has("code") && errorObj.getInt("code") == PLATFORM_ERROR_CODE_UNAUTHORIZED) {
                                Log.d("bDayLog", "PLATFORM_ERROR_CODE_UNAUTHORIZED");
                                PreferencesHelper.saveAccessToken(context, null);
                                LoginManager.getInstance().logOut();
                                // Listeners earlier in the list have already been called by the
                                // time this throws or returns false, so a failing batch may be
                                // partly delivered.
                                throw new InvalidAccessTokenException("The platform returned the 401-Unauthorized error");
                            }

                            return false;
                        }
                        listener.onLoadComplete(respos.getJSONObject("body"));
                    }
                } catch (JSONException e) {
                    Logger.log(e.getMessage(), e);
                    return false;
                }
            }
        } else {
            // An empty or null reply returns false, since no listener was called.
            return false;
        }
        return true;
    }
}
