/*
 * Shows a grid of greeting cards and picks the cards from either the "cards" argument list or, for
 * category id 1001, the cards of a category held by CategoriesManager. The static factories fill
 * the argument bundle, and onCreateView reads it back. It sizes the grid, filters the cards
 * through formDisplayCards, and attaches an adapter and click listener. For users without isVip2
 * it lays a cover over the VIP grid whose button posts a BuyVIPEvent. removeAds and updateItemById
 * act only once the view exists, rebuilding or refreshing the grid's adapter.
 */
package com.ixvelix.bday.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.VipStatus;
import com.ixvelix.bday.adapters.ChooseCardAdapter;
import com.ixvelix.bday.events.BuyVIPEvent;
import com.ixvelix.bday.interfaces.ICard;
import com.ixvelix.bday.interfaces.ICardsHolder;
import com.ixvelix.bday.managers.CategoriesManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class CardsFragment extends DispatcherFragment {

  /**
   * Builds the list the grid shows. Null cards and category templates are skipped. Each remaining
   * card's purchased flag is refreshed from the user, and the card is kept if in-app purchases are
   * enabled, the user is isVip2, the card is free (isPaid() == 0) or it is purchased. For example,
   * with purchases disabled and a non-VIP user, a card with isPaid() == 1 that the user has not
   * bought is dropped.
   */
  @NonNull
  private List<ICard> formDisplayCards(boolean isVip) {
    ArrayList<ICard> displayedCards = new ArrayList<>();
    List<ICard> cards;
    if (!isVip) {
      cards = getArguments().getParcelableArrayList("cards");
    } else {
      // In VIP mode the "cards" argument is not read; the cards come from category 1001, or from
      // the first category when 1001 is not found.
      ICardsHolder categoryById = CategoriesManager.getInstance().getCategoryById(1001);
      if (categoryById == null) {
        categoryById = CategoriesManager.getInstance().getFirstCategory();
      }
      cards = categoryById.getCardsWithTemplates();
    }
    for (ICard card : cards.subList(0, cards.size())) {
      if (card == null || CategoriesManager.getInstance().isCardTemplate(card))
        continue;
      // This mutates the card objects themselves, and it must run before the check below because
      // that check reads isPurchased().
      card.setPurchased(AppSettings.getInstance().getUser().isCardPurchased(card.getId()));
      if (AppSettings.IS_IN_APP_PURCHASES_ENABLED || VipStatus.isVip2() || card.isPaid() == 0 || card.isPurchased()) {
        displayedCards.add(card);
      }
    }
    return displayedCards;
  }


  /**
   * Sets no category_id, so onCreateView reads the default -1 and treats the fragment as non-VIP.
   */
  public static CardsFragment newInstance(ArrayList<ICard> cards) {
    CardsFragment fragment = new CardsFragment();
    Bundle bundle = new Bundle();
    bundle.putParcelableArrayList("cards", cards);
    bundle.putString("from_what_place", "pick a card screen");
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * Sets no from_what_place; the "title" entry holds a string resource id rather than text.
   */
  public static CardsFragment newReceivedInstance(ArrayList<ICard> cards) {
    CardsFragment fragment = new CardsFragment();
    Bundle bundle = new Bundle();
    bundle.putParcelableArrayList("cards", cards);
    bundle.putInt("title", R.string.received_cards);
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * Sets without_cards, so the grid gets no adapter or click listener. shareOption is later copied
   * onto the BuyVIPEvent.
   */
  public static CardsFragment newVipInstance(String fromWhatPlace, int shareOption) {
    CardsFragment fragment = new CardsFragment();
    Bundle bundle = new Bundle();
    bundle.putInt("category_id", 1001);
    bundle.putString("from_what_place", fromWhatPlace);
    bundle.putBoolean("without_cards", true);
    bundle.putInt("share_option", shareOption);
    fragment.setArguments(bundle);
    return fragment;
  }
  /**
   * Because category_id is 1001, formDisplayCards takes its cards from the category, and the
   * "cards" list stored here is not used for display.
   */
  public static CardsFragment newVipInstance(ArrayList<ICard> cards) {
    CardsFragment fragment = new CardsFragment();
    Bundle bundle = new Bundle();
    bundle.putInt("category_id", 1001);
    bundle.putString("from_what_place", "pick a card screen");
    bundle.putParcelableArrayList("cards", cards);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public int getLayoutId() {
    return R.layout.layout_fragment_choose_card;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The cast requires the root view returned by the superclass to be a RelativeLayout.
    View view = super.onCreateView(inflater, container, savedInstanceState);
    RelativeLayout layout = (RelativeLayout) view;
    final GridView gridView = (GridView) layout.findViewById(R.id.grid_view);
    View fakeView = layout.findViewById(R.id.fakeView);
    Resources resources = inflater.getContext().getResources();
    int columnCount;
    if (resources.getBoolean(R.bool.isTablet)) {
      columnCount = 3;
    } else {
      columnCount = 2;
    }
    gridView.setNumColumns(columnCount);
    DisplayMetrics displayMetrics = resources.getDisplayMetrics();
    // Each column gets the screen width minus two card gaps, split evenly. For example, 1080 px
    // wide with a 16 px gap and 2 columns gives (1080 - 32) / 2 = 524 px. The stretch mode then
    // widens the columns to fill any leftover width.
    gridView.setColumnWidth((int) ((displayMetrics.widthPixels - (resources.getDimension(R.dimen.card_gap) * 2)) / columnCount));
    gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
    final int categoryId = getArguments().getInt("category_id", -1);
    final boolean isVip = categoryId == 1001;
    final List<ICard> displayedCards = formDisplayCards(isVip);
    // The fake view is shown only when the first displayed card has type 3; an empty list hides
    // it.
    if (displayedCards.size() > 0 && displayedCards.get(0).getType() == 3) {
      fakeView.setVisibility(View.VISIBLE);
    } else {
      fakeView.setVisibility(View.GONE);
    }
    boolean needShowCards = !getArguments().getBoolean("without_cards", false);
    if (needShowCards) {
      gridView.setAdapter(new ChooseCardAdapter(gridView.getContext(), R.layout.layout_card_item, ChooseCardAdapter.createDelegateFromICard(displayedCards), displayedCards, isVip));
      gridView.setOnItemClickListener(cardClickListener(displayedCards));
    }

    // The empty-state text appears only when no cards pass the filter and the fragment manager
    // holds a fragment tagged "received_cards". That fragment can be any fragment in the manager,
    // not only this one.
    if (displayedCards.size() == 0) {
      final List<Fragment> fragments = getFragmentManager().getFragments();
      for (int i = 0; i < fragments.size(); i++) {
        if (fragments.get(i) != null && "received_cards".equals(fragments.get(i).getTag())) {
          layout.findViewById(R.id.txt_empty_view).setVisibility(View.VISIBLE);
        }

      }
    }
    // The cover is added on top of the grid inside the same RelativeLayout. Its weight sum and its
    // children's weights come from dimension resources, so the split between balloons, header and
    // button can differ by screen configuration.
    if (isVip && !VipStatus.isVip2()) {
      final LinearLayout vipLayout = (LinearLayout) inflater.inflate(R.layout.layout_vip_cover, layout, false);
      layout.addView(vipLayout);
      vipLayout.setWeightSum(resources.getDimension(R.dimen.vip_total_weight));
      final View baloons = vipLayout.findViewById(R.id.img_vip_balloons);
      final View btnContainer = vipLayout.findViewById(R.id.btn_container);
      final View textHeader = vipLayout.findViewById(R.id.txt_header);
      LinearLayout.LayoutParams btnParams = (LinearLayout.LayoutParams) btnContainer.getLayoutParams();
      btnParams.weight = gridView.getContext().getResources().getDimension(R.dimen.vip_button_weight);
      btnContainer.setLayoutParams(btnParams);
      LinearLayout.LayoutParams txtHeaderParams = (LinearLayout.LayoutParams) textHeader.getLayoutParams();
      txtHeaderParams.weight = gridView.getContext().getResources().getDimension(R.dimen.vip_header_weight);
      textHeader.setLayoutParams(txtHeaderParams);

      final LinearLayout.LayoutParams lpBaloons = (LinearLayout.LayoutParams) baloons.getLayoutParams();
      lpBaloons.weight = gridView.getContext().getResources().getDimension(R.dimen.vip_baloon_weight);
      baloons.setLayoutParams(lpBaloons);

      View btnBuy = vipLayout.findViewById(R.id.btn_become_vip);
      vipLayout.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // consumes clicks so they do not reach the cards beneath the cover
        }
      });
      btnBuy.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String fromWhatPlace = getArguments().getString("from_what_place");
          final BuyVIPEvent event = new BuyVIPEvent(fromWhatPlace);
          // share_option is set only by newVipInstance(String, int); otherwise the event gets -1.
          event.setSelectedOption(getArguments().getInt("share_option", -1));
          EventBus.getDefault().post(event);
        }
      });
    }
    return layout;
  }

  /** Clicks on the grid select a card of displayedCards, or open an ad item's URL. */
  private AdapterView.OnItemClickListener cardClickListener(final List<ICard> displayedCards) {
    // The listener captures the list built with its adapter, so a click position is used as a
    // direct index into that same list.
    return new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // view type 2 is an ad item, which opens its URL instead of selecting a card
        if (parent.getAdapter().getItemViewType(position) != 2) {
          fireItemSelectEvent("onCardSelected", displayedCards.get(position));
        } else {
          ChooseCardAdapter adapter = (ChooseCardAdapter) parent.getAdapter();
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adapter.getAdUrl()));
          startActivity(intent);
        }
      }
    };
  }

  /**
   * Does nothing until the view exists. It rebuilds the card list, which also rereads purchase
   * state, and installs a new adapter and listener even for a fragment created with without_cards.
   */
  public void removeAds() {
    if (getView() != null) {
      GridView gridView = (GridView) getView().findViewById(R.id.grid_view);
      int categoryId = getArguments().getInt("category_id", -1);
      boolean isVip = categoryId == 1001;
      final List<ICard> displayedCards = formDisplayCards(isVip);
      gridView.setAdapter(new ChooseCardAdapter(gridView.getContext(), R.layout.layout_card_item, ChooseCardAdapter.createDelegateFromICard(displayedCards), displayedCards, isVip));
      gridView.setOnItemClickListener(cardClickListener(displayedCards));
      // Any view with id layout_vip in this fragment's tree is hidden; when none exists, only the
      // grid is rebuilt.
      View vipLayout = getView().findViewById(R.id.layout_vip);
      if (vipLayout != null) {
        vipLayout.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Does nothing until the view exists. Otherwise it forwards the id to whichever
   * ChooseCardAdapter the grid currently holds.
   */
  public void updateItemById(long cardID) {
    if (getView() != null) {
      GridView gridView = (GridView) getView().findViewById(R.id.grid_view);
      ((ChooseCardAdapter) gridView.getAdapter()).updateItemById(cardID);
    }
  }

}
