/*
 * Mutable holder pairing a numeric billing response code with a debug message.
 */
package ads.runner;

public final class BillingResult {
    public int responseCode;
    public String debugMessage;
}
