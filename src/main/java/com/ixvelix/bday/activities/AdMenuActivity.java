/*
 * Builds every screen of a subclass from one layout. onCreate sets the content, puts MenuFragment
 * in a frame behind it and listens to its item clicks, which call the subclass's abstract show
 * methods. Subclasses open screens with showFragment, which replaces the container, records the
 * screen and its back title in two parallel lists and sets the header; after going back they call
 * setBackTitles to realign the lists. The blocker follows fragment load events and Facebook login,
 * whose results reach the subclass through facebookLoginSuccessfull, like and unlike. On teardown
 * clearActivity must run before clear, because clear drops the menu reference that clearActivity
 * needs.
 */
package com.ixvelix.bday.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.analytics.Tracker;
import com.ixvelix.bday.BdayApplication;
import com.ixvelix.bday.R;
import com.ixvelix.bday.fragments.MenuFragment;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.managers.LoginManager;
import com.ixvelix.bday.ui.HeaderLayout;
import com.ixvelix.bday.ui.HeaderLeftButton;
import com.ixvelix.bday.ui.SharedComponents;
import com.ixvelix.bday.vos.BirthdayVO;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.EventObject;

/**
 * [legacy] Base of the older screen generation: a sliding side menu (MenuFragment) whose items
 * open the subclass's screens, a header with a title and two buttons, a stack of opened screens
 * with the header titles to go back to, a blocker, the bottom banner and Facebook login.
 */
public abstract class AdMenuActivity extends SlidingFragmentActivity {
    protected HeaderLeftButton _ivUpperLeft;
    protected ImageView _ivUpperRight;
    protected HeaderLayout _headerLayout;
    protected MenuFragment _menuFragment;
    /**
     * Screens opened by showFragment, newest last; subclasses pop them as they go back.
     */
    protected ArrayList<Fragment> _fragments = new ArrayList<Fragment>();
    /**
     * Whether the current screen shows the bottom banner.
     */
    protected boolean _isNeedToShowAd = true;
    /**
     * Header titles to restore, one per entry of _fragments (null keeps the header).
     */
    private ArrayList<String> _backTitles = new ArrayList<String>();
    /**
     * Null when the layout has no R.id.ad view; every use checks for that.
     */
    private View _adView;
    /**
     * Null until loginWithFacebook runs; each call replaces it with a new manager.
     */
    private LoginManager _loginManager;

