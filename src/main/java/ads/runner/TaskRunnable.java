/*
 * Packs one of twenty-eight deferred actions into a single Runnable: each constructor records a
 * kind number and two argument objects, and run() switches on the kind, casts both objects back to
 * the types that constructor accepted and performs that action. The instance holds no other state,
 * so it can be built wherever its arguments are at hand and passed to any executor. The actions
 * include forwarding results and events to listeners, tearing down views and media loaders,
 * writing and copying streams, and parsing a mediation configuration that starts each adapter's
 * initialization.
 */
package ads.runner;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.view.ViewGroup;

import com.google.android.gms.internal.ads.a5_2;
import com.google.android.gms.internal.ads.b0_2;
import com.google.android.gms.internal.ads.c8;
import com.google.android.gms.internal.ads.d7;
import com.google.android.gms.internal.ads.i1_2;
import com.google.android.gms.internal.ads.m0_2;
import com.google.android.gms.internal.ads.m5;
import com.google.android.gms.internal.ads.q0_2;
import com.google.android.gms.internal.ads.r0_2;
import com.google.android.gms.internal.ads.s0_2;
import com.google.android.gms.internal.ads.t7;
import com.google.android.gms.internal.ads.v0_2;
import com.google.android.gms.internal.ads.w0_2;
import com.google.android.gms.internal.ads.x1_2;
import com.google.android.gms.internal.ads.y7;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import billing.BillingLogger;
import core.AdEvent;
import core.AdEventPayload;
import core.AdEventTarget;
import core.AdExecutor;
import core.AdExecutors;
import core.AdFailureConverter;
import core.AdFormatSettings;
import ads.core.AdOverlay;
import core.AdPresenter;
import core.AdSurface;
import core.AdVideoView;
import core.AdWebViewClient;
import core.AdWebViewHost;
import core.AdapterCreationException;
import core.AdapterHolder;
import core.AdapterInitCallback;
import core.AdapterInitTask;
import core.AdapterStatusEvent;
import core.AdsClient;
import core.AnalyticsDispatcher;
import core.EventDispatcher;
import core.ExoPlayerEventListener;
import core.Flags;
import core.GmsgHandler;
import core.InitCompletionListener;
import core.InitConfigCallback;
import core.InitStatusRelay;
import core.ListenerDispatcher;
import core.LoadTask;
import core.MediaLoaderHolder;
import core.MediaSourceGroup;
import core.MediationAdapter;
import core.MediationInitializer;
import core.PendingResult;
import core.PlaybackCounters;
import core.PlaybackListener;
import core.QueryRelay;
import core.RemoteAdListener;
import core.RemoteTaskClient;
import core.SignalRelay;
import core.SuppressedExceptions;
import core.VideoFormat;
import core.ViewabilityReporter;
import errors.AdFailure;
import logging.AdLogger;
import services.AdsGlobals;
import services.InitStatusCallback;
import streams.StreamCopier;
import tasks.CompletionListener;
import tasks.CompletionRegistration;
import tasks.PendingTask;
import tasks.TaskResult;
import wrapper.ObjectWrapper;

public final class TaskRunnable implements Runnable {

    /**
     * For most kinds this holds the constructor's first argument; for kinds 3, 21, 22, 23, 24 and
     * 26 the constructors store their first parameter in second and their second parameter here,
     * and run() reads them back the same way.
     */
    public final Object first;
    public final Object second;
    /**
     * Set only by which constructor runs and never changed, so each case's casts match the types
     * that constructor accepted; a mismatch would throw ClassCastException.
     */
    public final int kind;

    public TaskRunnable(com.android.billingclient.api.b_2 billingClient, BillingResult billingResult) {
        this.kind = 0;
        this.first = billingClient;
        this.second = billingResult;
    }

    public TaskRunnable(Future<?> future, Runnable runnable) {
        this.kind = 1;
        this.first = future;
        this.second = runnable;
    }

    public TaskRunnable(AdapterHolder holder, AdSurface surface) {
        this.kind = 2;
        this.first = holder;
        this.second = surface;
    }

    public TaskRunnable(AdapterHolder holder, AdFailure failure) {
        this.kind = 3;
        this.second = holder;
        this.first = failure;
    }

