package atg.service.cache.persistent;

/**
 * A key and value held in a cache, with its expiry settings and statistics.
 */
public interface CacheElement {
    Object getKey();

    Object getValue();

    /**
     * The setters return a CacheElement so calls can be chained, as in
     * e.setTimeToLiveSeconds(60).setTimeToIdleSeconds(30).
     */
    CacheElement setTimeToLiveSeconds(int pTimeToLiveSeconds);

    int getTimeToLiveSeconds();

    CacheElement setTimeToIdleSeconds(int pTimeToIdleSeconds);

    int getTimeToIdleSeconds();

    long getCreationTime();

    long getLastAccessTime();

    long getHitCount();

    long getLastUpdateTime();

    boolean isExpired();

    CacheElement setEternal(boolean pEternal);

    boolean isEternal();

    /** The element of the underlying cache library that this element wraps. */
    Object getNativeCacheElement();

    /** Appends the element's statistics to pStringBuilder, or to a new builder when it is null. */
    StringBuilder statisticsAsString(StringBuilder pStringBuilder);
}
