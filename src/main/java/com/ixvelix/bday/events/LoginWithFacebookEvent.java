/*
 * Carries one boolean, fixed at construction and read back through isAfterBanner.
 */
package com.ixvelix.bday.events;

public class LoginWithFacebookEvent {
	private boolean _isAfterBanner;
	/**
	 * CONSTRUCTOR
	 */
	public LoginWithFacebookEvent(boolean afterBanner) {
		_isAfterBanner = afterBanner;
	}
	/**
	 * PUBLIC FUNCTIONS
	 */
	public boolean isAfterBanner() {
		return _isAfterBanner;
	}
}
