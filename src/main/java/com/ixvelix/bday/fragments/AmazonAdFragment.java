/*
 * Shows the items CategoriesManager holds as a list and opens a tapped item's detail page through
 * an ACTION_VIEW intent. Each tap also sends an analytics event with the item's 1-based position
 * and sets a flag that wasAnyItemSelected reports.
 */
package com.ixvelix.bday.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.ixvelix.bday.BdayApplication;
import com.ixvelix.bday.R;
import com.ixvelix.bday.adapters.AmazonAdapter;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.vos.AmazonItemVO;

import h0.c_2;
import h0.h_2;

import java.util.List;

public class AmazonAdFragment extends ListFragment {
	/**
	 * Set on the first item tap and never reset.
	 */
	private boolean _wasAnyItemSelected = false;
	private h_2 _gaTracker;

	/**
	 * Category, action and label go under the "&ec", "&ea" and "&el" keys before sending;
	 * _gaTracker is only set in onActivityCreated, so a call before that fails on null.
	 */
	public void sendAnalyticsAction(String category, String action, String label) {
		c_2 builder = new c_2();
		builder.b("&ec", category);
		builder.b("&ea", action);
		builder.b("&el", label);

		_gaTracker.d(builder.a());
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

		List<AmazonItemVO> items = (List<AmazonItemVO>) CategoriesManager.getInstance().getAmazonItems().clone();

		AmazonAdapter adapater = new AmazonAdapter(getActivity(), R.layout.layout_amazon_item, items);

		setListAdapter(adapater);

		// Fetched in the same callback that sets the adapter, so the tracker is in place before
		// any item can be tapped.
		_gaTracker = ((BdayApplication)getActivity().getApplication()).getTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_fragment_amazon_ads, container, false);
    }
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		AmazonAdapter adapter = (AmazonAdapter) this.getListAdapter();
		AmazonItemVO vo = (AmazonItemVO) adapter.getItem(position);

		String uri = vo.getDetailedPage();

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(uri));
		getContext().startActivity(intent);

		// The label counts from 1: position 0 gives "item #1".
		sendAnalyticsAction("Amazon", "product", "item #" + (position + 1));
		_wasAnyItemSelected = true;
	}

	public boolean wasAnyItemSelected() {
		return _wasAnyItemSelected;
	}
}
