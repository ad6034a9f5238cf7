/*
 * Hosts the main two-tab flow: page 0 is a SmartLogicFragment with the card categories and page 1
 * is a ChooseFriendFragment, switched through a ViewPager and a TabLayout kept in step with it.
 * Its adapter hooks event listeners onto each page as it is instantiated, relaying page 1's start
 * requests upward and opening the gifting landing page for gift selections from either page. On
 * resume it may offer a VIP upgrade dialog, and it shows the shared FAB menu only away from page
 * 0. Public helpers reach page 1 through the adapter's weak-reference map to refresh, update or
 * strip ads from the friends list.
 */
package com.ixvelix.bday.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.VipStatus;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.events.BuyVIPEvent;
import com.ixvelix.bday.events.ShowVipMenuEvent;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.ui.SharedComponents;
import com.ixvelix.bday.ui.dialogs.AlertDialog;
import com.google.android.material.tabs.TabLayout;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.EventObject;

public class SmartLogicContainerFragment extends DispatcherFragment {

    private ViewPager _pager;
    /**
     * Latches once the VIP dialog is shown, so later resumes do not offer it again until the
     * trigger condition lapses.
     */
    private boolean _wasDialogShown = false;
    /**
     * Last selected tab; it lives on the fragment instance, so a rebuilt view reopens the same
     * page.
     */
    private int _lastOpenTab = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MainFlowPagerAdapter adapter = new MainFlowPagerAdapter(getChildFragmentManager());
        TabLayout tab_layout = (TabLayout) getView().findViewById(R.id.tab_layout);

        _pager.setAdapter(adapter);

