/*
 * Drives the card flows of ContainerActivity under Robolectric against a backend on
 * localhost:8765. Each test opens home through home(), then reaches a card screen by posting
 * selection events on the EventBus or by tapping a home row. It taps share buttons and checks
 * three things: the next started intent, the fragments found by tag, and what the backend lists
 * for the account. Friends are saved through FriendsListManager with suffixes from the shared
 * counter _seq, so each friend of a run differs from the others. clickCard and gridCards search
 * the whole view tree for card grids, while call and sentTo read the backend directly; closeHome
 * runs after every test.
 */
package com.ixvelix.bday.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.facebook.share.widget.ShareDialog;
import com.ixvelix.bday.AppTest;
import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.ContainerActivity;
import com.ixvelix.bday.adapters.delegates.CardBaseAdapterDelegate;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.events.CelebritySelectEvent;
import com.ixvelix.bday.events.FriendSelectEvent;
import com.ixvelix.bday.events.HolidaySelectEvent;
import com.ixvelix.bday.events.TrendingSelectEvent;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.providers.social.IxvelixProvider;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.CelebrityVO;
import de.greenrobot.event.EventBus;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Cards: the share screen and its paid-card gate, each share channel, personalised, received, trend, celebrity and holiday cards. */
@RunWith(RobolectricTestRunner.class)
public class CardsJobsTest extends AppTest {
    /**
     * Seeded from the clock, so a run starts at a varying suffix, and bumped once per friend or
     * extra account. With a start of 41230, the next friend gets n = 41231, origin id 111231 and
     * phone 55541231. Being static, the count carries across every test of the class.
     */
    private static int _seq = (int) (System.nanoTime() % 100000);
    /**
     * Set only by home(); it stays null in a test that never opens home, which is why closeHome
     * checks it.
     */
    private ActivityController<ContainerActivity> _home;

    /**
     * The start, then home. The launcher hands over at the end of a first-launch animation loop, which after the
     * first test of the class is not always driven here: once the user's data is loaded, home opens as it would.
     */
    private ContainerActivity home() throws Exception {
        Activity launch = launchAndStart();
        Intent intent = nextIntent(launch);
        // A null next intent throws here instead of failing the assert, since getComponent is read
        // directly.
        assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, with the launcher's own
        // intent, so home gets the same extras.
        _home = Robolectric.buildActivity(ContainerActivity.class, intent).setup();
        settle(2000);
        return _home.get();
    }

    /** The home screen's observers stay on the EventBus until it stops: end it so the next test's start reaches none. */
    @After
    public void closeHome() {
        // Pause, stop and destroy run in that order as a real teardown would; the SDK is then
        // reset after tests that set a Facebook test account.
        if (_home != null) _home.pause().stop().destroy();
        com.facebook.FacebookSdk.reset();
    }

    /** A friend (as from the phone contacts: with an origin id) saved through the app's friends queue. */
    private static BirthdayVO friend(ContainerActivity c) throws Exception {
        BirthdayVO b = new BirthdayVO();
        // Each friend takes the next counter value, so its name, origin id, phone and email differ
        // from every other friend of the run.
        int n = ++_seq;
        b.setName("Sam Friend" + n);
        b.setBirthDate("1990-03-04");
        b.setGender("male");
        b.setSource(BirthdayVO.SOURCE_ANDROID_CONTACT);
        b.setOriginId(70000 + n);
        b.setPhone("555" + n);
        b.setEmail("sam" + n + "@example.com");
        FriendsListManager.getInstance().addFriendToQueue(b, c);
        settle(1500);
        // A non-empty app id shows the queue assigned the friend its id; sentTo later matches
        // records on it.
        assertTrue(b.getAppId().length() > 0);
        return b;
    }

    /** The friend's card screen, then a tap on the card (id, type) in the grid. */
    private static void openCard(ContainerActivity c, BirthdayVO friend, long id, int type) throws Exception {
        // The tap needs both id and type because clickCard matches cards on the pair.
        EventBus.getDefault().post(new FriendSelectEvent(friend));
        settle(2000);
        // Fails when no visible grid offers a card with that id and type.
        assertTrue(clickCard(c.getWindow().getDecorView(), id, type));
        settle(2000);
    }

