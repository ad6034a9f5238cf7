/*
 * Binds CategoryVO items to the rows of a category chooser list, each row showing a category icon
 * and a display name. getView reuses rows through a ViewHolder kept in the row's tag. It picks the
 * tablet layout only on tablets running a release before Honeycomb. It takes the icon from
 * BitmapCache when present and otherwise downloads it with UniversalImageLoader. Labels come from
 * getItemName, which maps a server category name to a localized string by its position in
 * R.array.categories and the same position in CATEGORIES.
 */
package com.ixvelix.bday.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvelix.bday.R;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.utils.BitmapCache;
import com.ixvelix.bday.managers.TypefaceManager;
import com.ixvelix.bday.vos.CategoryVO;
import com.ixvelix.bday.utils.UniversalImageLoader;
import com.ixvelix.bday.interfaces.ILoadListener;

import java.util.List;

public class ChooseCategoryAdapter extends ArrayAdapter<CategoryVO>
{
	/**
	 * Computed once in the constructor; true only when R.bool.isTablet is set and the SDK level is
	 * below Honeycomb, and then new rows use the tablet layout.
	 */
	private boolean _isOldTablet;
	/**
	 * Category names from R.array.categories; entry i here must line up with entry i of CATEGORIES
	 * for getItemName to return the right label.
	 */
	private String[] _categories;
	
// =================================================================================================
// INNER CLASS VIEW HOLDER 
// =================================================================================================	
	private class ViewHolder
	{
		public ImageView icon;
		public TextView txtName;
	}
// =================================================================================================
// CONSTANTS
// =================================================================================================
	public static final int[] CATEGORIES = new int[] {R.string.for_everyone,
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
// CONSTRUCTOR 
// =================================================================================================		
    public ChooseCategoryAdapter(Context context, int textViewResourceId, List<CategoryVO> objects)
    {
		super(context, textViewResourceId, objects);
		_isOldTablet = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && getContext().getResources().getBoolean(R.bool.isTablet); 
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
		
		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		
		if (row == null)
		{
			LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
			// New rows get a fresh ViewHolder; recycled rows skip this block and reuse the holder
			// from their tag.
			row = inflater.inflate(_isOldTablet? R.layout.layout_category_item_for_tablets : R.layout.layout_category_item, null);
			
			holder = new ViewHolder();
			holder.icon = (ImageView)row.findViewById(R.id.img_icon);
			holder.txtName = (TextView)row.findViewById(R.id.txt_name);
			
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.icon.getLayoutParams();
			
			// Pulls the icon left by 19 dp converted to pixels: at density 2.0 this is -38 px, and
			// at density 1.5 the value -28.5 is truncated by the int cast to -28.
			lp.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -19f, displayMetrics);	
			
			holder.icon.setLayoutParams(lp);						
			
			TypefaceManager.setupTypeface(holder.txtName, Typeface.NORMAL, getContext().getString(R.string.bugs_));			
						
			row.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)row.getTag();
		}
		
		// The URL joins the server base, the categories folder and the item's big image name; it
		// serves as both the cache key and the icon's tag.
		final String url = ServerCommunicator.IMAGES_SERVER_URL + "categories/" + vo.getBigImage();
		
		Bitmap bmp = BitmapCache.getCachedImage(url, 14400000L);			
		
		// Tagging the icon with the URL before any download starts lets a late result check that
		// this recycled row still shows the same category.
		holder.icon.setTag(url);
		
		if (bmp == null)
		{		
			final ViewHolder finalHolder = holder;						
			UniversalImageLoader task = new UniversalImageLoader(url, new ILoadListener() 
			{				
				@Override
				public void onLoadComplete(Object obj) 
				{
					// A null result leaves the icon unchanged; a bitmap is cached first and then
					// set through runOnUiThread, because views may only be changed on the UI
					// thread.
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
								// Skips the bitmap when the row has since been rebound to a
								// different URL.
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
			holder.icon.setImageBitmap(bmp);
		}
		
		holder.txtName.setText(getItemName(vo.getName()));
		
		return row;
	}	
	
	/**
	 * Returns the localized label for a known category name, or the name unchanged when nothing
	 * matches. For example, a name equal to the third entry of R.array.categories gives the string
	 * for R.string.for_her. A null name matches no entry and comes back as null.
	 */
	public String getItemName(String name)
	{
		
		for (int i = 0; i < _categories.length; i++)
		{
			if (_categories[i].equals(name)) 
			{
				name = getContext().getString(CATEGORIES[i]);
				break;
			}
		}
		
		return name;
	}
}
