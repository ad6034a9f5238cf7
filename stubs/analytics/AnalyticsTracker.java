// Stand-in for the analytics tracker under its obfuscated name AnalyticsTracker.
package analytics;

public interface AnalyticsTracker extends h0.h_2 {
}
