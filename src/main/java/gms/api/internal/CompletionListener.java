/*
 * Callback invoked once some operation has finished.
 */
package gms.api.internal;

public interface CompletionListener {
    void onComplete();
}
