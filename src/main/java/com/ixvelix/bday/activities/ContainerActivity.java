/*
 * Hosts the app's main screen: a single fragment container, a navigation drawer, a toolbar and a
 * floating add-friend menu. Inner observer classes receive EventBus events between onResume and
 * onPause, and each turns its event into a screen switch. switchFragment and switchFragmentPopup
 * keep _currentFragment, the toolbar title, the navigation icon and the drawer lock in step with
 * the screen they push. Back presses, sent cards and purchase callbacks unwind the back stack to
 * the calendar root and rebuild that state from the fragment left on top. The activity also routes
 * activity and permission results, reacts to social-provider and in-app-purchase callbacks, and on
 * creation shows the ad-consent form to non-VIP users.
 */
package com.ixvelix.bday.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.R;
import com.ixvelix.bday.data.FetchReceivedCardsAsyncTask;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.events.AddFriendEvent;
import com.ixvelix.bday.events.AddFromContactsEvent;
import com.ixvelix.bday.events.BuyPremiumCardEvent;
import com.ixvelix.bday.events.BuyVIPEvent;
import com.ixvelix.bday.events.CelebritySelectEvent;
import com.ixvelix.bday.events.CustomEvent;
import com.ixvelix.bday.events.DataInitializedEvent;
import com.ixvelix.bday.events.FetchReceivedCardsEvent;
import com.ixvelix.bday.events.FriendSelectEvent;
import com.ixvelix.bday.events.HolidaySelectEvent;
import com.ixvelix.bday.events.OpenCategoriesEvent;
import com.ixvelix.bday.events.OpenCategoryEvent;
import com.ixvelix.bday.events.OpenManageBirthdaysEvent;
import com.ixvelix.bday.events.OpenPrivacyEvent;
import com.ixvelix.bday.events.OpenReceivedCardsEvent;
import com.ixvelix.bday.events.OpenSettingsEvent;
import com.ixvelix.bday.events.OpenTimelineEvent;
import com.ixvelix.bday.events.PubnativeSelectEvent;
import com.ixvelix.bday.events.ShopEvent;
import com.ixvelix.bday.events.ShowVipMenuEvent;
import com.ixvelix.bday.events.TrendingSelectEvent;
import com.ixvelix.bday.events.UserCardSelectEvent;
import com.ixvelix.bday.fragments.AddAskSaveFriendsFromContactsFragment;
import com.ixvelix.bday.fragments.AddExtraFriendsFromContactsFragment;
import com.ixvelix.bday.fragments.AddExtraFriendsFromFacebookFragment;
import com.ixvelix.bday.fragments.AddFriendFragment;
import com.ixvelix.bday.fragments.AddingContactBirthdaysFriendsFragment;
import com.ixvelix.bday.fragments.AddingWithoutBirthdaysFriendsFragment;
import com.ixvelix.bday.fragments.BaseViewCardFragment;
import com.ixvelix.bday.fragments.CardsFragment;
import com.ixvelix.bday.fragments.DispatcherFragment;
import com.ixvelix.bday.fragments.ManageBirthdaysFragment;
import com.ixvelix.bday.fragments.PersonalizeCardFragment;
import com.ixvelix.bday.fragments.SelectCategoryFragment;
import com.ixvelix.bday.fragments.SettingsFragment;
import com.ixvelix.bday.fragments.ShopFragment;
import com.ixvelix.bday.fragments.SmartLogicContainerFragment;
import com.ixvelix.bday.interfaces.ICard;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.interfaces.ISocialProvider;
import com.ixvelix.bday.managers.BCLoginManager;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.providers.social.FacebookProvider;
import com.ixvelix.bday.ui.LeftDrawer;
import com.ixvelix.bday.ui.SharedComponents;
import com.ixvelix.bday.ui.dialogs.AlertDialog;
import com.ixvelix.bday.ui.dialogs.DismissableDialog;
import com.ixvelix.bday.utils.AppRater;
import com.ixvelix.bday.utils.FBAvatarLoader;
import com.ixvelix.bday.utils.InAppPurchase;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.utils.NavigationDrawable;
import com.ixvelix.bday.utils.Utils;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.CategoryVO;
import com.ixvelix.bday.vos.CelebrityVO;
import com.ixvelix.bday.vos.HolidayVO;
import com.ixvelix.bday.vos.ReceivedCardVO;
import com.ixvelix.bday.vos.SuperCategoryVO;
import com.ixvelix.bday.vos.TemplateVO;
import com.ixvelix.bday.vos.TrendingVO;
import com.ixvelix.bday.vos.UserVO;
import com.facebook.AccessToken;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.widget.LikeView;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;

import de.greenrobot.event.EventBus;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class ContainerActivity extends BaseActivity {
    /**
     * Key of the boolean in the "CONSENT" preferences file. setEuConsentSetting writes it and
     * euConsentSetting reads it; once it is true, activateConsentSDK no longer builds the consent
     * form.
     */
    private static final String EU_CONSENT_SETTING = "user_was_select_eu_consent";

    /**
     * Tag of the root calendar fragment. Many handlers look it up to decide whether the root
     * exists. _currentFragment starts with this value, so the first screen pushed records the root
     * as its back-stack entry name.
     */
    public static final String SMART_FLOW_FRAGMENT = "smart_flow_fragment";
    /**
     * Request code of the contacts permission request made by ContactsBannerObserver.
     * onRequestPermissionsResult starts the contacts import when it is granted, and the
     * AddFromContactsEvent instances built in onActivityResult carry it as their origin.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1011;
    /**
     * Origin value that ContactsBannerObserver compares against to log banner analytics.
     * onRequestPermissionsResult also handles it as a request code that falls through into the
     * plain contacts case.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS_WITH_BANNER = 1012;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 1013;
    /**
     * Compared in onBackPressed with the add-friend fragment's "from_what_place" argument, to log
     * that a form opened from the banner was left without a birthday.
     */
    public static final int CALLED_FROM_BANNER = 1013;
    public static final int FACEBOOK_FRIENDS_REQUEST = 1014;
    /**
     * Request code under which onActivityResult passes the result to the social provider as a
     * login result.
     */
    public static final int FACEBOOK_LOGIN_REQUEST = 64206;
    /**
     * Each fragment tag below names a screen in the one container. It is both the
     * findFragmentByTag key and, through _currentFragment, the back-stack entry name of whatever
     * screen is pushed on top of it.
     */
    public static final String AMAZON_FRAGMENT = "amazon";
    public static final String SHOP_FRAGMENT = "shop_fragment";
    private static final String PERSONALIZE_CARD_FRAGMENT = "personalize_card";
    private static final String CARDS_FRAGMENT = "cards";
    private static final String SHARE_CARD_FRAGMENT = "share_card";
    public static final String ADD_FRIENDS_FRAGMENT = "add_friend";
    public static final String ADD_ASK_SAVE_CONTACT_FRIENDS_FRAGMENT = "ask_save_contact_friends";
    public static final String ADD_EXTRA_CONTACT_FRIENDS_FRAGMENT = "add_extra_contact_friends";
    public static final String ADD_EXTRA_FACEBOOK_FRIENDS_FRAGMENT = "add_extra_facebook_friends";
    public static final String ADD_CONTACT_BIRTHDAYS_FRAGMENT = "add_contact_birthdays";
    public static final String ADD_WITHOUT_BIRTHDAYS_FRAGMENT = "add_without_birthdays";
    private static final String MANAGE_BIRTHDAYS_FRAGMENT = "manage_birthdays";
    private static final String SETTINGS_FRAGMENT = "settings";
    private static final String RECEIVED_CARDS_FRAGMENT = "received_cards";
    private static final String FRAGMENT_BUY_VIP = "buy_vip";
    private static final String PRIVACY_FRAGMENT = "privacy_policy";

    /**
     * Screens that onBackPressed removes once the back stack is empty, searched in this order.
     * getAnyExistingFragment returns only the first match, so each such Back press removes at most
     * one of them.
     */
    private static final String[] SECOND_LEVEL_BACK_STACK = {MANAGE_BIRTHDAYS_FRAGMENT, SETTINGS_FRAGMENT, CARDS_FRAGMENT, PERSONALIZE_CARD_FRAGMENT, RECEIVED_CARDS_FRAGMENT};
    private Toolbar _toolbar;
    private LikeView _btnLike;
    private DrawerLayout _drawerLayout;
    private ActionBarDrawerToggle _drawerToggle;
    private FloatingActionMenu _fab;
    private FloatingActionButton _buttonFacebook;
    private FloatingActionButton _buttonManually;
    private FloatingActionButton _buttonContacts;
    private BCLoginManager _loginManager;

    /**
     * Assigned inside the consent-info callback once the form is built. The form's loaded callback
     * reaches the form through this field.
     */
    private ConsentForm consentForm;

    /**
     * Lives from onResume to onStop, unlike the other observers, which are dropped in onPause. A
     * null value means no data observer is registered.
     */
    private DataInitializeObserver _dataInitializeObserver;

    /**
     * Set by social event 13. onActivityResult clears it once the provider reports it is
     * initialized and the calendar fragment exists.
     */
    private boolean _isPermissionsRerequested = false;
    /**
     * Marks a card as sent while the activity could not finish the job itself: results 3001 to
     * 3003, or social event 5 arriving while paused. onResume consumes the flag, unwinds to the
     * calendar and resets it to false.
     */
    private boolean _cardWasPublished = false;
    /**
     * Back-stack reset deferred because the fragment manager had already saved its state. onResume
     * clears this field before running the reset, so a reset that finds the state still saved can
     * park itself here again.
     */
    private Runnable _pendingBackStackReset;
    /**
     * Tag of the screen last shown by switchFragment or switchFragmentPopup, refreshed from the
     * top fragment's tag after Back. Each new screen uses it as the name of its back-stack entry.
     */
    private String _currentFragment = SMART_FLOW_FRAGMENT;
    /**
     * Friend the card flow is for. FriendSelectObserver and OpenCategoryObserver set it, personal
     * share screens receive it, and it is cleared whenever the back stack empties.
     */
    private BirthdayVO _selectedFriend;
    /**
     * Card on the share screen. onResume shows its title for deep-link starts (screen_behavior 3),
     * and it is cleared after a card is sent.
     */
    private CardVO _selectedCard;

    //event handlers
    private CelebrityObserver _celebrityObserver = new CelebrityObserver();
    /**
     * Each observer here is registered with the default EventBus in onResume and unregistered in
     * onPause, so events posted while the activity is paused never reach them.
     */
    private ContactsBannerObserver _contactsBannerObserver = new ContactsBannerObserver();
    private ShowVipMenuObserver _showVipMenuObserver = new ShowVipMenuObserver();
    private TrendingSelectObserver _trendingSelectObserver = new TrendingSelectObserver();
    private PubnativeSelectObserver _pubnativeSelectObserver = new PubnativeSelectObserver();
    private FriendSelectObserver _friendSelectObserver = new FriendSelectObserver();
    private HolidaySelectObserver _holidaySelectObserver = new HolidaySelectObserver();
    private AddBdayBannerObserver _addBdayBannerObserver = new AddBdayBannerObserver();
    private UserCardObserver _userCardObserver = new UserCardObserver();
    private OpenCategoryObserver _openCategoryObserver = new OpenCategoryObserver();
    private OpenCategoriesObserver _openCategoriesObserver = new OpenCategoriesObserver();
    private OpenSettingsObserver _openSettingsObserver = new OpenSettingsObserver();
    private OpenPrivacyObserver _openPrivacyObserver = new OpenPrivacyObserver();
    private OpenReceivedCardsObserver _openReceivedCardsObserver = new OpenReceivedCardsObserver();
    private OpenTimelineObserver _openTimelineObserver = new OpenTimelineObserver();
    private OpenManageBirthdaysObserver _openManageBirthdaysObserver = new OpenManageBirthdaysObserver();
    private ReceivedCardsObserver _receivedCardsObserver = new ReceivedCardsObserver();
    private OpenShopObserver _openShopObserver = new OpenShopObserver();

    /**
     * Created with the activity on the main thread. callContactsEvent uses it to post the delayed
     * contacts event back onto that thread.
     */
    private Handler mWaitHandler=new Handler();
    /**
     * The drawer labels are kept in fields so that updateLanguage can rewrite their text after a
     * language change.
     */
    private TextView leftCategories;
    private TextView leftTimeline;
    private TextView leftBecomeVip;
    private TextView leftReceivedCards;
    private TextView leftManageBirthday;
    private TextView leftSettings;
    private TextView leftPrivacy;
    private TextView leftShop;

    /*
     * Обработчик кнопок FAB-меню: добавление друзей из контактов, из Facebook или вручную
     * */
    private View.OnClickListener _fabListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Locking the drawer first keeps it from sliding over the screen each branch is about
            // to open. close(false) folds the menu without animation.
            changeTopButtonsVisibility(View.GONE);
            _fab.close(false);
            switch (view.getId()) {
                case R.id.fab_contacts:
                    // Contacts go through ContactsAccessActivity. Its result comes back to
                    // onActivityResult under request code 8889, where result 2222 starts the
                    // contacts import.
                    Intent intent = new Intent(getActivity(), ContactsAccessActivity.class);
                    if (Utils.isCurrentVersionM()) {
                        Utils.doWeHavePermission(getActivity(), Manifest.permission.READ_CONTACTS);
                    }
                    startActivityForResult(intent, 8889);
                    break;
                case R.id.fab_facebook:
                    addFromFacebookFriends();
                    break;
                case R.id.fab_manually:
                    showAddFriendFragment(null);
                    break;
            }
        }
    };
