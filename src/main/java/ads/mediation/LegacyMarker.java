/*
 * Deprecated empty interface; implementers provide no methods.
 */
package ads.mediation;

@Deprecated
public interface LegacyMarker {
}
