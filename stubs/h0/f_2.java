// Stand-in for the analytics TimingBuilder under its obfuscated name h0.f_2 (a "timing" hit).
package h0;

public class f_2 extends d_2<f_2> {
    public f_2() {
        super("timing");
    }
}
