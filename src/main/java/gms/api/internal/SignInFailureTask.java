/*
 * Runnable that settles a sign-in result for the client held by a SignInState, looking its
 * connection up by API key. SignInState.a posts it to the manager's handler. If the manager holds
 * no connection for the key, it does nothing.
 */
package gms.api.internal;

import android.util.Log;

import com.google.android.gms.common.api.a_2;
import com.google.android.gms.common.api.internal.o_2;

import common.ConnectionResult;

public final class SignInFailureTask implements Runnable {

    public final SignInState holder;
    public final ConnectionResult result;

    public SignInFailureTask(SignInState signInState, ConnectionResult connectionResult) {
        this.holder = signInState;
        this.result = connectionResult;
    }

    @Override
    public final void run() {
        o_2 connection = this.holder.apiManager.m.get(this.holder.apiKey);
        if (connection == null) {
            return;
        }
        ConnectionResult connectionResult = this.result;
        // Success marks the state as connecting before the client is asked for service.
        if (connectionResult.isSuccess()) {
            this.holder.connecting = true;
            // If r() is true, u is called with the stored account and scopes, but only when an
            // accessor is present; otherwise u gets no account and the client's own scopes from
            // e().
            if (this.holder.client.r()) {
                SignInState state = this.holder;
                if (state.connecting && state.accountAccessor != null) {
                    state.client.u(state.accountAccessor, state.scopes);
                }
                return;
            } else {
                try {
                    a_2.f_2 client = this.holder.client;
                    client.u(null, client.e());
                    return;
                } catch (SecurityException e) {
                    Log.e("GoogleApiManager", "Failed to get service from broker. ", e);
                    this.holder.client.g("Failed to get service from broker.");
                    // A SecurityException from u becomes a ConnectionResult with code 10, which
                    // then falls through to the failure report below.
                    connectionResult = new ConnectionResult(10);
                }
            }
        }
        // Reached for a failed result and for the caught exception; successful paths have already
        // returned.
        connection.q(connectionResult, null);
    }
}
