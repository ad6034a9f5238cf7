/*
 * Callback pair reporting a billing service disconnect or a setup result.
 */
package ads.runner;

import androidx.annotation.NonNull;

public interface BillingSetupListener {
    void onBillingServiceDisconnected ();
    void onBillingSetupFinished(@NonNull BillingResult billingResult);
}
