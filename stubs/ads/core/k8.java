// Stand-in for the Mobile Ads dynamite loader singleton under its obfuscated name k8 (e: load, does nothing).
package ads.core;

import android.content.Context;

public class k8 {
    public static k8 f;

    public void e(Context context, String unused) {
    }
}
