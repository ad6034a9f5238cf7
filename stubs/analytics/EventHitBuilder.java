// Stand-in for Google Analytics' HitBuilders.EventBuilder under its obfuscated name EventHitBuilder (a "event" hit).
package analytics;

public class EventHitBuilder extends HitBuilder<EventHitBuilder> {
    public EventHitBuilder() {
        super("event");
    }
}
