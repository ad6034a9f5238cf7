// Stand-in for the Mobile Ads object wrapper (ObjectWrapper) under its obfuscated name w0.b_2.
package w0;

public class b_2<T> {
    public final T a;

    public b_2(T object) {
        a = object;
    }
}
