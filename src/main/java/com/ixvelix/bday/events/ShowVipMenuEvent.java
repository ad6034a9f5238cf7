/*
 * Wraps a VIP purchase event along with a flag fixed at construction.
 */
package com.ixvelix.bday.events;

public class ShowVipMenuEvent {
	/**
	 * False unless the two-argument constructor is passed true.
	 */
	private boolean _isFromDelegate = false;
	private BuyVIPEvent _event;
	/**
	 * CONSTRUCTOR
	 */
	public ShowVipMenuEvent(BuyVIPEvent vipEvent) {
		_event = vipEvent;
	}
	public ShowVipMenuEvent(BuyVIPEvent vipEvent, boolean fromDelegate) {
		_event = vipEvent;
		_isFromDelegate = fromDelegate;
	}
	/**
	 * PUBLIC FUNCTIONS
	 */
	public BuyVIPEvent getEvent() {
		return _event;
	}
	public boolean isFromDelegate() {
		return _isFromDelegate;
	}
}
