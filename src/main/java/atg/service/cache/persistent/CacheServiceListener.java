package atg.service.cache.persistent;

/**
 * Hears the life cycle of a cache service and the caches it adds and removes.
 */
public interface CacheServiceListener {
    /**
     * CacheServiceImpl calls these in the order the listeners were added.
     */
    void cacheServiceInitialized(CacheService pService);

    void cacheServiceDisposed(CacheService pService);

    void cacheAdded(CacheService pService, String pCacheName);

    void cacheRemoved(CacheService pService, String pCacheName);
}
