/*
 * Abstract base whose subclasses supply one no-argument run body.
 */
package gms.api.internal;

public abstract class AbstractTask {
    public abstract void run();
}
