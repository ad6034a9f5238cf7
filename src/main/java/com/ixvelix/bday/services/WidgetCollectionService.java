/*
 * Supplies the widget collection with a WidgetItemsAdapter built from the application context and
 * the binding intent.
 */
package com.ixvelix.bday.services;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.RemoteViewsService;

import com.ixvelix.bday.adapters.WidgetItemsAdapter;

@SuppressLint("NewApi")
public class WidgetCollectionService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return (new WidgetItemsAdapter(getApplicationContext(), intent));
	}
	
}
