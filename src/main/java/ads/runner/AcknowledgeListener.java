/*
 * Callback interface through which an acknowledge-purchase response delivers its BillingResult.
 */
package ads.runner;

import androidx.annotation.NonNull;

public interface AcknowledgeListener {
    void onAcknowledgePurchaseResponse (@NonNull BillingResult billingResult);
}
