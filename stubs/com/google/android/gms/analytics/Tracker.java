// Stand-in for Google Analytics' Tracker: records every hit in memory (hits), sends nothing.
// The app's other tracker names (analytics.Tracker, AnalyticsTracker, GaTracker, h0.h_2) are this object.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker implements analytics.Tracker {
    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final Map<String, String> params = new HashMap<>();

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> h = new HashMap<>(params);
        h.putAll(hit);
        hits.add(h);
    }

    public synchronized void set(String key, String value) {
        params.put(key, value);
    }

    public void setScreenName(String name) {
        set("&cd", name);
    }

    public void logEvent(String name, String value) {
        Map<String, String> h = new HashMap<>();
        h.put("&t", "event");
        h.put("&ec", name);
        h.put("&ea", value);
        send(h);
    }

    public void d(Map<String, String> hit) {
        send(hit);
    }

    public void e(String key, String value) {
        set(key, value);
    }
}
