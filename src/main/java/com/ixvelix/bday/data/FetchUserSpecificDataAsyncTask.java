/*
 * Checks for a signed-in provider, loads the listed types in one batch and initializes the loaded
 * ones, all on a background thread. The main thread only reports failure.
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
 * Fetches the signed-in user's data sets (user, birthdays, categories, sent and received cards,
 * blocklist, super categories, bought packs) in one batch and initializes them; DataInitializer
 * posts DataInitializedEvent. Posts DataNotInitializedEvent if loading or initialization fails.
 */
public class FetchUserSpecificDataAsyncTask extends AsyncTask<Void, Void, Boolean> {
	private Context mContext;

	public FetchUserSpecificDataAsyncTask(Context context) {
		mContext = context;
	}

	@Override
	public Boolean doInBackground(Void... params) {
		ISocialProvider provider = AppSettings.getInstance().getSocialProvider();
		// Without a provider or an access token nothing is requested and the task fails, which
		// still posts DataNotInitializedEvent below.
		if (provider == null || provider.getAccessToken() == null) {
			Logger.log("FetchUserSpecificDataAsyncTask: no access token");
			return false;
		}
		DataLoader dataLoader = new DataLoader(mContext);
		// The user comes first: categories need it, and sent cards need the birthdays.
		dataLoader.requiredUser();
		dataLoader.requiredBirthdays();
		dataLoader.requiredCategories();
		dataLoader.requiredSentcards();
		dataLoader.requiredReceivedCards();
		dataLoader.requiredBlocklist();
		dataLoader.requiredSuperCategories();
		// The bought packs are written onto the user in memory, so they need a user already.
		if (AppSettings.getInstance().getUser() != null) {
			dataLoader.requiredUserPacks();
		}
		// A failed batch skips initialization entirely.
		if (!dataLoader.loadData()) {
			return false;
		}
		try {
			// Initializes only the types the loader reports as loaded.
			DataInitializer.initializeData(mContext, dataLoader.getLoadedDataTypes());
		} catch (DataInitializationException e) {
			Logger.log("FetchUserSpecificDataAsyncTask.DataInitializationException", e);
			return false;
		}
		return true;
	}

	@Override
	public void onPostExecute(Boolean result) {
		// Posted only when something subscribes to DataNotInitializedEvent; success posts nothing
		// here, since DataInitializer reports it.
		if (!result && EventBus.getDefault().hasSubscriberForEvent(DataNotInitializedEvent.class)) {
			EventBus.getDefault().post(new DataNotInitializedEvent());
		}
	}
}
