/*
 * Runs the app's in-app billing as one shared object, around an IabHelper that setup creates. Buy
 * events posted on EventBus reach the three observer classes, which get a payment id from the
 * server, open the purchase flow, send the result to the server, and report to listeners the host
 * has set. When the helper is ready, and again whenever purchases change, the inventory is
 * queried: pack prices are copied onto the card packs, an owned VIP purchase is saved again, an
 * owned subscription extends the user's expiry, and consumable items are consumed. Only one
 * purchase can be tracked at a time, because the pending callback
 * (_purchaseCompletedParentHandler), the server id (_purchaseId) and the screen used for analytics
 * (_whereScreen) are instance fields that each flow overwrites. Call setup with the host activity
 * before any purchase, pass that activity's results to handleActivityResult, and call dispose when
 * the host goes away.
 */
package com.ixvelix.bday.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.util.LongSparseArray;
import android.widget.Toast;

import com.android.vending.billing.Purchase;
import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.BaseActivity;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.data.DataInitializer;
import com.ixvelix.bday.data.DataLoader;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.events.BuyCardPackEvent;
import com.ixvelix.bday.events.BuyPremiumCardEvent;
import com.ixvelix.bday.events.BuyVIPEvent;
import com.ixvelix.bday.exceptions.DataInitializationException;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.ui.SharedComponents;
import com.ixvelix.bday.vos.CardPackVO;
import com.ixvelix.bday.vos.PurchaseVO;
import com.ixvelix.billing.utils.Base64;
import com.ixvelix.billing.utils.IabBroadcastReceiver;
import com.ixvelix.billing.utils.IabHelper;
import com.ixvelix.billing.utils.IabResult;
import com.ixvelix.billing.utils.SkuDetails;

import de.greenrobot.event.EventBus;

import analytics.EventHitBuilder;
import analytics.GaTracker;
import analytics.HitBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists, made by getInstance. The async billing and server callbacks read and
 * write its fields, so a new flow started before the last one finished overwrites that flow's
 * state.
 */
public class InAppPurchase {
    // The helper object
    private IabHelper _billingHelper;
    /**
     * Every purchase launch here uses this same code, so handleActivityResult cannot tell VIP,
     * card, pack and subscription results apart by request code.
     */
    public static final int RC_REQUEST = 10001; // arbitrary request code for the purchase flow

