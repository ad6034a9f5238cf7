// Stand-in for Google Analytics' HitBuilders (EventBuilder, AppViewBuilder): build a hit as a map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
            hit.put("&t", "event");
        }

        public EventBuilder setCategory(String v) {
            hit.put("&ec", v);
            return this;
        }

        public EventBuilder setAction(String v) {
            hit.put("&ea", v);
            return this;
        }

        public EventBuilder setLabel(String v) {
            hit.put("&el", v);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    public static class AppViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
