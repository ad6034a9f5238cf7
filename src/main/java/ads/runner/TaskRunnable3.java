/*
 * Bundles many unrelated deferred jobs into one Runnable type so they can be handed around the
 * same way. Each constructor pairs a payload with a fixed integer code. run() switches on that
 * code, casts the payload back and does the matching work. That work ranges from billing
 * disconnect callbacks, debug-link checks and CSI event reporting to listener notifications for
 * ads that loaded or failed, view attachment, spinner frame capture, or simply calling one method
 * on the payload. Several jobs read shared singletons such as AdsGlobals.instance and
 * AdsConfig.instance flags, and some synchronize on objects owned by the payload before changing
 * them.
 */
package ads.runner;

import android.content.Context;
import android.os.Binder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.internal.ads.a5_2;
import com.google.android.gms.internal.ads.k1_2;
import com.google.android.gms.internal.ads.m5;
import com.google.android.gms.internal.ads.o4_2;
import com.google.android.gms.internal.ads.r0_2;
import com.google.android.gms.internal.ads.r2_2;
import com.google.android.gms.internal.ads.s0_2;
import com.google.android.gms.internal.ads.s5;
import com.google.android.gms.internal.ads.x4_2;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

import ads.base.AdsGlobals;
import ads.collect.CompactList;
import ads.collect.CompactLists;
import ads.collect.RegularCompactList;
import ads.core.AdErrors;
import ads.core.AdLoadListener;
import ads.core.AdsConfig;
import ads.core.AdsInitializer;
import ads.core.CompletionListener;
import ads.core.ConfigFlag;
import ads.core.ConfigFlags;
import ads.core.ContextRef;
import ads.core.CsiEvent;
import ads.core.CustomTemplateListener;
import ads.core.DeferredAction;
import ads.core.DestroyableAd;
import ads.core.Dispatcher2;
import ads.core.DownloadNotifier;
import ads.core.EventDispatcher;
import ads.core.InitCallbacks;
import ads.core.InitEventTracker;
import ads.core.InstreamAdListener;
import ads.core.NativeAdListeners;
import ads.core.NativeAdLoadNotifier;
import ads.core.PendingFlush;
import ads.core.PendingTask;
import ads.core.QueuedTask;
import ads.core.RewardedVideoNotifier;
import ads.core.SdkInfo;
import ads.core.SessionHolder;
import ads.core.ViewBinder;
import ads.display.ScheduledAction;
import ads.dynamic.RemoteWrapper;
import ads.util.AdLog;
import ads.util.BackgroundTask;
import ads.util.DebugLinkTask;

public final class TaskRunnable3 implements Runnable {

    // Selects which action run() performs on the payload.
    public final int taskType;

    /**
     * Holds the object given to the constructor. run() casts it back to the type that matches
     * taskType, so the two must be set together, as each constructor does.
     */
    public final Object payload;

    /**
     * Each constructor fixes taskType from its parameter type, so the case run() takes is chosen
     * by overload resolution at the call site. The codes are not in parameter order, and 6 is
     * never assigned.
     */
    public TaskRunnable3(final BillingServiceConnection runnable) {
        taskType = 0;
        payload = runnable;
    }

    public TaskRunnable3(final PurchasesQueryListener runnable) {
        taskType = 1;
        payload = runnable;
    }

    public TaskRunnable3(final ScheduledAction runnable) {
        taskType = 2;
        payload = runnable;
    }

    public TaskRunnable3(final DebugLinkTask runnable) {
        taskType = 3;
        payload = runnable;
    }

    public TaskRunnable3(final BackgroundTask runnable) {
        taskType = 4;
        payload = runnable;
    }

    public TaskRunnable3(final com.google.android.gms.ads.internal.util.g_2 runnable) {
        taskType = 5;
        payload = runnable;
    }

    /**
     * Case 14 drops this string's first character, so it must hold at least one character.
     */
    public TaskRunnable3(final String payload) {
        taskType = 14;
        this.payload = payload;
    }

