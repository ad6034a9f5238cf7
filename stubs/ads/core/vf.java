// Stand-in for the Mobile Ads main-thread handler under its obfuscated name vf.
package ads.core;

import android.os.Handler;
import android.os.Looper;

public class vf {
    public static final Handler b = new Handler(Looper.getMainLooper());
}
