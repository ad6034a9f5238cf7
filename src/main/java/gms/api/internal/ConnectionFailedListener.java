/*
 * Receives a failed connection's result; the result is non-null.
 */
package gms.api.internal;

import androidx.annotation.NonNull;

import common.ConnectionResult;

public interface ConnectionFailedListener {
    void onConnectionFailed(@NonNull ConnectionResult connectionResult);
}