    /**
     * Case 17 casts whatever the reference holds to Runnable, so it should hold a Runnable or
     * null.
     */
    public TaskRunnable3(final AtomicReference payload) {
        taskType = 17;
        this.payload = payload;
    }

    public TaskRunnable3(final RemoteWrapper runnable) {
        taskType = 15;
        payload = runnable;
    }

    public TaskRunnable3(final DownloadNotifier runnable) {
        taskType = 7;
        payload = runnable;
    }

    public TaskRunnable3(final RewardedVideoNotifier runnable) {
        taskType = 8;
        payload = runnable;
    }

    public TaskRunnable3(final s0_2 payload) {
        taskType = 12;
        this.payload = payload;
    }

    /**
     * Case 13 casts this payload on to s0_2, so the object passed must also be an s0_2.
     */
    public TaskRunnable3(final r0_2 payload) {
        taskType = 13;
        this.payload = payload;
    }

    public TaskRunnable3(final r2_2 payload) {
        taskType = 20;
        this.payload = payload;
    }

    public TaskRunnable3(final Dispatcher2 payload) {
        taskType = 21;
        this.payload = payload;
    }

    public TaskRunnable3(final com.google.android.gms.internal.ads.b_2 payload) {
        taskType = 9;
        this.payload = payload;
    }

    public TaskRunnable3(final PendingFlush payload) {
        taskType = 10;
        this.payload = payload;
    }

    public TaskRunnable3(final DestroyableAd payload) {
        taskType = 11;
        this.payload = payload;
    }

    public TaskRunnable3(final ContextRef payload) {
        taskType = 16;
        this.payload = payload;
    }

    public TaskRunnable3(final NativeAdLoadNotifier payload) {
        taskType = 18;
        this.payload = payload;
    }

    public TaskRunnable3(final ViewBinder payload) {
        taskType = 19;
        this.payload = payload;
    }

    public TaskRunnable3(final QueuedTask payload) {
        taskType = 23;
        this.payload = payload;
    }

    public TaskRunnable3(final AdsInitializer payload) {
        taskType = 22;
        this.payload = payload;
    }

    public TaskRunnable3(final PendingTask payload) {
        taskType = 24;
        this.payload = payload;
    }

    public TaskRunnable3(final x4_2 payload) {
        taskType = 26;
        this.payload = payload;
    }

    public TaskRunnable3(final o4_2 payload) {
        taskType = 25;
        this.payload = payload;
    }

    public TaskRunnable3(final m5 payload) {
        taskType = 28;
        this.payload = payload;
    }

    public TaskRunnable3(final a5_2 payload) {
        taskType = 27;
        this.payload = payload;
    }

