/*
 * Tracks one client's sign-in inputs (an account accessor, scopes and a connecting flag) for an
 * API key inside the c_2 manager. Results arriving through a are not handled in place: a posts a
 * SignInFailureTask to the manager's handler q, which reads this state when it runs.
 * onSignInFailed instead runs directly and reports the failure to the connection stored under the
 * same key.
 */
package gms.api.internal;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.a_2;
import com.google.android.gms.common.api.internal.c_2;
import com.google.android.gms.common.api.internal.o_2;
import com.google.android.gms.common.internal.d_2;

import java.util.Set;

import common.ConnectionResult;
import support.AccountAccessor;

public final class SignInState implements com.google.android.gms.common.internal.a_2.c_2, SignInListener {

    public final a_2.f_2 client;
    public final ApiKey<?> apiKey;
    @Nullable
    public AccountAccessor accountAccessor;
    @Nullable
    public Set<Scope> scopes;
    public boolean connecting;
    public final c_2 apiManager;

    public SignInState(c_2 apiManager, a_2.f_2 client, ApiKey apiKey) {
        this.apiManager = apiManager;
        // Starts empty; SignInFailureTask sets connecting to true on a successful result.
        this.accountAccessor = null;
        this.scopes = null;
        this.connecting = false;
        this.client = client;
        this.apiKey = apiKey;
    }

    @Override
    public final void a(@NonNull ConnectionResult connectionResult) {
        Handler handler = this.apiManager.q;
        handler.post(new SignInFailureTask(this, connectionResult));
    }

    @WorkerThread
    public final void onSignInFailed(ConnectionResult connectionResult) {
        // When the manager holds no connection for this key, the failure is dropped.
        o_2 connection = this.apiManager.m.get(this.apiKey);
        if (connection != null) {
            d_2.c(connection.p.q);
            a_2.f_2 client = connection.e;
            String name = client.getClass().getName();
            String valueOf = String.valueOf(connectionResult);
            // The buffer is sized for the text: 25 covers the fixed parts, 19 plus 6 characters.
            // For example, name "X" and result "R" give "onSignInFailed for X with R".
            client.g(new StringBuilder(name.length() + 25 + valueOf.length()).append("onSignInFailed for ").append(name).append(" with ").append(valueOf).toString());
            // The result then goes to the connection, as in SignInFailureTask's failure path.
            connection.q(connectionResult, null);
        }
    }
}
