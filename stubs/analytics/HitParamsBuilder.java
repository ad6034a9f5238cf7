// Stand-in for Google Analytics' HitBuilders.HitBuilder under its obfuscated name HitParamsBuilder:
// params = the hit's map, set(key, value), build().
package analytics;

import java.util.HashMap;
import java.util.Map;

public class HitParamsBuilder<T extends HitParamsBuilder<T>> {
    public final Map<String, String> params = new HashMap<>();

    protected HitParamsBuilder(String type) {
        params.put("&t", type);
    }

    /**
     * Stores a null key too; Google Analytics' HitBuilder.set skips a null name with a warning.
     */
    @SuppressWarnings("unchecked")
    public T set(String key, String value) {
        params.put(key, value);
        return (T) this;
    }

    public Map<String, String> build() {
        return new HashMap<>(params);
    }
}
