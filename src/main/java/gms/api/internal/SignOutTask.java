/*
 * Runnable that calls g on the client of a ClientCallbackAdapter's manager with a message naming
 * the client class and saying it was signed out.
 */
package gms.api.internal;

import com.google.android.gms.common.api.a_2;

public final class SignOutTask implements Runnable {

    public final ClientCallbackAdapter owner;

    public SignOutTask(ClientCallbackAdapter clientCallbackAdapter) {
        this.owner = clientCallbackAdapter;
    }

    @Override
    public final void run() {
        a_2.f_2 client = this.owner.manager.e;
        client.g(client.getClass().getName().concat(" disconnecting because it was signed out."));
    }
}
