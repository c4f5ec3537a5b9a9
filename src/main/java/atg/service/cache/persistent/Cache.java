package atg.service.cache.persistent;

/**
 * A named cache held by a {@link CacheService}.
 */
public interface Cache {
    String getName();

    String getDisplayName();

    void setDisplayName(String pDisplayName);

    /**
     * CachePeriodicService runs maintenance only on a cache in state ALIVE.
     */
    CacheState getState();

    boolean isDiskPersistent();

    long getMemoryStoreSize();

    long getDiskStoreSize();

    boolean isStatisticsQueryable();

    Statistics getStatistics();

    void removeAll();

    boolean addCacheListener(CacheListener pListener);

    boolean removeCacheListener(CacheListener pListener);

    /** Expires the elements that have reached their time to live; run by the CachePeriodicService. */
    void performPeriodicMaintenance();
}
