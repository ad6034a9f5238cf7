/*
 * Receives connected-with-hints and suspended-with-cause notifications.
 */
package gms.api.internal;

import android.os.Bundle;

import androidx.annotation.Nullable;

public interface ConnectionCallbacks {
    void onConnected(@Nullable Bundle bundle);

    void onConnectionSuspended(int cause);
}
