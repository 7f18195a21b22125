package obvatia.bl.applicationaccess;

import obvatia.cache.ObjectsCache;
import obvatia.cache.PersistentObjectsCache;

/**
 * Creates the transaction caches by cache ID. Caches 0 to 3 hold persistent objects by class and
 * ID (objects loaded with or without their info, objects written by the application server and
 * child objects); the other caches hold values under a key chosen by the caller.
 */
public final class CacheFactory {

	/**
	 * Highest cache ID that holds persistent objects by class and ID.
	 */
	public static final int LAST_PERSISTENT_OBJECTS_CACHE = 3;

	/**
	 * Holds only the static factory, so no instances are made.
	 */
	private CacheFactory() {
	}

	public static ObjectsCache createCache(int cacheID) {
		// IDs 0 to 3 get a cache keyed by class and ID. Negative IDs and IDs above 3 get a cache
		// keyed by the caller.
		if (cacheID >= 0 && cacheID <= LAST_PERSISTENT_OBJECTS_CACHE) {
			return new PersistentObjectsCache();
		}
		return new ObjectsCache();
	}
}
