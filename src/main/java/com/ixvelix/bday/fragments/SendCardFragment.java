/*
 * Shows the cards of one category in a grid and turns taps into dispatcher events for the host to
 * handle. The category id and name come from the arguments set by newInstance. onCreateView calls
 * init, which filters the category's cards against the current user's purchases, builds the
 * adapter and grid, and attaches the click listener. A tap fires "onCardSelected" for usable cards
 * or "onBuyPremiumCard" for locked ones. cardWasBought closes the purchase path by marking the
 * card, selecting it and refreshing its grid item.
 */
package com.ixvelix.bday.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.R;
import com.ixvelix.bday.adapters.ChooseCardAdapter;
import com.ixvelix.bday.adapters.delegates.CardBaseAdapterDelegate;
import com.ixvelix.bday.interfaces.ICard;
import com.ixvelix.bday.interfaces.ICardsHolder;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.managers.TypefaceManager;
import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.UserVO;
import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;

public class SendCardFragment extends DispatcherFragment {

    private GridView _grid;
    private ChooseCardAdapter _adapter;

    /**
     * The two argument keys written here are the ones onCreateView and init read back, so renaming
     * one side alone breaks the lookup.
     */
    public static SendCardFragment newInstance(String aCategoryName, int aCategoryId) {
        Bundle args = new Bundle();
        args.putString("category_name", aCategoryName);
        args.putInt("category", aCategoryId);

        SendCardFragment fragment = new SendCardFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The same name is sent to the analytics tracker and stored in AppSettings as the last
        // screen shown.
        String screenName = "Choose a Card";
        _gaTracker.setScreenName(screenName);
        _gaTracker.send(new HitBuilders.AppViewBuilder().build());

        AppSettings.getInstance().setLastScreenName(screenName);
    }

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        // The view comes from the superclass and must contain grid_view and txt_static, because
        // init and the lookup below search it for them.
        View resultView = super.onCreateView(aInflater, aContainer, aSavedInstanceState);

        // aContainer must be non-null here, since both the event logger and init take their
        // context from it.
        Context context = aContainer.getContext();
        AppEventsLogger.newLogger(context.getApplicationContext()).logEvent("ChooseCardActivity started");

        init(resultView, aContainer);

        TextView txtStatic = (TextView) resultView.findViewById(R.id.txt_static);

        String categoryName = getArguments().getString("category_name");
        txtStatic.setText(categoryName);

        TypefaceManager.setupTypeface(txtStatic, 0, categoryName);

        boolean rePublish = true;
        AppSettings.getInstance().getSocialProvider().canPublish(rePublish);

        return resultView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter is null when init found no user. Otherwise the refresh redraws rows from the
        // current card objects, so purchase flags changed while paused show up.
        if (_adapter != null) {
            _adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the listener and the adapter along with the view. init rebuilds both on the next
        // onCreateView.
        if (_grid != null) {
            _grid.setOnItemClickListener(null);
            _grid = null;
        }
        if (_adapter != null) {
            _adapter.clear();
            _adapter = null;
        }

        _gaTracker = null;
    }

    /**
     * Records the purchase on the user, then marks the card object held by CategoriesManager,
     * which is the same object init placed in the adapter. It fires "onCardSelected" so a purchase
     * goes straight on to selection, then redraws that id's item. It needs a user and an adapter
     * from init.
     */
    public void cardWasBought(long aCardId) {
        UserVO user = AppSettings.getInstance().getUser();
        user.addPurchasedCard(aCardId);

        CardVO card = CategoriesManager.getInstance().getCardById(aCardId);
        if (card != null) {
            card.setPurchased(true);
            fireItemSelectEvent("onCardSelected", card);
        }

        _adapter.updateItemById(aCardId);
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_fragment_choose_card;
    }

    private void init(View aView, View aContainer) {
        UserVO user = AppSettings.getInstance().getUser();
        if (user != null) {
            List<CardVO> cards = new ArrayList<>();

            // A missing argument gives -1. An id with no matching category falls back to the first
            // category.
            int categoryId = getArguments().getInt("category", -1);

            ICardsHolder category = CategoriesManager.getInstance().getCategoryById(categoryId);
            if (category == null) {
                category = CategoriesManager.getInstance().getFirstCategory();
            }

            List<CardVO> cardsList = category.getCards();
            cards = cardsList.subList(0, cardsList.size());
            List<CardVO> result = new ArrayList<>();

            // Each card's purchased flag is refreshed from the user before filtering. Example:
            // with free A, paid unpurchased B and paid purchased C, purchases enabled lists A, B,
            // C and disabled lists A, C.
            for (CardVO vo : cards) {
                vo.setPurchased(user.isCardPurchased(vo.getId()));

                    if(AppSettings.IS_IN_APP_PURCHASES_ENABLED) {
                        result.add(vo);
                    } else {
                        // locked paid cards are hidden when in-app purchases are disabled
                        if (vo.isPaid() == 0 || vo.isPurchased()) {
                            result.add(vo);
                        }
                    }
            }

            // The same filtered list supplies both the delegates and the items, so positions in
            // both match.
            _adapter = new ChooseCardAdapter(aContainer.getContext(), R.layout.layout_card_item, ChooseCardAdapter.createDelegateFromICard(new ArrayList<ICard>(result)), new ArrayList<ICard>(result), true);

            int itemsPreRow;
            // The isTablet resource picks 3 columns on tablets and 2 otherwise.
            if (getResources().getBoolean(R.bool.isTablet)) {
                itemsPreRow = 3;
            } else {
                itemsPreRow = 2;
            }

            _grid = (GridView) aView.findViewById(R.id.grid_view);
            _grid.setNumColumns(itemsPreRow);
            // A transparent selector hides the grid's default press highlight.
            _grid.setSelector(android.R.color.transparent);
            _grid.setAdapter(_adapter);

            initListeners();
        }
    }

    private void initListeners() {
        //item click listener
        _grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // Grid items are CardBaseAdapterDelegate wrappers whose card is expected to be a
                // CardVO.
                final CardVO vo = (CardVO) ((CardBaseAdapterDelegate) _grid.getItemAtPosition(position)).getCard();

                // Every tap is logged first, whichever path follows.
                _gaTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Choose a card")
                        .setAction("card_selected")
                        .setLabel(null)
                        .build());

                // Locked means paid and not purchased, which leads to the buy event. Free cards go
                // straight to selection, and purchased cards also log an unlocked premium event.
                if (!vo.isPurchased() && vo.isPaid() != 0) {
                    _gaTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Premium Card")
                            .setAction("locked_premium_card_selected")
                            .setLabel(null)
                            .build());

                    fireItemSelectEvent("onBuyPremiumCard", vo);
                } else {
                    if (vo.isPurchased()) {
                        _gaTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Premium Card")
                                .setAction("unlocked_premium_card_selected")
                                .setLabel(null)
                                .build());
                    }

                    fireItemSelectEvent("onCardSelected", vo);
                }

            }
        });
    }
}
