// Stand-in for the Mobile Ads request builder internals under the obfuscated name b01 (d = test devices).
package ads.core;

import java.util.HashSet;
import java.util.Set;

public class b01 {
    public final Set<String> d = new HashSet<>();
}
