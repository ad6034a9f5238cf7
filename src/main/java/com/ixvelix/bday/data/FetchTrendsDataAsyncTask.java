/*
 * Loads trendings in the background, initializes the fixed trends data types, and hands the
 * listener an int code on the UI thread. LOAD_FAILED is returned if loadData reports failure or
 * initialization throws, otherwise LOAD_SUCCESSFUL.
 */
package com.ixvelix.bday.data;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvelix.bday.exceptions.DataInitializationException;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.utils.Logger;

/**
 * AsyncTask to fetch trends data in a separate thread. Then works with
 * DataInitializer to initialize the trends data types and reports the
 * result to the listener.
 */
public class FetchTrendsDataAsyncTask extends AsyncTask<Void, Void, Integer> {

    /**
     * The only two values doInBackground returns, and so the only codes the listener receives.
     */
    public final static int LOAD_SUCCESSFUL = 1;
    public final static int LOAD_FAILED = 0;

    private Context _context;
    private ILoadListener _listener;

    public FetchTrendsDataAsyncTask(Context context, ILoadListener listener) {
        super();
        _listener = listener;
        _context = context;
    }

    @Override
    public Integer doInBackground(Void... aParams) {
        DataLoader dataLoader = new DataLoader(_context);
        dataLoader.requiredTrendings();
        if (!dataLoader.loadData()) {
            Logger.log("FetchTrendsDataAsyncTask failed");
            return LOAD_FAILED;
        }

        try {
            Logger.log("FetchTrendsDataAsyncTask before");
            // Initializes the fixed trends type list rather than the types the loader reports.
            DataInitializer.initializeData(_context,
                    DataInitializer.getTrendsDataTypes());
            Logger.log("FetchTrendsDataAsyncTask after");
        }
        catch (DataInitializationException ex) {
            Logger.log("FetchTrendsDataAsyncTask failed second");
            Logger.log("Failed to retrieve data for notifications", ex);
            return LOAD_FAILED;
        }
        return LOAD_SUCCESSFUL;
    }

    @Override
    public void onPostExecute(Integer result) {
        // The listener must be non-null here. Afterwards both references are cleared so the
        // finished task holds neither the Context nor the listener.
        _listener.onLoadComplete(result);
        _context = null;
        _listener = null;
    }

}