    /**
     * Code 29 has no case label of its own and is handled by the default branch.
     */
    public TaskRunnable3(final DeferredAction payload) {
        taskType = 29;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Shared by cases 25, 27 and 28, which all report this same failure reason.
        final s5 failureCause = s5.INVALID_AD_UNIT_ID;
        switch (taskType) {
            case 0:
                final BillingServiceConnection connection = (BillingServiceConnection) payload;
                // Resets the client's field a to 0 and drops its handle f before delivering
                // serviceDisconnected, so anything run in response already sees the reset state.
                connection.client.a = 0;
                connection.client.f = null;
                connection.deliverSetupResult(BillingResponses.serviceDisconnected);
                break;
            case 1:
                final PurchasesQueryListener purchasesListener = (PurchasesQueryListener) payload;
                final BillingResponse disconnectedResult = BillingResponses.serviceDisconnected;
                final CompactList<Object> emptyList = CompactLists.EMPTY;
                // The disconnection is reported with an empty list rather than null, so the
                // listener can iterate the list without a null check.
                purchasesListener.onQueryPurchasesResponse(disconnectedResult, (List) RegularCompactList.EMPTY_LIST);
                break;
            case 2:
                final ScheduledAction action = (ScheduledAction) payload;
                action.perform();
                break;
            case 3:
                final DebugLinkTask linkTask = (DebugLinkTask) payload;
                linkTask.getClass();
                final com.google.android.gms.ads.internal.util.b_2 debugSignals = AdsGlobals.instance.debugSignals;
                final Context context = linkTask.context;
                final String token = linkTask.token;
                final String requestId = linkTask.requestId;
                final String linkExtra = linkTask.linkExtra;
                // Captured before the request so that a change from not linked to linked can be
                // detected below.
                final boolean wasLinked = debugSignals.g();
                final ConfigFlag<String> urlFlag = ConfigFlags.debugLinkUrl;
                // Builds the request from the debugLinkUrl flag value plus token and requestId,
                // then sends it through b_2.e. A null or empty response leaves linked false.
                final String response = com.google.android.gms.ads.internal.util.b_2.e(context,
                        debugSignals.d(context, AdsConfig.instance.flags.a(urlFlag), token, requestId).toString(), requestId);
                boolean linked = false;
                if (!TextUtils.isEmpty(response)) {
                    try {
                        // Only a JSON object whose debug_mode is the string "1" counts as linked.
                        // Any other value or a missing key gives false, and the result is stored
                        // in debugSignals.d under the debugSignals.a lock.
                        linked = "1".equals(new JSONObject(response.trim()).optString("debug_mode"));
                        synchronized (debugSignals.a) {
                            debugSignals.d = linked;
                        }
                    } catch (final JSONException jsonError) {
                        // A malformed response is logged, leaves linked false and leaves
                        // debugSignals.d unchanged.
                        AdLog.error("Fail to get debug mode response json.", jsonError);
                    }
                } else {
                    AdLog.info("Not linked for debug signals.");
                }
                if (linked) {
                    // c() runs only on a transition into the linked state and only with a
                    // non-empty linkExtra. A device that was already linked skips it.
                    if (!wasLinked && !TextUtils.isEmpty(linkExtra)) {
                        debugSignals.c(context, requestId, linkExtra, token);
                    }
                    AdLog.info("Device is linked for debug signals.");
                    debugSignals.a(context, "The device is successfully linked for troubleshooting.", false, true);
                } else {
                    // Every unlinked outcome, including an empty response or a parse failure, goes
                    // to f().
                    debugSignals.f(context, token, requestId);
                }
                break;
            case 4:
                final BackgroundTask backgroundTask = (BackgroundTask) payload;
                Thread.currentThread();
                // getClass() has no effect other than throwing NullPointerException on a null
                // payload before execute() is reached.
                backgroundTask.getClass();
                ((BackgroundTask) payload).execute();
                break;
            case 5:
                final com.google.android.gms.ads.internal.util.g_2 utilTask = (com.google.android.gms.ads.internal.util.g_2) payload;
                utilTask.u();
                break;
            case 7:
                final DownloadNotifier downloadNotifier = (DownloadNotifier) payload;
                final CompletionListener completionListener = downloadNotifier.listener;
                if (completionListener != null) {
                    try {
                        // Completes with an empty list. A null listener is skipped silently, and a
                        // RemoteException from it is logged and not rethrown.
                        completionListener.onComplete(Collections.emptyList());
                    } catch (final RemoteException e) {
                        AdLog.error("Could not notify onComplete event.", e);
                    }
                }
                break;
            case 8:
                final RewardedVideoNotifier rewardedNotifier = (RewardedVideoNotifier) payload;
                if (rewardedNotifier.listener != null) {
                    try {
                        // Reports a failed load with code 1. As above, a missing listener is
                        // skipped and a remote failure is only logged.
                        rewardedNotifier.listener.onRewardedVideoAdFailedToLoad(1);
                    } catch (final RemoteException e2) {
                        AdLog.error("Could not notify onRewardedVideoAdFailedToLoad event.", e2);
                    }
                }
                break;
            case 9:
                final com.google.android.gms.internal.ads.b_2 csiReporter = (com.google.android.gms.internal.ads.b_2) payload;
                csiReporter.getClass();
                // Loops until interrupted: take() blocks for the next item, so this case holds its
                // thread until an InterruptedException makes it return.
                while (true) {
                    try {
                        final com.google.android.gms.internal.ads.f_2 csiItem = csiReporter.a.take();
                        final CsiEvent csiEvent = csiItem.c();
                        // Items whose event has a null or empty name are dropped without
                        // reporting.
                        if (TextUtils.isEmpty(csiEvent.eventName)) {
                            continue;
                        }
                        // Passes the result of a(csiReporter.b, item.d()) together with the item's
                        // event to b().
                        csiReporter.b(csiReporter.a(csiReporter.b, csiItem.d()), csiEvent);
                    } catch (final InterruptedException interrupted) {
                        AdLog.error("CsiReporter:reporter interrupted", interrupted);
                        return;
                    }
                }
            case 10:
                final PendingFlush pendingFlush = (PendingFlush) payload;
                if (pendingFlush.callback != null) {
                    pendingFlush.callback.b();
                    // Flushing after b() pushes any Binder commands that b() left pending on this
                    // thread to the kernel driver right away. With a null callback neither step
                    // runs.
                    Binder.flushPendingCommands();
                }
                break;
            case 11:
                ((DestroyableAd) payload).destroy();
                break;
            case 12:
                final s0_2 spinnerSurface = (s0_2) payload;
                final String[] args = new String[0];
                int n = s0_2.u;
                // Dispatches the surfaceDestroyed event with an empty argument array through h().
                spinnerSurface.h("surfaceDestroyed", args);
                break;
            case 13:
                // The r0_2 payload is used as an s0_2 here, so it must be one.
                final s0_2 spinner = (s0_2) (r0_2) payload;
                // When j is set and view s is still attached to a parent, it is removed from e
                // first.
                if (spinner.j && spinner.s.getParent() != null) {
                    spinner.e.removeView(spinner.s);
                }
                // With r null the frame grab is skipped entirely. The jank branch below nulls r,
                // so later runs skip it.
                if (spinner.r != null) {
                    // clock.c() is read before and after getBitmap, and the difference is the grab
                    // time, reported in the log as milliseconds.
                    final long startTime = AdsGlobals.instance.clock.c();
                    if (spinner.i.getBitmap(spinner.r) != null) {
                        spinner.t = true;
                    }
                    final long grabTime = AdsGlobals.instance.clock.c() - startTime;
                    if (AdLog.isVerboseEnabled()) {
                        // 46 covers the 24-character prefix, up to 20 characters for a long
                        // including its sign, and the 2-character suffix.
                        final StringBuilder stringBuilder2 = new StringBuilder(46);
                        stringBuilder2.append("Spinner frame grab took ");
                        stringBuilder2.append(grabTime);
                        stringBuilder2.append("ms");
                        AdLog.verbose(stringBuilder2.toString());
                    }
                    // If the grab exceeds threshold h, for example 40 against an h of 30, m is
                    // cleared and r nulled to stop further grabs. The duration is then reported as
                    // spinner_jank when f is set.
                    if (grabTime > spinner.h) {
                        AdLog.warn("Spinner frame grab crossed jank threshold! Suspending spinner.");
                        spinner.m = false;
                        spinner.r = null;
                        final com.google.android.gms.internal.ads.f_2 jankReporter = spinner.f;
                        if (jankReporter != null) {
                            jankReporter.b("spinner_jank", Long.toString(grabTime));
                        }
                    }
                }
                break;
            case 14:
                final String str = (String) payload;
                final com.google.android.gms.internal.ads.b_2 csiSink = AdsGlobals.instance.reporterSource.e();
                // Drops the first character, so an empty string would throw
                // StringIndexOutOfBoundsException. The remainder becomes the ue value.
                final String substring = str.substring(1);
                // Values already in csiSink.g are not reported. Otherwise one event is sent with
                // sdkVersion then ue in insertion order, and with no CsiEvent.
                if (!csiSink.g.contains(substring)) {
                    final LinkedHashMap<String, String> map2 = new LinkedHashMap<>();
                    map2.put("sdkVersion", csiSink.f);
                    map2.put("ue", substring);
                    csiSink.b(csiSink.a(csiSink.b, map2), null);
                    break;
                }
                break;
            case 15:
                final RemoteWrapper wrapper = (RemoteWrapper) payload;
                final int apiLevel = SdkInfo.apiLevel;
                final com.google.android.gms.internal.ads.x_2 remoteLogger = AdsGlobals.instance.remoteLogger;
                remoteLogger.getClass();
                // The enabled flag and x_2.c are read under the x_2.b lock. If either is false the
                // task ends without calling out.
                synchronized (com.google.android.gms.internal.ads.x_2.b) {
                    final ConfigFlag<Boolean> enabledFlag = ConfigFlags.remoteCallsEnabled;
                    final boolean enabled = AdsConfig.instance.flags.a(enabledFlag).booleanValue();
                    if (!enabled || !com.google.android.gms.internal.ads.x_2.c) {
                        return;
                    }
                }
                try {
                    // The remote call is made outside the lock. A RemoteException, or a
                    // NullPointerException such as from a null a, is logged and swallowed.
                    remoteLogger.a.N1(wrapper);
                } catch (final RemoteException e3) {
                    AdLog.remoteWarn("#007 Could not call remote method.", e3);
                } catch (final NullPointerException e4) {
                    AdLog.remoteWarn("#007 Could not call remote method.", e4);
                }
                break;
            case 16:
                final ContextRef contextRef = (ContextRef) payload;
                final k1_2 session = ((SessionHolder) contextRef.target).session;
                // n() and setting l happen together under the session's monitor, so other code
                // synchronizing on the session sees both or neither.
                synchronized (session) {
                    session.n();
                    session.l = true;
                }
                break;
            case 17:
                final AtomicReference atomicReference = (AtomicReference) payload;
                // getAndSet(null) hands the runnable to exactly one caller, so it runs at most
                // once however often or from however many threads this task runs. An already empty
                // reference does nothing.
                final Runnable runnable = (Runnable) atomicReference.getAndSet(null);
                if (runnable != null) {
                    runnable.run();
                    break;
                }
                break;
            case 18:
                final NativeAdLoadNotifier notifier = (NativeAdLoadNotifier) payload;
                notifier.getClass();
                try {
                    // k() picks the listener: 7 instream, 6 unified, 3 custom template keyed by
                    // c(), 2 content and 1 app install. Any other id is logged as severe and
                    // nothing is notified.
                    final int templateId = notifier.nativeAd.k();
                    switch (templateId) {
                        default: {
                            AdLog.severe("Wrong native template id!");
                            break;
                        }
                        case 7: {
                            final InstreamAdListener instreamListener = notifier.listeners.instreamListener;
                            if (instreamListener != null) {
                                instreamListener.onAdLoaded(notifier.instreamAd.get());
                                break;
                            }
                            break;
                        }
                        case 6: {
                            if (notifier.listeners.unifiedListener != null) {
                                // Attribution is marked just before the listener receives the ad,
                                // and only when that listener exists.
                                notifier.markAttribution("Google", true);
                                notifier.listeners.unifiedListener.i2(notifier.unifiedAd.get());
                                break;
                            }
                            break;
                        }
                        case 3: {
                            final CustomTemplateListener customListener = notifier.listeners.customTemplateListeners.get(notifier.nativeAd.c());
                            if (customListener != null) {
                                // For custom templates attribution is marked only when o() is
                                // non-null, and the listener is looked up again by c() for the
                                // call.
                                if (notifier.nativeAd.o() != null) {
                                    notifier.markAttribution("Google", true);
                                }
                                notifier.listeners.customTemplateListeners.get(notifier.nativeAd.c()).onCustomTemplateAdLoaded(notifier.customTemplateAd.get());
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (notifier.listeners.contentListener != null) {
                                notifier.markAttribution("Google", true);
                                notifier.listeners.contentListener.P2(notifier.contentAd.get());
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (notifier.listeners.appInstallListener != null) {
                                notifier.markAttribution("Google", true);
                                notifier.listeners.appInstallListener.E4(notifier.appInstallAd.get());
                                break;
                            }
                            break;
                        }
                    }
                }
                catch (final RemoteException e5) {
                    // A RemoteException from any of these calls ends the notification and is only
                    // logged at debug level.
                    AdLog.debug("RemoteException when notifyAdLoad is called", e5);
                }
                break;
            case 19:
                final ViewBinder viewBinder = (ViewBinder) payload;
                viewBinder.bind();
                break;
            case 20:
                final r2_2 frameHolder = (r2_2) payload;
                // The view i is created once at full width (-1 is MATCH_PARENT) and zero height,
                // then reused on later runs.
                if (frameHolder.i == null) {
                    frameHolder.i = new View(frameHolder.f.getContext());
                    frameHolder.i.setLayoutParams(new FrameLayout.LayoutParams(-1, 0));
                }
                // Adding only when f is not already its parent keeps repeated runs from adding it
                // twice. If i is attached to another parent, addView throws IllegalStateException.
                if (frameHolder.f != frameHolder.i.getParent()) {
                    frameHolder.f.addView(frameHolder.i);
                }
                break;
            case 21:
                // The pair's second element supplies the handler, and its first element is the map
                // passed to it.
                final Dispatcher2 dispatcher2 = (Dispatcher2) payload;
                ((EventDispatcher) dispatcher2.second).handler.a((Map) dispatcher2.first);
                break;
            case 22:
                final AdsInitializer initializer = (AdsInitializer) payload;
                final InitEventTracker tracker = initializer.eventTracker;
                // The checks and updates run under the tracker's lock, and initFinishedSent makes
                // sure init_finished is queued and the pending events sent at most once.
                synchronized (tracker) {
                    final ConfigFlag<Boolean> initFlag = ConfigFlags.initEventsEnabled;
                    if (AdsConfig.instance.flags.a(initFlag).booleanValue()) {
                        final ConfigFlag<Boolean> suppressFlag = ConfigFlags.initEventsSuppressed;
                        // Needs the enable flag true and the suppress flag false. For example,
                        // enabled, not suppressed and not yet sent, with two earlier pending
                        // events, sends all three to the sink in the list's iteration order.
                        if (!AdsConfig.instance.flags.a(suppressFlag).booleanValue() && !tracker.initFinishedSent) {
                            final Map<String, String> initEvent = tracker.newEvent();
                            initEvent.put("action", "init_finished");
                            tracker.pendingEvents.add(initEvent);
                            for (final Map<String, String> pendingEvent : tracker.pendingEvents) {
                                tracker.sink.a(pendingEvent);
                            }
                            tracker.initFinishedSent = true;
                        }
                    }
                }
                // Init listeners are notified on every run, outside the lock, whether or not the
                // event was sent.
                initializer.initListeners.J0(InitCallbacks::onInitFinished);
                break;
            case 23:
                ((QueuedTask) payload).execute();
                break;
            case 24:
                final PendingTask pendingTask = (PendingTask) payload;
                pendingTask.execute();
                break;
            case 26:
                final x4_2 adTask = (x4_2) payload;
                adTask.x6(5);
                break;
            // Cases 25, 27 and 28 each build an INVALID_AD_UNIT_ID error with null for the other
            // two arguments. Case 25 reports it through the payload's d.g listener, and 27 and 28
            // through d.J.
            case 25:
                ((AdLoadListener) ((o4_2) payload).d.g).onAdFailedToLoad(AdErrors.create(failureCause, null, null));
                break;
            case 27:
                ((a5_2) payload).d.J(AdErrors.create(failureCause, null, null));
                break;
            case 28:
                ((m5) payload).d.J(AdErrors.create(failureCause, null, null));
                break;
            // Only DeferredAction payloads reach here (code 29), since every other constructor
            // code has its own case label.
            default:
                ((DeferredAction) payload).invoke();
                break;
        }
    }
}
