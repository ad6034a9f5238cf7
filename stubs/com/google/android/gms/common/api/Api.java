// Stand-in for Play services' Api: a = client builder, b = client key, c = name.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.internal.ClientSettings;

public class Api<O> extends a_2<O> {
    public final AbstractClientBuilder<?, O> a;
    public final Object b;
    public final String c;

    public Api(String name, AbstractClientBuilder<?, O> builder, Object key) {
        a = builder;
        b = key;
        c = name;
    }

    public interface Client {
        boolean requiresSignIn();
    }

    public abstract static class AbstractClientBuilder<T extends Client, O> {
        public abstract T buildClient(Context context, Looper looper, ClientSettings settings, O options,
                c_2.a_2 connected, c_2.b_2 failed);
    }
}
