/*
 * Callback receiving a billing result and a non-null list of purchases from a purchase query.
 */
package ads.runner;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface QueryPurchasesListener
{
    void onQueryPurchasesResponse(@NonNull BillingResult billingResult
            , @NonNull List<Purchase> list);
}
