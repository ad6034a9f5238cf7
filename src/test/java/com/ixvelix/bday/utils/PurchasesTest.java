/*
 * Drives the app's VIP, card pack and premium card purchases through its own screens under
 * Robolectric. Each test opens the home screen with home, navigates with tap or packScreen, and
 * hands the purchase result back with answer. It then compares the user settings, toasts, visible
 * views and the local backend's records. The backend is read both over HTTP with server and
 * directly through reflection with backend. The @Before step resets billing, restarts the backend
 * on port 8765 and unregisters EventBus subscribers left by earlier tests; @After tears down the
 * home activity.
 */
package com.ixvelix.bday.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import backend.BackendServer;
import com.android.vending.billing.BillingServiceStandIn;
import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.AppTest;
import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.BaseActivity;
import com.ixvelix.bday.activities.BuyCardsPackActivity;
import com.ixvelix.bday.activities.ContainerActivity;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.managers.CategoriesManager;
import de.greenrobot.event.EventBus;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Scanner;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Purchases as the user makes them: the billing stand-in answers unpaid unless a test gives it a purchase, and
 * in_app_hash is a placeholder, so the app's signature check refuses every purchase a test gives it. Nothing is
 * unlocked, and the replacement server confirms no payment.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest extends AppTest {
    /**
     * Set only by home; it stays null in a test that never opens the home screen, which is why
     * close checks it.
     */
    private ActivityController<ContainerActivity> _home;

    @Before
    public void unpaid() throws Exception {
        // Clears purchases and owned items queued by an earlier test, so every test starts unpaid.
        BillingServiceStandIn.reset();
        // A fresh server: a test's change of the settings (the VIP purchase mode) must not outlive it.
        BackendServer.stop();
        // Port 8765 is the one that server builds its URLs for.
        BackendServer.start(8765);
        // Observers of earlier tests' activities and InAppPurchase singletons would answer this test's events too.
        Field f = EventBus.class.getDeclaredField("typesBySubscriber");
        f.setAccessible(true);
        // The keys are copied into a list first, because unregister changes the map while the loop
        // walks it.
        for (Object s : new ArrayList<>(((Map<Object, ?>) f.get(EventBus.getDefault())).keySet())) {
            // The enclosing class matches inner or anonymous subscribers declared inside those
            // classes; a top-level subscriber has no enclosing class and is left registered.
            Class<?> owner = s.getClass().getEnclosingClass();
            if (owner == InAppPurchase.class || owner == ContainerActivity.class || owner == BaseActivity.class) EventBus.getDefault().unregister(s);
        }
    }

    @After
    public void close() {
        // Runs the lifecycle down in order, so the activity's pause and destroy work happens
        // before the next test.
        if (_home != null) _home.pause().stop().destroy();
    }

    /** The home screen after the first start; with a card id, that card's screen as a card deep link opens it. */
    private ContainerActivity home(long cardId) throws Exception {
        // The launch screen forwards to the home screen, and that forwarded intent is reused to
        // build ContainerActivity.
        Intent intent = shadowOf(launchAndStart()).getNextStartedActivity();
        // Only a positive id adds the deep-link extras; home(-1) opens the plain home screen.
        if (cardId > 0) intent.putExtra("screen_behavior", 3).putExtra("card", CategoriesManager.getInstance().getCardById(cardId));
        _home = Robolectric.buildActivity(ContainerActivity.class, intent).setup();
        settle(2000);
        return _home.get();
    }

    /** The Play Store's purchase screen, that the app started for a result, hands the activity its answer. */
    private static void answer(Activity a) throws Exception {
        settle(1500);
        Instrumentation.ActivityResult result = BillingServiceStandIn.purchaseScreenResult();
        // The request code comes from the last IntentSender the activity started, so the activity
        // matches the result to its own purchase request.
        shadowOf(a).callOnActivityResult(shadowOf(a).getLastIntentSenderRequest().requestCode, result.getResultCode(), result.getResultData());
        settle(3000);
    }

    /** Taps the visible text (its nearest clickable view, or its list row). */
    private static void tap(Activity a, String text) throws Exception {
        View v = find(a.getWindow().getDecorView(), text);
        while (!v.isClickable() && !(v.getParent() instanceof ListView)) v = (View) v.getParent();
        if (v.isClickable()) v.performClick();
        else ((ListView) v.getParent()).performItemClick(v, ((ListView) v.getParent()).getPositionForView(v), 0);
        settle(1000);
    }

    /** Taps the shop's pack row showing this text and opens the pack screen the tap started. */
    private static BuyCardsPackActivity packScreen(Activity home, String text) throws Exception {
        tap(home, text);
        // The intent that the row tap started is turned into a real activity; Robolectric does not
        // start it by itself.
        BuyCardsPackActivity pack = Robolectric.buildActivity(BuyCardsPackActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        settle(1000);
        return pack;
    }

    /** What the replacement server answers this user for GET path. */
    private static JSONObject server(Activity a, String path) throws Exception {
        // The access token saved by the app makes the server answer for the same user the app
        // signed in as.
        URL url = new URL("http://localhost:8765/" + path + "?access_token=" + PreferencesHelper.getAccessToken(a));
        try (InputStream in = url.openStream()) {
            // The "\\A" delimiter makes the Scanner return the whole stream as a single token.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    private static Object backend(String field) throws Exception {
        // _running is a static field holding the live server, and the requested field is read from
        // that instance.
        Field running = BackendServer.class.getDeclaredField("_running"), f = BackendServer.class.getDeclaredField(field);
        running.setAccessible(true);
        f.setAccessible(true);
        return f.get(running.get(null));
    }

    /** The states of this user's payments of the item on the server, oldest first. */
    private static String paymentStates(Activity a, String item) throws Exception {
        long user = server(a, "v1.1/users/me").getLong("id");
        StringBuilder sb = new StringBuilder();
        // Copying into a TreeMap orders the payments by their keys, and that is the order in which
        // their states are listed.
        for (JSONObject p : new java.util.TreeMap<>((Map<String, JSONObject>) backend("_payments")).values())
            if (p.getString("item").equals(item) && p.getLong("user") == user) sb.append(p.getString("state")).append(' ');
        // trim drops the trailing space; the result is "" when the user has no payment for the
        // item.
        return sb.toString().trim();
    }

    @Test
    public void vipUnpaidIsCancelledAndABoughtVipIsRefusedByTheSignatureCheck() throws Exception {
        ContainerActivity home = home(-1);
        home.findViewById(R.id.txt_become_a_vip).performClick();
        settle(1000);
        home.findViewById(R.id.btn_become_vip).performClick();
        answer(home);
        // With no purchase queued the purchase screen answers unpaid, and the server's payment
        // record ends as "cancelled".
        assertEquals("cancelled", paymentStates(home, "vip"));

        BillingServiceStandIn.setNextPurchase("vip_status_purchase");
        home.findViewById(R.id.btn_become_vip).performClick();
        answer(home);
        assertEquals(home.getString(R.string.purchase_complete_error), ShadowToast.getTextOfLatestToast());
        // The second attempt adds a payment that stays "new", because the refused purchase is
        // never confirmed.
        assertEquals("cancelled new", paymentStates(home, "vip"));
        assertFalse(AppSettings.getInstance().getUser().isVip());
        assertEquals(0, server(home, "v1.1/users/me").getInt("is_vip"));
        home.onBackPressed();
        settle(1000);
        // After going back, the ad stays visible because the user did not become VIP.
        assertEquals(View.VISIBLE, home.findViewById(R.id.ad).getVisibility());
    }

    @Test
    public void shopPackUnpaidIsCancelledAndABoughtPackIsRefusedByTheSignatureCheck() throws Exception {
        ContainerActivity home = home(-1);
        home.findViewById(R.id.txt_shop).performClick();
        settle(2000);
        BuyCardsPackActivity pack = packScreen(home, "2 cards");
        pack.findViewById(R.id.cardsPackBuyBtn).performClick();
        answer(pack);
        assertEquals("cancelled", paymentStates(home, "card_pack"));

        BillingServiceStandIn.setNextPurchase("card_pack_0_99");
        pack.findViewById(R.id.cardsPackBuyBtn).performClick();
        answer(pack);
        assertEquals("cancelled new", paymentStates(home, "card_pack"));
        // screen(pack) is the failure message, so a failing run shows what the pack screen
        // displayed.
        assertEquals(screen(pack), View.VISIBLE, pack.findViewById(R.id.cardsPackBuyBtn).getVisibility());
        assertEquals("[]", server(home, "users/me/card_packs").getJSONArray("card_pack_ids").toString());
        // The local pack list also stays unpurchased, matching the empty card_pack_ids list on the
        // server.
        assertFalse(CategoriesManager.getInstance().getPacks().get(1).isPurchased());
    }

    @Test
    public void aPackNotOnSaleIsBoughtUnderItsFullPriceSku() throws Exception {
        ContainerActivity home = home(-1);
        home.findViewById(R.id.txt_shop).performClick();
        settle(2000);
        // The "1 card" row is the pack whose full-price SKU, card_pack_2_99, is queued next.
        BuyCardsPackActivity pack = packScreen(home, "1 card");
        BillingServiceStandIn.setNextPurchase("card_pack_2_99");
        pack.findViewById(R.id.cardsPackBuyBtn).performClick();
        settle(1500);
        // The purchase screen completes only when it was opened for the SKU set above.
        assertEquals(Activity.RESULT_OK, BillingServiceStandIn.purchaseScreenResult().getResultCode());
    }

    @Test
    public void theShopAndThePackScreenShowTheBillingServicesPrices() throws Exception {
        ContainerActivity home = home(-1);
        home.findViewById(R.id.txt_shop).performClick();
        settle(2000);
        // The billing stand-in prices a SKU as its name says: card_pack_2_99 is "$2.99".
        assertTrue(screen(home), screen(home).contains("[New][1 card][$2.99][51% off][2 cards][$1.99][$0.99]"));
        BuyCardsPackActivity pack = packScreen(home, "1 card");
        assertEquals("$2.99", ((TextView) pack.findViewById(R.id.cardPackPrice)).getText().toString());
    }

    @Test
    public void premiumCardUnpaidIsCancelledAndABoughtCardIsRefusedByTheSignatureCheck() throws Exception {
        // Card 5 is opened through the deep-link extras that home adds.
        ContainerActivity home = home(5);
        home.findViewById(R.id.img_card).performClick();
        settle(500);
        tap(home, "Buy card");
        answer(home);
        assertEquals("cancelled", paymentStates(home, "card"));

        BillingServiceStandIn.setNextPurchase("premium_card");
        tap(home, "Buy card");
        answer(home);
        assertEquals(home.getString(R.string.purchase_complete_error), ShadowToast.getTextOfLatestToast());
        assertEquals("cancelled new", paymentStates(home, "card"));
        assertFalse(AppSettings.getInstance().getUser().isCardPurchased(5));
        // The premium category must not appear among the user's categories on the server.
        assertFalse(server(home, "v1.4/users/me/categories").toString().contains("\"id\":\"premium\""));
        assertEquals(View.VISIBLE, home.findViewById(R.id.watch_to_unlock).getVisibility());
    }

    @Test
    public void atStartAnOwnedVipFailsTheSignatureCheckAndIsNotRestored() throws Exception {
        // The owned purchase is queued before launch, so the app finds it when it restores
        // purchases at start.
        BillingServiceStandIn.addOwned("inapp", "vip_status_purchase");
        ContainerActivity home = home(-1);
        assertFalse(AppSettings.getInstance().getUser().isVip());
        // A refused restore leaves no payment on the server at all.
        assertEquals("", paymentStates(home, "vip"));
        assertEquals(0, server(home, "v1.1/users/me").getInt("is_vip"));
        boolean refused = false;
        // The refusal is found only in the "application_log" entries, which must name both the
        // failed check and the SKU.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("application_log"))
            refused |= item.msg.contains("verification FAILED") && item.msg.contains("vip_status_purchase");
        assertTrue(refused);
    }

    @Test
    public void subscriptionModeRefusesABoughtSubscriptionAndDoesNotApplyIt() throws Exception {
        ((JSONObject) backend("_data")).getJSONObject("v1.1.1/app/settings").getJSONObject("app").put("android_vip_purchase_mode", 4);
        ContainerActivity home = home(-1);
        home.findViewById(R.id.txt_become_a_vip).performClick();
        settle(1000);
        BillingServiceStandIn.setNextPurchase("vip_status_subscription");
        home.findViewById(R.id.btn_become_vip).performClick();
        answer(home);
        assertFalse(AppSettings.getInstance().getUser().isVip());
        assertEquals(0, server(home, "v1.1/users/me").getInt("is_vip"));
        // No VIP expiration date is stored, so the subscription was not applied on the server
        // either.
        assertEquals(JSONObject.NULL, server(home, "v1.1/users/me").get("vip_expiration_date"));
    }
}
