/*
 * Pairs a context with a list of initialized data type codes. The list reference is stored and
 * returned as given, so readers see any later change the sender makes to it.
 */
package com.ixvelix.bday.events;

import android.content.Context;

import java.util.ArrayList;

public class DataInitializedEvent {

	public Context mContext;
	public ArrayList<Integer> mInitializedData;
	
	public DataInitializedEvent(Context context, ArrayList<Integer> initializedData) {
		mContext = context;
		mInitializedData = initializedData;
	}
	
	public Context getContext() {
		return mContext;
	}
	public ArrayList<Integer> getInitializedData() {
		return mInitializedData;
	}
}
