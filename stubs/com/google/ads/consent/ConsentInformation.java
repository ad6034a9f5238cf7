// Stand-in for the Consent SDK's ConsentInformation: the update reports UNKNOWN, as for a device that
// never gave consent; no server is asked.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static final ConsentInformation INSTANCE = new ConsentInformation();

    public static ConsentInformation getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * This is ignored here, while the SDK uses it to fake the device's location for testing.
     */
    public void setDebugGeography(DebugGeography geography) {
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
            }
        });
    }
}
