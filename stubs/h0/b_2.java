// Stand-in for the analytics ScreenViewBuilder under its obfuscated name h0.b_2 (a "screenview" hit).
package h0;

public class b_2 extends d_2<b_2> {
    public b_2() {
        super("screenview");
    }
}
