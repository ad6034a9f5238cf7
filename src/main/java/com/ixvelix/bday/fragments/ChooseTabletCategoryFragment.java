/*
 * Tablet version of the category chooser: an expanding list of categories whose cards report
 * selection to this fragment, which logs analytics and then fires either a CARD_SELECTED or a
 * BUY_PREMIUM_CARD event. The adapter is rebuilt and the select listener added in onResume. The
 * listener is removed in onStop and again in onDestroyView, so cards reach the fragment only while
 * it is resumed. After a purchase, cardWasBought marks the card as bought, selects it and
 * refreshes its row.
 */
package com.ixvelix.bday.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.BdayApplication;
import com.ixvelix.bday.R;
import com.ixvelix.bday.adapters.ExpandableArrayAdapter;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.interfaces.IUpdateableItems;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.ui.ExpandingListView;
import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.UserVO;
import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.EventObject;

public class ChooseTabletCategoryFragment extends ChooseCategoryFragment {

    /**
     * Event names sent with the chosen CardVO: one for cards that can be used now, and one for
     * locked premium cards that must be bought first.
     */
    public static final String CARD_SELECTED = "onCardSelected";
    public static final String BUY_PREMIUM_CARD = "onBuyPremiumCard";

    private ISelectListener _selectCardListener = new ISelectListener() {
        @Override
        public void handleItemSelectEvent(EventObject e) {
            final CardVO source = (CardVO) e.getSource();

            // _gaTracker is cleared in onDestroy, so a select event arriving after that would
            // throw.
            _gaTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Choose category")
                    .setAction("card_selected")
                    .setLabel(null)
                    .build());

            // A card is locked when it is not purchased and isPaid is nonzero, so a card with
            // isPaid 0 always goes to CARD_SELECTED.
            if (!source.isPurchased() && source.isPaid() != 0) {
                _gaTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Premium Card")
                        .setAction("locked_premium_card_selected")
                        .setLabel(null)
                        .build());

                fireItemSelectEvent(BUY_PREMIUM_CARD, source);
            } else {

                // Purchased cards get an extra unlocked-premium event before selection, while free
                // unpurchased cards get only the general card_selected event.
                if (source.isPurchased()) {
                    _gaTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Premium Card")
                            .setAction("unlocked_premium_card_selected")
                            .setLabel(null)
                            .build());
                }

                fireItemSelectEvent(CARD_SELECTED, source);
            }
        }
    };

    //**************************************************************
    //***************************** STATIC *************************
    //**************************************************************

    public static ChooseTabletCategoryFragment newInstance(long friendId, String name, int originSource, String gender,String url) {
        // Stores the same argument keys as the phone version, which the parent's initHeader reads
        // back.
        ChooseTabletCategoryFragment fr = new ChooseTabletCategoryFragment();

        Bundle arguments = new Bundle();
        arguments.putLong("friend_id", friendId);
        arguments.putString("url", url);
        arguments.putInt("origin_source", originSource);
        arguments.putString("name", name);
        arguments.putString("gender", gender);
        fr.setArguments(arguments);

        return fr;
    }

    //**************************************************************
    //************************** LIFE CIRCLE ***********************
    //**************************************************************

    @Override
    public void cardWasBought(long cardId) {
        // Records the purchase on the user and then flags the card from CategoriesManager, so
        // later taps on it pass the locked check. An unknown id skips the selection but still
        // refreshes the row.
        UserVO user = AppSettings.getInstance().getUser();
        user.addPurchasedCard(cardId);

        CardVO cardVO = CategoriesManager.getInstance().getCardById(cardId);

        if (cardVO != null) {
            cardVO.setPurchased(true);
            fireItemSelectEvent(CARD_SELECTED, cardVO);
        }


        // Needs the view to exist, and the list's adapter must implement IUpdateableItems so that
        // the row for cardId can be redrawn.
        ListView list = (ListView) getView().findViewById(R.id.category_list);
        IUpdateableItems adapter = (IUpdateableItems) list.getAdapter();

        adapter.updateItemById(cardId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        AppEventsLogger facebookEvent = AppEventsLogger.newLogger(container.getContext().getApplicationContext());
        facebookEvent.logEvent("ChooseCategoryActivity started");

        // Unlike the phone fragment, this sends the screen view every time, under a fixed name.
        String name = "Choose a Category Tablet";

        Tracker t = ((BdayApplication) getActivity().getApplication()).getTracker(BdayApplication.TrackerName.APP_TRACKER);

        t.setScreenName(name);
        t.send(new HitBuilders.AppViewBuilder().build());
        AppSettings.getInstance().setLastScreenName(name);
        AppSettings.getInstance().getSocialProvider().canPublish(true);

        return root;
    }


    @Override
    public void onDestroyView() {
        if	(getView() != null) {
            ListView list = (ListView) getView().findViewById(R.id.category_list);
            list.setSelector(android.R.color.transparent);
            // Detaches the select listener from the adapter as the view goes away, matching the
            // removal in onStop.
            ExpandableArrayAdapter adapter = (ExpandableArrayAdapter) list.getAdapter();
            adapter.removeEventListener(_selectCardListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _gaTracker = null;
        // Cleared in onDestroy so a rebuilt view still has the listener to register and remove.
        _selectCardListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Builds a new adapter and registers the listener on every resume, so the categories are
        // reloaded each time the fragment comes back to the foreground.
        init(getView());
    }

    @Override
    public void onStop() {
        super.onStop();

        ExpandingListView list = (ExpandingListView) getView().findViewById(R.id.category_list);
        // Collapses any expanded rows as the fragment stops.
        list.collapseAllOpenViews();

        ExpandableArrayAdapter adapter = (ExpandableArrayAdapter) list.getAdapter();
        // Pairs with the addEventListener call in init, which runs from onResume, so cards stop
        // reaching this fragment while it is stopped.
        adapter.removeEventListener(_selectCardListener);
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_fragment_choose_category;
    }

    //**************************************************************
    //**************************** HELPERS *************************
    //**************************************************************

    private void init(View root) {
        ListView list = (ListView) root.findViewById(R.id.category_list);

        int cardRes = R.layout.layout_card_item;

        // Every category row uses the card item layout, and card selections from this adapter
        // reach _selectCardListener.
        ExpandableArrayAdapter adapter = new ExpandableArrayAdapter(root.getContext(), cardRes, CategoriesManager.getInstance().getCategoriesCopy());
        adapter.addEventListener(_selectCardListener);

        list.setAdapter(adapter);
        list.setSelector(android.R.color.transparent);
    }
}
