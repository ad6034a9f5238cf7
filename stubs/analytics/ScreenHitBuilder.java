// Stand-in for Google Analytics' HitBuilders.ScreenViewBuilder under its obfuscated name ScreenHitBuilder (a "screenview" hit).
package analytics;

public class ScreenHitBuilder extends HitBuilder<ScreenHitBuilder> {
    public ScreenHitBuilder() {
        super("screenview");
    }
}
