// Stand-in for the analytics tracker under its obfuscated name h0.h_2: d = send a hit, e = set a parameter.
package h0;

import java.util.Map;

public interface h_2 extends analytics.GaTracker {
    void d(Map<String, String> hit);

    void e(String key, String value);
}
