/*
 * Holds the parts that every cache implementation shares: the service that owns it, a display
 * name, an invalidation switch and a list of listeners that is made on demand. Subclasses report
 * element changes through the protected notify methods. Each of those copies the listener list
 * under the list's lock and then calls the listeners outside that lock. nonBlockingRemoveAll hands
 * removeAll to a daemon thread and returns at once.
 */
package atg.service.cache.persistent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of a {@link Cache}: its service, display name, invalidation switch and listeners. The
 * display name and invalidation switch are kept when the cache is serialized; the service and the
 * listeners are not.
 */
public abstract class AbstractCache implements Cache, Serializable {
    /**
     * Transient, so it is null after deserialization until setCacheService is called again.
     */
    private transient CacheService mCacheService;
    /**
     * Can be null, so read it only through getCacheListeners.
     */
    private transient List<CacheListener> mCacheListeners;
    private String mDisplayName;
    /**
     * Only stored here; nothing in this class reads it.
     */
    private boolean mDisableInvalidation;

    public AbstractCache() {
    }

    public AbstractCache(CacheService pCacheService) {
        mCacheService = pCacheService;
    }

    public CacheService getCacheService() {
        return mCacheService;
    }

    public void setCacheService(CacheService pCacheService) {
        mCacheService = pCacheService;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String pDisplayName) {
        mDisplayName = pDisplayName;
    }

    public boolean isDisableInvalidation() {
        return mDisableInvalidation;
    }

    public void setDisableInvalidation(boolean pDisableInvalidation) {
        mDisableInvalidation = pDisableInvalidation;
    }

    /** The listeners of this cache; made again when null after deserialization. */
    public synchronized List<CacheListener> getCacheListeners() {
        // A deserialized cache starts with an empty list, because listeners added before
        // serialization are not restored.
        if (mCacheListeners == null) {
            mCacheListeners = new ArrayList<CacheListener>();
        }
        return mCacheListeners;
    }

    public boolean addCacheListener(CacheListener pListener) {
        // Adding, removing and copying all lock the list itself, so they exclude one another.
        synchronized (getCacheListeners()) {
            return getCacheListeners().add(pListener);
        }
    }

    public boolean removeCacheListener(CacheListener pListener) {
        synchronized (getCacheListeners()) {
            return getCacheListeners().remove(pListener);
        }
    }

    private CacheListener[] listeners() {
        synchronized (getCacheListeners()) {
            // The copy lets the notify loops run without the lock, and a listener added or removed
            // during a loop does not change that loop.
            return getCacheListeners().toArray(new CacheListener[0]);
        }
    }

    protected void notifyElementAdded(CacheElement pElement) {
        // Listeners are called in the order they were added. An exception from one of them
        // propagates and skips the listeners after it.
        for (CacheListener listener : listeners()) {
            listener.notifyElementAdded(pElement);
        }
    }

    protected void notifyElementUpdated(CacheElement pElement) {
        for (CacheListener listener : listeners()) {
            listener.notifyElementUpdated(pElement);
        }
    }

    protected void notifyElementRemoved(CacheElement pElement) {
        for (CacheListener listener : listeners()) {
            listener.notifyElementRemoved(pElement);
        }
    }

    protected void notifyElementEvicted(CacheElement pElement) {
        for (CacheListener listener : listeners()) {
            listener.notifyElementEvicted(pElement);
        }
    }

    protected void notifyRemoveAll() {
        for (CacheListener listener : listeners()) {
            listener.notifyRemoveAll();
        }
    }

    protected void notifyListenerDispose() {
        for (CacheListener listener : listeners()) {
            listener.notifyListenerDispose();
        }
    }

    /** Runs {@link #removeAll()} on a background thread. */
    public void nonBlockingRemoveAll() {
        // getName comes from the subclass and only names the thread.
        Thread thread = new Thread(this::removeAll, "removeAll " + getName());
        // A daemon thread does not hold up JVM exit. The caller never sees the result or any
        // exception of removeAll.
        thread.setDaemon(true);
        thread.start();
    }
}
