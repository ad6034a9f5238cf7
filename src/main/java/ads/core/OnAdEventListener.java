/*
 * Binder interface with one no-argument callback for an ad event.
 */
package ads.core;

import android.os.IInterface;

public interface OnAdEventListener extends IInterface {
    void onEvent();
}
