/*
 * Hit, miss, size, eviction and timing figures of one cache, which clearStatistics resets.
 */
package atg.service.cache.persistent;

/**
 * The usage statistics of a cache.
 */
public interface Statistics {
    long getCacheHits();

    long getInMemoryHits();

    long getOnDiskHits();

    long getMisses();

    long getSize();

    long getEvictionCount();

    void clearStatistics();

    float getAverageGetTime();

    String getStatisticsAccuracyDescription();
}
