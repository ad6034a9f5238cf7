// Stand-in for Play services' sign-in client under the obfuscated name AuthClient.
package signinclient;

import com.google.android.gms.common.api.Api;

public class AuthClient implements Api.Client {
    @Override
    public boolean requiresSignIn() {
        return false;
    }
}
