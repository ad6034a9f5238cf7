package com.ixvelix.bday.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import com.ixvelix.bday.adapters.delegates.CardBaseAdapterDelegate;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.AppTest;
import com.ixvelix.bday.activities.ContainerActivity;
import com.ixvelix.bday.activities.LaunchActivity;
import com.ixvelix.bday.events.FriendSelectEvent;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.vos.BirthdayVO;
import de.greenrobot.event.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardsJobsTest extends AppTest {

    private ContainerActivity home() throws Exception {
        LaunchActivity launch = launchAndStart();
        Intent intent = shadowOf(launch).getNextStartedActivity();
        ContainerActivity c = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
        settle(2000);
        return c;
    }

    @Test
    public void explore() throws Exception {
        ContainerActivity c = home();
        BirthdayVO b = new BirthdayVO();
        b.setName("Sam Smsfriend");
        b.setBirthDate("1990-03-04");
        b.setPhone("5551234");
        b.setEmail("sam@example.com");
        b.setGender("male");
        b.setSource("manual");
        FriendsListManager.getInstance().addFriendToQueue(b, c);
        settle(1500);
        System.out.println("APPID " + b.getAppId());
        EventBus.getDefault().post(new FriendSelectEvent(b));
        settle(2000);
        System.out.println("SCREEN " + screen(c));
        assertTrue(clickCard(c.getWindow().getDecorView(), 3, 0));
        settle(2000);
        System.out.println("SCREEN " + screen(c));
        c.findViewById(com.ixvelix.bday.R.id.img_sms).performClick();
        settle(3000);
        Intent sent = shadowOf(c).getNextStartedActivity();
        System.out.println("INTENT " + sent + " " + (sent == null ? "" : sent.getExtras()));
        System.out.println("SENT " + get("users/me/sentcards", PreferencesHelper.getAccessToken(c)));
    }

    static String get(String path, String token) throws Exception {
        java.net.HttpURLConnection k = (java.net.HttpURLConnection) new java.net.URL("http://localhost:8765/" + path + "?access_token=" + token).openConnection();
        try (java.io.InputStream in = k.getResponseCode() < 400 ? k.getInputStream() : k.getErrorStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** Taps the card (id, type) in the visible card grid. */
    static boolean clickCard(View v, long id, int type) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof GridView) {
            GridView g = (GridView) v;
            for (int i = 0; g.getAdapter() != null && i < g.getAdapter().getCount(); i++) { Object it = g.getAdapter().getItem(i); System.out.println("GRID " + it + " " + (it instanceof CardBaseAdapterDelegate ? ((CardBaseAdapterDelegate) it).getCard().getId() + "/" + ((CardBaseAdapterDelegate) it).getCard().getType() : "")); }
            for (int i = 0; g.getAdapter() != null && i < g.getAdapter().getCount(); i++) {
                Object item = g.getAdapter().getItem(i);
                if (item instanceof CardBaseAdapterDelegate && ((CardBaseAdapterDelegate) item).getCard().getId() == id
                        && ((CardBaseAdapterDelegate) item).getCard().getType() == type)
                    return g.performItemClick(null, i, i);
            }
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (clickCard(((ViewGroup) v).getChildAt(i), id, type)) return true;
        return false;
    }
}
