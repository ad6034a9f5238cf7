// Stand-in for Play services' GoogleApiClient callbacks under the obfuscated name c_2:
// a_2 = ConnectionCallbacks, b_2 = OnConnectionFailedListener.
package com.google.android.gms.common.api;

import android.os.Bundle;

public interface c_2 {
    interface a_2 {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    interface b_2 {
        void onConnectionFailed(common.ConnectionResult result);
    }
}
