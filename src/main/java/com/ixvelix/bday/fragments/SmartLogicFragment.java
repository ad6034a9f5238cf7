/*
 * Builds the card-category home page: two featured tiles for birthday and holiday cards at the
 * top, followed by a list of the remaining super categories sorted by their order value. Every
 * tile and row tap goes through sendOpenCategoryEvent, which posts an OpenCategoryEvent on the
 * default EventBus, while the gift row fires onGiftSelected through the dispatcher for the hosting
 * container to handle. Display names come from matching category names against the categories
 * string array and reading CATEGORIES at the same index, so onCreateView must load that array
 * before initContainers runs.
 */
package com.ixvelix.bday.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.R;
import com.ixvelix.bday.events.OpenCategoryEvent;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.managers.FriendsListManager;
import com.ixvelix.bday.vos.BirthdayVO;
import com.ixvelix.bday.vos.HolidayVO;
import com.ixvelix.bday.vos.SuperCategoryVO;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SmartLogicFragment extends DispatcherFragment {

    /**
     * String resources parallel to R.array.categories: entry i is the display name for the array's
     * i-th item, so the two must stay in the same order, and this array must be at least as long
     * as any matched index.
     */
    public static final int CATEGORIES[] = {
            R.string.for_everyone,
            R.string.for_him,
            R.string.for_her,
            R.string.romantic,
            R.string.funny,
            R.string.kids,
            R.string.belated,
            R.string.age_specific,
            R.string.uplifting,
            R.string.flowers,
            R.string.popular,
            R.string.movies,
            R.string.my_premium_cards,
            R.string.new_cards,
            R.string.holiday_cards,
            R.string.for_family,
            R.string.christmas,
            R.string.hanukkah,
            R.string.happy_holidays,
            R.string.new_years,
            R.string.miss_you,
            R.string.friendship,
            R.string.birthdays,
            R.string.holidays,
            R.string.seasons_greetings,
            R.string.annivarsary,
            R.string.thanks,
            R.string.get_well_soon,
            R.string.congratulations,
            R.string.wedding,
            R.string.baby,
            R.string.thinking_of_you,
            R.string.vip_cards,
    };

    /**
     * Small icons for list rows, keyed by super-category string id; a row whose id is not listed
     * here falls back to the birthday icon.
     */
    private final static HashMap<String, Integer> _icons = new HashMap<>();

    static {
        _icons.put("birthday_cards", R.drawable.ic_cat_birth);
        _icons.put("holiday_cards", R.drawable.ic_cat_holi);
        _icons.put("thank_you_cards", R.drawable.ic_cat_thank);
        _icons.put("graduation_cards", R.drawable.ic_cat_edu);
        _icons.put("romantic_cards", R.drawable.ic_cat_romant);
        _icons.put("season_greetings", R.drawable.ic_cat_season);
        _icons.put("anniversaries", R.drawable.ic_cat_ani);
        _icons.put("get_well_soon", R.drawable.ic_cat_getwell);
        _icons.put("congrats", R.drawable.ic_cat_congrats);
        _icons.put("wedding", R.drawable.ic_cat_wed);
        _icons.put("baby", R.drawable.ic_cat_baby);
        _icons.put("thinking_of_you", R.drawable.ic_cat_think);
    }

    /**
     * Large icons for the two featured tiles, looked up by the same string ids.
     */
    private final static HashMap<String, Integer> _bigIcons = new HashMap<>();

    static {
        _bigIcons.put("birthday_cards", R.drawable.ic_cat_birth_big);
        _bigIcons.put("holiday_cards", R.drawable.ic_cat_holi_big);
        _bigIcons.put("thank_you_cards", R.drawable.ic_cat_thank_big);
        _bigIcons.put("graduation_cards", R.drawable.ic_cat_edu_big);
        _bigIcons.put("romantic_cards", R.drawable.ic_cat_romant_big);
        _bigIcons.put("season_greetings", R.drawable.ic_cat_season_big);
        _bigIcons.put("anniversaries", R.drawable.ic_cat_ani_big);
        _bigIcons.put("get_well_soon", R.drawable.ic_cat_getwell_big);
        _bigIcons.put("congrats", R.drawable.ic_cat_congrats_big);
        _bigIcons.put("wedding", R.drawable.ic_cat_wed_big);
        _bigIcons.put("baby", R.drawable.ic_cat_baby_big);
        _bigIcons.put("thinking_of_you", R.drawable.ic_cat_think_big);
    }

    private ViewGroup _smartContainer;
    private ViewGroup _commonContainer;
    private String[] _categories;

    /**
     * Linear search of the categories array: a match at index i returns the string for
     * CATEGORIES[i], and no match returns the id unchanged. Example: a name equal to the array's
     * entry at index 2 yields the for_her string.
     */
    private String getItemName(String id) {
        for (int i = 0; i < _categories.length; i++) {
            if (_categories[i].equals(id)) {
                return getString(CATEGORIES[i]);
            }
        }
        return id;
    }

    private void initContainers(LayoutInflater inflater) {
        boolean hasBirthdays = false, hasHolidays = false;
        BirthdayVO todayVO = null;
        HolidayVO holidayVO = null;
        // Every holiday overwrites holidayVO, so the last holiday in today's events wins, while
        // todayVO keeps the first birthday. Example: events [birthdayA, holidayX, birthdayB,
        // holidayY] give todayVO = birthdayA and holidayVO = holidayY.
        for (BirthdayVO bVo : FriendsListManager.getInstance().getTodayEvents()) {
            if (bVo instanceof HolidayVO) {
                hasHolidays = true;
                holidayVO = (HolidayVO) bVo;
            } else {
                hasBirthdays = true;
                if (todayVO == null) {
                    todayVO = bVo;
                }
            }
        }

        // Both tiles are inflated up front without being attached, so they can be added in either
        // order further down.
        final View birthdayView = inflater.inflate(R.layout.layout_super_category, _smartContainer, false);
        final View holidayView = inflater.inflate(R.layout.layout_super_category, _smartContainer, false);

        final SuperCategoryVO superCategoryVO = CategoriesManager.getInstance().getSuperCategoryById("birthday_cards");
        // If this super category is missing, its tile is still added below, just without a title,
        // icon or click handler.
        if (superCategoryVO != null) {
            ((TextView)birthdayView.findViewById(R.id.txt_title)).setText(getItemName(superCategoryVO.getName()));
            ((ImageView)birthdayView.findViewById(R.id.img_icon)).setImageResource(_bigIcons.get(superCategoryVO.getStringId()));
            final BirthdayVO finalBirthdayVO = todayVO;
            birthdayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picks a subcategory that matches the first birthday's gender; a gender other
                    // than female, male or unknown leaves -1. With no birthday today, For Everyone
                    // is looked up across all categories instead of within this super category.
                    int cat4Gender = -1;
                    if (finalBirthdayVO != null) {
                        if (finalBirthdayVO.getGender().equals("female")) {
                            cat4Gender = superCategoryVO.findCategoryByName("For Her");
                        }
                        if (finalBirthdayVO.getGender().equals("male")) {
                            cat4Gender = superCategoryVO.findCategoryByName("For Him");
                        }
                        if (finalBirthdayVO.getGender().equals("unknown")) {
                            cat4Gender = superCategoryVO.findCategoryByName("For Everyone");
                        }
                    } else {
                        cat4Gender = CategoriesManager.getInstance().findCategoryByName("For Everyone");
                    }
                    sendOpenCategoryEvent(superCategoryVO, cat4Gender);
                }
            });
        }
        final SuperCategoryVO superHolidayVO = CategoriesManager.getInstance().getSuperCategoryById("holiday_cards");
        if (superHolidayVO != null) {
            ((TextView)holidayView.findViewById(R.id.txt_title)).setText(getItemName(superHolidayVO.getName()));
            ((ImageView)holidayView.findViewById(R.id.img_icon)).setImageResource(_bigIcons.get(superHolidayVO.getStringId()));
            final HolidayVO finalHolidayVO = holidayVO;
            holidayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HolidayVO holVo = finalHolidayVO;
                    // Without a holiday today, the holiday returned by getNextHoliday is used, and
                    // its id becomes the selected category.
                    if (holVo == null) {
                        holVo = CategoriesManager.getInstance().getNextHoliday();
                    }
                    sendOpenCategoryEvent(superHolidayVO, holVo.getId());
                }
            });
        }

        // holidays go first only when today has holidays but no birthdays
        if (hasHolidays && !hasBirthdays) {
            _smartContainer.addView(holidayView);
            _smartContainer.addView(birthdayView);
        } else {
            _smartContainer.addView(birthdayView);
            _smartContainer.addView(holidayView);
        }

        // Every other super category gets a list row, sorted by getOrder; the subtraction
        // comparator puts lower order values first.
        List<SuperCategoryVO> categories = CategoriesManager.getInstance().getSuperCategoriesExcept("birthday_cards", "holiday_cards");
        Collections.sort(categories, new Comparator<SuperCategoryVO>() {
            @Override
            public int compare(SuperCategoryVO lhs, SuperCategoryVO rhs) {
                return (lhs.getOrder() - rhs.getOrder());
            }
        });

        for (final SuperCategoryVO superCategory : categories) {
            final View view = inflater.inflate(R.layout.layout_list_supercategory, _commonContainer, false);
            final String name = getItemName(superCategory.getName());
            ((TextView) view.findViewById(R.id.txt_title)).setText(name);
            // Default icon for a string id that has no entry in _icons.
            int iconRes = R.drawable.ic_cat_birth;
            if (_icons.containsKey(superCategory.getStringId())) {
                iconRes = _icons.get(superCategory.getStringId());
            }
            ((ImageView) view.findViewById(R.id.img_icon)).setImageResource(iconRes);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // List rows open with selected category 0, unlike the featured tiles, which
                    // pass a looked-up id.
                    sendOpenCategoryEvent(superCategory, 0);
                }
            });
            _commonContainer.addView(view);
        }
    }

    public static SmartLogicFragment newInstance() {
        SmartLogicFragment f = new SmartLogicFragment();
        return f;
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_fragment_smart;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        _smartContainer = (ViewGroup)v.findViewById(R.id.layout_smart_container);
        _commonContainer = (ViewGroup)v.findViewById(R.id.layout_categories_container);
        // Loaded before initContainers, which resolves display names through getItemName against
        // this array.
        _categories = inflater.getContext().getResources().getStringArray(R.array.categories);


        View gift = v.findViewById(R.id.layout_gift);
        gift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fired through the dispatcher as onGiftSelected, which
                // SmartLogicContainerFragment's adapter listens for; the payload is an empty
                // string.
                fireItemSelectEvent("onGiftSelected", "");
            }
        });
        // The gift row keeps its click handler but is hidden when the gifting setting is off.
        if (!AppSettings.getInstance().getSettings().isGiftingEnabled()) {
            gift.setVisibility(View.GONE);
        }

        initContainers(inflater);

        return v;
    }

    /**
     * Chooses what to open in three cases: a super category with subcategories opens those,
     * passing 0x7F; one with cards but no subcategories opens a one-element list holding itself,
     * passing 1; one with neither opens a copy of the holiday list, passing 0x7F.
     */
    public void sendOpenCategoryEvent(SuperCategoryVO superCategoryVO, int selectCategoryId) {
        OpenCategoryEvent ev;
        if (superCategoryVO.getSubCategories().size() != 0) {
            ev = new OpenCategoryEvent(superCategoryVO.getSubCategories(), 0x7F);
        } else {
            if (superCategoryVO.getCards().size() > 0) {
                ArrayList superCategories = new ArrayList<>();
                superCategories.add(superCategoryVO);
                ev = new OpenCategoryEvent(superCategories, 1);
            } else {
                ev = new OpenCategoryEvent(CategoriesManager.getInstance().getHolidaysCopy(), 0x7F);
            }
        }
        // Each event is marked with an empty friend and carries selectCategoryId as its belated
        // index before it is posted on the default EventBus.
        ev.withEmptyFriend();
        ev.setBelatedIndex(selectCategoryId);
        EventBus.getDefault().post(ev);
    }
}
