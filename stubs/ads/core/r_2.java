// Stand-in for a Mobile Ads settings flag under its obfuscated name r_2, holding its value.
package ads.core;

public class r_2<T> {
    public final T a;

    public r_2(T value) {
        a = value;
    }
}
