/*
 * Connection callbacks plus a failure hook that also receives the failing API and its autoManage
 * flag.
 */
package gms.api.internal;

import com.google.android.gms.common.api.a_2;
import com.google.android.gms.common.api.c_2;

import common.ConnectionResult;

public interface ConnectionHelper extends c_2.a_2 {
    void notifyConnectionFailed(ConnectionResult connectionResult, a_2<?> api, boolean autoManage);
}
