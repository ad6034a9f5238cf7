/*
 * Drives the settings, privacy, rating and cross-promotion features. Most tests open home through
 * home(), click a drawer row, and act on the screen that opens. They then read back
 * PreferencesHelper values, Robolectric's scheduled alarms and dialogs, and what BackendServer
 * recorded. AppRater and the older FeedbackFragment run on a bare FragmentActivity without home.
 * State shared between tests includes the default Locale, restored after each one, and the
 * apprater preferences read through rater(). The static _home controller is also shared; the
 * feedback test uses it to send the activity to the background.
 */
package com.ixvelix.bday.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import androidx.fragment.app.FragmentActivity;
import backend.BackendServer;
import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.AppTest;
import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.ContainerActivity;
import com.ixvelix.bday.activities.PrivacyActivity;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.managers.CrosspromoManager;
import com.ixvelix.bday.services.LaunchNotificationReceiver;
import com.ixvelix.bday.utils.AppRater;
import java.util.Calendar;
import java.util.Locale;
import org.json.JSONArray;
import de.greenrobot.event.EventBus;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Settings (language, reminders, feedback), privacy, the app rater and cross-promotion. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends AppTest {
    /**
     * Captured when each test instance is made, before any language pick changes the default
     * locale.
     */
    private final Locale _locale = Locale.getDefault();
    /**
     * Holds the last controller built by home(); the feedback test pauses and stops home through
     * it.
     */
    private static ActivityController<ContainerActivity> _home;

    @After
    public void restoreLocale() {
        // Picking a language moves Locale.getDefault, as the language test's ru check shows, so it
        // is put back for the next test.
        Locale.setDefault(_locale);
    }

    /** The home screen after the first launch; the drawer item with this id clicked. */
    private static ContainerActivity home(int drawerItem) throws Exception {
        // started waits for the launcher's hand-over, and home is then built with that intent.
        Intent intent = started(launchAndStart());
        _home = Robolectric.buildActivity(ContainerActivity.class, intent).setup();
        ContainerActivity home = _home.get();
        settle(1000);
        // Zero means stay on home without opening any drawer screen.
        if (drawerItem != 0) {
            home.findViewById(drawerItem).performClick();
            settle(500);
        }
        return home;
    }

    @Test
    public void languageAndReminderTimeAreStoredAndRearmTheAlarm() throws Exception {
        ContainerActivity home = home(R.id.txt_settings);
        ((Spinner) home.findViewById(R.id.spinner_language)).setSelection(1);
        settle(300);
        // Spinner position 1 is stored as language 1 and switches the default locale to Russian.
        assertEquals(1, PreferencesHelper.getLanguage(home));
        assertEquals("ru", Locale.getDefault().getLanguage());

        home.findViewById(R.id.txt_reminder_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Setting 21:45 and pressing the positive button stores the hour and the minute
        // separately.
        picker.updateTime(21, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(300);
        assertEquals(21, PreferencesHelper.getNotifyHour(home));
        assertEquals(45, PreferencesHelper.getNotifyMinute(home));
        int armed = 0;
        // Only alarms whose PendingIntent's saved intent targets LaunchNotificationReceiver are
        // counted. Each must fire at 21:45 local time, and there must be exactly one.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (!LaunchNotificationReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) continue;
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(45, at.get(Calendar.MINUTE));
            armed++;
        }
        assertEquals(1, armed);
        // The reminder row shows the new time.
        assertTrue(texts(home.findViewById(R.id.txt_reminder_time)).contains("21:45"));
    }

    @Test
    public void remindersOffIsStoredAndOnIsStoredAndRearmsTheAlarm() throws Exception {
        ContainerActivity home = home(R.id.txt_settings);
        CompoundButton reminders = home.findViewById(R.id.switch_reminders);
        // Reminders start out on.
        assertTrue(reminders.isChecked());
        // Switching off stores false and disables the time row at once, with no settle.
        reminders.setChecked(false);
        assertFalse(PreferencesHelper.isNotificationsEnabled(home));
        assertFalse(home.findViewById(R.id.txt_reminder_time).isEnabled());
        AlarmManager am = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(am);
        // Every alarm is cancelled first, iterating over a copy because cancelling changes the
        // shadow's list. The count below then sees only what switching on armed.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) am.cancel(alarm.operation);
        reminders.setChecked(true);
        assertTrue(PreferencesHelper.isNotificationsEnabled(home));
        assertTrue(home.findViewById(R.id.txt_reminder_time).isEnabled());
        int armed = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (LaunchNotificationReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) armed++;
        assertEquals(1, armed);
    }

    /** Español picked in Settings: the drawer, the toolbar and the settings screen read in Spanish. */
    @Test
    public void spanishRelabelsTheDrawerAndTheSettingsScreen() throws Exception {
        ContainerActivity home = home(R.id.txt_settings);
        ((Spinner) home.findViewById(R.id.spinner_language)).setSelection(2);
        settle(300);
        // Position 2 is Spanish. The whole window's texts are read at once, and each failed check
        // prints that text as its message.
        String shown = texts(home.getWindow().getDecorView());
        for (String label : new String[]{"[Ajustes]", "[Idioma]", "[Recordatorios de cumpleaños]", "[Recordármelo a las 08:00]", "[Enviar comentarios]"})
            assertTrue(shown, shown.contains(label));
        // The drawer is closed (hidden) once Settings opened; its items are read one by one.
        assertEquals("Tarjetas", ((android.widget.TextView) home.findViewById(R.id.txt_categories)).getText().toString());
        assertEquals("Ajustes", ((android.widget.TextView) home.findViewById(R.id.txt_settings)).getText().toString());
        assertEquals("Política de privacidad", ((android.widget.TextView) home.findViewById(R.id.txt_privacy)).getText().toString());
    }

    @Test
    public void feedbackReachesTheServerAndATooShortOneCannotBeSent() throws Exception {
        ContainerActivity home = home(R.id.txt_settings);
        android.widget.EditText edit = home.findViewById(R.id.edit_feedback);
        // Spaces padding a short phrase still leave the send button disabled.
        edit.setText(" too short ");
        assertFalse(home.findViewById(R.id.btn_send_feedback).isEnabled());
        edit.setText("Please add more cards");
        home.findViewById(R.id.btn_send_feedback).performClick();
        settle(1500);
        // The newest feedback entry stored for this user's app id must hold the text; the
        // confirmation dialog must be up and the field cleared.
        JSONArray sent = BackendServer.feedbackOf(AppSettings.getInstance().getUser().getAppId());
        assertEquals("Please add more cards", sent.getJSONObject(sent.length() - 1).getString("message"));
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("feedback_dialog"));
        assertEquals("", edit.getText().toString());

        // The dialog closes itself after five seconds, also when the app has gone to the background.
        _home.pause().stop();
        // 5.5 s is past the five-second close.
        settle(5500);
        assertNull(home.getSupportFragmentManager().findFragmentByTag("feedback_dialog"));
    }

    /** The older FeedbackFragment (ChooseFriendActivity's) also refuses a text that is only a run of punctuation between words. */
    @Test
    public void legacyFeedbackAlsoRefusesPunctuationRuns() throws Exception {
        // No home is needed: the fragment is committed synchronously into a bare activity's
        // content view.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, FeedbackFragment.newInstance()).commitNow();
        android.widget.EditText edit = activity.findViewById(R.id.edit_message);
        // Two words joined by a run of punctuation disable send; a comma and a space between them
        // enable it.
        edit.setText("hello!!world");
        assertFalse(activity.findViewById(R.id.btn_send).isEnabled());
        edit.setText("hello, world");
        assertTrue(activity.findViewById(R.id.btn_send).isEnabled());
    }

    @Test
    public void privacyScreenLoadsItsPageAndConfirms() throws Exception {
        ContainerActivity home = home(R.id.txt_privacy);
        // The privacy row starts PrivacyActivity for a result, so its intent is read from the
        // for-result queue.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(PrivacyActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is built from that intent, and its WebView must have loaded the bundled
        // privacy page.
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
        assertEquals("file:///android_asset/html/privacy.html", shadowOf((WebView) privacy.findViewById(R.id.privacy_block)).getLastLoadedUrl());
        // Confirm sets RESULT_OK and finishes the activity.
        privacy.findViewById(R.id.btn_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(privacy).getResultCode());
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void raterShowsOnTheSeventhLaunchAfterThreeDaysAndRateOpensTheStore() throws Exception {
        Intent intent = started(launchAndStart());
        // Written after the launcher ran and before home is built: six launches stored and the
        // first launch four days back. Home's start is then the seventh launch past three days,
        // which must bring the dialog up.
        rater().edit().putLong("launch_count", 6).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 86400000L).commit();
        ContainerActivity home = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        settle(500);
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("rater_dialog"));
        // Rate opens the store page for the app's package and sets dontshowagain.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_rate).performClick();
        assertEquals("market://details?id=com.ixvelix.bday", shadowOf(home).getNextStartedActivity().getDataString());
        assertTrue(rater().getBoolean("dontshowagain", false));
    }

    @Test
    public void raterWaitsForBothThresholdsLaterStartsAgainAndNeverStopsCounting() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Twenty launches but only two days since the first, so the day threshold is not met.
        rater().edit().putLong("launch_count", 20).putLong("date_firstlaunch", System.currentTimeMillis() - 2 * 86400000L).commit();
        AppRater.appLaunched(activity);
        // Enough days now, but the stored launch count restarts at five.
        rater().edit().putLong("launch_count", 5).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 86400000L).commit();
        AppRater.appLaunched(activity);
        settle(300);
        // No rater dialog is attached after either call.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("rater_dialog"));

        // The next call brings the dialog up.
        AppRater.appLaunched(activity);
        settle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_remind_later).performClick();
        // Remind later resets both the launch count and the first-launch date to zero.
        assertEquals(0, rater().getLong("launch_count", -1));
        assertEquals(0, rater().getLong("date_firstlaunch", -1));

        // Shown directly, bypassing the thresholds, to reach the don't-remind button.
        AppRater.showRateDialog(activity, rater().edit());
        settle(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dont_remind).performClick();
        // After don't remind, a further launch leaves the flag set and the count at zero, and no
        // store page is opened.
        AppRater.appLaunched(activity);
        assertTrue(rater().getBoolean("dontshowagain", false));
        assertEquals(0, rater().getLong("launch_count", -1));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void drawerAsksTheCrossPromoHostAndTracksTheUser() throws Exception {
        // Calls made before this test are skipped by starting the scan at their count.
        int before = BackendServer.crossPromoCalls().length();
        home(0);
        settle(1000);
        JSONArray calls = BackendServer.crossPromoCalls();
        StringBuilder seen = new StringBuilder();
        for (int i = before; i < calls.length(); i++)
            seen.append(calls.getJSONObject(i).getString("path")).append('=').append(calls.getJSONObject(i).optString("value")).append(' ');
        String appId = AppSettings.getInstance().getUser().getAppId();
        assertTrue(seen.toString(), seen.toString().contains("/crosspromo/api/cross-promo/persist-metadata=" + appId + " "));
        assertTrue(seen.toString(), seen.toString().contains("/crosspromo/api/cross-promo/read= "));
        // No cross-promotion items are loaded.
        assertEquals(0, CrosspromoManager.getInstance().getTotalItems());
    }

    @Test
    public void installReferrerStoresTheCampaignAndTracksRetention() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The referrer is URL-encoded; decoded, it reads utm_source=ads&campaign=spring.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dads%26campaign%3Dspring"));
        settle(1000);
        assertEquals("spring", app.getSharedPreferences("com.ixvelix.bday.REFERRER", 0).getString("CAMPAIGN", null));
        // The campaign also reaches a recorded cross-promo call.
        assertTrue(BackendServer.crossPromoCalls().toString().contains("\"campaign\":\"spring\""));
        // A second referrer with an empty campaign leaves the stored spring in place.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dmail%26campaign%3D"));
        settle(300);
        assertEquals("spring", app.getSharedPreferences("com.ixvelix.bday.REFERRER", 0).getString("CAMPAIGN", null));
    }

    /** The home screen intent, once the start has loaded the data (a slower machine may need more than launchAndStart waits). */
    private static Intent started(Activity launch) throws Exception {
        Intent intent = shadowOf(launch).getNextStartedActivity();
        // Polls up to 20 more times, settling between tries, and returns null if home never
        // started.
        for (int i = 0; intent == null && i < 20; i++) {
            settle(1000);
            intent = shadowOf(launch).getNextStartedActivity();
        }
        return intent;
    }

    private static SharedPreferences rater() {
        // The rater's preferences file, opened in mode 0 (private).
        return RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
    }
}