    /**
     * Depth-first search from v. A view that is not VISIBLE is skipped with its whole subtree, so
     * only cards on the shown page count. In a GridView, the first item whose card matches both id
     * and type is clicked through performItemClick, with a null view and the position as id, and
     * that call's result is returned at once. Without a match, the search goes on into the
     * children.
     */
    private static boolean clickCard(View v, long id, int type) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof GridView) {
            GridView g = (GridView) v;
            // The adapter is checked on every turn, so a grid with no adapter yields nothing.
            for (int i = 0; g.getAdapter() != null && i < g.getAdapter().getCount(); i++)
                if (g.getAdapter().getItem(i) instanceof CardBaseAdapterDelegate) {
                    CardBaseAdapterDelegate d = (CardBaseAdapterDelegate) g.getAdapter().getItem(i);
                    if (d.getCard().getId() == id && d.getCard().getType() == type) return g.performItemClick(null, i, i);
                }
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (clickCard(((ViewGroup) v).getChildAt(i), id, type)) return true;
        return false;
    }

    /**
     * Appends to out, in view-tree order, the card id of every card item in each GridView that
     * isShown, meaning it and all its ancestors are visible. Other adapter items are left out and
     * duplicates are kept. The same list is returned, so callers pass a fresh one each time.
     */
    private static List<Long> gridCards(View v, List<Long> out) {
        if (v instanceof GridView && v.isShown())
            for (int i = 0; i < ((GridView) v).getAdapter().getCount(); i++)
                if (((GridView) v).getAdapter().getItem(i) instanceof CardBaseAdapterDelegate)
                    out.add(((CardBaseAdapterDelegate) ((GridView) v).getAdapter().getItem(i)).getCard().getId());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) gridCards(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Null when no fragment with that tag is attached; the tests use this to assert that a screen
     * has closed.
     */
    private static Fragment fragment(ContainerActivity c, String tag) {
        return c.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static Intent nextIntent(Activity a) {
        // Pops the oldest activity start Robolectric recorded and not yet read, so each call
        // consumes one intent; it returns null when none is left.
        return shadowOf(a).getNextStartedActivity();
    }

    /** The backend answer to a call as the given account. */
    private static JSONObject call(String method, String path, String token, String body) throws Exception {
        // The token goes in the query string; an empty token sends access_token with no value, as
        // the card lookup in the personalisation test does.
        HttpURLConnection k = (HttpURLConnection) new URL("http://localhost:8765/" + path + "?access_token=" + token).openConnection();
        k.setRequestMethod(method);
        if (body != null) {
            // Output must be enabled before getOutputStream; GET calls pass a null body and send
            // none.
            k.setDoOutput(true);
            try (OutputStream out = k.getOutputStream()) { out.write(body.getBytes("UTF-8")); }
        }
        // A status of 400 or above reads the error stream, so a refusal still returns its JSON
        // body instead of throwing. The whole body must parse as one JSON object.
        try (InputStream in = k.getResponseCode() < 400 ? k.getInputStream() : k.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** What the server recorded as sent to this birthday. */
    private static List<JSONObject> sentTo(Activity a, BirthdayVO friend) throws Exception {
        // Lists every sent card of the stored account and keeps only those whose birthday_id
        // equals the friend's app id, so cards sent to friends of earlier tests are not counted.
        JSONArray all = call("GET", "users/me/sentcards", PreferencesHelper.getAccessToken(a), null).getJSONArray("data");
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("birthday_id").equals(friend.getAppId())) out.add(all.getJSONObject(i));
        return out;
    }

    @Test
    public void smsSendsAFreeCardRecordsItAndGoesBackHome() throws Exception {
        ContainerActivity c = home();
        // Robolectric's package manager then reports the telephony feature for this app.
        shadowOf(c.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        BirthdayVO friend = friend(c);
        openCard(c, friend, 3, 0);
        assertNotNull(fragment(c, "share_card"));

        c.findViewById(R.id.img_sms).performClick();
        settle(2000);
        Intent sms = nextIntent(c);
        // The SMS goes out through an sms: URI, with the card's web link inside the sms_body
        // extra.
        assertEquals("sms", sms.getData().getScheme());
        assertEquals("Happy birthday! A card for you: http://localhost:8765/web/card/3", sms.getStringExtra("sms_body"));
        List<JSONObject> sent = sentTo(c, friend);
        // Exactly one record is stored once the intent has started: card 3 with sms delivery.
        assertEquals(1, sent.size());
        assertEquals(3, sent.get(0).getLong("card_id"));
        assertEquals("sms", sent.get(0).getString("delivery"));

        // Back from the SMS app: no interstitial to show, so home again.
        shadowOf(c).receiveResult(sms, Activity.RESULT_OK, null);
        // The pause and resume pair replays coming back from the SMS app; after the settle, both
        // the share screen and the card list must be gone.
        _home.pause().resume();
        settle(2500);
        assertNull(fragment(c, "share_card"));
        assertNull(fragment(c, "cards"));
    }

    @Test
    public void leavingRightAfterAnSmsCardWasSentGoesBackHomeOnReturn() throws Exception {
        ContainerActivity c = home();
        shadowOf(c.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        openCard(c, friend(c), 3, 0);
        c.findViewById(R.id.img_sms).performClick();
        settle(2000);
        // The SMS intent is taken from the queue and answered with RESULT_OK in one step.
        shadowOf(c).receiveResult(nextIntent(c), Activity.RESULT_OK, null);
        _home.pause().resume();

        // The user leaves before the 1.5 s clean-up runs, and comes back later.
        _home.pause().stop();
        // Home settles while stopped, so the delayed work falls due in the background; after
        // restart and resume, the short settle must already find both screens closed.
        settle(2500);
        _home.restart().resume();
        settle(500);
        assertNull(fragment(c, "share_card"));
        assertNull(fragment(c, "cards"));
    }

    @Test
    public void emailSendsAFreeCardWithTheTemplateAndRecordsIt() throws Exception {
        ContainerActivity c = home();
        BirthdayVO friend = friend(c);
        openCard(c, friend, 4, 0);

        c.findViewById(R.id.img_email).performClick();
        settle(3000);
        // The email button starts a chooser, and the mail intent itself sits in its EXTRA_INTENT.
        Intent chooser = nextIntent(c);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("A birthday card for you", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // String.valueOf turns a missing text into "null", so the check fails instead of throwing.
        assertTrue(String.valueOf(mail.getCharSequenceExtra(Intent.EXTRA_TEXT)).contains("http://localhost:8765/web/card/4"));
        List<JSONObject> sent = sentTo(c, friend);
        assertEquals(1, sent.size());
        assertEquals(4, sent.get(0).getLong("card_id"));
        assertEquals("email", sent.get(0).getString("delivery"));
    }

    @Test
    public void facebookOnACardLogsTheAnonymousUserInAndThenPostsTheCard() throws Exception {
        ContainerActivity c = home();
        BirthdayVO friend = friend(c);
        openCard(c, friend, 4, 0);
        // The account is set before the tap, so the Facebook button finds it when clicked.
        com.facebook.FacebookSdk.setTestAccount("4343", "Card Poster", "poster@example.com", "fbposter");

        c.findViewById(R.id.img_fb).performClick();
        // The longer settle covers the login and the post; only the delivery kind of the single
        // record is checked.
        settle(6000);
        List<JSONObject> sent = sentTo(c, friend);
        assertEquals(1, sent.size());
        assertEquals("fb_feed", sent.get(0).getString("delivery"));
    }

    @Test
    public void facebookPostsATrendCardOnce() throws Exception {
        ContainerActivity c = home();
        // A trend selection opens a share screen directly, with no friend chosen.
        EventBus.getDefault().post(new TrendingSelectEvent(CategoriesManager.getInstance().getTrending()));
        settle(1500);
        com.facebook.FacebookSdk.setTestAccount("4344", "Trend Poster", "trend@example.com", "fbtrend");

        c.findViewById(R.id.img_fb).performClick();
        settle(6000);
        // Exactly one piece of content reached the share dialog, and no sent-card record names
        // trend as its birthday.
        assertEquals(1, ShareDialog.getSharedContents().size());
        JSONArray sent = call("GET", "users/me/sentcards", PreferencesHelper.getAccessToken(c), null).getJSONArray("data");
        for (int i = 0; i < sent.length(); i++) assertTrue(!sent.getJSONObject(i).getString("birthday_id").equals("trend"));
    }

    @Test
    public void aPaidCardIsNotSharedWithoutPurchaseOrVip() throws Exception {
        ContainerActivity c = home();
        BirthdayVO friend = friend(c);
        openCard(c, friend, 5, 0);

        c.findViewById(R.id.img_sms).performClick();
        settle(1000);
        Fragment share = fragment(c, "share_card");
        // The offer dialog lives in the share screen's child fragment manager, not in the
        // activity's.
        DialogFragment offer = (DialogFragment) share.getChildFragmentManager().findFragmentByTag("vip_dialog");
        assertNotNull(offer);
        // "Not now" falls back to buying the card; the billing stand-in completes no purchase.
        find(offer.getDialog().getWindow().getDecorView(), c.getString(R.string.not_now)).performClick();
        settle(2000);
        // Drains every activity start left in the queue; each must be neither a send nor a view,
        // so no card left the app through any channel.
        for (Intent i; (i = nextIntent(c)) != null; )
            assertTrue(!Intent.ACTION_SEND.equals(i.getAction()) && !Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals(0, sentTo(c, friend).size());
        // No record was stored, and the share screen is still open.
        assertNotNull(fragment(c, "share_card"));
    }

    @Test
    public void aFriendTappedInEarlyJanuaryWithABirthdayLateInDecemberOpensBelated() throws Exception {
        ContainerActivity c = home();
        // Utils.DAY_OF_YEAR is a mutable static. Setting it to 5 fixes the day of year the card
        // screen sees, and the finally block restores it so a failed assert leaves the date
        // unchanged for later tests.
        int today = Utils.DAY_OF_YEAR;
        Utils.DAY_OF_YEAR = 5; // January 5th
        try {
            BirthdayVO friend = new BirthdayVO();
            friend.setName("Dec Late");
            // Day 5 against a birthday on December 28 puts the birthday eight days back across the
            // year end, so the Belated tab must be the one selected.
            friend.setBirthDate("1990-12-28");
            // This friend is never saved, so it has no app id; only the card screen is opened.
            EventBus.getDefault().post(new FriendSelectEvent(friend));
            settle(2000);
            ViewPager pager = fragment(c, "cards").getView().findViewById(R.id.view_pager_category);
            assertEquals("Belated", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        } finally {
            Utils.DAY_OF_YEAR = today;
        }
    }

    @Test
    public void personalisingATemplateUploadsItAndOpensItsShareScreen() throws Exception {
        ContainerActivity c = home();
        BirthdayVO friend = friend(c);
        // Card 101 of type 1 opens the personalisation screen instead of the share screen.
        openCard(c, friend, 101, 1);
        Fragment personalize = fragment(c, "personalize_card");
        settle(1500);

        ((EditText) personalize.getView().findViewById(R.id.greetingsEditText)).setText("Happy birthday, Sam!");
        ((EditText) personalize.getView().findViewById(R.id.signEditText)).setText("Ann");
        // Send uploads the personalised card, and the share screen that follows carries the new
        // card in its card argument.
        personalize.getView().findViewById(R.id.btn_send).performClick();
        settle(3000);

        CardVO card = fragment(c, "share_card").getArguments().getParcelable("card");
        // The stored card is read with an empty token; its title and id must match, and the
        // rendered PNG must be served from the cdn path under the same id.
        JSONObject stored = call("GET", "user/cards/" + card.getId(), "", null);
        assertEquals("Your own balloons", stored.getString("title"));
        assertEquals(card.getId(), stored.getLong("card_id"));
        HttpURLConnection image = (HttpURLConnection) new URL("http://localhost:8765/cdn/user-cards/" + card.getId() + ".png").openConnection();
        assertEquals(200, image.getResponseCode());
    }

    @Test
    public void aPersonalisedCardTheServerRefusesHidesTheLoaderAndSaysSo() throws Exception {
        ContainerActivity c = home();
        openCard(c, friend(c), 101, 1);
        Fragment personalize = fragment(c, "personalize_card");
        settle(1500);

        ((EditText) personalize.getView().findViewById(R.id.signEditText)).setText("Ann");
        // Replacing the provider's static token with an expired one makes the server refuse the
        // upload.
        setStatic(IxvelixProvider.class, "_accessToken", "expired");
        personalize.getView().findViewById(R.id.btn_send).performClick();
        settle(3000);

        // The refusal shows the upload-error toast, hides the progress view and opens no share
        // screen.
        assertEquals(c.getString(R.string.card_upload_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, c.findViewById(R.id.loading_cards_progress).getVisibility());
        assertNull(fragment(c, "share_card"));
    }

    @Test
    public void receivedCardsListWhatTheServerHoldsAndOpenTheThanksCard() throws Exception {
        ContainerActivity c = home();
        // Received cards show their senders' Facebook avatars: this user is signed in to Facebook.
        com.facebook.FacebookSdk.setTestAccount("4242", "Me Receiver", "me@example.com", "fbtoken").signIn();
        // A fresh email per run is set on this user's account; the other account's birthday points
        // to this address.
        String email = "me" + (++_seq) + "@example.com";
        call("POST", "users/me", PreferencesHelper.getAccessToken(c), "email=" + email);
        // Another account sends card 4 to a birthday with this user's email.
        String other = call("POST", "oauth/token", "", "grant_type=advertising&advertising_identifier=other" + _seq).getString("access_token");
        String birthday = call("PUT", "users/me/birthdays", other, "first_name=Ann&last_name=Sender&birthday=1980-05-06&email=" + email).getString("id");
        call("PUT", "users/me/sentcards", other, "card_id=4&delivery=email&birthday_id=" + birthday);

        c.findViewById(R.id.txt_received_cards).performClick();
        settle(2000);
        assertNotNull(fragment(c, "received_cards"));
        List<Long> shown = gridCards(c.getWindow().getDecorView(), new ArrayList<>());
        // This is list equality: there must be exactly one received card, card 4, and nothing
        // else.
        assertEquals(List.of(4L), shown);

        // Received cards sit in the grid as type 3, so the tap matches id 4 with that type.
        assertTrue(clickCard(c.getWindow().getDecorView(), 4, 3));
        settle(1500);
        Fragment thanks = fragment(c, "share_card");
        assertTrue(thanks.getView().findViewById(R.id.btn_send_thanks).isShown());
        assertEquals(4, ((CardVO) thanks.getArguments().getParcelable("card")).getId());

        // "Send thanks" to a sender who is not among this user's friends: the thank-you cards, one opens its share screen.
        thanks.getView().findViewById(R.id.btn_send_thanks).performClick();
        settle(1500);
        // The thank-you grid is searched the same way; card 3 of type 0 must open the share screen
        // for card 3.
        assertTrue(clickCard(c.getWindow().getDecorView(), 3, 0));
        settle(1500);
        assertEquals(3, ((CardVO) fragment(c, "share_card").getArguments().getParcelable("card")).getId());
    }

    @Test
    public void trendCelebrityAndHolidayOpenTheirCards() throws Exception {
        ContainerActivity c = home();
        EventBus.getDefault().post(new TrendingSelectEvent(CategoriesManager.getInstance().getTrending()));
        settle(1500);
        Fragment trend = fragment(c, "share_card");
        // The trend opens card 3 straight away, with the SMS and email buttons hidden.
        assertEquals(3, ((CardVO) trend.getArguments().getParcelable("card")).getId());
        assertTrue(!trend.getView().findViewById(R.id.img_sms).isShown() && !trend.getView().findViewById(R.id.img_email).isShown());
        // Back leaves the share screen before the next selection is posted.
        c.onBackPressed();
        settle(1000);

        // The first celebrity opens card 1; the holiday named Christmas then fills a grid that
        // must include card 9.
        CelebrityVO ada = FriendsListManager.getInstance().getCelebrities().get(0);
        EventBus.getDefault().post(new CelebritySelectEvent(ada));
        settle(1500);
        assertEquals(1, ((CardVO) fragment(c, "share_card").getArguments().getParcelable("card")).getId());
        c.onBackPressed();
        settle(1000);

        EventBus.getDefault().post(new HolidaySelectEvent(CategoriesManager.getInstance().findHolidayByName("Christmas")));
        settle(2000);
        assertTrue(gridCards(c.getWindow().getDecorView(), new ArrayList<>()).contains(9L));
    }

    @Test
    public void twitterAndPinterestFillTheCelebrityTemplateAndRecordNothing() throws Exception {
        ContainerActivity c = home();
        CelebrityVO ada = FriendsListManager.getInstance().getCelebrities().get(0);
        EventBus.getDefault().post(new CelebritySelectEvent(ada));
        settle(1500);
        // The sent-card count is taken before sharing, so the final check shows that neither
        // channel added a record.
        JSONArray before = call("GET", "users/me/sentcards", PreferencesHelper.getAccessToken(c), null).getJSONArray("data");

        c.findViewById(R.id.img_tw).performClick();
        settle(2000);
        // Each click's intent is read right after it, so the tweet and pin intents are not mixed
        // up. Both carry the celebrity's name and the card 1 link as query parameters.
        Uri tweet = nextIntent(c).getData();
        assertEquals("Happy birthday, Ada Lovelace! #AdaLovelace", tweet.getQueryParameter("text"));
        assertEquals("http://localhost:8765/web/card/1", tweet.getQueryParameter("url"));

        c.findViewById(R.id.img_pin).performClick();
        settle(2000);
        Uri pin = nextIntent(c).getData();
        assertEquals("Happy birthday, Ada Lovelace!", pin.getQueryParameter("description"));
        assertEquals("http://localhost:8765/web/card/1", pin.getQueryParameter("url"));
        assertEquals(before.length(), call("GET", "users/me/sentcards", PreferencesHelper.getAccessToken(c), null).getJSONArray("data").length());
    }
}
