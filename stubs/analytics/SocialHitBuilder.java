// Stand-in for Google Analytics' HitBuilders.SocialBuilder under its obfuscated name SocialHitBuilder (a "social" hit).
package analytics;

public class SocialHitBuilder extends HitBuilder<SocialHitBuilder> {
    public SocialHitBuilder() {
        super("social");
    }
}
