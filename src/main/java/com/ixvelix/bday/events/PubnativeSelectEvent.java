/*
 * Holds one native ad value object, set in the constructor and returned unchanged by getAd.
 */
package com.ixvelix.bday.events;

import com.ixvelix.bday.vos.NativeAdVO;

public class PubnativeSelectEvent {
	private NativeAdVO _ad;
	/**
	 * CONSTRUCTOR
	 */
	public PubnativeSelectEvent(NativeAdVO ad) {
		_ad = ad;
	}
	/**
	 * PUBLIC FUNCTIONS
	 */
	public NativeAdVO getAd() {
		return _ad;
	}
}
