// Stand-in for the Mobile Ads request internals under the obfuscated name c01.
package ads.core;

public class c01 {
    public c01(b01 builder) {
    }
}
