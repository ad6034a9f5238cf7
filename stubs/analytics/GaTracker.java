// Stand-in for the analytics tracker under its obfuscated name GaTracker (send; logEvent = an event hit).
package analytics;

import java.util.Map;

public interface GaTracker {
    void send(Map<String, String> hit);

    void logEvent(String name, String value);
}
