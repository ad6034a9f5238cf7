/*
 * Adapts rewarded-video listener callbacks onto a mediation rewarded listener and forwards each
 * event across a remote interface. The single adapter field holds whatever its constructor
 * received. The rewarded callbacks cast it to AbstractAdViewAdapter, while forwardMediaContent
 * casts it to NativeAdMapper, so the type passed at construction decides which methods can run
 * without a ClassCastException. Each callback looks up the mediation listener from the adapter,
 * requires the main thread, logs the event, then calls the remote delegate with the adapter
 * wrapped in an ObjectWrapper; a RemoteException is logged, never propagated.
 */
package ads.runner;

import android.os.RemoteException;

import com.google.ads.mediation.AbstractAdViewAdapter;
import com.google.android.gms.common.internal.Preconditions;

import adsdk.InternalMediaContent;
import adsdk.MediationRewardedListener;
import adsdk.RemoteRewardItem;
import adsdk.RemoteRewardedListener;
import adsdk.RewardDetails;
import adsdk.RewardItemWrapper;
import callbacks.EventCallback;
import dynamic.ObjectWrapper;
import logging.AdLog;
import mapper.NativeAdMapper;
import media.MediaContent;
import mediation.MediationRewardedVideoAdListener;
import reward.RewardItem;
import reward.RewardedVideoAdListener;

public final class RewardedAdForwarder implements RewardedVideoAdListener {
    /**
     * Holds the constructor argument; each method casts it to the type it needs.
     */
    public Object adapter;

    public RewardedAdForwarder(int i) {
    }

    /**
     * The cast and getClass calls act as type and null checks on adapter and mediaContent,
     * throwing before anything is logged.
     */
    public void forwardMediaContent(MediaContent mediaContent) {
        ((NativeAdMapper) this.adapter).getClass();
        try {
            // keeps the RemoteException handler legal
            if (false) {
                throw (RemoteException) null;
            }
            if (mediaContent instanceof InternalMediaContent) {
                ((InternalMediaContent) mediaContent).getClass();
                throw null;
            }
            mediaContent.getClass();
            try {
                // keeps the RemoteException handler legal
                if (false) {
                    throw (RemoteException) null;
                }
                AdLog.debug("Use MediaContent provided by UnifiedNativeAd.getMediaContent");
            } catch (RemoteException e) {
                AdLog.error("Unable to call setMediaContent on delegate", e);
            }
        } catch (RemoteException e) {
            AdLog.error("Unable to call setMediaContent on delegate", e);
        }
    }

