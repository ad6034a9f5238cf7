/*
 * Holds one card value object, set once and returned unchanged by getCard.
 */
package com.ixvelix.bday.events;

import com.ixvelix.bday.vos.CardVO;

public class UserCardSelectEvent {
	private CardVO _card;
	/**
	 * CONSTRUCTOR
	 */
	public UserCardSelectEvent(CardVO card) {
		_card = card;
	}
	/**
	 * PUBLIC FUNCTIONS
	 */
	public CardVO getCard() {
		return _card;
	}
}
