/*
 * Small helpers for searching an ArrayMap's hash array and for building identity-based strings,
 * used when describing continuations.
 */
package ads.runner;

import bytes.ArrayMap;
import coroutines.Continuation;
import dispatch.DispatchedContinuation;
import outcome.Result;
import runtime.Intrinsics;

public final class ObjectUtilsKt {
    /**
     * Binary-searches the hashes for position + 1 over indices 0 to keys.length - 1. It returns
     * the matching index, or the insertion point when the value is absent. For example, with three
     * keys and hashes [2, 4, 6], position 3 finds 4 at index 1, while position 4 looks for 5 and
     * returns 2.
     */
    public static final int findSortedIndex(ArrayMap arrayMap, int position) {
        int[] hashArray = arrayMap.hashes;
        int target = position + 1;
        int length = arrayMap.keys.length;
        Intrinsics.checkNotNullParameter(hashArray, "$this$binarySearch");
        int high = length - 1;
        int low = 0;
        while (true) {
            if (low <= high) {
                int mid = (low + high) >>> 1;
                int value = hashArray[mid];
                if (value < target) {
                    low = mid + 1;
                } else {
                    if (value <= target) {
                        return mid;
                    }
                    high = mid - 1;
                }
            } else {
                // not found: the insertion point
                return low;
            }
        }
    }

    public static final String simpleClassName(Object obj) {
        return obj.getClass().getSimpleName();
    }

    /**
     * Hex form of the identity hash, unaffected by any overridden hashCode.
     */
    public static final String identityHex(Object obj) {
        return Integer.toHexString(System.identityHashCode(obj));
    }

    /**
     * A DispatchedContinuation supplies its own text. Any other continuation gets its toString
     * plus "@" and its identity hex. If building that throws, the failure is captured as a Result,
     * and the class name replaces toString instead.
     */
    public static final String describeContinuation(Continuation<?> continuation) {
        Object obj;
        if (continuation instanceof DispatchedContinuation) {
            return continuation.toString();
        }
        try {
            obj = continuation + "@" + identityHex(continuation);
        } catch (Throwable th) {
            obj = Failures.createFailure(th);
        }
        if (Result.exceptionOrNull(obj) != null) {
            obj = continuation.getClass().getName() + '@' + identityHex(continuation);
        }
        return (String) obj;
    }
}
