/*
 * Reacts to the daily alarm by posting at most one notification, with today's friend and holiday
 * names joined by commas, or else the first celebrity when celebrities are enabled. It loads data
 * first when none is in memory and puts the chosen event's details as extras on the LaunchActivity
 * intent.
 */
package com.ixvelix.bday.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.LaunchActivity;
import com.ixvelix.bday.data.DataInitializer;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.exceptions.DataInitializationException;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.CelebrityVO;

import java.util.List;

/**
 * Daily alarm set by Utils.initNotificationsTimer: tells about today's birthdays and holidays, or,
 * when there are none, today's celebrity birthday. A tap opens LaunchActivity, which goes to the
 * friend's cards when a single event is named.
 */
public class LaunchNotificationReceiver extends BroadcastReceiver {
    private static final int NOTIFICATION_ID = 1986;

    @Override
    public void onReceive(Context context, Intent intent) {
        // With notifications off, nothing is read or shown.
        if (!PreferencesHelper.isNotificationsEnabled(context)) {
            return;
        }
        // The alarm can fire with no activity started, so today's events are read from the
        // database first.
        if (!FriendsListManager.getInstance().isAnyHolidayExists()) {
            // Having holidays in memory is taken as the sign that data is loaded, so with no
            // holidays data is loaded on every alarm.
            try {
                DataInitializer.initializeData(context, DataInitializer.getNotificationDataTypes());
            } catch (DataInitializationException e) {
                Logger.log("LaunchNotificationReceiver DataInitializationException", e);
                // If loading fails, no notification is posted.
                return;
            }
        }

        Intent launch = new Intent(context, LaunchActivity.class);
        launch.putExtra("is_from_notification", "somefile");
        String text;
        List<BirthdayVO> events = FriendsListManager.getInstance().getTodayEvents();
        List<CelebrityVO> celebrities = FriendsListManager.getInstance().getTodayCelebrities();
        if (!events.isEmpty()) {
            StringBuilder names = new StringBuilder();
            for (BirthdayVO event : events) {
                // The separator goes only between names, giving "A, B".
                names.append(names.length() > 0 ? ", " : "").append(event.getName());
            }
            text = context.getString(R.string.notification_today_events, names);
            // One event opens its cards; several open the timeline.
            if (events.size() == 1) {
                // Origin id and name, in the order that findEventByIdOrName takes them.
                launch.putExtra("friend", events.get(0).getOriginId());
                launch.putExtra("name", events.get(0).getName());
            }
        } else if (!celebrities.isEmpty() && PreferencesHelper.isCelebritiesEnabled(context)) {
            // Only the first celebrity is named, even when several share today.
            text = context.getString(R.string.notification_celebrity_birthday, celebrities.get(0).getName());
            launch.putExtra("celebrity", true);
        } else {
            // With no event and no celebrity, nothing is posted.
            return;
        }
        sendNotification(context, launch, text);
    }

    private void sendNotification(Context context, Intent launch, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Its own request code, so the trends notification (code 0) does not replace these extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, launch,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // With FLAG_UPDATE_CURRENT above, the same pending intent gets today's extras; auto-cancel
        // removes the notification when tapped.
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_ic_notify)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        // One id: today's reminder replaces yesterday's.
        manager.notify(NOTIFICATION_ID, notification);
    }
}
