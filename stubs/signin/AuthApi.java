// Stand-in for Play services' sign-in Api under the obfuscated name AuthApi.
package signin;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.c_2;
import com.google.android.gms.common.internal.ClientSettings;

import signinclient.AuthClient;

public class AuthApi {
    public static final Api.AbstractClientBuilder<AuthClient, AuthOptions> CLIENT_BUILDER =
            new Api.AbstractClientBuilder<AuthClient, AuthOptions>() {
                @Override
                public AuthClient buildClient(Context context, Looper looper, ClientSettings settings,
                        AuthOptions options, c_2.a_2 connected, c_2.b_2 failed) {
                    // Ignores all its arguments, unlike Play services, whose sign-in client is
                    // built from them.
                    return new AuthClient();
                }
            };
    public static final Api<AuthOptions> API = new Api<>("SignIn.API", CLIENT_BUILDER, new Object());
}
