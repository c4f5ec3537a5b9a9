package atg.service.cache.persistent;

import atg.nucleus.GenericService;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.Servlet;

/**
 * Base of a {@link CacheService} component: its periodic maintenance service, its cache directory
 * and its listeners.
 */
public abstract class CacheServiceImpl extends GenericService implements CacheService {
    private CachePeriodicService mCachePeriodicService;
    private String mCacheBaseDirectory;
    /**
     * Notifications iterate a snapshot, so a listener may remove itself during a callback. Each
     * add or remove copies the list.
     */
    private final List<CacheServiceListener> mCacheServiceListeners = new CopyOnWriteArrayList<CacheServiceListener>();

    public CachePeriodicService getCachePeriodicService() {
        return mCachePeriodicService;
    }

    public void setCachePeriodicService(CachePeriodicService pCachePeriodicService) {
        mCachePeriodicService = pCachePeriodicService;
    }

    /**
     * @beaninfo description: Directory under which each cache service keeps its disk stores and
     *           serialized caches, in a directory named after the component.
     */
    public String getCacheBaseDirectory() {
        return mCacheBaseDirectory;
    }

    public void setCacheBaseDirectory(String pCacheBaseDirectory) {
        mCacheBaseDirectory = pCacheBaseDirectory;
    }

    /**
     * The directory of this component under the cache base directory, the same on every start, or
     * null when no base directory is set.
     */
    public String getComponentSpecificCacheDirectory() {
        if (getCacheBaseDirectory() == null) {
            return null;
        }
        // With base /var/cache and component /atg/Cache, this gives /var/cache/atg/Cache. A
        // component without an absolute name falls back to its class name.
        String name = (getAbsoluteName() == null) ? getClass().getName() : getAbsoluteName();
        // A relative base directory is resolved against the working directory.
        return new File(getCacheBaseDirectory(), name).getAbsolutePath();
    }

    public void addCacheServiceListener(CacheServiceListener pListener) {
        mCacheServiceListeners.add(pListener);
    }

    public void removeCacheServiceListener(CacheServiceListener pListener) {
        mCacheServiceListeners.remove(pListener);
    }

    protected void listenersNotifyInitialized() {
        for (CacheServiceListener listener : mCacheServiceListeners) {
            listener.cacheServiceInitialized(this);
        }
    }

    protected void listenersNotifyDisposed() {
        for (CacheServiceListener listener : mCacheServiceListeners) {
            listener.cacheServiceDisposed(this);
        }
    }

    protected void listenersNotifyCacheAdded(String pCacheName) {
        for (CacheServiceListener listener : mCacheServiceListeners) {
            listener.cacheAdded(this, pCacheName);
        }
    }

    protected void listenersNotifyCacheRemoved(String pCacheName) {
        for (CacheServiceListener listener : mCacheServiceListeners) {
            listener.cacheRemoved(this, pCacheName);
        }
    }

    @Override
    protected Servlet createAdminServlet() {
        return new CacheServiceAdminServlet(this, getNucleus());
    }
}
