// Stand-in for Play services' SignInOptions under the obfuscated name AuthOptions.
package signin;

public class AuthOptions {
    public static final AuthOptions DEFAULT = new AuthOptions();
}
