/*
 * Handles gmsg messages in one of five ways, chosen by the constructor that built the handler. The
 * constructor sets mode and stores the matching object in target. onGmsg switches on mode and
 * casts target back to that type, so the two must stay paired. Mode 0 passes named metadata on as
 * a Bundle. Mode 1 logs one of three events. Mode 2 hands work to a task runner's executor. Mode 3
 * reports clicks to a weakly held view, and mode 4 clears a pending flag.
 */
package ads.core;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.ads.m_2;
import com.google.android.gms.internal.ads.p2_2;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import core.Services;
import tasks.GmsgTask;
import util.AdLog;
import util.JsonBundles;

public final class GmsgHandler implements GmsgListener<Object> {
    public Object target;
    /**
     * Holds 0 through 4, one value per constructor; the AdWebViewHolder constructor depends on 4
     * reaching the default branch.
     */
    public int mode;

    public GmsgHandler(AdWebViewHolder target) {
        mode = 4;
        this.target = target;
    }

    public GmsgHandler(p2_2 adView, AdEventTracker tracker) {
        mode = 3;
        // Held weakly so this handler does not keep the view alive; mode 3 checks for a cleared
        // reference before using it.
        this.target = new WeakReference<>(adView);
    }

    public GmsgHandler(GmsgTaskRunner runner) {
        mode = 2;
        target = runner;
    }

    public GmsgHandler(Context target) {
        mode = 1;
        this.target = target;
    }

    /**
     * Passes the ad metadata name and info to the metadata listener.
     */
    public GmsgHandler(m_2 target) {
        mode = 0;
        this.target = target;
    }

    @Override
    public final void onGmsg(Object source, Map map) {
        Bundle bundle;
        String eventId;
        switch (mode) {
            case 0:
                // When no listener was given, the message is ignored.
                m_2 metadataListener = (m_2) this.target;
                if (metadataListener != null) {
                    // A missing name only logs a warning, and the metadata is still delivered
                    // under the default name.
                    String name = "";
                    String nameParam = (String) map.get("name");
                    if (nameParam == null) {
                        AdLog.warn("Ad metadata with no name parameter.");
                    } else {
                        name = nameParam;
                    }
                    // bundle stays null both when info is absent and when it is not valid JSON,
                    // and either case ends in the log call below instead of a listener call.
                    if (map.containsKey("info")) {
                        bundle = null;
                        try {
                            bundle = JsonBundles.toBundle(new JSONObject((String) map.get("info")));
                        } catch (JSONException e) {
                            AdLog.debug("Failed to convert ad metadata to JSON.", e);
                        }
                    } else {
                        bundle = null;
                    }
                    if (bundle == null) {
                        AdLog.info("Failed to convert ad metadata to Bundle.");
                    } else {
                        metadataListener.w(name, bundle);
                    }
                }
                break;
            case 1:
                Context context = (Context) target;
                // Nothing is logged unless the event logger reports itself enabled for this
                // context.
                if (Services.instance.eventLogger.isEnabled(context)) {
                    String eventName = (String) map.get("eventName");
                    eventId = (String) map.get("eventId");
                    // The largest char value matches no case below, so unknown names reach the
                    // default branch.
                    char eventType = 65535;
                    // Hash code and then equals map "_aa", "_ac" and "_ai" to 0, 1 and 2, so a
                    // name that only shares a hash stays unmatched.
                    switch (eventName.hashCode()) {
                        case 94399:
                            if (eventName.equals("_aa")) {
                                eventType = 0;
                                break;
                            }
                            break;
                        case 94401:
                            if (eventName.equals("_ac")) {
                                eventType = 1;
                                break;
                            }
                            break;
                        case 94407:
                            if (eventName.equals("_ai")) {
                                eventType = 2;
                                break;
                            }
                            break;
                    }
                    // "_aa" is logged as a plain event with no parameters, while "_ac" and "_ai"
                    // go to the dedicated click and impression calls with the eventId.
                    switch (eventType) {
                        case 0:
                            Services.instance.eventLogger.logEvent((Context) target, "_aa", eventId, (Bundle) null);
                            break;
                        case 1:
                            Services.instance.eventLogger.logAdClick((Context) target, eventId);
                            break;
                        case 2:
                            Services.instance.eventLogger.logAdImpression((Context) target, eventId);
                            break;
                        default:
                            AdLog.info("logScionEvent gmsg contained unsupported eventName");
                            break;
                    }
                }
                break;
            case 2:
                // The runner's static accepts check decides; when it refuses, the message is
                // dropped without running a task.
                if (GmsgTaskRunner.accepts((GmsgTaskRunner) target, map)) {
                    ((GmsgTaskRunner) target).executor.execute(new GmsgTask(this));
                    break;
                }
                break;
            case 3:
                p2_2 adView = (p2_2) ((WeakReference<?>) target).get();
                // Only "_ac" click events are forwarded, and only while the view is still
                // reachable.
                if (adView != null && "_ac".equals((String) map.get("eventName"))) {
                    adView.h_3.dispatch(AdClickHandler::onAdClicked);
                    break;
                }
                break;
            // Reached for mode 4, and it ignores the message contents.
            default:
                ((AdWebViewHolder) target).client.pending = false;
                break;
        }
    }
}
