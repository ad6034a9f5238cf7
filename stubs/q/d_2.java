// Stand-in for the Mobile Ads AdRequest (with its Builder, a_2) under its obfuscated name q.d_2.
package q;

public class d_2 {
    public d_2(a_2 builder) {
    }

    public static class a_2 {
    }
}
