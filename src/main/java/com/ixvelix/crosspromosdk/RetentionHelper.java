/*
 * Keeps the install campaign in a private preferences file named after the app package plus
 * ".REFERRER". It also forwards retention tracking to CrossPromo.trackRetention, which reads the
 * campaign back through getCampaign.
 */
package com.ixvelix.crosspromosdk;

import android.content.Context;
import android.content.SharedPreferences;

class RetentionHelper {
    private static final String SHARED_PREFERENCES_CAMPAIGN = "CAMPAIGN";
    private Context context;

    public RetentionHelper(Context context) {
        this.context = context;
    }

    private SharedPreferences getSharedPreference(Context context) {
        return context.getSharedPreferences(context.getPackageName() + ".REFERRER", Context.MODE_PRIVATE);
    }

    public String getCampaign() {
        // Returns null when no campaign was stored, so the retention request leaves out the
        // campaign parameter.
        return getSharedPreference(context).getString(SHARED_PREFERENCES_CAMPAIGN, null);
    }

    public void setCampaign(String campaign) {
        SharedPreferences preferences = getSharedPreference(context);
        // commit writes the value to storage before returning rather than in the background.
        preferences.edit().putString(SHARED_PREFERENCES_CAMPAIGN, campaign).commit();
    }

    public void trackRetention() {
        CrossPromo.trackRetention(context);
    }
}
