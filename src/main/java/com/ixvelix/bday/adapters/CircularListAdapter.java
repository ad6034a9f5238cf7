/*
 * Wraps a FriendListAdapter so that its list appears endless. Whenever the wrapped list has items,
 * it reports a count of Integer.MAX_VALUE minus 2, and it maps every position back into the
 * wrapped list with position modulo the wrapped count. The wrapped count is cached at construction
 * and refreshed in notifyDataSetChanged. filter also reaches notifyDataSetChanged once the wrapped
 * adapter's filter finishes.
 */
package com.ixvelix.bday.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;

import com.ixvelix.bday.interfaces.IFilterable;

public class CircularListAdapter extends BaseAdapter implements IFilterable
{

	private FriendListAdapter _listAdapter;
	/**
	 * Cached item count of the wrapped adapter; every modulo below divides by it.
	 */
	private int _list_adapter_count = 0;

	public CircularListAdapter(FriendListAdapter listAdapter) 
	{
        if (listAdapter == null) 
        {
        	throw new IllegalArgumentException("listAdapter cannot be null.");
        }
        
        _listAdapter = listAdapter;
        _list_adapter_count = listAdapter.getCount();
    }
	
	@Override
	public int getCount()
	{
		// A zero count stays zero, so an empty list shows no rows and no modulo by zero is
		// reached.
		return _list_adapter_count == 0 ? 0 : 0x7FFFFFFD;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) 
	{
		// An empty wrapped list gives a count of zero, so no view is asked for then.
		return _listAdapter.getView(position % _list_adapter_count, view, parent);
	}


	@Override
	public Object getItem(int position) 
	{
		// For example, with 3 wrapped items, position 7 maps to 7 % 3 = 1, the second item.
		return _listAdapter.getItem(position % _list_adapter_count);
	}

	@Override
	public long getItemId(int position) 
	{
		return _listAdapter.getItemId(position % _list_adapter_count);
	}
	
    @Override
    public boolean areAllItemsEnabled() 
    {
        return _listAdapter.areAllItemsEnabled();
    }
    
    @Override
    public int getItemViewType(int position) 
    {
    	return _listAdapter.getItemViewType(position % _list_adapter_count);
    }
    
    @Override
    public int getViewTypeCount() 
    {
        return _listAdapter.getViewTypeCount();
    }
    
    @Override
    public boolean isEmpty() 
    {
        // Reports whether the wrapped list is empty rather than using the large count above.
        return _listAdapter.isEmpty();
    }
    
    @Override
    public boolean isEnabled(int position) 
    {
        return _listAdapter.isEnabled(position % _list_adapter_count);
    }
    
    @Override
    public void notifyDataSetChanged() 
    {
        // The wrapped adapter is notified and the count is re-read before this adapter's observers
        // hear of the change, so the views they then request use the new count.
        _listAdapter.notifyDataSetChanged();
        _list_adapter_count = _listAdapter.getCount();
        super.notifyDataSetChanged();
    }
    
    @Override
    public void notifyDataSetInvalidated() 
    {
        _listAdapter.notifyDataSetInvalidated();
        super.notifyDataSetInvalidated();
    }
    
    @Override
    public android.view.View getDropDownView(int position, 
                                             android.view.View convertView,
                                             android.view.ViewGroup parent) 
    {
        return _listAdapter.getDropDownView(position % _list_adapter_count, convertView, parent);
    }
    
    @Override
    public boolean hasStableIds() 
    {
        return _listAdapter.hasStableIds();
    }

	@Override
	public void filter(String text) 
	{
		// On completion, this adapter's notifyDataSetChanged runs, which picks up the filtered
		// count from the wrapped adapter.
		_listAdapter.getFilter().filter(text, new Filter.FilterListener()
		{
			@Override
			public void onFilterComplete(int count)
			{
				notifyDataSetChanged();
			}
		});
	}																 

}