    public TaskRunnable(OutputStream outputStream, byte[] bytes) {
        this.kind = 4;
        this.first = outputStream;
        this.second = bytes;
    }

    public TaskRunnable(AdOverlay adOverlay, String message) {
        this.kind = 5;
        this.first = adOverlay;
        this.second = message;
    }

    public TaskRunnable(AdVideoView videoView, Map map) {
        this.kind = 6;
        this.first = videoView;
        this.second = map;
    }

    public TaskRunnable(GmsgHandler handler, String url) {
        this.kind = 7;
        this.first = handler;
        this.second = url;
    }

    public TaskRunnable(i1_2 task, Runnable runnable) {
        this.kind = 8;
        this.first = task;
        this.second = runnable;
    }

    public TaskRunnable(v0_2 receiver, JSONObject data) {
        this.kind = 9;
        this.first = receiver;
        this.second = data;
    }

    public TaskRunnable(RemoteTaskClient client, Runnable runnable) {
        this.kind = 10;
        this.first = client;
        this.second = runnable;
    }

    public TaskRunnable(AdEventTarget target, AdEvent event) {
        this.kind = 11;
        this.first = target;
        this.second = event;
    }

    public TaskRunnable(ViewabilityReporter reporter, ViewGroup viewGroup) {
        this.kind = 12;
        this.first = reporter;
        this.second = viewGroup;
    }

    public TaskRunnable(InitStatusRelay relay, String status) {
        this.kind = 13;
        this.first = relay;
        this.second = status;
    }

    public TaskRunnable(MediationInitializer initializer, q0_2 result) {
        this.kind = 14;
        this.first = initializer;
        this.second = result;
    }

    public TaskRunnable(InitConfigCallback callback, String response) {
        this.kind = 15;
        this.first = callback;
        this.second = response;
    }

    public TaskRunnable(ListenerDispatcher dispatcher, AdEventPayload payload) {
        this.kind = 16;
        this.first = dispatcher;
        this.second = payload;
    }

    /**
     * The marker only tells this overload apart from the kind 16 one and is not stored.
     */
    public TaskRunnable(ListenerDispatcher dispatcher, AdEventPayload payload, OverloadMarker marker) {
        this.kind = 17;
        this.first = dispatcher;
        this.second = payload;
    }

    public TaskRunnable(InputStream inputStream, ParcelFileDescriptor parcelFileDescriptor) {
        this.kind = 18;
        this.first = inputStream;
        this.second = parcelFileDescriptor;
    }

    public TaskRunnable(SignalRelay relay, String signal) {
        this.kind = 19;
        this.first = relay;
        this.second = signal;
    }

    public TaskRunnable(QueryRelay relay, String query) {
        this.kind = 20;
        this.first = relay;
        this.second = query;
    }

    public TaskRunnable(t7 target, com.google.android.gms.internal.ads.a7 ad) {
        this.kind = 21;
        this.second = target;
        this.first = ad;
    }

    public TaskRunnable(MediaSourceGroup sourceGroup, MediaLoaderHolder loaderHolder) {
        this.kind = 22;
        this.second = sourceGroup;
        this.first = loaderHolder;
    }

    public TaskRunnable(AnalyticsDispatcher dispatcher, VideoFormat format) {
        this.kind = 23;
        this.second = dispatcher;
        this.first = format;
    }

    public TaskRunnable(AnalyticsDispatcher dispatcher, PlaybackCounters counters) {
        this.kind = 24;
        this.second = dispatcher;
        this.first = counters;
    }

    public TaskRunnable(com.google.android.gms.internal.ads.vh listener, Context context) {
        this.kind = 25;
        this.first = listener;
        this.second = context;
    }

    public TaskRunnable(CompletionRegistration registration, PendingTask task) {
        this.kind = 26;
        this.second = registration;
        this.first = task;
    }

    /**
     * Kind 27 has no case of its own and is handled by the default branch of run().
     */
    public TaskRunnable(TaskResult result, Callable<?> callable) {
        this.kind = 27;
        this.first = result;
        this.second = callable;
    }

