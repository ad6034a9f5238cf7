/*
 * Implements the a_2.f_2 client interface and ServiceConnection with fixed answers: queries return
 * false, zero, null or empty values, and c, u and f do nothing. The methods a, b, g, j and p,
 * along with l and both ServiceConnection callbacks, end in throw null, which raises
 * NullPointerException, so callers must not reach them.
 */
package gms.api.internal;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.a_2;
import com.google.android.gms.common.internal.d_2;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

import common.Feature;
import support.AccountAccessor;

// Placeholder client whose connection calls are not supported.
public final class StubServiceConnection implements a_2.f_2, ServiceConnection {

    @Override
    public final void c(@NonNull com.google.android.gms.common.internal.a_2.e_2 callbacks) {
    }

    @Override
    @WorkerThread
    public final boolean a() {
        Thread.currentThread();
        // throw null raises NullPointerException; the currentThread call before it does not change
        // the result.
        throw null;
    }

    @Override
    public final boolean d() {
        return false;
    }

    @Override
    @NonNull
    public final Set<Scope> e() {
        // An empty immutable set, so a caller cannot add scopes to it.
        return Collections.emptySet();
    }

    @Override
    @WorkerThread
    public final void g(@NonNull String str) {
        Thread.currentThread();
        throw null;
    }

    @Override
    public final boolean h() {
        return false;
    }

    @Override
    public final int i() {
        return 0;
    }

    @Override
    @WorkerThread
    public final boolean j() {
        Thread.currentThread();
        throw null;
    }

    @Override
    @NonNull
    public final Feature[] k() {
        // A new empty array on every call.
        return new Feature[0];
    }

    @Override
    @NonNull
    public final String l() {
        // Whatever d_2.i does with null, the throw that follows means no string is returned.
        d_2.i(null);
        throw null;
    }

    @Override
    @WorkerThread
    public final void p(@NonNull com.google.android.gms.common.internal.a_2.c_2 callbacks) {
        Thread.currentThread();
        throw null;
    }

    @Override
    @NonNull
    public final Intent q() {
        // A fresh Intent with no action or component set.
        return new Intent();
    }

    @Override
    public final boolean r() {
        return false;
    }

    @Override
    public final void u(@Nullable AccountAccessor accountAccessor, @Nullable Set<Scope> set) {
    }

    @Override
    public final void onServiceDisconnected(@NonNull ComponentName componentName) {
        throw null;
    }

    @Override
    public final void onServiceConnected(@NonNull ComponentName componentName, @NonNull IBinder iBinder) {
        throw null;
    }

    @Override
    @Nullable
    public final String n() {
        // Null, which the annotation permits.
        return null;
    }

    @Override
    @WorkerThread
    public final void b() {
        Thread.currentThread();
        throw null;
    }

    @Override
    public final void f(@NonNull String str, @Nullable FileDescriptor fileDescriptor, @NonNull PrintWriter printWriter, @Nullable String[] strArr) {
    }
}
