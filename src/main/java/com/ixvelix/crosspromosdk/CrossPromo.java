package com.ixvelix.crosspromosdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only SDK facade. Configuration and listeners are process-wide statics, so initialize
 * should run before any request is built; until then requests use PRODUCTION and an empty package.
 */
public final class CrossPromo {

    private static final String LOG_TAG = "CrossPromo";
    private static final String API_VER = "1.4";
    private final static String EP_DEVELOPMENT =
        "http://localhost:8765/crosspromo/stage/api";

    private final static String EP_PRODUCTION =
        "http://localhost:8765/crosspromo/api";

    /**
     * The API url
     */
     private static Environment env = Environment.PRODUCTION;
    /**
     * True if verbose logging is enabled
     */
    private static boolean isVerbose = false;
    /**
     * The applications package
     */
    private static String appPackage = "";
    /**
     * A collection of registered onChange listeners
     */
    private static ArrayList<IOnCrossPromoStateChangeListener> stateChangeListeners =
            new ArrayList<IOnCrossPromoStateChangeListener>();
    /**
     * The precalculated osVersion to use in the api requests
     */
    private static String osVersion;

    public enum Environment { PRODUCTION, DEVELOPMENT };

    /**
     * Register a onChange Listener
     * @param listener The listener to receive changes
     */
    public static void addOnCrossPromoStateChangeListener(IOnCrossPromoStateChangeListener listener) {
        stateChangeListeners.add(listener);
    }

    /**
     * Get the baseURL for all API requests
     * @param endPoint the endPoint of the request excluding the base
     * @return the full APIUrl
     */
    private static String getBaseURL(String endPoint) {
        // Anything other than DEVELOPMENT, including a null env passed to initialize, resolves to
        // the production base.
        String baseUrl = env == Environment.DEVELOPMENT ?
            EP_DEVELOPMENT :
            EP_PRODUCTION;

        return baseUrl + endPoint;
    }

    /**
     * Retrieve the common API parameters (Used in all requests)
     * @param context Usually an Activity or a Service
     * @return A set of common parameters
     */
    private static HashMap<String, String> getCommonParams(Context context) {
        // Every request starts from a fresh map, so callers may add their own keys without
        // affecting other requests.
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("tz-offset", String.valueOf(getTimezoneOffset()));
        params.put("v", API_VER);
        params.put("os", "android");
        params.put("os-min-version", getOsVersion() + "");
        // Stays empty until initialize supplies the package, and the server gets "" in that case.
        params.put("package", appPackage);
        params.put("device-id", getDeviceId(context));

        return params;
    }

    /**
     * Retrieve the devices ANDROID_ID
     * @param context Activity or Service
     * @return The ANDROID_ID
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Get the FetchURL (for use in requests)
     * @return The FetchURL
     */
    private static String getFetchURL() {
         return getBaseURL("/cross-promo/read");
    }

