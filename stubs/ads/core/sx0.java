// Stand-in for the Mobile Ads globals under their obfuscated name sx0: j.f.a(flag) reads a flag's value.
package ads.core;

public class sx0 {
    public static final sx0 j = new sx0();
    public final Flags f = new Flags();

    public static class Flags {
        public <T> T a(r_2<T> flag) {
            return flag.a;
        }
    }
}
