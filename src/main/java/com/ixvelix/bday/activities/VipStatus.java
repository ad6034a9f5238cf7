/*
 * Reports whether the current user in AppSettings is VIP; the pack screen uses this to pick VIP
 * prices.
 */
package com.ixvelix.bday.activities;

import com.ixvelix.bday.AppSettings;

public final class VipStatus {
    public static boolean isVip2() {
        return AppSettings.getInstance().getUser().isVip();
    }
}
