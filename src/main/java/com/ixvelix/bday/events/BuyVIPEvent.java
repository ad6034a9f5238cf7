/*
 * Describes a VIP purchase request: a final origin string given at construction, plus a billing
 * Purchase and a selected option that setters fill in later.
 */
package com.ixvelix.bday.events;

import com.android.vending.billing.Purchase;

public class BuyVIPEvent {
	private Purchase _purchase;
	private final String _where;
	/**
	 * Stays -1 until setSelectedOption is called; _purchase likewise stays null until setPurchase.
	 */
	private int _selectedOption = -1;
	/**
	 * CONSTRUCTOR
	 */
	public BuyVIPEvent(String where) {
		_where = where;
	}
	/**
	 * PUBLIC FUNCTIONS
	 */
	public String getFromWhere() {
		return _where;
	}
	public Purchase getPurchase() {
		return _purchase;
	}
	public int getSelectedOption() {
		return _selectedOption;
	}
	public void setPurchase(Purchase purchase) {
		_purchase = purchase;
	}
	public void setSelectedOption(int value) {
		_selectedOption = value;
	}
}
