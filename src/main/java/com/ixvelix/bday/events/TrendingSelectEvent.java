/*
 * Holds one trending value object, set in the constructor and returned unchanged by getTrending.
 */
package com.ixvelix.bday.events;

import com.ixvelix.bday.vos.TrendingVO;

public class TrendingSelectEvent {

	/**
	 * PRIVATE VARIABLES
	 */
	private TrendingVO _trending;

	/**
	 * CONSTRUCTOR
	 */
	public TrendingSelectEvent(TrendingVO trending) {
		_trending = trending;
	}
	/**
	 * PUBLIC FUNCTIONS
	 */
	public TrendingVO getTrending() {
		return _trending;
	}
}
