// Stand-in for Play services' GoogleApiClient implementation under the obfuscated name l_2. connect() posts
// onConnectionFailed(SERVICE_MISSING) as on a device without Play services, or onConnected when a test
// made them available (playservices.ApiAvailability.setAvailable(true)).
package com.google.android.gms.common.api.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import playservices.ApiAvailability;
import playservices.ConnectionResult;

public class l_2 extends GoogleApiClient {
    private final Context context;
    private final Handler handler;
    private final ApiAvailability availability;
    private final List<ConnectionCallbacks> connected;
    private final List<OnConnectionFailedListener> failed;
    private final Map<Object, Api.Client> clients;
    private boolean isConnected;

    /**
     * The lock, settings, sign-in builder, optional-API map, client id, sign-in mode and API
     * listeners are all ignored, and the clients in the map are never connected, unlike Play
     * services, which connects each client.
     */
    public l_2(Context context, Lock lock, Looper looper, ClientSettings settings, ApiAvailability availability,
            Api.AbstractClientBuilder<?, ?> signIn, Map<Api<?>, Boolean> optionalApis,
            List<ConnectionCallbacks> connected, List<OnConnectionFailedListener> failed,
            Map<Object, Api.Client> clients, int clientId, int signInMode, List<?> apiListeners) {
        this.context = context;
        this.handler = new Handler(looper);
        this.availability = availability;
        this.connected = connected;
        this.failed = failed;
        this.clients = clients;
    }

    /** Sign-in mode for the clients: 1 if one of them needs sign-in, else 3. */
    public static int j(Collection<Api.Client> clients, boolean unused) {
        for (Api.Client c : clients) if (c.requiresSignIn()) return 1;
        return 3;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <C extends Api.Client> C getClient(Object key) {
        return (C) clients.get(key);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void connect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (availability.isAvailable()) {
                    isConnected = true;
                    for (ConnectionCallbacks c : new ArrayList<>(connected)) c.onConnected(null);
                } else {
                    // Code 1 is SERVICE_MISSING; this stub never reports any other failure.
                    for (OnConnectionFailedListener f : new ArrayList<>(failed)) f.onConnectionFailed(new ConnectionResult(1));
                }
            }
        });
    }

    @Override
    public void disconnect() {
        // Only clears the flag. No client is disconnected, and no callback is told. A connect
        // result already posted to the handler still runs and can set the flag back to true.
        isConnected = false;
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }
}
