/*
 * Tests the home-screen widgets, the birthday and trend notifications, and the service that runs
 * after an app update, all under Robolectric. storeFriend writes birthday rows through the content
 * provider with dates relative to today. coldProcess adds a distant holiday and empties
 * FriendsListManager's in-memory lists, so widgets and receivers have to load from the database.
 * Each test then creates a widget, fires an alarm or sends a broadcast, and inspects the rendered
 * views, posted notifications, started activities or services, or database rows. Tests that need
 * server data or a token first call launchAndStart.
 */
package com.ixvelix.bday.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import com.ixvelix.bday.data.InitializeDataAsyncTask;
import com.ixvelix.bday.services.ViewFlipperWidgetService;
import org.robolectric.RuntimeEnvironment;
import com.ixvelix.bday.AppTest;
import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.LaunchActivity;
import com.ixvelix.bday.data.DBContract;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.services.LaunchNotificationReceiver;
import com.ixvelix.bday.services.LaunchTrendsNotificationReceiver;
import com.ixvelix.bday.services.UpdateApplicationReceiver;
import com.ixvelix.bday.services.UpdateApplicationService;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.BirthdayVO;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Calendar;
import java.util.Locale;
import de.greenrobot.event.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Home-screen widgets, the daily birthday and trends notifications and the background update service. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsAndNotificationsTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Adds days to today and formats the date as yyyy-MM-dd; Calendar months start at 0, hence the
     * +1, and Locale.US keeps ASCII digits. A day past the end of the year rolls over into the
     * next year.
     */
    private static String date(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        return String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** A birthday row as the data load stores it (year unknown), days from today. */
    private void storeFriend(String id, String first, String last, int days, long objectId) {
        // Year "0000" marks an unknown year, the form the data load stores.
        storeFriend(id, first, last, "0000", days, objectId);
    }

    private void storeFriend(String id, String first, String last, String year, int days, long objectId) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("first_name", first);
        v.put("last_name", last);
        v.put("gender", "male");
        // substring(4) keeps only "-MM-dd", so the given year replaces this year: "1990" plus
        // "-03-03" gives "1990-03-03".
        v.put("birthday", year + date(days).substring(4));
        v.put("source", "manual");
        // The column holds the id as text, so the long becomes a string.
        v.put("object_id", String.valueOf(objectId));
        app.getContentResolver().insert(DBContract.BirthdayEntry.CONTENT_URI, v);
    }

    /** The widget and alarm receivers run in a process of their own, with nothing in memory yet; the DB holds a holiday far off. */
    private void coldProcess() {
        ContentValues h = new ContentValues();
        h.put("_id", 1);
        h.put("name", "Far Holiday");
        // The holiday lies 100 days ahead, further away than any friend stored in these tests, so
        // it is never the nearest event.
        h.put("start", date(100) + " 00:00:00");
        h.put("end", date(100) + " 00:00:00");
        for (String k : new String[] {"copy", "img", "img_icon"}) h.put(k, "x");
        for (String k : new String[] {"bg_color", "txt_color", "icon_bg_color", "outline_color"}) h.put(k, "C62828");
        app.getContentResolver().insert(DBContract.HolidayEntry.CONTENT_URI, h);
        // Empty lists stand for a process with nothing loaded, which forces the database read
        // under test.
        FriendsListManager.getInstance().setHolidays(new ArrayList<>());
        FriendsListManager.getInstance().setSortedFriends(new ArrayList<>());
    }

    @Test
    public void widgetUpdateShowsTheNearestFriendWithItsDaysLeft() throws Exception {
        storeFriend("w1", "Wanda", "Near", 1, 501);
        storeFriend("w2", "Walter", "Far", 5, 502);
        coldProcess();

        // Creating the widget triggers the provider's update, and that update draws the view
        // checked below.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(BirthdayWidget4x1.class, R.layout.layout_container_widget_4x1);
        settle(500);

        String shown = texts(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id));
        // Wanda is 1 day away and Walter 5; the 4x1 widget shows only the nearest, using the
        // singular "day".
        assertTrue(shown, shown.contains("[Wanda Near][Birthday in 1 day]"));
        assertTrue(shown, !shown.contains("Walter"));
    }

    @Test
    public void aWidgetUpdateKeepsTheFriendsBirthYearSoTheNextUpdateStillShowsTheAge() throws Exception {
        storeFriend("y1", "Yara", "Born", "1990", 2, 503);
        coldProcess();
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(BirthdayWidget4x1.class, R.layout.layout_container_widget_4x1);
        settle(200);

        // The first update must keep the stored year 1990 in memory rather than the unknown-year
        // form.
        assertEquals(1990, FriendsListManager.getInstance().findEventByIdOrName(503, null).getYear());
        // The update each launch sends draws the widget again from the app's friends.
        Utils.updateAllWidgets(app);
        settle(200);
        // The expected age is this year minus 1990, and the will_turn plural is chosen by that
        // same number.
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;
        String shown = texts(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id));
        assertTrue(shown, shown.contains("[Yara Born][" + app.getResources().getQuantityString(R.plurals.will_turn, age, age) + "]"));
    }

    @Test
    public void birthdayAlarmOnAFriendsBirthdayPostsANotificationThatOpensThatFriend() throws Exception {
        storeFriend("n1", "Nora", "Today", 0, 601);
        coldProcess();
        Utils.initNotificationsTimer(app, PreferencesHelper.getNotifyHour(app), PreferencesHelper.getNotifyMinute(app));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // Picks the scheduled alarm whose PendingIntent targets LaunchNotificationReceiver; if
        // several match, the last one wins.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            if (LaunchNotificationReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) alarm = a;
        assertNotNull(alarm);
        // Sending the PendingIntent directly fires the alarm without moving the clock.
        alarm.operation.send();
        settle(500);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Today: Nora Today. Send a card!", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), tap.getComponent().getClassName());
        assertNotNull(tap.getStringExtra("is_from_notification"));
        // The tap's "friend" and "name" extras must resolve back to the friend stored with object
        // id 601.
        assertEquals(601, FriendsListManager.getInstance().findEventByIdOrName(tap.getLongExtra("friend", -1), tap.getStringExtra("name")).getOriginId());
    }

    @Test
    public void aNewTrendFromTheServerIsNotifiedOnce() throws Exception {
        launchAndStart();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears notifications posted during launch, so the count below covers only the trend
        // broadcasts.
        nm.cancelAll();

        app.sendBroadcast(new Intent(app, LaunchTrendsNotificationReceiver.class));
        settle(2000);
        // The second broadcast must post nothing, because the first one stored the trend as
        // already seen.
        app.sendBroadcast(new Intent(app, LaunchTrendsNotificationReceiver.class));
        settle(2000);

        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("New trend: Summer party", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The last trend saved is 1, and that is what stops the second broadcast from posting it
        // again.
        assertEquals(1, PreferencesHelper.getLastTrending(app));
    }

    @Test
    public void aBirthdayRowClickOpensLaunchActivityOnThatFriend() throws Exception {
        launchAndStart();
        // The object id is larger than an int can hold, so it checks that the id survives the row
        // click as a long.
        storeFriend("c1", "Cara", "Today", 0, 8000000001L);
        coldProcess();
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(BirthdayWidget4x1.class, R.layout.layout_container_widget_4x1);

        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(ViewFlipperWidgetService.class)
                .onGetViewFactory(new Intent().putExtra("widget_layout", R.layout.layout_content_4x1_bday));
        // Runs the factory steps in the order a launcher uses: onCreate, then onDataSetChanged,
        // before asking for a row.
        rows.onCreate();
        rows.onDataSetChanged();
        RemoteViews row = rows.getViewAt(0);
        // apply inflates the row's RemoteViews into a real view so its texts can be read.
        assertTrue(texts(row.apply(app, new FrameLayout(app))).contains("[Cara Today]"));

        // The launcher sends the widget's click template with the row's own fill-in.
        PendingIntent template = (PendingIntent) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.widget_elements_flipper).getTag();
        // The row's fill-in intent is merged into the template, just as a launcher does when a row
        // is tapped.
        template.send(app, 0, fillInIntent(row));
        settle(200);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), open.getComponent().getClassName());
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, open).create().get();
        settle(1000);
        Intent home = shadowOf(launch).getNextStartedActivity();
        // The launch screen forwards to the home screen with screen behaviour 1 and the tapped
        // friend as a parcel.
        assertEquals(1, home.getIntExtra("screen_behavior", -1));
        assertEquals(8000000001L, ((BirthdayVO) home.getParcelableExtra("friend")).getOriginId());
    }

    /**
     * Reads the fill-in intent from a row's private RemoteViews actions, since RemoteViews has no
     * public getter for it. It returns the mFillIntent of the first SetOnClickResponse action, or
     * null when the row has no click response.
     */
    private static Intent fillInIntent(RemoteViews views) throws Exception {
        Field actions = RemoteViews.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        for (Object action : (List<?>) actions.get(views)) {
            if (!action.getClass().getSimpleName().equals("SetOnClickResponse")) continue;
            Field response = action.getClass().getDeclaredField("mResponse");
            response.setAccessible(true);
            Field fill = response.getType().getDeclaredField("mFillIntent");
            fill.setAccessible(true);
            return (Intent) fill.get(response.get(action));
        }
        return null;
    }

    @Test
    public void theUpdateServiceAfterAnAppUpdateRefreshesTheDataFromTheServer() throws Exception {
        launchAndStart();
        // The PUT goes straight to the backend, so the new birthday exists only on the server
        // until the app refreshes.
        HttpURLConnection put = (HttpURLConnection) new URL("http://localhost:8765/graph/users/me/birthdays").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(("access_token=" + PreferencesHelper.getAccessToken(app)
                + "&first_name=Otto&last_name=Elsewhere&gender=male&birthday=0000-03-03&source=manual&object_id=77").getBytes());
        // A 200 confirms the server stored the birthday before the update broadcast is sent.
        assertEquals(200, put.getResponseCode());
        // A new process after the update: nothing initialised in memory yet.
        resetSingletons();
        // Resets the static flags, so InitializeDataAsyncTask neither thinks it is running nor
        // thinks it is done, and loads again.
        for (String flag : new String[] {"_isInProcess", "_isInitialized"}) {
            Field f = InitializeDataAsyncTask.class.getDeclaredField(flag);
            f.setAccessible(true);
            f.set(null, false);
        }
        // Clears earlier services, so getNextStartedService returns the one the update broadcast
        // starts.
        shadowOf(app).clearStartedServices();

        // setPackage sends the broadcast to this app's own receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        settle(200);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(UpdateApplicationService.class.getName(), start.getComponent().getClassName());
        // Runs the service's command by hand with flags 0 and start id 1.
        Robolectric.buildIntentService(UpdateApplicationService.class, start).create().startCommand(0, 1);
        settle(4000);

        Cursor c = app.getContentResolver().query(DBContract.BirthdayEntry.CONTENT_URI, null, "first_name=?", new String[] {"Otto"}, null);
        // Exactly one Otto row shows the service fetched the server's data into the database.
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void birthdayAlarmRules() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        storeFriend("r1", "Rita", "One", 0, 701);
        storeFriend("r2", "Rolf", "Two", 0, 702);
        coldProcess();
        // Reminders switched off: nothing is posted.
        PreferencesHelper.saveNotificationsEnabled(app, false);
        app.sendBroadcast(new Intent(app, LaunchNotificationReceiver.class));
        settle(200);
        assertEquals(0, shadowOf(nm).size());
        // Two birthdays today: both are named and the tap opens the timeline, not one friend.
        PreferencesHelper.saveNotificationsEnabled(app, true);
        app.sendBroadcast(new Intent(app, LaunchNotificationReceiver.class));
        settle(200);
        // get(0) is the notification from this broadcast, because the disabled one posted nothing.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Today: Rita One, Rolf Two. Send a card!", n.extras.getString(Notification.EXTRA_TEXT));
        // With two friends the tap intent carries no "name" extra, which is how it opens the
        // timeline instead of one friend.
        assertNull(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("name"));
    }

    @Test
    public void aTrendMissedOfflineIsFetchedOnceWhenTheConnectionComesBack() throws Exception {
        launchAndStart();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after going offline.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network is how the app sees being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(app, LaunchTrendsNotificationReceiver.class));
        settle(1000);
        assertEquals(0, shadowOf(nm).size());

        shadowOf(cm).setActiveNetworkInfo(online);
        // The connectivity broadcast is what prompts the app to fetch the trend it missed.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app.getPackageName()));
        settle(2000);
        assertEquals(1, shadowOf(nm).size());
        // After the fetch the pending trending day is reset to -1, so a later reconnect does not
        // fetch it again.
        assertEquals(-1, PreferencesHelper.getPossibleTrendingDay(app));
    }

    @Test
    public void aWidget4x2WithFewerThanThreeUpcomingEventsStillShowsTheNearest() throws Exception {
        // Fay, 2 days away, is the only friend; the holiday 100 days out is the only other event.
        storeFriend("f1", "Fay", "Soon", 2, 901);
        coldProcess();
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(BirthdayWidget4x2.class, R.layout.layout_container_widget_4x2);
        settle(200);
        String shown = texts(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id));
        // startsWith checks that Fay fills the first slot even though the widget has fewer than
        // three events.
        assertTrue(shown, shown.startsWith("[Fay Soon][Birthday in 2 days]"));
    }
}
