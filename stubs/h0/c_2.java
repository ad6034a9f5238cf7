// Stand-in for the analytics EventBuilder under its obfuscated name h0.c_2 (a "event" hit).
package h0;

public class c_2 extends d_2<c_2> {
    public c_2() {
        super("event");
    }
}
