/*
 * Holds one shared list of cross-promotion items. addItems stores the caller's list, and getItem,
 * getTotalItems and itemClick need it to have been called first, while updateItems replaces stored
 * entries whose names match.
 */
package com.ixvelix.bday.managers;

import android.content.Context;

import com.ixvelix.crosspromosdk.CrossPromo;
import com.ixvelix.crosspromosdk.CrossPromoItem;

import java.util.ArrayList;
import java.util.List;

public class CrosspromoManager
{
	private ArrayList<CrossPromoItem> _items;

	private final static CrosspromoManager _instance = new CrosspromoManager();

	private CrosspromoManager()
	{

	}

	public static CrosspromoManager getInstance()
	{
		return _instance;
	}

	public void addItems(ArrayList<CrossPromoItem> items)
	{
		_items = items;
	}

	public CrossPromoItem getItem(int index)
	{
		return _items.get(index);
	}

	public List<CrossPromoItem> getItems()
	{
		return _items;
	}

	/**
	 * Adds up every item's badge value, and gives 0 before addItems has been called.
	 */
	public int getTotalBadges()
	{
		if (_items == null)
			return 0;

		int res = 0;
		for (CrossPromoItem item : _items)
		{
			res += item.getBadgeValue();
		}

		return res;
	}

	public int getTotalItems()
	{
		return _items.size();
	}

	/**
	 * Opens the target app first, then records the visit for that item's package.
	 */
	public void itemClick(Context context, int index)
	{
		CrossPromo.launchTargetApp(context, _items.get(index));
		CrossPromo.trackVisit(context, _items.get(index).getPackage());
	}

	/**
	 * Each fresh item replaces the first stored item with the same name. Fresh items with no match
	 * are dropped, and nothing happens before addItems has been called.
	 */
	public void updateItems(ArrayList<CrossPromoItem> freshItems)
	{
		if (_items == null)
			return;

		for (CrossPromoItem item : freshItems)
		{
			for (int i = 0; i < _items.size(); i++)
			{
				if (_items.get(i).getName().equals(item.getName()))
				{
					_items.set(i, item);
					break;
				}
			}
		}
	}
}