/**
 * Set when a celebrity card opens. While it is set, social events 8 and 5 log celebrity analytics;
 * Back clears it, and so does event 5.
 */
private boolean _isAfterCelebrity=false;

    /*
    * Класс отвечает за событие выбора праздника в менеджере праздников
    * */
    public class HolidaySelectObserver {
        /**
         * Wraps the one holiday into a single-element list and reposts it as an OpenCategoryEvent,
         * so the picker opens through OpenCategoryObserver with no friend attached.
         */
        public void onEvent(HolidaySelectEvent event) {
            ArrayList categories = new ArrayList<>();
            categories.add(event.getHoliday());
            OpenCategoryEvent openCategoryEvent = new OpenCategoryEvent(categories, 1);
            EventBus.getDefault().post(openCategoryEvent);
        }
    }

    /*
    * Класс отвечает за событие выбора зарегистрированного друга, по которому мы переходим в категории
    * */
    public class FriendSelectObserver {
        public void onEvent(FriendSelectEvent event) {
            BirthdayVO friend = event.getBirthday();

            ArrayList<CategoryVO> categories = CategoriesManager.getInstance().getCategoriesWithPacksWithoutSubcategories();
            OpenCategoryEvent openCategoryEvent = new OpenCategoryEvent(categories, 127);
            openCategoryEvent.setFriend(friend);
            int selectedCategory;
            // A friend whose birthday fell 1 to 30 days before today gets the "Belated" category.
            // For example, a birthday on day 100 with today on day 120 gives a difference of 20,
            // so Belated is chosen. The count wraps across the new year, as the timeline's does.
            int daysAgo = (Utils.DAY_OF_YEAR - friend.dayOfTheYear + Utils.MAX_DAYS_IN_YEAR) % Utils.MAX_DAYS_IN_YEAR;
            // A birthday on today's day gives a difference of 0 and uses the default category. A
            // birthday 31 or more days back also uses the default category.
            if (daysAgo > 0 && daysAgo < 31) {
                selectedCategory = CategoriesManager.getInstance().findCategoryByName("Belated");
            } else {
                selectedCategory = CategoriesManager.getInstance().getDefaultCategory();
            }
            // The chosen index travels as the belated index, which OpenCategoryObserver passes to
            // SelectCategoryFragment as the category to open first.
            openCategoryEvent.setBelatedIndex(selectedCategory);
            EventBus.getDefault().post(openCategoryEvent);
            _selectedFriend = event.getBirthday();
        }
    }

    /*
    * Класс отвечает за выбор трендовой открытки
    * */
    public class TrendingSelectObserver {
        public void onEvent(TrendingSelectEvent event) {
            sendAnalytics("trends", "tapped", null);
            // The trend's first card is shown, so getCards() must hold at least one card.
            // applyCardsToTrends adds that card in onCreate when the trend's first card id can be
            // found.
            BaseViewCardFragment frag = BaseViewCardFragment.newTrendInstance(R.layout.layout_share_card, (CardVO) event.getTrending().getCards().get(0), -2L);
            showShareCardView(frag);

        }
    }

    public class PubnativeSelectObserver {
        public void onEvent(PubnativeSelectEvent event) {
            // Logs the tap with the ad id, then opens the ad's store URL with ACTION_VIEW. This
            // activity stays underneath the opened screen.
            sendAnalytics("native-ad1", "tapped", "" + event.getAd().getId());

            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(event.getAd().getStoreUrl()));
            startActivity(intent);
            sendAnalytics("Choose a Friend", "exit", "native ads");
        }
    }

    /*
    * Класс отвечает за выбор знаменитости: открывает экран отправки её открытки
    * */
    public class CelebrityObserver {
        public void onEvent(CelebritySelectEvent event) {
            // Opens the celebrity's first card on the share screen. It then sets
            // _isAfterCelebrity, so later social events log the celebrity card as sent or
            // canceled.
            sendAnalytics("Celebrity", "tapped", null);
            CelebrityVO celebritySelected = event.getCelebrity();
            BaseViewCardFragment frag = BaseViewCardFragment.newCelebrityInstance(R.layout.layout_share_card,
                    (CardVO) celebritySelected.getCards().get(0), celebritySelected, -3L);
            showShareCardView(frag);
            _isAfterCelebrity = true;
        }
    }

    /*
    * Класс отвечает за добавление друзей из контактов, при необходимости запрашивает разрешение на чтение контактов
* */
    public class ContactsBannerObserver {
        public void onEvent(AddFromContactsEvent event) {
            // The banner close time is saved first, so the banner timer restarts even when the
            // permission step below stops the flow.
            PreferencesHelper.saveContactsBannerCloseTime(ContainerActivity.this, System.currentTimeMillis());
            if (event.getFromWhereCalled() == MY_PERMISSIONS_REQUEST_READ_CONTACTS_WITH_BANNER) {
                sendAnalytics("Featured Banner", "Add from contacts", "banner_tapped");
            }

            // When Utils.isCurrentVersionM() is true and contacts access is missing, the handler
            // ends here. It either asks for the permission directly or, when Android says a
            // rationale is due, shows an explanation first. The import then runs from
            // onRequestPermissionsResult.
            if (Utils.isCurrentVersionM()) {
                boolean isHavePermission = Utils.doWeHavePermission(ContainerActivity.this, Manifest.permission.READ_CONTACTS);
                if(!isHavePermission) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)){
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
                    }
                    else {
                        showPlatformPermissionsExplanation(getString(R.string.this_app_needs_your_permission_to_access_your_contacts_book_in_orer_to_add_friends_birthdays_from_contacts), Manifest.permission.READ_CONTACTS, event.getFromWhereCalled());
                    }
                    return;
                }
            }

            if (Utils.isCurrentVersionM()) {
                boolean isHavePermission = Utils.doWeHavePermission(ContainerActivity.this, Manifest.permission.READ_CONTACTS);
                if(!isHavePermission) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)){
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
                }
                else {
                        showPlatformPermissionsExplanation(getString(R.string.this_app_needs_your_permission_to_access_your_contacts_book_in_orer_to_add_friends_birthdays_from_contacts), Manifest.permission.READ_CONTACTS, event.getFromWhereCalled());
                    }
                    return;
                }
            }

            // Reached only when contacts access is already held or the version check is false.
            addFromContacts();
        }
    }

    /*
    * Класс отвечает за нажатие на баннер добавления дня рождения друга
    * */
    public class AddBdayBannerObserver {
        public void onEvent(AddFriendEvent event) {
            // Restarts the add-birthday banner timer, then opens the add-friend popup filled with
            // the event's birthday and origin. onBackPressed reads that origin back for the banner
            // analytics.
            PreferencesHelper.saveAddBdayBannerCloseTime(ContainerActivity.this, System.currentTimeMillis());
            int currentIndex = PreferencesHelper.getLastViewedIndex(ContainerActivity.this);
            PreferencesHelper.setLastViewedIndex(ContainerActivity.this, currentIndex);

            sendAnalytics("Featured Banner", "Fill FB friend bday", "banner_tapped");

            Fragment fragment = AddFriendFragment.newInstance(event.getBirthday(), R.string.add_friend, event.getFromWhereCalled());

            // ADJUST_RESIZE shrinks the window when the keyboard opens, so the form fields stay
            // reachable. onBackPressed sets the keyboard back to always hidden.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            switchFragmentPopup(fragment, R.string.add_friend, _currentFragment, ADD_FRIENDS_FRAGMENT);
        }
    }

    public class ShowVipMenuObserver {

        public void onEvent(ShowVipMenuEvent event) {
            BuyVIPEvent buyVIPEvent = event.getEvent();
            // Taps coming from the banner, where isFromDelegate is true, also restart the VIP
            // banner timer. Both paths open the VIP card list as a popup with the purchase origin
            // and the preselected option, then hide the bottom ad.
            if (event.isFromDelegate()) {
                PreferencesHelper.saveVipBannerCloseTime(ContainerActivity.this, System.currentTimeMillis());
                sendAnalytics("Featured Banner", "Purchase VIP", "banner_tapped");
            }

            Fragment fragment = CardsFragment.newVipInstance(buyVIPEvent.getFromWhere(), buyVIPEvent.getSelectedOption());
            switchFragmentPopup(fragment, R.string.become_vip, _currentFragment, FRAGMENT_BUY_VIP);
            hideBottomAd();
        }
    }

    public class OpenShopObserver {

        public void onEvent(ShopEvent event) {
            Fragment fragment = ShopFragment.newInstance();
            // The shop is pushed with the calendar tag as its back-stack name, whatever screen is
            // current, and with animation, so Back returns from it.
            switchFragment(fragment, R.string.shop_cards, SMART_FLOW_FRAGMENT, SHOP_FRAGMENT, true);
        }
    }

    public class DataInitializeObserver {
        public void onEvent(DataInitializedEvent event) {
            // Acts only when the initialized set contains 700 or 200. runOnUiThread keeps the view
            // work on the main thread whichever thread posted the event. It hides the loader, and
            // the calendar reloads its friends if it exists.
            if (event.getInitializedData().contains(700) || event.getInitializedData().contains(200)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getLoader().hide();
                        SmartLogicContainerFragment calQuery = (SmartLogicContainerFragment) getSupportFragmentManager().findFragmentByTag(SMART_FLOW_FRAGMENT);
                        if (calQuery != null) {
                            calQuery.refreshFriendsList();
                        }
                    }
                });
            }
        }
    }

    public class UserCardObserver {
        public void onEvent(UserCardSelectEvent event) {
            CardVO card = event.getCard();
            // Shares a card the user made with _selectedFriend, passing -1L as the category id,
            // then hides the loader.
            showShareCardView(BaseViewCardFragment.newPersonalInstance(R.layout.layout_share_card, card, _selectedFriend, -1L));
            getLoader().hide();
        }
    }

    public class OpenCategoryObserver {

        public void onEvent(OpenCategoryEvent event) {
            // Pushes the card picker with the event's categories, starting category and
            // getMaxItems value before reading the friend. _selectedFriend therefore follows this
            // event, and becomes null when the event has no friend.
            final SelectCategoryFragment cardsFragment = SelectCategoryFragment.newInstance(event.getCategories(), R.string.choose_a_card, event.getBelatedIndex(), event.getMaxItems());
            switchFragment(cardsFragment, R.string.choose_a_card, _currentFragment, CARDS_FRAGMENT, true);
            _selectedFriend = event.getFriend();
            boolean isReceived = false;
            // A card chosen from the "thank_you_cards" super category for a known friend is marked
            // as received before it is shared. This is decided once, when the category screen
            // opens. The check reads _selectedFriend, which is taken from the event just above; a
            // sender who is not among the user's friends comes without one and is not marked.
            if (event.getCategories().get(0) instanceof SuperCategoryVO) {
                SuperCategoryVO superCategory = (SuperCategoryVO) event.getCategories().get(0);
                BirthdayVO findFriend = _selectedFriend == null ? null : FriendsListManager.getInstance().findFriendByOriginId(_selectedFriend.getOriginId());
                if (findFriend != null && superCategory.getStringId().equals("thank_you_cards")) {
                    isReceived = true;
                }
            }
            final boolean finalIsReceived = isReceived;
            // The listener captures finalIsReceived but reads _selectedFriend only when a card is
            // tapped. Type 0 cards go to the share screen with the picker's current category id;
            // any other type is cast to TemplateVO and opens personalization.
            cardsFragment.addEventListener("onCardSelected", new ISelectListener() {
                @Override
                public void handleItemSelectEvent(EventObject event) {
                    if (((ICard) event.getSource()).getType() == 0) {
                        CardVO card = (CardVO) event.getSource();
                        if (finalIsReceived) {
                            card.setReceived(true);
                        }
                        showShareCardView(BaseViewCardFragment.newPersonalInstance(R.layout.layout_share_card, card, _selectedFriend, cardsFragment.getCurrentCategoryId()));
                    } else {
                        showCardPersonalizationView(PersonalizeCardFragment.newInstance((TemplateVO) event.getSource()));
                    }
                }
            });
        }
    }

    public class OpenCategoriesObserver {
        public void onEvent(OpenCategoriesEvent event) {
            // Closes the drawer first. The calendar switches to its category view when it exists;
            // otherwise nothing else happens.
            _drawerLayout.closeDrawers();
            SmartLogicContainerFragment calQuery = (SmartLogicContainerFragment) getSupportFragmentManager().findFragmentByTag(SMART_FLOW_FRAGMENT);
            if (calQuery != null) {
                calQuery.showCalendar();
            }
        }
    }

    public class OpenSettingsObserver {

        public void onEvent(OpenSettingsEvent event) {
            _drawerLayout.closeDrawers();
            // If settings is already on top nothing more happens. Otherwise the whole back stack
            // is dropped first, so settings opens directly over the calendar.
            if (isFragmentCurrent(SETTINGS_FRAGMENT)) {
                return;
            }
            removeSecondLevelFragments();
            showSettings();
        }
    }

    public class OpenPrivacyObserver {

        public void onEvent(OpenPrivacyEvent event) {
            _drawerLayout.closeDrawers();
            // Privacy is a separate activity, started for result with code 7777. onActivityResult
            // has no dedicated branch for that code.
            showPrivacy();
        }
    }

    public class OpenManageBirthdaysObserver {

        public void onEvent(OpenManageBirthdaysEvent event) {
            _drawerLayout.closeDrawers();
            // Same pattern as settings: no change when the screen is already current; otherwise
            // the stack is cleared and the screen is pushed with animation, so Back returns to the
            // calendar.
            if (isFragmentCurrent(MANAGE_BIRTHDAYS_FRAGMENT)) {
                return;
            }
            removeSecondLevelFragments();
            manageBirthdays(true);
        }
    }

    public class OpenTimelineObserver {
        public void onEvent(OpenTimelineEvent event) {
            _drawerLayout.closeDrawers();
            SmartLogicContainerFragment calQuery = (SmartLogicContainerFragment) getSupportFragmentManager().findFragmentByTag(SMART_FLOW_FRAGMENT);
            // When the calendar fragment exists it switches to its timeline view; without it the
            // drawer just closes.
            if (calQuery != null) {
                calQuery.showTimeline();
            }
        }
    }

    public class ReceivedCardsObserver {
        public void onEvent(FetchReceivedCardsEvent event) {
            // Opens the received-cards list built from CategoriesManager, with a back-stack entry
            // because true is passed. It also hides the loader shown by OpenReceivedCardsObserver
            // and closes the drawer.
            showReceivedCards(true);
            getLoader().hide();
            _drawerLayout.closeDrawers();
        }
    }

    public class OpenReceivedCardsObserver {

        public void onEvent(OpenReceivedCardsEvent event) {
            _drawerLayout.closeDrawers();
            // The loader is shown before the current-screen check and hidden again when the list
            // is already on top, so it never stays up on that path.
            getLoader().show();

            if (isFragmentCurrent(RECEIVED_CARDS_FRAGMENT)) {
                getLoader().hide();
                return;
            }
            removeSecondLevelFragments();
            // The fetch runs as an AsyncTask; this handler does not open the list. The list opens
            // when a FetchReceivedCardsEvent reaches ReceivedCardsObserver.
            new FetchReceivedCardsAsyncTask(ContainerActivity.this).execute();
        }
    }

    /**
     * Returns this activity, so anonymous listeners and inner observers can reach it without a
     * qualified this.
     */
    private ContainerActivity getActivity() {
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a user or a social provider, LaunchActivity is started again with "reinit" and
        // the method returns before any view setup. onDestroy checks the provider for null before
        // using it.
        if (AppSettings.getInstance().getUser() == null || AppSettings.getInstance().getSocialProvider() == null) {
            Intent intent = new Intent(this, LaunchActivity.class);
            intent.putExtra("reinit", true);
            startActivity(intent);
            finish();
            return;
        }

        // When the VIP purchase setting is 0, the VIP category is removed from the category list.
        // updateLeftMenu hides the Become VIP item for the same value.
        if(AppSettings.getInstance().getSettings().isVipInAppPurchaseEnabled() == 0){
            CategoriesManager.getInstance().removeVipCategory();
        }

        // check GDPR
        activateConsentSDK();
        // end check
        applyCardsToTrends();
        // Binds the provider to this activity and attaches _socialListener. That listener drives
        // the blocker, the celebrity analytics and the back-stack reset after a card is sent.
        AppSettings.getInstance().getSocialProvider().setActivity(ContainerActivity.this, false);
        AppSettings.getInstance().getSocialProvider().addEventListener("onAction", _socialListener);

        // The FAB menu is fetched once through SharedComponents. Its contacts, manual and Facebook
        // buttons all share _fabListener, and close(true) starts the menu folded.
        SharedComponents.setFabMenu(findViewById(R.id.fab_stub));
        if (_fab == null) {
            View fabMenuLayout = SharedComponents.getFabMenu();
            if (fabMenuLayout != null) {
                _fab = (FloatingActionMenu) fabMenuLayout;
                _fab.setClosedOnTouchOutside(true);
                _buttonContacts = (FloatingActionButton) _fab.findViewById(R.id.fab_contacts);
                _buttonManually = (FloatingActionButton) _fab.findViewById(R.id.fab_manually);
                _buttonFacebook = (FloatingActionButton) _fab.findViewById(R.id.fab_facebook);
                _buttonContacts.setOnClickListener(_fabListener);
                _buttonFacebook.setOnClickListener(_fabListener);
                _buttonManually.setOnClickListener(_fabListener);
                _fab.close(true);
            }
        }

        _drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        // set a custom shadow that overlays the main content when the drawer opens
        _drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        RelativeLayout addFromFbLayout = (RelativeLayout) _drawerLayout.findViewById(R.id.layoutAddFromFB);
        addFromFbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("bDayLog", "HEEEEELO_2");
                EventBus.getDefault().register(new LoginFacebookObserver());

            }
        });
        View drawerView = findViewById(R.id.left_drawer);
        // The drawer labels are cached for updateLanguage.
        leftCategories = (TextView) findViewById(R.id.txt_categories);
        leftTimeline = (TextView) findViewById(R.id.txt_timeline);
        leftReceivedCards = (TextView) findViewById(R.id.txt_received_cards);
        leftBecomeVip = (TextView) findViewById(R.id.txt_become_a_vip);
        leftManageBirthday = (TextView) findViewById(R.id.txt_manage_birthdays);
        leftSettings = (TextView) findViewById(R.id.txt_settings);
        leftPrivacy = (TextView) findViewById(R.id.txt_privacy);
        leftShop = (TextView) findViewById(R.id.txt_shop);

        // set a custom toggle
        _toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(_toolbar);
        initActionBar();
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        _drawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                _drawerLayout,         /* DrawerLayout object */
                R.string.app_name,  /* "open drawer" description for accessibility */
                R.string.app_name  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View view) {
                // Closing the drawer brings back the bottom ad, restores the app title and
                // rebuilds the options menu; opening it hides the ad.
                super.onDrawerClosed(view);
                showBottomAd();
                _toolbar.setTitle(getString(R.string.app_name));
                invalidateOptionsMenu();
                sendAnalytics("Crosspromo menu", "open", null);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                hideBottomAd();
                _toolbar.setTitle(getString(R.string.app_name));
                invalidateOptionsMenu();
                sendAnalytics("Crosspromo menu", "close", null);
            }
        };
        // The toggle listens to the drawer only on the root screen. switchFragment detaches it,
        // and restoreFirstScreen and onBackPressed attach it again.
        _drawerLayout.setDrawerListener(_drawerToggle);
        _drawerLayout.closeDrawer(drawerView);
        // screen_behavior picks the starting screen: 1 opens the card picker, 3 a deep-linked
        // card, 4 manage birthdays, and any other value the calendar. onResume reads the same
        // extra to set the title and icon, and onBackPressed resets it to 0.
        int behavior = getIntent().getIntExtra("screen_behavior", 0);
        switch (behavior) {
            case 1:
                // Case 1 builds the calendar underneath, then opens the picker. A category extra
                // opens that category among all categories. Without one, a HolidayVO friend opens
                // its holiday among the holidays, and any other friend, or none, gets the default
                // category.
                initCalendar(false);
                CategoryVO category = getIntent().getParcelableExtra("category");
                OpenCategoryEvent event;
                int openCategory;
                if (category != null) {
                    event = new OpenCategoryEvent(CategoriesManager.getInstance().getCategoriesCopy(), 127);
                    openCategory = category.getId();
                } else {
                    BirthdayVO friend = getIntent().getParcelableExtra("friend");
                    if (friend instanceof HolidayVO) {
                        event = new OpenCategoryEvent(CategoriesManager.getInstance().getHolidaysCopy(), 127);
                        openCategory = ((HolidayVO) friend).getId();
                    } else {
                        event = new OpenCategoryEvent(CategoriesManager.getInstance().getCategoriesCopy(), 127);
                        openCategory = CategoriesManager.getInstance().getDefaultCategory();
                    }
                }
                event.setBelatedIndex(openCategory);
                SharedComponents.getFabMenu().setVisibility(View.GONE);
                // Called directly instead of posted, because observers are registered only in
                // onResume, which runs after onCreate.
                _openCategoryObserver.onEvent(event);
                break;
            case 3:
                // Case 3 creates no calendar; onBackPressed builds one when the share screen is
                // left with no root present. If the card extra is missing, nothing is put in the
                // container apart from hiding the FAB.
                CardVO card = getIntent().getParcelableExtra("card");
                if (card != null) {
                    boolean isTrend = getIntent().getBooleanExtra("trends", false);
                    if (!isTrend) {
                        showDeeplinkCardView(card, false);
                    } else {
                        showDeeplinkCardView(card, true);
                    }
                }
                SharedComponents.getFabMenu().setVisibility(View.GONE);
                break;
            case 4:
                // Case 4 opens manage birthdays without animation or back-stack entry, again with
                // no calendar underneath.
                manageBirthdays(false);
                break;
            default:
                initCalendar(false);
                break;
        }

        AppRater.appLaunched(this);
        // The purchase callbacks are set once here. VIP unlock and premium-card confirmation
        // update whatever screens are open, and a failure shows its message and drops the blocker.
        InAppPurchase.getInstance().setConfirmVipListener(_unlockVipListener);
        InAppPurchase.getInstance().setConfirmPremiumListener(new ILoadListener() {
            @Override
            public void onLoadComplete(Object data) {
                BuyPremiumCardEvent event = (BuyPremiumCardEvent) data;
                // Only a new purchase logs the unlock. A purchase that was not new still marks the
                // card bought and continues the pending share.
                if (event.isNewBought()) {
                    sendAnalytics("Premium Card", "premium_card_is_unlocked", null);
                }
                markCardAsBoughtAndShare(event);
            }
        });

        InAppPurchase.getInstance().setFailListener(new ILoadListener() {
            @Override
            public void onLoadComplete(final Object data) {
                // The toast and the blocker change are posted with runOnUiThread, so they run on
                // the main thread whichever thread reports the failure.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ContainerActivity.this, data.toString(), Toast.LENGTH_LONG).show();
                        showBlocker(false);
                    }
                });
            }
        });
    }

    /**
     * Marks the bought card in the picker and on the share screen when those exist. A share option
     * other than -1 then shares at once; -1 means buy only.
     */
    private void markCardAsBoughtAndShare(final BuyPremiumCardEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SelectCategoryFragment _cardsFragment = (SelectCategoryFragment) getSupportFragmentManager().findFragmentByTag(CARDS_FRAGMENT);
                if (_cardsFragment != null) {
                    _cardsFragment.cardWasBought(event.getSelectedCard().getId());
                }
                BaseViewCardFragment frag;
                frag = (BaseViewCardFragment) getSupportFragmentManager().findFragmentByTag(SHARE_CARD_FRAGMENT);
                if (frag != null) {
                    frag.cardWasBought();
                    if (event.getShareOption() != -1) {
                        frag.shareCard(event.getShareOption());
                    }
                }
            }
        });
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // The home button is enabled because it serves both as the drawer toggle and as Back;
        // onOptionsItemSelected decides which.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        _btnLike = (LikeView) _toolbar.findViewById(R.id.btn_like);
        _btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAnalytics("facebook-api", "like", null);
            }
        });
        NavigationDrawable navigationDrawable = new NavigationDrawable(getResources());
        navigationDrawable.setImageResource(R.drawable.ic_close);
        // initUserIcon runs before this new drawable is set, so it inspects whatever navigation
        // icon the toolbar already had.
        initUserIcon();
        _toolbar.setNavigationIcon(navigationDrawable);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        _drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        _drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back resets the celebrity flag and sets screen_behavior to 0, so the next onResume
        // restores the root screen instead of the deep-link title and icon. Publishing is turned
        // off while leaving.
        _isAfterCelebrity = false;
        getIntent().putExtra("screen_behavior", 0);
        AppSettings.getInstance().getSocialProvider().canPublish(false);
        hideKeyboard();
        // An open FAB menu takes the Back press for itself: the menu closes and nothing else
        // happens.
        if(SharedComponents.isFabMenuOpen()){
            SharedComponents.closeFab();
            return;
        }
        // Leaving the share screen logs a cancel for celebrity or trend cards, judged by whether
        // the share fragment's arguments hold "celebrity" or "trends".
        if(isFragmentCurrent(SHARE_CARD_FRAGMENT)){
            if(getSupportFragmentManager().findFragmentByTag(SHARE_CARD_FRAGMENT).getArguments().getParcelable("celebrity")!=null){
                sendAnalytics("Celebrity", "canceled", null);
            }
            if(getSupportFragmentManager().findFragmentByTag(SHARE_CARD_FRAGMENT).getArguments().getParcelable("trends")!=null){
                sendAnalytics("trends", "canceled", null);
            }
        }
        // The amazon screen unwinds completely: the whole back stack is popped, the fragment
        // removed, the root restored and an interstitial shown. Back goes no further.
        if(isFragmentCurrent(AMAZON_FRAGMENT)){
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentManager fm = getSupportFragmentManager();
            Fragment toRemove = getSupportFragmentManager().findFragmentByTag(AMAZON_FRAGMENT);
            if(toRemove!=null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(toRemove);
                ft.commit();
            }
            setTitle(R.string.app_name);
            restoreFirstScreen();
            showKiipOrInterstitial("Card Was Sent");
            return;
        }
        // Deep-link starts (screen_behavior 3 and 4) have no calendar, so leaving their screen
        // builds one with animation instead of letting the default Back finish the activity.
        if((isFragmentCurrent(SHARE_CARD_FRAGMENT) || isFragmentCurrent(MANAGE_BIRTHDAYS_FRAGMENT))&&(getSupportFragmentManager().findFragmentByTag(SMART_FLOW_FRAGMENT)==null)){
            initCalendar(true);
            restoreFirstScreen();
            return;
        }
        // showFriendsWithoutBirthdays and showContactFriendsBirthdays add these screens without a
        // back-stack entry, so the default pop would not remove them. They are removed here before
        // the pop.
        if(isFragmentCurrent(ADD_WITHOUT_BIRTHDAYS_FRAGMENT)&&(!isFragmentCurrent(ADD_FRIENDS_FRAGMENT))) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment chndl =  getSupportFragmentManager().findFragmentByTag(ADD_WITHOUT_BIRTHDAYS_FRAGMENT);
            ft.remove(chndl);
            ft.commit();
        }
        if(isFragmentCurrent(ADD_CONTACT_BIRTHDAYS_FRAGMENT)&&(!isFragmentCurrent(ADD_FRIENDS_FRAGMENT))) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment  chndl =  getSupportFragmentManager().findFragmentByTag(ADD_CONTACT_BIRTHDAYS_FRAGMENT);
            ft.remove(chndl);
            ft.commit();
        }
        // Leaving the add-friend form shows an interstitial. When the form was opened from the
        // banner, the unset birthday is logged as well.
        if(isFragmentCurrent(ADD_FRIENDS_FRAGMENT)){
            int calledFrom = getSupportFragmentManager().findFragmentByTag(ADD_FRIENDS_FRAGMENT).getArguments().getInt("from_what_place");

            if(calledFrom!=0&&calledFrom==CALLED_FROM_BANNER) {
                sendAnalytics("Featured Banner", "Fill FB friend bday", "bday didn't set");
            }
            showKiipOrInterstitial("Friend Was Added");
        }

        // addChosenContacts shows this screen without a back-stack entry, so it is removed
        // explicitly.
        if(isFragmentCurrent(ADD_EXTRA_CONTACT_FRIENDS_FRAGMENT)) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment chndl =  getSupportFragmentManager().findFragmentByTag(ADD_EXTRA_CONTACT_FRIENDS_FRAGMENT);
            ft.remove(chndl);
            ft.commit();
        }

        // After the standard pop, the title, icon, ads and drawer state are rebuilt from the
        // fragment now on top.
        super.onBackPressed();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // The top fragment is taken at the index equal to the remaining back-stack count. If that
        // index is out of range, the exception is logged, currentFragment stays null and the
        // method returns without updating the screen state.
        int lastIndex = getSupportFragmentManager().getBackStackEntryCount();
        Fragment currentFragment = null;
        try {
            currentFragment = fragments.get(lastIndex);
        }catch (Exception ex){
            Log.d("bDayLog. Except_:",ex.getMessage());
        }
        try{
            Log.d("bDayLog.","CONTINUE_");
            if(currentFragment==null)return;
            // _currentFragment follows the new top fragment, so the next screen names its
            // back-stack entry after it.
            _currentFragment=currentFragment.getTag();
            if(_currentFragment.equals(RECEIVED_CARDS_FRAGMENT)){
                hideBottomAd();
            }
            // The title comes from the fragment's "title" argument; a missing bundle or a 0 value
            // falls back to the app name.
            int title = 0;
            Bundle bundle=currentFragment.getArguments();
            if(bundle!=null){
                title = bundle.getInt("title");
            }
            _toolbar.setTitle(title==0?R.string.app_name:title);
            // An empty back stack means the root is showing. The selected friend is dropped, one
            // leftover second-level screen is removed, the bottom ad returns and the drawer toggle
            // is attached again.
            if (lastIndex == 0) {
                _selectedFriend = null;
                Fragment looper = getAnyExistingFragment(SECOND_LEVEL_BACK_STACK);
                if (looper != null) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.remove(looper);
                    ft.commit();
                }
                showBottomAd();
                if (isFragmentCurrent(SMART_FLOW_FRAGMENT)) {
                    changeTopButtonsVisibility(View.VISIBLE);
                    setNavigationIcon(AppSettings.getInstance().getUser().isVip()?R.drawable.ic_vip_crown:R.drawable.ic_crosspromo);
                }
                _drawerLayout.setDrawerListener(_drawerToggle);
            }
            else {
                // Deeper screens lock the drawer and show the back arrow. Among them only the card
                // picker gets the bottom ad back.
                changeTopButtonsVisibility(View.GONE);
                if(isFragmentCurrent(CARDS_FRAGMENT)){
                    showBottomAd();
                }
                setNavigationIcon(R.drawable.ic_menu_back);
            }
            // Coming back to the calendar re-checks friend sync, and the blocker stays up until
            // every friend is synchronised.
            if (isFragmentCurrent(SMART_FLOW_FRAGMENT)) {
                friendsListSynchronization();
            }
            // Manage birthdays rebuilds its adapter each time it comes back on top.
            if(isFragmentCurrent(MANAGE_BIRTHDAYS_FRAGMENT)){
                ManageBirthdaysFragment fragment = (ManageBirthdaysFragment)getSupportFragmentManager().findFragmentByTag(MANAGE_BIRTHDAYS_FRAGMENT);
                fragment.initAdapter();
            }
        }catch (Exception ex){
            Log.d("bDayLog. Except:",ex.getMessage());
        }
    }

    /**
     * Attaches the card for the trend's first card id, but only if the trend exists, has at least
     * one id and the card is known. TrendingSelectObserver later reads getCards().get(0).
     */
    private void applyCardsToTrends() {
        TrendingVO trendingVO = CategoriesManager.getInstance().getTrending();
        if(trendingVO!=null&&trendingVO.getCardIds().length>0) {
            CardVO card = CategoriesManager.getInstance().getCardById(trendingVO.getCardIds()[0]);
            if (card != null) {
                trendingVO.addCard(card);
            }
        }
    }

    private void friendsListSynchronization() {
        // The blocker is shown exactly while FriendsListManager reports that not all friends are
        // synchronised.
        showBlocker(!FriendsListManager.getInstance().isAllFriendsSynchronised());
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
        // With no focused view there is no window token to pass, and the keyboard is left alone.
        if(view!=null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes are checked in order and several branches return early; a code handled
        // there never reaches super or the social provider. 3001 always counts as published, and
        // onResume then unwinds to the calendar.
        if(requestCode == 3001){
            _cardWasPublished = true;
            return;
        }
        // 3002 counts as published when the Twitter app is absent or the result is OK. Unlike 3001
        // and 3003, it continues into the general handling below.
        if(requestCode == 3002&&(!Utils.isTwitterAppExists(this)||resultCode == Activity.RESULT_OK)){
            _cardWasPublished = true;
        }
        if (requestCode == 3003) {
            // 3003 counts as published only with RESULT_OK, and returns either way.
            Logger.debug("PUBLISH_REQUEST_TWITTER, resultCode: "+resultCode);
            if (resultCode == Activity.RESULT_OK) {
                _cardWasPublished = true;
            }
            return;
        }
        // 8889 is ContactsAccessActivity's request. Result 2222 posts a contacts event now and
        // another one second later through callContactsEvent; any other result is ignored.
        if (requestCode == 8889){
            if(resultCode == 2222){
                AddFromContactsEvent event = new AddFromContactsEvent(MY_PERMISSIONS_REQUEST_READ_CONTACTS);
                EventBus.getDefault().post(event);
                super.onActivityResult(requestCode, resultCode, data);
                callContactsEvent();
            }
            return;
        }

        // результат покупки в приложении
        if (requestCode == 10001) {
            // If InAppPurchase does not claim the result, it is passed to super. Either way the
            // purchase blocker comes down.
            if (!InAppPurchase.getInstance().handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
            showBlocker(false);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        // A successful 893 result refreshes the shop screen when it is open.
        if(requestCode == 893){
            if(resultCode == Activity.RESULT_OK){
                ShopFragment fragment = (ShopFragment) getSupportFragmentManager().findFragmentByTag(SHOP_FRAGMENT);
                if(fragment!=null){
                    fragment.updateViews();
                }
            }
        }
        final ISocialProvider provider = AppSettings.getInstance().getSocialProvider();
        // All remaining results also reach a pre-initialized social provider, with 1 as the last
        // argument. Once the provider reports it is initialized, the re-request flag clears and
        // the calendar updates its friends.
        if (provider != null && provider.isPreInitialized()) {
            provider.onActivityResult(requestCode, resultCode, data, 1);
            if (provider.isInitialized()) {
                SmartLogicContainerFragment fragment = (SmartLogicContainerFragment) getSupportFragmentManager().findFragmentByTag(SMART_FLOW_FRAGMENT);
                if (fragment != null) {
                    _isPermissionsRerequested = false;
                    fragment.updateFriendsList();
                }
            }
        }
        // This branch passes the Facebook login result on whenever a provider exists, without the
        // pre-initialized check above.
        if (requestCode == FACEBOOK_LOGIN_REQUEST){
            if(provider!=null){
                provider.onActivityResult(requestCode, resultCode, data, 1);
            }
        }
    }

    private void callContactsEvent() {
        // Posts the contacts event again after 1000 ms on mWaitHandler. Any exception thrown by
        // the post is swallowed.
        mWaitHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    AddFromContactsEvent event= new AddFromContactsEvent(MY_PERMISSIONS_REQUEST_READ_CONTACTS);
                    EventBus.getDefault().post(event);
                } catch (Exception e) {
                    // ignore
                }
            }
        }, 1000);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button acts as Back whenever there is a back stack or the calendar is
        // missing. Only on the bare root does it toggle the drawer.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0 || getSupportFragmentManager().findFragmentByTag(SMART_FLOW_FRAGMENT) == null) {
            onBackPressed();
            return true;
        } else if (_drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters each observer that onResume registered and folds the FAB without animation.
        // The data observer stays registered until onStop.
        EventBus.getDefault().unregister(_celebrityObserver);
        EventBus.getDefault().unregister(_contactsBannerObserver);
        EventBus.getDefault().unregister(_showVipMenuObserver);
        EventBus.getDefault().unregister(_trendingSelectObserver);
        EventBus.getDefault().unregister(_pubnativeSelectObserver);
        EventBus.getDefault().unregister(_friendSelectObserver);
        EventBus.getDefault().unregister(_holidaySelectObserver);
        EventBus.getDefault().unregister(_addBdayBannerObserver);
        EventBus.getDefault().unregister(_userCardObserver);
        EventBus.getDefault().unregister(_openCategoryObserver);
        EventBus.getDefault().unregister(_openCategoriesObserver);
        EventBus.getDefault().unregister(_openReceivedCardsObserver);
        EventBus.getDefault().unregister(_openTimelineObserver);
        EventBus.getDefault().unregister(_openSettingsObserver);
        EventBus.getDefault().unregister(_openPrivacyObserver);
        EventBus.getDefault().unregister(_openManageBirthdaysObserver);
        EventBus.getDefault().unregister(_receivedCardsObserver);
        EventBus.getDefault().unregister(_openShopObserver);
        if(_fab!=null) {
            _fab.close(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A data observer is created on resume when none is registered. onStop unregisters it and sets the
        // field to null, which keeps registrations from piling up between resumes.
        if (_dataInitializeObserver == null) {
            _dataInitializeObserver = new DataInitializeObserver();
            EventBus.getDefault().register(_dataInitializeObserver);
        }
        EventBus.getDefault().register(_celebrityObserver);
        EventBus.getDefault().register(_contactsBannerObserver);
        EventBus.getDefault().register(_showVipMenuObserver);
        EventBus.getDefault().register(_trendingSelectObserver);
        EventBus.getDefault().register(_pubnativeSelectObserver);
        EventBus.getDefault().register(_friendSelectObserver);
        EventBus.getDefault().register(_holidaySelectObserver);
        EventBus.getDefault().register(_addBdayBannerObserver);
        EventBus.getDefault().register(_userCardObserver);
        EventBus.getDefault().register(_openCategoryObserver);
        EventBus.getDefault().register(_openCategoriesObserver);
        EventBus.getDefault().register(_openReceivedCardsObserver);
        EventBus.getDefault().register(_openTimelineObserver);
        EventBus.getDefault().register(_openSettingsObserver);
        EventBus.getDefault().register(_openPrivacyObserver);
        EventBus.getDefault().register(_openManageBirthdaysObserver);
        EventBus.getDefault().register(_receivedCardsObserver);
        EventBus.getDefault().register(_openShopObserver);
        // Runs a reset parked by a delayed back-stack reset that found the state saved. It runs
        // after the observers are registered again.
        if (_pendingBackStackReset != null) {
            Runnable reset = _pendingBackStackReset;
            _pendingBackStackReset = null;
            reset.run();
        }

        // A card sent while away is finished the way social event 5 finishes it: a non-root screen
        // is left by Back, the state is cleared, an interstitial is shown, and after 1.5 seconds
        // the whole back stack is popped.
        if (_cardWasPublished) {
            if (getSupportFragmentManager().findFragmentByTag(SMART_FLOW_FRAGMENT) == null) {
                onBackPressed();
            }
            _cardWasPublished = false;
            showBlocker(false);
            _selectedCard = null;
            showKiipOrInterstitial("Card Was Sent");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fm = getSupportFragmentManager();
                    // popBackStackImmediate throws IllegalStateException once the state is saved,
                    // so the runnable parks itself for the next onResume.
                    if (fm.isStateSaved()) {
                        _pendingBackStackReset = this;
                        return;
                    }
                    fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    Fragment toRemove = getSupportFragmentManager().findFragmentByTag(SHARE_CARD_FRAGMENT);
                    if(toRemove!=null) {
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.remove(toRemove);
                        ft.commit();
                    }
                    setTitle(R.string.app_name);
                    restoreFirstScreen();
                }
            },1500);
        }
        // Only the Facebook provider refreshes its cached friend list on every resume.
        if (AppSettings.getInstance().getSocialProvider() instanceof FacebookProvider) {
            // вот здесь должны обновлять друзей
            FriendsListManager.getInstance().cacheFacebookFriends();
        }
        // Title and icon follow screen_behavior: a deep-linked card shows its own title with the
        // close icon, 4 and 1 show their screen titles with the back arrow, and 0, which Back
        // sets, restores the root.
        switch (getIntent().getIntExtra("screen_behavior", 0)) {
            case 3:
                if (_selectedCard != null) {
                    _toolbar.setTitle(_selectedCard.getTitle());
                }
                setNavigationIcon(R.drawable.ic_close);
                break;
            case 4:
                _toolbar.setTitle(R.string.manage_birthdays);
                setNavigationIcon(R.drawable.ic_menu_back);
                break;
            case 1:
                _toolbar.setTitle(R.string.choose_a_card);
                setNavigationIcon(R.drawable.ic_menu_back);
                break;
            default:
                restoreFirstScreen();
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the data observer registered in onResume. Setting the field to null lets the next
        // onResume register a fresh one.
        if(_dataInitializeObserver!=null){
            EventBus.getDefault().unregister(_dataInitializeObserver);
            _dataInitializeObserver=null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the social listener added in onCreate. This is skipped when there is no
        // provider, as after the redirect at the start of onCreate.
        if (AppSettings.getInstance().getSocialProvider() != null) {
            AppSettings.getInstance().getSocialProvider().removeEventListener("onAction", _socialListener);
        }
    }

    private void initNoVipAlert() {
        // Non-cancelable warning shown under the "no_vip" tag. initUserIcon calls it when a crown
        // or close icon is on the toolbar but VipStatus.isVip2() is false.
        DialogFragment dialog = AlertDialog.newInstance(1, getString(R.string.warning), getString(R.string.to_avoid_the_fraud_with_vip_status_you_can_use_only_one_fb_account));
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.SimpleDialogTheme);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "no_vip");
    }

    private void initCalendar(boolean animate) {
        // Replaces the container with a new calendar tagged SMART_FLOW_FRAGMENT, without a
        // back-stack entry, so it becomes the root. animate only chooses the slide animations. The
        // icon is then set from the user's VIP flag.
        final Fragment fragment = SmartLogicContainerFragment.newInstance();
        final FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft;
        if(!animate) {
            ft = fm.beginTransaction();
        }
        else {
            ft = fm.beginTransaction().setCustomAnimations(R.anim.push_right_in, R.anim.push_left_out, R.anim.push_left_in, R.anim.push_right_out);
        }
        ft.replace(R.id.fragments_container, fragment, SMART_FLOW_FRAGMENT)
                .commit();
        setNavigationIcon(AppSettings.getInstance().getUser().isVip()?R.drawable.ic_vip_crown:R.drawable.ic_crosspromo);
    }

    private void setNavigationIcon(int icon) {
        // A new NavigationDrawable is set every time with an empty value. initUserIcon reads its
        // current resource to know which icon is showing.
        NavigationDrawable navigationDrawable = new NavigationDrawable(getResources());
        navigationDrawable.setImageResource(icon);
        navigationDrawable.setValue("");
        _toolbar.setNavigationIcon(navigationDrawable);
    }

    private ILoadListener _requestListener = new ILoadListener() {
        @Override
        public void onLoadComplete(Object data) {
            // data must be an EventObject whose source is an Integer; anything else fails the
            // casts with ClassCastException.
            EventObject event = (EventObject) data;
            // блокировщик снимается только при событии 8 (запрос не удался)
            showBlocker((Integer) event.getSource() != 8);
        }
    };

    private ILoadListener _socialListener = new ILoadListener() {
        @Override
        public void onLoadComplete(Object data) {
            // Only codes 13, 8 and 5 act; any other code is ignored.
            int eventType = (Integer) ((CustomEvent) data).getSource();
            switch (eventType) {
                case 13:
                    // 13 marks a permission re-request, which onActivityResult clears later.
                    _isPermissionsRerequested = true;
                    break;
                case 8:
                    // 8 logs a celebrity cancel when a celebrity card is open and drops the
                    // blocker. Unlike 5, it leaves _isAfterCelebrity set.
                    if(_isAfterCelebrity){
                        sendAnalytics("Celebrity", "canceled", null);
                    }
                    showBlocker(false);
                    break;
                case 5:
                    // 5 logs a celebrity card as sent through Facebook once, then clears the flag
                    // so a later send is not counted again.
                    if(_isAfterCelebrity){
                        sendAnalytics("Celebrity", "sent", "Facebook");
                        _isAfterCelebrity = false;
                    }
                    boolean isCalendar = getSupportFragmentManager().findFragmentByTag(SMART_FLOW_FRAGMENT) != null;
                    // Off the root while paused, the send is stored in _cardWasPublished and
                    // onResume finishes the work. While active, Back leaves the current screen
                    // now.
                    if (!isCalendar) {
                        if (_isPaused) {
                            _cardWasPublished = true;
                            return;
                        } else {
                            onBackPressed();
                        }
                    }
                    _selectedCard = null;
                    showBlocker(false);

                    showKiipOrInterstitial("Card Was Sent");
                    // After 1.5 seconds the whole back stack is popped and the share screen
                    // removed. If the state is already saved, the reset parks in
                    // _pendingBackStackReset instead.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            FragmentManager fm = getSupportFragmentManager();
                            if (fm.isStateSaved()) {
                                _pendingBackStackReset = this;
                                return;
                            }
                            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            Fragment toRemove = getSupportFragmentManager().findFragmentByTag(SHARE_CARD_FRAGMENT);
                            if(toRemove!=null) {
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.remove(toRemove);
                                ft.commit();
                            }
                            setTitle(R.string.app_name);
                            restoreFirstScreen();
                        }
                    },1500);

                    break;
            }
        }
    };

    @Override
    public void connectionRestored() {
        initKiipMoment();
    }

    /*
    * Обработчик подтверждённой покупки VIP
    */
    private ILoadListener _unlockVipListener = new ILoadListener() {
        @Override
        public void onLoadComplete(Object data) {
            // The VIP flag is set on the calling thread before the UI work is posted, so code that
            // reads the user in between already sees VIP.
            AppSettings.getInstance().getUser().setIsVip(true);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BuyVIPEvent event = (BuyVIPEvent) data;
                    CategoriesManager.getInstance().vipWasBought();
                    // The VIP purchase screen is left by Back if it is open. Ads are then removed
                    // from the calendar and the card picker when they exist.
                    if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_BUY_VIP) != null) {
                        onBackPressed();
                    }
                    hideBottomAd();
                    SmartLogicContainerFragment calendar = (SmartLogicContainerFragment) getSupportFragmentManager().findFragmentByTag(SMART_FLOW_FRAGMENT);
                    if (calendar != null) {
                        calendar.removeAds();
                    }
                    SelectCategoryFragment cat = (SelectCategoryFragment) getSupportFragmentManager().findFragmentByTag(CARDS_FRAGMENT);
                    if (cat != null) {
                        cat.removeAds();
                    }
                    BaseViewCardFragment frag = (BaseViewCardFragment) getSupportFragmentManager().findFragmentByTag(SHARE_CARD_FRAGMENT);
                    if (frag != null) {
                        // -1 means no share was waiting; any other option shares the open card
                        // right away.
                        if (event.getSelectedOption() != -1) {
                            frag.shareCard(event.getSelectedOption());
                        }
                    }
                    // The drawer's VIP item is hidden and the crown icon set. The stored purchase
                    // id is cleared, and the purchase is consumed only when the in-app VIP setting
                    // is 1.
                    LeftDrawer drawer = (LeftDrawer) findViewById(R.id.left_drawer);
                    drawer.hideVipItem();
                    setNavigationIcon(R.drawable.ic_vip_crown);
                    _fab.setPadding(0,0,(int)getResources().getDimension(R.dimen.fab_padding_right),(int)getResources().getDimension(R.dimen.fab_padding_bottom));
                    PreferencesHelper.saveVipPurchaseId(ContainerActivity.this, null);
                    if(AppSettings.getInstance().getSettings().isVipInAppPurchaseEnabled() == 1) {
                        InAppPurchase.getInstance().consumePurchase(event.getPurchase());
                    }
                }
            });
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                              String permissions[], int[] grantResults) {
        // A banner contacts request logs success or cancel, then falls through into the plain
        // contacts case with no break. Both request codes therefore start the import when access
        // is granted.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS_WITH_BANNER: {
                sendAnalytics("Featured Banner", "Add from contacts", grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? "successful" : "canceled");
            }
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
                // если разрешение получено, добавляем друзей из контактов
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    addFromContacts();
                }
                break;
            }
            default:
                // Other request codes go to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void addFromContacts(){
        // Starts the contacts flow on the ask-and-save screen, tagged as the extra-contacts
        // screen, through addExtraFriends.
        addExtraFriends(AddAskSaveFriendsFromContactsFragment.newInstance(R.string.adding_from_contacts),"Add From Contacts", "Contacts", R.string.adding_from_contacts, ADD_EXTRA_CONTACT_FRIENDS_FRAGMENT);
    }

    public void addFromFacebookFriends() {
        addExtraFriends(AddExtraFriendsFromFacebookFragment.newInstance(R.string.adding_from_facebook), "Add From Facebook", "Facebook", R.string.adding_from_facebook, ADD_EXTRA_FACEBOOK_FRIENDS_FRAGMENT);
        // Attaches the social listener again after the Facebook screen opens, in addition to the
        // one attached in onCreate.
        AppSettings.getInstance().getSocialProvider().addEventListener("onAction", _socialListener);
    }

    private void addExtraFriends(DispatcherFragment fragment, String analyticsTitle, String analyticsAction, int title, String fragmentTag) {
        // Logs the touch and the screen, then pushes the fragment with MANAGE_BIRTHDAYS_FRAGMENT
        // as its back-stack name, whatever screen is current. It wires the request listener, so
        // request starts show the blocker and event 8 drops it. The close icon is set after
        // switchFragment, which would otherwise leave the back arrow.
        sendAnalytics("UX", "touch", analyticsAction);
        sendScreenAnalytics(analyticsTitle);
        switchFragment(fragment, title, MANAGE_BIRTHDAYS_FRAGMENT, fragmentTag, true);
        fragment.addEventListener("onStartRequest", _requestListener);
        setNavigationIcon(R.drawable.ic_close);
    }

    private void showPrivacy() {
        Intent intent = new Intent(getActivity(), PrivacyActivity.class);
        startActivityForResult(intent, 7777);
    }
    /*
    * Обновление шапки левого меню: имя, email и аватар пользователя
    * */
    private void updateLeftMenu() {
        // Fills the drawer header from the current user. Nothing changes when there is no user.
        ImageView imgIcon = (ImageView) findViewById(R.id.layout_avatar).findViewById(R.id.img_icon);
        View becomeVip = findViewById(R.id.txt_become_a_vip);

        UserVO user = AppSettings.getInstance().getUser();
        if(user != null){

            // Become VIP is hidden for VIP users and when in-app VIP is turned off (setting 0).
            if(user.isVip() || AppSettings.getInstance().getSettings().isVipInAppPurchaseEnabled() == 0){
                becomeVip.setVisibility(View.GONE);
            }

            ((TextView) findViewById(R.id.txt_name)).setText(user.getName());
            ((TextView) findViewById(R.id.txt_email)).setText(user.getEmail());

            RelativeLayout layoutFB = (RelativeLayout) findViewById(R.id.layoutAddFromFB);
            Button button = (LoginButton) findViewById(R.id.buttonAddFromFB);

            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // The Facebook row appears only with a current access token that has not expired.
            if(accessToken != null && !accessToken.isExpired()) {
                layoutFB.setVisibility(View.VISIBLE);
                button.setVisibility(View.VISIBLE);
                layoutFB.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.d("bDayLog", "layoutAddFromFB");
                    }
                });

            }

            // A non-zero origin id loads the avatar, passing the token only when it is still
            // valid; an origin id of 0 shows the blank avatar.
            if(user.getOriginId() != 0) {
                String accessTokenString = null;
                if (accessToken != null && !accessToken.isExpired()) {
                    accessTokenString = accessToken.getToken().toString();
                }
                FBAvatarLoader.loadFBAvatar(imgIcon, user.getOriginId(), accessTokenString);
            } else{
                imgIcon.setImageDrawable(FBAvatarLoader.getBlankAvatarFor(imgIcon));
            }

            layoutFB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("bDayLog", "HELLO HERE");

                }
            });
        }
    }

    private void showSettings() {
        // Opens settings as a popup over the calendar, with the window resizing for the keyboard.
        // Its listeners re-title and relabel the screen on a language change, drive the blocker on
        // requests, and show a dismissable dialog when feedback is sent.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        hideBottomAd();
        DispatcherFragment fragment = SettingsFragment.newInstance();
        switchFragmentPopup(fragment, R.string.settings, SMART_FLOW_FRAGMENT, SETTINGS_FRAGMENT);
        fragment.addEventListener("onUpdateApplicationLanguage", new ISelectListener() {
            @Override
            public void handleItemSelectEvent(EventObject event) {
                _toolbar.setTitle(R.string.settings);
                updateLanguage();
            }
        });
        fragment.addEventListener("onStartRequest", _requestListener);
        fragment.addEventListener("onFeedBackWasSent", new ILoadListener() {
            @Override
            public void onLoadComplete(Object data) {
                sendAnalytics("Feedback", "report_sent", null);
                DialogFragment dialog = new DismissableDialog();
                dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.SimpleDialogTheme);
                dialog.show(getSupportFragmentManager(), "feedback_dialog");
            }
        });
    }

    private void updateLanguage() {
        // Rewrites the FAB labels and drawer items from resources, so views inflated before the
        // language change show the new strings.
        _buttonFacebook.setLabelText(getString(R.string.add_from_facebook));
        _buttonManually.setLabelText(getString(R.string.add_manually));
        _buttonContacts.setLabelText(getString(R.string.add_from_contacts));
        leftCategories.setText(getString(R.string.cards));
        leftTimeline.setText(getString(R.string.timeline));
        leftReceivedCards.setText(getString(R.string.received_cards));
        leftBecomeVip.setText(getString(R.string.become_vip));
        leftManageBirthday.setText(getString(R.string.manage_birthdays));
        leftSettings.setText(getString(R.string.settings));
        leftPrivacy.setText(getString(R.string.privacy_policy));
        leftShop.setText(getString(R.string.shop_cards));
    }

    public void showAddFriendFragment(BirthdayVO selectedFriend) {
        // A null friend opens an empty form titled add friend; a given friend opens it titled edit
        // birthday. The origin is passed as 0, so Back logs no banner analytics for it.
        hideBottomAd();
        int title;
        if (selectedFriend == null) {
            title = R.string.add_friend;
        } else {
            title = R.string.edit_birthday;
        }
        Fragment fragment = AddFriendFragment.newInstance(selectedFriend, title, 0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        switchFragmentPopup(fragment, title, _currentFragment, ADD_FRIENDS_FRAGMENT);
    }

    private void showCardPersonalizationView(DispatcherFragment fragment) {
        // Hides the ad and locks the drawer, then pushes the personalization screen on top of the
        // current one.
        hideBottomAd();
        changeTopButtonsVisibility(View.GONE);
        switchFragment(fragment, R.string.personalize, _currentFragment, PERSONALIZE_CARD_FRAGMENT, true);
    }

    private void showShareCardView(DispatcherFragment fragment) {
        // Publishing is enabled while the share screen is up; Back and restoreFirstScreen turn it
        // off again. _selectedCard is taken from the new fragment's "card" argument.
        hideBottomAd();
        changeTopButtonsVisibility(View.GONE);
        switchFragment(fragment, R.string.send_a_card, _currentFragment, SHARE_CARD_FRAGMENT, true);
        AppSettings.getInstance().getSocialProvider().canPublish(true);
        _selectedCard = fragment.getArguments().getParcelable("card");
    }

    private void showDeeplinkCardView(final CardVO card, final boolean isTrending) {
        // Non-trend cards use the view-card layout with _selectedFriend; trends use the share
        // layout. Picking another card on this screen calls this method again, pushing a new share
        // screen over the old one.
        hideBottomAd();
        changeTopButtonsVisibility(View.GONE);
        _selectedCard = card;
        DispatcherFragment fragment;
        if (!isTrending) {
            fragment = BaseViewCardFragment.newPersonalInstance(R.layout.layout_view_card, card, _selectedFriend, -4L);
        } else{
            fragment = BaseViewCardFragment.newTrendInstance(R.layout.layout_share_card, card, -2L);
        }

        switchFragment(fragment, R.string.send_a_card, _currentFragment, SHARE_CARD_FRAGMENT, true);
        AppSettings.getInstance().getSocialProvider().canPublish(true);

        fragment.addEventListener("onCardSelected", new ISelectListener() {
            @Override
            public void handleItemSelectEvent(EventObject event) {
                CardVO card = (CardVO) event.getSource();
                showDeeplinkCardView(card, isTrending);
            }
        });
        // The close icon and the card's title replace the back arrow and send-a-card title that
        // switchFragment set.
        setNavigationIcon(R.drawable.ic_close);
        _toolbar.setTitle(card.getTitle());
    }

    public void manageBirthdays(boolean animated) {
        hideBottomAd();
        // Pushed with the calendar tag as its back-stack name; animated decides whether a
        // back-stack entry is added at all.
        switchFragment(ManageBirthdaysFragment.newInstance(R.string.manage_birthdays), R.string.manage_birthdays, SMART_FLOW_FRAGMENT, MANAGE_BIRTHDAYS_FRAGMENT, animated);
    }

    public void showFriendsWithoutBirthdays(String oldFragmentTag, ArrayList<BirthdayVO> friendsWithoutBirthdays) {
        // Shown without a back-stack entry, which is why onBackPressed removes it by hand. The
        // close icon is set directly on the toolbar, not through NavigationDrawable, so
        // initUserIcon does not inspect it.
        switchFragment(AddingWithoutBirthdaysFriendsFragment.newInstance(friendsWithoutBirthdays), R.string.add_new_friends, oldFragmentTag, ADD_WITHOUT_BIRTHDAYS_FRAGMENT, false);
        _toolbar.setNavigationIcon(R.drawable.ic_close);
    }

    public void showContactFriendsBirthdays(String oldFragmentTag, ArrayList<BirthdayVO> friendsWithoutBirthdays) {
        switchFragment(AddingContactBirthdaysFriendsFragment.newInstance(friendsWithoutBirthdays), R.string.add_new_contact_friends, oldFragmentTag, ADD_CONTACT_BIRTHDAYS_FRAGMENT, false);
        _toolbar.setNavigationIcon(R.drawable.ic_close);
    }

    public void addChosenContacts(ArrayList<BirthdayVO> selectedContacts) {
        // Also shown without a back-stack entry, and onBackPressed removes it the same way.
        switchFragment(AddExtraFriendsFromContactsFragment.newInstance(R.string.adding_from_contacts, selectedContacts),R.string.adding_from_contacts, _currentFragment, ADD_EXTRA_CONTACT_FRIENDS_FRAGMENT, false);
        _toolbar.setNavigationIcon(R.drawable.ic_close);
    }

    public void changeTopButtonsVisibility(int visibility) {
        // The like button is hidden on every call. The argument only sets the drawer lock: GONE
        // locks it closed, and any other value, such as VISIBLE, unlocks it.
        _btnLike.setVisibility(View.GONE);
        _drawerLayout.setDrawerLockMode(visibility == View.GONE?DrawerLayout.LOCK_MODE_LOCKED_CLOSED:DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void facebookLoginSuccessful() {

        // Binds the provider again, passing true as its second argument, and re-adds the listener.
        // The calendar refreshes its friends, Facebook publishing is retried if the share screen
        // is current, and the icon and drawer header are updated.
        AppSettings.getInstance().getSocialProvider().setActivity(ContainerActivity.this, true);
        AppSettings.getInstance().getSocialProvider().addEventListener("onAction", _socialListener);


        SmartLogicContainerFragment fragment = (SmartLogicContainerFragment) getSupportFragmentManager().findFragmentByTag(SMART_FLOW_FRAGMENT);
        if (fragment != null) {
            fragment.refreshFriendsList();
        }
        if (isFragmentCurrent(SHARE_CARD_FRAGMENT)) {
            BaseViewCardFragment frag = (BaseViewCardFragment) getSupportFragmentManager().findFragmentByTag(SHARE_CARD_FRAGMENT);
            frag.makeFBPublish();
        }
        initUserIcon();
        updateLeftMenu();
    }

    private void restoreFirstScreen() {
        // Acts only with an empty back stack; if entries remain, nothing changes.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            AppSettings.getInstance().getSocialProvider().canPublish(false);
            showBottomAd();
            changeTopButtonsVisibility(View.VISIBLE);
            _selectedFriend = null;
            setNavigationIcon(VipStatus.isVip2()?R.drawable.ic_vip_crown:R.drawable.ic_crosspromo);
            _toolbar.setTitle(R.string.app_name);
            _drawerLayout.setDrawerListener(_drawerToggle);
        }
    }

    public void initUserIcon(){
        // When the toolbar shows the crown or close icon and VipStatus.isVip2() is false, the
        // warning appears and the icon is reset from that status. Other icons, and icons that are
        // not a NavigationDrawable, are left as they are.
        if(_toolbar.getNavigationIcon() instanceof NavigationDrawable){
            NavigationDrawable drawable = (NavigationDrawable) _toolbar.getNavigationIcon();
            int icon = drawable.getCurrentResource();
            if((R.drawable.ic_vip_crown == icon  || R.drawable.ic_close == icon) && !VipStatus.isVip2()){
                initNoVipAlert();

                setNavigationIcon(VipStatus.isVip2()?R.drawable.ic_vip_crown:R.drawable.ic_crosspromo);
            }
        }
    }

    private void switchFragmentPopup(Fragment fragment, int title, String oldFragmentTag, String newFragmentTag) {
        // Unlike switchFragment, this always adds a back-stack entry, uses vertical push
        // animations and calls commit, which throws after the state is saved. The transaction is
        // skipped while finishing, but the title, tag, close icon and drawer lock are still
        // updated.
        if (!isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            fragment.setAllowEnterTransitionOverlap(true);
            ft.setCustomAnimations(R.anim.push_up, R.anim.fade, R.anim.none_animation, R.anim.push_down);
            ft.addToBackStack(oldFragmentTag);
            ft.replace(R.id.fragments_container, fragment, newFragmentTag);
            ft.commit();
        }
        _toolbar.setTitle(title);
        _currentFragment = newFragmentTag;
        setNavigationIcon(R.drawable.ic_close);
        changeTopButtonsVisibility(View.GONE);
    }

    public void showReceivedCards(boolean showBanner){
        Fragment fragment;
        // Copies the received cards into an ICard list for CardsFragment. showBanner is passed as
        // switchFragment's animated flag, so it also decides whether a back-stack entry is added.
        ArrayList<ReceivedCardVO> receivedCardVOs= CategoriesManager.getInstance().getReceivedCards();
        ArrayList<ICard> arrayList = new ArrayList<>(receivedCardVOs.size());
        for(ReceivedCardVO cardVO: receivedCardVOs){
            arrayList.add(cardVO);
        }
        fragment = CardsFragment.newReceivedInstance(arrayList);
        ((CardsFragment)fragment).addEventListener("onCardSelected", new ISelectListener() {
            @Override
            public void handleItemSelectEvent(EventObject event) {
                if(((ICard)event.getSource()).getType() == 3) {
                    ReceivedCardVO card = (ReceivedCardVO) event.getSource();
                    // isSent is true only when both ids are non-zero; for example, id 5 with
                    // user-created card id 0 gives false.
                    Boolean isSent = (card.getId() != 0 && card.getUserCreatedCardId() != 0);
                    // getFbId must hold a decimal number, since Long.parseLong throws
                    // NumberFormatException otherwise. A sender who is not a friend gives a null
                    // senderUser.
                    BirthdayVO senderUser = FriendsListManager.getInstance().findFriendByOriginId(Long.parseLong(card.getFbId()));
                    CardVO cardVO = (CardVO) card.getICardFromReceivedCard();
                    cardVO.setReceived(true);
                    showShareCardView(BaseViewCardFragment.newReceivedInstance(R.layout.layout_share_thanks_card, cardVO, senderUser, -4L, true, isSent));
                }else{
                    // Any card type other than 3 is cast to TemplateVO and opens personalization.
                    TemplateVO templateVO = (TemplateVO) event.getSource();
                    showCardPersonalizationView(PersonalizeCardFragment.newInstance(templateVO));
                }
            }
        });
        switchFragment(fragment, R.string.received_cards, SMART_FLOW_FRAGMENT, RECEIVED_CARDS_FRAGMENT, showBanner);
    }

    public void switchFragment(Fragment fragment, int title, String oldFragmentTag, String newFragmentTag, boolean animated) {
        FragmentManager fm = getSupportFragmentManager();
        // The slide animations are set either way; animated only decides whether a back-stack
        // entry named after oldFragmentTag is added. commitAllowingStateLoss lets the switch go
        // through even after the state is saved.
        FragmentTransaction ft = fm.beginTransaction().setCustomAnimations(R.anim.push_right_in, R.anim.push_left_out, R.anim.push_left_in, R.anim.push_right_out);
        if (animated) {
            ft.addToBackStack(oldFragmentTag);
        }
        ft.replace(R.id.fragments_container, fragment, newFragmentTag)
                .commitAllowingStateLoss();
        setNavigationIcon(R.drawable.ic_menu_back);
        _toolbar.setTitle(title);
        _currentFragment = newFragmentTag;
        // Detaching the drawer listener keeps the toggle out of pushed screens; returning to the
        // root attaches it again.
        _drawerLayout.setDrawerListener(null);
        changeTopButtonsVisibility(View.GONE);
    }

    private void removeSecondLevelFragments() {
        FragmentManager fm = getSupportFragmentManager();
        // The static withAnim flag on DispatcherFragment is lowered for the whole pop and raised
        // afterwards, so every entry leaves in one pop with the flag off.
        DispatcherFragment.withAnim = false;
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        DispatcherFragment.withAnim = true;
    }

    private Fragment getAnyExistingFragment(String[] tags) {
        // Checks the tags in array order and returns the first fragment found, or null when none
        // of them exists.
        FragmentManager fm = getSupportFragmentManager();
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0; i < tags.length; i++) {
            if (fm.findFragmentByTag(tags[i]) != null) {
                return fm.findFragmentByTag(tags[i]);
            }
        }
        return null;
    }


    /**
     * VIP users skip consent entirely. Otherwise the consent information is requested with EEA
     * debug geography set. On success, and only when no consent has been stored, a form is built
     * with the listener below.
     */
    private void activateConsentSDK() {
            UserVO user = AppSettings.getInstance().getUser();
            if(user!=null) {
                if (user.isVip()) {
                    return;
                }
            }

        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        consentInformation.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        String[] publisherIds = {"ca-app-pub-0000000000000000", "ca-app-pub-0000000000000000"};
        ContainerActivity context = this;
        consentInformation.requestConsentInfoUpdate(publisherIds,
        new ConsentInfoUpdateListener() {
          @Override
          public void onConsentInfoUpdated(ConsentStatus consentStatus) {
              // The consentStatus passed here is not consulted; the stored flag alone decides
              // whether the form is built.
              if(!euConsentSetting(context)) {
                // User's consent status successfully updated.
                URL privacyUrl = null;
                try {
                    privacyUrl = new URL("http://privacy.example/privacy.html");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    // Handle error.
                }
                ContainerActivity activity = ContainerActivity.this;
                ConsentForm.Builder builder = new ConsentForm.Builder(context, privacyUrl);
              builder.withListener(new ConsentFormListener() {
              @Override
              public void onConsentFormLoaded() {
              // Consent form loaded successfully.
                  consentForm.h();
                }
              @Override
                public void onConsentFormOpened() {
                  // Consent form was displayed.
                }
              @Override
                public void onConsentFormClosed(
                  ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                  // Closing with the ad-free choice sends non-VIP users to the VIP purchase screen
                  // through ShowVipMenuEvent. The stored flag stays false, so the form is built
                  // again on the next creation.
                  if(userPrefersAdFree){
                      if (user.isVip()) {
                          return;
                      }
                      BuyVIPEvent event = new BuyVIPEvent("menu");
                      EventBus.getDefault().post(new ShowVipMenuEvent(event));
                      return;
                  }else if(consentStatus == ConsentStatus.PERSONALIZED){
                      Bundle extras = new Bundle();
                      extras.putString("npa", "1");
                      setEuConsentSetting(context, true);
                  }
                  // Consent form was closed.
                }
              @Override
                public void onConsentFormError(String errorDescription) {
                  // Consent form error.
                    Log.e("CONSENT",errorDescription);
                }
              });
              builder.j();
              builder.i();
              builder.g();
              // The new form is stored in the activity's consentForm field, which the loaded
              // callback above reads.
              activity.consentForm = new ConsentForm(builder,null);
              consentForm.g();
              }
          }
              @Override
              public void onFailedToUpdateConsentInfo(String errorDescription) {
                  // User's consent status failed to update.
                  Log.e("ERROR_CONSENT",errorDescription);
              }
          });
    }

    /**
     * Writes the consent flag to the "CONSENT" preferences file with apply, which saves
     * asynchronously.
     */
    public static void setEuConsentSetting(Context context, boolean active) {
        SharedPreferences prefs = context.getSharedPreferences("CONSENT",MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(EU_CONSENT_SETTING, active);
        editor.apply();
    }
    /**
     * Reads the consent flag and returns false when it was never written.
     */
    public static boolean euConsentSetting(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("CONSENT",MODE_PRIVATE);
        return prefs.getBoolean(EU_CONSENT_SETTING, false);
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        
    }

    @Override
    public void onRewardedVideoAdOpened() {
        
    }

    @Override
    public void onRewardedVideoStarted() {
        
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        
    }


}
