/*
 * Records one throwable as suppressed by another through the platform SuppressionStrategy, after
 * null checks on both arguments.
 */
package gms.api.internal;

import checks.Intrinsics;
import platform.SuppressionStrategy;

public class ThrowableUtils {
    public static final void addSuppressed(Throwable throwable, Throwable exception) {
        Intrinsics.checkNotNullParameter(throwable, "<this>");
        Intrinsics.checkNotNullParameter(exception, "exception");
        // Skips the case where a throwable would be added to itself as suppressed.
        if (throwable != exception) {
            SuppressionStrategy.implementation.addSuppressed(throwable, exception);
        }
    }
}
