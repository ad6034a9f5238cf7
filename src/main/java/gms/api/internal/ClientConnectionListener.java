/*
 * Receives connection, suspension and failure events for one client and forwards each of them to
 * an attached ConnectionHelper. The helper must be stored in callbacks before any event arrives,
 * and every handler fetches it through requireCallbacks. Failure events also pass this listener's
 * client and autoManage flag, so the helper can tell which client failed and how it is managed.
 */
package gms.api.internal;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.a_2;
import com.google.android.gms.common.api.c_2;
import com.google.android.gms.common.internal.d_2;

import common.ConnectionResult;

public final class ClientConnectionListener implements c_2.a_2, c_2.b_2 {
    public final a_2<?> client;
    public final boolean autoManage;
    @Nullable
    public ConnectionHelper callbacks;

    public ClientConnectionListener(a_2<?> client, boolean autoManage) {
        this.client = client;
        this.autoManage = autoManage;
    }

    /**
     * Passes the field to d_2.j together with a message saying that it must be attached before
     * connecting, then returns it.
     */
    public final ConnectionHelper requireCallbacks() {
        d_2.j(this.callbacks, "Callbacks must be attached to a ClientConnectionHelper instance before connecting the client.");
        return this.callbacks;
    }

    @Override
    public final void onConnected(@Nullable Bundle bundle) {
        requireCallbacks().onConnected(bundle);
    }

    @Override
    public final void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Unlike the other two events, a failure goes to notifyConnectionFailed and carries this
        // listener's client and flag.
        requireCallbacks().notifyConnectionFailed(connectionResult, this.client, this.autoManage);
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        requireCallbacks().onConnectionSuspended(cause);
    }
}
