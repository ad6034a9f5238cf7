/*
 * Bundles many small, unrelated deferred actions into one Runnable so each can be posted to an
 * executor or handler as a single object. Each constructor picks a fixed task code and stores two
 * arguments, and run() switches on that code, casts the arguments back to their real types and
 * performs that one action: delivering callbacks, filling in measurement data, handling a sign-in
 * response, initializing mediation adapters, building native ad views, reporting media metadata or
 * queueing a request. Results never come back from run(); they go out through callbacks,
 * listeners, queues or views held by the arguments. The fields are final, so an instance is fixed
 * once built and each run() repeats the same action.
 */
package ads.runner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.d_2;
import com.google.android.gms.internal.ads.c8;
import com.google.android.gms.internal.ads.d8;
import com.google.android.gms.internal.ads.i1_2;
import com.google.android.gms.internal.ads.ld;
import com.google.android.gms.internal.ads.m5;
import com.google.android.gms.internal.ads.n5;
import com.google.android.gms.internal.ads.o4_2;
import com.google.android.gms.internal.ads.p4_2;
import com.google.android.gms.internal.ads.r2_2;
import com.google.android.gms.internal.ads.r5;
import com.google.android.gms.internal.ads.s0_2;
import com.google.android.gms.internal.ads.v0_2;
import com.google.android.gms.internal.ads.v3_2;
import com.google.android.gms.internal.ads.w6;
import com.google.android.gms.internal.ads.xd;
import com.google.android.gms.internal.ads.y4_2;
import com.google.android.gms.internal.ads.z0_2;
import com.google.android.gms.internal.ads.zzaqa;
import com.google.android.gms.internal.gtm.zzbe;
import com.google.android.gms.internal.gtm.zzbi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import accounts.AccountAccessor;
import accounts.AccountResolution;
import connection.ConnectionStatus;
import globals.AdsGlobals;
import gms.api.internal.SignInHandler;
import gms.api.internal.SignInState;
import logging.AdLog;
import measurement.MeasurementBatch;
import measurement.MeasurementHook;
import measurement.MeasurementRecord;
import measurement.MeasurementService;
import measurement.MeasurementTransport;
import mediation.ErrorInfo;
import overlay.AdOverlayController;
import overlay.OverlayImageTask;
import signin.SignInApiClient;
import signin.SignInConfig;
import signinresponse.SignInResponseData;
import widget.AttributionLayout;
import wrapper.Wrapped;
import wrapper.WrappedValue;

import org.json.JSONObject;

import ads.core.ActiveViewReporter;
import ads.core.AdContainer;
import ads.core.AdEvent;
import ads.core.AdWebView;
import ads.core.AdapterConfigGroup;
import ads.core.AdapterEntry;
import ads.core.AdapterException;
import ads.core.AdapterWrapper;
import ads.core.AttributionInfo;
import ads.core.AudioFormatInfo;
import ads.core.ByteBlock;
import ads.core.ByteBlockOutput;
import ads.core.DeferredCall;
import ads.core.ErrorConverter;
import ads.core.EventEmitter;
import ads.core.EventForwarder;
import ads.core.FailureAwareFuture;
import ads.core.Flag;
import ads.core.FlagDefinitions;
import ads.core.FlagStore;
import ads.core.ImageAsset;
import ads.core.InitStatusProvider;
import ads.core.LoadCallback;
import ads.core.LoadTask;
import ads.core.LoadedAd;
import ads.core.MainImage;
import ads.core.MessageHandler;
import ads.core.NativeAdRenderer;
import ads.core.NativeAdViewHost;
import ads.core.NativeViewBinder;
import ads.core.NetworkRequest;
import ads.core.PendingAd;
import ads.core.PendingResult;
import ads.core.PlacementOptions;
import ads.core.PlayerEvents;
import ads.core.RemoteCallbackHolder;
import ads.core.RemoteListener;
import ads.core.RequestQueue;
import ads.core.StatusCallback;
import ads.core.VideoCallbacks;
import ads.core.VideoEventView;
import ads.core.VideoPlayerBridge;
import ads.core.VideoSetup;

/**
 * Which argument lands in firstArg and which in secondArg differs between constructors, so run()
 * must cast each one exactly as its constructor stored it.
 */
public final class TaskRunnable2 implements Runnable {
  // Selects which of the bundled actions run() performs on the two stored arguments.
  public final int taskType;
  /**
   * For example, code 9 keeps the bitmap in firstArg and its owner in secondArg, while code 10
   * keeps the web view in firstArg and the player in secondArg.
   */
  public final Object firstArg, secondArg;

  /**
   * Code 10: reports the player's track metadata to the web view, then calls its player callback.
   */
  public TaskRunnable2(AdWebView webView, MediaPlayer player) {
    taskType = 10;
    firstArg = webView;
    secondArg = player;
  }

  /**
   * Code 9: the bitmap is the payload and the owner is the object it is attached to.
   */
  public TaskRunnable2(com.google.android.gms.internal.ads.g0_2 owner, Bitmap bitmap) {
    taskType = 9;
    secondArg = owner;
    firstArg = bitmap;
  }

