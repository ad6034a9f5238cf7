// Stand-in for Play services' LocationServices under the obfuscated name locationapi.LocationServices
// (API, c = its client key).
package locationapi;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.c_2;
import com.google.android.gms.common.internal.ClientSettings;

import locationimpl.LocationClient;

public class LocationServices {
    public static final Object c = new Object();
    public static final Api<Object> API = new Api<Object>("LocationServices.API",
            new Api.AbstractClientBuilder<LocationClient, Object>() {
                @Override
                public LocationClient buildClient(Context context, Looper looper, ClientSettings settings,
                        Object options, c_2.a_2 connected, c_2.b_2 failed) {
                    // Ignores all its arguments, unlike Play services, which builds the client on
                    // them.
                    return new LocationClient();
                }
            }, c);
}
