package com.ixvelix.bday.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import backend.BackendServer;
import com.android.vending.billing.BillingServiceStandIn;
import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.AppTest;
import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.AlbumActivity;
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
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Purchases as the user makes them: the billing stand-in answers unpaid unless a test gives it a purchase, the
 * test-purchase menu (is_production is "false") picks the SKU, and the replacement server confirms the payment.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest extends AppTest {
    private static final String TEST_SKU = "android.test.purchased";
    private ActivityController<ContainerActivity> _home;

    @Before
    public void unpaid() throws Exception {
        BillingServiceStandIn.reset();
        // A static test SKU's purchase token is the same each time and the server takes a token once: a fresh server.
        BackendServer.stop();
        BackendServer.start(8765);
        // Observers of earlier tests' activities and InAppPurchase singletons would answer this test's events too.
        Field f = EventBus.class.getDeclaredField("typesBySubscriber");
        f.setAccessible(true);
        for (Object s : new ArrayList<>(((Map<Object, ?>) f.get(EventBus.getDefault())).keySet())) {
            Class<?> owner = s.getClass().getEnclosingClass();
            if (owner == InAppPurchase.class || owner == ContainerActivity.class || owner == BaseActivity.class) EventBus.getDefault().unregister(s);
        }
    }

    @After
    public void close() {
        if (_home != null) _home.pause().stop().destroy();
    }

    /** The home screen after the first start; with a card id, that card's screen as a card deep link opens it. */
    private ContainerActivity home(long cardId) throws Exception {
        Intent intent = shadowOf(launchAndStart()).getNextStartedActivity();
        if (cardId > 0) intent.putExtra("screen_behavior", 3).putExtra("card", CategoriesManager.getInstance().getCardById(cardId));
        _home = Robolectric.buildActivity(ContainerActivity.class, intent).setup();
        settle(2000);
        return _home.get();
    }

    /** The user picks an entry of the test-purchase menu that the purchase opens. */
    private static void pick(int item) throws Exception {
        settle(1500);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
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

    /** What the replacement server answers this user for GET path. */
    private static JSONObject server(Activity a, String path) throws Exception {
        URL url = new URL("http://localhost:8765/" + path + "?access_token=" + PreferencesHelper.getAccessToken(a));
        try (InputStream in = url.openStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    private static Object backend(String field) throws Exception {
        Field running = BackendServer.class.getDeclaredField("_running"), f = BackendServer.class.getDeclaredField(field);
        running.setAccessible(true);
        f.setAccessible(true);
        return f.get(running.get(null));
    }

    /** The SKUs of this type the user owns in the Play Store. */
    private static String owned(Activity a, String type) throws Exception {
        return BillingServiceStandIn.bind(a).getPurchases(3, a.getPackageName(), type, null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").toString();
    }

    /** The states of this user's payments of the item on the server, oldest first. */
    private static String paymentStates(Activity a, String item) throws Exception {
        long user = server(a, "v1.1/users/me").getLong("id");
        StringBuilder sb = new StringBuilder();
        for (JSONObject p : new java.util.TreeMap<>((Map<String, JSONObject>) backend("_payments")).values())
            if (p.getString("item").equals(item) && p.getLong("user") == user) sb.append(p.getString("state")).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void vipUnpaidStaysNonVipAndDeletesThePaymentThenABoughtVipIsConfirmedAndHidesAds() throws Exception {
        ContainerActivity home = home(-1);
        home.findViewById(R.id.txt_become_a_vip).performClick();
        settle(1000);
        home.findViewById(R.id.btn_become_vip).performClick();
        pick(R.id.menu_test_purchase_purchased);
        assertFalse(AppSettings.getInstance().getUser().isVip());
        assertEquals("cancelled", paymentStates(home, "vip"));
        home.onBackPressed();
        settle(1000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.ad).getVisibility());

        home.findViewById(R.id.txt_become_a_vip).performClick();
        settle(1000);
        BillingServiceStandIn.setNextPurchase(TEST_SKU);
        home.findViewById(R.id.btn_become_vip).performClick();
        pick(R.id.menu_test_purchase_purchased);
        assertTrue(AppSettings.getInstance().getUser().isVip());
        assertEquals("cancelled done", paymentStates(home, "vip"));
        assertEquals(1, server(home, "v1.1/users/me").getInt("is_vip"));
        assertEquals(View.GONE, home.findViewById(R.id.ad).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.txt_become_a_vip).getVisibility());
        assertTrue(screen(home).contains("[Cards][Timeline]"));
    }

    @Test
    public void shopListsThePacksWithPricesAnUnpaidPackStaysLockedABoughtOneUnlocks() throws Exception {
        ContainerActivity home = home(-1);
        home.findViewById(R.id.txt_shop).performClick();
        settle(2000);
        // Outside production the price keys show; the Sunset pack is on sale (0.99 for 1.99).
        assertTrue(screen(home), screen(home).contains("[Buy card packs][My Card Packs][New][1 card][2.99][51% off][2 cards][1.99][0.99][You have no purchased card packs yet.]"));
        tap(home, "2 cards");
        Intent intent = shadowOf(home).getNextStartedActivity();
        BuyCardsPackActivity pack = Robolectric.buildActivity(BuyCardsPackActivity.class, intent).setup().get();
        settle(1000);
        assertEquals("BuyCardsPackActivity [2 cards][0.99][Buy][Birthday Cards]", screen(pack));

        pack.findViewById(R.id.cardsPackBuyBtn).performClick();
        pick(R.id.menu_test_purchase_purchased);
        assertEquals("BuyCardsPackActivity [2 cards][0.99][Buy][Birthday Cards]", screen(pack));
        assertEquals("cancelled", paymentStates(home, "card_pack"));

        BillingServiceStandIn.setNextPurchase(TEST_SKU);
        pack.findViewById(R.id.cardsPackBuyBtn).performClick();
        pick(R.id.menu_test_purchase_purchased);
        assertEquals("BuyCardsPackActivity [2 cards][Purchased][Birthday Cards]", screen(pack));
        assertEquals("[1]", server(home, "users/me/card_packs").getJSONArray("card_pack_ids").toString());
        assertTrue(CategoriesManager.getInstance().getPacks().get(1).isPurchased());

        // A card of the pack (after the header row's two cells) opens full screen in the album.
        android.widget.GridView grid = (android.widget.GridView) pack.findViewById(R.id.cardPackGridView);
        grid.performItemClick(grid.getChildAt(3), 3, 0);
        Intent album = shadowOf(pack).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        AlbumActivity albumActivity = Robolectric.buildActivity(AlbumActivity.class, album).setup().get();
        assertEquals(2, ((com.loopingviewpager.LoopViewPager) albumActivity.findViewById(R.id.pager)).getAdapter().getCount());

        pack.onBackPressed();
        shadowOf(home).receiveResult(intent, shadowOf(pack).getResultCode(), null);
        settle(1000);
        assertTrue(screen(home), screen(home).endsWith("[New][1 card][2.99][2 cards][Purchased]"));
    }

    @Test
    public void aBoughtPremiumCardIsConfirmedAndUnlocked() throws Exception {
        ContainerActivity home = home(5);
        home.findViewById(R.id.img_card).performClick();
        settle(500);
        BillingServiceStandIn.setNextPurchase(TEST_SKU);
        tap(home, "Buy card");
        pick(R.id.menu_test_purchase_purchased);
        assertTrue(AppSettings.getInstance().getUser().isCardPurchased(5));
        assertEquals("done", paymentStates(home, "card"));
        assertTrue(server(home, "v1.4/users/me/categories").toString().contains("\"id\":\"premium\""));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.watch_to_unlock).getVisibility());
    }

    @Test
    public void atStartALeftoverPackIsConsumedAndAnOwnedVipIsConfirmedWhenPurchasesUpdate() throws Exception {
        BillingServiceStandIn.addOwned("inapp", "card_pack_3_99");
        ContainerActivity home = home(-1);
        assertEquals("[]", owned(home, "inapp"));
        assertFalse(AppSettings.getInstance().getUser().isVip());

        BillingServiceStandIn.addOwned("inapp", TEST_SKU);
        settle(4000);
        assertTrue(AppSettings.getInstance().getUser().isVip());
        assertEquals("done", paymentStates(home, "vip"));
        assertEquals(1, server(home, "v1.1/users/me").getInt("is_vip"));
        assertEquals("[]", owned(home, "inapp"));
    }

    @Test
    public void subscriptionModeBuysTheSubscriptionAndAnOwnedSubscriptionIsAppliedOnTheServer() throws Exception {
        ((JSONObject) backend("_data")).getJSONObject("v1.1.1/app/settings").getJSONObject("app").put("android_vip_purchase_mode", 4);
        ContainerActivity home = home(-1);
        home.findViewById(R.id.txt_become_a_vip).performClick();
        settle(1000);
        BillingServiceStandIn.setNextPurchase(TEST_SKU);
        home.findViewById(R.id.btn_become_vip).performClick();
        pick(R.id.menu_test_purchase_purchased);
        assertTrue(AppSettings.getInstance().getUser().isVip());
        assertEquals(View.GONE, home.findViewById(R.id.ad).getVisibility());
        assertEquals(1, server(home, "v1.1/users/me").getInt("is_vip"));
        assertEquals(JSONObject.NULL, server(home, "v1.1/users/me").get("vip_expiration_date"));

        BillingServiceStandIn.addOwned("subs", "vip_status_subscription");
        settle(4000);
        String until = server(home, "v1.1/users/me").getString("vip_expiration_date");
        assertTrue(until, new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(until).getTime() > System.currentTimeMillis() + 29L * 86400000);
    }
}
