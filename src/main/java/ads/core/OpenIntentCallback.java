/*
 * Reports whether an asynchronous intent open succeeded back to the JavaScript side, as a single
 * "openIntentAsync" event.
 */
package ads.core;

import java.util.Map;

import overlay.IntentCallback;

public final class OpenIntentCallback implements IntentCallback {
    public final Map extras;
    public final Map eventIds;
    public final AdClickHandler listener;
    public boolean called;

    public OpenIntentCallback(Map extras, Map eventIds, AdClickHandler listener) {
        this.extras = extras;
        this.eventIds = eventIds;
        this.listener = listener;
        this.called = false;
    }

    /**
     * Details are ignored; only onResult produces an event.
     */
    @Override
    public final void onDetails(com.google.android.gms.internal.ads.j_2 details) {
    }

    @Override
    public final void onResult(boolean opened) {
        // Later results are ignored, so at most one event is sent for each callback.
        if (this.called) {
            return;
        }
        this.called = true;
        // Stores the result in extras under the value of eventIds' "event_id" key, so extras
        // becomes the event payload; listener must be a JsEventSender.
        this.extras.put((String) this.eventIds.get("event_id"), opened);
        ((JsEventSender) this.listener).sendEvent("openIntentAsync", this.extras);
    }
}
