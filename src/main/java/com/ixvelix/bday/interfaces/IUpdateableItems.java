/*
 * Contract for holders that refresh one item, chosen by its id.
 */
package com.ixvelix.bday.interfaces;

public interface IUpdateableItems {
	void updateItemById(long aId);
}
