/*
 * Shows one greeting card full-size with a row of share buttons, and decides whether the current
 * user may share it, buy it, unlock it with a rewarded video or must go VIP. The static factories
 * put the card, a layout id, a category id and mode flags (celebrity, trends, friend, received)
 * into the arguments. onCreateView reads them and sets up the views, and onActivityCreated then
 * wires the click listeners, so the view must exist before listeners are attached. Every share
 * button ends in shareCard, which either posts purchase or VIP events on the EventBus or builds a
 * PublishAction. ApplyReward, cardWasBought and makeFBPublish are called from outside and change
 * the unlock state that shareCard and the card tap read.
 */
package com.ixvelix.bday.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.BaseActivity;
import com.ixvelix.bday.activities.VipStatus;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.events.BuyPremiumCardEvent;
import com.ixvelix.bday.events.BuyVIPEvent;
import com.ixvelix.bday.events.LoginWithFacebookEvent;
import com.ixvelix.bday.events.OpenCategoryEvent;
import com.ixvelix.bday.events.ShowVipMenuEvent;
import com.ixvelix.bday.interfaces.ICardsHolder;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.providers.social.IxvelixProvider;
import com.ixvelix.bday.publish.PublishAction;
import com.ixvelix.bday.ui.dialogs.AlertDialog;
import com.ixvelix.bday.utils.BitmapProcessingUtil;
import com.ixvelix.bday.utils.FBAvatarLoader;
import com.ixvelix.bday.utils.RoundCardTransformation;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.CelebrityVO;
import com.ixvelix.bday.vos.HolidayVO;
import com.ixvelix.bday.vos.UserVO;
import com.facebook.AccessToken;
import com.squareup.picasso.CustomPicasso;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import analytics.HitBuilder;

import java.util.ArrayList;
import java.util.EventObject;

/**
 * Must be built through one of the static factories, because onCreateView needs the "card" and
 * "layout" arguments.
 */
public class BaseViewCardFragment extends DispatcherFragment {

    /**
     * The large card image; a tap either slides the share panel or shows the unlock overlay,
     * depending on the card's access state.
     */
    private ImageView _imgCard;
    /**
     * Taken from the arguments in onCreateView; makeFBPublish may swap it for the manager's copy,
     * and the received-template branch and cardWasBought change it in place.
     */
    private CardVO _selectedCard;
    private View _buyCard;
    private View _watchVideo;
    private View _cancelVideoUnlock;
    /**
     * Flipped by the card tap and the cancel button; onCreateView applies its current value when
     * it builds the view.
     */
    private boolean _watchToUnlockVisible = false;
    /**
     * Holds the content_layout container that the watch-to-unlock layout is added into, not the
     * overlay view itself.
     */
    private View _watchToUnlock;

    private View _pinShare;
    private View _twShare;
    private View _fbShare;
    private View _smsShare;
    private View _emailShare;
    private Button _sendThanksBtn;
    /**
     * The recipient used by shareCard to publish a personal card; set only for a non-holiday
     * friend with no celebrity, and cleared again for received cards.
     */
    private BirthdayVO _selectedFriend = null;

    /**
     * Read with Bundle.getBoolean, so a factory that did not store the key yields false.
     */
    private Boolean isFromReceivedTemplate;
    private Boolean isFromReceived;

    /**
     * Starts true and flips only when the slide animation ends, so it decides which way the next
     * tap moves the panel.
     */
    private boolean _isShareLayoutVisible = true;
    /**
     * Set only by ApplyReward; once true, shareCard skips the premium gate for the rest of this
     * fragment's life.
     */
    private boolean _canShareByRewardedVideo = false;

    /**
     * The "friend" argument, which may also be a HolidayVO; onCreateView and the thanks button
     * both read it.
     */
    private BirthdayVO parcelable;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The screen name is set before the hit is sent, so the hit is recorded under "Share
        // Card".
        _gaTracker.set("&cd", "Share Card");
        _gaTracker.send(new HitBuilder().build());

