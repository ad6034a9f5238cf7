/*
 * Shows an ad in one of three ways picked by type. Type 0 shows a mediation interstitial and type
 * 1 a mediation rewarded video. Any other value launches an overlay from the stored overlay info.
 * The q0_2 constructor always sets type 2, so payload is a q0_2 in that case and a
 * MediationAdHolder otherwise. Callers of the holder constructor must pass 0 or 1.
 */
package ads.core;

import android.content.Context;

import com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel;
import com.google.android.gms.internal.ads.q0_2;

import core.Services;
import overlay.OverlayLauncher;
import util.AdLog;

public final class ShowAdAction implements AdShower {
    public final Object payload;
    public final int type;

    public ShowAdAction(MediationAdHolder holder, int type) {
        this.type = type;
        this.payload = holder;
    }

    public ShowAdAction(q0_2 overlayInfo) {
        this.type = 2;
        this.payload = overlayInfo;
    }

    @Override
    public final void show(boolean flag, Context context) throws ShowAdException {
        int i = this.type;
        // Both mediation branches call prepareToShow with the flag before the show call, then
        // rethrow adapter failures as ShowAdException carrying the original cause.
        if (i == 0) {
            MediationAdHolder holder = (MediationAdHolder) this.payload;
            try {
                ((MediationAdapterWrapper) holder.wrapper).prepareToShow(flag);
                MediationAdapterWrapper wrapper = (MediationAdapterWrapper) holder.wrapper;
                try {
                    wrapper.adapter.showInterstitial();
                    return;
                } catch (Throwable e) {
                    // Wrapping any Throwable lets the outer catch handle every adapter failure the
                    // same way; getCause below recovers the original.
                    throw new AdapterCallException(e);
                }
            } catch (AdapterCallException e) {
                AdLog.warn("Cannot show interstitial.");
                throw new ShowAdException(e.getCause());
            }
        }
        // Every value other than 0 and 1 takes the overlay path.
        if (i != 1) {
            q0_2 overlayInfo = (q0_2) this.payload;
            try {
                OverlayLauncher launcher = Services.instance.overlayLauncher;
                OverlayLauncher.launch(context, (AdOverlayInfoParcel) overlayInfo.get(), true);
                return;
            } catch (Exception e) {
                // Launch failures are swallowed, so unlike the mediation cases this path never
                // throws ShowAdException.
                return;
            }
        }
        MediationAdHolder videoHolder = (MediationAdHolder) this.payload;
        try {
            ((MediationAdapterWrapper) videoHolder.wrapper).prepareToShow(flag);
            MediationAdapterWrapper wrapper = (MediationAdapterWrapper) videoHolder.wrapper;
            try {
                wrapper.adapter.showVideo();
            } catch (Throwable e) {
                throw new AdapterCallException(e);
            }
        } catch (AdapterCallException e) {
            // Logged as an error with the exception, whereas the interstitial case only warns.
            AdLog.error("Cannot show rewarded video.", e);
            throw new ShowAdException(e.getCause());
        }
    }
}
