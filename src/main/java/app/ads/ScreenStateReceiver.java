/*
 * Broadcast receiver whose behaviour is picked by constructor through mode. Mode 0 records screen
 * state in the c field of an h_2 object, and mode 1 asks a ScreenMonitor to recheck screen state
 * on each broadcast it receives.
 */
package app.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.google.android.gms.ads.internal.util.h_2;

import ads.core.ScreenMonitor;
import ads.runner.TextUtilsKt;

public final class ScreenStateReceiver extends BroadcastReceiver {
    /**
     * 0 for the h_2 constructor and 1 for the ScreenMonitor one; onReceive casts target according
     * to this value.
     */
    public int mode = 0;
    public final Object target;

    public ScreenStateReceiver(h_2 target, TextUtilsKt textUtils) {
        super();
        this.target = target;
    }

    public ScreenStateReceiver(ScreenMonitor manager) {
        super();
        mode = 1;
        target = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (mode) {
            case 0:
                boolean screenState;
                // USER_PRESENT stores true and SCREEN_OFF stores false. Any other action returns
                // with the field unchanged, so SCREEN_ON alone never stores true.
                if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                    screenState = true;
                } else if (!Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    return;
                } else {
                    screenState = false;
                }
                h_2 h2 = (h_2) target;
                h2.c = screenState;

                return;
            default:
                ScreenMonitor manager = (ScreenMonitor) target;
                Handler handler = ScreenMonitor.handler;
                // This branch checks no action, so every broadcast triggers a recheck.
                manager.checkScreenState();
        }
    }
}
