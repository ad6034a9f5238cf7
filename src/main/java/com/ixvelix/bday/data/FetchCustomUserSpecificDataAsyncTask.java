/*
 * Loads one requested data type in the background, then initializes whichever types the loader
 * reports as loaded. doInBackground returns false early in four cases: no social provider is set,
 * there is no access token, loading fails, or initialization throws. onPostExecute turns any false
 * result into a DataNotInitializedEvent on the default EventBus.
 */
package com.ixvelix.bday.data;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.events.DataNotInitializedEvent;
import com.ixvelix.bday.exceptions.DataInitializationException;
import com.ixvelix.bday.interfaces.ISocialProvider;
import com.ixvelix.bday.utils.Logger;

import de.greenrobot.event.EventBus;

/**
 * AsyncTask to fetch user specific data of the given type in a separate thread.
 * Then works with DataInitializer passing the loaded data types to initialize them.
 * Posts DataNotInitializedEvent if loading or initialization fails.
 */
public class FetchCustomUserSpecificDataAsyncTask extends AsyncTask<Void, Void, Boolean> {
	private Context mContext;
	private int mDataType;

	public FetchCustomUserSpecificDataAsyncTask(Context context, int dataType) {
		mContext = context;
		mDataType = dataType;
	}

	@Override
	public Boolean doInBackground(Void... aParams) {
		// Both checks run before a DataLoader is created, so a call with no provider or no token
		// returns false without loading anything.
		ISocialProvider provider = AppSettings.getInstance().getSocialProvider();
		if (provider == null) {
			Logger.log("Social provider is not defined");
			return false;
		}
		if (provider.getAccessToken() == null) {
			Logger.log("Access token is not defined");
			return false;
		}
		DataLoader dataLoader = new DataLoader(mContext);
		if (!dataLoader.loadByType(mDataType)) {
			return false;
		}
		try {
			// Passes the loader's own list of loaded types, not mDataType.
			DataInitializer.initializeData(mContext, dataLoader.getLoadedDataTypes());
		}
		catch (DataInitializationException ex) {
			Logger.log("FetchUserSpecificDataAsyncTask.DataInitializationException", ex);
			return false;
		}
		return true;
	}

	@Override
	public void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (!result) {
			// Posted only when some subscriber is registered; a true result posts nothing.
			if (EventBus.getDefault().hasSubscriberForEvent(DataNotInitializedEvent.class)) {
				EventBus.getDefault().post(new DataNotInitializedEvent());
			}
		}
	}
}
