/*
 * Shows card categories as pages of a pager with a tab indicator, starting near the middle of the
 * adapter's page range. newInstance packs the category list, title, row count and category id into
 * the arguments. onCreateView builds the adapter from those arguments and passes its
 * card-selection events upward. onActivityCreated then picks the starting page, so it needs _pager
 * from onCreateView. The other methods reach page fragments through the adapter's registered
 * fragments.
 */
package com.ixvelix.bday.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.ixvelix.bday.R;
import com.ixvelix.bday.adapters.CategoriesPagerAdapter;
import com.ixvelix.bday.interfaces.ICardsHolder;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.CategoryVO;
import com.ixvelix.bday.vos.HolidayVO;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class SelectCategoryFragment extends DispatcherFragment {
    /**
     * Set in onCreateView; every other method dereferences it, so they must run only after the
     * view exists.
     */
    private ViewPager _pager;

    public SelectCategoryFragment() {
    }

    /**
     * Used when no category id was passed; chooses the start page from the "friend" argument.
     */
    private void initCategoryIndex() {
        int position = 0;
        BirthdayVO birthday = getArguments().getParcelable("friend");
        if (birthday instanceof HolidayVO) {
            List<HolidayVO> holidays = CategoriesManager.getInstance().getHolidaysCopy();
            // The loop has no break, so the last holiday with a matching id wins; with no match
            // the offset stays 0.
            for (HolidayVO holiday : holidays) {
                if (holiday.getId() == ((HolidayVO) birthday).getId()) {
                    position = holidays.indexOf(holiday);
                }
            }
            // Base is a multiple of the list size; with 5 holidays, 127/5=25, /2=12, *5=60, so
            // index 2 gives page 62.
            position = 127 / holidays.size() / 2 * holidays.size() + position;
        } else {
            List<CategoryVO> categories = CategoriesManager.getInstance().getCategoriesCopy();
            CategoryVO category = categories.get(0);
            // Adds one to the base when the first category's name contains "Premium", so that page
            // is passed over.
            position = 127 / categories.size() / 2 * categories.size() + ((category.getName().contains("Premium")) ? 1 : 0);
        }
        _pager.setCurrentItem(position, false);
    }

    public static SelectCategoryFragment newInstance(ArrayList<? extends ICardsHolder> categories,
                                                     int titleResId, int categoryId,
                                                     int numRows) {
        SelectCategoryFragment fragment = new SelectCategoryFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("categories", categories);
        args.putInt("title", titleResId);
        args.putInt("max_items", numRows);
        args.putInt("category_id", categoryId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the page currently shown is refreshed; a null result means the adapter has no fragment
     * registered for that position, and nothing happens.
     */
    public void cardWasBought(long id) {
        CategoriesPagerAdapter adapter = ((CategoriesPagerAdapter) _pager.getAdapter());
        CardsFragment fragment = (CardsFragment) adapter.getRegisteredFragment(_pager.getCurrentItem());
        if (fragment != null) {
            fragment.updateItemById(id);
        }
    }

    public long getCurrentCategoryId() {
        CategoriesPagerAdapter adapter = ((CategoriesPagerAdapter) _pager.getAdapter());
        // Reads the id from the page fragment's own arguments, giving -1 when it has none.
        return adapter.getItem(_pager.getCurrentItem()).getArguments().getInt("category_id", -1);
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_fragment_choose_category;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int categoryId = getArguments().getInt("category_id", -1);

        if (categoryId != -1) {
            ArrayList<? extends ICardsHolder> categories = getArguments().getParcelableArrayList("categories");
            int selectedIndex = 0;
            final int size = categories.size();
            for (int i = 0; i < size; i++) {
                ICardsHolder item = categories.get(i);
                if (item.getId() == categoryId) {
                    selectedIndex = i;
                    break;
                }
            }
            // Same base arithmetic as initCategoryIndex, using the adapter count: count 100 and
            // size 4 give 100/4=25, /2=12, *4=48, so matched index 2 selects page 50; with no
            // match the offset is 0.
            selectedIndex = _pager.getAdapter().getCount() / size / 2 * size + selectedIndex;
            _pager.setCurrentItem(selectedIndex);
        } else {
            initCategoryIndex();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        _pager = (ViewPager) view.findViewById(R.id.view_pager_category);
        TabPageIndicator indicator =
                (TabPageIndicator) view.findViewById(R.id.indicator);
            CategoriesPagerAdapter adapter = new CategoriesPagerAdapter(inflater.getContext(), getChildFragmentManager(),
                    getArguments().<ICardsHolder>getParcelableArrayList("categories"),
                    getArguments().getInt("max_items"));
            // Re-fires each adapter selection under the same event name, so listeners on this
            // fragment receive it.
            adapter.addEventListener("onCardSelected", new ISelectListener() {
                @Override
                public void handleItemSelectEvent(EventObject evt) {
                    //Bubble events up
                    SelectCategoryFragment.this.fireItemSelectEvent("onCardSelected", evt.getSource());
                }
            });

            _pager.setAdapter(adapter);
            indicator.setViewPager(_pager);

        return view;
    }

    public void removeAds() {
        final CategoriesPagerAdapter pagerAdapter = (CategoriesPagerAdapter) _pager.getAdapter();
        // start is at most 0 and end at least the page count; with current page 5 of 20 the loop
        // visits 0 through 20. Positions with no registered fragment return null and are skipped.
        final int start = Math.min(_pager.getCurrentItem() - 1, 0);
        final int end = Math.max(_pager.getCurrentItem(), pagerAdapter.getCount());
        for (int i = start; i <= end; i++) {
            CardsFragment fragment = (CardsFragment) pagerAdapter.getRegisteredFragment(i);
            if (fragment != null) {
                fragment.removeAds();
            }
        }
    }
}
