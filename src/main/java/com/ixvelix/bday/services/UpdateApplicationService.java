/*
 * Runs each start request on the IntentService's single worker thread, in a fixed order: re-arm
 * the notification alarm from the stored hour and minute, bring the data up to date when nothing
 * else in the process has, then refresh all widgets. Before syncing, it fills in static
 * configuration the process may lack when only this service was started.
 */
package com.ixvelix.bday.services;

import android.app.IntentService;
import android.content.Intent;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.R;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.data.InitializeDataAsyncTask;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.data.SyncDataAsyncTask;
import com.ixvelix.bday.providers.social.IxvelixProvider;
import com.ixvelix.bday.utils.Utils;

/**
 * Background refresh, started at every launch, after an app update and when a trend notification
 * is dismissed: re-arms the daily reminder alarms, re-downloads the user's data when the process
 * holds none yet, and redraws the widgets.
 */
public class UpdateApplicationService extends IntentService {

    public UpdateApplicationService() {
        super("UpdateApplicationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Alarms do not survive a reboot or an update, so they are set again here.
        Utils.initNotificationsTimer(this, PreferencesHelper.getNotifyHour(this), PreferencesHelper.getNotifyMinute(this));

        // When the app's own start-up already loads or has loaded the data, its tasks keep it
        // current; otherwise (the service started with no activity) it is synced here.
        if (!InitializeDataAsyncTask.isInProcess() && !InitializeDataAsyncTask.isInitializedAlready()) {
            if (ServerCommunicator.SERVER_URL == null) {
                ServerCommunicator.SERVER_URL = getString(R.string.server_url);
            }
            // The social provider is set up only when none exists, so a provider already created
            // by a running app is kept as it is.
            if (AppSettings.getInstance().getSocialProvider() == null) {
                IxvelixProvider.preInitialize(this);
                AppSettings.getInstance().initializeProviders();
            }
            // Without a signed-in user there is nothing of theirs to download.
            if (AppSettings.getInstance().getSocialProvider() != null) {
                // doInBackground is called directly, not through execute, so the sync runs
                // synchronously on this worker thread and the widgets below are redrawn only after
                // it returns.
                new SyncDataAsyncTask(getApplicationContext()).doInBackground();
            }
        }

        Utils.updateAllWidgets(this);
    }
}
