/*
 * Handles the Google Play install-referrer broadcast. It URL-decodes the referrer extra and reads
 * its campaign parameter; when that is non-empty, it stores the campaign through RetentionHelper
 * and at once sends a retention request that carries it. Any exception is printed and swallowed
 * inside onReceive.
 */
package com.ixvelix.crosspromosdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.net.URLDecoder;

public class ReferrerReceiver extends BroadcastReceiver {

    /**
     * Override the onReceive method to capture Google Play Referral events
     * @param context Activity or Service
     * @param intent The intent containing the referral information
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if( intent != null && intent.getAction().equals("com.android.vending.INSTALL_REFERRER") ) {
                String referrer = intent.getStringExtra("referrer");

                if( referrer != null ) {
                    // Prefixing "?" lets the decoded referrer parse as a query string, so
                    // "campaign%3Dspring" becomes "?campaign=spring" and yields campaign "spring".
                    Uri uri = Uri.parse("?" + URLDecoder.decode(referrer, "UTF-8"));
                    String campaign = uri.getQueryParameter("campaign");

                    if( campaign != null && campaign.length() > 0 ) {
                        RetentionHelper retentionHelper = new RetentionHelper(context);
                        // The campaign must be stored first, because trackRetention reads it back
                        // from preferences to add it to the request.
                        retentionHelper.setCampaign(campaign);
                        retentionHelper.trackRetention();
                    }
                    Log.v("campaign", ">" + uri);
                    Log.v("campaign", ">" + campaign);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
