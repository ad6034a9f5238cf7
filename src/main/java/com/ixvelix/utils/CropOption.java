/*
 * Plain holder pairing a display title and icon with the intent to launch.
 */
package com.ixvelix.utils;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption 
	{
		public CharSequence title;
	    public Drawable icon;
	    public Intent appIntent;
	}
