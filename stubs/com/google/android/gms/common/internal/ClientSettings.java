// Stand-in for Play services' ClientSettings (d = the optional-API settings map).
package com.google.android.gms.common.internal;

import android.accounts.Account;
import android.view.View;

import java.util.Map;
import java.util.Set;

import signin.AuthOptions;

public class ClientSettings {
    public final Map<?, ?> d;

    public ClientSettings(Account account, Set<?> scopes, Map<?, ?> optionalApis, int gravity, View popup,
            String packageName, String className, AuthOptions options) {
        // All other constructor arguments are ignored.
        d = optionalApis;
    }
}
