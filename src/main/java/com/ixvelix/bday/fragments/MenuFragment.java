/*
 * Builds the sliding side menu. It wraps each row view in a MenuButton, localizes labels, shows
 * the user's name, avatar and app version, and turns row taps into select events carrying the
 * row's view id, sent to registered ISelectListeners. _currentMenuItem records the section last
 * chosen, so tapping the same row again only toggles the menu. Opening the menu enables the rows,
 * hides the keyboard and refreshes badge counts, and closing disables them. The other public
 * methods use the views looked up in onActivityCreated, and clear() nulls several of them.
 */
package com.ixvelix.bday.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.R;
import com.ixvelix.bday.events.CustomEvent;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.providers.social.FacebookProvider;
import com.ixvelix.bday.ui.MenuButton;
import com.ixvelix.bday.utils.FriendImageLoader;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.managers.TypefaceManager;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.sessionm.api.PortalButton;
import com.sessionm.api.SessionM;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MenuFragment extends Fragment {

    private MenuButton _imgSettings;
    private MenuButton _imgSendACards;
    private MenuButton _imgSentCards;
    private MenuButton _imgReceivedCards;
    private TextView _txtVersion;
    private TextView _txtHoro;
    private ImageView _imgIcon;
    private TextView _txtName;

    private MenuButton _imgBug;
    private View _imgHoro;
    private MenuButton _imgClaimRewards;
    private MenuButton _imgLoginWithFacebook;

    /**
     * Index of the chosen row: 0 send a card, 1 received, 2 sent, 3 settings, 4 bugs; it starts at
     * 0, so a first tap on send-a-card fires no event.
     */
    private int _currentMenuItem = 0;
    //a list of event listeners
    private List<ISelectListener> _listeners = new ArrayList<ISelectListener>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_fragment_menu, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        _imgIcon = (ImageView) getView().findViewById(R.id.img_icon);
        _imgHoro = getView().findViewById(R.id.img_horo_ad);
        _imgSettings = new MenuButton(getView().findViewById(R.id.img_settings), R.drawable.model_settings);
        _imgSendACards = new MenuButton(getView().findViewById(R.id.img_send_a_card), R.drawable.model_send_a_card);
        _imgSentCards = new MenuButton(getView().findViewById(R.id.img_sent_cards), R.drawable.model_sent_cards);
        _imgClaimRewards = new MenuButton(getView().findViewById(R.id.img_claim_rewards), R.drawable.view_reward);
        _imgLoginWithFacebook = new MenuButton(getView().findViewById(R.id.img_login_with_facebook), R.drawable.view_add_from_facebook);
        _imgReceivedCards = new MenuButton(getView().findViewById(R.id.img_received_cards), R.drawable.model_received_cards);
        _imgBug = new MenuButton(getView().findViewById(R.id.img_bugs), R.drawable.model_bugs);
        _txtName = (TextView) getView().findViewById(R.id.txt_name);
        _txtHoro = (TextView) getView().findViewById(R.id.txt_horo);
        _txtVersion = (TextView) getView().findViewById(R.id.txt_version);

        getView().findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the dismissal time, which the check in onActivityCreated uses to keep
                // the button hidden for a week.
                PreferencesHelper.setFacebookLoginHideTime(getActivity(), System.currentTimeMillis());
                hideFacebookButton();
            }
        });

        PortalButton portal = (PortalButton) getView().findViewById(R.id.portal_btn);
        portal.setResourceId(android.R.color.transparent);
        // A zero-duration animation sets alpha to 0 at once, so the portal button keeps its place
        // in the layout but is not seen.
        ObjectAnimator.ofFloat(portal, "alpha", 0f).setDuration(0).start();


        // Hidden when the provider can be initialized, or within 7*24*60*60*1000 = 604,800,000 ms
        // of the last dismissal; dismissed at time T, the button shows again only on launches
        // after T + 604,800,000.
        if (FacebookProvider.canBeInitialized() ||
                System.currentTimeMillis() < PreferencesHelper.getFacebookLoginHideTime(getActivity()) + (7 * 24 * 60 * 60 * 1000)) {
            hideFacebookButton();
        }

        updateTextFieldsLanguage();
        initListeners();

        // The literal "null null" counts as no name: the field is blanked, and neither the avatar
        // nor the version is loaded.
        String name = AppSettings.getInstance().getUser().getName();
        if(!name.equals("null null")) {
            _txtName.setText(name);
            initIcon();
        } else {
            _txtName.setText("");
        }

        // Receives the raw name, even when it is "null null".
        TypefaceManager.setupTypeface(_txtName, 0, name);
    }

    public int getCurrentMenuItem() {
        return this._currentMenuItem;
    }

    public synchronized void addEventListener(ISelectListener listener) {
        _listeners.add(listener);
    }

    public synchronized void removeEventListener(ISelectListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Sliding-menu callbacks are detached only while an activity is attached. Afterwards the
     * nulled rows make updateTextFieldsLanguage and the open and close callbacks unusable.
     */
    public void clear() {
        if (getActivity() != null) {
            SlidingMenu slidingMenu = ((SlidingFragmentActivity) getActivity()).getSlidingMenu();
            slidingMenu.clear();
            slidingMenu.setOnOpenListener(null);
            slidingMenu.setOnCloseListener(null);
        }

        _imgSettings.setOnClickListener(null);
        _imgReceivedCards.setOnClickListener(null);
        _imgSentCards.setOnClickListener(null);
        _imgBug.setOnClickListener(null);
        _imgClaimRewards.setOnClickListener(null);

        _listeners.clear();
        _imgSentCards = null;
        _imgSettings = null;
        _imgSendACards = null;
        _imgReceivedCards = null;
        _txtVersion = null;
        _imgBug = null;
    }

    /**
     * Update menu strings to current language Uses localization files
     */
    public void updateTextFieldsLanguage() {
        String txt = getString(R.string.settings);
        _txtHoro.setText(R.string.also_by_apps_o_rama);
        _imgSettings.setText(txt);
        _imgSendACards.setText(getString(R.string.send_a_card));
        _imgSentCards.setText(getString(R.string.sent_cards));
        _imgReceivedCards.setText(getString(R.string.received_cards));
        _imgBug.setText(getString(R.string.bugs_));
        _imgClaimRewards.setText(getString(R.string.claim_rewards));
        // Literal text, not a string resource, so this label does not change with the language.
        _imgLoginWithFacebook.setText("Send cards using Facebook");

        TypefaceManager.setupTypeface(_txtVersion, 0, _txtVersion.getText().toString());
        TypefaceManager.setupTypeface(_txtHoro, 0, _txtHoro.getText().toString());
    }

    private void initIcon() {
        try {
            // Prefixes the package versionName with "v"; on lookup failure the error is logged and
            // the version text is left unchanged.
            _txtVersion.setText("v" + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log("Error to initialize application version", e);
        }

        // The loader is keyed by the user's origin id as a string. Its callback is posted to the
        // UI thread and skipped when the fragment is detached or no bitmap arrived.
        new FriendImageLoader(_imgIcon, false, new ILoadListener() {
            @Override
            public void onLoadComplete(final Object obj) {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(obj != null) {
                                _imgIcon.setImageBitmap((Bitmap) obj);
                            }
                        }
                    });
                }
            }
        }).execute(""+ AppSettings.getInstance().getUser().getOriginId());

    }

    /**
     * The event id is the tapped row's view id, and listeners are called in registration order.
     */
    private synchronized void fireItemSelectEvent(int id) {
        CustomEvent localEvent = new CustomEvent(id);
        Iterator<ISelectListener> localIterator = _listeners.iterator();
        while (localIterator.hasNext())
            localIterator.next().handleItemSelectEvent(localEvent);
    }

    private void initListeners() {

        // Requires the host activity to be a SlidingFragmentActivity; without a sliding menu, no
        // row gets a listener.
        final SlidingMenu slidingMenu = ((SlidingFragmentActivity) getActivity()).getSlidingMenu();
        if (slidingMenu != null) {
            _imgHoro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = "https://play.google.com/store/apps/details?id=com.ixvelix.horo&referrer=mat_click_id%3D5d675180ccc68a4213-20141106-22716";
                    // Opens the store page in whichever app handles ACTION_VIEW for that URL.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });
            slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
                @Override
                public void onOpen() {
                    // Only these five rows are toggled on open and close; the claim-rewards and
                    // login rows keep their state.
                    _imgSendACards.setEnabled(true);
                    _imgSettings.setEnabled(true);
                    _imgSentCards.setEnabled(true);
                    _imgReceivedCards.setEnabled(true);
                    _imgBug.setEnabled(true);

                    // Uses the window token of a menu view to close any open soft keyboard.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(_txtName.getWindowToken(), 0);

                    // Badge equals today's birthdays plus today's holidays: 2 birthdays and 1
                    // holiday show 3.
                    _imgSendACards.setHolidayCount(FriendsListManager.getInstance().getFriendsCountWithTodayBirthday() + FriendsListManager.getInstance().getTodayHolidays());
                    _imgSentCards.setCount(CategoriesManager.getInstance().getSentCards().size());
                    _imgReceivedCards.setCount(CategoriesManager.getInstance().getReceivedCards().size());

                    // On each open, once the social provider is an initialized FacebookProvider,
                    // the login row is hidden and the name and avatar are reloaded.
                    if (AppSettings.getInstance().getSocialProvider() instanceof FacebookProvider && AppSettings.getInstance().getSocialProvider().isInitialized()) {
                        hideFacebookButton();
                        _txtName.setText(AppSettings.getInstance().getUser().getName());
                        initIcon();
                    }

                }
            });
            slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
                @Override
                public void onClose() {
                    _imgSendACards.setEnabled(false);
                    _imgSettings.setEnabled(false);
                    _imgSentCards.setEnabled(false);
                    _imgReceivedCards.setEnabled(false);
                    _imgBug.setEnabled(false);
                }
            });

            _imgSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each section row toggles the menu first and fires an event only when the
                    // index changes; tapping the current section only closes the menu.
                    slidingMenu.toggle();
                    if (_currentMenuItem != 3) {
                        _currentMenuItem = 3;
                        fireItemSelectEvent(R.id.img_settings);
                    }
                }
            });

            _imgSendACards.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    slidingMenu.toggle();
                    if (_currentMenuItem != 0) {
                        _currentMenuItem = 0;
                        fireItemSelectEvent(R.id.img_send_a_card);
                    }
                }
            });

            _imgReceivedCards.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    slidingMenu.toggle();
                    if (_currentMenuItem != 1) {
                        _currentMenuItem = 1;
                        fireItemSelectEvent(R.id.img_received_cards);
                    }
                }
            });
            _imgSentCards.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    slidingMenu.toggle();
                    if (_currentMenuItem != 2) {
                        _currentMenuItem = 2;
                        fireItemSelectEvent(R.id.img_sent_cards);
                    }
                }
            });
            _imgBug.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    slidingMenu.toggle();
                    if (_currentMenuItem != 4) {
                        _currentMenuItem = 4;
                        fireItemSelectEvent(R.id.img_bugs);
                    }
                }
            });

            // The login row fires on every tap and neither toggles the menu nor changes
            // _currentMenuItem.
            _imgLoginWithFacebook.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    fireItemSelectEvent(R.id.img_login_with_facebook);
                }
            });
        }
    }

    /**
     * Hides both the portal button and the claim-rewards row.
     */
    public void hideRewards()
    {
        PortalButton portal = (PortalButton) getView().findViewById(R.id.portal_btn);
        portal.setVisibility(View.GONE);
        _imgClaimRewards.setVisibility(View.GONE);
    }

    public void setMenuItemIndex(int i) {
        _currentMenuItem = i;
    }

    /**
     * Fades the close icon and the login row together over 300 ms, then sets both to GONE. The end
     * callback checks getView and the field for null because the fragment may be detached or
     * cleared by then.
     */
    public void hideFacebookButton() {
        Animator close = ObjectAnimator.ofFloat(getView().findViewById(R.id.img_close), "alpha", 1f, 0f);
        Animator menu = ObjectAnimator.ofFloat(getView().findViewById(R.id.img_login_with_facebook), "alpha", 1f, 0f);

        AnimatorSet set = new AnimatorSet();
        set.setDuration(300);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (getView() != null && getView().findViewById(R.id.img_close) != null)
                    getView().findViewById(R.id.img_close).setVisibility(View.GONE);

                if (_imgLoginWithFacebook != null) {
                    _imgLoginWithFacebook.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        set.playTogether(menu, close);
        set.start();
    }

    /**
     * The claim-rewards badge shows the unclaimed achievement count reported by the SessionM user.
     */
    public void updateClaimRewardsCount() {
        _imgClaimRewards.setHolidayCount(SessionM.getInstance().getUser().getUnclaimedAchievementCount());
    }
}
