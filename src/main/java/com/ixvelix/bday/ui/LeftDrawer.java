/*
 * Sets up the navigation drawer once its XML children exist. Each menu entry posts its own event
 * on the default EventBus instead of acting directly. The header shows today's birthday count as a
 * badge, the user's name, email and avatar. VIP and Facebook-related items are shown or hidden
 * from user and settings state. When a user exists, it also starts a cross-promotion data request
 * and stores the result in CrosspromoManager.
 */
package com.ixvelix.bday.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.R;
import com.ixvelix.bday.events.BuyVIPEvent;
import com.ixvelix.bday.events.OpenCategoriesEvent;
import com.ixvelix.bday.events.OpenManageBirthdaysEvent;
import com.ixvelix.bday.events.OpenPrivacyEvent;
import com.ixvelix.bday.events.OpenReceivedCardsEvent;
import com.ixvelix.bday.events.OpenSettingsEvent;
import com.ixvelix.bday.events.OpenTimelineEvent;
import com.ixvelix.bday.events.ShopEvent;
import com.ixvelix.bday.events.ShowVipMenuEvent;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.managers.CrosspromoManager;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.providers.social.FacebookProvider;
import com.ixvelix.bday.utils.FBAvatarLoader;
import com.ixvelix.bday.utils.MenuDrawable;
import com.ixvelix.bday.vos.UserVO;
import com.ixvelix.crosspromosdk.CrossPromo;
import com.ixvelix.crosspromosdk.CrossPromoItem;
import com.ixvelix.crosspromosdk.IOnCrossPromoStateChangeListener;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class LeftDrawer extends RelativeLayout {
    private CallbackManager callbackManager;

    public LeftDrawer(Context context) {
        super(context);
    }

    public LeftDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LeftDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Hides the become-VIP entry from outside, for callers that decide VIP state after inflation.
     */
    public void hideVipItem() {
        findViewById(R.id.txt_become_a_vip).setVisibility(GONE);
    }

    /**
     * Runs after inflation, so every findViewById below resolves a child declared in the drawer
     * layout.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        final ImageView img = (ImageView) findViewById(R.id.layout_avatar).findViewById(R.id.img_icon);
        final View categories = findViewById(R.id.txt_categories);
        final TextView timeLine = (TextView) findViewById(R.id.txt_timeline);
        final View receivedCards = findViewById(R.id.txt_received_cards);
        final View manageBirthdays = findViewById(R.id.txt_manage_birthdays);
        final View becomeVip = findViewById(R.id.txt_become_a_vip);
        final View settings = findViewById(R.id.txt_settings);
        final View privacy = findViewById(R.id.txt_privacy);
        final View shop = findViewById(R.id.txt_shop);

        callbackManager = CallbackManager.Factory.create();

        OnClickListener shopListener = new OnClickListener() {
            @Override
            public void onClick(View view) {

                EventBus.getDefault().post(new ShopEvent());
            }
        };
        OnClickListener categoryListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new OpenCategoriesEvent());
            }
        };

        OnClickListener timeLineListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new OpenTimelineEvent());
            }
        };
        OnClickListener receivedCardsListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new OpenReceivedCardsEvent());
            }
        };

        OnClickListener manageBirthdaysListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new OpenManageBirthdaysEvent());
            }
        };

        // The VIP purchase event is tagged with the source "menu" and wrapped in ShowVipMenuEvent,
        // so subscribers show the VIP menu instead of buying at once.
        OnClickListener becomeVipListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                BuyVIPEvent event = new BuyVIPEvent("menu");
                EventBus.getDefault().post(new ShowVipMenuEvent(event));
            }
        };

        OnClickListener settingsListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new OpenSettingsEvent());
            }
        };

        OnClickListener privacyListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new OpenPrivacyEvent());
            }
        };

        categories.setOnClickListener(categoryListener);
        becomeVip.setOnClickListener(becomeVipListener);
        manageBirthdays.setOnClickListener(manageBirthdaysListener);
        receivedCards.setOnClickListener(receivedCardsListener);
        settings.setOnClickListener(settingsListener);
        privacy.setOnClickListener(privacyListener);
        timeLine.setOnClickListener(timeLineListener);
        shop.setOnClickListener(shopListener);

        // The badge is the number of today's events as text, for example 3 birthdays today gives
        // "3". setCompoundDrawables uses the drawable's own bounds rather than its intrinsic size.
        MenuDrawable drawable = new MenuDrawable(getResources());
        drawable.setValue(new StringBuilder().append("").append(FriendsListManager.getInstance().getTodayEvents().size()).toString());
        drawable.setImageResource(R.drawable.ic_drawer_timeline);
        timeLine.setCompoundDrawables(drawable, null, null, null);

        // The "new pack" label is visible only while CategoriesManager reports a promoted pack.
        findViewById(R.id.txt_new_pack).setVisibility(CategoriesManager.getInstance().getNewPromotedPack() == null ? GONE : VISIBLE);

        UserVO user = AppSettings.getInstance().getUser();

        if (user != null) {
            // The entry is hidden for VIP users, or when the settings value for in-app VIP
            // purchase is 0.
            if (user.isVip() || AppSettings.getInstance().getSettings().isVipInAppPurchaseEnabled() == 0) {
                becomeVip.setVisibility(GONE);
            }
            // A non-zero origin id with a current access token means a Facebook avatar is loaded
            // with that token; otherwise a blank avatar is shown.
            if (user.getOriginId() != 0 && AccessToken.getCurrentAccessToken() != null)
                FBAvatarLoader.loadFBAvatar(img, user.getOriginId(), AccessToken.getCurrentAccessToken().getToken());
            else
                img.setImageDrawable(FBAvatarLoader.getBlankAvatarFor(img));
            TextView name = (TextView) findViewById(R.id.txt_name);
            name.setText(user.getName());
            TextView email = (TextView) findViewById(R.id.txt_email);
            email.setText(user.getEmail());
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // The add-from-Facebook row and its login button are shown only with a current,
            // unexpired access token.
            if ((accessToken != null && !accessToken.isExpired())) {
                final RelativeLayout layoutAddFromFB = (RelativeLayout) findViewById(R.id.layoutAddFromFB);
                final Button button = (LoginButton) findViewById(R.id.buttonAddFromFB);
                layoutAddFromFB.setVisibility(VISIBLE);
                button.setVisibility(VISIBLE);
                layoutAddFromFB.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("bDayLog", "HEEEEELO");
                    }
                });
            }
            boolean isFacebook = AppSettings.getInstance().getSocialProvider() instanceof FacebookProvider;


        }

        // The production environment is always used here; the third argument is true only when
        // AppSettings.IS_PRODUCTION is false.
        CrossPromo.initialize(CrossPromo.Environment.PRODUCTION, "com.ixvelix.bday", !AppSettings.IS_PRODUCTION);
        if (user != null) {
            CrossPromo.persistMetadata(getContext().getApplicationContext(), "user_id", user.getAppId());
            // After the first callback every cross-promo listener is removed, so each requestData
            // call adds its items to CrosspromoManager once.
            CrossPromo.setOnCrossPromoStateChangeListener(new IOnCrossPromoStateChangeListener() {

                @Override
                public void onChange(ArrayList<CrossPromoItem> arrayList, int resultCode) {

                    CrosspromoManager crpManager = CrosspromoManager.getInstance();

                    crpManager.addItems(arrayList);
                    CrossPromo.removeAllOnCrossPromoStateChangeListeners();
                }
            });
            CrossPromo.requestData(getContext());

            CrossPromo.trackRetention(getContext());
        }
    }
}
