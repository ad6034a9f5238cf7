/*
 * One Callable type runs one of five tasks, picked by the constructor's mode, with first and
 * second holding that task's inputs to be cast back in call. Mode 0 sets WebSettings storage and
 * zoom options, mode 1 builds device info through a per-Context cache, and mode 2 assembles an
 * e0_2 from a bundle future and request params. Mode 3 starts a stream request once and waits for
 * its stream with a timeout, and mode 4 joins a JSON future and a configuration future into a
 * JsonAdResponse. Modes 2 to 4 block on futures, so call belongs off the main thread.
 */
package app.ads;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebSettings;

import java.io.InputStream;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

import ads.core.AdConfiguration;
import ads.core.AdExecutors;
import ads.core.AdFuture;
import ads.core.AdRequestParams;
import ads.core.AdsConfig;
import ads.core.DeviceInfo;
import ads.core.DeviceInfoBuilder;
import ads.core.DeviceInfoCache;
import ads.core.DeviceInfoEntry;
import ads.core.DeviceInfoFlags;
import ads.core.Flags;
import ads.core.JsonAdResponse;
import ads.core.StreamLoader;
import ads.core.StreamRequest;
import ads.globals.AdsGlobals;
import ads.runner.StreamResultListener;

public final class TaskCallable implements Callable {

    /**
     * 0 WebSettings, 1 device info, 2 request assembly, 3 stream, 4 response join. The mode 1
     * constructor stores the context in first and the cache in second, the reverse of its
     * parameter order.
     */
    public final int mode;

    public final Object first;
    public final Object second;

    public TaskCallable(DeviceInfoCache store, Context context) {
        mode = 1;
        second = store;
        first = context;
    }

    public TaskCallable(AdRequestParams params, AdFuture bundleFuture) {
        mode = 2;
        first = params;
        second = bundleFuture;
    }

    public TaskCallable(StreamLoader loader, com.google.android.gms.internal.ads.e0_2 adRequest) {
        mode = 3;
        first = loader;
        second = adRequest;
    }

    public TaskCallable(AdFuture first, AdFuture second) {
        mode = 4;
        this.first = first;
        this.second = second;
    }

    public TaskCallable(Context context, WebSettings webSettings) {
        mode = 0;
        first = context;
        second = webSettings;
    }

    @Override
    public final Object call() throws InterruptedException, ExecutionException, TimeoutException {

        switch (mode) {
            case 0:
                Context context = (Context) first;
                WebSettings webSettings = (WebSettings) second;
                // The app cache is set up only when a cache directory exists; database and DOM
                // storage are enabled in every case.
                if (context.getCacheDir() != null) {
                    webSettings.setAppCachePath(context.getCacheDir().getAbsolutePath());
                    webSettings.setAppCacheMaxSize(0);
                    webSettings.setAppCacheEnabled(true);
                }

                webSettings.setDatabasePath(context.getDatabasePath("com.google.android.gms.ads.db").getAbsolutePath());
                webSettings.setDatabaseEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setDisplayZoomControls(false);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setSupportZoom(true);
                webSettings.setAllowContentAccess(false);

                // Always true; the result only signals that configuration finished.
                return Boolean.valueOf(true);
            case 1:
                // Entries are keyed by Context in a WeakHashMap, so they go away once the context
                // is collected.
                DeviceInfoEntry entry = (DeviceInfoEntry) ((WeakHashMap) ((DeviceInfoCache) second).entries).get((Context) first);
                DeviceInfo info;

                // A cached entry is reused as the base only while it is younger than the refresh interval.
                if (entry == null || entry.timestamp + DeviceInfoFlags.refreshInterval.get().longValue() < AdsGlobals.instance.clock.currentTimeMillis()) {
                    // Example: with a 60,000 ms interval and an entry stamped 1,000, a call at
                    // 70,000 finds 61,000 < 70,000 and builds from scratch, while a call at 50,000
                    // seeds the builder with the cached info. Either way a new entry replaces the
                    // old one.
                    info = new DeviceInfoBuilder((Context) this.first).build();
                } else {
                    info = new DeviceInfoBuilder((Context) this.first, entry.info).build();
                }

                ((WeakHashMap) ((DeviceInfoCache) second).entries).put((Context) first, new DeviceInfoEntry(info));

                return info;
            case 2:
                AdRequestParams params = (AdRequestParams) first;
                Future future = (AdFuture) second;

                // future.get blocks until the bundle is ready, and a failure there surfaces as an
                // ExecutionException from call.
                return new com.google.android.gms.internal.ads.e0_2((Bundle) future.get(), params.versionInfo, params.applicationInfo, params.packageName, params.permissions, params.packageInfo, params.signalsProvider.get().get(), params.sessionId, null, null);
            case 3:
                StreamLoader loader = (StreamLoader) first;
                StreamRequest streamRequest = loader.request;
                com.google.android.gms.internal.ads.e0_2 adRequest = (com.google.android.gms.internal.ads.e0_2) second;
                com.google.android.gms.internal.ads.q0_2<InputStream> result;

                // Under the request's lock, only the first caller marks it started, stores the ad
                // request, connects the client and attaches a result listener on the background
                // executor. Later callers just take the same result, so repeated calls share one
                // connection.
                synchronized (streamRequest.lock) {
                    if (!streamRequest.started) {
                        streamRequest.started = true;
                        streamRequest.adRequest = adRequest;
                        streamRequest.client.connect();
                        com.google.android.gms.internal.ads.q0_2 pending = streamRequest.result;
                        pending.d.addListener(new StreamResultListener(streamRequest), AdExecutors.background);
                    }
                    result = streamRequest.result;
                }

                // Waits at most the configured number of seconds, for example 10 for a flag value
                // of 10, and throws TimeoutException once that time is up.
                return (InputStream) result.get((long) ((Integer) AdsConfig.instance.flags.get(Flags.streamTimeoutSeconds)).intValue(), TimeUnit.SECONDS);
            default:
                Future future2 = (AdFuture) this.first;
                Future future3 = (AdFuture) this.second;

                // Waits for the JSON first and then the configuration; a failure in either
                // propagates from call.
                return new JsonAdResponse((JSONObject) future2.get(), (AdConfiguration) future3.get());
        }
    }
}
