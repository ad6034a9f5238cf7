/*
 * Carries a list of card holders and a maximum item count for opening a category, plus a belated
 * index and a friend that can be set afterwards.
 */
package com.ixvelix.bday.events;

import com.ixvelix.bday.interfaces.ICardsHolder;
import com.ixvelix.bday.vos.BirthdayVO;

import java.util.ArrayList;

public class OpenCategoryEvent {
	
	/**
	 * Stays 0 until setBelatedIndex is called; the 127 default of _maxItems below is always
	 * replaced by the constructor's argument.
	 */
	private int _belatedIndex = 0;
	private int _maxItems = 127;
	/**
	 * Null unless setFriend or withEmptyFriend sets it, so getFriend can return null.
	 */
	private BirthdayVO _emptyFriend = null;
	private ArrayList<? extends ICardsHolder> _categories;

	/**
	 * CONSTRUCTOR
	 */
	public OpenCategoryEvent(ArrayList<? extends ICardsHolder> categories, int maxItems) {
		_categories = categories;
		_maxItems = maxItems;
	}
	/**
	 * PUBLIC FUNCTIONS
	 */
	public int getBelatedIndex() {
		return _belatedIndex;
	}
	public ArrayList<? extends ICardsHolder> getCategories() {
		return _categories;
	}
	public BirthdayVO getFriend() {
		return _emptyFriend;
	}
	public int getMaxItems() {
		return _maxItems;
	}
	public void setBelatedIndex(int value) {
		_belatedIndex = value;
	}
	public void setFriend(BirthdayVO value) {
		_emptyFriend = value;
	}
	public void withEmptyFriend() {
		// Replaces any friend set earlier with a new blank birthday whose app id is "0" and origin
		// id is 0.
		_emptyFriend = new BirthdayVO();
		_emptyFriend.setAppId("0");
		_emptyFriend.setOriginId(0l);
	}
}