  /**
   * Codes 0 to 28 each have their own case; any other code, including 29 set by the RequestQueue
   * constructor, falls through to the default branch.
   */
  public final void run() {
    switch (this.taskType) {
      // Code 0 always answers with the timed-out result, passing along the request's purchase
      // token.
      case 0:
        ((ConsumeCallback)secondArg).onConsumeResponse(BillingResults.TIMED_OUT, ((ConsumeRequest)firstArg).purchaseToken);
        return;
      // Code 1 replaces the background of the overlay activity's window with the stored drawable.
      case 1:
        ((AdOverlayController)((OverlayImageTask)secondArg).controller).activity.getWindow().setBackgroundDrawable((Drawable)firstArg);
        return;
      case 2:
        // Runs under the holder's monitor so that the write of the user agent and notifyAll happen
        // together; notifyAll outside the lock would throw IllegalMonitorStateException.
        synchronized (((com.google.android.gms.ads.internal.util.h_2)firstArg).d) {
          com.google.android.gms.ads.internal.util.h_2 holder = (com.google.android.gms.ads.internal.util.h_2)firstArg;
          Context c = (Context)secondArg;
          String userAgent;
          try {
            // Building a WebView can fail on devices without a working WebView, so any Throwable,
            // errors included, switches to the static fallback string.
            userAgent = new WebView(c).getSettings().getUserAgentString();
          } catch (Throwable th) {
            userAgent = com.google.android.gms.ads.internal.util.h_2.J();
          }
          holder.e = userAgent;
          ((com.google.android.gms.ads.internal.util.h_2)firstArg).d.notifyAll();
        }
        return;
      case 3:
        // Code 3 first completes missing fields on the record, then runs the batch hooks, then
        // delivers the record once per distinct transport URI.
        MeasurementRecord record = (MeasurementRecord) this.secondArg;
        MeasurementService service = record.service;
        service.getClass();
        zzbe measurementData = record.getData(zzbe.class);
        // The first field is filled from the platform only when empty, so a value set earlier on
        // the record is kept.
        if (TextUtils.isEmpty(measurementData.zze())) {
          measurementData.zzj(service.platform.zzi().zzb());
        }
        // The two advertising fields are read only when the service allows collecting them and the
        // record does not already carry one.
        if (service.collectAdvertisingId && TextUtils.isEmpty(measurementData.zzd())) {
          zzbi adInfo = service.platform.zze();
          measurementData.zzi(adInfo.zza());
          measurementData.zzh(adInfo.zzb());
        }
        // Every hook runs before any transport sees the record, so changes made by a hook are part
        // of what is delivered.
        for (MeasurementHook hook : ((MeasurementBatch) firstArg).hooks) {
          hook.beforeDeliver();
        }

        MeasurementRecord delivered = ((MeasurementRecord) this.secondArg);
        d_2.h("deliver should be called from worker thread");
        d_2.b(delivered.submitted, "Measurement must be submitted");
        List<MeasurementTransport> transports = delivered.transports;
        // With no transports the record is dropped without error.
        if (transports.isEmpty()) {
          return;
        }
        // Deduplicates by URI: for transports A at uri x, B at uri x and C at uri y, only A and C
        // deliver, and the first transport in list order wins.
        HashSet seenUris = new HashSet();
        for (MeasurementTransport transport : transports) {
          Uri uri = transport.getUri();
          if (!seenUris.contains(uri)) {
            seenUris.add(uri);
            transport.deliver(delivered);
          }
        }
        return;
      case 5:
        // Code 5 handles a sign-in response in two stages: the outer connection result, then the
        // account resolution's own status.
        SignInHandler signInHandler = (SignInHandler) firstArg;
        SignInResponseData signInResponse = (SignInResponseData) secondArg;
        com.google.android.gms.common.api.a_2.a_3<? extends SignInApiClient, SignInConfig> signInApi = SignInHandler.API;
        ConnectionStatus status = signInResponse.connectionResult;
        // A failure at either stage reports that stage's status to the listener through
        // onSignInFailed.
        if (status.isSuccess()) {
          AccountResolution resolution = signInResponse.resolution;
          d_2.i(resolution);
          status = resolution.status;
          if (status.isSuccess()) {
            SignInState signInState = (SignInState) signInHandler.listener;
            AccountAccessor accountAccessor = resolution.getAccountAccessor();
            Set<Scope> set = signInHandler.scopes;
            signInState.getClass();
            // A success with no account accessor or no scope set is still treated as a failure,
            // reported with a new status of code 4.
            if (accountAccessor == null || set == null) {
              Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", new Exception());
              signInState.onSignInFailed(new ConnectionStatus(4));
            } else {
              signInState.accountAccessor = accountAccessor;
              signInState.scopes = set;
              // The accessor and scopes are always stored, but the service connection starts only
              // while the state is still connecting.
              if (signInState.connecting) {
                signInState.client.connectService(accountAccessor, set);
              }
            }
          } else {
            String statusText = String.valueOf(status);
            Exception exception = new Exception();
            Log.wtf("SignInCoordinator", "Sign-in succeeded with resolve account failure: ".concat(statusText), exception);
            ((SignInState) signInHandler.listener).onSignInFailed(status);
          }
        } else {
          ((SignInState) signInHandler.listener).onSignInFailed(status);
        }
        // Every branch of this case reaches this line, so the sign-in client is disconnected
        // whatever the outcome.
        signInHandler.signInClient.disconnect();
        return;
      case 6:
        // Code 6 converts the mediation error and forwards it to the remote listener; a
        // RemoteException is logged and not rethrown.
        try {
          ((RemoteListener)((RemoteCallbackHolder) firstArg).callback).onFailure(ErrorConverter.convert((ErrorInfo) secondArg));
          return;
        } catch (RemoteException e) {
          AdLog.logRemoteFailure("#007 Could not call remote method.", e);
          return;
        }
      case 7:
        // Code 7 launches the overlay from the stored source's field a with the parcel, always
        // passing true as the third argument.
        AdsGlobals.instance.overlayLauncher.launch(((zzaqa) firstArg).a, (AdOverlayInfoParcel) secondArg, true);
        return;
      case 8:
        // Code 8 hands the stored message string to the handler.
        MessageHandler messageHandler = (MessageHandler) secondArg;
        String message = (String) firstArg;
        Object sharedState = com.google.android.gms.internal.ads.b0_2.i;
        messageHandler.handle(message);
        return;
      case 9:
        // Code 9 encodes the bitmap as PNG and attaches it, as an image entry, to the collector's
        // report builder.
        com.google.android.gms.internal.ads.g0_2 collector = (com.google.android.gms.internal.ads.g0_2)secondArg;
        Bitmap bitmap = (Bitmap)firstArg;
        collector.getClass();

        ByteBlock emptyBlock = ByteBlock.EMPTY;
        ByteBlockOutput output = new ByteBlockOutput();
        // PNG is lossless, so Android ignores the quality value 0 here and the image is not
        // degraded.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, output);
        // The report builder is changed only while holding collector.i, so two bitmaps added at
        // the same time cannot interleave their updates.
        synchronized (collector.i) {
          ld.b_2 reportBuilder = collector.a;
          xd.f_2.a_2 imageType = xd.f_2.a_2.TYPE_CREATIVE;
          ld.b_2 imageBuilder = xd.f_2.B();
          ByteBlock imageBytes = output.toByteBlock();
          if (imageBuilder.f) {
            imageBuilder.n();
            imageBuilder.f = false;
          }
          // The PNG bytes, the matching "image/png" string and the creative type value are passed
          // into the image builder one after another; each pass is preceded by the same check on
          // the builder's f flag.
          xd.f_2.A((xd.f_2) imageBuilder.e, imageBytes);
          if (imageBuilder.f) {
            imageBuilder.n();
            imageBuilder.f = false;
          }
          xd.f_2.z((xd.f_2) imageBuilder.e, "image/png");
          if (imageBuilder.f) {
            imageBuilder.n();
            imageBuilder.f = false;
          }
          xd.f_2.y((xd.f_2) imageBuilder.e, imageType);
          ld image = (ld) imageBuilder.i();
          if (reportBuilder.f) {
            reportBuilder.n();
            reportBuilder.f = false;
          }
          // The finished image is added to the report only after all three values are set on it.
          xd.B((xd) reportBuilder.e, (xd.f_2) image);
        }
        return;
      case 10:
        // Code 10 collects video and audio track details into a map and sends them as one
        // "onMetadataEvent".
        AdWebView adWebView = (AdWebView) firstArg;
        MediaPlayer mediaPlayer = (MediaPlayer) secondArg;
        adWebView.getClass();

        Flag<Boolean> metadataFlag = FlagDefinitions.REPORT_MEDIA_METADATA;
        // All four gates must pass: the metadata flag is on, an event sink exists, a player was
        // given and the device runs API 19 or later.
        if (FlagStore.instance.values.get(metadataFlag).booleanValue() && adWebView.eventSink != null && mediaPlayer != null && Build.VERSION.SDK_INT >= 19) {
          MediaPlayer.TrackInfo[] tracks = mediaPlayer.getTrackInfo();
          if (tracks != null) {
            HashMap metadata = new HashMap();
            int length = tracks.length;
            for (int i = 0; i < length; i++) {
              MediaPlayer.TrackInfo trackInfo = tracks[i];
              if (trackInfo != null) {
                int trackType = trackInfo.getTrackType();
                // Type 1 is MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO and type 2 is
                // MEDIA_TRACK_TYPE_AUDIO; other track types such as subtitles are skipped.
                if (trackType == 1) {
                  MediaFormat format = trackInfo.getFormat();
                  if (format != null) {
                    if (format.containsKey("frame-rate")) {
                      // The frame rate can be stored as a float or an integer; getFloat throws
                      // ClassCastException for an integer entry, so the catch reads it again as an
                      // integer.
                      try {
                        metadata.put("frameRate", String.valueOf(format.getFloat("frame-rate")));
                      } catch (ClassCastException castException) {
                        metadata.put("frameRate", String.valueOf(format.getInteger("frame-rate")));
                      }
                    }
                    if (format.containsKey("bitrate")) {
                      // The bitrate is both kept on the web view and reported in the map.
                      Integer bitrate = Integer.valueOf(format.getInteger("bitrate"));
                      adWebView.bitrate = bitrate;
                      metadata.put("bitRate", String.valueOf(bitrate));
                    }
                    if (format.containsKey("width") && format.containsKey("height")) {
                      int width = format.getInteger("width");
                      int height = format.getInteger("height");
                      // Produces values such as "1920x1080" from width 1920 and height 1080.
                      StringBuilder sb = new StringBuilder(23);
                      sb.append(width);
                      sb.append("x");
                      sb.append(height);
                      metadata.put("resolution", sb.toString());
                    }
                    if (format.containsKey("mime")) {
                      metadata.put("videoMime", format.getString("mime"));
                    }
                    // The codecs-string key is defined only from API 30, so older devices report
                    // no codec entry.
                    if (Build.VERSION.SDK_INT >= 30 && format.containsKey("codecs-string")) {
                      metadata.put("videoCodec", format.getString("codecs-string"));
                    }
                  }
                } else if (trackType == 2) {
                  MediaFormat audioFormat = trackInfo.getFormat();
                  if (audioFormat != null) {
                    if (audioFormat.containsKey("mime")) {
                      metadata.put("audioMime", audioFormat.getString("mime"));
                    }
                    if (Build.VERSION.SDK_INT >= 30 && audioFormat.containsKey("codecs-string")) {
                      metadata.put("audioCodec", audioFormat.getString("codecs-string"));
                    }
                  }
                }
              }
            }
            // No event is sent when none of the tracks gave a usable field.
            if (!metadata.isEmpty()) {
              adWebView.eventSink.sendEvent("onMetadataEvent", metadata);
            }
          }
        }
        // Runs after the metadata step whether or not it sent anything, so the player callback is
        // called even with the flag off.
        com.google.android.gms.internal.ads.r0_2 playerCallback = ((AdWebView) firstArg).playerCallback;
        if (playerCallback != null) {
          ((s0_2)playerCallback).i();
          return;
        }
        return;
      case 11:
        ((z0_2) secondArg).d.D("pubVideoCmd", (Map) firstArg);
        return;
      case 12:
        // Code 12 runs the given runnable, then initializes each mediation adapter class named in
        // the stored configuration groups.
        i1_2 initializer = (i1_2) secondArg;
        Runnable runnable = (Runnable) firstArg;
        initializer.getClass();
        d_2.e("Adapters must be initialized on the main thread.");
        Map<String, AdapterConfigGroup> configGroups = ((com.google.android.gms.ads.internal.util.g_2) AdsGlobals.instance.runtimeState.getPreferences()).i().d;
        // With no configuration groups nothing happens at all, and the given runnable is not run
        // either.
        if (configGroups != null && !configGroups.isEmpty()) {
          if (runnable != null) {
            try {
              // If the runnable throws, the error is logged and no adapter is initialized.
              runnable.run();
            } catch (Throwable runError) {
              AdLog.error("Could not initialize rewarded ads.", runError);
              return;
            }
          }
          // Adapters are set up only when the reference at initializer.f.b holds a value.
          if (initializer.f.b.get() != null) {
            // Maps each adapter class name to the data strings of every config listing it; for
            // config 1 with classes [A, B] and data "x" and config 2 with [A] and null data, A
            // maps to ["x"] and B to ["x"], and a null data string still registers the class with
            // an empty list.
            HashMap adapterMap = new HashMap();
            for (AdapterConfigGroup group : configGroups.values()) {
              for (com.google.android.gms.internal.ads.v_2 config : group.configs) {
                String adapterData = config.g;
                for (String className : config.a) {
                  if (!adapterMap.containsKey(className)) {
                    adapterMap.put(className, new ArrayList());
                  }
                  if (adapterData != null) {
                    ((Collection) adapterMap.get(className)).add(adapterData);
                  }
                }
              }
            }
            // The same empty JSONObject is passed to the lookup for every class name.
            JSONObject jSONObject = new JSONObject();
            for (Map.Entry entry : (Set<Map.Entry>) adapterMap.entrySet()) {
              String adapterKey = (String) entry.getKey();
              try {
                AdapterEntry adapterEntry = initializer.g.a(adapterKey, jSONObject);
                if (adapterEntry != null) {
                  AdapterWrapper adapterWrapper = (AdapterWrapper) adapterEntry.wrapper;
                  adapterWrapper.getClass();
                  boolean initialized;
                  // Each adapter call wraps any Throwable in AdapterException, caught further down
                  // per class, so one failing adapter is logged and the loop moves on to the next.
                  try {
                    initialized = adapterWrapper.adapter.isInitialized();
                  } catch (Throwable stateError) {
                    throw new AdapterException(stateError);
                  }
                  // Adapters already initialized, or reporting that they cannot initialize, are
                  // skipped without a log line.
                  if (!initialized) {
                    boolean canInitialize = false;
                    try {
                      canInitialize = adapterWrapper.adapter.canInitialize();
                    } catch (Throwable checkError) {
                      throw new AdapterException(checkError);
                    }
                    if (canInitialize) {
                      v3_2 initListener = (v3_2) adapterEntry.listener;
                      List adapterConfigs = (List) entry.getValue();
                      Context appContext = initializer.d;
                      try {
                        // The adapter receives the wrapped application context, the entry's
                        // listener and the data strings collected for its class name.
                        adapterWrapper.adapter.initialize(new WrappedValue<>(appContext), initListener, adapterConfigs);
                      } catch (Throwable initError) {
                        throw new AdapterException(initError);
                      }
                      String initializedKey = String.valueOf(adapterKey);
                      // Both branches give the same message text; the length check only chooses
                      // how it is built.
                      AdLog.info(initializedKey.length() != 0 ? "Initialized rewarded video mediation adapter ".concat(initializedKey) : new String("Initialized rewarded video mediation adapter "));
                      continue;
                    }
                  }
                  continue;
                } else {
                  continue;
                }
              } catch (AdapterException adapterException) {
                String keyText = String.valueOf(adapterKey);
                AdLog.error(new StringBuilder(keyText.length() + 56).append("Failed to initialize rewarded video mediation adapter \"").append(keyText).append("\"").toString(), adapterException);
              }
            }
            return;
          }
          return;
        }
        return;
      case 13:
        ((ActiveViewReporter) secondArg).webView.sendJson("AFMA_updateActiveView", (JSONObject) firstArg);
        return;
      case 14:
        // Code 14 dispatches the event; any Throwable is reported and logged instead of
        // propagating out of run().
        EventEmitter emitter = (EventEmitter) secondArg;
        Object event = firstArg;
        try {
          emitter.dispatch(event);
          return;
        } catch (Throwable emitError) {
          AdsGlobals.instance.runtimeState.reportException(emitError, "EventEmitter.notify");
          AdLog.logException("Event emitter exception.", emitError);
          return;
        }
      case 15:
        ((NativeAdRenderer) secondArg).render((NativeAdViewHost) firstArg);
        return;
      case 16:
        // Code 16 places the attribution view, then fills the media area with either a live media
        // view or a static image.
        NativeViewBinder binder = (NativeViewBinder) secondArg;
        NativeAdViewHost host = (NativeAdViewHost) firstArg;
        View view = null;
        // Containers are searched only when the asset view or overlay option is enabled; the first
        // of the two ids that resolves to a ViewGroup is used.
        boolean searchContainers = binder.options.isAssetViewEnabled() || binder.options.isOverlayEnabled();
        if (searchContainers) {
          String[] containerIds = {"1098", "3011"};
          int idIndex = 0;
          while (true) {
            if (idIndex >= 2) {
              break;
            }
            View candidate = host.findAssetView(containerIds[idIndex]);
            if (candidate != null && (candidate instanceof ViewGroup)) {
              view = (ViewGroup) candidate;
              break;
            }
            idIndex++;
          }
        }
        ViewGroup viewGroup = (ViewGroup) view;
        boolean hasContainer = viewGroup != null;
        Context hostContext = host.getContainerView().getContext();
        // Both -2 values are ViewGroup.LayoutParams.WRAP_CONTENT.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
        View existingView;
        // The attribution view is read under the assets lock, and read again under the lock before
        // use, so each read sees a consistent value.
        synchronized (binder.assets) {
          existingView = binder.assets.attributionView;
        }
        View attributionView;
        if (existingView != null) {
          synchronized (binder.assets) {
            attributionView = binder.assets.attributionView;
          }
          PlacementOptions placement = binder.placement;
          // An existing view is repositioned only when a placement is set and no container was
          // found; inside a container its own layout is kept.
          if (!(placement == null || hasContainer)) {
            NativeViewBinder.applyPlacement(layoutParams, placement.position);
            attributionView.setLayoutParams(layoutParams);
          }
        } else if (binder.assets.getAttributionInfo() instanceof AttributionInfo) {
          AttributionInfo attributionInfo = (AttributionInfo) binder.assets.getAttributionInfo();
          if (!hasContainer) {
            NativeViewBinder.applyPlacement(layoutParams, attributionInfo.placement);
          }
          attributionView = new com.google.android.gms.internal.ads.l_2(hostContext, attributionInfo, layoutParams);
          attributionView.setContentDescription(FlagStore.instance.values.get(FlagDefinitions.ATTRIBUTION_DESCRIPTION));
        } else {
          attributionView = null;
        }
        if (attributionView != null) {
          // A view may have only one parent, and addView throws IllegalStateException otherwise,
          // so it is first detached from any current parent.
          if (attributionView.getParent() instanceof ViewGroup) {
            ((ViewGroup) attributionView.getParent()).removeView(attributionView);
          }
          // With a container, the container's old children are replaced by the attribution view;
          // without one, the view is wrapped in a full-size layout (the -1 values are
          // MATCH_PARENT) and added to the overlay frame when it exists.
          if (hasContainer) {
            viewGroup.removeAllViews();
            viewGroup.addView(attributionView);
          } else {
            RelativeLayout attributionLayout = new AttributionLayout(host.getContainerView().getContext());
            attributionLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            attributionLayout.addView(attributionView);
            FrameLayout frameLayout = host.getOverlayFrame();
            if (frameLayout != null) {
              frameLayout.addView(attributionLayout);
            }
          }
          // In both paths the view is registered with the host under its attribution key.
          host.addAssetView(host.getAttributionKey(), attributionView, true);
        }
        ViewGroup mediaGroup = null;
        // The first asset view among the ids in r2_2.q that is a ViewGroup becomes the media
        // group.
        int containerCount = r2_2.q.length;
        for (int index = 0; index < containerCount; index++) {
          View assetView = host.findAssetView(r2_2.q[index]);
          if (assetView instanceof ViewGroup) {
            mediaGroup = (ViewGroup) assetView;
            break;
          }
        }
        // The setup task is queued on the binder's executor even when no media group was found.
        binder.executor.execute(new MediaViewSetupTask(binder, mediaGroup));
        if (mediaGroup != null) {
          // When the binder renders media there, a listener is attached to the media view and the
          // group's children are left as they are.
          if (binder.rendersMedia(mediaGroup)) {
            if (binder.assets.getMediaView() != null) {
              binder.assets.getMediaView().addListener(new DeferredCall(binder, host, mediaGroup));
              return;
            }
            return;
          }
          Context imageContext = null;
          // The group is emptied before the image source is checked, so every early return below
          // leaves it empty.
          mediaGroup.removeAllViews();
          View containerView = host.getContainerView();
          if (containerView != null) {
            imageContext = containerView.getContext();
          }
          if (imageContext != null) {
            Flag<Boolean> mainImageFlag = FlagDefinitions.USE_MAIN_IMAGE;
            Wrapped imageWrapper = null;
            // The flag chooses between the main image provider and the asset image; a missing
            // image or a RemoteException ends the case with no image shown.
            if (FlagStore.instance.values.get(mainImageFlag).booleanValue()) {
              MainImage mainImage = binder.mainImageProvider.getMainImage();
              if (mainImage == null) {
                return;
              }
              try {
                imageWrapper = mainImage.getImageWrapper();
              } catch (RemoteException imageError) {
                AdLog.warn("Could not get main image drawable");
                return;
              }
            } else {
              ImageAsset imageAsset = binder.assets.getImage();
              if (imageAsset == null) {
                return;
              }
              try {
                imageWrapper = imageAsset.getDrawableWrapper();
              } catch (RemoteException drawableError) {
                AdLog.warn("Could not get drawable from image");
                return;
              }
            }
            if (imageWrapper != null) {
              Drawable drawable = (Drawable) WrappedValue.unwrap(imageWrapper);
              if (drawable != null) {
                ImageView imageView = new ImageView(imageContext);
                imageView.setImageDrawable(drawable);
                Wrapped scaleTypeWrapper = host.getScaleTypeWrapper();
                // CENTER_INSIDE is used unless the host supplies a scale type and the custom scale
                // type flag is on.
                ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;
                if (scaleTypeWrapper != null) {
                  Flag<Boolean> scaleTypeFlag = FlagDefinitions.USE_CUSTOM_SCALE_TYPE;
                  if (FlagStore.instance.values.get(scaleTypeFlag).booleanValue()) {
                    scaleType = (ImageView.ScaleType) WrappedValue.unwrap(scaleTypeWrapper);
                  }
                }
                imageView.setScaleType(scaleType);
                imageView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
                mediaGroup.addView(imageView);
                return;
              }
              return;
            }
            return;
          }
          return;
        }
        return;
      case 17:
        // Code 17 pushes the provider's current status to the callback; a RemoteException is
        // logged with an empty message.
        InitStatusProvider statusProvider = (InitStatusProvider) secondArg;
        StatusCallback statusCallback = (StatusCallback) firstArg;
        statusProvider.getClass();
        try {
          statusCallback.onStatus(statusProvider.getStatus());
          return;
        } catch (RemoteException statusError) {
          AdLog.logFailure("", statusError);
          return;
        }
      case 18:
        com.google.android.gms.internal.ads.q0_2 resultCallback = (com.google.android.gms.internal.ads.q0_2) firstArg;
        // Code 18 reads a stored preference string: a non-empty value goes to the callback's a,
        // and an empty or null one sends a new Exception to its b.
        String storedValue = ((com.google.android.gms.ads.internal.util.g_2) AdsGlobals.instance.runtimeState.getPreferences()).i().f;
        if (!TextUtils.isEmpty(storedValue)) {
          resultCallback.a(storedValue);
          return;
        }
        resultCallback.b(new Exception());
        return;
      case 19:
        // Code 19 calls w0() on the video host, then attaches the option callbacks to its
        // controller only when both exist.
        VideoSetup videoSetup = (VideoSetup) secondArg;
        v0_2 videoHost = (v0_2) firstArg;
        videoSetup.getClass();
        videoHost.w0();
        z0_2 videoController = videoHost.e();
        VideoCallbacks callbacks = videoSetup.options.callbacks;
        if (!(callbacks == null || videoController == null)) {
          videoController.z6(callbacks);
        }
        return;
      case 20:
        DeferredCall deferredCall = (DeferredCall) secondArg;
        LoadedAd loadedAd = (LoadedAd) firstArg;
        ((LoadCallback) ((o4_2) deferredCall.target).d.g).onLoaded(loadedAd);
        return;
      case 21:
        // Code 21 uses only the first array element; a null first element does nothing.
        p4_2 loader = (p4_2) secondArg;
        PendingAd[] pendingAds = (PendingAd[]) firstArg;
        loader.getClass();
        if (pendingAds[0] != null) {
          r5 queue = loader.h_3;
          PendingResult pendingResult = c8.k(pendingAds[0]);
          // The result is placed at the head of queue.a under the queue's own lock, ahead of
          // entries already there.
          synchronized (queue) {
            queue.a.addFirst(pendingResult);
          }
          return;
        }
        return;
      case 22:
        DeferredCall secondCall = (DeferredCall) secondArg;
        LoadedAd secondAd = (LoadedAd) firstArg;
        ((y4_2) secondCall.target).d.J(secondAd);
        return;
      case 23:
        DeferredCall thirdCall = (DeferredCall) secondArg;
        LoadedAd thirdAd = (LoadedAd) firstArg;
        ((m5) thirdCall.target).d.J(thirdAd);
        return;
      case 24:
        DeferredCall fourthCall = (DeferredCall) secondArg;
        LoadedAd fourthAd = (LoadedAd) firstArg;
        ((n5) fourthCall.target).d.J(fourthAd);
        return;
      case 25:
        EventForwarder forwarder = (EventForwarder) secondArg;
        // Code 25 passes the event straight to the forwarder source's listener.
        forwarder.source.listener.onEvent((AdEvent) firstArg);
        return;
      case 26:
        // Code 26 delivers a future's outcome to the callback: exactly one of w or onSuccess is
        // called.
        Future future = (Future) secondArg;
        // A future that already records its failure is reported directly, without calling c8.g on
        // it.
        if (future instanceof FailureAwareFuture) {
          Throwable failure = ((FailureAwareFuture) future).getFailure();
          if (failure != null) {
            ((d8) firstArg).w(failure);
            return;
          }
        }
        Object result = null;
        try {
          result = c8.g(future);
        } catch (ExecutionException executionException) {
          ((d8) firstArg).w(executionException.getCause());
          return;
        } catch (RuntimeException | Error unexpected) {
          ((d8) firstArg).w(unexpected);
          return;
        }
        ((d8) firstArg).onSuccess(result);
        return;
      case 27:
        // Code 27 reports audio format details of the player to its event view.
        AdContainer container = (AdContainer)((PlayerEventRelay) firstArg).source;
        AudioFormatInfo formatInfo = (AudioFormatInfo)secondArg;
        // The view reference can return null, which the gate below treats as nothing to report.
        VideoEventView eventView = (VideoEventView)((VideoPlayerBridge) container).viewReference.get();
        Flag<Boolean> audioMetadataFlag = FlagDefinitions.REPORT_MEDIA_METADATA;
        if (FlagStore.instance.values.get(audioMetadataFlag).booleanValue() && eventView != null && formatInfo != null) {
          HashMap audioMetadata = new HashMap();
          audioMetadata.put("audioMime", formatInfo.mimeType);
          audioMetadata.put("audioSampleMime", formatInfo.sampleMimeType);
          audioMetadata.put("audioCodec", formatInfo.codecs);
          eventView.sendEvent("onMetadataEvent", audioMetadata);
          return;
        }
        return;
      case 28:
        // Code 28 emits the load error through the player's event listener when one is set.
        PlayerEvents playerEvents = ((VideoPlayerBridge) ((LoadTask) firstArg).listener).eventListener;
        if (playerEvents != null) {
          playerEvents.emit("onLoadError", (IOException) secondArg);
          return;
        }
        return;
      default:
        try {
          ((RequestQueue) firstArg).pending.put((NetworkRequest) secondArg);
          return;
        } catch (InterruptedException interrupted) {
          Thread.currentThread().interrupt();
          return;
        }
    }
  }

