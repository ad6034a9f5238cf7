/*
 * Packs one of four target objects with an int into a Runnable, so the call can be deferred and
 * run later. Each constructor fixes kind, and run switches on kind to cast target back. Kind 0
 * calls g on the o_2 connection with the int. Kinds 1 and 2 pass the int as a window visibility to
 * the target's listener, and kind 3 reads its holder's container.
 */
package gms.api.internal;

import com.google.android.gms.common.api.internal.o_2;
import com.google.android.gms.internal.ads.r0_2;
import com.google.android.gms.internal.ads.s0_2;

import ads.core.AdContainer;
import ads.core.AdOverlay;
import ads.core.AdWebView;
import ads.runner.ClientHolder;

public final class DispatchTask implements Runnable {

    public final int kind;
    public final Object target;
    public final int index;

    /**
     * Used as the step count or argument for o_2.g, depending on the constructor; the field name
     * is shared by all four kinds.
     */
    public DispatchTask(o_2 connection, int index) {
        this.kind = 0;
        this.target = connection;
        this.index = index;
    }

    public DispatchTask(AdWebView adWebView, int index) {
        this.kind = 1;
        this.target = adWebView;
        this.index = index;
    }

    public DispatchTask(AdOverlay adOverlay, int index) {
        this.kind = 2;
        this.target = adOverlay;
        this.index = index;
    }

    public DispatchTask(ClientHolder clientHolder, int index) {
        this.kind = 3;
        this.target = clientHolder;
        this.index = index;
    }

    @Override
    public final void run() {
        // Kinds 0 to 2 match the first three constructors; kind 3, from the ClientHolder
        // constructor, lands in default.
        switch (this.kind) {
            case 0:
                ((o_2) this.target).g(this.index);
                return;
            case 1:
                AdWebView adWebView = (AdWebView) this.target;
                // For web views and overlays the int is a visibility value; it is delivered only
                // if a listener is set at run time, and otherwise it is dropped.
                int webViewVisibility = this.index;
                r0_2 webViewListener = adWebView.visibilityListener;
                if (webViewListener != null) {
                    ((s0_2) webViewListener).onWindowVisibilityChanged(webViewVisibility);
                }
                return;
            case 2:
                AdOverlay adOverlay = (AdOverlay) this.target;
                int overlayVisibility = this.index;
                r0_2 overlayListener = adOverlay.visibilityListener;
                if (overlayListener != null) {
                    ((s0_2) overlayListener).onWindowVisibilityChanged(overlayVisibility);
                    return;
                }
                return;
            default:
                ClientHolder clientHolder = (ClientHolder) this.target;
                AdContainer adContainer = (AdContainer) clientHolder.container;
                // Only reads the container; getClass throws NullPointerException if the container
                // is null, and nothing else is done.
                adContainer.getClass();
                return;
        }
    }
}