    /**
     * Get the Operating System's version
     * @return The operating system's version
     */
    private static String getOsVersion() {
        // The formatted version is computed once and cached for the life of the process.
        if( osVersion == null ) {
            int major = 0, minor = 0, release = 0;
            // RELEASE strings with more than three dot-separated parts fall through the switch and
            // leave all parts at 0, giving "00000".
            String versions[] = Build.VERSION.RELEASE.split("\\.");
            try {
                // Parts are parsed from the least significant one, so a failure leaves the rest at 0
                switch( versions.length ) {
                    case 1:
                        major = Integer.parseInt(versions[0]);
                    break;
                    case 2:
                        minor = Integer.parseInt(versions[1]);
                        major = Integer.parseInt(versions[0]);
                    break;
                    case 3:
                        release = Integer.parseInt(versions[2]);
                        minor = Integer.parseInt(versions[1]);
                        major = Integer.parseInt(versions[0]);
                    break;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                // Any non-numeric part (for example "8.1-beta" or a codename) forces major to 5,
                // but minor and release keep whatever was parsed before the failure.
                major = 5;
            }

            // Packs the parts as major, then two digits each for minor and release, so "7.1.2"
            // becomes "70102" and "10" becomes "100000". Locale.US keeps the digits ASCII whatever
            // the device locale.
            osVersion = String.format(Locale.US, "%d%02d%02d", major, minor, release);
        }

        return osVersion;
    }

    /**
     * Get the PersistMetaData API Endpoint
     * @return The URL to Post PersistMetaData to
     */
    private static String getPersistMetadataURL() {
        return getBaseURL("/cross-promo/persist-metadata");
    }

    /**
     * Get the Reset API Endpoint
     * @return The URL to Post Reset data to
     */
    private static String getResetURL() {
         return getBaseURL("/cross-promo/reset");
    }

    /**
     * Get the Retention API Endpoint
     * @return The URL to Post Retention data to
     */
    private static String getRetentionURL() {
         return getBaseURL("/retention");
    }

    /**
     * Get the offset to use for a timezone
     * @return The offset
     */
    private static long getTimezoneOffset() {
        long offset = 0;
        // Raw offset is in milliseconds and excludes daylight saving, which is added below as a
        // fixed hour.
        offset = TimeZone.getDefault().getRawOffset();
        if( TimeZone.getDefault().inDaylightTime(new Date()) ) {
            // Adds exactly one hour while the default zone is in daylight time, whatever that
            // zone's actual DST shift is.
            offset += 3600000;
        }

        // Sent in seconds: UTC+2 with DST in effect gives (7200000 + 3600000) / 1000 = 10800.
        offset = offset / 1000;

        return offset;
    }

    /**
     * Get the TrackURL (for use in requests)
     * @return The TrackURL
     */
    private static String getTrackURL() {
         return getBaseURL("/cross-promo/write");
    }

    /**
     * Initialize the SDK
     * @param env The environment configuration
     * @param exclude This apps package -  used to exclude this app from any returned
     * @param isVerbose Enable logging
     */

    public static void initialize(Environment env, String exclude, boolean isVerbose) {
        // Only the environment, the logging flag and the package are stored; the cached OS version
        // is not recomputed here.
        CrossPromo.env = env;
        CrossPromo.isVerbose = isVerbose;
        CrossPromo.appPackage = exclude;

        if( isVerbose() ) {
            Log.v(LOG_TAG, "initialize");
            Log.v(LOG_TAG, "env: " + env);
            Log.v(LOG_TAG, "api url: " + getFetchURL());
            Log.v(LOG_TAG, "api version: " + API_VER);
            Log.v(LOG_TAG, "exclude package: " + exclude);
        }
    }

    /**
     * True if verbose logging is enabled
     * @return True if verbose logging is enabled
     */
    private static boolean isVerbose() {
        return isVerbose;
    }

    /**
     * Track and launch a target app
     * @param item The target to launch
     * @param context The Activity to launch it from
     */
    public static void launchTargetApp(final Context context, final CrossPromoItem item) {
        if( item != null ) {
            // A Handler created without a Looper binds to the calling thread, so this must be
            // called from a thread that has one, usually the main thread.
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    // The visit is tracked before the launch attempt, so it is sent even if no
                    // activity can be started afterwards.
                    trackVisit(context, item.getPackage());

                    PackageManager pm = context.getPackageManager();
                    Intent intent = pm.getLaunchIntentForPackage(item.getPackage());
                    // An installed app is opened directly; otherwise the store app is tried, and
                    // then the browser URL.
                    if( intent != null ) {
                        context.startActivity(intent);
                    } else {
                        try {
                            context.startActivity(
                                new Intent(Intent.ACTION_VIEW, item.getMarketURL())
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        } catch (ActivityNotFoundException e) {
                            // This second start is not guarded, so an ActivityNotFoundException
                            // here propagates out of the Runnable.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, item.getWebURL())
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        }
                    }
                }
            };
            // The launch runs 500 ms after the call, on the Handler's thread.
            handler.postDelayed(r, 500);
        }
    }

    /**
     * Send an onChange event to all registered IOnCrossPromoStateChangeListeners
     * @param items The data found
     * @param masterBadge The master badge count
     */
    private static void notifyAllOnCrossPromoStateChangeListeners(ArrayList<CrossPromoItem> items, int masterBadge) {
        // Iterates the live list, so a listener that adds or removes listeners during onChange
        // causes a ConcurrentModificationException.
        for( IOnCrossPromoStateChangeListener l : stateChangeListeners ) {
            l.onChange(items, masterBadge);
        }
    }

