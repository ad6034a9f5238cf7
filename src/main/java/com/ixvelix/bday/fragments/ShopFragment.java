/*
 * Shows a two-tab shop screen: a ViewPager holding two PacksListFragment pages (regular packs at
 * position 0, purchased packs at position 1) and a TabLayout kept in step with it. onCreateView
 * looks up the pager, then onActivityCreated attaches the adapter and wires the tabs, so the pager
 * has to exist before activity creation completes. The adapter records each page it instantiates
 * in a position-keyed map of weak references, and onResume and updateViews walk that map to act on
 * every page.
 */
package com.ixvelix.bday.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.ixvelix.bday.R;
import com.ixvelix.bday.vos.CardPackVO;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;

public class ShopFragment extends DispatcherFragment {

    private ViewPager _pager;
    private CardPackVO _reservedPack;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ShopPagerAdapter adapter = new ShopPagerAdapter(getChildFragmentManager());
        TabLayout tab_layout = (TabLayout) getView().findViewById(R.id.tab_layout);

        // Paging and tab selection are wired both ways: swiping updates the selected tab through
        // the page-change listener, and tapping a tab moves the pager through the listener above.
        _pager.setAdapter(adapter);

        TabLayout.OnTabSelectedListener listener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                _pager.setCurrentItem(tab.getPosition());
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

        TabLayout.Tab tab1 = tab_layout.newTab().setText(R.string.buy_card_packs);
        tab_layout.addTab(tab1);
        TabLayout.Tab tab2 = tab_layout.newTab().setText(R.string.my_card_packs);
        tab_layout.addTab(tab2);
        tab_layout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Unselected tab text uses the parsed ARGB colour and the selected tab uses plain white.
        tab_layout.setTabTextColors(Color.parseColor("#B4FFFFFF"), Color.WHITE);
        tab_layout.setSelectedTabIndicatorColor(Color.WHITE);
        tab_layout.setTabMode(TabLayout.MODE_FIXED);
        tab_layout.setSelectedTabIndicatorHeight((int) getResources().getDimension(R.dimen.indicator_height));
    }

    public class ShopPagerAdapter extends FragmentPagerAdapter {

        /**
         * Maps page position to its fragment; weak references do not stop pages dropped by the
         * FragmentManager from being garbage-collected.
         */
        public SparseArray<WeakReference<PacksListFragment>> _registeredFragments = new SparseArray<>();

        public ShopPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 1 gets the purchased-packs list; every other position, in practice 0, gets
            // the regular list.
            if (position == 1) {
                return PacksListFragment.createPurchasedListFragment();
            }
            return PacksListFragment.createRegularListFragment();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class returns the fragment the child FragmentManager already holds for this
            // position, and calls getItem only when it holds none.
            PacksListFragment fragment = (PacksListFragment) super.instantiateItem(container, position);
            // Only the first instance seen for a position is stored; a later one for the same
            // position does not replace it.
            if (_registeredFragments.get(position) == null) {
                _registeredFragments.put(position, new WeakReference<>(fragment));
            }
            return fragment;
        }
    }

    public static ShopFragment newInstance() {
        Bundle bundle = new Bundle();
        ShopFragment f = new ShopFragment();

        f.setArguments(bundle);
        return f;
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_fragment_shop;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Captured here because onActivityCreated, which runs after this, sets the adapter on it.
        _pager = (ViewPager) v.findViewById(R.id.view_pager_container);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On each resume, every registered page is told to select the position it already reports
        // as selected.
        for (int i = 0; i < ((ShopPagerAdapter)_pager.getAdapter())._registeredFragments.size(); i++) {
            ListFragment fragment = ((ShopPagerAdapter)_pager.getAdapter())._registeredFragments.get(i).get();
            fragment.setSelection(fragment.getSelectedItemPosition());
        }
    }

    /**
     * Calls markAsBought on each registered page, using the loop index as the position key.
     */
    public void updateViews() {
        for (int i = 0; i < ((ShopPagerAdapter)_pager.getAdapter())._registeredFragments.size(); i++) {
            ((ShopPagerAdapter)_pager.getAdapter())._registeredFragments.get(i).get().markAsBought();
        }
    }
}
