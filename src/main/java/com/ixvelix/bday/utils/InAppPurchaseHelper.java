/*
 * Starts in-app purchase and subscription flows through IabHelper. In production builds the SKU
 * already in the PurchaseVO is launched directly. In other builds a popup menu lets the tester
 * pick one of the reserved android.test SKUs, and the flow starts only after a menu click. The
 * chosen SKU is kept in lastSku, which the two follow-up helpers read later.
 */
package com.ixvelix.bday.utils;

import android.app.Activity;
import android.os.RemoteException;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.android.vending.billing.Purchase;
import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.R;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.vos.PurchaseVO;
import com.ixvelix.billing.utils.IabHelper;
import com.ixvelix.billing.utils.IabResult;

public class InAppPurchaseHelper {
    /**
     * Static and shared across calls; only the test-menu click handlers write it, on the UI
     * thread, and nothing in this class sets it back to null, so in production builds it stays
     * null here.
     */
    private static String lastSku;


    /**
     * Does nothing until a test SKU has been picked; after that, every purchase passed in gets
     * that SKU written into its signature field.
     */
    public static void adjustPurchaseIfNeeded(Purchase purchase) {
        if(lastSku != null) {
            purchase.setSignature(lastSku);
        }
    }
    /**
     * Runs only when a test SKU is remembered; it builds the purchase token as "inapp:" plus
     * package name plus SKU and consumes it synchronously on the billing service, and both the
     * result and any RemoteException are only logged, so the caller learns nothing from it.
     */
    public static void consumeIfNeeded(IabResult result, final IabHelper helper, Activity act) {
        // 7: item already owned
        if(result.getResponse() == 7 && lastSku != null) {
            String packageName = act.getPackageName();
            String itemSku = "inapp:"+packageName+":"+lastSku;
            try {
                Logger.debug("InAppPurchaseHelperApp.consumeIfNeeded: result is "+helper.getService().consumePurchase(3, packageName, itemSku));
            } catch (RemoteException e) {
                Logger.debug("InAppPurchaseHelperApp.consumeIfNeeded: exception is "+e.toString());
            }
        }
    }

    /**
     * In test builds this returns right away, before any flow has started, because the menu is
     * shown on the UI thread and the launch waits for a click.
     */
    public static void runPurchase(final IabHelper helper,
                                              final Activity act, final PurchaseVO vo, final int requestCode,
                                              final IabHelper.OnIabPurchaseFinishedListener listener, final String extraData) {

        if(!AppSettings.IS_PRODUCTION) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View anchor = act.findViewById(R.id.toolbar);
                    // Falls back to a second view id so the popup still has an anchor on screens
                    // that have no toolbar.
                    if(anchor == null) anchor = act.findViewById(R.id.cardsPackBackBtn);
                    PopupMenu popup = new PopupMenu(act, anchor);
                    popup.getMenuInflater().inflate(R.menu.menu_test_purchase, popup.getMenu());

                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            String sku;
                            switch (item.getItemId()) {
                                case R.id.menu_test_bad_purchase_id:
                                    // Uses the "purchased" test SKU with its own finish listener,
                                    // which stores "0" as the VIP purchase id and logs the result,
                                    // so the caller's listener is never called for this choice.
                                    lastSku = "android.test.purchased";
                                    vo.setSKU(lastSku);
                                    try {
                                        helper.launchPurchaseFlow(act, "android.test.purchased",
                                                requestCode, new IabHelper.OnIabPurchaseFinishedListener() {
                                                    @Override
                                                    public void onIabPurchaseFinished(IabResult result,
                                                                                      Purchase info) {

                                                        PreferencesHelper.saveVipPurchaseId(act, "0");

                                                        Logger.log(new String[]{"onIabPurchaseFinished", result.getMessage(), result.getResponse()+""});
                                                    }
                                                }, extraData);
                                    } catch (IabHelper.IabAsyncInProgressException e) {
                                        e.printStackTrace();
                                    }
                                    return true;
                                case R.id.menu_test_purchase_canceled: sku = "android.test.canceled"; break;
                                case R.id.menu_test_purchase_purchased: sku = "android.test.purchased"; break;
                                case R.id.menu_test_purchase_refunded:sku = "android.test.refunded"; break;
                                case R.id.menu_test_purchase_unavailable: sku = "android.test.item_unavailable"; break;
                                // Same test SKU with a listener that only logs, so the caller's
                                // listener is not notified here either.
                                case R.id.menu_test_server_unavailable:
                                    lastSku = "android.test.purchased";
                                    vo.setSKU(lastSku);
                                    try {
                                        Log.d("bDayLog", "startLaunchPurchaseFlow_1");
                                        helper.launchPurchaseFlow(act, "android.test.purchased",
                                                requestCode, new IabHelper.OnIabPurchaseFinishedListener() {
                                                    @Override
                                                    public void onIabPurchaseFinished(IabResult result,
                                                                                      Purchase info) {
                                                        Logger.log(new String[]{"onIabPurchaseFinished", result.getMessage(), result.getResponse()+""});
                                                    }
                                                }, extraData);
                                    } catch (IabHelper.IabAsyncInProgressException e) {
                                        e.printStackTrace();
                                    }
                                    return true;
                                // Returning false leaves the click unhandled for any item this
                                // menu does not know.
                                default:
                                    return false;
                            }
                            // The four plain test cases join here: the SKU is remembered and
                            // written into the VO, then launched with the caller's listener, so it
                            // is the only path that reports back to the caller. A launch rejected
                            // with IabAsyncInProgressException is just printed, and the click
                            // still counts as handled.
                            lastSku = sku;
                            vo.setSKU(lastSku);
                            try {
                                Log.d("bDayLog", "startLaunchPurchaseFlow_2");
                                helper.launchPurchaseFlow(act, sku, requestCode, listener, extraData);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    });
                }
            });
        } else {
            helper.launchPurchaseFlow(act, vo.getSKU(), requestCode, listener, extraData);
        }
    }

    /**
     * Follows the same production-or-test-menu split as runPurchase, but offers only the four
     * plain test SKUs and anchors the popup to the img_icon view.
     */
    public static void runSubscriptionPurchase(final IabHelper helper,
                                final Activity act, final PurchaseVO vo, final int requestCode,
                                final IabHelper.OnIabPurchaseFinishedListener listener, final String extraData) {
        if(!AppSettings.IS_PRODUCTION) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View anchor = act.findViewById(R.id.img_icon);
                    PopupMenu popup = new PopupMenu(act, anchor);
                    popup.getMenuInflater().inflate(R.menu.menu_test_purchase, popup.getMenu());

                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            String sku;
                            switch (item.getItemId()) {
                                case R.id.menu_test_purchase_canceled: sku = "android.test.canceled"; break;
                                case R.id.menu_test_purchase_purchased: sku = "android.test.purchased"; break;
                                case R.id.menu_test_purchase_refunded:sku = "android.test.refunded"; break;
                                case R.id.menu_test_purchase_unavailable: sku = "android.test.item_unavailable"; break;
                                default:
                                    return false;
                            }
                            lastSku = sku;
                            vo.setSKU(lastSku);
                            try {
                                // vo.getSKU() was just set to lastSku, so this launches the picked
                                // test SKU; unlike the production branch, this call passes no
                                // extraData.
                                helper.launchSubscriptionPurchaseFlow(act, vo.getSKU(), requestCode, listener);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    });
                }
            });
        } else {
            helper.launchSubscriptionPurchaseFlow(act, vo.getSKU(), requestCode, listener, extraData);
        }
    }
}
