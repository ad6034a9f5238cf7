/*
 * Packs many small deferred actions into one Runnable: each constructor stores its argument in
 * target and sets kind, and run() switches on kind, casts target back to that constructor's type
 * and performs that type's action. The actions report timeouts or failures to billing, connection
 * and ad-load listeners, release views, web views and remote ads, settle initialization futures,
 * start fetch tasks and persist flags. kind and target must stay paired, because run() trusts kind
 * for every cast; kinds with no case of their own, such as 29 from the v0_2 constructor, reach the
 * default branch and call o0 on a v0_2.
 */
package ads.runner;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Process;
import android.os.RemoteException;

import com.google.android.gms.internal.ads.d8;
import com.google.android.gms.internal.ads.s0_2;
import com.google.android.gms.internal.ads.s5;
import com.google.android.gms.internal.ads.t1_2;
import com.google.android.gms.internal.ads.v0_2;
import com.google.android.gms.internal.ads.w0_2;
import com.google.android.gms.internal.ads.x1_2;
import com.google.android.gms.internal.ads.y0_2;

import java.lang.ref.WeakReference;

import gms.api.internal.ConnectionHandler;
import gms.api.internal.ConnectionListener;
import gms.api.internal.ConnectionRunner;
import gms.availability.AvailabilityFlags;
import gms.availability.ConnectionStatus;

import ads.core.AdListenerTarget;
import ads.core.AdLoadCallbackHolder;
import ads.core.AdLoadListener;
import ads.core.AdLoadNotifier;
import ads.core.AdLoadRelay;
import ads.core.AdLoadTask;
import ads.core.AdRequestError;
import ads.core.AdViewHolder;
import ads.core.AdapterState;
import ads.core.AssetFetchTask;
import ads.core.DestroyableAd;
import ads.core.FlagStore;
import ads.core.GmsgHandler;
import ads.core.ImageFetchTask;
import ads.core.InitializationMonitor;
import ads.core.InitializationTracker;
import ads.core.LoadGate;
import ads.core.NativeAdSession;
import ads.core.NativeAssetStore;
import ads.core.PendingAction;
import ads.core.RegisteredListener;
import ads.core.RemoteAdHolder;
import ads.core.ResultConsumer;
import ads.core.VideoFetchTask;
import ads.core.VideoHost;
import ads.dynamic.ObjectHandle;
import ads.overlay.AdOverlay;
import ads.services.AdsGlobals;
import ads.support.AdsLog;

public final class ActionRunnable implements Runnable
{
	// selects which of the merged actions run() performs
	public int kind;
	/**
	 * Holds the constructor's argument, except for kind 20, which stores a WeakReference to it;
	 * the field is final, so only kind can change after construction.
	 */
	public final Object target;
	
	public ActionRunnable(AcknowledgeListener target)
	{
		kind = 0;
		this.target = target;
	}
	
	public ActionRunnable(SkuDetailsListener target)
	{
		kind = 1;
		this.target = target;
	}
	
	public ActionRunnable(ConnectionRunner target)
	{
		kind = 4;
		this.target = target;
	}
	
	public ActionRunnable(Runnable target)
	{
		kind = 5;
		this.target = target;
	}
	
	public ActionRunnable(s0_2 target)
	{
		kind = 10;
		this.target = target;
	}
	
	public ActionRunnable(v0_2 target)
	{
		kind = 29;
		this.target = target;
	}
	
	public ActionRunnable(w0_2 target)
	{
		kind = 12;
		this.target = target;
	}
	
	/**
	 * Wraps the target in a WeakReference so a queued runnable does not keep it reachable; run()
	 * then skips the action once the target has been collected.
	 */
	public ActionRunnable(t1_2 target, EventTrigger trigger)
	{
		kind = 20;
		kind = 20;
		this.target = new WeakReference<t1_2>(target);
	}
	
	public ActionRunnable(y0_2 target)
	{
		kind = 14;
		this.target = target;
	}
	
	public ActionRunnable(d8 target)
	{
		kind = 17;
		this.target = target;
	}
	
	public ActionRunnable(LoadGate target)
	{
		kind = 18;
		this.target = target;
	}
	
	public ActionRunnable(InitializationTracker target)
	{
		kind = 19;
		this.target = target;
	}
	
	public ActionRunnable(NativeAdSession target)
	{
		kind = 21;
		this.target = target;
	}
	
	public ActionRunnable(RemoteAdHolder target)
	{
		kind = 22;
		this.target = target;
	}
	
	public ActionRunnable(AdLoadTask target)
	{
		kind = 23;
		this.target = target;
	}
	
	public ActionRunnable(InitializationMonitor target)
	{
		kind = 24;
		this.target = target;
	}
	
	public ActionRunnable(AssetFetchTask target)
	{
		kind = 25;
		this.target = target;
	}
	
	public ActionRunnable(ImageFetchTask target)
	{
		kind = 26;
		this.target = target;
	}
	
	public ActionRunnable(VideoFetchTask target)
	{
		kind = 27;
		this.target = target;
	}
	
	public ActionRunnable(FlagStore target)
	{
		kind = 28;
		this.target = target;
	}
	
