/*
 * Delivers an ad failure to a local handler first and then, when a remote listener is set, to that
 * listener twice: once with the full error and once with only its code.
 */
package ads.core;

import android.os.RemoteException;

import util.AdLog;

public final class ForwardingEventHandler implements AdFailureListener {

    public final LocalFailureHandler primary;
    public final RemoteAdListener secondary;

    public ForwardingEventHandler(LocalFailureHandler primary, RemoteAdListener secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void onAdFailed(AdErrorInfo error) {
        LocalFailureHandler primaryHandler = this.primary;
        RemoteAdListener remoteListener = this.secondary;
        // primary must not be null, since it is called unconditionally and before either remote
        // call.
        primaryHandler.onAdFailed(error);
        if (remoteListener != null) {
            try {
                remoteListener.onAdFailedWithError(error);
            } catch (RemoteException e) {
                AdLog.reportError("#007 Could not call remote method.", e);
            }
        }
        // Each remote call has its own try, so a RemoteException from the full-error call still
        // lets the code-only call run.
        if (remoteListener != null) {
            try {
                remoteListener.onAdFailedWithCode(error.code);
            } catch (RemoteException e2) {
                AdLog.reportError("#007 Could not call remote method.", e2);
            }
        }
    }
}
