/*
 * A BroadcastReceiver that ignores the intent's contents and only forwards its arrival to the one
 * listener fixed at construction. Registering it for the broadcast is done by whoever creates it.
 */
package com.ixvelix.billing.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Play Store's "purchases updated" broadcast
 * (com.android.vending.billing.PURCHASES_UPDATED) and tells the listener, which re-queries the inventory.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener _listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        _listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (_listener != null) _listener.receivedBroadcast();
    }
}
