/*
 * Overrides device checks for API 18. A view counts as attached if the base check passes or it has
 * a window id. Free space in the data directory is reported in KiB only while the storage-stats
 * flag is on, otherwise -1, and the minimum SDK is reported as 14.
 */
package app.ads;

import android.annotation.TargetApi;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;

import ads.core.AdsConfig;
import ads.core.Flags;

@TargetApi(18)
public class DeviceInfoApi18 extends DeviceInfoBase {

    @Override
    public boolean isViewAttached(View view) {
        return super.isViewAttached(view) || view.getWindowId() != null;
    }

    @Override
    public final long getAvailableStorageKb() {
        if (!((Boolean) AdsConfig.instance.flags.get(Flags.storageStatsEnabled)).booleanValue()) {
            return -1;
        }

        // Example: 5,242,880 available bytes / 1024 = 5120 KiB; integer division drops any
        // remainder below 1 KiB.
        return new StatFs(Environment.getDataDirectory().getAbsolutePath()).getAvailableBytes() / 1024;
    }

    @Override
    public final int getMinSdkVersion() {
        return 14;
    }
}
