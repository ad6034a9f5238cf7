/*
 * Drives the home container under Robolectric: each test signs up through the launcher, takes the
 * intent the launcher asked to start, and builds ContainerActivity from it by hand. The tests then
 * check drawer navigation, timeline order and banners, category tiles and card locks, the bottom
 * ad margin, the email prompt, the FAB menu, the connection dialog, consent and server alerts.
 * Both activity controllers are kept in fields so the @After methods can tear the screens down.
 * Those methods also reset the launcher's static counters and the sticky EventBus events, so no
 * state reaches the next test. Every UI step is followed by settle with a wait sized for that
 * step.
 */
package com.ixvelix.bday.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.fragment.app.DialogFragment;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.internal.ads.vh;
import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.adapters.delegates.CardAdapterDelegate;
import com.ixvelix.bday.data.FetchNotCachingDataAsyncTask;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.interfaces.ICard;
import org.robolectric.shadows.ShadowNetworkInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import backend.BackendServer;
import com.ixvelix.bday.AppTest;
import com.ixvelix.bday.R;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.HolidayVO;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main screens in ContainerActivity (drawer, home tabs, timeline, categories, alerts, ads). */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest extends AppTest {

    /**
     * Set only by home(Intent). It is null in any test that never builds a home screen, which
     * closeHome relies on.
     */
    private ActivityController<ContainerActivity> controller;
    /**
     * JUnit makes a new test instance per method, so this is null unless this test called start().
     */
    private ActivityController<LaunchActivity> launcher;

    /** AppTest.launchAndStart, keeping the launcher's controller so it can be stopped after the test. */
    private LaunchActivity start() throws Exception {
        // setup() takes the launcher through create, start, resume and visible. The start button
        // is then found by its text and clicked, and the longer wait gives the sign-up and load
        // time to finish before the next started intent is read.
        launcher = Robolectric.buildActivity(LaunchActivity.class).setup();
        settle(3000);
        find(launcher.get().getWindow().getDecorView(), launcher.get().getString(R.string.start)).performClick();
        settle(6000);
        return launcher.get();
    }

    private ContainerActivity home() throws Exception {
        // The launcher's request to open the home screen is only recorded. getNextStartedActivity
        // removes that intent from the record, so tests that need a second home keep the intent
        // and call home(Intent) again.
        return home(shadowOf(start()).getNextStartedActivity());
    }

    private ContainerActivity home(Intent intent) throws Exception {
        // This replaces the field without closing the previous controller, so tests that rebuild
        // the home call closeHome first.
        controller = Robolectric.buildActivity(ContainerActivity.class, intent).setup();
        settle(2000);
        return controller.get();
    }

    /** The home screen's and launcher's observers stay on the shared EventBus unless they pause and stop. */
    @After
    public void closeHome() {
        if (controller != null) controller.pause().stop().destroy();
        // Clearing the field makes the @After call a no-op after a test has already closed its
        // home mid-test.
        controller = null;
    }

    /** Then lets the test's background tasks end, so their events reach no later test. */
    @After
    public void closeLauncher() throws Exception {
        if (launcher != null) launcher.pause().stop().destroy();
        // The real sleep lets work on other threads finish. The settle afterwards runs whatever
        // that work posted back to the main thread.
        Thread.sleep(2000);
        settle(1000);
        // The launcher counts its starts in a static field (a 4th start in a row logs out): each test is one start.
        java.lang.reflect.Field reloads = LaunchActivity.class.getDeclaredField("_reloadedCount");
        reloads.setAccessible(true);
        reloads.set(null, 0);
        // FirstLaunchFragment's load flag is also static and outlives the activity, so it is reset
        // to keep the next test's launcher from seeing this test's load as already done.
        java.lang.reflect.Field loaded = com.ixvelix.bday.fragments.FirstLaunchFragment.class.getDeclaredField("_isLoadCompleted");
        loaded.setAccessible(true);
        loaded.set(null, false);
        // Sticky events stay on the default bus until removed. Without this, a subscriber in a
        // later test that registers for sticky events would receive this test's last ones.
        de.greenrobot.event.EventBus.getDefault().removeAllStickyEvents();
    }

    private static Fragment tagged(ContainerActivity a, String tag) {
        // Returns null when no fragment with that tag is added, so the tests use it both to check
        // that a screen is there and that it has gone.
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void click(ContainerActivity a, int id) throws Exception {
        a.findViewById(id).performClick();
        settle(1500);
    }

    private static void back(ContainerActivity a) throws Exception {
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE clears every entry. This returns
        // to the home screen however many screens the last click pushed.
        a.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        settle(500);
    }

    @Test
    public void eachDrawerItemOpensItsScreen() throws Exception {
        ContainerActivity a = home();
        ViewPager pager = a.findViewById(R.id.view_pager_container);
        click(a, R.id.txt_timeline);
        // The timeline item turns the pager to page 1 and the categories item turns it back to
        // page 0.
        assertEquals(1, pager.getCurrentItem());
        click(a, R.id.txt_categories);
        assertEquals(0, pager.getCurrentItem());
        // The ids are stored as strings so that each id and its expected fragment tag fit in one
        // String[][]. They are parsed back to ints in the loop.
        String[][] items = {{"" + R.id.txt_received_cards, "received_cards"}, {"" + R.id.txt_manage_birthdays, "manage_birthdays"},
                {"" + R.id.txt_become_a_vip, "buy_vip"}, {"" + R.id.txt_shop, "shop_fragment"}, {"" + R.id.txt_settings, "settings"}};
        for (String[] item : items) {
            click(a, Integer.parseInt(item[0]));
            assertNotNull(item[1], tagged(a, item[1]));
            // Emptying the back stack after each item makes the next click start from the home
            // screen.
            back(a);
        }
        click(a, R.id.txt_privacy);
        // Privacy opens a separate activity, not a fragment, so this checks the class of the
        // intent the home screen asked to start.
        assertEquals(PrivacyActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private static BirthdayVO friend(String name, int dayOffset) {
        Calendar c = Calendar.getInstance();
        // Calendar.add carries the offset across month and year ends. Only month and day are kept
        // below, so an offset past the year's end gives a birthday early in the year.
        c.add(Calendar.DAY_OF_YEAR, dayOffset);
        BirthdayVO f = new BirthdayVO();
        f.setName(name);
        f.setSource("manual");
        // The year is fixed, so only the month and day decide where the friend falls. An offset of
        // 0 gives today's month and day, and an offset of -1 gives the day before.
        f.setBirthDate("1990-" + new SimpleDateFormat("MM-dd").format(c.getTime()));
        return f;
    }

    @Test
    public void timelineListsFriendsByNextBirthdayWithTodayFirst() throws Exception {
        LaunchActivity launch = start();
        // The friends list as it was, restored once the rows have been read.
        ArrayList<BirthdayVO> before = FriendsListManager.getInstance().getCopySortedFriends();
        // nanoTime modulo 100000 gives a prefix from T0 to T99999, so this test's rows can be
        // picked out among the friends that are already there.
        String n = "T" + System.nanoTime() % 100000;
        // The friends are queued in the reverse of the expected order, so any order the timeline
        // shows comes from its sorting and not from the queue.
        for (Object[] f : new Object[][] {{"Later", 20}, {"Tomorrow", 1}, {"Today", 0}, {"Yesterday", -1}})
            FriendsListManager.getInstance().addFriendToQueue(friend(n + " " + f[0], (Integer) f[1]), launch);
        settle(1500);
        ContainerActivity a = home(shadowOf(launch).getNextStartedActivity());
        click(a, R.id.txt_timeline);
        ListView list = a.findViewById(R.id.pull_refresh_expandable_list);
        StringBuilder rows = new StringBuilder();
        // getView with a null convertView inflates every row, including rows off screen, and
        // texts() joins each row's text into one string that can be searched.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.append(texts(list.getAdapter().getView(i, null, list)));
        String shown = rows.toString();
        int today = shown.indexOf(n + " Today"), tomorrow = shown.indexOf(n + " Tomorrow"), later = shown.indexOf(n + " Later");
        // The row positions in that string must run yesterday, today, tomorrow, later. The whole
        // string is the failure message, so a failure shows what the timeline drew.
        assertTrue(shown, shown.indexOf(n + " Yesterday") < today && today < tomorrow && tomorrow < later);
        FriendsListManager.getInstance().setSortedFriends(before);
    }

    /** The featured banner rows (FB, VIP, contacts) the timeline shows, by their delegates' names. */
    private static List<String> banners(ContainerActivity a) {
        ListView list = a.findViewById(R.id.pull_refresh_expandable_list);
        List<String> shown = new ArrayList<>();
        // Only laid-out children are walked, and each is mapped to its adapter position through
        // getFirstVisiblePosition. Banners scrolled off screen are therefore not counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each adapter item is a delegate, and banner rows are recognised by the suffix of
            // their class name.
            String row = list.getAdapter().getItem(list.getFirstVisiblePosition() + i).getClass().getSimpleName();
            if (row.endsWith("BannerAdapterDelegate")) shown.add(row);
        }
        return shown;
    }

    @Test
    public void closingTheVipBannerLeavesTheContactsBannerToComeNext() throws Exception {
        // The FB banner was closed today; the contacts banner was the last one shown.
        Context app = RuntimeEnvironment.getApplication();
        PreferencesHelper.saveFBBannerCloseTime(app, System.currentTimeMillis());
        PreferencesHelper.saveLastClosedBanner(app, 2);
        // The intent is kept so the home screen can be built a second time from the same launch.
        Intent intent = shadowOf(start()).getNextStartedActivity();
        ContainerActivity a = home(intent);
        click(a, R.id.txt_timeline);
        assertEquals(List.of("VipBannerAdapterDelegate"), banners(a));
        // findViewById returns the first matching close button under the list. That is the VIP
        // banner's, since the check above shows it is the only banner.
        a.findViewById(R.id.pull_refresh_expandable_list).findViewById(R.id.img_close).performClick();
        settle(500);
        // Closing the home screen and building it again shows that the next banner is chosen from
        // what the close stored, not from state held in the view.
        closeHome();
        a = home(intent);
        click(a, R.id.txt_timeline);
        assertEquals(List.of("ContactsBannerAdapterDelegate"), banners(a));
    }

    @Test
    public void afterTheTimelineReloadsClosingTheVipBannerStillClosesOnlyIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferencesHelper.saveFBBannerCloseTime(app, System.currentTimeMillis());
        PreferencesHelper.saveLastClosedBanner(app, 2);
        ContainerActivity a = home();
        click(a, R.id.txt_timeline);
        // As the home screen does after a login result: the friends reload into the list already shown.
        ((com.ixvelix.bday.fragments.SmartLogicContainerFragment) tagged(a, ContainerActivity.SMART_FLOW_FRAGMENT)).updateFriendsList();
        settle(3000);
        assertEquals(List.of("VipBannerAdapterDelegate"), banners(a));
        a.findViewById(R.id.pull_refresh_expandable_list).findViewById(R.id.img_close).performClick();
        settle(500);
        // The same list now shows the contacts banner without a rebuild.
        assertEquals(List.of("ContactsBannerAdapterDelegate"), banners(a));
        // The last closed banner is still 2 and the contacts close time is still -1. This shows
        // that closing the VIP banner recorded nothing for the contacts banner.
        assertEquals(2, PreferencesHelper.getLastClosedBanner(app));
        assertEquals(-1, PreferencesHelper.getContactsBannerCloseTime(app));
    }

    @Test
    public void openingACategoryListsItsCardsWithPaidOnesLockedForANonVipUser() throws Exception {
        ContainerActivity a = home();
        ((View) find(a.getWindow().getDecorView(), "Birthday cards").getParent()).performClick();
        settle(2000);
        assertNotNull(tagged(a, "cards"));
        List<String> grids = new ArrayList<>();
        // Collects one "[id state, ...]" string for each card grid on screen, in depth-first view
        // order.
        cards(a.getWindow().getDecorView(), grids);
        // The tile opens For Everyone (cards 2, 3, 5; 2 stands behind its template) beside the VIP category 1001 (cards 5, 6).
        assertTrue(grids.toString(), grids.contains("[3 free, 5 locked]"));
        assertTrue(grids.toString(), grids.contains("[5 locked, 6 locked]"));
        // The cover must be both shown and carry the become-VIP text. A hidden cover or one
        // without the offer fails the check.
        View cover = a.findViewById(R.id.layout_vip);
        assertTrue(cover.isShown() && find(cover, a.getString(R.string.become_vip)) != null);
    }

    /** The title of the page that the home's super category tile (found by its title) opens among the card pages. */
    private static String tileOpens(ContainerActivity a, String title) throws Exception {
        ((View) find(a.getWindow().getDecorView(), title).getParent()).performClick();
        settle(2000);
        // The cards fragment is found by its tag, and its own pager gives the title of the page
        // the tile turned to.
        ViewPager pager = tagged(a, "cards").getView().findViewById(R.id.view_pager_category);
        return pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString();
    }

    @Test
    public void theBirthdayTileOpensForEveryoneWithNoBirthdayTodayAndForHerOnAFemaleFriendsBirthday() throws Exception {
        LaunchActivity launch = start();
        Intent intent = shadowOf(launch).getNextStartedActivity();
        assertEquals("For Everyone", tileOpens(home(intent), "Birthday cards"));
        // The first home is closed before the friend is added, so its observers are off the bus
        // when the second home is built.
        closeHome();
        BirthdayVO her = friend("Her " + System.nanoTime() % 100000, 0);
        // An offset of 0 gives a birthday today, and the female gender is what the test expects to
        // switch the tile to the For Her page.
        her.setGender("female");
        FriendsListManager.getInstance().addFriendToQueue(her, launch);
        settle(1500);
        assertEquals("For Her", tileOpens(home(intent), "Birthday cards"));
    }

    @Test
    public void theHolidayTileOpensTheHolidayPagesAtTodaysOrTheNextHoliday() throws Exception {
        ContainerActivity a = home();
        // The expected page is the next holiday unless today's events contain one. If several
        // holidays fall today, the loop keeps the last.
        HolidayVO expected = CategoriesManager.getInstance().getNextHoliday();
        for (BirthdayVO e : FriendsListManager.getInstance().getTodayEvents()) if (e instanceof HolidayVO) expected = (HolidayVO) e;
        assertEquals(expected.getName(), tileOpens(a, a.getString(R.string.holiday_cards)));
    }

    /** Each card grid under v as its cards, "id locked" or "id free", as the card delegates draw them. */
    private static void cards(View v, List<String> grids) {
        // Grids with no adapter are skipped. The walk still goes on into a grid's children, so
        // grids nested deeper are found as well.
        if (v instanceof GridView && ((GridView) v).getAdapter() != null) {
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < ((GridView) v).getAdapter().getCount(); i++) {
                Object d = ((GridView) v).getAdapter().getItem(i);
                // Items that are not card delegates are left out, so only cards appear in the
                // string.
                if (!(d instanceof CardAdapterDelegate)) continue;
                ICard c = ((CardAdapterDelegate) d).getCard();
                // A card is locked only when isPaid() is nonzero and it is neither purchased nor
                // covered by VIP. For example, a paid, unbought card seen by a non-VIP user gives
                // "5 locked", and any card whose isPaid() is 0 gives "free".
                ids.add(c.getId() + (c.isPaid() != 0 && !(c.isPurchased() || VipStatus.isVip2()) ? " locked" : " free"));
            }
            // List.toString renders the grid as "[3 free, 5 locked]", the form the assertions
            // compare against.
            grids.add(ids.toString());
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) cards(((ViewGroup) v).getChildAt(i), grids);
    }

    @Test
    public void noBannerAdTakesRoomWhileTheAdStandInHasNone() throws Exception {
        Intent intent = shadowOf(start()).getNextStartedActivity();
        ContainerActivity a = home(intent);
        View content = a.findViewById(R.id.fragments_container);
        // Margins from getLayoutParams are in pixels. A margin of 0 means nothing has taken room
        // below the fragments.
        assertEquals(0, ((ViewGroup.MarginLayoutParams) content.getLayoutParams()).bottomMargin);
        closeHome();
        // The flag is set before the second home is built, because the margin is decided while the
        // screen is set up. The finally block resets it so later tests start without it.
        vh.setFill(true);
        try {
            a = home(intent);
            assertEquals(30, ((ViewGroup.MarginLayoutParams) a.findViewById(R.id.fragments_container).getLayoutParams()).bottomMargin);
        } finally {
            vh.setFill(false);
        }
    }

    @Test
    public void aReturningUserWithoutEmailIsAskedForItAndTheServerStoresIt() throws Exception {
        LaunchActivity launch = start();
        // Marking the user as not just installed makes this a returning user, which is when the
        // email prompt is expected.
        AppSettings.getInstance().getUser().setJustInstalled(false);
        shadowOf(launch.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ContainerActivity a = home(shadowOf(launch).getNextStartedActivity());
        // If the dialog is not shown, the lookup gives null and the test fails with a
        // NullPointerException at getDialog.
        DialogFragment dialog = (DialogFragment) tagged(a, "enter_email_dialog");
        View root = dialog.getDialog().getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.user_email)).setText("ann@example.com");
        root.findViewById(R.id.btn_ok).performClick();
        settle(1500);
        assertEquals("ann@example.com", AppSettings.getInstance().getUser().getEmail());
        // The preference shows that the prompt is recorded as asked, as well as the email being
        // stored on the user.
        assertTrue(PreferencesHelper.wasEmailAsked(a));
    }

    @Test
    public void theFabMenuAddsFromContactsOrManually() throws Exception {
        ContainerActivity a = home();
        // The contacts action leaves the home screen for ContactsAccessActivity, while the manual
        // action stays in place and adds the add_friend fragment.
        click(a, R.id.fab_contacts);
        assertEquals(ContactsAccessActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(a, R.id.fab_manually);
        assertNotNull(tagged(a, "add_friend"));
    }

    @Test
    public void aLostConnectionShowsTheReconnectDialogUntilItReturns() throws Exception {
        ContainerActivity a = home();
        ShadowNetworkInfo network = shadowOf(((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
        // Changing the shadowed network state alone notifies no one, so each change is followed by
        // the connectivity broadcast the home screen listens for.
        network.setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle(500);
        assertNotNull(tagged(a, "connection_error"));
        network.setConnectionStatus(NetworkInfo.State.CONNECTED);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle(500);
        // After the reconnect broadcast, the dialog's fragment must be removed, not merely hidden.
        assertNull(tagged(a, "connection_error"));
    }

    @Test
    public void theConsentFormStoresAPersonalizedChoiceAndOffersVipForAdFree() throws Exception {
        LaunchActivity launch = start();
        Intent intent = shadowOf(launch).getNextStartedActivity();
        try {
            // The choice is static and outlives this test, so the finally block clears it.
            ConsentForm.setChoice(ConsentStatus.PERSONALIZED, false);
            // The setting is false before any home exists and true once a home has been built.
            // This shows the personalized choice is stored during the home screen's setup.
            assertFalse(ContainerActivity.euConsentSetting(launch));
            assertTrue(ContainerActivity.euConsentSetting(home(intent)));
            closeHome();
            // commit() writes synchronously, so the cleared consent is in place before the next
            // home reads it and asks again.
            launch.getSharedPreferences("CONSENT", Context.MODE_PRIVATE).edit().clear().commit();
            ConsentForm.setChoice(ConsentStatus.NON_PERSONALIZED, true);
            // With the non-personalized choice and its flag set, the new home is expected to open
            // the VIP purchase screen.
            assertNotNull(tagged(home(intent), "buy_vip"));
        } finally {
            ConsentForm.setChoice(null, false);
        }
    }

    private static void confirm(ContainerActivity a, String tag) throws Exception {
        ((DialogFragment) tagged(a, tag)).getDialog().getWindow().getDecorView().findViewById(R.id.btn_ok).performClick();
        settle(300);
    }

    @Test
    public void theServerAlertShowsOnceADay() throws Exception {
        BackendServer.setAlert("{\"alert_type\":\"update\",\"title\":\"New version\",\"body\":\"Please update\",\"id\":\"2\",\"yes_text\":\"Update\",\"no_text\":\"Later\",\"vers\":\"1.0\"}");
        try {
            ContainerActivity a = home();
            confirm(a, "alert_dialog");
            // Confirming the update alert starts a view intent on the app's store page.
            assertEquals("market://details?id=com.ixvelix.bday", shadowOf(a).getNextStartedActivity().getDataString());
            Intent intent = a.getIntent();
            closeHome();
            // A second home on the same day shows no alert, because one was already shown today.
            assertNull(tagged(home(intent), "alert_dialog"));
            closeHome();
            // Another alert, loaded as the launcher loads it, a day short of a year after the last one was shown.
            BackendServer.setAlert("{\"alert_type\":\"info\",\"title\":\"News\",\"body\":\"Read this\",\"id\":\"3\",\"yes_text\":\"Open\",\"no_text\":\"Later\",\"yes_link\":\"http://localhost:8765/web/news\",\"vers\":\"1.0\"}");
            // The fetch task loads the new alert the way the launcher does. The settle lets it
            // finish before the next home reads it.
            new FetchNotCachingDataAsyncTask(a).execute();
            settle(1500);
            // Here 364 days is 364 × 86,400,000 = 31,449,600,000 ms. The long literal keeps the
            // product out of int range, whose limit is 2,147,483,647.
            PreferencesHelper.saveLastTimeAlertShown(a, System.currentTimeMillis() - 364L * 24 * 3600 * 1000);
            a = home(intent);
            confirm(a, "alert_dialog");
            // The info alert's OK opens its yes_link, not the store page.
            assertEquals("http://localhost:8765/web/news", shadowOf(a).getNextStartedActivity().getDataString());
        } finally {
            BackendServer.setAlert(null);
        }
    }
}
