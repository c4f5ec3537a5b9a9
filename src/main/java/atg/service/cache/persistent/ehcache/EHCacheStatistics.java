/*
 * Adapts ehcache's own statistics object to the Statistics interface by passing each call to the
 * wrapped instance. Two names differ: getMisses reads getCacheMisses, and getSize reads
 * getObjectCount.
 */
package atg.service.cache.persistent.ehcache;

import atg.service.cache.persistent.Statistics;

import java.io.Serializable;

class EHCacheStatistics implements Statistics, Serializable {

    public static String CLASS_VERSION =
        "$Id: //product/DAS/version/10.0.3/Java/atg/service/cache/persistent/ehcache/EHCacheStatistics.java#2 $$Change: 651448 $";

    /**
     * Set once in the constructor and never reassigned here; a null argument makes every method
     * throw NullPointerException.
     */
    private net.sf.ehcache.Statistics mStatistics;

    /**
     * Wraps the given ehcache statistics.
     */
    EHCacheStatistics(final net.sf.ehcache.Statistics pStatistics) {
        mStatistics = pStatistics;
    }

    public long getCacheHits() {
        return mStatistics.getCacheHits();
    }

    public long getInMemoryHits() {
        return mStatistics.getInMemoryHits();
    }

    public long getOnDiskHits() {
        return mStatistics.getOnDiskHits();
    }

    public long getMisses() {
        return mStatistics.getCacheMisses();
    }
    
    public long getSize() {
        return mStatistics.getObjectCount();
    }
    
    public long getEvictionCount() {
        return mStatistics.getEvictionCount();
    }
    
    public void clearStatistics() {
        // This resets the counters on the wrapped ehcache object itself, since this class keeps no
        // copy of its own.
        mStatistics.clearStatistics();
    }
    
    public float getAverageGetTime() {
        return mStatistics.getAverageGetTime();
    }
    
    public String getStatisticsAccuracyDescription() {
        return mStatistics.getStatisticsAccuracyDescription();
    }

}
