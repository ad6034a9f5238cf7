// Stand-in for the Mobile Ads flag registry under its obfuscated name b0_2 (R2: initialization is on).
package ads.core;

import android.content.Context;

public class b0_2 {
    public static final r_2<Boolean> R2 = new r_2<>(true);

    public static void a(Context context) {
    }
}