	public ActionRunnable(AdLoadRelay target)
	{
		kind = 6;
		this.target = target;
	}
	
	public ActionRunnable(AdLoadCallbackHolder target)
	{
		kind = 7;
		this.target = target;
	}
	
	public ActionRunnable(RegisteredListener target)
	{
		kind = 11;
		this.target = target;
	}
	
	public ActionRunnable(AdLoadNotifier target)
	{
		kind = 16;
		this.target = target;
	}
	
	public ActionRunnable(GmsgHandler target)
	{
		kind = 15;
		this.target = target;
	}
	
	public ActionRunnable(DestroyableAd target)
	{
		kind = 8;
		this.target = target;
	}
	
	public ActionRunnable(PendingAction target)
	{
		kind = 9;
		this.target = target;
	}
	
	public ActionRunnable(AdViewHolder target)
	{
		kind = 13;
		this.target = target;
	}
	
	public ActionRunnable(com.google.android.gms.common.api.internal.j_2 target)
	{
		kind = 2;
		this.target = target;
	}
	
	public ActionRunnable(com.google.android.gms.common.api.internal.o_2 target)
	{
		kind = 3;
		this.target = target;
	}
	
	@Override
	public final void run()
	{
		// Every case casts target to the type of the constructor that set kind; a mismatched
		// pairing throws ClassCastException.
		switch (kind)
		{
			// Billing callbacks for kinds 0 and 1 are answered with the serviceTimeout result, and
			// the sku details list is passed as null.
			case 0:
				((AcknowledgeListener) target).onAcknowledgePurchaseResponse(BillingResponses.serviceTimeout);
				break;
			case 1:
				((SkuDetailsListener) target).onSkuDetailsResponse(BillingResponses.serviceTimeout, null);
				break;
			case 2:
				com.google.android.gms.common.api.internal.j_2 request = (com.google.android.gms.common.api.internal.j_2) target;
				Context context = request.c;
				// Only the run that flips the shared flag from false to true cancels the
				// notification; every later run skips it.
				if(!AvailabilityFlags.notificationCancelled.getAndSet(true))
				{
					try
					{
						// A missing notification service, or a SecurityException from cancel,
						// leaves the notification in place without failing the runnable.
						NotificationManager manager = (NotificationManager) context.getSystemService("notification");
						if(manager != null)
						{
							manager.cancel(10436);
						}
					}
					catch (SecurityException ignored)
					{
						;
					}
				}
				break;
			case 3:
				((com.google.android.gms.common.api.internal.o_2) target).f();
				break;
			case 4:
				// Reports failure to the runner's listener with a new ConnectionStatus(4); the
				// listener must be a ConnectionHandler for the cast to hold.
				ConnectionRunner runner = (ConnectionRunner) target;
				
				ConnectionListener listener = runner.listener;
				ConnectionStatus status = new ConnectionStatus(4);
				((ConnectionHandler) listener).onFailed(status);
				
				break;
			case 5:
				// Priority 0 is the default Android thread priority; it is applied to the thread
				// executing this runnable, and the wrapped target then runs on that same thread.
				Process.setThreadPriority(0);
				((Runnable) target).run();
				break;
			case 6:
				AdLoadRelay relay = (AdLoadRelay) target;
				// Failure code 1 is sent only when a listener is attached; a RemoteException from
				// the remote listener is logged and swallowed so the runnable still completes.
				if(relay.owner.listener != null)
				{
					try
					{
						relay.owner.listener.onAdFailedToLoad(1);
					}
					catch (RemoteException e)
					{
						AdsLog.severe("Could not notify onAdFailedToLoad event.", e);
					}
					return;
				}
				
				break;
			case 7:
				AdLoadCallbackHolder holder = (AdLoadCallbackHolder) target;
				// Same failure report as kind 6, but read directly from the holder's own listener.
				if(holder.listener != null)
				{
					try
					{
						holder.listener.onAdFailedToLoad(1);
					}
					catch (RemoteException e)
					{
						AdsLog.severe("Could not notify onAdFailedToLoad event.", e);
					}
					return;
				}
				break;
			case 8:
				DestroyableAd inst = (DestroyableAd) target;
				// Kinds 8, 9 and 13 hand the work to the target: destroy, perform, or destroying
				// the view it holds.
				inst.destroy();
				break;
			case 9:
				PendingAction us = (PendingAction) this.target;
				us.perform();
				break;
			case 10:
				// Calls h with the name "surfaceCreated" and no extra string arguments.
				s0_2 videoView = (s0_2) this.target;
				videoView.h("surfaceCreated", new String[0]);
				break;
			case 11:
				RegisteredListener registered = (RegisteredListener) this.target;
				// Removes this listener from the registry held by AdsGlobals.instance.
				AdsGlobals.instance.listenerRegistry.listeners.remove(registered);
				break;
			case 12:
				w0_2 client = (w0_2) this.target;
				
				// Calls l0 on d before looking up the overlay; when T() returns an overlay, its
				// content view is detached from its container before finish(true) is called.
				client.d.l0();
				AdOverlay overlay = client.d.T();
				if (overlay != null)
				{
					overlay.container.removeView(overlay.contentView);
					overlay.finish(true);
				}
				break;
			case 13:
				((AdViewHolder) this.target).view.destroy();
				
				break;
			case 14:
				y0_2 adapter = (y0_2) target;
				// Runs the static I0 with the adapter as its argument.
				y0_2.I0(adapter);
				break;
			case 15:
				GmsgHandler gmsgHandler = (GmsgHandler) target;
				((VideoHost) gmsgHandler.owner).controller.refresh();
				break;
			case 16:
				AdLoadNotifier nb = (AdLoadNotifier) target;
				AdLoadListener loadListener = nb.config.listener;
				// With no listener nothing is sent; otherwise the ad from nb.loadedAd and a handle
				// wrapping the context are passed, and a RemoteException is only logged.
				if (loadListener != null)
				{
					try
					{
						loadListener.notifyAdLoad(nb.loadedAd.get(), new ObjectHandle<>(nb.context));
					}
					catch (RemoteException e)
					{
						AdsLog.warning("RemoteException when notifyAdLoad is called", e);
					}
				}
				break;
			case 17:
				d8 wrapper = (d8) this.target;
				// Fails the wrapper through its w callback with an AdRequestError carrying
				// s5.NO_FILL.
				wrapper.w(new AdRequestError(s5.NO_FILL));
				break;
			case 18:
				((LoadGate) this.target).inProgress = false;
				break;
			case 19:
				final InitializationTracker qpObj = (InitializationTracker) this.target;
				// Locking the tracker makes the isDone check and the set a single step for other
				// code synchronizing on it; a future that already completed, with a value or an
				// exception, is left as it is.
				synchronized (qpObj)
				{
					if (!qpObj.ready.isDone())
					{
						qpObj.ready.set(Boolean.TRUE);
					}
				}
				break;
			case 20:
				// A null here means the weakly held target was collected, and the event is
				// dropped; otherwise J0 receives a consumer that calls notifyEvent on the
				// AdListenerTarget it is given.
				x1_2 video = (t1_2) ((WeakReference) this.target).get();
				if (video != null)
				{
					video.J0((ResultConsumer<AdListenerTarget>) AdListenerTarget::notifyEvent);
				}
				break;
			case 21:
				NativeAdSession session = (NativeAdSession) this.target;
				// The main view is destroyed before the asset lock is taken; the cleanup then runs
				// under the store's lock, so other code synchronizing on it never sees a
				// half-cleared store.
				session.mainView.destroy();
				NativeAssetStore assets = session.assets;
				synchronized (assets)
				{
					v0_2 mainWebView = assets.mainWebView;
					// Each web view is destroyed before its field is nulled, and a field that is
					// already null is skipped.
					if (mainWebView != null)
					{
						mainWebView.destroy();
						assets.mainWebView = null;
					}
					v0_2 auxWebView = assets.auxWebView;
					if (auxWebView != null)
					{
						auxWebView.destroy();
						assets.auxWebView = null;
					}
					assets.mediaView = null;
					assets.images.clear();
					assets.extras.clear();
					assets.headline = null;
					assets.body = null;
					assets.icon = null;
					assets.callToAction = null;
					assets.advertiser = null;
					assets.store = null;
					assets.price = null;
					assets.starRating = null;
					assets.adChoicesInfo = null;
					assets.mediaContent = null;
				}
				break;
			case 22:
				final RemoteAdHolder zwObj = (RemoteAdHolder) this.target;
				try
				{
					// A RemoteException from destroy is logged with the #007 message and not
					// rethrown.
					zwObj.destroy();
				}
				catch (RemoteException e)
				{
					AdsLog.remoteError("#007 Could not call remote method.", e);
				}
				break;
			case 23:
				((AdLoadTask) this.target).start();
				break;
			case 24:
				InitializationMonitor monitor = (InitializationMonitor) this.target;
				synchronized (monitor)
				{
					// Acts only if initialization has not completed by the time this runs; the
					// lock keeps the check and both writes together. The elapsed value is now
					// minus startTime narrowed to int, so a start of 1000 and a now of 31000
					// record 30000.
					if (!monitor.completed)
					{
						int i = (int)(AdsGlobals.instance.clock.now() - monitor.startTime);
						monitor.statusMap.put(
							"com.google.android.gms.ads.MobileAds",
							new AdapterState("com.google.android.gms.ads.MobileAds", false, i, "Timeout.")
						);
						// The Timeout entry is placed in statusMap before the future is failed
						// with a bare Exception.
						monitor.future.setException(new Exception());
					}
				}
				break;
			case 25:
				((AssetFetchTask) this.target).start();
				break;
			case 26:
				((ImageFetchTask) this.target).start();
				break;
			case 27:
				((VideoFetchTask) this.target).start();
				break;
			case 28:
				FlagStore flagStore = (FlagStore) this.target;
				// Hands a fresh editor from flagStore.settings to PreferenceWriter.commit along
				// with the label "persistFlags".
				PreferenceWriter.commit(flagStore.settings.edit(), "persistFlags");
				break;
			default :
				((v0_2) this.target).o0();
				break;
		}
		
	}
}
