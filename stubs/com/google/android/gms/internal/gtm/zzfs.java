// Stand-in for the analytics utility zzfs: zzf splits a "k=v&k2=v2" query into a map.
package com.google.android.gms.internal.gtm;

import java.util.HashMap;
import java.util.Map;

public class zzfs {
    public static Map<String, String> zzf(String query) {
        Map<String, String> map = new HashMap<>();
        for (String part : query.split("&")) {
            int i = part.indexOf('=');
            if (i > 0) map.put(part.substring(0, i), part.substring(i + 1));
        }
        return map;
    }
}
