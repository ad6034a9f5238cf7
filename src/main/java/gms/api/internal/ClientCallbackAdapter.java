/*
 * Holds an o_2 manager reference so that tasks such as SignOutTask can reach that manager's
 * client.
 */
package gms.api.internal;

import com.google.android.gms.common.api.internal.o_2;
import com.google.android.gms.common.internal.a_2;

public final class ClientCallbackAdapter implements a_2.e_2 {

    public final o_2 manager;

    public ClientCallbackAdapter(o_2 manager) {
        this.manager = manager;
    }
}