    @Override
    public final void run() {
        int i = this.kind;
        // Used only by kind 4, to label the exception it reports.
        String reportTag = "LargeParcelTeleporter.pipeData.1";

        // Kinds 0 to 26 each have their own case, so only kind 27 reaches default.
        switch (i) {
            // Passes the stored result to the purchases listener reached through the client's
            // fields, with a null purchase list.
            case 0: {
                com.android.billingclient.api.b_2 billingClient = (com.android.billingclient.api.b_2) first;
                ((PurchasesListenerHolder) billingClient.d.f).listener.onPurchasesUpdated((BillingResult) second, null);
                return;
            }

            case 1: {
                Future future = (Future) first;
                Runnable runnable = (Runnable) second;

                // Acts only while the future is still pending: cancel(true) allows the running
                // task to be interrupted, and the optional fallback then runs on this thread. A
                // finished or already cancelled future leaves both untouched.
                if (!future.isDone() && !future.isCancelled()) {
                    future.cancel(true);
                    BillingLogger.warn("BillingClient", "Async task is taking too long, cancel it!");

                    if (runnable != null) {
                        runnable.run();
                    }
                }
                return;
            }

            // Unregisters the surface from the presenter's registry before destroying it, so the
            // registry no longer refers to it when it is destroyed.
            case 2:
                ((AdPresenter) ((AdapterHolder) first).delegate).viewRegistry.unregister((AdSurface) second);
                ((AdSurface) second).destroy();
                return;

            case 3:
                // The failure is converted before the remote call; a RemoteException from the
                // listener is logged and swallowed, so the task ends normally.
                try {
                    ((RemoteAdListener) ((AdapterHolder) second).delegate)
                            .onAdFailedToLoad(AdFailureConverter.convert((AdFailure) first));
                } catch (RemoteException e) {
                    AdLogger.logRemoteError("#007 Could not call remote method.", e);
                }
                return;

            case 5: {
                r0_2 playerListener = ((AdOverlay) first).playerListener;
                // With no player listener attached, the error message is dropped.
                if (playerListener != null) {
                    ((s0_2) playerListener).k("ExoPlayerAdapter error", (String) second);
                }
                return;
            }

            case 6:
                ((AdVideoView) first).dispatchEvent("onGcacheInfoEvent", (Map) second);
                return;

            case 7: {
                AdWebViewHost host = ((GmsgHandler) first).owner;
                // The URL string is parsed into a Uri before the client lookup; when the web view
                // has no client, the message is logged and dropped.
                Uri uri = Uri.parse((String) second);
                AdWebViewClient client = host.webView.getAdWebViewClient();
                if (client == null) {
                    AdLogger.logInfo("Unable to pass GMSG, no AdWebViewClient for AdWebView!");
                } else {
                    ((w0_2) client).U(uri);
                }
                return;
            }

            case 8: {
                i1_2 task = (i1_2) first;
                Runnable runnable = (Runnable) second;
                ((AdExecutor) AdExecutors.backgroundExecutor).execute(new TaskRunnable2(task, runnable));
                return;
            }

            case 9:
                ((v0_2) first).n("AFMA_updateActiveView", (JSONObject) second);
                return;

            case 10: {
                RemoteTaskClient client = (RemoteTaskClient) first;
                Runnable runnable = (Runnable) second;
                try {
                    // runs the task locally when the remote side does not take it
                    if (!client.service.submitTask(new ObjectWrapper<>(runnable))) {
                        runnable.run();
                    }
                } catch (RemoteException e) {
                    runnable.run();
                }
                return;
            }

            case 11:
                ((AdEventTarget) first).onEvent((AdEvent) second);
                return;

            case 12: {
                ViewabilityReporter reporter = (ViewabilityReporter) first;
                ViewGroup viewGroup = (ViewGroup) second;
                // Computed before the early return; a null container still allows tracking and
                // only passes false.
                boolean hasContainer = viewGroup != null;
                // Nothing is tracked while the ad state has no view.
                if (reporter.adState.getView() == null) {
                    return;
                }

                // Format types 1 and 2 are tracked under their own number as text, type 6 is
                // tracked twice as "2" then "1", and any other type tracks nothing. Example: type
                // 6 with a container gives track(id, "2", true) followed by track(id, "1", true).
                if (2 == reporter.adState.getFormatType() || 1 == reporter.adState.getFormatType()) {
                    reporter.tracker.track(reporter.settings.placementId,
                            String.valueOf(reporter.adState.getFormatType()), hasContainer);
                } else if (6 == reporter.adState.getFormatType()) {
                    reporter.tracker.track(reporter.settings.placementId, "2", hasContainer);
                    reporter.tracker.track(reporter.settings.placementId, "1", hasContainer);
                }
                return;
            }

            case 13:
                ((InitStatusRelay) first).listener.onInitStatus((String) second);
                return;

            case 14: {
                MediationInitializer initializer = (MediationInitializer) first;
                q0_2 result = (q0_2) second;
                // The initializer and result are re-wrapped as a TaskRunnable2 and run on the
                // initializer's own executor rather than on this thread.
                initializer.executor.execute(new TaskRunnable2(initializer, result));
                return;
            }

            case 15: {
                InitConfigCallback configCallback = (InitConfigCallback) first;
                String response = (String) second;
                // The callback's initializer field is cast to MediationInitializer; every adapter
                // below is started through it.
                MediationInitializer initializer = (MediationInitializer) configCallback.initializer;

                try {
                    ArrayList futures = new ArrayList();
                    // If the response is not JSON or lacks initializer_settings or config, a
                    // JSONException skips straight to the warning below before the loop starts.
                    JSONObject config = new JSONObject(response)
                            .getJSONObject("initializer_settings")
                            .getJSONObject("config");
                    // Each key of config names one adapter; every iteration starts one adapter
                    // without waiting for the previous one to finish.
                    Iterator keys = config.keys();

                    while (keys.hasNext()) {
                        String adapterName = (String) keys.next();
                        // A fresh lock and result holder for each adapter are given to both the
                        // completion listener and the init callback created below, tying the two
                        // to the same adapter run.
                        Object lock = new Object();
                        q0_2 initResult = new q0_2();

                        // The timeout length comes from the ADAPTER_INIT_TIMEOUT_SECONDS flag and
                        // is passed with TimeUnit.SECONDS and the initializer's scheduler; the
                        // returned PendingResult is what the completion listener and the final
                        // collection track.
                        PendingResult timeoutFuture = c8.i(
                                initResult,
                                ((Long) AdsClient.instance.flags.get(Flags.ADAPTER_INIT_TIMEOUT_SECONDS)).longValue(),
                                TimeUnit.SECONDS,
                                initializer.timeoutScheduler
                        );

                        initializer.initTracker.onAdapterInitStarted(adapterName);
                        x1_2 statusListener = initializer.statusListener;
                        statusListener.J0(new AdapterStatusEvent(adapterName, 2));

                        // Taken once and given to both the completion listener and the init
                        // callback, so both measure from the same instant.
                        long startTime = AdsGlobals.INSTANCE.clock.currentTimeMillis();
                        // The completion listener is registered to run on the initializer's
                        // executor.
                        timeoutFuture.addListener(
                                new InitCompletionListener(initializer, lock, initResult, adapterName, startTime),
                                initializer.executor
                        );
                        futures.add(timeoutFuture);

                        AdapterInitCallback callback = new AdapterInitCallback(initializer, lock, adapterName, startTime, initResult);
                        // optJSONObject yields null for a missing or non-object entry, which
                        // leaves formatSettings empty.
                        JSONObject adapterSettings = config.optJSONObject(adapterName);
                        ArrayList formatSettings = new ArrayList();

                        if (adapterSettings != null) {
                            // a malformed data array keeps the formats read before the error
                            try {
                                JSONArray dataArray = adapterSettings.getJSONArray("data");

                                // Each data entry becomes one AdFormatSettings: the format
                                // defaults to an empty string, and every key of its inner data
                                // object is copied into a Bundle as a string. Example:
                                // {"format":"banner","data":{"unit":7}} gives format "banner" and
                                // a Bundle holding unit="7".
                                for (int index = 0; index < dataArray.length(); index++) {
                                    JSONObject entry = dataArray.getJSONObject(index);
                                    String format = entry.optString("format", "");
                                    JSONObject entryData = entry.optJSONObject("data");
                                    Bundle bundle = new Bundle();

                                    if (entryData != null) {
                                        Iterator dataKeys = entryData.keys();
                                        while (dataKeys.hasNext()) {
                                            String key = (String) dataKeys.next();
                                            bundle.putString(key, entryData.optString(key, ""));
                                        }
                                    }

                                    formatSettings.add(new AdFormatSettings(format, bundle));
                                }
                            } catch (JSONException e) {
                            }
                        }

                        // The status is recorded before creation is attempted, so it is recorded
                        // whether or not creation succeeds.
                        initializer.updateAdapterStatus(adapterName, false, "", 0);
                        try {
                            // The adapter is created with an empty JSONObject, and its
                            // initialization runs on initExecutor rather than here; a creation
                            // failure is reported to the same callback, and a RemoteException from
                            // that report is only logged.
                            MediationAdapter adapter = initializer.adapterFactory.createAdapter(adapterName, new JSONObject());
                            initializer.initExecutor.execute(new AdapterInitTask(initializer, adapter, callback, formatSettings, adapterName));
                        } catch (AdapterCreationException e) {
                            try {
                                callback.onInitializationFailed("Failed to create Adapter.");
                            } catch (RemoteException e2) {
                                AdLogger.logError("", e2);
                            }
                        }
                    }

                    // After the loop, the collected futures (one per config key, none for an empty
                    // config) are passed on together with an InitStatusCallback and the
                    // initializer's executor.
                    d7 allFutures = d7.s(futures);
                    InitStatusCallback statusCallback = new InitStatusCallback(initializer);
                    Executor executor = initializer.executor;
                    new y7(allFutures, false, executor, statusCallback);

                } catch (JSONException e) {
                    AdLogger.logWarning("Malformed CLD response", e);
                }
                return;
            }

            case 16: {
                // Kinds 16 and 17 differ only in the type the dispatcher's target is cast to
                // before the payload is forwarded.
                AdEventPayload payload = (AdEventPayload) second;
                ((a5_2) ((ListenerDispatcher) first).target).d.J(payload);
                return;
            }

            case 17:
                ((m5) ((ListenerDispatcher) first).target).e.J((AdEventPayload) second);
                return;

            case 18: {
                InputStream inputStream = (InputStream) first;
                ParcelFileDescriptor parcelFileDescriptor = (ParcelFileDescriptor) second;

                // both streams are closed in every case; an IOException ends the copy silently
                try {
                    try {
                        // Closing this stream also closes the ParcelFileDescriptor, so the
                        // descriptor is released together with it.
                        OutputStream autoCloseOutputStream = new ParcelFileDescriptor.AutoCloseOutputStream(parcelFileDescriptor);
                        try {
                            StreamCopier.copy(inputStream, autoCloseOutputStream, false, 1024);
                        } catch (Throwable th) {
                            // On a failed copy, the output is closed here and any close error is
                            // attached as suppressed, so the copy error is the one rethrown.
                            try {
                                autoCloseOutputStream.close();
                            } catch (Throwable th2) {
                                SuppressedExceptions.INSTANCE.addSuppressed(th, th2);
                            }
                            throw th;
                        }
                        autoCloseOutputStream.close();
                    } catch (Throwable th) {
                        // The input is closed after the output on both paths, and its close error
                        // is likewise attached to the error being rethrown.
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Throwable th2) {
                                SuppressedExceptions.INSTANCE.addSuppressed(th, th2);
                            }
                        }
                        throw th;
                    }
                    inputStream.close();
                } catch (IOException e) {
                }
                return;
            }

