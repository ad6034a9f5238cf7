package com.ixvelix.bday.data;

import android.content.Context;
import android.os.AsyncTask;

/**
 * AsyncTask to load trendings and app alert data in a separate thread.
 */
public class FetchNotCachingDataAsyncTask extends AsyncTask<Void, Void, Void> {
    public Context mContext;

    public FetchNotCachingDataAsyncTask(Context context) {
        mContext = context;
    }

	@Override
	public Void doInBackground(Void... params) {

		DataLoader dataLoader = new DataLoader(mContext);
		dataLoader.requiredTrendings();
        dataLoader.requiredAppAlert();
        dataLoader.loadData();

		return null;
	}

}
