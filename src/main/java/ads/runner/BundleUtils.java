/*
 * Builds a new Bundle holding exactly one string entry under the given key.
 */
package ads.runner;

import android.os.Bundle;

public final class BundleUtils {
    public static Bundle createBundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }
}