    /**
     * The constructor fills this with one PurchaseVO for each _skuPremium entry, in the same
     * order. purchaseDPI and purchaseVip pick their entry by index, and each purchase stores its
     * payload on the shared entry, which verifyDeveloperPayload later reads.
     */
    private final List<PurchaseVO> _itemToPurchase = new ArrayList<PurchaseVO>();
    /**
     * The order of entries matters. Index 0 is the card SKU, index 1 the production VIP SKU and
     * index 2 the test SKU used outside production. Indexes 3 and up are the card packs, which the
     * inventory loop consumes and which purchasePack matches outside production.
     */
    private final String[] _skuPremium = {"premium_card", "vip_status_purchase", "android.test.purchased",
            "card_pack_0_99",
            "card_pack_1_99",
            "card_pack_2_99",
            "card_pack_3_99",
            "card_pack_4_99",
            "card_pack_5_99",
            "card_pack_6_99",
            "card_pack_7_99",
            "card_pack_8_99",

            "card_pack_9_99",
    };
    /**
     * Has a single entry. The constructor copies it into _subscriptionPurchase, and
     * onQueryInventoryFinished uses it to look up the subscription.
     */
    private final String[] _skuSubscription = {"vip_status_subscription"};
    /**
     * Held weakly because this singleton lives longer than any one activity, and replaced on every
     * setup call. Most callbacks check get() and skip or log when the activity has gone.
     */
    private WeakReference<Activity> _hostActivity;
    /**
     * Created lazily on the first getInstance call.
     */
    private static InAppPurchase _instance;
    //host callbacks
    private ILoadListener _confirmVipListener;
    /**
     * These callbacks are set by the host through the setters further down. Confirmation callbacks
     * receive the buy event; _failListener receives either a localized message string or the raw
     * server response.
     */
    private ILoadListener _confirmPremiumListener;
    private ILoadListener _confirmPackListener;
    private ILoadListener _failListener;
    /**
     * The callback of the purchase now in flight. Each purchase method overwrites it before it
     * checks anything else, and mPurchaseFinishedListener calls it with the Purchase or with null.
     */
    private ILoadListener _purchaseCompletedParentHandler = null;
    /**
     * The server-side payment id from preparePayment or prepareBuyVip. savePayment sends it along
     * with the purchase, the card and pack flows clear it after a non-null save response, and
     * handleActivityResult passes it to removePayment when the flow did not end with RESULT_OK.
     */
    private String _purchaseId;
    /**
     * Held weakly like the host activity. Every analytics call first checks that the tracker is
     * still there.
     */
    private WeakReference<GaTracker> _gaLogger;
    /**
     * setup registers this through an IabBroadcastReceiver for purchase-change broadcasts. Each
     * broadcast runs a new inventory query with the pack SKUs, so _gotInventoryListener prices the
     * packs again and settles owned items. If the helper is already busy, the query is skipped and
     * only logged.
     */
    private IabBroadcastReceiver.IabBroadcastListener _updateListener = new IabBroadcastReceiver.IabBroadcastListener() {
        @Override
        public void receivedBroadcast() {
            Logger.log("_updateListener");
            // Received a broadcast notification that the inventory of items has changed
            try {
                Log.d("bDayLog", "queryInventoryAsync_2");
                _billingHelper.queryInventoryAsync(packSkus(), _gotInventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                Logger.log("Failed to query inventory", e);
            }
        }
    };

    ;
    /**
     * Kept in a field, unlike the other observers, so setup can ask EventBus whether it is
     * registered and the VIP save path can unregister it.
     */
    private final BuyVIPObserver _buyVipSubscriber = new BuyVIPObserver();

    /**
     * EventBus hands each posted BuyVIPEvent to onEvent. Only the enclosing class can create an
     * instance, because the constructor is private.
     */
    public class BuyVIPObserver {
        private BuyVIPObserver() {
        }

        /**
         * Picks the VIP flow from the settings value: 4 starts a subscription purchase, 1 starts a
         * one-time purchase tracked by the server, and any other value shows an "unavailable"
         * dialog.
         */
        public void onEvent(final BuyVIPEvent event) {
            if(AppSettings.getInstance().getSettings().isVipInAppPurchaseEnabled()==4){
                // The subscription path asks the server for no payment id. After the flow ends,
                // the inventory query runs whether or not the purchase succeeded, so
                // _gotInventoryListener can apply a subscription; the VIP confirm listener fires
                // only for a non-null purchase.
                purchaseSubscription(new ILoadListener() {
                    @Override
                    public void onLoadComplete(Object data) {
                        try {
                            Purchase purchase = (Purchase) data;
                            PreferencesHelper.saveVipPurchaseId(_hostActivity.get(), _purchaseId);
                            _billingHelper.queryInventoryAsync(packSkus(), _gotInventoryListener);

                        } catch (IabHelper.IabAsyncInProgressException e) {
                            Logger.log("Failed to query inventory async", e);
                        }
                        if(data!=null) {
                            _confirmVipListener.onLoadComplete(event);
                        }
                    }
                });


            }else
                if(AppSettings.getInstance().getSettings().isVipInAppPurchaseEnabled()==1){
                // The id from prepareBuyVip is saved in preferences before the purchase starts. If
                // the app stops before the save, confirmExistingPayment finds this id on the next
                // inventory query and retries with it.
                ServerCommunicator.prepareBuyVip(new ILoadListener() {
                    @Override
                    public void onLoadComplete(Object data) {
                        try {
                            _purchaseId = ((JSONObject) data).getString("id");
                            PreferencesHelper.saveVipPurchaseId(_hostActivity.get(), _purchaseId);

                        } catch (JSONException e) {
                            Logger.log("Problem with payment vip preparation", e);
                            // If the response has no id, no purchase is started and no listener is
                            // told.
                            return;
                        }

                        // The screen name passed here becomes _whereScreen, which
                        // handleActivityResult uses to send the VIP analytics event.
                        InAppPurchase.getInstance().purchaseVip(new ILoadListener() {
                            @Override
                            public void onLoadComplete(Object data) {
                                final Purchase purchase = (Purchase) data;
                                // A null purchase means the flow failed. The stored id is cleared,
                                // so a later restore asks the server for a fresh one.
                                if (purchase == null) {
                                    PreferencesHelper.saveVipPurchaseId(_hostActivity.get(), null);
                                    Logger.log("Purchase null");
                                    _failListener.onLoadComplete(_hostActivity.get().getString(R.string.purchase_complete_error));
                                    return;
                                }

                                // The server receives its own payment id together with the
                                // purchase's original JSON and signature.
                                ServerCommunicator.savePayment(_purchaseId, purchase.getOriginalJson(), purchase.getSignature(), new ILoadListener() {
                                    @Override
                                    public void onLoadComplete(Object data) {
                                        JSONObject response = (JSONObject) data;
                                        try {
                                            // Success needs "success" to be present and true. A
                                            // response without that key counts as a failed save.
                                            if (response.has("success") && response.getBoolean("success")) {
                                                // Once VIP is saved, this observer receives no more
                                                // BuyVIPEvents.
                                                EventBus.getDefault().unregister(_buyVipSubscriber);

                                                event.setPurchase(purchase);
                                                _confirmVipListener.onLoadComplete(event);
                                            } else {
                                                _failListener.onLoadComplete(_hostActivity.get().getString(R.string.save_purchase_error));
                                            }

                                        } catch (JSONException e) {
                                            Logger.log("Failed to parse savePayment json", e);
                                        }

                                    }
                                });
                            }
                        }, event.getFromWhere());


                    }
                });

            }else {
                // The dialog appears only when the host activity is still alive, and the cast
                // expects that activity to be a BaseActivity.
                if(_hostActivity!=null&&_hostActivity.get()!=null)
                ((BaseActivity) _hostActivity.get()).showDialog(_hostActivity.get().getString(R.string.sorry_the_purchasing_of_vip_status_is_unavailable_at_the_moment_please_try_again_later));
            }


        }
    }
    ;


    /**
     * Handles BuyPremiumCardEvent: prepare a server payment for the card, buy the single card SKU,
     * consume it, then save it on the server.
     */
    public class BuyPremiumCardObserver {
        private BuyPremiumCardObserver() {
        }

        /**
         * The loader is shown here. Within this class, nothing hides it on any path.
         */
        public void onEvent(final BuyPremiumCardEvent event) {
            SharedComponents.getLoader().show();
            ServerCommunicator.preparePayment(event.getSelectedCard().getId(), "card", new ILoadListener() {
                @Override
                public void onLoadComplete(Object response) {
                    JSONObject res = (JSONObject) response;
                    // A response with an id starts the purchase. A response with an error object
                    // of code 400 skips the purchase and confirms with setBuyNew(false), the same
                    // result as a code 400 from savePayment.
                    if (res.has("id")) {
                        try {
                            _purchaseId = res.getString("id");
                            Logger.log("preparePayment", _purchaseId);
                            // The card id goes into purchaseDPI, but purchaseDPI always buys the
                            // entry at index 0 of _itemToPurchase, so every card is sold under the
                            // one card SKU.
                            InAppPurchase.getInstance().purchaseDPI(event.getSelectedCard().getId(), new ILoadListener() {
                                @Override
                                public void onLoadComplete(final Object data) {
                                    final Purchase purchase = (Purchase) data;
                                    if (purchase == null) {
                                        Logger.log("purchase failed");
                                        _failListener.onLoadComplete(_hostActivity.get().getString(R.string.purchase_complete_error));
                                        return;
                                    }
                                    // The purchase is consumed before the server save so the same
                                    // SKU can be bought again for another card. Consumption is
                                    // asynchronous and its outcome is only logged.
                                    InAppPurchase.getInstance().consumePurchase(purchase);
                                    ServerCommunicator.savePayment(_purchaseId, purchase.getOriginalJson(), purchase.getSignature(), new ILoadListener() {
                                        @Override
                                        public void onLoadComplete(Object data) {
                                            if (data == null) {
                                                Logger.log("purchase failed else");
                                                _failListener.onLoadComplete(_hostActivity.get().getString(R.string.save_purchase_error));

                                            } else {
                                                String resString = data.toString();
                                                Logger.log("purchase failed", resString);
                                                // Any response whose text contains "error" is read
                                                // as an error object. For example,
                                                // {"error":{"code":400}} confirms with
                                                // setBuyNew(false), any other code passes the raw
                                                // text to the fail listener, and a response without
                                                // "error" confirms as a new purchase.
                                                if (resString.contains("error")) {
                                                    try {
                                                        JSONObject err = ((JSONObject) data).getJSONObject("error");
                                                        if (err.getInt("code") == 400) {
                                                            event.setBuyNew(false);
                                                            _confirmPremiumListener.onLoadComplete(event);
                                                        } else {
                                                            _failListener.onLoadComplete(resString);
                                                        }
                                                    } catch (JSONException e) {
                                                        _failListener.onLoadComplete(_hostActivity.get().getString(R.string.save_purchase_error));
                                                    }
                                                } else {
                                                    event.setBuyNew(true);
                                                    _confirmPremiumListener.onLoadComplete(event);
                                                }
                                                // Cleared only after a non-null response. After a
                                                // null response the id stays set until the next
                                                // prepare overwrites it.
                                                _purchaseId = null;
                                            }
                                        }
                                    });
                                }
                            });
                        } catch (JSONException e) {
                            // If the id cannot be parsed, the failure is only logged and no
                            // listener is called.
                            Logger.log("Failed to parse preparePayment response", e);
                        }
                    } else if (res.has("error")) {
                        try {
                            JSONObject error = res.getJSONObject("error");
                            if (error.getInt("code") == 400) {
                                event.setBuyNew(false);
                                _confirmPremiumListener.onLoadComplete(event);
                            } else {
                                // On this path the fail listener receives the whole response
                                // object, not a message string.
                                _failListener.onLoadComplete(res);
                            }

                        } catch (JSONException e) {
                            Logger.log("Failed to parse preparePayment response", e);
                        }
                    }
                }
            });
        }
    }

    ;

    /**
     * Handles BuyCardPackEvent. Unlike the other observers it has the default public constructor;
     * setup creates the only instance this class registers.
     */
    public class BuyCardPackObserver {
        public void onEvent(final BuyCardPackEvent event) {

            // Uses the same prepare, buy, consume and save order as the card flow, but with the
            // pack id and the "card_pack" type.
            ServerCommunicator.preparePayment(event.getPack().getId(), "card_pack", new ILoadListener() {
                @Override
                public void onLoadComplete(Object response) {
                    JSONObject res = (JSONObject) response;
                    if (res.has("id")) {
                        try {
                            _purchaseId = res.getString("id");
                            // Buys the pack's sale SKU when the pack is on sale and its full-price
                            // SKU otherwise. The VIP price SKUs are only read for display in
                            // setupCardPacks.
                            InAppPurchase.getInstance().purchasePack(new ILoadListener() {
                                @Override
                                public void onLoadComplete(Object data) {
                                    final Purchase purchase = (Purchase) data;
                                    if (purchase == null) {
                                        _failListener.onLoadComplete(_hostActivity.get().getString(R.string.purchase_complete_error));
                                        return;
                                    }

                                    InAppPurchase.getInstance().consumePurchase(purchase);
                                    ServerCommunicator.savePayment(_purchaseId, purchase.getOriginalJson(), purchase.getSignature(), new ILoadListener() {

                                        // Runs only while a pack listener is set, and dispose
                                        // clears that listener. It reloads categories and super
                                        // categories, then initializes data for ids 400 and 1300.
                                        // If that initialization fails, it logs the failure and
                                        // still confirms the pack.
                                        private void updateCategoriesAfterSuccess() {
                                            if (null != _confirmPackListener) {
                                                DataLoader loader = new DataLoader(_hostActivity.get().getApplication());
                                                loader.requiredCategories();
                                                loader.requiredSuperCategories();
                                                loader.loadData();

                                                ArrayList<Integer> specialDayMonthIds = new ArrayList<Integer>();
                                                specialDayMonthIds.add(400);
                                                specialDayMonthIds.add(1300);
                                                try {
                                                    DataInitializer.initializeData(_hostActivity.get().getApplication(), specialDayMonthIds);
                                                } catch (DataInitializationException e) {
                                                    Logger.log("Failed to request new categories");
                                                }
                                                _confirmPackListener.onLoadComplete(event);

                                            }
                                        }

                                        @Override
                                        public void onLoadComplete(Object data) {

                                            // Follows the same rules as the card save: a non-null
                                            // response containing "error" is parsed, code 400 goes
                                            // the same way as success, and any other code fails
                                            // with the raw text.
                                            if (data != null) {
                                                String resString = data.toString();
                                                if (resString.contains("error")) {
                                                    try {
                                                        JSONObject err = ((JSONObject) data).getJSONObject("error");
                                                        if (err.getInt("code") == 400) {
                                                            updateCategoriesAfterSuccess();
                                                        } else {
                                                            _failListener.onLoadComplete(resString);
                                                        }
                                                    } catch (JSONException e) {
                                                        _failListener.onLoadComplete(_hostActivity.get().getString(R.string.save_purchase_error));
                                                    }

                                                } else {
                                                    updateCategoriesAfterSuccess();
                                                }
                                                _purchaseId = null;
                                            } else {
                                                _failListener.onLoadComplete(_hostActivity.get().getString(R.string.save_purchase_error));
                                            }
                                        }
                                    });
                                }
                            }, event.getPack().isOnSale() ? event.getPack().getSalePriceSkuId() : event.getPack().getFullPriceSkuId());
                        } catch (JSONException e) {
                            Logger.log("Failed to parse preparePayment response", e);
                        }
                    } else if (res.has("error")) {
                        try {
                            JSONObject error = res.getJSONObject("error");
                            if (error.getInt("code") == 400) {
                                // An error of code 400 from preparePayment confirms right away,
                                // without the category reload that a saved purchase triggers.
                                if (null != _confirmPackListener) {
                                    _confirmPackListener.onLoadComplete(event);
                                }
                            } else {
                                _failListener.onLoadComplete(res);
                            }

                        } catch (JSONException e) {
                            Logger.log("Failed to parse preparePayment response", e);
                        }
                    }
                }
            });

        }
    }

    /**
     * The result depends only on the SKU and the state held in _itemToPurchase. The first entry
     * with the same SKU and a payload decides, by whether isPurchased() is non-null; otherwise
     * only the subscription SKU passes. For example, after a restart no entry has a payload yet,
     * so an owned premium_card returns false, and onQueryInventoryFinished then does not consume
     * it.
     */
    private boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        String token = p.getToken();
        String sku = p.getSku();
        for (PurchaseVO purchase : _itemToPurchase) {
            if (purchase.getSKU().equals(sku) && purchase.getPayload() != null) {
                return Boolean.valueOf(purchase.isPurchased() != null);
            }
        }
        if (_subscriptionPurchase.getSKU().equals(sku)){
            return true;
        }
        return false;
    }