  /**
   * Code 6: remote callback holder first, mediation error second.
   */
  public TaskRunnable2(RemoteCallbackHolder holder, ErrorInfo error) {
    this.taskType = 6;
    this.firstArg = holder;
    this.secondArg = error;
  }

  /**
   * Code 3: the batch supplies the hooks and the record is what gets delivered.
   */
  public TaskRunnable2(MeasurementBatch batch, MeasurementRecord owner) {
    this.taskType = 3;
    this.firstArg = batch;
    this.secondArg = owner;
  }

  public TaskRunnable2(OverlayImageTask owner, Drawable drawable) {
    this.taskType = 1;
    this.secondArg = owner;
    this.firstArg = drawable;
  }

  public TaskRunnable2(z0_2 owner, Map map) {
    this.taskType = 11;
    this.secondArg = owner;
    this.firstArg = map;
  }

  public TaskRunnable2(zzaqa overlaySource, AdOverlayInfoParcel adOverlayInfoParcel) {
    this.taskType = 7;
    this.firstArg = overlaySource;
    this.secondArg = adOverlayInfoParcel;
  }

  public TaskRunnable2(EventForwarder owner, AdEvent event) {
    this.taskType = 25;
    this.secondArg = owner;
    this.firstArg = event;
  }

  public TaskRunnable2(com.google.android.gms.ads.internal.util.h_2 userAgentHolder, Context context) {
    this.taskType = 2;
    this.firstArg = userAgentHolder;
    this.secondArg = context;
  }

