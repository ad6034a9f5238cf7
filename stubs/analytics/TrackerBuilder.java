// Stand-in for Google Analytics' HitBuilders.HitBuilder under its obfuscated name TrackerBuilder.
package analytics;

public class TrackerBuilder<T extends TrackerBuilder<T>> extends HitParamsBuilder<T> {
    protected TrackerBuilder(String type) {
        super(type);
    }
}
