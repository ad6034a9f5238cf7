// Stand-in for Play services' fused location client under the obfuscated name LocationClient: no location
// unless a test calls setLastLocation(...).
package locationimpl;

import android.location.Location;

import com.google.android.gms.common.api.Api;

public class LocationClient implements Api.Client {
    private static volatile Location last;

    /** Test hook: the device's last known location (null: none). */
    public static void setLastLocation(Location location) {
        last = location;
    }

    public Location getLastLocation(String attributionTag) {
        return last;
    }

    @Override
    public boolean requiresSignIn() {
        return false;
    }
}
