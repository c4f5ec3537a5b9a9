package atg.service.cache.persistent;

import atg.nucleus.logging.ApplicationLogging;

/**
 * A service that holds named caches.
 */
public interface CacheService extends ApplicationLogging {
    /**
     * A name listed here may have no live cache; callers skip those.
     */
    String[] getCacheNames();

    /** The live cache of that name, or null. */
    Cache getCache(String pCacheName);
}
