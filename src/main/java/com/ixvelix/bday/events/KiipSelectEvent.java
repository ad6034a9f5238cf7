package com.ixvelix.bday.events;

import com.ixvelix.bday.adapters.delegates.BaseAdapterDelegate;
import com.ixvelix.bday.adapters.delegates.KiipAdapterDelegate;

/**
 * Wraps an adapter delegate item. Each call to getItem also stops the item's animation before
 * returning it, so the getter has a side effect.
 */
public class KiipSelectEvent {
	
	private KiipAdapterDelegate _item;
	/**
	 * CONSTRUCTOR
	 */
	public KiipSelectEvent(KiipAdapterDelegate item) {
		_item = item;
	}
	/**
	 * PUBLIC FUNCTIONS
	 */
	public BaseAdapterDelegate getItem() {
		_item.stopAnimation();
		return _item;
	}
}
