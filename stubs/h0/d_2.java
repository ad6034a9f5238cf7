// Stand-in for the analytics hit builder base under its obfuscated name h0.d_2: a = the hit's map,
// b(key, value) = set, a() = build.
package h0;

import java.util.HashMap;
import java.util.Map;

public class d_2<T extends d_2<T>> {
    public final Map<String, String> a = new HashMap<>();

    protected d_2(String type) {
        a.put("&t", type);
    }

    @SuppressWarnings("unchecked")
    public T b(String key, String value) {
        a.put(key, value);
        return (T) this;
    }

    public Map<String, String> a() {
        return new HashMap<>(a);
    }
}