    /**
     * Only logs the message; no listener is told.
     */
    private void complain(String message) {
        Logger.log("Error: " + message);
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener _gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Restores a VIP purchase found in the inventory. It reuses the id stored in preferences,
        // or else asks the server for a new id, stores it and saves. With savePayment below it
        // forms a loop: each refused save clears the id and comes back here, which asks for
        // another id and tries again.
        private void confirmExistingPayment(final Purchase vipPurchase) {


            if(_hostActivity!=null&&_hostActivity.get()!=null) {

                if (PreferencesHelper.getVipPurchaseId(_hostActivity.get()) != null) {
                    ServerCommunicator.logAction("Previous purchase not completed, try with existing id");
                    savePayment(vipPurchase);
                } else {
                    ServerCommunicator.prepareBuyVip(new ILoadListener() {
                        @Override
                        public void onLoadComplete(Object data) {
                            try {
                                final String id = ((JSONObject) data).getString("id");
                                if(_hostActivity!=null&&_hostActivity.get()!=null) {
                                    PreferencesHelper.saveVipPurchaseId(_hostActivity.get(), id);
                                    savePayment(vipPurchase);
                                }else{
                                    ServerCommunicator.logAction("Previous purchase not completed, try to update id, but activity unloads");

                                }

                            } catch (JSONException e) {
                                Logger.log("Problem with payment vip preparation", e);
                            }
                        }
                    });
                }
            }else{
                ServerCommunicator.logAction("Cannot confirmExistingPayment because activity unloads");

            }


        }

        // Saves the VIP purchase under the id stored in preferences. After a success, it confirms
        // through the VIP listener if one is set, and otherwise consumes the purchase.
        private void savePayment(final Purchase vipPurchase) {
            ServerCommunicator.savePayment(PreferencesHelper.getVipPurchaseId(_hostActivity.get()), vipPurchase.getOriginalJson(), vipPurchase.getSignature(), new ILoadListener() {
                @Override
                public void onLoadComplete(Object data) {
                    JSONObject resObj = null;
                    try {
                        resObj = (JSONObject) data;
                        if(resObj.has("success")&&resObj.getBoolean("success")){
                           if(_confirmVipListener!=null){
                                if(_gaLogger!=null&&_gaLogger.get()!=null){
                                GaTracker tracker=_gaLogger.get();
                                HitBuilder<EventHitBuilder> builder = new EventHitBuilder();
                                builder.set("&ec","VIP status");
                                builder.set("&ea","restored_previous_state");
                                tracker.send(builder.build());
                                }
                               // No user event exists on this path, so one is built here, with
                               // selected option -1 and the restored purchase attached.
                               final BuyVIPEvent event= new BuyVIPEvent("");
                               event.setSelectedOption(-1);
                               event.setPurchase(vipPurchase);
                               _confirmVipListener.onLoadComplete(event);
                            }else  if(_hostActivity!=null&&_hostActivity.get()!=null){
                               // Like the other consumes driven by the inventory, this one is
                               // posted to the host's UI thread, and only while the host activity
                               // is alive.
                               _hostActivity.get().runOnUiThread(new Runnable() {
                                   @Override
                                   public void run() {
                                       consumePurchase(vipPurchase);

                                   }
                               });

                            }else{
                                ServerCommunicator.logAction("Previous purchase not completed, try to save new purchase, but activity unloads");

                            }
                        }else{
                            // The id is cleared before the retry so that confirmExistingPayment
                            // asks the server for a new one instead of reusing the refused id.
                            if(_hostActivity!=null&&_hostActivity.get()!=null) {
                                PreferencesHelper.saveVipPurchaseId(_hostActivity.get(), null);
                                ServerCommunicator.logAction("Previous purchase not completed, and new save try was unsuccessful "+resObj);

                            }else{
                                ServerCommunicator.logAction("Previous purchase not completed, and new save try was unsuccessful");

                            }
                            confirmExistingPayment(vipPurchase);
                        }
                    } catch (JSONException e) {
                        ServerCommunicator.logAction("Previous purchase not completed, try to save new purchase, but wrong json got "+data.toString());
                        Logger.log("Failed to parse save payment in InAppPurchase", e);
                    }

                }
            });
        }


        // Copies the localized price string of each of the four SKUs onto the pack. Details exist
        // only for SKUs the query asked for, which is why queries pass packSkus(). A SKU without
        // details leaves that price unchanged.
        private void setupCardPacks(Inventory inventory) {
            LongSparseArray<CardPackVO> packs = CategoriesManager.getInstance().getPacks();
            int len = packs.size();


            for (int i = 0; i < len; i++) {
                CardPackVO cardPack = packs.valueAt(i);
                SkuDetails skuDetails = inventory.getSkuDetails(cardPack.getFullPriceSkuId());
                if (skuDetails != null) {
                    cardPack.setFullPrice(skuDetails.getPrice());
                }

                skuDetails = inventory.getSkuDetails(cardPack.getSalePriceSkuId());
                if (skuDetails != null) {
                    cardPack.setSalePrice(skuDetails.getPrice());
                }

                skuDetails = inventory.getSkuDetails(cardPack.getVipSalePriceSkuId());
                if (skuDetails != null) {
                    cardPack.setVipSalePrice(skuDetails.getPrice());
                }

                skuDetails = inventory.getSkuDetails(cardPack.getVipFullPriceSkuId());
                if (skuDetails != null) {
                    cardPack.setVipFullPrice(skuDetails.getPrice());
                }

            }
        }

        // Runs after every inventory query. The order is: clear the busy flag, stop on failure,
        // consume a verified card, price the packs, restore the VIP purchase, extend an expired
        // subscription, then consume the packs and the subscription.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("bDayLog", "onQueryInventoryFinished1");
            Logger.log("onQueryInventoryFinished");
            // The helper's busy flag is cleared first, so the consumeAsync calls below are not
            // refused with IabAsyncInProgressException.
            if (_billingHelper != null) _billingHelper.flagEndAsync();
            Logger.log("onQueryInventoryFinished " + result.isFailure());
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }
            Logger.log("Query inventory was successful.");

