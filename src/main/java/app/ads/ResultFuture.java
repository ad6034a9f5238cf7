/*
 * Subclass of q0_2 whose constructor ignores its RequestHelper argument, so it adds no state or
 * behaviour of its own.
 */
package app.ads;

public final class ResultFuture<T> extends com.google.android.gms.internal.ads.q0_2<T> {

    public ResultFuture(RequestHelper helper) {
    }
}
