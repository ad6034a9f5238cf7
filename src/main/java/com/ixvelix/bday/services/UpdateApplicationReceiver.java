/*
 * Reacts to any broadcast it is registered for by starting UpdateApplicationService with the
 * receiving context and no extras.
 */
package com.ixvelix.bday.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateApplicationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent updateCardsIntent = new Intent(context, UpdateApplicationService.class);
		context.startService(updateCardsIntent);
	}

}
