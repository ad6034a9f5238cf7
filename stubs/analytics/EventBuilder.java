// Stand-in for Google Analytics' HitBuilders.EventBuilder under its obfuscated name EventBuilder (a "event" hit).
package analytics;

public class EventBuilder extends HitBuilder<EventBuilder> {
    public EventBuilder() {
        super("event");
    }
}
