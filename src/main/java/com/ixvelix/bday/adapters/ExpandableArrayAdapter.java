/*
 * Binds CategoryVO items to expandable rows, each with a category icon, a name, an arrow showing
 * whether the row is open, and a CardsGallery built on every bind. Each gallery reports selections
 * to the shared _selectListener, which re-fires them through fireItemSelectEvent to the listeners
 * added with addEventListener. Galleries are kept in _galleries by category name, so
 * updateItemById can pass a card update to each of them; removeEventListener detaches them all and
 * empties the map. Heights live in the CategoryVO: the collapsed height sizes the row's top
 * layout, and the expanded height sizes the ExpandingLayout, which is shown only when the item is
 * expanded.
 */
package com.ixvelix.bday.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvelix.bday.R;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.events.CustomEvent;
import com.ixvelix.bday.interfaces.ISelectListener;
import com.ixvelix.bday.interfaces.IUpdateableItems;
import com.ixvelix.bday.ui.CardsGallery;
import com.ixvelix.bday.ui.ExpandingLayout;
import com.ixvelix.bday.utils.BitmapCache;
import com.ixvelix.bday.managers.TypefaceManager;
import com.ixvelix.bday.vos.CategoryVO;
import com.ixvelix.bday.utils.UniversalImageLoader;
import com.ixvelix.bday.interfaces.ILoadListener;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExpandableArrayAdapter extends ArrayAdapter<CategoryVO> implements IUpdateableItems
{		
// =================================================================================================
// INNER CLASS VIEW HOLDER 
// =================================================================================================	
	private class ViewHolder
	{
		public ImageView icon;
		public ImageView btnArrow;
		public TextView txtName;
	}
// =================================================================================================
// CONSTANTS 
// =================================================================================================	
	private static final int[] _CATEGORIES = new int[] {R.string.for_everyone,
											R.string.for_him,
											R.string.for_her,
											R.string.romantic,
											R.string.funny,
											R.string.kids,
											R.string.belated,
											R.string.age_specific,
											R.string.uplifting,
											R.string.flowers,
											R.string.popular,
											R.string.movies,
											R.string.my_premium_cards,
											R.string.new_cards,
											R.string.holiday_cards,
	
	};
// =================================================================================================
// PROPERTIES 
// =================================================================================================	
	private Map<String, CardsGallery> _galleries = new HashMap<String, CardsGallery>();
	/**
	 * Outside listeners that receive re-fired selection events; they are changed and read only
	 * inside synchronized methods, which all share the adapter's lock.
	 */
	private List<ISelectListener> _listeners = new ArrayList<ISelectListener>();
	/**
	 * Category names from R.array.categories, matched by index against _CATEGORIES in getItemName.
	 */
	private String[] _categories;

// =================================================================================================
// PRIVATE VARIABLES 
// =================================================================================================			
	private ISelectListener _selectListener = new ISelectListener() 
	{
		@Override
		public void handleItemSelectEvent(EventObject e) 
		{
			// Passes on the gallery event's source, which fireItemSelectEvent wraps in a new
			// CustomEvent.
			fireItemSelectEvent(e.getSource());
		}
	};
	
// =================================================================================================
// CONSTRUCTOR 
// =================================================================================================		
    public ExpandableArrayAdapter (Context context, int layoutViewResourceId, List<CategoryVO> data)
    {        	
        super(context, layoutViewResourceId, data);
        
        _categories = getContext().getResources().getStringArray(R.array.categories);        
    }
// =================================================================================================
// PUBLIC METHODS
// =================================================================================================
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View row = convertView;
		
		final CategoryVO vo = getItem(position);
		
		ViewHolder holder = null;
				
		if (row == null) 
		{
			row = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.layout_category_item, null);
			
			holder = new ViewHolder();
			holder.icon = (ImageView) row.findViewById(R.id.img_icon);
			holder.btnArrow = (ImageView)row.findViewById(R.id.invisible);
			holder.txtName = (TextView) row.findViewById(R.id.txt_name);
			
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.icon.getLayoutParams();
			
			DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
			// The icon is pulled left by 19 dp in pixels, for example -38 px at density 2.0.
			lp.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -19f, displayMetrics);	
			
			holder.icon.setLayoutParams(lp);			
			
			// A collapsed height of -1 means unset; it then becomes 75 dp in pixels (150 at
			// density 2.0) and is stored on the item so later binds reuse it. This check runs only
			// when a new row is inflated, so an item first bound into a recycled row keeps -1,
			// which as a layout height equals MATCH_PARENT.
			if (vo.getCollapsedHeight() == -1) vo.setCollapsedHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75f, displayMetrics));
											
			row.setTag(holder);
		} 
		else 
		{
			holder = (ViewHolder) row.getTag();
		}
		
		RelativeLayout layout = (RelativeLayout)row.findViewById(R.id.item_linear_layout);		
		
		// The top layout gets fresh LayoutParams on every bind, so a recycled row takes this
		// item's collapsed height.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, vo.getCollapsedHeight());
		layout.setLayoutParams(lp);							
		
		// Every bind builds a new gallery, sized to the screen width and hooked to
		// _selectListener.
		CardsGallery photosGallery = new CardsGallery((ViewGroup) row, getContext().getResources().getDisplayMetrics().widthPixels, vo);
		photosGallery.addEventListener(_selectListener);				
		
		// HashMap put replaces any gallery already held under this name, so the map keeps one
		// gallery per category: the one from the latest bind.
		_galleries.put(vo.getName(), photosGallery);	
		
		holder.btnArrow.setImageResource(vo.isExpanded()? R.drawable.model_open_category_btn : R.drawable.model_closed_category_btn);		
		
		final String url = ServerCommunicator.IMAGES_SERVER_URL + "categories/" + vo.getBigImage();
		
		Bitmap bmp = BitmapCache.getCachedImage(url, 14400000L);			
		
		// The URL tag lets a late download check that the row still shows this category before
		// setting the bitmap.
		holder.icon.setTag(url);
		
		if (bmp == null)
		{		
			final ViewHolder finalHolder = holder;						
			UniversalImageLoader task = new UniversalImageLoader(url, new ILoadListener() 
			{				
				@Override
				public void onLoadComplete(Object obj) 
				{
					if (obj != null) 
					{
						Activity act = (Activity)getContext();
						final Bitmap bmp = (Bitmap)obj;					
						
						BitmapCache.addBitmapToMemoryCache(url, bmp);
						
						act.runOnUiThread(new Runnable() 
						{
							@Override
							public void run()
							{
								// Skips the bitmap if the row was rebound to another URL before
								// the download ended.
								if (finalHolder.icon.getTag().equals(url)) 
								{
									finalHolder.icon.setImageBitmap(bmp);
								}
							}
						});
						
					}				
				}
			});
			
			task.start();						
		}
		else 
		{
			holder.icon.setTag(url);
			holder.icon.setImageBitmap(bmp);
		}
		
		holder.txtName.setText(getItemName(vo.getName()));
		
		TypefaceManager.setupTypeface(holder.txtName, Typeface.NORMAL, holder.txtName.getText().toString());
		
		// With AbsListView params of WRAP_CONTENT height, the row's height follows its content,
		// including the ExpandingLayout when it is visible.
		row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));						
		
		ExpandingLayout expandingLayout = (ExpandingLayout)row.findViewById(R.id.expanding_layout);
        // Both the expanded height and the size-change listener come from the item, so height
        // state stays in the CategoryVO rather than in the recycled view.
        expandingLayout.setExpandedHeight(vo.getExpandedHeight());
        expandingLayout.setSizeChangedListener(vo);
        
        // Visibility is set in both branches on every bind, because a recycled row may still carry
        // the previous item's state.
        if (vo.isExpanded() == false) expandingLayout.setVisibility(View.GONE);
        else expandingLayout.setVisibility(View.VISIBLE);
		
		((ViewGroup)row).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		
		return row;
	}

	@Override
	public void updateItemById(long id) 
	{
		// Sends the card id to each gallery currently in the map; galleries cleared by
		// removeEventListener, or replaced by a later bind of the same name, get nothing.
		Iterator<String> iterator = _galleries.keySet().iterator();
		
		while (iterator.hasNext())
		{
			String key = iterator.next();
			CardsGallery gallery = _galleries.get(key);
			gallery.updateCardById(id);
		}
	}	
		
	public synchronized void addEventListener(ISelectListener listener)  
	{
		_listeners.add(listener);
	}
	
	/**
	 * Besides removing the given listener, this detaches _selectListener from every held gallery
	 * and clears the map, whichever listener was passed; galleries built by later getView calls
	 * are hooked up again.
	 */
	public synchronized void removeEventListener(ISelectListener listener)   
	{
		_listeners.remove(listener);
		
		Iterator<String> iterator = _galleries.keySet().iterator();
		
		while (iterator.hasNext())
		{
			String key = iterator.next();
			CardsGallery gallery = _galleries.get(key);
			gallery.removeEventListener(_selectListener);
		}
		
		_galleries.clear();
	}
	
	/**
	 * Runs under the adapter lock, so addEventListener and removeEventListener cannot change
	 * _listeners during the loop; listeners are called in the order they were added.
	 */
	private synchronized void fireItemSelectEvent(Object vo) 
	{
		CustomEvent event = new CustomEvent(vo);
		Iterator<ISelectListener> i = _listeners.iterator();
		
		while(i.hasNext())  
		{
			i.next().handleItemSelectEvent(event);
		}
	}
	
	/**
	 * Maps a server category name to its localized label by its position in R.array.categories; an
	 * unmatched or null name is returned as given.
	 */
	public String getItemName(String name)
	{
		
		for (int i = 0; i < _categories.length; i++)
		{
			if (_categories[i].equals(name)) 
			{
				name = getContext().getString(_CATEGORIES[i]);
				break;
			}
		}
		
		return name;
	}	
	
}
