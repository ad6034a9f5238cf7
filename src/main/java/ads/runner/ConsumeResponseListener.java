/*
 * Callback receiving the billing result of a consume request with its purchase token.
 */
package ads.runner;

import androidx.annotation.NonNull;

public interface ConsumeResponseListener
{
	void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken);
}