        // Runs after onCreateView, which is where the view fields these listeners use get their
        // values.
        initListeners();
    }

    private void initListeners() {
        _imgCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses the same owned/free/VIP test as shareCard but leaves out the rewarded-video
                // flag, so after a reward a tap on a paid card still takes the overlay branch.
                if (_selectedCard.isPurchased() || _selectedCard.isPaid() == 0 || VipStatus.isVip2()) {
                    //selected card is free, was bought or its vip
                    View layoutParent = getView().findViewById(R.id.layout_parent);
                    // Slides the panel down by its own layout height when it is shown and back to
                    // 0 when it is hidden; with a height of 200px it goes 0 to 200, then 200 to 0
                    // on the next tap.
                    ObjectAnimator moveAnimator = ObjectAnimator.ofFloat(layoutParent, "translationY", _isShareLayoutVisible ? layoutParent.getLayoutParams().height : 0).setDuration(300);
                    moveAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The flag changes only at the end, so a tap during a running
                            // animation starts another animation toward the same end value.
                            _isShareLayoutVisible = !_isShareLayoutVisible;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    moveAnimator.start();
                } else {
                    // While the overlay is showing, card taps do nothing; only the cancel button,
                    // ApplyReward or cardWasBought hide it.
                    View watchToUnlock = getView().findViewById(R.id.watch_to_unlock);
                    if (watchToUnlock.getVisibility() == View.VISIBLE) {
                        return;
                    }

                    _watchToUnlockVisible = !_watchToUnlockVisible;
                    watchToUnlock.setVisibility(_watchToUnlockVisible ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });

        if (_buyCard != null){
            _buyCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Buying a single card is offered only when premium card purchases are enabled
                    // in settings; otherwise an explanation popup is shown.
                    if(AppSettings.getInstance().getSettings().isPremiumCardInAppPurchasesEnabled()) {
                        // The label gets the "subscription " prefix only when the VIP purchase
                        // mode is 4.
                        sendAnalyticsAction("VIP status", "offered from premium card", (AppSettings.getInstance().getSettings().isVipInAppPurchaseEnabled() == 4 ? "subscription " : "") + "no");
                        sendAnalyticsAction("Choose a Card", "exit", "purchase card");
                        // Posts -1 where a share option would go, because this comes from the buy
                        // button and not from a share button.
                        BuyPremiumCardEvent event = new BuyPremiumCardEvent(_selectedCard, -1);
                        EventBus.getDefault().post(event);
                    }else{
                        showDisablePurchaseExplanationPopup();
                    }
                }
            });
        }

        if (_watchVideo != null){
            _watchVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseActivity)getActivity()).showRewardedVideo();
                }
            });
        }

        if (_cancelVideoUnlock != null){
            _cancelVideoUnlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cancel button sits inside the overlay, so when it can be tapped the flag
                    // is normally true and this hides the overlay.
                    _watchToUnlockVisible = !_watchToUnlockVisible;
                    getView().findViewById(R.id.watch_to_unlock).setVisibility(_watchToUnlockVisible ? View.VISIBLE : View.INVISIBLE);
                }
            });

        }

        if(_smsShare != null) {
            _smsShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendAnalyticsAction("sms", "sent", null);

                    // The sent-cards counter goes up after shareCard returns, even when shareCard
                    // only showed a purchase prompt and did not publish.
                    shareCard(1);

                    int cards = PreferencesHelper.getSentCardsCount(getActivity());

                    PreferencesHelper.saveSentCards(getActivity(), cards + 1);
                }
            });
        }

        if(_emailShare != null) {
            _emailShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendAnalyticsAction("email", "sent", null);

                    shareCard(2);

                    int cards = PreferencesHelper.getSentCardsCount(getActivity());

                    PreferencesHelper.saveSentCards(getActivity(), cards + 1);
                }
            });
        }

        if(_fbShare != null) {
            _fbShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With the Ixvelix provider a Facebook login is requested first instead of
                    // publishing. Celebrity and trend cards publish directly with a fixed tag and
                    // skip the premium checks in shareCard.
                    if(AppSettings.getInstance().getSocialProvider() instanceof IxvelixProvider) {
                        EventBus.getDefault().post(new LoginWithFacebookEvent(false));
                    }else {
                        // Option 0 is the same code that shareCard is given for this button in the
                        // last branch.
                        PublishAction action = (PublishAction) PublishAction.createPublishableObject(_gaTracker, getActivity(), 0);

                        action.setFragment(BaseViewCardFragment.this);

                        // The category id is passed as a string; a missing key gives "0".
                        action.setCategory(getArguments().getLong("category_id") + "");

                        if (getArguments().getParcelable("celebrity") != null) {
                            sendAnalyticsAction("Celebrity", "sent", null);
                            // Passes -1 in the origin id position, the same value shareCard uses
                            // when there is no friend.
                            action.publish(-1, _selectedCard, "celebrity");
                        }else if (getArguments().getBoolean("trends", false) == true) {
                            sendAnalyticsAction("trends", "sent", null);
                            action.publish(-1, _selectedCard, "trend");
                        }else {
                            shareCard(0);
                        }
                    }
                }
            });
        }

        if(_twShare != null) {
            _twShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareCard(3);
                }
            });
        }

        if(_pinShare != null) {
            _pinShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareCard(4);
                }
            });
        }

        // Only cards opened as received get a thanks handler; other modes leave the button without
        // a listener.
        if (isFromReceived){
            _sendThanksBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int thanksCategoryId = 1;

                    // A one-element list holding the "thank_you_cards" super category, opened at
                    // index 1 with belated index 0.
                    ArrayList categories = new ArrayList<>(1);
                    categories.add(CategoriesManager.getInstance().getSuperCategoryById("thank_you_cards"));
                    OpenCategoryEvent event = new OpenCategoryEvent(categories, thanksCategoryId);
                    event.setBelatedIndex(0);
                    // The sender from the arguments is passed as the friend, so the thank-you card
                    // is addressed back to them.
                    event.setFriend(parcelable);

                    EventBus.getDefault().post(event);
                }
            });
        }
    }

    /**
     * Besides the card, layout and category, this stores "celebrity"; onCreateView then hides sms
     * and email, and the fb button publishes directly with the "celebrity" tag.
     */
    public static BaseViewCardFragment newCelebrityInstance(int layoutResId, CardVO card, CelebrityVO celebrityVO, long categoryId) {

        BaseViewCardFragment fragment = new BaseViewCardFragment();

        Bundle args = new Bundle();
        args.putParcelable("card", card);
        args.putInt("layout", layoutResId);
        args.putParcelable("celebrity", celebrityVO);
        args.putLong("category_id", categoryId);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * A friend argument with no celebrity makes onCreateView keep it as _selectedFriend, unless it
     * is a HolidayVO, so shares publish to that friend.
     */
    public static BaseViewCardFragment newPersonalInstance(int layoutResId, CardVO card, BirthdayVO friend, long categoryId) {

        BaseViewCardFragment fragment = new BaseViewCardFragment();

        Bundle args = new Bundle();
        args.putParcelable("card", card);
        args.putInt("layout", layoutResId);
        args.putParcelable("friend", friend);
        args.putLong("category_id", categoryId);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The template flag makes onCreateView rebuild the card image URLs from the user-card base
     * URL; the received flag shows the sender and enables the thanks button.
     */
    public static BaseViewCardFragment newReceivedInstance(int layoutResId, CardVO card, BirthdayVO friend, long categoryId, boolean isFromReceived, boolean isFromReceivedTemplate) {

        BaseViewCardFragment fragment = new BaseViewCardFragment();

        Bundle args = new Bundle();
        args.putParcelable("card", card);
        args.putInt("layout", layoutResId);
        args.putParcelable("friend", friend);
        args.putLong("category_id", categoryId);
        args.putBoolean("is_from_received_template", isFromReceivedTemplate);
        args.putBoolean("is_from_received", isFromReceived);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The "trends" flag hides sms and email and makes the fb button publish directly with the
     * "trend" tag.
     */
    public static BaseViewCardFragment newTrendInstance(int layoutResId, CardVO card, long categoryId) {

        BaseViewCardFragment fragment = new BaseViewCardFragment();

        Bundle args = new Bundle();
        args.putParcelable("card", card);
        args.putInt("layout", layoutResId);
        args.putBoolean("trends", true);
        args.putLong("category_id", categoryId);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Fills the strip under the card with random other cards from the same holiday or category;
     * returns early when the layout has no such strip.
     */
    private void setupCategoryCards(View root){
        LinearLayout cardsParent = (LinearLayout) root.findViewById(R.id.layout_category_cards);
        if (cardsParent == null){
            return;
        }

        // Lookup order is the holiday that holds the card, then the card's category, then the
        // category named "For Everyone"; if that name returns -1, no strip is built.
        ICardsHolder holder = CategoriesManager.getInstance().getHolidayByCard(_selectedCard.getId());

        if (holder == null) {
            int categoryId = CategoriesManager.getInstance().getCategoryByCardId(_selectedCard.getId());

            holder = CategoriesManager.getInstance().getCategoryById(categoryId);

            if (holder == null) {
                categoryId = CategoriesManager.getInstance().findCategoryByName("For Everyone");
                if (categoryId == -1) {
                    return;
                }

                holder = CategoriesManager.getInstance().getCategoryById(categoryId);
            }
        }

        // The random picks work on a cloned list; the CardVO objects inside it are still the
        // holder's.
        ArrayList<CardVO> categoryCards = (ArrayList<CardVO>) holder.getCards().clone();
        final ArrayList<CardVO> cards = new ArrayList<>();
        int count = categoryCards.size();
        // An empty list hides the strip's parent; the pick loop below then does nothing because
        // its bound is -1.
        if (count == 0) {
            ((View)root.getParent()).setVisibility(View.GONE);
        }

        // 3 cards fit on a phone and 5 on a tablet, going by the isTablet resource.
        int whichCount = 3;
        if(root.getContext().getResources().getBoolean(R.bool.isTablet)) {
            whichCount = 5;
        }

        // The bound count - 1 allows for the selected card being one of the category's cards; for
        // example, with 3 cards on a phone at most 2 are picked. Picks are random indices in [0,
        // count) and are retried when they hit the selected card or a card already taken.
        while(cards.size() < whichCount && cards.size() < (count - 1)) {
            final CardVO card = categoryCards.get((int)Math.floor(Math.random() * count));
            if (card.getId() == _selectedCard.getId() || cards.indexOf(card) != -1){
                continue;
            }

            cards.add(card);
        }

        Context context = root.getContext();
        int screenWidth = root.getResources().getDisplayMetrics().widthPixels;

        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)cardsParent.getLayoutParams();

        // Card height is the strip's fixed layout height minus its bottom padding, and width keeps
        // a 240:320 ratio; a 320px height gives a 240px width.
        int cardHeight = llp.height - cardsParent.getPaddingBottom();
        
        final int cardWidth = cardHeight * 240 / 320;

        int combinedWidth = cardWidth * whichCount;

        // The spare width is cut into 2n+2 equal parts: one on each side of every card and one
        // more at each end of the strip. Example: 1080px screen with 3 cards of 240px leaves
        // 360px, and 360 / 8 = 45px per margin. The sum uses whichCount even when fewer cards were
        // picked.
        int cardMargin = (screenWidth - combinedWidth) / (2 * whichCount + 2);

        for(final CardVO card : cards){
            // Template cards are skipped here, after the picking, so the strip can show fewer
            // cards than were picked.
            if(CategoriesManager.getInstance().isCardTemplate(card)){
                continue;
            }
            View cardView = View.inflate(context, R.layout.layout_card_item, null);
            final ImageView icon = (ImageView) cardView.findViewById(R.id.img_icon);

            String cardUrl = card.getPreview();

            // Skips Picasso's memory cache; the transformation is given the card's paid and
            // purchased state and the exact target size.
            Picasso.get().load(cardUrl)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .transform(new RoundCardTransformation(context.getResources(), card.isPaid() != 0, card.isPurchased(), cardWidth, cardHeight))
                    .placeholder(new BitmapDrawable(context.getResources(), BitmapProcessingUtil.getPlaceholder(context))).into(icon);

            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tap goes to this fragment's own listeners through fireItemSelectEvent,
                    // not through the EventBus.
                    fireItemSelectEvent("onCardSelected", card);
                }
            });

            cardsParent.addView(cardView);

            icon.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cardWidth, cardHeight);
            lp.leftMargin = cardMargin;
            lp.rightMargin = cardMargin;
            cardView.setLayoutParams(lp);
        }

        // The strip itself gets the same margin as each card.
        llp.leftMargin = cardMargin;
        llp.rightMargin = cardMargin;
        cardsParent.setLayoutParams(llp);
    }

    /**
     * Used by the buy button and by shareCard when the purchase it would offer is disabled in
     * settings.
     */
    private void showDisablePurchaseExplanationPopup(){
        AlertDialog dialog = AlertDialog.newInstance(1, getString(R.string.warning), getString(R.string.sorry_but_you_cant_perform_purchase_at_the_moment), getString(android.R.string.ok));
        dialog.show(getChildFragmentManager(), "explanation_dialog");
    }

    /**
     * Hides the overlay, shows the unlocked premium icon and sets the flag that lets shareCard
     * skip the premium gate; the card's purchased state is not changed.
     */
    public void ApplyReward(){
        View watchToUnlock = getView().findViewById(R.id.watch_to_unlock);

        if (watchToUnlock.getVisibility() == View.VISIBLE){
            _watchToUnlockVisible = false;

            watchToUnlock.setVisibility(View.INVISIBLE);
        }

        ((ImageView) getView().findViewById(R.id.img_premium_icon)).setImageResource(R.drawable.ic_premium);
        _canShareByRewardedVideo  = true;
    }

    /**
     * Marks the card purchased on the fragment's copy, the user's list and the manager's copy, so
     * the card tap and shareCard treat it as owned, and makeFBPublish, which reloads from the
     * manager, sees it too.
     */
    public void cardWasBought(){
        _selectedCard.setPurchased(true);

        UserVO userVO = AppSettings.getInstance().getUser();

        long cardId = _selectedCard.getId();

        userVO.addPurchasedCard(cardId);

        CardVO templateCard = CategoriesManager.getInstance().getCardById(cardId);
        if (templateCard != null){
            templateCard.setPurchased(true);
        }

        ((ImageView) getView().findViewById(R.id.img_premium_icon)).setImageResource(R.drawable.ic_premium);

        getView().findViewById(R.id.watch_to_unlock).setVisibility(View.INVISIBLE);
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_fragment_base_view_card;
    }

    /**
     * Reloads the card from the manager so that a purchase recorded there is seen, then runs the
     * fb button's click listener; the view must already be created.
     */
    public void makeFBPublish() {
        if (_selectedCard != null){
            CardVO card = CategoriesManager.getInstance().getCardById(_selectedCard.getId());
            _selectedCard = card == null ? _selectedCard : card;
        }
        _fbShare.performClick();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result on to the current social provider, with 1 as its last argument.
        AppSettings.getInstance().getSocialProvider().onActivityResult(requestCode,
                resultCode, data, 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates getLayoutId; the layout chosen by the factory is then added
        // inside its container_layout.
        View root = super.onCreateView(inflater, container, savedInstanceState);

        View customLayout = inflater.inflate(getArguments().getInt("layout"), container, false);

        RelativeLayout parent = (RelativeLayout) root.findViewById(R.id.container_layout);
        parent.addView(customLayout);

        // The watch-to-unlock layout is added to content_layout, and its visibility is set from
        // the current flag.
        View watchToUnlock = inflater.inflate(R.layout.layout_watch_to_unlock, container, false);

        _watchToUnlock = root.findViewById(R.id.content_layout);
        ((RelativeLayout)_watchToUnlock).addView(watchToUnlock);

        root.findViewById(R.id.watch_to_unlock).setVisibility(_watchToUnlockVisible ? View.VISIBLE : View.INVISIBLE);

        _pinShare = root.findViewById(R.id.img_pin);
        _twShare = root.findViewById(R.id.img_tw);
        _fbShare = root.findViewById(R.id.img_fb);
        _smsShare = root.findViewById(R.id.img_sms);
        _emailShare = root.findViewById(R.id.img_email);

        _sendThanksBtn = (Button) root.findViewById(R.id.btn_send_thanks);

        _buyCard = root.findViewById(R.id.buyCard);
        _watchVideo = root.findViewById(R.id.watchAndUnlock);
        _cancelVideoUnlock = root.findViewById(R.id.btnCancel);

        final ImageView imgSenderPhoto = (ImageView)root.findViewById(R.id.img_sender_photo);
        final TextView textSenderName = (TextView) root.findViewById(R.id.txt_sender_name);

        // The card must be in the arguments; almost every step below reads it.
        _selectedCard = getArguments().getParcelable("card");

        isFromReceivedTemplate = getArguments().getBoolean("is_from_received_template");
        isFromReceived = getArguments().getBoolean("is_from_received");

        parcelable = getArguments().getParcelable("friend");
        // For a received template, all three image URLs are rebuilt as the user-card base URL plus
        // the card's image name.
        if (parcelable != null && isFromReceivedTemplate) {
            String rootUrl = AppSettings.getInstance().getSettings().getUserCardUrl();

            String url = rootUrl + _selectedCard.getOnlyImage();
            _selectedCard.setImageFull(url);
            _selectedCard.setImageSquare(url);
            _selectedCard.setImageHorizontal(url);
        }

        CelebrityVO celebrity = getArguments().getParcelable("celebrity");
        // A friend with no celebrity becomes the share target; otherwise, for celebrity or trend
        // cards, sms and email are hidden.
        if (parcelable != null && celebrity == null) {
            if(!(parcelable instanceof HolidayVO)) {
                _selectedFriend = parcelable;
            }
        }else if (celebrity != null || getArguments().getBoolean("trends", false)) {
            _smsShare.setVisibility(View.GONE);
            _emailShare.setVisibility(View.GONE);
        }

        // Free cards hide the premium icon; paid cards show the unlocked icon when bought or VIP,
        // and keep the layout's default icon otherwise.
        if (_selectedCard.isPaid() == 0) {
            root.findViewById(R.id.img_premium_icon).setVisibility(View.GONE);
        }else{
            if (_selectedCard.isPurchased() || VipStatus.isVip2()){
                ((ImageView)root.findViewById(R.id.img_premium_icon)).setImageResource(R.drawable.ic_premium);
            }
        }

        // The pin button is shown only when a "pinterest" template exists in the settings.
        if (AppSettings.getInstance().getSettings().getTemplate("pinterest") == null) {
            _pinShare.setVisibility(View.GONE);
        }

        int categoryId = CategoriesManager.getInstance().getCategoryByCardId(_selectedCard.getId());
        // 1001 is the VIP category
        if(categoryId == 1001){
            View vipIcon = root.findViewById(R.id.img_vip_icon);
            vipIcon.setVisibility(View.VISIBLE);
            Utils.disableHardwareRendering(vipIcon);

            // With VIP purchase mode 0, all share buttons and the static text are hidden, and the
            // panel height becomes the view height minus the share-row height plus one badge
            // diameter. Any other mode forces email back on, even if the celebrity or trend branch
            // hid it.
            int vipInAppPurchaseMode = AppSettings.getInstance().getSettings().isVipInAppPurchaseEnabled();
            if(vipInAppPurchaseMode == 0){
                _pinShare.setVisibility(View.GONE);
                _twShare.setVisibility(View.GONE);
                _fbShare.setVisibility(View.GONE);
                _smsShare.setVisibility(View.GONE);
                _emailShare.setVisibility(View.GONE);
                root.findViewById(R.id.txt_static).setVisibility(View.GONE);

                View layoutParent = root.findViewById(R.id.layout_parent);
                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) layoutParent.getLayoutParams();

                float offset = root.getResources().getDimension(R.dimen.view_layout_height) - root.getResources().getDimension(R.dimen.share_layout_height);

                relativeParams.height = (int) (offset + root.getResources().getDimension(R.dimen.badge_diameter));

                layoutParent.setLayoutParams(relativeParams);
            }else{
                _emailShare.setVisibility(View.VISIBLE);
            }
        }

        _imgCard = (ImageView) root.findViewById(R.id.img_card);

        if (parcelable != null && isFromReceived){
            // Needs a current Facebook access token at this point to load the sender's avatar.
            FBAvatarLoader.loadFBAvatar(imgSenderPhoto, parcelable.getOriginId(), AccessToken.getCurrentAccessToken().getToken());

            textSenderName.setText(String.format(getString(R.string.thanks_from), parcelable.getName()));

            // Cleared so that shares from a received card publish without a friend.
            _selectedFriend = null;
        }

        // Loaded after the received-template rewrite, so the rebuilt full-image URL is the one
        // used.
        Picasso.get().load(_selectedCard.getImageFull()).into(_imgCard);

        setupCategoryCards(root);

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the Picasso cache that the card previews and the full image loaded into.
        CustomPicasso.clearCache(getActivity());
    }

    /**
     * Checks run in a fixed order: the premium gate, then the VIP category gate, then publishing.
     * The option codes come from the buttons: 0 fb, 1 sms, 2 email, 3 tw and 4 pin.
     */
    public void shareCard(final int option) {
        // The card counts as locked only when it is paid, not bought, the user is not VIP and no
        // rewarded video has been watched.
        if (!_selectedCard.isPurchased() && _selectedCard.isPaid() != 0 && !VipStatus.isVip2() && !_canShareByRewardedVideo) {
            if(AppSettings.getInstance().getSettings().isPremiumCardInAppPurchasesEnabled()) {
                // VIP mode 0 posts the single-card purchase at once; any other mode first offers
                // VIP, where "not now" still leads to the card purchase and "yes" opens the VIP
                // menu with the same option.
                if (AppSettings.getInstance().getSettings().isVipInAppPurchaseEnabled() == 0) {
                    sendAnalyticsAction("VIP status", "offered from premium card", (AppSettings.getInstance().getSettings().isVipInAppPurchaseEnabled() == 4 ? "subscription " : "") + "no");
                    sendAnalyticsAction("Choose a Card", "exit", "purchase card");
                    BuyPremiumCardEvent event = new BuyPremiumCardEvent(_selectedCard, option);
                    EventBus.getDefault().post(event);
                } else {
                    AlertDialog dialog = AlertDialog.newInstance(0,
                            getString(R.string.notification),
                            getString(R.string.for_only_3_99_a_month_you_can_unlock_all_premium_cards_and_be_ad_free),
                            getString(R.string.not_now),
                            getString(android.R.string.yes)
                    );
                    dialog.setStyle(0, R.style.SimpleDialogTheme);
                    dialog.show(getChildFragmentManager(), "vip_dialog");

                    // Both listeners are added to the dialog's dispatcher right after show, before
                    // the user can press a button.
                    dialog.getDispatcher().addEventListener("onCancel", new ISelectListener() {
                        @Override
                        public void handleItemSelectEvent(EventObject event) {
                            sendAnalyticsAction("VIP status", "offered from premium card", (AppSettings.getInstance().getSettings().isVipInAppPurchaseEnabled() == 4 ? "subscription " : "") + "no");
                            sendAnalyticsAction("Choose a Card", "exit", "purchase card");
                            BuyPremiumCardEvent premiumCardEvent = new BuyPremiumCardEvent(_selectedCard, option);
                            EventBus.getDefault().post(premiumCardEvent);
                        }
                    });
                    dialog.getDispatcher().addEventListener("onConfirm", new ISelectListener() {
                        @Override
                        public void handleItemSelectEvent(EventObject event) {
                            sendAnalyticsAction("VIP status", "offered from premium card", (AppSettings.getInstance().getSettings().isVipInAppPurchaseEnabled() == 4 ? "subscription " : "") + "yes");
                            sendAnalyticsAction("Choose a Card", "exit", "purchase vip");
                            BuyVIPEvent buyVIPEvent = new BuyVIPEvent("view card screen");
                            buyVIPEvent.setSelectedOption(option);
                            ShowVipMenuEvent vipMenuEvent = new ShowVipMenuEvent(buyVIPEvent);
                            EventBus.getDefault().post(vipMenuEvent);
                        }
                    });
                }
            }else{
                showDisablePurchaseExplanationPopup();
            }
            return;
        }

        int categoryId = CategoriesManager.getInstance().getCategoryByCardId(_selectedCard.getId());
        // 1001 is the VIP category
        if (categoryId == 1001 && !VipStatus.isVip2()) {
            if(AppSettings.getInstance().getSettings().isVipInAppPurchaseEnabled() > 0) {
                BuyVIPEvent buyVIPEvent = new BuyVIPEvent("view card screen");
                buyVIPEvent.setSelectedOption(option);
                ShowVipMenuEvent event = new ShowVipMenuEvent(buyVIPEvent);
                EventBus.getDefault().post(event);
            }else{
                showDisablePurchaseExplanationPopup();
            }
            return;
        }

        PublishAction action = (PublishAction) PublishAction.createPublishableObject(_gaTracker, getActivity(), option);

        // Only the option 0 action gets this fragment attached.
        if (option == 0) {
            action.setFragment(BaseViewCardFragment.this);
        }

        action.setCategory(getArguments().getLong("category_id") + "");

        // A friend whose app id is "0" is treated as no friend, so the card is published with -1
        // and a null tag.
        if (_selectedFriend != null && !_selectedFriend.getAppId().equals("0")) {
            action.publish(_selectedFriend.getOriginId(), _selectedCard, _selectedFriend.getAppId());
        }else {
            action.publish(-1, _selectedCard, null);
        }
    }

}
