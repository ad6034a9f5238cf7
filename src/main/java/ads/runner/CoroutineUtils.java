/*
 * Groups independent static helpers: a US-locale date-time format builder, small Set factories, a
 * style check, and a routine that resumes a continuation with a cancellable continuation's result.
 * No state is shared between them, so each can be called on its own. Only the resume helper
 * touches the coroutine context machinery, and in its undispatched mode it must put back the
 * thread context it changes.
 */
package ads.runner;

import collections.ArrayCollections;
import collections.EmptySet;
import coroutines.Continuation;
import coroutines.CoroutineContext;
import dispatch.DispatchedContinuation;
import dispatch.ThreadContext;
import runtime.Intrinsics;
import tasks.CancellableContinuation;
import tasks.CoroutineContexts;
import tasks.Handle;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class CoroutineUtils {
    /**
     * Maps each style 0..3 to a fixed pattern, writing the date part, then a space, then the time
     * part. For example, dateStyle 2 with timeStyle 3 gives "MMM d, yyyy h:mm a". Time styles 0
     * and 1 both add the zone. An unknown dateStyle throws IllegalArgumentException before
     * timeStyle is even checked.
     */
    public static DateFormat createDateTimeFormat(int dateStyle, int timeStyle) {
        String str;
        StringBuilder sb;
        if (dateStyle == 0) {
            sb = new StringBuilder();
            str = "EEEE, MMMM d, yyyy";
        } else if (dateStyle == 1) {
            sb = new StringBuilder();
            str = "MMMM d, yyyy";
        } else if (dateStyle == 2) {
            sb = new StringBuilder();
            str = "MMM d, yyyy";
        } else if (dateStyle == 3) {
            sb = new StringBuilder();
            str = "M/d/yy";
        } else {
            throw new IllegalArgumentException(android.support.v4.media.a_2.a("Unknown DateFormat style: ", dateStyle));
        }
        sb.append(str);
        sb.append(" ");
        if (timeStyle == 0 || timeStyle == 1) {
            sb.append("h:mm:ss a z");
        } else if (timeStyle == 2) {
            sb.append("h:mm:ss a");
        } else if (timeStyle == 3) {
            sb.append("h:mm a");
        } else {
            throw new IllegalArgumentException(android.support.v4.media.a_2.a("Unknown DateFormat style: ", timeStyle));
        }
        return new SimpleDateFormat(sb.toString(), Locale.US);
    }

    /**
     * Returns the shared empty set for no elements and an immutable singleton for one. Otherwise
     * it returns a LinkedHashSet, presized from the element count, that keeps first-seen order and
     * drops duplicates; for example, (b, a, b) yields [b, a].
     */
    public static final <T> Set<T> setOf(T... elements) {
        Set set;
        if (elements.length <= 0) {
            set = EmptySet.INSTANCE;
        } else {
            int length = elements.length;
            if (length == 0) {
                set = EmptySet.INSTANCE;
            } else if (length != 1) {
                LinkedHashSet linkedHashSet = new LinkedHashSet(HashSizes.mapCapacity(elements.length));
                ArrayCollections.toCollection(elements, linkedHashSet);
                set = linkedHashSet;
            } else {
                Set<T> singleton = Collections.singleton(elements[0]);
                Intrinsics.checkNotNullExpressionValue(singleton, "singleton(element)");
                set = singleton;
            }
        }
        return set;
    }

    /**
     * True only for 1 and 2; every other int, including 0 and 3, gives false.
     */
    public static final boolean isMediumOrLongStyle(int style) {
        return style == 2 || style == 1;
    }

    /**
     * Takes the cancellable continuation's state once and turns it into either a failure result
     * (when it holds an exception) or its successful value, then resumes the target with that.
     * With undispatched true, the target must be a DispatchedContinuation. Its inner continuation
     * is then resumed directly on the current thread, inside its own context's thread elements.
     */
    public static final <T> void resumeCancellable(CancellableContinuation<? super T> cancellableContinuation, Continuation<? super T> continuation, boolean undispatched) {
        Object result;
        Object state = cancellableContinuation.takeState();
        Throwable exception = cancellableContinuation.getExceptionalResult(state);
        if (exception != null) {
            result = Failures.createFailure(exception);
        } else {
            result = cancellableContinuation.getSuccessfulResult(state);
        }
        if (!undispatched) {
            continuation.resumeWith(result);
            return;
        }
        DispatchedContinuation dispatched = (DispatchedContinuation) continuation;
        Continuation delegate = dispatched.continuation;
        Object countOrElement = dispatched.countOrElement;
        CoroutineContext context = delegate.getContext();
        // Keeps the previous thread-context value so the finally block can restore it even when
        // resumeWith throws.
        Object oldValue = ThreadContext.updateThreadContext(context, countOrElement);
        Handle completion = oldValue != ThreadContext.NO_THREAD_ELEMENTS ? CoroutineContexts.updateUndispatchedCompletion(delegate, context, oldValue) : null;
        try {
            dispatched.continuation.resumeWith(result);
        } finally {
            // Restores the old value only when there is no completion handle, or when the handle
            // reports that clearing is due; otherwise nothing is restored here.
            if (completion == null || completion.clearThreadContext()) {
                ThreadContext.restoreThreadContext(context, oldValue);
            }
        }
    }

    /**
     * Wraps one element in an immutable singleton set; Collections.singleton also accepts null.
     */
    public static final <T> Set<T> singletonSet(T t) {
        Set<T> singleton = Collections.singleton(t);
        Intrinsics.checkNotNullExpressionValue(singleton, "singleton(element)");
        return singleton;
    }
}