            case 19:
                ((SignalRelay) first).receiver.onSignal((String) second);
                return;

            case 20:
                ((QueryRelay) first).consumer.onQuery((String) second);
                return;

            case 21:
                t7.y((t7) second, (com.google.android.gms.internal.ads.a7) first);
                return;

            case 22: {
                MediaLoaderHolder loaderHolder = (MediaLoaderHolder) first;
                MediaSourceGroup sourceGroup = (MediaSourceGroup) second;

                LoadTask loadTask = loaderHolder.loadTask;
                // Cancels any load in progress and clears the reference, so a later pass finds
                // null and does not cancel it again.
                if (loadTask != null) {
                    loadTask.cancelLoad();
                    loaderHolder.loadTask = null;
                }

                // Every source in the group is then released, visited by index position rather
                // than by key.
                int size = sourceGroup.sources.size();
                for (int index = 0; index < size; index++) {
                    sourceGroup.sources.valueAt(index).release();
                }
                return;
            }

            case 23: {
                AnalyticsDispatcher dispatcher = (AnalyticsDispatcher) second;
                VideoFormat format = (VideoFormat) first;

                // The dispatcher comes from the listener's reference and can be null.
                ExoPlayerEventListener eventListener = (ExoPlayerEventListener) ((PlaybackListener) dispatcher.listener);
                EventDispatcher eventDispatcher = eventListener.videoViewRef.get();

                boolean enabled = ((Boolean) AdsClient.instance.flags.get(Flags.VIDEO_METADATA_EVENTS)).booleanValue();
                // Nothing is sent when the VIDEO_METADATA_EVENTS flag is off, the reference is
                // empty or there is no format.
                if (!enabled || eventDispatcher == null || format == null) {
                    return;
                }

                HashMap hashMap = new HashMap();
                hashMap.put("frameRate", String.valueOf(format.frameRate));
                hashMap.put("bitRate", String.valueOf(format.bitrate));

                int width = format.width;
                int height = format.height;
                // The resolution is the width, "x" and the height; a 1920 by 1080 format yields
                // "1920x1080".
                StringBuilder sb = new StringBuilder(23);
                sb.append(width);
                sb.append("x");
                sb.append(height);
                hashMap.put("resolution", sb.toString());

                // MIME types and codecs go in unchanged, so null fields become null values in the
                // HashMap.
                hashMap.put("videoMime", format.containerMimeType);
                hashMap.put("videoSampleMime", format.sampleMimeType);
                hashMap.put("videoCodec", format.codecs);
                eventDispatcher.dispatchEvent("onMetadataEvent", hashMap);
                return;
            }