  /**
   * Code 21: only element 0 of the array is read by run().
   */
  public TaskRunnable2(p4_2 loader, PendingAd[] pendingAds) {
    this.taskType = 21;
    this.secondArg = loader;
    this.firstArg = pendingAds;
  }

  public TaskRunnable2(MessageHandler handler, String message) {
    this.taskType = 8;
    this.secondArg = handler;
    this.firstArg = message;
  }

  /**
   * The kind argument only selects this overload, giving code 22; its value is not stored.
   */
  public TaskRunnable2(DeferredCall call, LoadedAd ad, SecondAdapterKind kind) {
    this.taskType = 22;
    this.secondArg = call;
    this.firstArg = ad;
  }

  public TaskRunnable2(DeferredCall call, LoadedAd ad) {
    this.taskType = 20;
    this.secondArg = call;
    this.firstArg = ad;
  }

  /**
   * The kind argument only selects code 23.
   */
  public TaskRunnable2(DeferredCall call, LoadedAd ad, ThirdAdapterKind kind) {
    this.taskType = 23;
    this.secondArg = call;
    this.firstArg = ad;
  }

  /**
   * The kind argument only selects code 24.
   */
  public TaskRunnable2(DeferredCall call, LoadedAd ad, FourthAdapterKind kind) {
    this.taskType = 24;
    this.secondArg = call;
    this.firstArg = ad;
  }

