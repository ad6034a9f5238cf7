// Stand-in for Google Analytics' HitBuilders.TimingBuilder under its obfuscated name TimingHitBuilder (a "timing" hit).
package analytics;

public class TimingHitBuilder extends HitBuilder<TimingHitBuilder> {
    public TimingHitBuilder() {
        super("timing");
    }
}