            //For card

            Purchase pState = inventory.getPurchase(_skuPremium[0]);
            // The card is consumed only when verifyDeveloperPayload accepts it, which needs a
            // payload set on its entry earlier in the same process.
            if (pState != null && verifyDeveloperPayload(pState)) {
                Logger.log("We have premium card. Consuming it.");
                try {
                    _billingHelper.consumeAsync(pState, new IabHelper.OnConsumeFinishedListener() {
                        @Override
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            if (_billingHelper != null) _billingHelper.flagEndAsync();
                        }
                    });
                } catch (IabHelper.IabAsyncInProgressException e) {
                    complain("Another operation in progress");

                }
            }
            setupCardPacks(inventory);


            //For vip
            pState = inventory.getPurchase(AppSettings.IS_PRODUCTION ? _skuPremium[1] : _skuPremium[2]);
            Logger.log("Vip exists " + (pState != null) + " " + inventory.getAllOwnedSkus().toString());
            if (pState != null) {
                final Purchase vipPurchase = pState;
                // Outside production, the signature sent to the server is replaced with the test
                // SKU string.
                if(!AppSettings.IS_PRODUCTION)vipPurchase.setSignature(_skuPremium[2]);
                Logger.log("We have vip. Preparing for consuming it.");
                confirmExistingPayment(vipPurchase);

            }

            //For subscriptions
            Purchase subscriptionState = inventory.getPurchase(_skuSubscription[0]);
            // This only checks that the configured SKU string is "vip_status_subscription"; it
            // says nothing about whether the user owns it. Ownership is decided by
            // subscriptionState being non-null.
            final boolean vipStatus = _skuSubscription[0]!=null&&_skuSubscription[0].equals("vip_status_subscription");
            Logger.log("User "+(vipStatus?"HAS":"DOES NOT HAVE")+" subscription.");
            Log.d("bDayLog. vipStatus:", Boolean.toString(vipStatus));
            if(vipStatus && subscriptionState !=null){
                // The subscription is applied only when the user's stored expiration is already in
                // the past.
                if(AppSettings.getInstance().getUser().getExpirationDate() < System.currentTimeMillis()) {
                    // 2592000000L ms = 30 days, one subscription period
                    int pdays = (int) ((AppSettings.getInstance().getUser().getExpirationDate() - subscriptionState.getPurchaseTime()) / 2592000000L);
                    // The new expiry is the purchase time plus one more whole 30-day period than
                    // has already passed before the old expiry. For example, with a purchase at T
                    // and an old expiry at T+65 days, pdays is 2 and the new expiry is T+90 days.
                    // If the old expiry is before T, pdays is ignored and the new expiry is T+30
                    // days.
                    ServerCommunicator.applySubscription(subscriptionState, subscriptionState.getPurchaseTime() + ((AppSettings.getInstance().getUser().getExpirationDate() < subscriptionState.getPurchaseTime() ? 0 : pdays) + 1) * 2592000000L, _confirmVipListener);
                }
            }




            // Starting at 3 skips the card, VIP and test SKUs. Every owned pack is consumed here
            // whether or not its server save happened. When the host activity is gone, nothing is
            // consumed until a later query.
            for (int i = 3; i < _skuPremium.length; i++) {
                pState = inventory.getPurchase(_skuPremium[i]);
                if (pState != null) {


                    if(_hostActivity!=null&&_hostActivity.get()!=null) {
                        final Purchase purchase = pState;

                        _hostActivity.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                consumePurchase(purchase);
                            }
                        });



                    }




                }
            }


            // The owned subscription is also passed to consumePurchase, on the UI thread and only
            // while the host activity is alive.
            final Purchase purchaseSubscription = inventory.getPurchase(_skuSubscription[0]);
            if (purchaseSubscription != null) {

                if(_hostActivity!=null&&_hostActivity.get()!=null) {


                    _hostActivity.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("bDayLog", "consumePurchase_subs HERE");
                            consumePurchase(purchaseSubscription);
                        }
                    });



                }




            }




        }

    };



    /**
     * One listener serves every purchase launch. On failure it lets InAppPurchaseHelper consume if
     * needed and calls the pending callback with null, without clearing it. On success it adjusts
     * the purchase, calls the callback once and then clears it.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            _billingHelper.flagEndAsync();

            if (result.isFailure()) {
                if (_hostActivity != null && _hostActivity.get() != null)
                InAppPurchaseHelper.consumeIfNeeded(result, _billingHelper, _hostActivity.get());
                complain("Error purchasing: " + result);
                _purchaseCompletedParentHandler.onLoadComplete(null);

                return;
            }
                InAppPurchaseHelper.adjustPurchaseIfNeeded(purchase);

            if (_purchaseCompletedParentHandler != null) {
                _purchaseCompletedParentHandler.onLoadComplete(purchase);
                _purchaseCompletedParentHandler = null;
            }
        }
    };

    /**
     * The host must forward onActivityResult here. The analytics code is 0 for RESULT_OK, 1 for
     * any other result, and -1 whenever data is null, which overrides the other two. For example,
     * a cancel with data gives 1 ("canceled") and a result without data gives -1 ("failed").
     * Analytics, and the server payment removal, happen only while a tracker is held.
     */
    public boolean handleActivityResult(int requestCode, int responseCode, Intent data) {

        if (_gaLogger != null && _gaLogger.get() != null) {
            int loggedCode = responseCode == Activity.RESULT_OK ? 0 : 1;
            if(data==null){
                loggedCode=-1;
            }

            // _whereScreen is set only by purchaseVip, so VIP flows log under "VIP status" with
            // the screen name. Card, pack and subscription flows all log under "Premium Card".
            if(_whereScreen!=null){
                GaTracker tracker=_gaLogger.get();
                HitBuilder<EventHitBuilder> builder = new EventHitBuilder();
                builder.set("&ec","VIP status");
                builder.set("&ea",getActionByResponseCode(loggedCode));
                builder.set("&el",_whereScreen);
                tracker.send(builder.build());
                _whereScreen=null;
            }else {
                String action = loggedCode != 0 ? "inAppPurchaseCancel" : "inAppPurchaseBuy";
                GaTracker tracker=_gaLogger.get();
                HitBuilder<EventHitBuilder> builder = new EventHitBuilder();
                builder.set("&ec","Premium Card");
                builder.set("&ea",action);
                tracker.send(builder.build());
            }

            if (loggedCode != 0) {
                // Any result other than RESULT_OK with data tells the server to drop the payment
                // prepared for _purchaseId.
                ServerCommunicator.removePayment(_purchaseId);

            }
        }
        // Pass on the activity result to the helper for handling. Return the value if the result was handled.
        return _billingHelper.handleActivityResult(requestCode, responseCode, data);
    }

    /**
     * Builds one PurchaseVO for each SKU, in array order, and the subscription entry. Payloads
     * stay null until a purchase method sets them.
     */
    private InAppPurchase() {
        for (String s : _skuPremium) {
            PurchaseVO vo = new PurchaseVO();
            vo.setSKU(s);
            _itemToPurchase.add(vo);
        }

        this._subscriptionPurchase = new PurchaseVO();
        this._subscriptionPurchase.setSKU(_skuSubscription[0]);

    }

    /** The SKUs the card packs are sold under, whose details setupCardPacks reads from the inventory. */
    private List<String> packSkus() {
        List<String> skus = new ArrayList<String>();
        LongSparseArray<CardPackVO> packs = CategoriesManager.getInstance().getPacks();
        for (int i = 0; i < packs.size(); i++) {
            CardPackVO pack = packs.valueAt(i);
            // Collects the four SKUs of each pack, skipping nulls and duplicates. For example, two
            // packs that share a sale SKU add it once. The query needs these SKUs so that
            // setupCardPacks finds their details.
            for (String sku : new String[]{pack.getFullPriceSkuId(), pack.getSalePriceSkuId(), pack.getVipFullPriceSkuId(), pack.getVipSalePriceSkuId()}) {
                if (sku != null && !skus.contains(sku)) skus.add(sku);
            }
        }
        return skus;
    }

    /**
     * Lazy creation. The instance is not usable for purchases until setup has run on it.
     */
    public static InAppPurchase getInstance() {

        if (_instance == null) {
            _instance = new InAppPurchase();
        }
        return _instance;
    }

    /**
     * Set by purchaseVip and read once by handleActivityResult, which clears it after logging.
     */
    private String _whereScreen = null;


    /**
     * The callback is stored before the checks, so when the helper or the activity is missing the
     * method returns without ever calling it. The payload is the Base64 of the current time in
     * milliseconds. Unlike the other purchase methods, a launch error goes to the fail listener,
     * not to a toast.
     */
    private void purchaseSubscription(ILoadListener onCompletePurchaseListener){
        this._purchaseCompletedParentHandler = onCompletePurchaseListener;

        if (this._billingHelper == null) return;
        if (this._hostActivity == null || this._hostActivity.get() == null) return;

        final Activity hostActivity = this._hostActivity.get();
        final String payload = Long.toString(System.currentTimeMillis());

        _subscriptionPurchase.setPayload(Base64.encode(payload.getBytes()));

        try {
            InAppPurchaseHelper.runSubscriptionPurchase(this._billingHelper, hostActivity, _subscriptionPurchase, RC_REQUEST, this.mPurchaseFinishedListener, _subscriptionPurchase.getPayload());
        } catch (Exception e) {
            Logger.log("InAppPurchaseHelperApp.runPurchase exception", e);
            this._failListener.onLoadComplete(hostActivity.getString(R.string.billing_error));
        }
    }
    public void purchaseVip(ILoadListener onCompletePurchaseListener, String whereScreen) {
        _whereScreen = whereScreen;
        this._purchaseCompletedParentHandler = onCompletePurchaseListener;

        if (this._billingHelper == null) return;
        if (this._hostActivity == null || this._hostActivity.get() == null) return;

        final Activity hostActivity = this._hostActivity.get();
        final String payload = Long.toString(System.currentTimeMillis());

        //VIP status production sku
        final int skuNumber = 1;
        // Index 1 always gives the production VIP entry, in every build.
        final PurchaseVO purchase = this._itemToPurchase.get(skuNumber);
        if (purchase == null) {
            this._purchaseCompletedParentHandler.onLoadComplete(null);
            this._purchaseCompletedParentHandler = null;
            return;
        }
        // Setting the payload on the shared entry makes verifyDeveloperPayload consider this SKU
        // for the rest of the process.
        purchase.setPayload(Base64.encode(payload.getBytes()));
        if (this._gaLogger != null && this._gaLogger.get() != null) {
            // "inAppPurchaseShow" is logged before the purchase screen opens, whatever the
            // outcome.
            this._gaLogger.get().logEvent("inAppPurchaseShow", "1");
        }
        try {
            InAppPurchaseHelper.runPurchase(this._billingHelper, hostActivity, purchase, RC_REQUEST, this.mPurchaseFinishedListener, purchase.getPayload());
        } catch (Exception e) {
            Logger.log("InAppPurchaseHelperApp.runPurchase exception", e);
            // If the launch throws, a toast is shown on the UI thread, and the pending callback
            // stays set without being called.
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String errMsg = hostActivity.getString(R.string.billing_error);
                    Toast.makeText(hostActivity, errMsg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Finds the entry for the SKU by a linear search. In production, a SKU that is not in the list
     * calls the callback with null right away.
     */
    public void purchasePack(ILoadListener onCompletePurchaseListener, String sku) {
        this._purchaseCompletedParentHandler = onCompletePurchaseListener;

        if (this._billingHelper == null) return;
        if (this._hostActivity == null || this._hostActivity.get() == null) return;

        final Activity hostActivity = this._hostActivity.get();
        final String payload = Long.toString(System.currentTimeMillis());

        // outside production any card pack entry matches
        PurchaseVO foundPurchase = null;
        int c = 0;
        for (PurchaseVO purchase : this._itemToPurchase) {
            // c counts entries from 0, so outside production the first entry at index 3 matches
            // whatever SKU was asked for. For example, asking for "card_pack_5_99" outside
            // production selects "card_pack_0_99".
            if (purchase.getSKU().equals(sku)||(!AppSettings.IS_PRODUCTION&&c>2)) {
                foundPurchase = purchase;
                break;
            }
            c++;
        }

        if (foundPurchase == null) {
            this._purchaseCompletedParentHandler.onLoadComplete(null);
            this._purchaseCompletedParentHandler = null;
            return;
        }
        foundPurchase.setPayload(Base64.encode(payload.getBytes()));
        if (this._gaLogger != null && this._gaLogger.get() != null) {
            this._gaLogger.get().logEvent("inAppPurchaseShow", "1");
        }
        try {
            InAppPurchaseHelper.runPurchase(this._billingHelper, hostActivity, foundPurchase, RC_REQUEST, this.mPurchaseFinishedListener, foundPurchase.getPayload());

        } catch (Exception e) {
            Logger.log("InAppPurchaseHelperApp.runPurchase exception", e);
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String errMsg = hostActivity.getString(R.string.billing_error);
                    Toast.makeText(hostActivity, errMsg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Buys the card SKU at index 0 for every card, with the same payload, analytics and error
     * handling as purchaseVip.
     */
    public void purchaseDPI(long cardId, ILoadListener onCompletePurchaseListener) {
        this._purchaseCompletedParentHandler = onCompletePurchaseListener;

        if (this._billingHelper == null) return;
        if (this._hostActivity == null || this._hostActivity.get() == null) return;

        final Activity hostActivity = this._hostActivity.get();
        final String payload = Long.toString(System.currentTimeMillis());

        final PurchaseVO purchase = this._itemToPurchase.get(0);
        if (purchase == null) {
            this._purchaseCompletedParentHandler.onLoadComplete(null);
            this._purchaseCompletedParentHandler = null;
            return;
        }

        purchase.setPayload(Base64.encode(payload.getBytes()));
        if (this._gaLogger != null && this._gaLogger.get() != null) {
            this._gaLogger.get().logEvent("inAppPurchaseShow", "1");
        }
        try {
            InAppPurchaseHelper.runPurchase(this._billingHelper, hostActivity, purchase, RC_REQUEST, this.mPurchaseFinishedListener, purchase.getPayload());
        } catch (Exception e) {
            Logger.log("InAppPurchaseHelperApp.runPurchase exception", e);

            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String errMsg = hostActivity.getString(R.string.billing_error);
                    Toast.makeText(hostActivity, errMsg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }



    /**
     * Consumption is asynchronous. The callback logs "Consume successful." for any result and
     * clears the busy flag. If another operation is running, the call is only logged and the
     * purchase is left as it is.
     */
    public void consumePurchase(Purchase purchase) {
        try {
            _billingHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    Logger.log("Consume successful.", purchase.getSku());
                    if (_billingHelper != null) _billingHelper.flagEndAsync();
                }
            });

        } catch (IabHelper.IabAsyncInProgressException e) {
            Logger.log("Consuming error. Another async operation in progress.", e);
        }

    }

    /**
     * Unregisters the receiver, ignoring any exception, and shuts the helper down. With the helper
     * null, the purchase methods return early and callbacks skip flagEndAsync. Only the pack
     * listener is cleared; the other listeners and the EventBus observers stay in place.
     */
    public void dispose() {
        if (this._hostActivity != null && this._hostActivity.get() != null) {
            try {
                this._hostActivity.get().unregisterReceiver(mBroadcastReceiver);
            } catch (Exception e) {

            }
        }
        if (_billingHelper != null) {
            _billingHelper.disposeWhenFinished();
            _billingHelper = null;
        }
        _confirmPackListener = null;
    }

    public void setConfirmVipListener(ILoadListener listener) {
        this._confirmVipListener = listener;
    }

    public void setConfirmPremiumListener(ILoadListener listener) {
        this._confirmPremiumListener = listener;
    }

    public void setConfirmPackListener(ILoadListener listener) {
        this._confirmPackListener = listener;
    }

    /**
     * The fail listener may receive a message string or a JSONObject, depending on the path.
     */
    public void setFailListener(ILoadListener listener) {
        this._failListener = listener;
    }
    // billing broadcast receiver to be notified when our billing state changes
    private IabBroadcastReceiver mBroadcastReceiver;

    /**
     * Created in the constructor with the subscription SKU. purchaseSubscription sets a new
     * payload on it for each purchase.
     */
    private PurchaseVO _subscriptionPurchase;


    /**
     * Must run before any purchase. Each call replaces the activity and tracker references and
     * creates a new helper.
     */
    public void setup(Activity activity, GaTracker logger) {
        _gaLogger = new WeakReference<GaTracker>(logger);
        _hostActivity = new WeakReference<Activity>(activity);


        // The public key that the helper is given is read from a string resource.
        String base64EncodedPublicKey = activity.getString(R.string.in_app_hash);

        // Create the helper, passing it our context and the public key to verify signatures with
        _billingHelper = new IabHelper(_hostActivity.get(), base64EncodedPublicKey);

        // enable debug logging
        _billingHelper.enableDebugLogging(true);
        // The three observers are registered only when the VIP observer is not registered already.
        if (!EventBus.getDefault().isRegistered(_buyVipSubscriber)) {
            EventBus.getDefault().register(new BuyPremiumCardObserver());
            EventBus.getDefault().register(new BuyCardPackObserver());
            EventBus.getDefault().register(_buyVipSubscriber);
        }
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        _billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                // Clears the busy flag left by startSetup before the inventory query below checks
                // isAsyncInProgress.
                if (_billingHelper != null) _billingHelper.flagEndAsync();

                if (!result.isSuccess()) {
                    Logger.log("Problem setting up in-app billing: " + result);
                    return;
                }

                // Dynamically register for broadcast messages about updated purchases.
                mBroadcastReceiver = new IabBroadcastReceiver(_updateListener);
                // The receiver is registered on the host activity, and a registration failure is
                // ignored. Without the receiver, purchase changes trigger no further inventory
                // queries.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                try {
                    _hostActivity.get().registerReceiver(mBroadcastReceiver, broadcastFilter);
                } catch (Exception e) {

                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                if (_billingHelper != null && _billingHelper.isSetupDone() && !_billingHelper.isAsyncInProgress()) {
                    Log.d("bDayLog", "queryInventoryAsync_3");
                    try {
                        Log.d("bDayLog", "queryInventoryAsync_4");
                        // This first query is the startup pass of _gotInventoryListener: it prices
                        // the packs and restores or consumes anything already owned.
                        _billingHelper.queryInventoryAsync(packSkus(), _gotInventoryListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        complain("Error querying inventory. Another async operation in progress.");
                    }
                }

            }
        });

    }

    /**
     * Turns the analytics code from handleActivityResult into an action name. 0 becomes
     * "purchased", or "subscription purchased" when the VIP setting is 4; 1 becomes "canceled";
     * and every other value, including -1, becomes "failed".
     */
    public String getActionByResponseCode(int responseCode) {
        String action = "";
        switch (responseCode) {
            case 0:
                if(AppSettings.getInstance().getSettings().isVipInAppPurchaseEnabled()==4)
                    action = "subscription purchased";
                else
                action = "purchased";
                break;
            case 1:
                action = "canceled";
                break;
            default:
                action = "failed";
                break;
        }
        return action;
    }
}
