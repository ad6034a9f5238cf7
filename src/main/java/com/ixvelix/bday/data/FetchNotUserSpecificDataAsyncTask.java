/*
 * Runs the whole load and initialization on a background thread and reports only failure on the
 * main thread.
 */
package com.ixvelix.bday.data;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.events.DataNotInitializedEvent;
import com.ixvelix.bday.exceptions.DataInitializationException;
import com.ixvelix.bday.utils.Logger;

import de.greenrobot.event.EventBus;

/**
 * Fetches the data sets that are the same for every user (holidays, cards, templates, celebrities,
 * card packs) in one batch and initializes them; DataInitializer posts DataInitializedEvent.
 * Posts DataNotInitializedEvent if loading or initialization fails.
 */
public class FetchNotUserSpecificDataAsyncTask extends AsyncTask<Void, Void, Boolean> {
	private Context mContext;

	public FetchNotUserSpecificDataAsyncTask(Context context) {
		mContext = context;
	}

	@Override
	public Boolean doInBackground(Void... params) {
		// The required calls only list data types; loadData then fetches them together and reports
		// overall success.
		DataLoader dataLoader = new DataLoader(mContext);
		// Holidays before cards, cards before templates and packs: initializeData follows this order.
		dataLoader.requiredHolidays();
		dataLoader.requiredCards();
		dataLoader.requiredTemplates();
		// Celebrities are initialized only when the settings enable them.
		if (AppSettings.getInstance().getSettings() != null && AppSettings.getInstance().getSettings().isCelebritiesEnabled()) {
			dataLoader.requiredCelebrities();
		}
		dataLoader.requiredCardsPacks();
		if (!dataLoader.loadData()) {
			return false;
		}
		try {
			// Initializes only the types the loader reports as loaded.
			DataInitializer.initializeData(mContext, dataLoader.getLoadedDataTypes());
		} catch (DataInitializationException e) {
			Logger.log("FetchNotUserSpecificDataAsyncTask.DataInitializationException", e);
			return false;
		}
		return true;
	}

	@Override
	public void onPostExecute(Boolean result) {
		// Posted only when something subscribes to DataNotInitializedEvent; success posts nothing
		// here.
		if (!result && EventBus.getDefault().hasSubscriberForEvent(DataNotInitializedEvent.class)) {
			EventBus.getDefault().post(new DataNotInitializedEvent());
		}
	}
}
