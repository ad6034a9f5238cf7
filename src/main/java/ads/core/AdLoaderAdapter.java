package ads.core;

/**
 * Loads ads of a given type.
 *
 * @param <AdT> The type of the ad that will be loaded.
 */
public interface AdLoaderAdapter<AdT> {

    /**
     * Reports whether this adapter can serve the request before load is called.
     */
    boolean canLoad(LoadRequest request, AdLoaderListener adLoaderListener);

    AsyncResult<AdT> load(LoadRequest request, AdLoaderListener adLoaderListener);
}
