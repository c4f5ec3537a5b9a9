/*
 * Keeps a snapshot array of the caches of each registered cache service and runs maintenance on
 * each of those caches that is ALIVE. The runs come from a daemon Timer that doStartService
 * starts: the first run comes one period after start and then one every period. doStopService
 * cancels the timer. The snapshot is taken by addCacheService and taken again by
 * configurationChanged, so a cache that a service gains later is not maintained until
 * configurationChanged is called.
 */
package atg.service.cache.persistent;

import atg.nucleus.ClassLoaderService;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs {@link Cache#performPeriodicMaintenance()} on every cache of the registered cache services,
 * every schedulePeriod milliseconds.
 */
public class CachePeriodicService extends GenericService {
    /**
     * A concurrent map, so the timer thread can iterate while services are added or removed. Each
     * value is replaced whole, never changed in place.
     */
    private final Map<CacheService, Cache[]> mServiceCaches = new ConcurrentHashMap<CacheService, Cache[]>();
    /**
     * In milliseconds, with a default of one minute. It is read only when the timer is scheduled,
     * so a change applies from the next start.
     */
    private long mSchedulePeriod = 60000;
    private Timer mTimer;

    public long getSchedulePeriod() {
        return mSchedulePeriod;
    }

    public void setSchedulePeriod(long pSchedulePeriod) {
        mSchedulePeriod = pSchedulePeriod;
    }

    public void addCacheService(CacheService pService) {
        // Registering a service again replaces its snapshot.
        mServiceCaches.put(pService, cachesOf(pService));
    }

    public void removeCacheService(CacheService pService) {
        mServiceCaches.remove(pService);
    }

    /** Reads the caches of a registered service again after it added or removed one. */
    public void configurationChanged(CacheService pService) {
        // A service that is not registered is ignored, so this call never registers one.
        if (mServiceCaches.containsKey(pService)) {
            mServiceCaches.put(pService, cachesOf(pService));
        }
    }

    private Cache[] cachesOf(CacheService pService) {
        List<Cache> caches = new ArrayList<Cache>();
        for (String name : pService.getCacheNames()) {
            Cache cache = pService.getCache(name);
            // Names whose cache getCache no longer returns are left out.
            if (cache != null) {
                caches.add(cache);
            }
        }
        return caches.toArray(new Cache[0]);
    }

    /** Runs the maintenance of every cache once. */
    public void performScheduledTask() {
        for (Cache[] caches : mServiceCaches.values()) {
            for (Cache cache : caches) {
                // Caches in any other state, such as SHUT_DOWN, are skipped.
                if (cache.getState() == CacheState.ALIVE) {
                    cache.performPeriodicMaintenance();
                }
            }
        }
    }

    @Override
    public synchronized void doStartService() throws ServiceException {
        ClassLoaderService.registerForShutdownBeforeClassLoaderService(this);
        mTimer = new Timer(getAbsoluteName(), true);
        mTimer.schedule(new TimerTask() {
            public void run() {
                try {
                    performScheduledTask();
                } catch (RuntimeException e) {
                    logError("Periodic cache maintenance failed", e);
                }
            }
        }, getSchedulePeriod(), getSchedulePeriod());
    }

    @Override
    public synchronized void doStopService() throws ServiceException {
        if (mTimer != null) {
            mTimer.cancel();
            // Clearing the field makes a second stop harmless and lets the next start create a
            // fresh timer.
            mTimer = null;
        }
    }
}
