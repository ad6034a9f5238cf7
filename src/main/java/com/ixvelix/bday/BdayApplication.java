/*
 * Sets up process-wide state when the app starts: a static reference to itself, the friends
 * manager's context and a single EventBus observer. The observer answers each DataInvalidatedEvent
 * by starting a fetch of the invalidated type, with this application as its context. For that
 * reason _instance must be set before any such event can arrive.
 */
package com.ixvelix.bday;

import android.app.Application;
import android.os.AsyncTask;

import com.ixvelix.bday.data.FetchCustomUserSpecificDataAsyncTask;
import com.ixvelix.bday.events.DataInvalidatedEvent;
import com.ixvelix.bday.managers.FriendsListManager;

import com.google.android.gms.analytics.Tracker;

import de.greenrobot.event.EventBus;

/**
 * Application class: owns the analytics tracker, gives the friends manager its context and
 * reloads a data type from the server whenever it is reported invalid (DataInvalidatedEvent).
 */
public class BdayApplication extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	/**
	 * Assigned in onCreate and read by DataInvalidatedObserver, so it is null until the first
	 * onCreate.
	 */
	private static BdayApplication _instance;
	private static final DataInvalidatedObserver _dataInvalidatedObserver = new DataInvalidatedObserver();
	private Tracker _tracker;

	@Override
	public void onCreate() {
		super.onCreate();
		_instance = this;
		FriendsListManager.getInstance().init(this);
		// EventBus is process-wide, so the observer is registered once and follows the current app.
		if (!EventBus.getDefault().isRegistered(_dataInvalidatedObserver)) {
			EventBus.getDefault().register(_dataInvalidatedObserver);
		}
	}

	/**
	 * One tracker for the whole app; every tracker name the code uses is this object.
	 */
	public synchronized Tracker getTracker() {
		if (_tracker == null) {
			_tracker = new Tracker();
		}
		return _tracker;
	}

	/**
	 * The name is ignored, so every caller gets the same tracker.
	 */
	public Tracker getTracker(TrackerName trackerName) {
		return getTracker();
	}

	/**
	 * Screens that post DataInvalidatedEvent wait for the DataInitializedEvent of the reloaded type.
	 */
	public static class DataInvalidatedObserver {
		public void onEventMainThread(DataInvalidatedEvent event) {
			// Runs on the thread pool instead of AsyncTask's default serial executor, so a reload
			// is not queued behind other tasks.
			new FetchCustomUserSpecificDataAsyncTask(_instance, event.getInvalidatedDataType()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
}
