/*
 * Runs two loader passes on a background thread. The first brings in the received cards, and the
 * second only the user-made templates those cards still lack.
 */
package com.ixvelix.bday.data;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.ixvelix.bday.events.FetchReceivedCardsEvent;
import com.ixvelix.bday.exceptions.DataInitializationException;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.vos.ReceivedCardVO;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Loads the received cards, then the user-made cards they refer to that are not known yet, and
 * initializes both. Posts FetchReceivedCardsEvent on the main thread in any case, so the screen
 * shows what is known.
 */
public class FetchReceivedCardsAsyncTask extends AsyncTask<Void, Void, Void> {
	private Context mContext;

	public FetchReceivedCardsAsyncTask(Activity activity) {
		// The application context outlives the activity, so the task holds no activity.
		mContext = activity.getApplicationContext();
	}

	@Override
	public Void doInBackground(Void... params) {
		try {
			DataLoader dataLoader = new DataLoader(mContext);
			dataLoader.requiredReceivedCards();
			// The result of loadData is not checked; the initialization below runs either way.
			dataLoader.loadData();
			// Initializes only the type 1500, not everything the loader reports.
			DataInitializer.initializeData(mContext, new ArrayList<>(Arrays.asList(1500)));

			CategoriesManager CM = CategoriesManager.getInstance();
			// Keyed by the user-made card id, so two received cards with the same id produce one
			// request, and the later card is kept.
			HashMap<Long, ReceivedCardVO> userCards = new HashMap<>();
			for (ReceivedCardVO card : CM.getReceivedCards()) {
				if (card.getUserCreatedCardId() != 0 && card.getICardFromReceivedCard() == null) {
					userCards.put(card.getUserCreatedCardId(), card);
				}
			}
			if (userCards.size() > 0) {
				// A fresh loader, so this pass requests only the missing templates.
				dataLoader = new DataLoader(mContext);
				dataLoader.requiredReceivedTemplates(userCards);
				if (dataLoader.loadData()) {
					DataInitializer.initializeData(mContext, new ArrayList<>(Arrays.asList(100)));
				}
			}
		} catch (DataInitializationException e) {
			// A failed initialization is only logged, and the event is still posted.
			Logger.log("FetchReceivedCardsAsyncTask.DataInitializationException", e);
		}
		return null;
	}

	@Override
	public void onPostExecute(Void result) {
		EventBus.getDefault().post(new FetchReceivedCardsEvent());
	}
}
