/*
 * Builds a horizontal card picker for one category inside a given layout and relays card taps to
 * subscribed listeners. The constructor marks each card as purchased or not for the current user
 * and keeps the cards that may be shown. It then binds the gallery to an adapter and installs the
 * click listener, in that order, because initListeners uses the gallery that initControls looks
 * up. A tap goes from the gallery's click listener through fireItemSelectEvent to every
 * ISelectListener, as a CustomEvent carrying the tapped CardVO. clear() empties both lists and
 * nulls every held reference.
 */
package com.ixvelix.bday.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.R;
import com.ixvelix.bday.adapters.ChooseCardAdapter;
import com.ixvelix.bday.events.CustomEvent;
import com.ixvelix.bday.interfaces.ICard;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.CategoryVO;
import com.ixvelix.bday.vos.UserVO;

import java.util.ArrayList;
import java.util.List;

public class CardsGallery {
	private ViewGroup _layout;
	// State fields
	private Gallery _gallery;
	/**
	 * Listeners are notified in the order they were added; add, remove and fire all synchronize on
	 * this instance.
	 */
	private List<ISelectListener> _listeners = new ArrayList<ISelectListener>();
	private CardVO _selectedCard;
	private List<CardVO> _cards = new ArrayList<CardVO>();
	private CategoryVO _category;
	private ChooseCardAdapter _adapter;
	private int _screenWidth;

	public CardsGallery(ViewGroup layout, int screenWidth, CategoryVO category) {
		_layout = layout;
		_category = category;
		_screenWidth = screenWidth;
		UserVO user = AppSettings.getInstance().getUser();

		for (CardVO card : category.getCards()) {
			// A null user counts every card as not purchased.
			card.setPurchased(user == null ? false : user.isCardPurchased(card.getId()));

			// With in-app purchases enabled, every card is listed, paid or not; otherwise only
			// free cards (isPaid() == 0) and already purchased ones remain.
			if (AppSettings.IS_IN_APP_PURCHASES_ENABLED) {
				_cards.add(card);
			} else {
				if (card.isPaid() == 0 || card.isPurchased()) {
					_cards.add(card);
				}
			}
		}

		initControls();
		initListeners();
	}

	public void clear() {
		_listeners.clear();
		_layout = null;
		_gallery = null;
		_category = null;
		_selectedCard = null;
		_cards.clear();
		_cards = null;
		_adapter = null;
	}

	public synchronized void addEventListener(ISelectListener listener) {
		_listeners.add(listener);
	}
	
	public synchronized void removeEventListener(ISelectListener listener)	{
		_listeners.remove(listener);
		// The click listener is removed only once no subscribers remain.
		if (_listeners.isEmpty()) {
			_gallery.setOnItemClickListener(null);
		}
	}

	public void updateCardById(long cardId) {
		// The adapter does the lookup by id and the refresh; this class keeps no per-card view
		// state of its own.
		_adapter.updateItemById(cardId);
	}

	// Private methods
	private synchronized void fireItemSelectEvent(Object item) {
		// One event object is built per tap and shared by every listener.
		CustomEvent event = new CustomEvent(item);

		for (ISelectListener iListener : _listeners) {
			iListener.handleItemSelectEvent(event);
		}
	}

	// Init controls
	private void initControls() {
		_gallery = (Gallery) _layout.findViewById(R.id.gallery);

		// The adapter gets two fresh copies of _cards in the same order, so a gallery position is
		// also an index into _cards.
		_adapter = new ChooseCardAdapter(_layout.getContext(), R.layout.layout_card_item, ChooseCardAdapter.createDelegateFromICard(new ArrayList<ICard>(_cards)), new ArrayList<ICard>(_cards), false);

		_gallery.setAdapter(_adapter);

		// An alpha of 1 keeps unselected cards fully opaque instead of dimmed.
		_gallery.setUnselectedAlpha(1);

		ViewGroup.LayoutParams layoutParams = _gallery.getLayoutParams();

		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) layoutParams;

		// 1 when the card offset applies on this screen configuration, 0 otherwise
		int haveMultiplier = _layout.getContext().getResources().getDimension(R.dimen.offset_multiplier) != 0 ? 1 : 0;

		// The negative left margin shifts the gallery by half the screen width, plus half a card
		// when the multiplier is nonzero; e.g. a 1080 px width and a 300 px card_width give a
		// margin of -(540 + 150) = -690.
		mlp.setMargins((int) -(_screenWidth / 2 + haveMultiplier * _layout.getContext().getResources().getDimension(R.dimen.card_width) / 2), mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
	}

	// Init listeners
	private void initListeners() {
		_gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes _cards, which lines up with the adapter's copy built in
				// initControls.
				fireItemSelectEvent(_cards.get(position));
			}
		});
	}

	public CategoryVO getCategory() {
		return _category;
	}

	@Deprecated
	public CardVO getSelectedCard() {
		return _selectedCard;
	}
	
	
}
