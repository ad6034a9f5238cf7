/*
 * Lists card packs from CategoriesManager in one of two modes, chosen by the factory methods
 * through a purchased flag in the arguments. With the flag set, it shows the purchased packs
 * through PurchasedPacksAdapter; without it, the packs not yet bought through ShopPacksAdapter,
 * each mode with its own empty-list text. Tapping a row opens BuyCardsPackActivity for that pack's
 * id. markAsBought refills the existing adapter from the manager for the same mode.
 */
package com.ixvelix.bday.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.ixvelix.bday.R;
import com.ixvelix.bday.activities.BuyCardsPackActivity;
import com.ixvelix.bday.adapters.PurchasedPacksAdapter;
import com.ixvelix.bday.adapters.ShopPacksAdapter;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.vos.CardPackVO;

import java.util.ArrayList;

public class PacksListFragment extends ListFragment {
	private static final String PURCHASED = "purchased";
	private CardPackVO _pack;

	public static ListFragment createPurchasedListFragment() {
		PacksListFragment fragment = new PacksListFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean(PURCHASED, true);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * An empty Bundle is still set because onActivityCreated and markAsBought call getArguments()
	 * without a null check; the missing flag then reads as false.
	 */
	public static ListFragment createRegularListFragment() {
		PacksListFragment fragment = new PacksListFragment();
		Bundle bundle = new Bundle();
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Clears the adapter and adds back the current list for this fragment's mode, so the rows
	 * follow CategoriesManager. It relies on the adapter set in onActivityCreated.
	 */
	public void markAsBought() {
		ArrayAdapter<CardPackVO> listAdapter = (ArrayAdapter) getListAdapter();
		listAdapter.clear();
		ArrayList<CardPackVO> packsList = getArguments().getBoolean(PURCHASED, false)
				? CategoriesManager.getInstance().getPurchasedPacksList()
				: CategoriesManager.getInstance().getNotPurchasedPacksList();
		listAdapter.addAll(packsList);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ArrayList<CardPackVO> data = null;
		ArrayAdapter<CardPackVO> adapter = null;
		int emptyMessage = 0;
		if (getArguments().getBoolean(PURCHASED, false)) {
			data = CategoriesManager.getInstance().getPurchasedPacksList();
			adapter = new PurchasedPacksAdapter(getActivity(), data);
			emptyMessage = R.string.you_have_no_purchased_card_packs_yet;
		} else {
			data = CategoriesManager.getInstance().getNotPurchasedPacksList();
			adapter = new ShopPacksAdapter(getContext(), data);
			emptyMessage = R.string.you_have_purchase_all_card_packs_already_come_back_later_to_get_new_ones;
		}
		setEmptyText(getString(emptyMessage));
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ArrayAdapter<CardPackVO> adapter = (ArrayAdapter<CardPackVO>) getListAdapter();
		_pack = adapter.getItem(position);
		BuyCardsPackActivity.show(getActivity(), _pack.getId());
	}
}
