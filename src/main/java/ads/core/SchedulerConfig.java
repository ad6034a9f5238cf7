/*
 * Bundles the scheduled executor, the task configuration and settings, and a source of
 * SchedulerTarget instances into one value fixed at construction.
 */
package ads.core;

import java.util.concurrent.ScheduledExecutorService;

public final class SchedulerConfig {
    public final ScheduledExecutorService executor;

    public final TaskConfig config;
    public final TaskSettings settings;
    public final InstanceSource<SchedulerTarget> provider;

    public SchedulerConfig(ScheduledExecutorService executor, TaskConfig config, TaskSettings settings, InstanceSource<SchedulerTarget> provider) {
        this.executor = executor;
        this.config = config;
        this.settings = settings;
        this.provider = provider;
    }
}