            case 24:
                // waits until no other thread holds the lock on the counters
                synchronized ((PlaybackCounters) first) {
                }
                return;

            case 25:
                ((com.google.android.gms.internal.ads.vh) first).b((Context) second);
                return;

            case 26: {
                CompletionRegistration registration = (CompletionRegistration) second;
                // The listener is read and called while holding registration.lock, so it cannot be
                // swapped under that lock during the call; a null listener means nothing is
                // delivered.
                synchronized (registration.lock) {
                    CompletionListener listener = registration.listener;
                    if (listener != null) {
                        listener.onComplete((PendingTask) first);
                    }
                }
                return;
            }

            // Listed after kind 26, but switch order has no effect on which case matches.
            case 4: {
                OutputStream outputStream = (OutputStream) first;
                byte[] bytes = (byte[]) second;
                DataOutputStream dataOutputStream = null;

                // Writes a length-prefixed frame: a four-byte big-endian length, then the bytes.
                // Example: a 3-byte array goes out as 00 00 00 03 followed by those three bytes.
                try {
                    dataOutputStream = new DataOutputStream(outputStream);
                    dataOutputStream.writeInt(bytes.length);
                    dataOutputStream.write(bytes);
                    // Returning here still runs the finally block, so the stream is closed on
                    // success as well.
                    return;

                } catch (IOException e) {
                    // Write failures are logged and reported under reportTag instead of being
                    // thrown.
                    AdLogger.logError("Error transporting the ad response", e);
                    m0_2 reporting = AdsGlobals.INSTANCE.exceptionReporter;
                    b0_2.d(reporting.e, reporting.f).c(e, reportTag);
                } finally {
                    // Closing the wrapper also closes the underlying stream, so the raw stream is
                    // closed directly only when the wrapper was never created; close errors are
                    // ignored either way.
                    if (dataOutputStream == null) {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException ignored) {
                            }
                        }
                    } else {
                        try {
                            dataOutputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                return;
            }

            // The callable's value becomes the result. An Exception is stored as it is, and any
            // other Throwable, such as an Error, is wrapped in a RuntimeException before being
            // stored.
            default:
                try {
                    ((TaskResult) first).setResult(((Callable) second).call());
                } catch (Exception e) {
                    ((TaskResult) first).setException(e);
                } catch (Throwable th) {
                    ((TaskResult) first).setException(new RuntimeException(th));
                }
                return;
        }
    }
}
