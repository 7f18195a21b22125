package obvatia.cache;

/**
 * A cache of values of type T, optionally stored under an explicit key.
 */
public interface ICache<T> {

    /**
     * Empties the cache.
     */
    void clear();

    /**
     * Caches the value under its own key.
     */
    void addToCache(T value);

    /**
     * Caches the value under the given key.
     */
    void addToCache(Object key, T value);

    /**
     * Removes the value from the cache.
     */
    void removeFromCache(T value);

    /**
     * @return true when the value is cached
     */
    boolean isCached(T value);
}
