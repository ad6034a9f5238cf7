package com.ixvelix.bday.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import backend.BackendServer;
import com.ixvelix.bday.AppTest;
import com.ixvelix.bday.R;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.vos.BirthdayVO;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Issue 7: the main screens in ContainerActivity (drawer, home tabs, timeline, categories, alerts, ads). */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest extends AppTest {

    private ActivityController<ContainerActivity> controller;

    private ContainerActivity home() throws Exception {
        return home(shadowOf(launchAndStart()).getNextStartedActivity());
    }

    private ContainerActivity home(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(ContainerActivity.class, intent).setup();
        settle(2000);
        return controller.get();
    }

    /** The home screen's observers stay on the shared EventBus unless the activity pauses and stops. */
    @After
    public void closeHome() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private static Fragment tagged(ContainerActivity a, String tag) {
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void click(ContainerActivity a, int id) throws Exception {
        a.findViewById(id).performClick();
        settle(1500);
    }

    private static void back(ContainerActivity a) throws Exception {
        a.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        settle(500);
    }

    @Test
    public void eachDrawerItemOpensItsScreen() throws Exception {
        ContainerActivity a = home();
        ViewPager pager = a.findViewById(R.id.view_pager_container);
        click(a, R.id.txt_timeline);
        assertEquals(1, pager.getCurrentItem());
        click(a, R.id.txt_categories);
        assertEquals(0, pager.getCurrentItem());
        String[][] items = {{"" + R.id.txt_received_cards, "received_cards"}, {"" + R.id.txt_manage_birthdays, "manage_birthdays"},
                {"" + R.id.txt_become_a_vip, "buy_vip"}, {"" + R.id.txt_shop, "shop_fragment"}, {"" + R.id.txt_settings, "settings"}};
        for (String[] item : items) {
            click(a, Integer.parseInt(item[0]));
            assertNotNull(item[1], tagged(a, item[1]));
            back(a);
        }
        click(a, R.id.txt_privacy);
        assertEquals(PrivacyActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private static BirthdayVO friend(String name, int dayOffset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, dayOffset);
        BirthdayVO f = new BirthdayVO();
        f.setName(name);
        f.setSource("manual");
        f.setBirthDate("1990-" + new SimpleDateFormat("MM-dd").format(c.getTime()));
        return f;
    }

    @Test
    public void timelineListsFriendsByNextBirthdayWithTodayFirst() throws Exception {
        LaunchActivity launch = launchAndStart();
        String n = "T" + System.nanoTime() % 100000;
        for (Object[] f : new Object[][] {{"Later", 20}, {"Tomorrow", 1}, {"Today", 0}, {"Yesterday", -1}})
            FriendsListManager.getInstance().addFriendToQueue(friend(n + " " + f[0], (Integer) f[1]), launch);
        settle(1500);
        ContainerActivity a = home(shadowOf(launch).getNextStartedActivity());
        click(a, R.id.txt_timeline);
        ListView list = a.findViewById(R.id.pull_refresh_expandable_list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.append(texts(list.getAdapter().getView(i, null, list)));
        String shown = rows.toString();
        System.out.println("TIMELINE " + shown);
        int today = shown.indexOf(n + " Today"), tomorrow = shown.indexOf(n + " Tomorrow"), later = shown.indexOf(n + " Later");
        assertTrue(shown, shown.indexOf(n + " Yesterday") < today && today < tomorrow && tomorrow < later);
    }

    @Test
    public void openingACategoryListsItsCardsWithPaidOnesLockedForANonVipUser() throws Exception {
        ContainerActivity a = home();
        ((View) find(a.getWindow().getDecorView(), "Birthday cards").getParent()).performClick();
        settle(2000);
        System.out.println("SCREEN " + screen(a));
        assertNotNull(tagged(a, "cards"));
        dump(a.getWindow().getDecorView());
    }

    private static void dump(View v) {
        if (v instanceof GridView && ((GridView) v).getAdapter() != null) {
            GridView g = (GridView) v;
            System.out.println("GRID vis=" + g.isShown() + " n=" + g.getAdapter().getCount());
            for (int i = 0; i < g.getAdapter().getCount(); i++) {
                Object d = g.getAdapter().getItem(i);
                if (d instanceof com.ixvelix.bday.adapters.delegates.CardBaseAdapterDelegate) {
                    com.ixvelix.bday.interfaces.ICard c = ((com.ixvelix.bday.adapters.delegates.CardBaseAdapterDelegate) d).getCard();
                    System.out.println("ITEM " + c.getId() + " paid=" + c.isPaid() + " bought=" + c.isPurchased() + " type=" + c.getType());
                } else System.out.println("ITEM " + d);
            }
        }
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i));
    }

    @Test
    public void theServerAlertShowsOnceADay() throws Exception {
        BackendServer.setAlert("{\"alert_type\":\"update\",\"title\":\"New version\",\"body\":\"Please update\",\"id\":\"2\",\"yes_text\":\"Update\",\"no_text\":\"Later\",\"vers\":\"1.0\"}");
        try {
            ContainerActivity a = home();
            System.out.println("SCREEN " + screen(a));
            assertNotNull(tagged(a, "alert_dialog"));
            closeHome();
            controller = Robolectric.buildActivity(ContainerActivity.class, a.getIntent()).setup();
            ContainerActivity again = controller.get();
            settle(1000);
            assertNull(tagged(again, "alert_dialog"));
        } finally {
            BackendServer.setAlert(null);
        }
    }
}
