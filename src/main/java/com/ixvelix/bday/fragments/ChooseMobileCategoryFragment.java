/*
 * Phone version of the category chooser: it shows the categories in a ListView and reports a
 * tapped one to listeners as a LIST_ITEM_SELECTED event. onCreateView takes the root view from the
 * parent, logs a Facebook event, fills the list and may send an analytics screen view.
 * onDestroyView detaches the click listener. Purchases change nothing on this screen.
 */
package com.ixvelix.bday.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.BdayApplication;
import com.ixvelix.bday.R;
import com.ixvelix.bday.adapters.ChooseCategoryAdapter;
import com.ixvelix.bday.managers.CategoriesManager;
import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ChooseMobileCategoryFragment extends ChooseCategoryFragment {

    /**
     * Packs the five values under the keys the parent's initHeader reads, so the keys must stay in
     * step with it.
     */
    public static ChooseMobileCategoryFragment newInstance(long friendId, String name, int originSource, String gender,String url) {
        ChooseMobileCategoryFragment fr = new ChooseMobileCategoryFragment();

        Bundle arguments = new Bundle();
        arguments.putLong("friend_id", friendId);
        arguments.putInt("origin_source", originSource);
        arguments.putString("name", name);
        arguments.putString("url", url);
        arguments.putString("gender", gender);
        fr.setArguments(arguments);

        return fr;
    }

    /**
     * Event name passed to fireItemSelectEvent together with the tapped item.
     */
    public static final String LIST_ITEM_SELECTED = "onListItemSelected";

    @Override
    public void cardWasBought(long id) {

    }

    //**************************************************************
    //************************** LIFE CIRCLE ***********************
    //**************************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's onCreateView supplies the root view that init then fills.
        View root = super.onCreateView(inflater, container, savedInstanceState);

        AppEventsLogger facebookEvent = AppEventsLogger.newLogger(container.getContext().getApplicationContext());
        facebookEvent.logEvent("ChooseCategoryActivity started");

        init(root, container);

        // The screen view is sent only when the inherited _gaTracker is set, but the hit itself
        // goes through the application's app tracker. Tablet and phone configurations get
        // different screen names, and the chosen name is recorded as the last screen name.
        if (_gaTracker != null) {
            String name;

            if (getResources().getBoolean(R.bool.isTablet)) {
                name = "Choose a category tablet";
            } else {
                name = "Choose a category";
            }

            Tracker t = ((BdayApplication) getActivity().getApplication()).getTracker(BdayApplication.TrackerName.APP_TRACKER);

            t.setScreenName(name);
            t.send(new HitBuilders.AppViewBuilder().build());
            AppSettings.getInstance().setLastScreenName(name);
        }

        return root;
    }


    @Override
    public void onDestroyView() {
        if(getView() != null) {
            ListView list = (ListView) getView().findViewById(R.id.category_list);
            // Clearing the click listener drops the list's reference to this fragment's anonymous
            // listener once the view is torn down.
            list.setOnItemClickListener(null);
        }
        _gaTracker = null;

        super.onDestroyView();
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_fragment_choose_category;
    }

    //**************************************************************
    //**************************** HELPERS *************************
    //**************************************************************

    private void init(View root, ViewGroup container) {
        ListView list = (ListView) root.findViewById(R.id.category_list);

        // Tablet configurations get a larger row layout, and the rows are filled from
        // CategoriesManager's categories.
        int cardRes = getResources().getBoolean(R.bool.isTablet) ? R.layout.layout_category_item_for_tablets : R.layout.layout_category_item;
        BaseAdapter adapter = new ChooseCategoryAdapter(container.getContext(), cardRes, CategoriesManager.getInstance().getCategoriesCopy());

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The event source is the adapter's item at the tapped position.
                fireItemSelectEvent(LIST_ITEM_SELECTED, parent.getItemAtPosition(position));
            }
        });

        list.setAdapter(adapter);
        // A transparent selector hides the default press highlight on rows.
        list.setSelector(android.R.color.transparent);

    }
}