    /**
     * Sends the reward as RewardDetails built from the wrapped item's type and amount. rewardItem
     * must be a RewardItemWrapper, or the cast throws.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        MediationRewardedVideoAdListener mediationListener = AbstractAdViewAdapter.zza((AbstractAdViewAdapter) this.adapter);
        AbstractAdViewAdapter abstractAdViewAdapter = (AbstractAdViewAdapter) this.adapter;
        MediationRewardedListener rewardedListener = (MediationRewardedListener) mediationListener;
        // Null check on the listener obtained from the adapter: a missing listener throws
        // NullPointerException here, before the thread check.
        rewardedListener.getClass();
        // Throws IllegalStateException when called off the main thread, before any logging or
        // remote call.
        Preconditions.checkMainThread("#008 Must be called on the main UI thread.");
        AdLog.debug("Adapter called onRewarded.");
        try {
            if (rewardItem != null) {
                RemoteRewardedListener remoteListener = (RemoteRewardedListener) rewardedListener.delegate;
                ObjectWrapper<AbstractAdViewAdapter> wrapper = new ObjectWrapper<>(abstractAdViewAdapter);
                RemoteRewardItem item = ((RewardItemWrapper) rewardItem).item;
                // Type and amount are read in separate try blocks. A RemoteException in one only
                // logs a warning and leaves that field at its default (null type or amount 0),
                // while the other value is still forwarded.
                String type = null;
                if (item != null) {
                    try {
                        type = item.getType();
                    } catch (RemoteException e) {
                        AdLog.warning("Could not forward getType to RewardItem", e);
                    }
                }
                RemoteRewardItem amountItem = ((RewardItemWrapper) rewardItem).item;
                int amount = 0;
                if (amountItem != null) {
                    try {
                        amount = amountItem.getAmount();
                    } catch (RemoteException e) {
                        AdLog.warning("Could not forward getAmount to RewardItem", e);
                    }
                }
                remoteListener.onRewarded(wrapper, new RewardDetails(type, amount));
            } else {
                ((RemoteRewardedListener) rewardedListener.delegate).onRewarded(new ObjectWrapper<>(abstractAdViewAdapter), new RewardDetails("", 1));
            }
        } catch (RemoteException e) {
            // A failed remote onRewarded is logged at severe level and swallowed, so the caller
            // never sees it.
            AdLog.severe("#007 Could not call remote method.", e);
        }
    }

    /**
     * Forwards the close event, then clears state on the adapter through its static two-argument
     * call.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        MediationRewardedVideoAdListener mediationListener = AbstractAdViewAdapter.zza((AbstractAdViewAdapter) this.adapter);
        AbstractAdViewAdapter abstractAdViewAdapter = (AbstractAdViewAdapter) this.adapter;
        MediationRewardedListener rewardedListener = (MediationRewardedListener) mediationListener;
        rewardedListener.getClass();
        Preconditions.checkMainThread("#008 Must be called on the main UI thread.");
        AdLog.debug("Adapter called onAdClosed.");
        try {
            ((RemoteRewardedListener) rewardedListener.delegate).onAdClosed(new ObjectWrapper<>(abstractAdViewAdapter));
        } catch (RemoteException e) {
            AdLog.severe("#007 Could not call remote method.", e);
        }
        // Runs after the remote close, even when that call failed, because the RemoteException was
        // already caught above.
        AbstractAdViewAdapter.zza((AbstractAdViewAdapter) this.adapter, null);
    }


    /**
     * Passes the integer error code through unchanged, alongside the wrapped adapter.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        MediationRewardedVideoAdListener mediationListener = AbstractAdViewAdapter.zza((AbstractAdViewAdapter) this.adapter);
        AbstractAdViewAdapter abstractAdViewAdapter = (AbstractAdViewAdapter) this.adapter;
        MediationRewardedListener rewardedListener = (MediationRewardedListener) mediationListener;
        rewardedListener.getClass();
        Preconditions.checkMainThread("#008 Must be called on the main UI thread.");
        AdLog.debug("Adapter called onAdFailedToLoad.");
        try {
            ((RemoteRewardedListener) rewardedListener.delegate).onAdFailedToLoad(new ObjectWrapper<>(abstractAdViewAdapter), errorCode);
        } catch (RemoteException e) {
            AdLog.severe("#007 Could not call remote method.", e);
        }
    }

    /**
     * Same lookup, main-thread check and error handling as the other callbacks; forwards the
     * left-application event with no extra data.
     */
    @Override
    public void onRewardedVideoAdLeftApplication() {
        MediationRewardedVideoAdListener mediationListener = AbstractAdViewAdapter.zza((AbstractAdViewAdapter) this.adapter);
        AbstractAdViewAdapter abstractAdViewAdapter = (AbstractAdViewAdapter) this.adapter;
        MediationRewardedListener rewardedListener = (MediationRewardedListener) mediationListener;
        rewardedListener.getClass();
        Preconditions.checkMainThread("#008 Must be called on the main UI thread.");
        AdLog.debug("Adapter called onAdLeftApplication.");
        try {
            ((RemoteRewardedListener) rewardedListener.delegate).onAdLeftApplication(new ObjectWrapper<>(abstractAdViewAdapter));
        } catch (RemoteException e) {
            AdLog.severe("#007 Could not call remote method.", e);
        }
    }


