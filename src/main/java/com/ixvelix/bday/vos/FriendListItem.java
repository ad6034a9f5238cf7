/*
 * Mutable list-row model implementing IListItem: callers fill titles, colors, icon URL and id
 * through the setters, and a list renderer reads them back through the getters. Background and
 * arrow colors are not stored as ints but are turned into color filters when set, while text
 * colors are kept as raw ints.
 */
package com.ixvelix.bday.vos;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.ixvelix.bday.interfaces.IListItem;

public class FriendListItem implements IListItem
	{
		@Override
		public String getTitle()
			{
				return _title;
			}
		@Override
		public void setTitle(String text)
			{
				_title=text;
			}
		@Override
		public String getAdditionalTitle()
			{
				return _additionalTitle;
			}
		@Override
		public void setAdditionalValue(String text)
			{
				_additionalTitle=text;				
			}
		@Override
		public String getRightTextValue()
			{
				return _rightRotatedText;
			}
		@Override
		public int getAdditionalTextColor()
			{
				return _additionalTextColor;
			}
		@Override
		public void setAdditionalTextColor(int color)
			{
				_additionalTextColor=color;				
			}
		@Override
		public int getAdditionalIconResource()
			{
				return _iconResource;
			}
		@Override
		public void setRightTextValue(String text)
			{
				_rightRotatedText=text;				
			}
		@Override
		public PorterDuffColorFilter getBackgroundColorFilter()
			{
				return _bgColorFilter;
			}
		@Override
		public void setBackgroundColor(int color)
			{
				// Each call builds a new MULTIPLY filter, which tints a drawable by multiplying
				// its pixels with the color; until this is called, the getter returns null.
				_bgColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			}
		@Override
		public PorterDuffColorFilter getArrowColorFilter()
			{
				return _arrowColorFilter;
			}
		@Override
		public void setArrowColor(int color)
			{
				// Same scheme as the background: a new MULTIPLY filter on each call, and null
				// before the first call.
				_arrowColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			}
		@Override
		public int getTextColor()
			{
				return _textColor;
			}
		@Override
		public void setTextColor(int color)
			{
				_textColor=color;				
			}
		@Override
		public int getBackgroundResource()
			{
				return _bgResource;
			}
		@Override
		public String getIconURL()
			{
				return _iconURL;
			}
		@Override
		public void setIconURL(String url)
			{
				_iconURL=url;
			}
		@Override
		public int getType()
			{
				return _type;
			}
		
		@Override
		public int getDayOfTheYear()
			{
				// Fixed at 0 for every instance; no date is consulted.
				return 0;
			}
		private int _type;
		private int _additionalTextColor;
		private int _textColor;
		private String _iconURL;
		private PorterDuffColorFilter _bgColorFilter;
		private int _iconResource;
		private String _title;
		private String _additionalTitle;
		private String _rightRotatedText;
		private int _bgResource;
		private PorterDuffColorFilter _arrowColorFilter;
		private long _id;
	
		public void setId(long id)
			{
				_id = id;
			}

		public long getId()
			{
				return _id;
			}
	}
