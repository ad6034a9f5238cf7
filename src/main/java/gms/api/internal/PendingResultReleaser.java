/*
 * Ties a release step for a pending result to garbage collection: when this holder is finalized,
 * it passes the result through BasePendingResult.zaj and then zal.
 */
package gms.api.internal;

import com.google.android.gms.common.api.internal.BasePendingResult;

public final class PendingResultReleaser {
    public final BasePendingResult result;

    public PendingResultReleaser(BasePendingResult basePendingResult) {
        this.result = basePendingResult;
    }

    @Override
    public final void finalize() throws Throwable {
        BasePendingResult.zal(BasePendingResult.zaj(result));
        // The superclass finalize runs only after that release call.
        super.finalize();
    }
}
