package atg.service.cache.persistent;

/**
 * Hears the changes of a cache it is added to with {@link Cache#addCacheListener}.
 */
public interface CacheListener {
    /**
     * AbstractCache calls these on a copy of its listener list, so a listener may add or remove
     * listeners while being notified.
     */
    void notifyElementAdded(CacheElement pElement);

    void notifyElementUpdated(CacheElement pElement);

    void notifyElementRemoved(CacheElement pElement);

    void notifyElementEvicted(CacheElement pElement);

    void notifyRemoveAll();

    void notifyListenerDispose();
}
