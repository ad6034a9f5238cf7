// Stand-in for Play services' ConnectionResult under the obfuscated name playservices.ConnectionResult.
package playservices;

public class ConnectionResult extends common.ConnectionResult {
    public ConnectionResult(int code) {
        super(code);
    }
}
