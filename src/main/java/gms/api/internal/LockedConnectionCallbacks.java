/*
 * Applies connection events to an f_2 owner's fields under its lock o, storing results in l. A
 * success merges any connection hints into k, records success, and then calls f_2.j; a failure
 * records its result and calls f_2.j the same way.
 */
package gms.api.internal;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.internal.f_2;

import common.ConnectionResult;

public final class LockedConnectionCallbacks implements ConnectionEvents {

    public final f_2 owner;

    public LockedConnectionCallbacks(f_2 owner) {
        this.owner = owner;
    }

    @Override
    public final void onFailed(@NonNull ConnectionResult connectionResult) {
        this.owner.o.lock();
        try {
            f_2 manager = this.owner;
            manager.l = connectionResult;
            f_2.j(manager);
        } finally {
            this.owner.o.unlock();
        }
    }

    @Override
    public final void onConnected(@Nullable Bundle bundle) {
        this.owner.o.lock();
        try {
            f_2 manager = this.owner;
            // The first hints are kept as given; later non-null ones are merged with putAll, so a
            // key that arrives twice keeps the newer value.
            if (manager.k == null) {
                manager.k = bundle;
            } else if (bundle != null) {
                manager.k.putAll(bundle);
            }
            f_2 current = this.owner;
            current.l = ConnectionResult.RESULT_SUCCESS;
            f_2.j(current);
        } finally {
            this.owner.o.unlock();
        }
    }

    @Override
    public final void onSuspended(int cause, boolean flag) {
        this.owner.o.lock();
        try {
            f_2 manager = this.owner;
            // Net effect: the suspend is forwarded only when n is false and m is a success. For
            // example, the first suspend after m succeeds sets n and calls g; with n already true,
            // or with m null or failed, control falls to the reset below.
            if (manager.n || (manager.m != null && manager.m.isSuccess())) {
                f_2 current = this.owner;
                if (!current.n) {
                    current.n = true;
                    current.g.onConnectionSuspended(cause);
                    return;
                }
            }
            // The reset clears n, hands cause and flag to e.d, then nulls both stored results.
            f_2 reset = this.owner;
            reset.n = false;
            reset.e.d(cause, flag);
            f_2 cleared = this.owner;
            cleared.m = null;
            cleared.l = null;
        } finally {
            this.owner.o.unlock();
        }
    }
}
