/*
 * Dispatcher2 is one class whose behaviour changes with the integer kind that each constructor
 * sets. Each constructor stores two collaborators in first and second, and every interface method
 * casts those two fields to the types its kind expects. Many small callbacks, builders and helpers
 * therefore share one type. Call only the methods that match the constructor used, because a
 * mismatched call fails with a ClassCastException when it casts first or second. The kind-4
 * instance also probes the device CPU architecture by reading the ELF header of a bundled native
 * library and falls back to reported ABI strings.
 */
package ads.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ads.runner.ClientHolder;
import ads.runner.CompletionRunnable;
import ads.runner.NotifyRunnable;
import ads.runner.TaskRunnable2;
import app.ads.AdLog;
import services.AdsGlobals;
import storage.StringSink;
import tasks.ConstructorMarker;

/**
 * Several interface methods switch on kind and let every unlisted kind fall through to one default
 * branch. For example, onSuccess treats any kind other than 20, 19, 15, 3, 2 and 1 as kind 26, and
 * showAd treats any kind but 18 as kind 23.
 */
@Deprecated
public class Dispatcher2<T> implements com.google.android.gms.internal.ads.d8, AsyncCallback, SuccessListener, com.google.android.gms.ads.mediation.b_2, AdEventListener, ByteSourceFactory,
        CacheDirSupplier, ValueConsumer, ServiceCall, ValueFunction, ValueSupplier {

    /**
     * The first payload, whose type depends on kind. It is null only for kind 14 until
     * getCacheDirectory fills it.
     */
    public Object first;

    /**
     * The second payload. For kind 4 it holds the a6 logger, and every diagnostic report is
     * skipped when it is null.
     */
    public Object second;

    /**
     * The tag that picks the branch in the switching methods. The Context-and-int constructor
     * copies the caller's int here unchanged.
     */
    public int kind;

    /**
     * Kind 0: first holds a fresh q0_2 and second holds a counter that starts at zero. A
     * StatusCallback bound to this instance is registered on that q0_2 and runs on the background
     * executor.
     */
    public Dispatcher2() {
        kind = 0;
        first = new com.google.android.gms.internal.ads.q0_2();
        second = new AtomicInteger(0);
        com.google.android.gms.internal.ads.q0_2 future = (com.google.android.gms.internal.ads.q0_2) first;
        StatusCallback listener = new StatusCallback(this);
        TaskExecutor executor = AdExecutors.background;
        future.addListener(new TaskRunnable2(future, listener), executor);
    }

    /**
     * Kind 29 builder. A count of zero stores the immutable Collections.emptyList, so a later
     * enqueue or enqueueAll on that side throws UnsupportedOperationException. For example,
     * Dispatcher2(0, 2) lets enqueueAll work but makes enqueue throw.
     */
    public Dispatcher2(int n, int c) {
        kind = 29;
        first = n == 0 ? Collections.emptyList()
            : new ArrayList<>(n);
        second = c == 0 ? Collections.emptyList()
            : new ArrayList<>(c);
    }

    /**
     * The marker argument is ignored; this constructor only delegates to the two-count form.
     */
    public Dispatcher2(int n, int c, BuilderMarker marker) {
        this(n, c);
    }

    /**
     * Kind 6, used by onResult. The engine goes in first and the fetch state in second, the
     * reverse of the parameter order.
     */
    public Dispatcher2(com.google.android.gms.internal.ads.r_2 fetchState, JsEngine engine) {
        kind = 6;
        second = fetchState;
        first = engine;
    }

    public Dispatcher2(MediationAdapterWrapper a, MediationListener b) {
        kind = 7;
        second = a;
        first = b;
    }

    public Dispatcher2(MediationLoadCallback s, MediationListener u) {
        kind = 8;
        first = s;
        second = u;
    }

    public Dispatcher2(SuccessListener l, FailureListener f) {
        kind = 1;
        first = l;
        second = f;
    }

    public Dispatcher2(String t, MessageHandler c) {
        kind = 19;
        first = t;
        second = c;
    }

    public Dispatcher2(String t, Bundle b) {
        kind = 11;
        first = t;
        second = b;
    }

    public Dispatcher2(String t, String u) {
        kind = 16;
        first = t;
        second = u;
    }

    public Dispatcher2(Context context, com.google.android.gms.internal.ads.a6 gmsLogger) {
        kind = 4;
        first = context;
        second = gmsLogger;
    }

    /**
     * The only type value that skips building is 14. With 14, the Context is kept in second and
     * first stays null, so getCacheDirectory can fill it later. Any other value builds two u_2
     * objects from separate engineFactory calls, each given a function name and Converters.json in
     * both converter slots.
     */
    public Dispatcher2(Context ctx, int type) {
        kind = type;
        if (type != 14) {
            com.google.android.gms.internal.ads.t_2 s = AdsGlobals.instance.engineFactory.create(ctx, VersionInfoHolder.current());
            JsonConverter callback = Converters.json;
            first = new com.google.android.gms.internal.ads.u_2<>(s.a, "google.afma.request.getAdDictionary", callback,
                callback);
            com.google.android.gms.internal.ads.t_2 serial = AdsGlobals.instance.engineFactory.create(ctx, VersionInfoHolder.current());
            second = new com.google.android.gms.internal.ads.u_2<>(serial.a, "google.afma.sdkConstants.getSdkConstants", callback,
                callback);
            return;
        }
        second = ctx;
        first = null;
    }

    public Dispatcher2(JSONObject j, JsonHandler p) {
        kind = 17;
        first = j;
        second = p;
    }

    public Dispatcher2(com.google.android.gms.internal.ads.p4_2 p, AdLoadCallback callback) {
        kind = 3;
        second = p;
        first = callback;
    }

    public Dispatcher2(com.google.android.gms.internal.ads.v0_2 v0_2, String s) {
        kind = 9;
        first = v0_2;
        second = s;
    }

    public Dispatcher2(com.google.android.gms.internal.ads.j1_2 j, String s) {
        kind = 2;
        second = j;
        first = s;
    }

    public Dispatcher2(SequentialRunner runner, com.google.android.gms.internal.ads.d8 d8) {
        kind = 15;
        second = runner;
        first = d8;
    }

    /**
     * This delegates with an empty action string, which dispatchError later sends as the "action"
     * value.
     */
    public Dispatcher2(com.google.android.gms.internal.ads.v0_2 v0_2) {
        this(v0_2, "");
        kind = 9;
    }

    public Dispatcher2(NativeJsBridge t, Map u) {
        kind = 18;
        first = t;
        second = u;
    }

    public Dispatcher2(LoadingTracker v, com.google.android.gms.internal.ads.v0_2 t) {
        kind = 23;
        first = v;
        second = t;
    }

    /**
     * Kind 21 collects event parameters in a ConcurrentHashMap, which rejects null keys and values
     * with a NullPointerException.
     */
    public Dispatcher2(EventReporter a) {
        kind = 21;
        second = a;
        first = new ConcurrentHashMap();
    }

    public Dispatcher2(EventDatabase t, String u) {
        kind = 22;
        first = t;
        second = u;
    }

    public Dispatcher2(AdListenerWrapper t, com.google.android.gms.internal.ads.h_2 u) {
        kind = 24;
        first = t;
        second = u;
    }

    public Dispatcher2(AdInfo e, ResponseInfo q) {
        kind = 20;
        first = e;
        second = q;
    }

    /**
     * Kind 25: second is the pipeline and first is the tag object that submitCallable and
     * submitFuture pass into each PipelineTask.
     */
    public Dispatcher2(TaskPipeline a, Object b, ConstructorMarker marker) {
        super();
        this.kind = 25;
        this.second = a;
        this.first = b;
    }

    public Dispatcher2(PipelineTask c, TaskInfo info) {
        kind = 26;
        second = c;
        first = info;
    }

    public Dispatcher2(ByteSourceFactory t, byte[] u) {
        kind = 13;
        first = t;
        second = u;
    }

    public Dispatcher2(CachedSourceFactory t, ByteSourceFactory u) {
        kind = 12;
        first = t;
        second = u;
    }

    /**
     * Kind 12 wraps a new source from the inner factory in a CachedSource configured from the
     * CachedSourceFactory. Every other kind, meant to be 13, builds a PrefixedSource from an
     * ArraySource over the stored bytes, their length and a fresh inner source. A new inner source
     * is created on each call.
     */
    @Override
    public ByteSource createSource() {
        switch (kind) {
            case 12: {
                CachedSourceFactory factory = (CachedSourceFactory) first;
                ByteSourceFactory a = (ByteSourceFactory) second;
                ByteSource b = a.createSource();
                CacheEventListener observer = new CacheEventListener(factory);
                CachedSource source = new CachedSource(factory.context, b, factory.bufferSize, factory.readTimeout, factory, observer);
                return source;
            }
        }
        ByteSourceFactory a = (ByteSourceFactory) first;
        byte[] data = (byte[]) second;
        ByteSource b = a.createSource();
        ArraySource work = new ArraySource(data);
        // The prefix length is the full array length, so a 4-byte array passes 4.
        PrefixedSource c = new PrefixedSource(work, data.length, b);
        return c;
    }

    /**
     * The first call builds the "volley" folder under the app cache directory and stores it in
     * first. Later calls return that same File without touching the Context again.
     */
    @Override
    public File getCacheDirectory() {
        if (first == null) {
            Context context = (Context) second;
            File cacheDir = context.getCacheDir();
            first = new File(cacheDir, "volley");
        }
        File result = (File) first;
        return result;
    }

    /**
     * Kind 16 writes its stored key and value pair into the StringSink it is handed.
     */
    @Override
    public void accept(Object o) {
        String key = (String) first;
        String value = (String) second;
        ((StringSink) o).put(key, value);
    }

    /**
     * The callable is submitted to the given executor right away, and its future becomes the
     * PipelineTask's result. The dependency list stays empty.
     */
    public <O> PipelineTask<O> submitCallable(Callable<O> c, TaskExecutor e) {
        return new PipelineTask((TaskPipeline) second, first, TaskPipeline.immediateFuture, Collections.emptyList(),
            e.submit(c));
    }

    public <O> PipelineTask<O> submitFuture(AsyncResult<O> f) {
        return new PipelineTask((TaskPipeline) second, first, TaskPipeline.immediateFuture, Collections.emptyList(), f);
    }

    /**
     * The stored Flag reads its value from the e member of the a_2 held in first.
     */
    @Override
    public Object get() {
        com.google.android.gms.internal.ads.a_2 own = (com.google.android.gms.internal.ads.a_2) first;
        return ((Flag) second).read(own.e);
    }

    /**
     * The two listeners are wrapped in a kind-1 Dispatcher2. Unlike the kind-0 constructor, which
     * listens on the q0_2 itself, this registers on its d member.
     */
    @Deprecated
    public void attachListener(SuccessListener<T> pdt, FailureListener executor) {
        com.google.android.gms.internal.ads.q0_2 future = (com.google.android.gms.internal.ads.q0_2) first;
        Dispatcher2 sdt = new Dispatcher2<>(pdt, executor);
        TaskExecutor pool = AdExecutors.background;
        future.d.addListener(new TaskRunnable2(future, sdt), pool);
    }

    /**
     * The ValueProvider is appended in call order and this instance is returned for chaining. It
     * throws when the builder was made with a zero count for single providers.
     */
    public Dispatcher2 enqueue(ValueProvider<? extends T> i) {
        ((List<ValueProvider<? extends T>>) first).add(i);
        return this;
    }

    public Dispatcher2 enqueueAll(ValueProvider<? extends Collection<? extends T>> _file) {
        ((List<ValueProvider<? extends Collection<? extends T>>>) second).add(_file);
        return this;
    }

    /**
     * combine hands the two accumulated lists to MultibindingSet with a null third argument.
     */
    public MultibindingSet<T> combine() {
        return new MultibindingSet<>((List<ValueProvider<? extends T>>) first,
            (List<ValueProvider<? extends Collection<? extends T>>>) second, null);
    }

    /**
     * putAll overwrites any key already set by putParam or putSignal with the reporter's common
     * value. A null value among the common parameters makes the ConcurrentHashMap throw a
     * NullPointerException.
     */
    public Dispatcher2 mergeConfig() {
        ((Map) first).putAll(((EventReporter) second).commonParams);
        return this;
    }

    /**
     * A NotifyRunnable holding this instance runs on the reporter's executor. The parameter map is
     * concurrent, so that thread can read what was put here.
     */
    public void dispatchAsync() {
        ((EventReporter) second).executor.execute(new NotifyRunnable(this));
    }

    /**
     * Both arguments must be non-null, since the map is a ConcurrentHashMap.
     */
    public Dispatcher2 putParam(String s, String p) {
        ((Map) first).put(s, p);
        return this;
    }

    /**
     * The query id goes under "gqi". A null queryId throws a NullPointerException for the same
     * reason.
     */
    public Dispatcher2 putSignal(ResponseInfo q) {
        ((Map) first).put("gqi", q.queryId);
        return this;
    }

    /**
     * Under the fetch state's lock on a, this resets h to 0 and installs this engine as g. The
     * previous engine is marked destroyable only when it is non-null and a different object, so
     * reinstalling the same engine leaves it alive.
     */
    @Override
    public void onResult(Object o) {
        synchronized (((com.google.android.gms.internal.ads.r_2) second).a) {
            com.google.android.gms.internal.ads.r_2 state = (com.google.android.gms.internal.ads.r_2) second;
            state.h = 0;
            if (state.g != null &&
                (JsEngine) first != ((com.google.android.gms.internal.ads.r_2) second).g) {
                AdLog.debug("New JS engine is loaded, marking previous one as destroyable.");
                ((com.google.android.gms.internal.ads.r_2) second).g.markDestroyable();
            }
            ((com.google.android.gms.internal.ads.r_2) second).g = (JsEngine) first;
        }
    }

    @Override
    public void onSuccess(Object v) {
        switch (kind) {
            case 20: {
                com.google.android.gms.internal.ads.v0_2 t = (com.google.android.gms.internal.ads.v0_2) v;
                AdInfo u = (AdInfo) first;
                ResponseInfo s = (ResponseInfo) second;
                t.M(u, s);
                return;
            } case 19: {
                com.google.android.gms.internal.ads.v0_2 t = (com.google.android.gms.internal.ads.v0_2) v;
                String s = (String) first;
                MessageHandler u = (MessageHandler) second;
                t.r(s, u);
                return;
            } case 15: {
                // Kind 15 runs a batch of tasks on the runner's executor.
                TaskBatch batch = (TaskBatch) v;
                SequentialRunner runner = (SequentialRunner) second;
                List list = batch.tasks;
                com.google.android.gms.internal.ads.d8 u = (com.google.android.gms.internal.ads.d8) first;
                // A null or empty task list skips the chaining and runs CompletionRunnable
                // straight away.
                if (list != null && !list.isEmpty()) {
                    AsyncResult current = com.google.android.gms.internal.ads.c8.k(null);
                    Iterator lists = list.iterator();
                    // Each task adds two stages to the chain, both on runner.executor: an
                    // ErrorRecovery stage for any Throwable, then a NextTaskFunction stage for
                    // that task. With tasks A and B the chain is start, recovery, A, recovery, B.
                    while (lists.hasNext()) {
                        AsyncResult list2 = (AsyncResult) lists.next();
                        Class clazz = Throwable.class;
                        AsyncResult error = com.google.android.gms.internal.ads.c8.o(current, clazz,
                            new ErrorRecovery(u), runner.executor);
                        current = com.google.android.gms.internal.ads.c8.n(error,
                            new NextTaskFunction(runner, u, list2), runner.executor);
                    }
                    // The ClientHolder listener runs only once, on the final link of the chain.
                    ClientHolder holder = new ClientHolder(runner, u);
                    Executor click = runner.executor;
                    current.addListener(new TaskRunnable2(current, holder), click);
                    return;
                }
                Executor executor = runner.executor;
                executor.execute(new CompletionRunnable(u));
                return;
            } case 3: {
                NativeAdResult result = (NativeAdResult) v;
                try {
                    // The extended callback is used only when the flag is on and the version field
                    // g.f of the p4_2 in second is at least the minimum flag value. For example,
                    // with a minimum of 3 and a version of 2, the plain onAdLoaded path runs.
                    Flag<Boolean> enabled = Flags.extendedCallbackEnabled;
                    if (AdsRegistry.instance.flagValues.get(enabled).booleanValue()) {
                        int version = ((com.google.android.gms.internal.ads.p4_2) second).g.f;
                        Flag<Integer> minVersion = Flags.extendedCallbackMinVersion;
                        if (version >= AdsRegistry.instance.flagValues.get(minVersion).intValue()) {
                            // A null result still notifies the callback, with every argument null.
                            if (result == null) {
                                ((AdLoadCallback) first).onAdLoadedWithInfo(null, null, null);
                                return;
                            }
                            AdLoadCallback below = (AdLoadCallback) first;
                            below.onAdLoadedWithInfo(result.adJson, result.extras, result.responseInfo);
                            return;
                        }
                    }
                    if (result == null) {
                        ((AdLoadCallback) first).onAdLoaded(null, null);
                        return;
                    }
                    ((AdLoadCallback) first).onAdLoaded(result.adJson, result.extras);
                } catch (RemoteException e) {
                    // A RemoteException from the callback is logged with an empty message and not
                    // rethrown.
                    AdLog.error("", e);
                }
                return;
            } case 2: {
                // Kind 2 pings a tracking URL built from the j1_2 parts, the stored string in
                // first and the successful value. The failure path in w builds the same URL with
                // null in place of the value.
                String value = (String) v;
                com.google.android.gms.internal.ads.j1_2 grey = (com.google.android.gms.internal.ads.j1_2) second;
                UrlPinger d = grey.j;
                TrackingUrlBuilder f = grey.i;
                RequestContext g = grey.g;
                AdInfo h = grey.h;
                d.ping(f.build(g, h, false, (String) first, value, h.urls));
                return;
            } case 1: {
                SuccessListener m = (SuccessListener) first;
                m.onResult(v);
                return;
            }
        }
        // Kind 26 reports its TaskInfo as succeeded to the listener of the pipeline owned by the
        // task.
        PipelineTask task = (PipelineTask) second;
        task.pipeline.listener.onTaskSucceeded((TaskInfo) first);
    }

    @Override
    public void onFailure(String v) {
        switch (kind) {
            case 7: {
                try {
                    String canonicalName = ((MediationAdapterWrapper) second).adapter.getClass().getCanonicalName();
                    // The capacity counts the 31 characters of the fixed text. String.valueOf
                    // turns a null name or message into "null", so a name "a.B" and message "x"
                    // give 3 + 31 + 1 = 35.
                    int capacity = String.valueOf(canonicalName).length() + 31 + String.valueOf(v).length();
                    // The class name is appended with no separator before the fixed text.
                    AdLog.warn(new StringBuilder(capacity).append(canonicalName)
                        .append("failed to loaded mediation ad: ").append(v).toString());
                    MediationListener stack = (MediationListener) first;
                    // The message overload is called first and the code-only overload second, both
                    // with code 0.
                    stack.onAdFailedToLoadWithMessage(0, v);
                    stack.onAdFailedToLoad(0);
                    return;
                } catch (RemoteException e) {
                    AdLog.error("", e);
                    return;
                }
            }
        }
        // Every kind other than 7 is treated as kind 8.
        try {
            MediationLoadCallback j = (MediationLoadCallback) first;
            j.onLoadFailed(v);
        } catch (RemoteException e) {
            AdLog.error("", e);
        }
    }

    @Override
    public void w(Throwable t) {
        switch (kind) {
            // Kinds 19 and 20 ignore failures.
            case 19: {
                return;
            } case 20: {
                return;
            } case 3: {
                try {
                    AdLoadCallback price = (AdLoadCallback) first;
                    String msg = "Internal error. ";
                    // String.valueOf turns a null message into "null", giving "Internal error.
                    // null". An empty message leaves just the prefix with its trailing space.
                    String message = t.getMessage();
                    String concat = String.valueOf(message);
                    if (concat.length() != 0) {
                        msg = msg.concat(concat);
                    } else {
                        msg = new String(msg);
                    }
                    price.onError(msg);
                    return;
                } catch (RemoteException e) {
                    AdLog.error("", e);
                    return;
                }
            } case 15: {
                // Kind 15 forwards the failure first and only then completes the runner.
                com.google.android.gms.internal.ads.d8 d8 = (com.google.android.gms.internal.ads.d8) first;
                d8.w(t);
                SequentialRunner.complete((SequentialRunner) second);
                return;
            } case 2: {
                com.google.android.gms.internal.ads.j1_2 j1 = (com.google.android.gms.internal.ads.j1_2) second;
                UrlPinger j2 = j1.j;
                TrackingUrlBuilder builder = j1.i;
                RequestContext context = j1.g;
                AdInfo info = j1.h;
                j2.ping(builder.build(context, info, false, (String) first,
                    null, j1.h.urls));
                return;
            } case 1: {
                // The Throwable is not passed on; the failure listener only runs.
                FailureListener m = (FailureListener) second;
                m.run();
                return;
            }
        }
        // Kind 26 reports the failure and its cause for the stored TaskInfo.
        PipelineTask task = (PipelineTask) second;
        task.pipeline.listener.onTaskFailed((TaskInfo) first, t);
    }

    /**
     * Kind 24 delivers the stored h_2 event to the wrapped listener.
     */
    @Override
    public void run() {
        AdListenerWrapper wrapper = (AdListenerWrapper) first;
        com.google.android.gms.internal.ads.h_2 event = (com.google.android.gms.internal.ads.h_2) second;
        wrapper.listener.onEvent(event);
    }

    /**
     * Kind 22 calls the static EventDatabase.remove with the given database and the name in
     * second, then returns null.
     */
    @Override
    public Object apply(Object o) {
        String name = (String) second;
        EventDatabase.remove((SQLiteDatabase) o, name);
        return null;
    }

    /**
     * Kind 11 logs the stored name and Bundle with origin "am".
     */
    @Override
    public void execute(MeasurementService service) {
        service.logEvent("am", (String) first, (Bundle) second);
    }

    @Deprecated
    public int getStatus() {
        // This reads the kind-0 counter, which starts at 0.
        return ((AtomicInteger) second).get();
    }

    @Deprecated
    public void reject() {
        ((com.google.android.gms.internal.ads.q0_2) first).b(new Exception());
    }

    /**
     * Only the four concrete architectures count as supported; UNKNOWN, UNSUPPORTED and any other
     * constant return false.
     */
    public static boolean isSupportedArch(com.google.android.gms.internal.ads.df f) {
        switch (f) {
            default:
                return false;
            case X86:
            case X86_64:
            case ARM64:
            case ARM7:
                return true;
        }
    }

    /**
     * The ELF probe is tried first, and the ABI string is consulted only when it returns UNKNOWN.
     * An UNSUPPORTED probe result is final. For example, with no lib folder and an ABI of
     * "arm64-v8a", the result is ARM64. When a logger is present, the chosen name is reported
     * under 5018.
     */
    public com.google.android.gms.internal.ads.df resolveArch() {
        com.google.android.gms.internal.ads.df u = com.google.android.gms.internal.ads.df.UNSUPPORTED;
        com.google.android.gms.internal.ads.df detected = this.detectArchitecture();
        if (detected == com.google.android.gms.internal.ads.df.UNKNOWN) {
            String s = this.detectAbi();
            // Both an empty ABI and an unrecognised one stay UNSUPPORTED. The empty case is logged
            // with the text "Empty dev arch" and the unrecognised case with the ABI itself.
            if (TextUtils.isEmpty(s)) {
                s = "Empty dev arch";
                this.logDiagnostics(null, s);
            } else if (s.equalsIgnoreCase("i686") || s.equalsIgnoreCase("x86")) {
                u = com.google.android.gms.internal.ads.df.X86;
            } else if (s.equalsIgnoreCase("x86_64")) {
                u = com.google.android.gms.internal.ads.df.X86_64;
            } else if (s.equalsIgnoreCase("arm64-v8a")) {
                u = com.google.android.gms.internal.ads.df.ARM64;
            } else if (s.equalsIgnoreCase("armeabi-v7a") || s.equalsIgnoreCase("armv71")) {
                u = com.google.android.gms.internal.ads.df.ARM7;
            } else {
                this.logDiagnostics(null, s);
            }
        } else {
            u = detected;
        }
        if (this.second != null) {
            ((com.google.android.gms.internal.ads.a6) this.second).e(5018, u.name());
        }
        return u;
    }

    /**
     * There are two outcomes. UNKNOWN means there was nothing to inspect: no lib folder, or no .so
     * files in it. UNSUPPORTED means a file was read but could not be matched, or reading it
     * failed.
     */
    public com.google.android.gms.internal.ads.df detectArchitecture() {
        com.google.android.gms.internal.ads.df u = com.google.android.gms.internal.ads.df.UNKNOWN;
        com.google.android.gms.internal.ads.df t = com.google.android.gms.internal.ads.df.UNSUPPORTED;
        String dataDir = ((Context) (this.first)).getApplicationInfo().dataDir;
        File file = new File(dataDir);
        File m = new File(file, "lib");
        if (!m.exists()) {
            if (this.second != null) {
                ((com.google.android.gms.internal.ads.a6) this.second).e(5017, "No lib/");
            }
            return u;
        }
        // Flag 2 is Pattern.CASE_INSENSITIVE, so names ending in ".SO" also match.
        File[] libraries = m.listFiles(new com.google.android.gms.internal.ads.m7(Pattern.compile(".*\\.so$", 2)));
        if (libraries == null || libraries.length == 0) {
            if (this.second != null) {
                ((com.google.android.gms.internal.ads.a6) this.second).e(5017, "No .so");
            }
            return u;
        }
        // Only the first matched file is inspected, and File.listFiles guarantees no order.
        try (FileInputStream stream = new FileInputStream(libraries[0])) {
            byte[] header = new byte[20];
            // A single read that returns fewer than 20 header bytes gives UNSUPPORTED.
            if (stream.read(header) != 20) {
                return t;
            }
            byte[] machine = {0, 0};
            // Big-endian ELF files are not decoded
            if (header[5] == 2) {
                logDiagnostics(header, null);
                return t;
            }
            // e_machine sits little-endian at offsets 18 and 19 of the ELF header
            machine[0] = header[19];
            // Swapping the two bytes lets ByteBuffer's big-endian getShort yield the value. For
            // example, byte 18 of 0xB7 and byte 19 of 0x00 give {0x00, 0xB7}, which is 183 and
            // maps to ARM64.
            machine[1] = header[18];
            short type = ByteBuffer.wrap(machine).getShort();
            if (type == 3) {
                return com.google.android.gms.internal.ads.df.X86;
            }
            if (type == 40) {
                return com.google.android.gms.internal.ads.df.ARM7;
            }
            if (type == 62) {
                return com.google.android.gms.internal.ads.df.X86_64;
            }
            if (type == 183) {
                return com.google.android.gms.internal.ads.df.ARM64;
            }
            // An unmatched machine value is logged with the raw header bytes before returning
            // UNSUPPORTED.
            logDiagnostics(header, null);
            return t;
        } catch (IOException iOException) {
            // An IOException is logged and also yields UNSUPPORTED.
            logDiagnostics(null, iOException.toString());
        }
        return t;
    }

    /**
     * os.arch is trusted only when it is one of the two names in the set. Next comes the first
     * entry of Build.SUPPORTED_ABIS, read by reflection, and then CPU_ABI, with CPU_ABI2 last when
     * CPU_ABI is null.
     */
    public String detectAbi() {
        HashSet healthCheck = new HashSet<>(Arrays.asList(new String[]{"i686", "armv71"}));
        String archUID = System.getProperty("os.arch");
        if (!TextUtils.isEmpty(archUID) && healthCheck.contains(archUID)) {
            return archUID;
        }
        try {
            String[] versions = (String[]) Build.class.getField("SUPPORTED_ABIS").get(null);
            // An empty SUPPORTED_ABIS array falls through to CPU_ABI.
            if (versions != null && versions.length > 0) {
                return versions[0];
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // A reflection failure is reported under 2024 when a logger is present, and lookup
            // continues with CPU_ABI.
            if (this.second != null) {
                ((com.google.android.gms.internal.ads.a6) this.second).b(2024, 0L, e);
            }
        }
        String abi = Build.CPU_ABI;
        if (abi != null) {
            return abi;
        }
        return Build.CPU_ABI2;
    }

    /**
     * This does nothing without a logger. Otherwise it reports semicolon-separated "key:value;"
     * pairs under 4007, for example "os.arch:aarch64;CPU_ABI:...;". The ELF and dbg entries are
     * added only when their arguments are non-null, and the ELF bytes print as signed numbers.
     */
    public void logDiagnostics(final byte[] bArray, String msg) {
        if (this.second == null) {
            return;
        }
        StringBuilder list = new StringBuilder();
        list.append("os.arch:");
        list.append(System.getProperty("os.arch"));
        list.append(";");
        try {
            String[] abis = (String[]) Build.class.getField("SUPPORTED_ABIS").get(null);
            if (abis != null) {
                list.append("supported_abis:");
                list.append(Arrays.toString(abis));
                list.append(";");
            }
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
        }
        list.append("CPU_ABI:");
        list.append(Build.CPU_ABI);
        list.append(";");
        list.append("CPU_ABI2:");
        list.append(Build.CPU_ABI2);
        list.append(";");
        if (bArray != null) {
            list.append("ELF:");
            list.append(Arrays.toString(bArray));
            list.append(";");
        }
        if (msg != null) {
            list.append("dbg:");
            list.append(msg);
            list.append(";");
        }
        ((com.google.android.gms.internal.ads.a6) this.second).e(4007, list.toString());
    }

    @Override
    public void showAd(boolean bl) {
        switch (this.kind) {
            // Kind 18 answers the request map with an "htmlLoaded" message carrying the same id.
            // An id that is not a String throws a ClassCastException at the cast.
            case 18: {
                NativeJsBridge bridge = (NativeJsBridge) first;
                Map request = (Map) second;
                HashMap map = new HashMap<>();
                map.put("messageType", "htmlLoaded");
                map.put("id", (String) request.get("id"));
                bridge.messenger.send("sendMessageToNativeJs", map);
                return;
            }
            default: {
                // Every other kind is treated as kind 23. The tracker is marked loaded before the
                // view calls run.
                LoadingTracker tracker = (LoadingTracker) first;
                com.google.android.gms.internal.ads.v0_2 view = (com.google.android.gms.internal.ads.v0_2) second;
                tracker.markLoaded();
                view.w0();
                ((com.google.android.gms.internal.ads.w0_2) view.Z()).H();
                return;
            }
        }
    }

    /**
     * The four integers are sent as an "onSizeChanged" JSON event through A on the v0_2 in first.
     * A JSONException is logged and the event is dropped.
     */
    public void dispatchSizeChange(int x, int y, int width, int height) {
        try {
            JSONObject object = new JSONObject().put("x", x).put("y", y).put("width", width).put("height", height);
            ((com.google.android.gms.internal.ads.v0_2) this.first).A("onSizeChanged", object);
        } catch (JSONException e) {
            AdLog.error("Error occurred while dispatching size change.", e);
        }
    }

    public void dispatchScreenInfo(int width, int height, int maxSizeWidth, int maxSizeHeight, float density, int rotation) {
        try {
            // JSONObject rejects a NaN or infinite density with a JSONException, so the event is
            // logged as an error and not sent.
            JSONObject object = new JSONObject().put("width", width).put("height", height).put("maxSizeWidth", maxSizeWidth)
                .put("maxSizeHeight", maxSizeHeight).put("density", density).put("rotation", rotation);
            ((com.google.android.gms.internal.ads.v0_2) this.first).A("onScreenInfoChanged", object);
        } catch (JSONException e) {
            AdLog.error("Error occurred while obtaining screen information.", e);
        }
    }

    /**
     * For the "onError" event, org.json drops a key whose value is null, so a null message sends
     * only "action". When first is null, nothing is sent and no error is logged.
     */
    public void dispatchError(String message) {
        try {
            JSONObject object = new JSONObject().put("message", message).put("action", (String) second);
            Object target = this.first;
            if (target != null) {
                ((com.google.android.gms.internal.ads.v0_2) target).A("onError", object);
            }
        } catch (JSONException e) {
            AdLog.error("Error occurred while dispatching error event.", e);
        }
    }

    /**
     * A null state produces an empty JSON object, because org.json removes a key whose value is
     * null.
     */
    public void dispatchStateChange(String state) {
        try {
            JSONObject object = new JSONObject().put("state", state);
            ((com.google.android.gms.internal.ads.v0_2) this.first).A("onStateChanged", object);
        } catch (JSONException e) {
            AdLog.error("Error occurred while dispatching state change.", e);
        }
    }

}