        TabLayout.OnTabSelectedListener listener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                _pager.setCurrentItem(tab.getPosition());
                // Remembered so onActivityCreated can restore it; the FAB menu is shown on every
                // page except the first.
                _lastOpenTab = tab.getPosition();
                View fabMenu = SharedComponents.getFabMenu();
                if (fabMenu != null) {
                    fabMenu.setVisibility(tab.getPosition() != 0 ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };

        _pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tab_layout));
        tab_layout.setOnTabSelectedListener(listener);

        TabLayout.Tab tab1 = tab_layout.newTab().setText(R.string.cards);
        tab_layout.addTab(tab1);

        TabLayout.Tab tab2 = tab_layout.newTab().setText(R.string.timeline);
        tab_layout.addTab(tab2);

        tab_layout.setTabGravity(TabLayout.GRAVITY_FILL);
        tab_layout.setTabTextColors(Color.parseColor("#B4FFFFFF"), Color.WHITE);
        tab_layout.setSelectedTabIndicatorColor(Color.WHITE);
        tab_layout.setTabMode(TabLayout.MODE_FIXED);
        tab_layout.setSelectedTabIndicatorHeight((int) getResources().getDimension(R.dimen.indicator_height));

        // Jumps without animation to the remembered tab, which is 0 on a fresh instance.
        _pager.setCurrentItem(_lastOpenTab, false);
    }

    public class MainFlowPagerAdapter extends FragmentPagerAdapter {

        /**
         * Keyed by position and rewritten on every instantiation, so each entry points at the
         * fragment most recently instantiated for that page.
         */
        public SparseArray<WeakReference<Fragment>> _registeredFragments = new SparseArray<>();

        public MainFlowPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            DispatcherFragment f;
            // Any non-zero position builds the friends page, passing R.string.app_name; position 0
            // builds the categories page.
            if (position != 0) {
                f = ChooseFriendFragment.newInstance(R.string.app_name);
            } else {
                f = SmartLogicFragment.newInstance();
            }
            return f;
        }

        private void attachListeners(DispatcherFragment f, int position) {
            // Clearing first means repeated instantiateItem calls for one fragment leave just one
            // copy of each listener on it.
            f.removeAllListeners();
            if (position != 0) {
                // Only non-zero pages relay onStartRequest; the loaded item is re-fired from this
                // container under the same event name.
                f.addEventListener("onStartRequest", new ILoadListener() {
                    @Override
                    public void onLoadComplete(Object item) {
                        fireItemLoadEvent("onStartRequest", item);
                    }
                });
            }

            f.addEventListener("onGiftSelected", new ISelectListener() {
                @Override
                public void handleItemSelectEvent(EventObject event) {
                    // Opens the configured gifting landing page with ACTION_VIEW; if starting the
                    // activity throws, for example when nothing can handle the URI, an error is
                    // logged to analytics and a toast is shown instead.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(AppSettings.getInstance().getSettings().getGiftingLandingPage()));
                    try {
                        startActivity(i);
                        // The tap is counted only after startActivity returns without throwing.
                        sendAnalyticsAction("Gifting", "button tapped", null);
                    } catch (Exception e) {
                        sendAnalyticsAction("Gifting", "error", null);
                        Toast.makeText(getActivity(), "Sorry you are unnable to send a gift right now", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Restored pages skip getItem, so listeners are attached here, in place of those an
            // earlier adapter attached.
            attachListeners((DispatcherFragment) fragment, position);
            _registeredFragments.put(position, new WeakReference<>(fragment));
            return fragment;
        }
    }

    public static SmartLogicContainerFragment newInstance() {
        Bundle bundle = new Bundle();
        SmartLogicContainerFragment f = new SmartLogicContainerFragment();

        f.setArguments(bundle);
        return f;
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_fragment_main_flow;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        _pager = (ViewPager) v.findViewById(R.id.view_pager_container);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        int sentCount = PreferencesHelper.getSentCardsCount(getActivity());
        if (!VipStatus.isVip2()) {
            // The upsell needs a non-VIP2 user and an in-app VIP purchase setting above zero.
            if (AppSettings.getInstance().getSettings().isVipInAppPurchaseEnabled() > 0) {
                // Shows when the sent-card count is a non-zero even number and a last-send uid is
                // recorded. Example: resuming with a count of 2 and then 2 again shows the dialog
                // once; a count of 3 clears the latch, so a count of 4 shows it again.
                if (sentCount != 0 && sentCount % 2 == 0 && AppSettings.getInstance().getLastSendUid() != -1) {
                    if (!_wasDialogShown) {
                        _wasDialogShown = true;
                        AlertDialog ad = AlertDialog.newInstance(
                                0, "",
                                getString(R.string.tired_to_see_the_ads_become_vip),
                                getString(R.string.not_now),
                                getString(android.R.string.yes));
                        ad.setStyle(0, R.style.SimpleDialogTheme);
                        // Confirming posts a ShowVipMenuEvent wrapping a BuyVIPEvent tagged "view
                        // card screen" on the default EventBus; no listener is registered for the
                        // decline button.
                        ad.getDispatcher().addEventListener("onConfirm", new ISelectListener() {
                            @Override
                            public void handleItemSelectEvent(EventObject event) {
                                BuyVIPEvent de = new BuyVIPEvent("view card screen");
                                ShowVipMenuEvent sve = new ShowVipMenuEvent(de);
                                EventBus.getDefault().post(sve);
                            }
                        });
                        ad.show(getChildFragmentManager(), "vip_dialog");
                    }
                } else {
                    // The latch is reset only in this branch; when the user is VIP2 or the setting
                    // is off, it keeps its value.
                    _wasDialogShown = false;
                }
            }
        }

        // Re-syncs the FAB menu with the current page, because the tab listener fires only on tab
        // changes.
        View fabMenu = SharedComponents.getFabMenu();
        if (fabMenu != null) {
            fabMenu.setVisibility(_pager.getCurrentItem() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    public void refreshFriendsList() {
        MainFlowPagerAdapter adapter = ((MainFlowPagerAdapter) _pager.getAdapter());
        // Returns quietly until both pages are registered; valueAt(1) is the second entry in
        // ascending key order, which with keys 0 and 1 is page 1.
        if (adapter._registeredFragments.size() <= 1) {
            return;
        }
        WeakReference<Fragment> weakRef = adapter._registeredFragments.valueAt(1);
        Fragment fragment = weakRef.get();
        // Page 1 is built by getItem as a ChooseFriendFragment, so the cast matches.
        ChooseFriendFragment choosFriendFragment = (ChooseFriendFragment) fragment;
        choosFriendFragment.refreshFriendsList();
    }

    /**
     * Uses the same guard and page-1 lookup as refreshFriendsList and forwards registerAdsListener
     * to that page.
     */
    public void registerAdsListener() {
        MainFlowPagerAdapter adapter = ((MainFlowPagerAdapter) _pager.getAdapter());
        if (adapter._registeredFragments.size() <= 1) {
            return;
        }
        WeakReference<Fragment> weakRef = adapter._registeredFragments.valueAt(1);
        Fragment fragment = weakRef.get();
        ChooseFriendFragment choosFriendFragment = (ChooseFriendFragment) fragment;
        choosFriendFragment.registerAdsListener();
    }

    /**
     * Uses the same guard and page-1 lookup as refreshFriendsList and forwards removeAds to that
     * page.
     */
    public void removeAds() {
        MainFlowPagerAdapter adapter = ((MainFlowPagerAdapter) _pager.getAdapter());
        if (adapter._registeredFragments.size() <= 1) {
            return;
        }
        WeakReference<Fragment> weakRef = adapter._registeredFragments.valueAt(1);
        Fragment fragment = weakRef.get();
        ChooseFriendFragment choosFriendFragment = (ChooseFriendFragment) fragment;
        choosFriendFragment.removeAds();
    }

    public void showCalendar() {
        // Smoothly scrolls to page 0, the categories page; the tab follows through the page-change
        // listener.
        _pager.setCurrentItem(0, true);
    }

    public void showTimeline() {
        // Smoothly scrolls to page 1, the friends page.
        _pager.setCurrentItem(1, true);
    }

    /**
     * Uses the same guard and page-1 lookup as refreshFriendsList and forwards updateFriendsList
     * to that page.
     */
    public void updateFriendsList() {
        MainFlowPagerAdapter adapter = ((MainFlowPagerAdapter) _pager.getAdapter());
        if (adapter._registeredFragments.size() <= 1) {
            return;
        }
        WeakReference<Fragment> weakRef = adapter._registeredFragments.valueAt(1);
        Fragment fragment = weakRef.get();
        ChooseFriendFragment choosFriendFragment = (ChooseFriendFragment) fragment;
        choosFriendFragment.updateFriendsList();
    }
}