    /**
     * Persist metadata
     * @param context Activity or Service
     * @param key The name of the metadata key
     * @param value The value of the metadata
     */
    public static void persistMetadata(Context context, String key, String value) {
        HashMap<String, String> params = getCommonParams(context);

        params.put("name", key);
        params.put("value", value);

        Request request = new Request(getPersistMetadataURL(), params, Request.HttpMethod.POST);

        new RetentionTask().execute( request );
    }

    /**
     * Removes all registered listeners.
     */
    public static void removeAllOnCrossPromoStateChangeListeners() {
        // Replaces the list rather than clearing it; any iteration already running keeps the old
        // list.
        stateChangeListeners = new ArrayList<IOnCrossPromoStateChangeListener>();
    }

    /**
     * Removes the given IOnCrossPromoStateChangeListener from the collection of listeners.
     * @param listener The listener to remove.
     */
    public static void removeOnCrossPromoStateChangeListener(IOnCrossPromoStateChangeListener listener) {
        // Removes only the first equal entry, so a listener added twice stays registered once.
        stateChangeListeners.remove(listener);
    }

    /**
     * Request the latest array of Target items
     * @param context Activity or Service
     */
    public static void requestData(Context context) {
        HashMap<String, String> params = getCommonParams(context);

        Request request = new Request(getFetchURL(), params);

        new CrossPromoTask().execute(request);
    }

    /**
     * Reset a device (not available in production)
     * @param context The Activity or Service
     */
    public static void resetDevice(Context context) {

        // Reset is a no-op in PRODUCTION; the response still goes to the state-change listeners
        // through CrossPromoTask.
        if( Environment.PRODUCTION != env ) {
            HashMap<String, String> params = getCommonParams(context);

            Request request = new Request(getResetURL(), params, Request.HttpMethod.POST);

            new CrossPromoTask().execute( request );
        }
    }

    /**
     * Assign an IOnCrossPromoStateChangeListener to the SDK and removes any current assigned
     * IOnCrossPromoStateChangeListeners. If you do not want the current listeners to be removed,
     * use addOnCrossPromoStateChangeListener.
     * @param listener The IOnCrossPromoStateChangeListener to assign.
     */
    public static void setOnCrossPromoStateChangeListener(IOnCrossPromoStateChangeListener listener) {
        removeAllOnCrossPromoStateChangeListeners();
        stateChangeListeners.add(listener);
    }

    /**
     * Track retention, including the stored campaign if there is one
     * @param context Activity or Service
     */
    public static void trackRetention(Context context) {
        HashMap<String, String> params = getCommonParams(context);

        RetentionHelper retentionHelper = new RetentionHelper(context);
        // The campaign comes from what ReferrerReceiver stored; with none stored the request goes
        // out without the key.
        String campaign = retentionHelper.getCampaign();
        if( campaign != null) {
            params.put("campaign", campaign);
        }
        Request request = new Request(getRetentionURL(), params, Request.HttpMethod.POST);

        new RetentionTask().execute(request);
    }

    /**
     * Track a visit to a target app
     * @param context The activity or service
     * @param targetPackage The target package to track
     */
    public static void trackVisit(Context context, String targetPackage) {
        HashMap<String, String> params = getCommonParams(context);

         params.put("target-package", targetPackage);

         Request request = new Request(getTrackURL(), params, Request.HttpMethod.POST);

         // Uses CrossPromoTask, so the server's reply to a tracked visit also fires onChange on
         // every listener.
         new CrossPromoTask().execute( request );
    }

    /**
     * RetentionTask drives all async track calls
     */
    public static class RetentionTask extends AsyncTask<Request, Integer, Boolean> {

        private RetentionTask() {}

        /*  *******************************************************
         *  Override Methods
         * **/

