/*
 * Checks for a new trending card set and posts a notification about it. onReceive runs on any
 * broadcast: other actions fetch at once when online and otherwise mark today as a pending day;
 * connectivity or Wi-Fi state changes fetch only when that mark equals the current day. fetchData
 * sets the shared server settings and runs FetchTrendsDataAsyncTask. Its callback reads the trend
 * from CategoriesManager, skips one already announced, and attaches the first card through
 * applyCardsToTrends. Only then does it save the trend id and build the notification.
 */
package com.ixvelix.bday.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.BdayApplication;
import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.LaunchActivity;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.data.FetchTrendsDataAsyncTask;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.TrendingVO;

import analytics.EventBuilder;
import analytics.HitBuilder;
import analytics.Tracker;

import java.util.Calendar;

public class LaunchTrendsNotificationReceiver extends BroadcastReceiver {
    /**
     * The message is the localized prefix string followed directly by the trend name, with no
     * separator added here.
     */
    private void sendTrendNotification(TrendingVO data, Context context) {
        StringBuilder msgBuilder = new StringBuilder();
        msgBuilder.append(context.getString(R.string.new_trend) + data.getName());
        sendNotification(msgBuilder, context);
    }

    /**
     * Sends one analytics event with category and action set under the "&ec" and "&ea" keys,
     * through the tracker held by the application object.
     */
    private void sendAnalytics(Context context, String category, String action) {
        BdayApplication application = (BdayApplication) context.getApplicationContext();
        Tracker t = application.getTracker();
        HitBuilder<EventBuilder> builder = new EventBuilder();
        builder.set("&ec", category);
        builder.set("&ea", action);
        t.send(builder.build());
    }

    /**
     * Tapping opens LaunchActivity and dismissing starts UpdateApplicationService, both with the
     * same two extras. Each notification also vibrates the device for 500 ms.
     */
    private void sendNotification(StringBuilder msg, Context context) {
        Intent intent = new Intent(context, LaunchActivity.class);
        intent.putExtra("is_from_notification", "somefile");
        intent.putExtra("trends", true);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // whose extras are overwritten. FLAG_IMMUTABLE is required on recent Android versions when
        // no mutability flag is given.
        PendingIntent pintIn = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(R.drawable.ic_stat_ic_notify);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        String txt = msg.toString();
        String smallTxt = msg.toString();
        // The collapsed line is cut to 30 characters plus "...": a 45-character message shows as
        // 33 characters. The BigTextStyle below keeps the full text for the expanded view.
        if (smallTxt.length() > 30)
            smallTxt = smallTxt.substring(0, 30) + "...";
        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setContentText(smallTxt);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(txt).setBigContentTitle(context.getString(R.string.app_name)));

        builder.setContentIntent(pintIn);
        Intent deleteIntent = new Intent(context, UpdateApplicationService.class);
        deleteIntent.putExtra("is_from_notification", "somefile");
        deleteIntent.putExtra("trends", true);
        builder.setDeleteIntent(PendingIntent.getService(context, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        Notification nt = builder.build();
        // Auto-cancel removes the notification from the shade once it is tapped.
        nt.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager nff = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is a random value from 1 to 10000, for example 0.12345 gives floor(1234.5) + 1 =
        // 1235. A later trend notification normally gets a different id, so it does not replace an
        // earlier one.
        nff.notify((int) Math.floor(Math.random() * 10000) + 1, nt);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(500);
    }

    private void fetchData(final Context context) {
        // These static settings are filled from string resources before the task starts, so the
        // task sees them set.
        AppSettings.IS_PRODUCTION = context.getString(R.string.is_production).equals("true");
        ServerCommunicator.SERVER_URL = context.getString(R.string.server_url);
        ServerCommunicator.WEB_APP_URL = context.getString(R.string.web_app_url);
        ServerCommunicator.DEEPLINK_SERVER = context.getString(R.string.deep_link_server);
        ServerCommunicator.FB_APP_LINK_URL = context.getString(R.string.fb_app_links);
        AppSettings.NAMESPACE = context.getString(R.string.namespace);
        new FetchTrendsDataAsyncTask(context, new ILoadListener() {
            @Override
            public void onLoadComplete(Object data) {
                // A result of 1 is the only one that leads on to the duplicate check and the
                // notification.
                if (Integer.valueOf(data.toString())==1) {
                    TrendingVO vo = CategoriesManager.getInstance().getTrending();
                    if (vo != null) {
                        int originId = vo.getId();
                        // Ends here when the trend id matches the last announced one, so the same
                        // trend is never notified twice.
                        if (originId == PreferencesHelper.getLastTrending(context))
                            return;
                    }
                    // The id is saved only after a card was attached, so a trend whose card is not
                    // yet found can be tried again on a later broadcast.
                    if (applyCardsToTrends()) {
                        PreferencesHelper.saveLastTrending(context, vo.getId());
                        sendTrendNotification(vo,context);
                    }
                }
            }
        }).execute();
    }

    /**
     * Returns true only when a trend exists, has at least one card id, and the first id resolves
     * to a card. That card is then added to the trend. No trend, an empty id array or an unknown
     * card gives false.
     */
    private boolean applyCardsToTrends() {
        TrendingVO trending = CategoriesManager.getInstance().getTrending();
        if (trending != null && trending.getCardIds().length > 0) {
            long cardVO = trending.getCardIds()[0];
            CardVO card = CategoriesManager.getInstance().getCardById(cardVO);
            if (card != null)
                trending.addCard(card);
            else {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isNotification = PreferencesHelper.isNotificationsEnabled(context);
        if (!isNotification)
            return;
        String action = intent.getAction();
        // For example, offline on day 120 stores 120. A connectivity change later on day 120 with
        // a connection then fetches. On day 121 the stored 120 no longer matches and nothing
        // happens.
        if (!(action != null && (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)))) {
            if (Utils.isConnectionExist(context) == false) {
                PreferencesHelper.savePossibleTrendingDay(context, Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
                return;
            }
            fetchData(context);
        } else {
            long day = PreferencesHelper.getPossibleTrendingDay(context);
            if (day == Calendar.getInstance().get(Calendar.DAY_OF_YEAR) && Utils.isConnectionExist(context)) {
                // Resetting to -1 before fetching stops later connectivity broadcasts on the same
                // day from fetching again.
                PreferencesHelper.savePossibleTrendingDay(context, -1);
                fetchData(context);
            }
        }
    }
}
