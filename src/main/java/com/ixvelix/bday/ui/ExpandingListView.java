/*
 * At construction it installs its own item-click listener, which switches each tapped row's
 * expanding part between VISIBLE and GONE. A separate method hides that part in every row
 * currently on screen.
 */
package com.ixvelix.bday.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixvelix.bday.R;

/**
 * List whose rows open and close their ExpandingLayout (R.id.expanding_layout) when tapped.
 */
public class ExpandingListView extends ListView
{
	public ExpandingListView(Context context)
	{
		super(context);
		init();
	}

	public ExpandingListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		// AdapterView holds one click listener, so a later setOnItemClickListener from outside
		// replaces this toggle.
		setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id)
			{
				View expanding = row.findViewById(R.id.expanding_layout);
				if (expanding != null)
				{
					expanding.setVisibility(expanding.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Closes every open row on screen.
	 */
	public void collapseAllOpenViews()
	{
		// Only attached children are visited, so rows that are off screen keep whatever visibility
		// they had.
		for (int i = 0; i < getChildCount(); i++)
		{
			View expanding = getChildAt(i).findViewById(R.id.expanding_layout);
			if (expanding != null)
			{
				expanding.setVisibility(View.GONE);
			}
		}
	}
}
