/*
 * Groups three values of one type so they can be passed and returned together as one object.
 */
package ads.core;

import com.google.android.gms.internal.ads.cg;

public final class ComponentTriple {
    public final cg first;
    public final cg second;
    public final cg third;

    public ComponentTriple(cg first, cg second, cg third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
