// Stand-in for Play services' GoogleApiClient (d = all clients) with its two listener interfaces.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public abstract class GoogleApiClient {
    public static final Set<GoogleApiClient> d = new HashSet<>();

    public abstract <C extends Api.Client> C getClient(Object key);

    public abstract Context getContext();

    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(playservices.ConnectionResult result);
    }
}