  public TaskRunnable2(PlayerEventRelay relay, AudioFormatInfo formatInfo) {
    this.taskType = 27;
    this.firstArg = relay;
    this.secondArg = formatInfo;
  }

  public TaskRunnable2(ConsumeCallback callback, ConsumeRequest request) {
    this.taskType = 0;
    this.secondArg = callback;
    this.firstArg = request;
  }

  public TaskRunnable2(ActiveViewReporter reporter, JSONObject json) {
    this.taskType = 13;
    this.secondArg = reporter;
    this.firstArg = json;
  }

  public TaskRunnable2(EventEmitter emitter, Object event) {
    this.taskType = 14;
    this.secondArg = emitter;
    this.firstArg = event;
  }

  public TaskRunnable2(i1_2 initializer, Runnable runnable) {
    this.taskType = 12;
    this.secondArg = initializer;
    this.firstArg = runnable;
  }

  public TaskRunnable2(InitStatusProvider provider, StatusCallback callback) {
    this.taskType = 17;
    this.secondArg = provider;
    this.firstArg = callback;
  }

  /**
   * Code 18: run() reads the stored preference and never uses the provider.
   */
  public TaskRunnable2(InitStatusProvider provider, com.google.android.gms.internal.ads.q0_2 callback) {
    this.taskType = 18;
    this.secondArg = provider;
    this.firstArg = callback;
  }

