/*
 * Carries a selected card and an integer share option, both fixed at construction, plus one flag
 * that can change later.
 */
package com.ixvelix.bday.events;

import com.ixvelix.bday.vos.CardVO;

public class BuyPremiumCardEvent {
	/**
	 * Starts false and changes only through setBuyNew, so a handler can mark the event after it is
	 * created.
	 */
	private boolean _isNewBought = false;
	private CardVO _selectedCard;
	private int _shareOption;
	/**
	 * CONSTRUCTOR
	 */
	public BuyPremiumCardEvent(CardVO selectedCard, int shareOption) {
		_selectedCard = selectedCard;
		_shareOption = shareOption;
	}
	/**
	 * PUBLIC FUNCTIONS
	 */
	public CardVO getSelectedCard() {
		return _selectedCard;
	}
	public int getShareOption() {
		return _shareOption;
	}
	public boolean isNewBought() {
		return _isNewBought;
	}
	public void setBuyNew(boolean bought) {
		_isNewBought = bought;
	}
}
