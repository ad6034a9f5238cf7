/*
 * Declares a final class that adds nothing to what it inherits.
 */
package ads.mediation;

public final class AdMediationAdapter extends com.google.ads.mediation.a_2 {
}