    protected OnClickListener _toggleMenuListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            getSlidingMenu().toggle();
        }
    };

    /**
     * Fragments report their requests with View.VISIBLE (started) and View.GONE (done).
     */
    protected ILoadListener _loadListener = new ILoadListener() {
        @Override
        public void onLoadComplete(Object data) {
            // data must be an EventObject. A source equal to Integer View.VISIBLE shows the
            // blocker, and any other source, View.GONE included, hides it.
            final boolean show = Integer.valueOf(View.VISIBLE).equals(((EventObject) data).getSource());
            // Posted to the UI thread, so this listener may be called from any thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBlocker(show);
                }
            });
        }
    };

    private ISelectListener _menuListener = new ISelectListener() {
        @Override
        public void handleItemSelectEvent(EventObject e) {
            // The source is the tapped view's id as an Integer; an id not listed below does
            // nothing.
            int id = (Integer) e.getSource();
            if (id == R.id.img_send_a_card) {
                showSendCardView();
            } else if (id == R.id.img_received_cards) {
                showReceivedCards();
            } else if (id == R.id.img_sent_cards) {
                showSentCards();
            } else if (id == R.id.img_settings) {
                showSettings();
            } else if (id == R.id.img_bugs) {
                showBugReport();
            } else if (id == R.id.img_login_with_facebook) {
                loginWithFacebook(false);
            }
        }
    };

    /**
     * The layout must hold R.id.fragments_container for showFragment; the ad, blocker and header
     * text views are looked up and skipped when absent.
     */
    protected abstract int getContentViewId();

    protected abstract void showSendCardView();

    protected abstract void showReceivedCards();

    protected abstract void showSentCards();

    protected abstract void showSettings();

    protected abstract void showBugReport();

    /**
     * Called after a screen was pushed by showFragment (e.g. to turn the left button into "back").
     */
    protected void actionAfterShowFragment() {
    }

    protected void like() {
    }

    protected void unlike() {
    }

    protected void facebookLoginSuccessfull(boolean needToShowAddListScreen) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls below, which search this layout.
        setContentView(getContentViewId());
        _headerLayout = (HeaderLayout) findViewById(R.id.deep_linking_layout);
        _adView = findViewById(R.id.ad);
        // The shared friend list hides the host's add menu through SharedComponents when it pauses.
        SharedComponents.setFabMenu(findViewById(R.id.fab_stub));

        // The menu lives behind the content in a frame made here.
        FrameLayout menuFrame = new FrameLayout(this);
        // A generated id is unique in the hierarchy, so the transaction below finds this frame and
        // no other.
        menuFrame.setId(View.generateViewId());
        setBehindContentView(menuFrame);
        _menuFragment = new MenuFragment();
        getSupportFragmentManager().beginTransaction().replace(menuFrame.getId(), _menuFragment).commit();
        // The listener is attached at once, although the commit above adds the fragment only
        // later.
        _menuFragment.addEventListener(_menuListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (_loginManager != null) {
            _loginManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public Tracker getTracker() {
        return ((BdayApplication) getApplication()).getTracker(BdayApplication.TrackerName.APP_TRACKER);
    }

    public void showBlocker(boolean show) {
        View blocker = findViewById(R.id.blocker);
        if (blocker != null) {
            blocker.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the banner when the current screen wants it, else hides it.
     */
    protected void showAd(boolean show) {
        // For example, showAd(true) on a screen that set _isNeedToShowAd to false still hides the
        // banner.
        if (show && _isNeedToShowAd) {
            showBottomAd();
        } else {
            hideBottomAd();
        }
    }

    protected void showBottomAd() {
        // VIP users see no ads.
        if (_adView != null && !VipStatus.isVip2()) {
            _adView.setVisibility(View.VISIBLE);
        }
    }

    protected void hideBottomAd() {
        if (_adView != null) {
            _adView.setVisibility(View.GONE);
        }
    }

    public void setHeader(String title) {
        TextView header = (TextView) findViewById(R.id.txt_header);
        if (header != null) {
            header.setText(title);
        }
    }

    protected void showFragment(Fragment fragment, int title, int backTitle, String tag) {
        // Both ids must be string resources; they are resolved here so the lists hold text.
        pushFragment(fragment, getString(title), getString(backTitle), tag);
    }

    protected void showFragment(Fragment fragment, String title) {
        // A null back title means the header is left as it is when this screen is popped.
        pushFragment(fragment, title, null, null);
    }

    private void pushFragment(Fragment fragment, String title, String backTitle, String tag) {
        // Added to the back stack under its tag, which may be null, so a back press pops it from
        // the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragments_container, fragment, tag)
                .addToBackStack(tag)
                .commit();
        // Each push adds one entry to each list, so _fragments and _backTitles stay the same
        // length until a subclass pops a screen.
        _fragments.add(fragment);
        _backTitles.add(backTitle);
        setHeader(title);
        actionAfterShowFragment();
    }

    /**
     * After going back: the header gets the title saved for the screen now on top.
     */
    protected void setBackTitles() {
        String title = null;
        // Removes the titles of popped screens from the end, and the last non-null one removed,
        // which is the oldest, wins. Example: back titles [A, B, null] with one fragment left
        // removes null, then B, and the header becomes B.
        while (_backTitles.size() > _fragments.size()) {
            String backTitle = _backTitles.remove(_backTitles.size() - 1);
            if (backTitle != null) {
                title = backTitle;
            }
        }
        // When nothing was removed, or every removed title was null, the header stays.
        if (title != null) {
            setHeader(title);
        }
    }

    protected void clearBackStackFragments() {
        // Pops every back-stack entry synchronously, so the lists can be cleared in step right
        // after.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        _fragments.clear();
        _backTitles.clear();
    }

    protected void loginWithFacebook(final boolean needToShowAddListScreen) {
        // The blocker stays until the success or failure callback hides it.
        showBlocker(true);
        _loginManager = new LoginManager(this, new ArrayList<BirthdayVO>(), getTracker(), true);
        // The success hook runs on the UI thread after the blocker is hidden, and gets the
        // needToShowAddListScreen value captured from this call.
        _loginManager.addEventListener("onSuccessInstall", new ILoadListener() {
            @Override
            public void onLoadComplete(Object data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showBlocker(false);
                        facebookLoginSuccessfull(needToShowAddListScreen);
                    }
                });
            }
        });
        _loginManager.addEventListener("onFailInstall", new ILoadListener() {
            @Override
            public void onLoadComplete(Object data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showBlocker(false);
                    }
                });
            }
        });
        // Unlike the install events, like and unlike run on whatever thread the manager reports
        // from.
        _loginManager.addEventListener("onLike", new ILoadListener() {
            @Override
            public void onLoadComplete(Object data) {
                like();
            }
        });
        _loginManager.addEventListener("onUnlike", new ILoadListener() {
            @Override
            public void onLoadComplete(Object data) {
                unlike();
            }
        });
        _loginManager.loginToFacebook();
    }

    /**
     * Shared teardown: the blocker goes and the menu and login stop calling back.
     */
    protected void clearActivity() {
        showBlocker(false);
        if (_menuFragment != null) {
            _menuFragment.removeEventListener(_menuListener);
        }
        if (_loginManager != null) {
            _loginManager.removeAllListeners();
            // Nulling it stops onActivityResult from forwarding results to a finished login.
            _loginManager = null;
        }
    }

    /**
     * Drops the screen stack and the menu's references.
     */
    protected void clear() {
        _fragments.clear();
        _backTitles.clear();
        // The menu's own clear runs only while it is attached.
        if (_menuFragment != null && _menuFragment.isAdded()) {
            _menuFragment.clear();
        }
        // After this, clearActivity can no longer remove the menu listener, so clearActivity has
        // to be called first.
        _menuFragment = null;
    }
}
