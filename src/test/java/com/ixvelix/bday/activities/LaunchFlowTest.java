/*
 * Drives LaunchActivity through its other entry points and checks which screen each one leads to,
 * mostly by reading the queued intent and its screen_behavior extra. backend talks to the local
 * backend directly to prepare server-side state. started waits for and checks the next activity,
 * open runs a launch over data already loaded, and shown builds the home screen to see which
 * fragment it shows. Many tests first call launchAndStart so a token and data exist.
 * resetSingletons runs before and after each test and inside newProcess, so every later launch
 * behaves like a fresh process over the stored data.
 */
package com.ixvelix.bday.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import androidx.fragment.app.Fragment;
import com.facebook.FacebookSdk;
import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.AppTest;
import com.ixvelix.bday.BdayApplication;
import com.ixvelix.bday.R;
import com.ixvelix.bday.data.DBContract;
import com.ixvelix.bday.data.InitializeDataAsyncTask;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.fragments.BaseViewCardFragment;
import com.ixvelix.bday.fragments.FirstLaunchFragment;
import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.CategoryVO;
import com.ixvelix.bday.vos.HolidayVO;
import java.io.OutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import de.greenrobot.event.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start: second launch, the first-launch buttons, deep links and start extras, the error screen's retry. */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest extends AppTest {

    /**
     * Reset after each test too, so app statics this test leaves behind do not reach the next test
     * in the same class loader.
     */
    @After
    public void freshProcess() throws Exception {
        resetSingletons();
    }

    /**
     * A mid-test restart: memory state goes, while preferences and stored data stay, as for a
     * second launch.
     */
    private void newProcess() throws Exception {
        resetSingletons();
    }

    private static String backend(String method, String path, String body) throws Exception {
        // Raw HTTP to the local backend on the port AppTest starts, outside the app.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8765/" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            // Sent only when a body is given. The text is written as UTF-8 exactly as passed, so
            // callers supply it already form-formatted.
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        // For status 400 and up the error stream is read instead, so a failing call returns its
        // body rather than throwing.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** What the launch started next, waiting up to about 10 s of background work for it. */
    private static Intent started(LaunchActivity launch, Class<?> expected) throws InterruptedException {
        // Each round advances the looper clock 1000 ms; at most 40 rounds, stopping once an
        // activity is queued.
        for (int i = 0; i < 40 && shadowOf(launch).peekNextStartedActivity() == null; i++) settle(1000);
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertNotNull("nothing started", next);
        // A start of the wrong activity fails here with both class names shown.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private static Fragment shown(Intent home, String tag) throws InterruptedException {
        ActivityController<ContainerActivity> container = Robolectric.buildActivity(ContainerActivity.class, home).setup();
        // Gives the container time to load and add its fragments before the tag lookup.
        settle(1500);
        Fragment shown = container.get().getSupportFragmentManager().findFragmentByTag(tag);
        // The container is torn down before returning so it does not stay open for later steps.
        // The returned fragment's arguments can still be read.
        container.pause().stop().destroy();
        return shown;
    }

    @Test
    public void secondLaunchWithATokenLoadsSyncsAndOpensHomeWithoutTheOnboarding() throws Exception {
        LaunchActivity first = launchAndStart();
        String token = PreferencesHelper.getAccessToken(first);
        // nanoTime makes the name unique, so the count below can only find this test's birthday.
        String name = "Synced" + System.nanoTime();
        // Adds on the server a birthday the app has never seen, so finding it locally after the
        // second launch shows a sync.
        backend("PUT", "graph/users/me/birthdays", "access_token=" + token + "&first_name=" + name
                + "&last_name=Web&gender=female&birthday=1990-03-04&source=web&object_id=1");

        newProcess();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        settle(6000);

        // A second launch with a stored token never shows the onboarding's Start button.
        assertNull(find(launch.getWindow().getDecorView(), launch.getString(R.string.start)));
        Intent home = started(launch, ContainerActivity.class);
        // The default is -1, so this asserts the extra is present and set to 0.
        assertEquals(0, home.getIntExtra("screen_behavior", -1));
        assertNotNull(AppSettings.getInstance().getUser());
        // Extra time for the birthday to reach local storage after home has opened.
        settle(3000);
        Cursor c = launch.getContentResolver().query(DBContract.BirthdayEntry.CONTENT_URI, null,
                DBContract.BirthdayEntry.COLUMN_FIRST_NAME + "=?", new String[] {name}, null);
        // Exactly one row: the birthday arrived once.
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void aRefusedTokenLogsOutAndStartSignsUpAgain() throws Exception {
        // The stored token's account was deleted on the server, which now refuses the token.
        String token = new JSONObject(backend("POST", "oauth/token", "grant_type=advertising&advertising_identifier=gone" + System.nanoTime())).getString("access_token");
        backend("POST", "users/me/delete", "access_token=" + token);
        // Stored as if an earlier start had saved it, so the launch sends this token.
        PreferencesHelper.saveAccessToken(RuntimeEnvironment.getApplication(), token);

        LaunchActivity refused = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The refused token sends the launch to the error screen. Its Try again button starts a
        // new launch with the intent taken from the error screen.
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, started(refused, ErrorActivity.class)).setup().get();
        error.findViewById(R.id.btn_try_again).performClick();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, shadowOf(error).getNextStartedActivity()).setup().get();
        settle(3000);
        // The onboarding shows again, so the user was logged out, and Start registers a new
        // account.
        find(launch.getWindow().getDecorView(), launch.getString(R.string.start)).performClick();
        settle(3000);

        started(launch, ContainerActivity.class);
        // A different token proves the sign-up happened instead of the refused token being kept.
        assertNotEquals(token, PreferencesHelper.getAccessToken(launch));
    }

    @Test
    public void addManuallyOpensTheAddFriendScreen() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        settle(3000);
        // No Start click is needed; this button leads on directly.
        launch.findViewById(R.id.buttonAddManually).performClick();

        Intent next = started(launch, AddManuallyFriendActivity.class);
        AddManuallyFriendActivity add = Robolectric.buildActivity(AddManuallyFriendActivity.class, next).setup().get();
        // The add-manually fragment must be present in the layout.
        assertNotNull(add.getSupportFragmentManager().findFragmentById(R.id.fragment_add_manually));
    }

    @Test
    public void facebookLoginCancelledWithoutAnAccountStaysOnTheFirstLaunchScreen() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        settle(3000);
        // No test account is set, and resetSingletons has reset the SDK, so the login yields no
        // token.
        launch.findViewById(R.id.buttonAddFromFBView).performClick();
        settle(3000);

        assertNull(PreferencesHelper.getAccessToken(launch));
        // Nothing started and the activity keeps running; the Start button is still there.
        assertNull(shadowOf(launch).getNextStartedActivity());
        assertFalse(launch.isFinishing());
        assertNotNull(find(launch.getWindow().getDecorView(), launch.getString(R.string.start)));
    }

    @Test
    public void facebookLoginWithAnAccountSignsInWithFacebookAndOpensHome() throws Exception {
        // Unique per run, so the backend's answer below can only match this login.
        String fbToken = "fb" + System.nanoTime();
        LaunchActivity launch = facebookStart("7001", fbToken);

        String token = PreferencesHelper.getAccessToken(launch);
        // Asking the backend for the facebook grant with the same token returns a body that
        // contains the app's token, which shows the app signed in with it.
        assertTrue(backend("POST", "oauth/token", "grant_type=facebook&client_id=x&access_token=" + fbToken).contains(token));
        started(launch, ContainerActivity.class);
    }

    /** The first launch with a Facebook account: Facebook login on the first-launch screen, then Start. */
    private static LaunchActivity facebookStart(String facebookId, String fbToken) throws Exception {
        // Set before the launch so the login button finds the account.
        FacebookSdk.setTestAccount(facebookId, "Fay Book", "fay@example.com", fbToken);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        settle(3000);
        launch.findViewById(R.id.buttonAddFromFBView).performClick();
        // A longer settle for the login round trip before Start.
        settle(6000);
        find(launch.getWindow().getDecorView(), launch.getString(R.string.start)).performClick();
        settle(3000);
        return launch;
    }

    @Test
    public void aFacebookUserWhoseFacebookSessionEndedStillOpensHome() throws Exception {
        LaunchActivity launch = facebookStart("7002", "fb" + System.nanoTime());
        Intent home = started(launch, ContainerActivity.class);
        // The id passed to facebookStart as the text "7002" comes back as the user's numeric
        // origin id.
        assertEquals(7002, AppSettings.getInstance().getUser().getOriginId());
        // Facebook ends the session (a logout, or the app's own on a 401); the user keeps the Facebook id.
        com.facebook.AccessToken.setCurrentAccessToken(null);

        ActivityController<ContainerActivity> container = Robolectric.buildActivity(ContainerActivity.class, home).setup();
        settle(1500);
        // The avatar still gets an image after the session has ended.
        assertNotNull(((android.widget.ImageView) container.get().findViewById(R.id.layout_avatar).findViewById(R.id.img_icon)).getDrawable());
        container.pause().stop().destroy();
    }

    @Test
    public void aDeepLinkToACardOpensThatCardsScreen() throws Exception {
        // This extra marks the link as opened from the browser app.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8765/card/3"))
                .putExtra("com.android.browser.application_id", "com.android.browser");
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, link).setup().get();
        settle(3000);
        find(launch.getWindow().getDecorView(), launch.getString(R.string.start)).performClick();
        // After Start, the link is handled together with the data load.
        settle(6000);

        Intent home = started(launch, ContainerActivity.class);
        // "share_card" is the tag the container gives the card screen; the id 3 comes from the
        // path /card/3.
        Fragment card = shown(home, "share_card");
        assertTrue(card instanceof BaseViewCardFragment);
        assertEquals(3, ((CardVO) card.getArguments().getParcelable("card")).getId());
    }

    @Test
    public void aCardPageVisitedBeforeTheFirstLaunchOpensThatCardAfterStart() throws Exception {
        // The card page is requested from the backend before the app ever starts; after Start the
        // app opens card 4.
        backend("GET", "web/card/4", null);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        settle(3000);
        find(launch.getWindow().getDecorView(), launch.getString(R.string.start)).performClick();
        settle(6000);

        Fragment card = shown(started(launch, ContainerActivity.class), "share_card");
        assertEquals(4, ((CardVO) card.getArguments().getParcelable("card")).getId());
    }

    /** With the data in memory the launch hands on at once and finishes in onCreate (Android then skips onStart). */
    private static Intent open(Intent intent) throws InterruptedException {
        // started() then waits for and checks the home intent, so open serves only launches made
        // after launchAndStart.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, intent).create().get();
        return started(launch, ContainerActivity.class);
    }

    private static Intent appLink(String target) throws Exception {
        return new Intent(Intent.ACTION_VIEW).putExtra("target_url",
                "http://localhost:8765/applinks/?target_url=" + URLEncoder.encode(target, "UTF-8"));
    }

    @Test
    public void deepLinksChooseTheStartScreen() throws Exception {
        // Starts once, so every later open finds the data already loaded.
        launchAndStart();

        // screen_behavior values as this test maps them: 4 manage, 3 a card screen, 1 a holiday or
        // category, 0 home.
        assertEquals(4, open(appLink("http://localhost:8765/manage")).getIntExtra("screen_behavior", -1));
        Intent viewCard = open(appLink("http://localhost:8765/view_card?cid=2"));
        assertEquals(3, viewCard.getIntExtra("screen_behavior", -1));
        assertEquals(2, ((CardVO) viewCard.getParcelableExtra("card")).getId());
        // The numeric id comes from the id query, not from the name in the path.
        Intent named = open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8765/card/gold-stars?id=5")));
        assertEquals(3, named.getIntExtra("screen_behavior", -1));
        assertEquals(5, ((CardVO) named.getParcelableExtra("card")).getId());
        Intent holiday = open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8765/holiday/christmas?id=1")));
        assertEquals(1, holiday.getIntExtra("screen_behavior", -1));
        // A holiday travels in the "friend" extra.
        assertEquals(1, ((HolidayVO) holiday.getParcelableExtra("friend")).getId());
        Intent category = open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8765/category/friends?id=2")));
        assertEquals(1, category.getIntExtra("screen_behavior", -1));
        assertEquals(2, ((CategoryVO) category.getParcelableExtra("category")).getId());
        // With a default of 0, an unknown bcuid passes whether the extra is 0 or absent.
        assertEquals(0, open(appLink("http://localhost:8765/create_card?bcuid=nobody")).getIntExtra("screen_behavior", 0));

        // The category launch shows the "cards" fragment, and the manage link shows
        // "manage_birthdays".
        assertNotNull(shown(category, "cards"));
        assertNotNull(shown(open(appLink("http://localhost:8765/manage")), "manage_birthdays"));
    }

    @Test
    public void aDeepLinkWithANonNumericIdOpensHome() throws Exception {
        launchAndStart();

        // With a default of 0, a missing screen_behavior extra passes too; what matters is that
        // the unparsable id still leads to home.
        assertEquals(0, open(appLink("http://localhost:8765/view_card?cid=abc")).getIntExtra("screen_behavior", 0));
        assertEquals(0, open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8765/holiday/christmas?id=abc"))).getIntExtra("screen_behavior", 0));
    }

    @Test
    public void widgetAndNotificationExtrasChooseTheStartScreen() throws Exception {
        launchAndStart();

        // friend 0 with a name builds a holiday carrying that name.
        Intent widget = open(new Intent().putExtra("friend", 0).putExtra("name", "Christmas").putExtra("is_from_notification", "1"));
        assertEquals(1, widget.getIntExtra("screen_behavior", -1));
        assertEquals("Christmas", ((HolidayVO) widget.getParcelableExtra("friend")).getName());
        Intent trend = open(new Intent().putExtra("trends", true).putExtra("is_from_notification", "1"));
        // The trends extra leads to a card screen that keeps trends true and carries card 3.
        assertEquals(3, trend.getIntExtra("screen_behavior", -1));
        assertTrue(trend.getBooleanExtra("trends", false));
        assertEquals(3, ((CardVO) trend.getParcelableExtra("card")).getId());
        // The default is -1, so a notification with no target must set screen_behavior to 0
        // explicitly.
        assertEquals(0, open(new Intent().putExtra("is_from_notification", "1")).getIntExtra("screen_behavior", -1));
    }

    @Test
    public void tryAgainOnTheErrorScreenRestartsTheLaunch() throws Exception {
        // Built without an intent, as when the error screen is the first to open.
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        error.findViewById(R.id.btn_try_again).performClick();

        Intent next = shadowOf(error).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
        // The restart intent carries reinit=true.
        assertTrue(next.getBooleanExtra("reinit", false));
        assertTrue(error.isFinishing());
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, next).setup().get();
        settle(3000);
        // With no saved token, the relaunch shows the onboarding's Start again.
        assertNotNull(find(launch.getWindow().getDecorView(), launch.getString(R.string.start)));
    }
}
