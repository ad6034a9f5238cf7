/*
 * Turns the callback-based native ads request into a blocking call inside doInBackground. The
 * reply is then handed to DataInitializer on the main thread.
 */
package com.ixvelix.bday.data;

import android.content.Context;
import android.os.AsyncTask;

import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.events.AdsInitializedEvent;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.managers.AdsManager;

import de.greenrobot.event.EventBus;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Loads the server's native (house) ads for non-VIP users into AdsManager and posts the sticky
 * AdsInitializedEvent on the main thread. Ads already loaded are kept, so a re-fetch adds none twice.
 */
public class FetchAdsAsyncTask extends AsyncTask<Void, Void, JSONObject> {
	private Context mContext;

	public FetchAdsAsyncTask(Context context) {
		mContext = context;
	}

	@Override
	public JSONObject doInBackground(Void... params) {
		// A one-element array lets the anonymous listener hand the reply back to this method.
		final JSONObject[] response = new JSONObject[1];
		final CountDownLatch latch = new CountDownLatch(1);
		// The request runs on its own thread and calls back only when the reply is JSON.
		ServerCommunicator.getNativeAds(new ILoadListener() {
			@Override
			public void onLoadComplete(Object data) {
				response[0] = (JSONObject) data;
				latch.countDown();
			}
		});
		try {
			// Waits at most 30 seconds; after a timeout or an interrupt, the value read below is
			// null unless a reply already arrived.
			latch.await(30, TimeUnit.SECONDS);
		} catch (InterruptedException ignored) {
		}
		return response[0];
	}

	@Override
	public void onPostExecute(JSONObject response) {
		// No reply means no initialization and no AdsInitializedEvent.
		if (response == null) return;
		if (!AdsManager.getInstance().isAnyAdExists()) {
			DataInitializer.initBdcNativeAds(response);
		}
		// Sticky, so a subscriber that registers later still receives the last event.
		EventBus.getDefault().postSticky(new AdsInitializedEvent());
	}
}
