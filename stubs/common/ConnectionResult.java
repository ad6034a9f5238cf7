// Stand-in for Play services' ConnectionResult under the obfuscated name common.ConnectionResult
// (code 0 = success, 1 = service missing).
package common;

public class ConnectionResult {
    public final int code;

    public ConnectionResult(int code) {
        this.code = code;
    }
}