        @Override
        public Boolean doInBackground(Request... requests) {

            // Get the request (they all come in as a list, but at the moment this driver only supports a single request
            Request request =  requests[0];

            // Default our success to false
            boolean success = false;
            try {

                if( isVerbose() ) {// Log the request
                    Log.v(LOG_TAG, "Request: " + request.getMethod() + ": " +
                        request.getUrl() + ":" + request.getParams());
                }

                HttpConnection httpConnection;
                // Create a connection object
                if( request.getMethod() == Request.HttpMethod.POST ) {
                    String data = HttpConnection.encode(HttpConnection.buildQuery(request.getUrl(), request.getParams()));
                    httpConnection = new HttpConnection(data, "POST");
                } else {
                    String data = HttpConnection.encode(HttpConnection.buildQuery(request.getUrl(), request.getParams()));
                    httpConnection = new HttpConnection(data, "GET");
                }
                httpConnection.getConnection().setRequestProperty("Accept-Encoding", "identity");

                // Read in the response
                String response = httpConnection.read();

                if( isVerbose() ) {// Log the response
                    Log.v(LOG_TAG, "Response: " + response);
                }

                // Convert the response
                JSONObject obj = new JSONObject(response);
                // Any reply that parses as JSON and has a "success" key counts as success,
                // whatever its value.
                if( obj.has("success") ) { // We do not really care about the result, so we are just using the JSON as a validator.
                    success = true;
                }


            } catch(Exception e) {
                Log.w(LOG_TAG, "Exception: " + e.getMessage());
            }

            return success;
        }

        @Override
        public void onPostExecute(Boolean result) {}

        @Override
        public void onProgressUpdate(Integer... progress) {}
    }

    /**
     * CrossPromoTask drives all syncing with the web service
     */
    public static class CrossPromoTask extends AsyncTask<Request, Integer, Response> {

        private CrossPromoTask() {}

        /*  *******************************************************
         *  Override Methods
         * **/

        @Override
        public Response doInBackground(Request... requests) {

            // Get the request (they all come in as a list, but at the moment this driver only supports a single request
            Request request =  requests[0];
            Response r = new Response();
            ArrayList<CrossPromoItem> items = new ArrayList<CrossPromoItem>();
            int masterBadge = 0;
            try {

                if( isVerbose() ) {// Log the request
                    Log.v(LOG_TAG, "Request: " + request.getMethod() + ": " +
                        request.getUrl() + ":" + request.getParams());
                }

                HttpConnection httpConnection;
                // Create a connection object
                if( request.getMethod() == Request.HttpMethod.POST ) {
                    String data = HttpConnection.encode(HttpConnection.buildQuery(request.getUrl(), request.getParams()));
                    httpConnection = new HttpConnection(data, "POST");
                } else {
                    String data = HttpConnection.encode(HttpConnection.buildQuery(request.getUrl(), request.getParams()));
                    httpConnection = new HttpConnection(data, "GET");
                }
                httpConnection.getConnection().setRequestProperty("Accept-Encoding", "identity");

                // Read in the response
                String response = httpConnection.read();

                if( isVerbose() ) {// Log the response
                    Log.v(LOG_TAG, "Response: " + response);
                }

                // Convert the response
                JSONObject obj = new JSONObject(response);
                // A reply missing "success" or "data" yields an empty list and a badge of 0, and
                // listeners are still notified.
                if( obj.has("success") && obj.has("data")) {
                    JSONObject data = obj.getJSONObject("data");
                    JSONArray jItems = data.getJSONArray("items");
                    for( int i = 0; i < jItems.length(); i++ ) {
                        JSONObject child = jItems.getJSONObject(i);

                        // A missing field in any element throws and abandons the rest of the loop;
                        // items added before it are still delivered, but masterBadge stays 0.
                        CrossPromoItem item = new CrossPromoItem(
                            child.getString("name"),
                            child.getString("teaser"),
                            Uri.parse(child.getString("iconUrl")),
                            child.getString("package"),
                            child.getInt("badge")
                        );
                        items.add(item);
                    }
                    masterBadge = data.getInt("masterBadge");
                }
            } catch(Exception e) {
                Log.w(LOG_TAG, "Exception: " + e.getMessage());
            }

            // Always sets a non-null list, so onPostExecute never passes null items to listeners.
            r.setItems(items);
            r.setMasterBadge(masterBadge);
            return r;
            }


        @Override
        public void onPostExecute(Response response) {
            notifyAllOnCrossPromoStateChangeListeners(
                response.getItems(),
                response.getMasterBadge()
            );
        }

        @Override
        public void onProgressUpdate(Integer... progress) {

        }
    }
}