  /**
   * Code 29 has no case of its own and is handled by the default branch of run().
   */
  public TaskRunnable2(RequestQueue queue, NetworkRequest request) {
    this.taskType = 29;
    this.firstArg = queue;
    this.secondArg = request;
  }

  /**
   * Code 26: the future goes in secondArg and the callback in firstArg, which toString also reads.
   */
  public TaskRunnable2(Future future, d8 callback) {
    this.taskType = 26;
    this.secondArg = future;
    this.firstArg = callback;
  }

  public TaskRunnable2(SignInHandler handler, SignInResponseData response) {
    this.taskType = 5;
    this.firstArg = handler;
    this.secondArg = response;
  }

  public TaskRunnable2(NativeAdRenderer renderer, NativeAdViewHost host) {
    this.taskType = 15;
    this.secondArg = renderer;
    this.firstArg = host;
  }

  public TaskRunnable2(NativeViewBinder binder, NativeAdViewHost host) {
    this.taskType = 16;
    this.secondArg = binder;
    this.firstArg = host;
  }

  public TaskRunnable2(VideoSetup setup, v0_2 videoHost) {
    this.taskType = 19;
    this.secondArg = setup;
    this.firstArg = videoHost;
  }

  public TaskRunnable2(LoadTask task, IOException error) {
    this.taskType = 28;
    this.firstArg = task;
    this.secondArg = error;
  }

  /**
   * Only code 26 gets a custom form such as "TaskRunnable2{callback}"; every other code uses
   * Object.toString.
   */
  @Override
  public String toString() {
    switch (this.taskType) {
      case 26:
        String simpleName = TaskRunnable2.class.getSimpleName();
        d8 callback = (d8) this.firstArg;
        w6 entry = new w6(null);
        entry.a = callback;
        StringBuilder sb = new StringBuilder(32);
        sb.append(simpleName);
        sb.append('{');
        String separator = "";
        // Appends each entry's a value in turn, separated by ", ", following b until it is null.
        while (entry != null) {
          Object value = entry.a;
          sb.append(separator);
          if (value == null || !value.getClass().isArray()) {
            sb.append(value);
          } else {
            // Wraps the array in a one-element array so nested arrays print fully, then strips the
            // outer brackets: int[]{1, 2} gives "[[1, 2]]" and then "[1, 2]".
            String deepToString = Arrays.deepToString(new Object[]{value});
            sb.append(deepToString, 1, deepToString.length() - 1);
          }
          entry = entry.b;
          separator = ", ";
        }
        sb.append('}');
        return sb.toString();
      default:
        return super.toString();
    }
  }
}
