package ads.core;

/**
 * Flag for the ad rendering timeout.
 */
public final class RenderingConfig {
    /**
     * Rendering timeout in milliseconds, read from the flag, defaulting to 60000 (one minute).
     */
    public static ConfigFlag<Long> renderingTimeoutMs = ConfigFlag.ofLong("gads:rendering:timeout_ms", 60000L);
}
