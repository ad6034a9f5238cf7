// Stand-in for Google Analytics' HitBuilders.ScreenViewBuilder under its obfuscated name CampaignHitBuilder
// (a "screenview" hit carrying campaign parameters; setOptional skips empty values).
package analytics;

public class CampaignHitBuilder extends HitBuilder<CampaignHitBuilder> {
    public CampaignHitBuilder() {
        super("screenview");
    }

    public CampaignHitBuilder setOptional(String key, String value) {
        if (value != null && !value.isEmpty()) params.put(key, value);
        return this;
    }
}
