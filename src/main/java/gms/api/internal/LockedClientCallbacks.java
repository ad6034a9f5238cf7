/*
 * Applies connection events to an owner's fields while holding the owner's lock o, and reports
 * connected status for a different kind of owner. The constructor used decides which methods can
 * work: the events cast owner to f_2, while isConnected casts it to l_2. Success and failure both
 * store a result in m and then call f_2.j under the same lock. Suspension toggles flag n.
 */
package gms.api.internal;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.internal.f_2;
import com.google.android.gms.common.api.internal.l_2;

import common.ConnectionResult;
import support.ConnectionStatusSource;

public final class LockedClientCallbacks implements ConnectionEvents, ConnectionStatusSource {

    /**
     * Typed Object so that either constructor can fill it; a method called on the wrong kind of
     * owner throws ClassCastException.
     */
    public final Object owner;

    public LockedClientCallbacks(l_2 manager) {
        this.owner = manager;
    }

    public LockedClientCallbacks(f_2 manager) {
        this.owner = manager;
    }

    @Override
    public final void onFailed(@NonNull ConnectionResult connectionResult) {
        ((f_2) this.owner).o.lock();
        try {
            ((f_2) this.owner).m = connectionResult;
            f_2.j((f_2) this.owner);
        } finally {
            ((f_2) this.owner).o.unlock();
        }
    }

    @Override
    public final void onConnected(@Nullable Bundle bundle) {
        ((f_2) this.owner).o.lock();
        try {
            ((f_2) this.owner).m = ConnectionResult.RESULT_SUCCESS;
            f_2.j((f_2) this.owner);
        } finally {
            ((f_2) this.owner).o.unlock();
        }
    }

    @Override
    public final void onSuspended(int cause, boolean flag) {
        ((f_2) this.owner).o.lock();
        try {
            // A first suspend sets n and forwards the cause to f; a second one while n is set
            // clears n, calls e.d, and nulls both m and l.
            if (((f_2) this.owner).n) {
                f_2 manager = (f_2) this.owner;
                manager.n = false;
                manager.e.d(cause, flag);
                f_2 resetManager = (f_2) this.owner;
                resetManager.m = null;
                resetManager.l = null;
                return;
            }
            ((f_2) this.owner).n = true;
            ((f_2) this.owner).f.onConnectionSuspended(cause);
        } finally {
            ((f_2) this.owner).o.unlock();
        }
    }

    @Override
    public final boolean isConnected() {
        // A null state counts as not connected.
        ConnectionState connectionState = ((l_2) this.owner).g;
        return connectionState != null && connectionState.isConnected();
    }

}