    /**
     * Forwards the loaded event; unlike the close callback, it leaves the adapter's state
     * untouched.
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        MediationRewardedVideoAdListener mediationListener = AbstractAdViewAdapter.zza((AbstractAdViewAdapter) this.adapter);
        AbstractAdViewAdapter abstractAdViewAdapter = (AbstractAdViewAdapter) this.adapter;
        MediationRewardedListener rewardedListener = (MediationRewardedListener) mediationListener;
        rewardedListener.getClass();
        Preconditions.checkMainThread("#008 Must be called on the main UI thread.");
        AdLog.debug("Adapter called onAdLoaded.");
        try {
            ((RemoteRewardedListener) rewardedListener.delegate).onAdLoaded(new ObjectWrapper<>(abstractAdViewAdapter));
        } catch (RemoteException e) {
            AdLog.severe("#007 Could not call remote method.", e);
        }
    }

    /**
     * Forwards the opened event with only the wrapped adapter as argument.
     */
    @Override
    public void onRewardedVideoAdOpened() {
        MediationRewardedVideoAdListener mediationListener = AbstractAdViewAdapter.zza((AbstractAdViewAdapter) this.adapter);
        AbstractAdViewAdapter abstractAdViewAdapter = (AbstractAdViewAdapter) this.adapter;
        MediationRewardedListener rewardedListener = (MediationRewardedListener) mediationListener;
        rewardedListener.getClass();
        Preconditions.checkMainThread("#008 Must be called on the main UI thread.");
        AdLog.debug("Adapter called onAdOpened.");
        try {
            ((RemoteRewardedListener) rewardedListener.delegate).onAdOpened(new ObjectWrapper<>(abstractAdViewAdapter));
        } catch (RemoteException e) {
            AdLog.severe("#007 Could not call remote method.", e);
        }
    }

    /**
     * Forwards video completion; the reward itself arrives separately through onRewarded.
     */
    @Override
    public void onRewardedVideoCompleted() {
        MediationRewardedVideoAdListener mediationListener = AbstractAdViewAdapter.zza((AbstractAdViewAdapter) this.adapter);
        AbstractAdViewAdapter abstractAdViewAdapter = (AbstractAdViewAdapter) this.adapter;
        MediationRewardedListener rewardedListener = (MediationRewardedListener) mediationListener;
        rewardedListener.getClass();
        Preconditions.checkMainThread("#008 Must be called on the main UI thread.");
        AdLog.debug("Adapter called onVideoCompleted.");
        try {
            ((RemoteRewardedListener) rewardedListener.delegate).onVideoCompleted(new ObjectWrapper<>(abstractAdViewAdapter));
        } catch (RemoteException e) {
            AdLog.severe("#007 Could not call remote method.", e);
        }
    }


    /**
     * Forwards video start; like every callback here, it must run on the main thread.
     */
    @Override
    public void onRewardedVideoStarted() {
        MediationRewardedVideoAdListener mediationListener = AbstractAdViewAdapter.zza((AbstractAdViewAdapter) this.adapter);
        AbstractAdViewAdapter abstractAdViewAdapter = (AbstractAdViewAdapter) this.adapter;
        MediationRewardedListener rewardedListener = (MediationRewardedListener) mediationListener;
        rewardedListener.getClass();
        Preconditions.checkMainThread("#008 Must be called on the main UI thread.");
        AdLog.debug("Adapter called onVideoStarted.");
        try {
            ((RemoteRewardedListener) rewardedListener.delegate).onVideoStarted(new ObjectWrapper<>(abstractAdViewAdapter));
        } catch (RemoteException e) {
            AdLog.severe("#007 Could not call remote method.", e);
        }
    }

    /**
     * With an EventCallback stored, the rewarded callbacks' AbstractAdViewAdapter cast throws
     * ClassCastException.
     */
    public RewardedAdForwarder(EventCallback callback) {
        adapter = callback;
    }

    /**
     * The form used by the rewarded callbacks, which read the listener from this adapter.
     */
    public RewardedAdForwarder(AbstractAdViewAdapter adViewAdapter) {
        adapter = adViewAdapter;
    }

    /**
     * The form forwardMediaContent expects, since that method casts adapter to NativeAdMapper.
     */
    public RewardedAdForwarder(NativeAdMapper mapper) {
        this.adapter = mapper;
    }
}
