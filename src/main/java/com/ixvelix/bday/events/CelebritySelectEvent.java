/*
 * Carries one celebrity value object, set in the constructor and returned unchanged by
 * getCelebrity.
 */
package com.ixvelix.bday.events;

import com.ixvelix.bday.vos.CelebrityVO;

public class CelebritySelectEvent {
	private CelebrityVO _celebrity;
	/**
	 * CONSTRUCTOR
	 */
	public CelebritySelectEvent(CelebrityVO celebrity) {
		_celebrity = celebrity;
	}
	/**
	 * PUBLIC FUNCTIONS
	 */
	public CelebrityVO getCelebrity() {
		return _celebrity;
	}
}
