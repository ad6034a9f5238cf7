/*
 * Refreshes all data kinds on a background thread through a DataLoader and stores what was loaded.
 * It returns early when the social provider has no access token. Otherwise it marks each data kind
 * as required on one loader and calls loadData, and only if that returns true does it pass the
 * loaded types to DataInitializer. An initialization failure is logged and the task still returns
 * normally.
 */
package com.ixvelix.bday.data;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.exceptions.DataInitializationException;
import com.ixvelix.bday.utils.Logger;

public class SyncDataAsyncTask extends AsyncTask<Void, Void, Void> {
	public Context mContext;
	
	public SyncDataAsyncTask(Context context) {
		mContext = context;
	}

	@Override
	public Void doInBackground(Void... params) {
        // With no access token, nothing is requested and nothing is initialized.
        if(AppSettings.getInstance().getSocialProvider().getAccessToken() == null) {
            return null;
        }

		DataLoader dataLoader = new DataLoader(mContext);
		
		dataLoader.requiredCards();
		dataLoader.requiredHolidays();
		dataLoader.requiredUser();
		dataLoader.requiredUserPacks();
		dataLoader.requiredTemplates();
		dataLoader.requiredCategories();
		dataLoader.requiredBirthdays();
		dataLoader.requiredSentcards();
		dataLoader.requiredCelebrities();
		dataLoader.requiredBlocklist();
		dataLoader.requiredSuperCategories();
		dataLoader.requiredCardsPacks();
		
		if(dataLoader.loadData()) {

			try {
	            // Only the types the loader reports as loaded are initialized, which need not be
	            // every type requested above.
	            DataInitializer.initializeData(mContext, dataLoader.getLoadedDataTypes());
	        } catch (DataInitializationException e) {
	        	Logger.log("SyncDataAsyncTask.DataInitializationException", e);
	        }
		}

		return null;
	}
}
