/*
 * Initializes the app's stored data on a background thread and records progress in two static
 * flags that any caller can poll through isInProcess and isInitializedAlready. doInBackground
 * first calls DataInitializer with its default data types. If that throws
 * DataInitializationException, it runs the non-user-specific fetch and then the user-specific
 * fetch, stopping at the first failure. onPostExecute logs the user out and shows the error screen
 * on failure, then sets both flags from the result.
 */
package com.ixvelix.bday.data;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvelix.bday.activities.ErrorActivity;
import com.ixvelix.bday.exceptions.DataInitializationException;
import com.ixvelix.bday.managers.BCLoginManager;
import com.ixvelix.bday.utils.Logger;

public class InitializeDataAsyncTask extends AsyncTask<Void, Void, Boolean> {
    public Context mContext;

    /**
     * Static, so every instance shares these flags; volatile makes writes from the worker thread
     * visible to readers on other threads.
     */
    private static volatile boolean _isInProcess = false;
	private static volatile boolean _isInitialized = false;
	
	public InitializeDataAsyncTask(Context context) {
		mContext = context;
		// Marks work as in progress as soon as the task is constructed, before execute is called.
		_isInProcess = true;
	}

	public synchronized static boolean isInProcess() {
		return _isInProcess;
	}
	public synchronized static boolean isInitializedAlready() {
		return _isInitialized;
	}

	@Override
	public Boolean doInBackground(Void... params) {
		
		try {
          DataInitializer.initializeData(mContext, DataInitializer.getDataTypes());

	        _isInitialized = true;
	        _isInProcess = false;

	        return true;
        } catch (DataInitializationException e) {

        	Logger.log("InitializeDataAsyncTask.DataInitializationException", e);
        	
        	FetchNotUserSpecificDataAsyncTask fetchNotUserSpecificDataAsyncTask = new FetchNotUserSpecificDataAsyncTask(mContext);
        	// Called directly instead of executed, so each fetch runs synchronously on this worker
        	// thread and its result decides whether the next step runs.
        	if(!fetchNotUserSpecificDataAsyncTask.doInBackground()) {
        		return false;
        	}
        	
        	FetchUserSpecificDataAsyncTask fetchUserSpecificDataAsyncTask = new FetchUserSpecificDataAsyncTask(mContext);
        	if(!fetchUserSpecificDataAsyncTask.doInBackground()) {
        		return false;
        	}

            _isInitialized = true;
            _isInProcess = false;

            return true;
        }
	}

	@Override
	public void onPostExecute(Boolean success) {
		super.onPostExecute(success);
		
		if(!success) {
            BCLoginManager.logOutUser(mContext);
			ErrorActivity.show(mContext);
		}
		
		// Overwritten on the UI thread from the result, so a failure clears _isInitialized even if
		// an earlier run had set it.
		_isInitialized = success;
		_isInProcess = false;
	}
}
