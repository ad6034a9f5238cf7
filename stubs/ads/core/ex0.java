// Stand-in for the Mobile Ads request-parcel factory under its obfuscated name ex0.
package ads.core;

import android.content.Context;

public class ex0 {
    public static ax0 a(Context context, c01 request) {
        return new ax0();
    }
}
