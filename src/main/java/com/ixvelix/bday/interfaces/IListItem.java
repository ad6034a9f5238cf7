/*
 * Contract for the rows of a mixed list. getType returns one of BIRTHDAY, HOLIDAY or NATIVE_AD.
 * Each row exposes titles, an icon URL, text colors, a day of the year and right-side text, with
 * colors set as ints and backgrounds and arrows read back as PorterDuff color filters.
 */
package com.ixvelix.bday.interfaces;

import android.graphics.PorterDuffColorFilter;

public interface IListItem {
	public static final int BIRTHDAY = 0;
	public static final int HOLIDAY = 1;
	public static final int NATIVE_AD = 2;
	
	int getType();
	
	String getTitle();
	void setTitle(String aTitle);
	
	String getAdditionalTitle();
	
	int getAdditionalIconResource();
	
	void setIconURL(String aURL);
	String getIconURL();
	
	int getTextColor();
	void setTextColor(int aColor);
	
	int getAdditionalTextColor();
	void setAdditionalTextColor(int aColor);
	
	int getDayOfTheYear();
	
	void setBackgroundColor(int aColor);
	int getBackgroundResource();
	PorterDuffColorFilter getBackgroundColorFilter();
	
	void setArrowColor(int aColor);
	PorterDuffColorFilter getArrowColorFilter();
	
	void setRightTextValue(String aValue);
	String getRightTextValue();
	
	void setAdditionalValue(String aValue);
}
