// Stand-in for the analytics tracker under its obfuscated name analytics.Tracker (send, set, setScreenName).
package analytics;

public interface Tracker extends AnalyticsTracker {
    void set(String key, String value);

    void setScreenName(String name);
}
