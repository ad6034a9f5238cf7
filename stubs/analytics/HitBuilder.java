// Stand-in for Google Analytics' HitBuilders.HitBuilder under its obfuscated name HitBuilder;
// new HitBuilder() builds a screen view.
package analytics;

public class HitBuilder<T extends HitBuilder<T>> extends TrackerBuilder<T> {
    /**
     * Sets a screenview hit type here; the constructor of Google Analytics' HitBuilders.HitBuilder
     * sets no hit type.
     */
    public HitBuilder() {
        this("screenview");
    }

    protected HitBuilder(String type) {
        super(type);
    }
}
