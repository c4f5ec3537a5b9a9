package atg.service.cache.persistent.ehcache;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.core.util.StringUtils;
import atg.nucleus.ClassLoaderService;
import atg.nucleus.ServiceException;
import atg.service.cache.persistent.Cache;
import atg.service.cache.persistent.CacheServiceImpl;
import atg.service.cache.persistent.CacheState;
import atg.vfs.VirtualFile;
import atg.xml.XMLFile;
import atg.xml.XMLFileException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Status;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.DiskStoreConfiguration;
import net.sf.ehcache.event.CacheManagerEventListener;

/**
 * Nucleus Service that provides access to the Ehcache implementation.
 */
public class EHCacheService extends CacheServiceImpl {
    public static String CLASS_VERSION = "$Id: //product/DAS/version/10.0.3/Java/atg/service/cache/persistent/ehcache/EHCacheService.java#2 $$Change: 651448 $";

    private CacheManager mCacheManager;
    private XMLFile mConfiguration;
    private String[] mInitialCacheNames;
    /**
     * Keys have the form "cacheName.property" and values are the property's text, for example
     * "orders.maxElementsInMemory" mapped to "500".
     */
    private Map<String, String> mCacheConfig = new HashMap<String, String>();
    private Map<String, Cache> mCaches = new HashMap<String, Cache>();

    private String mPeerDiscovery = null;
    /**
     * This is passed to String.split, so characters with regex meaning, such as "." or "|", must
     * be escaped to act as a literal separator.
     */
    private String mCacheTemplateSeparatorString = ":";
    
    private String mDefaultStatisticsAccuracy = "Best Effort";
    private String mDefaultMemoryStoreEvictionPolicy = "LRU";
    private boolean mDefaultDisableInvalidation = false;
    private boolean mDefaultOverflowToDisk = false;
    private boolean mDefaultDiskPersistent = false;
    private boolean mDefaultEternal = true;
    private int mDefaultDiskExpiryThreadIntervalSeconds = 160;
    private int mDefaultDiskSpoolBufferSizeMB = 3;
    private int mDefaultMaxElementsInMemory = 1000;
    private int mDefaultMaxElementsOnDisk = 200000;
    private long mDefaultTimeToIdleSeconds = 120;
    /**
     * This field has no initializer, so the default time-to-live is 0 unless set. It only matters
     * for non-eternal elements.
     */
    private long mDefaultTimeToLiveSeconds;

    
    /** 
     * Sets the separator between a cache name and its template cache name in the initial cache names.
     *
     * @param pString The separator, used as a regular expression.
     */
    public void setCacheTemplateSeparatorString(String pString) {
        mCacheTemplateSeparatorString = pString;
    }

    /**
     * Gets the separator between a cache name and its template cache name in the initial cache names.
     *
     * @return the cache template separator
     */
    public String getCacheTemplateSeparatorString() {
        return mCacheTemplateSeparatorString;
    }
    
    /**
     * Gets the cache configuration map providing configuration for all created caches.
     *
     * @return The cache configuration as Map of name/value pairs.
     */
    public Map<String, String> getCacheConfig() {
        return mCacheConfig;
    }

    /**
     * Sets the cache configuration map providing configuration for all created caches.
     *
     * @param pConfig The cache configuration as Map of name/value pairs.
     */
    public void setCacheConfig(Map<String, String> pConfig) {
        // A null argument empties the current map in place rather than dropping it, so
        // getCacheConfig never returns null. A non-null map is kept by reference, not copied, so
        // later edits to it are seen.
        if (pConfig == null) {
            mCacheConfig.clear();
        } else {
            mCacheConfig = pConfig;
        }
    }

    /**
     * Sets the list of cache names that are to be created at service startup time.
     *
     * @param pInitialCacheNames The name of the cache to initialize.
     */
    public void setInitialCacheNames(String[] pInitialCacheNames) {
        mInitialCacheNames = pInitialCacheNames;
    }

    /**
     * Gets the list of cache names that are to be created at service startup time.
     *
     * @return The name of the cache to initialize.
     */
    public String[] getInitialCacheNames() {
        // This never returns null, so callers can iterate without a check.
        return (mInitialCacheNames == null) ? new String[0] : mInitialCacheNames;
    }

    /**
     * Sets the default statistics accuracy. This may be one of:
     * <ul>
     * <li>None</li>
     * <li>Best Effort</li>
     * <li>Guaranteed</li>
     * </ul>
     *
     * @param pAccuracy The accuracy
     */
    public void setDefaultStatisticsAccuracy(String pAccuracy) {
        mDefaultStatisticsAccuracy = pAccuracy;
    }

    /**
     * Gets the default statistics accuracy. This may be one of:
     * <ul>
     * <li>None</li>
     * <li>Best Effort</li>
     * <li>Guaranteed</li>
     * </ul>
     *
     * @return The accuracy
     */
    public String getDefaultStatisticsAccuracy() {
        return mDefaultStatisticsAccuracy;
    }

    /**
     * Sets the default policy for evicting data from the memory cache.
     * One of the following values must be specified:
     *
     * <ul>
     * <li>LRU (Least Recently Used)</li>
     * <li>LFU (Least Frequently Used)</li>
     * <li>FIFO (First In First Out)</li>
     * </ul>
     *
     * @param pPolicy The eviction policy
     */
    public void setDefaultMemoryStoreEvictionPolicy(String pPolicy) {
        mDefaultMemoryStoreEvictionPolicy = pPolicy;
    }

    /**
     * Gets the configured policy for evicting data from the memory cache.
     * One of the following values must be specified:
     *
     * <ul>
     * <li>LRU (Least Recently Used)</li>
     * <li>LFU (Least Frequently Used)</li>
     * <li>FIFO (First In First Out)</li>
     * </ul>
     *
     * @return The type of eviction policy.
     */
    public String getDefaultMemoryStoreEvictionPolicy() {
        return mDefaultMemoryStoreEvictionPolicy;
    }

    /**
     * Sets whether to overflow the in-memory cache to disk.
     *
     * @param pOverflowToDisk Whether to overflow the in-memory cache to disk.
     */
    public void setDefaultOverflowToDisk(boolean pOverflowToDisk) {
        mDefaultOverflowToDisk = pOverflowToDisk;
    }

    /**
     * Gets whether to overflow the in-memory cache to disk.
     *
     * @return Whether to overflow the in-memory cache to disk.
     */
    public boolean getDefaultOverflowToDisk() {
        return mDefaultOverflowToDisk;
    }

    /**
     * Sets whether elements expire. Eternal elements, will
     * always be in the cache. Default is "eternal".
     *
     * @param pEternal Whether elements expire.
     */
    public void setDefaultEternal(boolean pEternal) {
        mDefaultEternal = pEternal;
    }

    /**
     * Gets whether elements expire. Eternal elements, will
     * always be in the cache. Default is "eternal".
     *
     * @return Whether elements expire.
     */
    public boolean getDefaultEternal() {
        return mDefaultEternal;
    }

    /**
     * Sets whether to persist the cache to disk between JVMs.
     *
     * @param pDiskPersistent Whether to persist the cache to disk between JVMs.
     */
    public void setDefaultDiskPersistent(boolean pDiskPersistent) {
        mDefaultDiskPersistent = pDiskPersistent;
    }

    /**
     * Gets whether to persist the cache to disk between JVMs.
     *
     * @return Whether to persist the cache to disk between JVMs.
     */
    public boolean getDefaultDiskPersistent() {
        return mDefaultDiskPersistent;
    }

    /**
     * Sets the number of elements that are to be held in memory unless
     * the memory usage becomes too high an the cache starts overflowing to
     * disk.
     *
     * @param pMax The number of elements that are to be held in memory.
     */
    public void setDefaultMaxElementsInMemory(int pMax) {
        mDefaultMaxElementsInMemory = pMax;
    }

    /**
     * Gets the number of elements that are to be held in memory unless
     * the memory usage becomes too high an the cache starts overflowing to
     * disk.
     *
     * @return The number of elements that are to be held in memory.
     */
    public int getDefaultMaxElementsInMemory() {
        return mDefaultMaxElementsInMemory;
    }

    /**
     * Sets the cache time-to-live for elements. Used only with non-eternal elements.
     *
     *
     * @param pValue The number of seconds time-to-live for elements
     */
    public void setDefaultTimeToLiveSeconds(long pValue) {
        mDefaultTimeToLiveSeconds = pValue;
    }

    /**
     * Gets the cache time-to-live for elements. Used only with non-eternal elements.
     *
     *
     * @return The number of seconds time-to-live for elements
     */
    public long getDefaultTimeToLiveSeconds() {
        return mDefaultTimeToLiveSeconds;
    }

    /**
     * Sets the cache time-to-idle for elements. Used only with non-eternal elements.
     *
     *
     * @param pValue The number of seconds time-to-idle for elements
     */
    public void setDefaultTimeToIdleSeconds(long pValue) {
        mDefaultTimeToIdleSeconds = pValue;
    }

    /**
     * Gets the cache time-to-idle for elements. Used only with non-eternal elements.
     *
     *
     * @return The number of seconds time-to-idle for elements
     */
    public long getDefaultTimeToIdleSeconds() {
        return mDefaultTimeToIdleSeconds;
    }

    /**
     * Sets the disk cache expiry thread interval in seconds.
     *
     *
     * @param pSeconds The disk cache expiry interval in seconds
     */
    public void setDefaultDiskExpiryThreadIntervalSeconds(int pSeconds) {
        mDefaultDiskExpiryThreadIntervalSeconds = pSeconds;
    }

    /**
     * Gets the disk cache expiry thread interval in seconds.
     *
     *
     * @return The disk cache expiry interval in seconds
     */
    public int getDefaultDiskExpiryThreadIntervalSeconds() {
        return mDefaultDiskExpiryThreadIntervalSeconds;
    }


    /**
     * Sets the size of the disk spool buffer in megabytes.
     *
     *
     * @param pValue The size of the disk spool buffer. The default is 3 MB.
     */
    public void setDefaultDiskSpoolBufferSizeMB(int pValue) {
        mDefaultDiskSpoolBufferSizeMB = pValue;
    }

    /**
     * Gets the size of the disk spool buffer in megabytes.
     *
     *
     * @return The size of the disk spool buffer. The default is 3 MB.
     */
    public int getDefaultDiskSpoolBufferSizeMB() {
        return mDefaultDiskSpoolBufferSizeMB;
    }

    /**
     * Sets the maximum number of elements on Disk.
     *
     * @param pValue The maximum number of elements on Disk.
     */
    public void setDefaultMaxElementsOnDisk(int pValue) {
        mDefaultMaxElementsOnDisk = pValue;
    }

    /**
     * Gets the maximum number of elements on Disk.
     *
     * @return The maximum number of elements on Disk.
     */
    public int getDefaultMaxElementsOnDisk() {
        return mDefaultMaxElementsOnDisk;
    }

    /**
     * Sets the XMLFile specifying the EHCache configuration.
     *
     * @param pConfiguration XMLFile specifying the EHCache configuration.
     */
    public void setConfigurationFile(XMLFile pConfiguration) {
        mConfiguration = pConfiguration;
    }

    /**
     * Gets the XMLFile specifying the EHCache configuration.
     *
     * @return the XMLFile specifying the EHCache configuration.
     */
    public XMLFile getConfigurationFile() {
        return mConfiguration;
    }

    /**
     * Gets whether invalidation is disabled for new Caches.
     *
     * @return Whether invalidation is disabled for this cache.
     */
    public boolean isDefaultDisableInvalidation() {
        return mDefaultDisableInvalidation;
    }

    /**
     * Sets whether invalidation is disabled for the cache.
     *
     * @param pDisableInvalidation whether invalidation is disabled for new Caches.
     */
    public void setDefaultDisableInvalidation(boolean pDisableInvalidation) {
        mDefaultDisableInvalidation = pDisableInvalidation;
    }

    /**
     * Gets the known cache names.
     *
     * @return The known cache names.
     */
    public String[] getCacheNames() {
        // A stopped service has no manager and reports no caches.
        if (getCacheManager() != null) {
            return getCacheManager().getCacheNames();
        }
        return new String[0];
    }

    /**
     * Remove cache.
     *
     * @param pCacheName the cache name
     * @return whether a cache wrapper was removed
     * @throws IllegalStateException the illegal state exception
     */
    public synchronized boolean removeCache(String pCacheName) throws IllegalStateException {
        // This needs a running service, since the manager is null after doStopService. The wrapper
        // is dropped before the manager's removal listener would drop it, so the result tells
        // whether one was registered.
        /*
         * drop the cache wrapper of the removed cache...
         */
        Cache cache = removeCacheWrapper(pCacheName);
        getCacheManager().removeCache(pCacheName);
        vlogDebug("removeCache() pCacheName: \"{0}\"", pCacheName);
        getCachePeriodicService().configurationChanged(this);
        return (cache != null);
    }

    /**
     * Looks up a cache registered under the given name on init, or null, if there is no cache with that name.
     *
     * @param pCacheName of the cache.
     * @return the Cache registered under the given name on init, or null, if there is no cache with that name.
     */
    public synchronized Cache getCache(String pCacheName) {
        // Wrappers are created lazily for Ehcaches held by the manager but never registered here,
        // for example ones defined in the configuration file.
        Cache result = getCaches().get(pCacheName);
        if (result == null) {
            /*
             * see if there is an already existing Ehcache that needs to be wrapped in a Cache...
             */
            net.sf.ehcache.Cache cache = getCacheManager().getCache(pCacheName);
            if (cache != null) {
                /*
                 * make sure we have a corresponding cache wrapper for the newly created cache...
                 */
                result = new EHCache(this, cache);
                getCaches().put(pCacheName, result);
            }
        }
        
        if (result != null) {
            // only return the cache if it is alive
            if (CacheState.ALIVE != result.getState()) {
                return null;
            }
        }
        
        return result;
    }

    /**
     * Gets or creates the cache with the given name, using no template and no display name.
     */
    public Cache getOrCreateCache(String pCacheName) {
        return getOrCreateCache(pCacheName, null, null);
    }

    /**
     * Gets cache configuration for a particular cache name. This method builds a cache configuration from the underlying
     * configuration maps taking into account the cache name and a cache template name. The cache template name
     * is used if it is not blank, otherwise the cache name.
     *
     * @param pCacheName The unique name of the cache
     * @param pTemplateCacheName The unique name of a cache whose values should be used in lieu of the other name.
     * @return A fully configured EHCacheConfiguration instance or the default configuration if none exists.
     */
    public EHCacheConfiguration getCacheConfiguration(String pCacheName, String pTemplateCacheName) {
        // A blank template makes the cache's own name the lookup key. A name with no entry in
        // cacheConfig gets the service defaults under the name "default".
        String configName = (StringUtils.isBlank(pTemplateCacheName)) ? pCacheName : pTemplateCacheName;
        // Every call rebuilds all configurations from the map, so changes to cacheConfig are
        // picked up by the next cache created.
        EHCacheConfiguration cc = createCacheConfigurations(getCacheConfig()).get(configName);
        if (cc == null) {
            cc = createDefaultCacheConfiguration();
        }
        return cc;
    }

    /**
     * Creates an ehcache from the supplied cache name and configuration and adds it to the cache manager.
     *
     * @param pCacheName The name of the cache to be used.
     * @param pCacheConfig the cache configuration.
     * @return The EHCache.
     */
    public net.sf.ehcache.Cache getOrCreateEhcache(String pCacheName, EHCacheConfiguration pCacheConfig) {
        // This always builds a new Ehcache despite the method name. Every cache uses the component
        // directory as its disk path, and all other values come from pCacheConfig.
        net.sf.ehcache.Cache cache = new net.sf.ehcache.Cache(pCacheName, pCacheConfig.getMaxElementsInMemory(),
               pCacheConfig.getMemoryStoreEvictionPolicy(), pCacheConfig.isOverflowToDisk(),
               getComponentSpecificCacheDirectory(), pCacheConfig.isEternal(), pCacheConfig.getTimeToLiveSeconds(),
               pCacheConfig.getTimeToIdleSeconds(), pCacheConfig.isDiskPersistent(),
               pCacheConfig.getDiskExpiryThreadIntervalSeconds(), null, null, pCacheConfig.getMaxElementsOnDisk(),
               pCacheConfig.getDiskSpoolBufferSizeMB());

        // If the manager reports the addition to the listener set up in doStartService,
        // ensureCacheWrapperFor registers a plain wrapper at this point. getOrCreateCache later
        // replaces it.
        getCacheManager().addCache(cache);

        if (isLoggingDebug()) {
            logDebug("getOrCreateEhcache() created cache " + "\"" + pCacheName + "\" from configuration: \"" + pCacheConfig + "\"");
        }

        return cache;
    }

    /**
     * Gets or creates a Cache and adds it to the cache collection.
     *
     * @param pCacheName The name of the cache to return
     * @param pTemplateCacheName The name of the template cache whose
     * values are used
     * @param pDisplayName The display name.
     * @return The cache.
     *
     */
    public synchronized Cache getOrCreateCache(String pCacheName, String pTemplateCacheName, String pDisplayName) {
        Cache result = getCache(pCacheName);
        if (result != null) {
            return result;
        }

        vlogDebug("getOrCreateCache cache: pCacheName: {0}, pTemplateCacheName: {1}, pDisplayName: {2}",
                pCacheName, pTemplateCacheName, pDisplayName);
        net.sf.ehcache.Cache cache = null;
        EHCacheConfiguration config = null;

        // With an Ehcache configuration file, the cache is built by name alone from that file, so
        // the template is ignored. config stays null, which also skips the invalidation and
        // statistics settings applied below.
        if (getConfigFileExists()) {
            getCacheManager().addCache(pCacheName);
            cache = getCacheManager().getCache(pCacheName);
            if (!StringUtils.isBlank(pTemplateCacheName) && isLoggingInfo()) {
                logInfo("Using Ehcache configuration file, template cache name, " + "\"" + pTemplateCacheName
                        + "\" will be ignored");
            }
        } else {
            config = getCacheConfiguration(pCacheName, pTemplateCacheName);
            cache = getOrCreateEhcache(pCacheName, config);
        }

        // Only disk-persistent caches try to restore a wrapper from "<cacheName>.ser" in the
        // component cache directory. A missing or unreadable file leaves result null, and a fresh
        // wrapper is built.
        if (cache.isDiskPersistent()) {
            try {
                result = (EHCache) deserializeCacheData(cache.getName(), getComponentSpecificCacheDirectory());
            } catch (ClassCastException cce) {
                if (isLoggingWarning()) {
                    logWarning("Cannot load serialized cache data for cache " + "\"" + cache.getName()
                            + "\" from: " + "\"" + getComponentSpecificCacheDirectory()
                            + "\" because data was for an incompatible cache implementation");
                }
            }
        }

        // Whichever wrapper is chosen here is put in the map last. It replaces any plain wrapper
        // registered for this name while the Ehcache was being added.
        if (result == null) {
            result = new EHCache(this, cache);
        } else {
            // A restored wrapper is rebound to this service and to the Ehcache just created, so it
            // does not keep pointing at objects from before the restart.
            EHCache ehc = (EHCache) result;
            ehc.setCacheService(this);
            ehc.setEhcache(cache);
        }


        if (config != null) {
            EHCache ehcache = (EHCache) result;
            ehcache.setDisableInvalidation(config.isDisableInvalidation());
            ehcache.setStatisticsAccuracy(getStatisticsAccuracyInt(config, getDefaultStatisticsAccuracy()));
        }

        if (!StringUtils.isBlank(pDisplayName)) {
            result.setDisplayName(pDisplayName);
        }

        // register the cache wrapper with this service
        getCaches().put(pCacheName, result);
        return result;
    }


    /**
     * Overrides the CacheService utility to start the ehcache manager.
     *
     * @throws ServiceException If there was an error initializing this
     * CacheManagerService.
     */
    @Override
    public void doStartService() throws ServiceException {
        // Starting again without a stop first shuts the current manager down and serializes its
        // caches, so two managers never coexist in this service.
        if (getCacheManager() != null) {
            doStopService();
        }
        vlogDebug("in doStartService()");
        // The stop of this service is ordered before the class loader service's, since
        // doStopService still serializes cache wrappers.
        ClassLoaderService.registerForShutdownBeforeClassLoaderService(this);
        // The event listener is registered before createCaches, so the initial caches also go
        // through the added-cache path and are announced to listeners.
        setCacheManager(createCacheManager());
        /*
         * set up a CacheManagerEventListener that forwards events to the listeners and keeps the cache wrappers in sync
         */
        getCacheManager().getCacheManagerEventListenerRegistry().registerListener(new CacheManagerEventListener() {
            public void init() throws CacheException {
                listenersNotifyInitialized();
            }

            public Status getStatus() {
                return Status.STATUS_ALIVE;
            }

            public void dispose() throws CacheException {
                listenersNotifyDisposed();
            }

            public void notifyCacheRemoved(String pCacheName) {
                // Listeners hear of the removal before the wrapper is dropped.
                listenersNotifyCacheRemoved(pCacheName);
                net.sf.ehcache.Cache cache = getCacheManager().getCache(pCacheName);
                removeCacheWrapper(pCacheName);
                vlogDebug("Removed Cache \"{0}\"", cache);
            }

            public void notifyCacheAdded(String pCacheName) {
                // The wrapper is ensured before listeners are notified, so a listener calling
                // getCache finds it.
                net.sf.ehcache.Cache ehcache = getCacheManager().getCache(pCacheName);
                /*
                 * make sure we have a EHCache that wraps every Ehcache...
                 */
                ensureCacheWrapperFor(ehcache);
                vlogDebug("Added Cache \"{0}\"", ehcache);
                listenersNotifyCacheAdded(pCacheName);
            }
        });
        createCaches(getInitialCacheNames());
        // The periodic service learns of this service only after the initial caches exist.
        getCachePeriodicService().addCacheService(this);
        getCachePeriodicService().configurationChanged(this);
    }

    /**
     * Overrides the CacheService utility to stop the ehcache manager.
     *
     * @throws ServiceException If there was an error stopping this
     * CacheManagerService.
     */
    @Override
    public void doStopService() throws ServiceException {
        // The lock keeps getOrCreateCache and removeCache from changing the cache set while
        // wrappers are serialized and the manager is shut down.
        synchronized (this) {
            if (getCacheManager() != null) {
                getCachePeriodicService().removeCacheService(this);
                // Every cache is handled before shutdown, while its Ehcache still holds data.
                // serializeCacheData writes only disk-persistent caches and deletes leftover files
                // for the others.
                for (String cacheName : getCacheNames()) {
                    EHCache cache = (EHCache) getCache(cacheName);
                    serializeCacheData(cache, getComponentSpecificCacheDirectory());
                }
                getCacheManager().shutdown();
                // The wrappers hold the shut-down Ehcaches, so they go too; a start wraps or
                // restores the new ones.
                getCaches().clear();
                // A null manager marks the service as stopped. getCacheNames then returns an empty
                // array, and doStartService skips its stop step.
                setCacheManager(null);
                getCachePeriodicService().configurationChanged(this);
            }
        }
    }

    /**
     * Creates caches for the given names; a name may carry a template cache name after the template separator.
     *
     * @param pCacheNames the cache names to instantiate.
     */
    public void createCaches(String[] pCacheNames) {
        if (pCacheNames != null) {
            for (String cacheName : pCacheNames) {
                if (!StringUtils.isBlank(cacheName)) {
                    String splt[] = cacheName.split(getCacheTemplateSeparatorString());
                    // The separator is a regular expression, so "orders:default" gives cache
                    // "orders" with template "default" and a plain name gives no template. A name
                    // with two separators, such as "a:b:c", keeps "a" as the cache name and drops
                    // the template entirely.
                    getOrCreateCache(splt[0], (splt.length == 2) ? splt[1] : null, null);
                }
            }
        }
    }

    /**
     * Gets the integer value of the String accuracy. Values are: <ul> <li>0 for none</li> <li>
     * 1 for best effort</li> <li>2 for guaranteed</li> </ul>
     *
     * @param pAccuracy The new Accuracy
     * @return The Integer value as listed above
     */
    public int getStatisticsAccuracyInt(String pAccuracy) {
        // Spaces are removed and case is ignored, so "Best Effort", "besteffort" and "BEST EFFORT"
        // all give 1. Blank and unrecognised values also give 1; unrecognised ones are logged.
        int res = 1;
        if (!StringUtils.isBlank(pAccuracy)) {
            pAccuracy = pAccuracy.replace(" ", "");
            if ("none".equalsIgnoreCase(pAccuracy)) {
                res = 0;
            } else if ("besteffort".equalsIgnoreCase(pAccuracy)) {
                res = 1;
            } else if ("guaranteed".equalsIgnoreCase(pAccuracy)) {
                res = 2;
            } else {
                vlogError("Unknown statisticsAccuracy value \"{0}\"", pAccuracy);
            }
        }
        return res;
    }

    /**
     * Gets the integer value of the String accuracy. Values are:
     * <ul>
     * <li>0 for none</li>
     * <li>1 for best effort</li>
     * <li>2 for guaranteed</li>
     * </ul>
     *
     * @param pConfig the cache configuration whose accuracy is used if set.
     * @param pDefaultStatisticsAccuracy the default accuracy.
     * @return The Integer value as listed above
     */
    public int getStatisticsAccuracyInt(EHCacheConfiguration pConfig, String pDefaultStatisticsAccuracy) {
        String accuracyStr = pDefaultStatisticsAccuracy;
        // A non-blank per-cache accuracy wins over the service default.
        if (!StringUtils.isBlank(pConfig.getStatisticsAccuracy())) {
            accuracyStr = pConfig.getStatisticsAccuracy();
        }
        return getStatisticsAccuracyInt(accuracyStr);
    }



    /**
     * Gets the named caches.
     *
     * @return the caches
     */
    protected Map<String, Cache> getCaches() {
        return mCaches;
    }

    /**
     * Sets the CacheManager for this service.
     *
     * @param pCacheManager The CacheManager for this service.
     */
    protected void setCacheManager(CacheManager pCacheManager) {
        mCacheManager = pCacheManager;
    }

    /**
     * Gets the CacheManager for this service.
     *
     * @return The CacheManager for this service.
     */
    protected CacheManager getCacheManager() {
        return mCacheManager;
    }


    /**
     * Creates a cache configuration for each cache named in the keys of the supplied map.
     *
     * @param pCacheConfig The "cacheName.property" to value pairs.
     * @return The configuration information.
     */
    protected Map<String, EHCacheConfiguration> createCacheConfigurations(Map<String, String> pCacheConfig) {
        HashMap<String, EHCacheConfiguration> cfgs = new HashMap<String, EHCacheConfiguration>();

        for (Map.Entry<String, String> es : pCacheConfig.entrySet()) {
            // Only the first dot splits the key. "orders.maxElementsInMemory" sets property
            // "maxElementsInMemory" of cache "orders", while "a.b.c" targets property "b.c" of
            // cache "a".
            String[] ci = es.getKey().split("\\.", 2);
            vlogDebug("cache name is = \"{0}\"", ci[0]);

            if (ci != null && ci.length > 0) {
                EHCacheConfiguration cc = cfgs.get(ci[0]);
                // A key without a dot still creates a configuration for that name, seeded from the
                // service defaults, with nothing overridden.
                if (cc == null) {
                    cc = createDefaultCacheConfiguration();
                    cc.setName(ci[0]);
                    cfgs.put(cc.getName(), cc);
                }

                if (ci.length == 2) {
                    vlogDebug("Setting cache \"{0}\" property \"{1}\" to \"{2.value}\"", ci[0], ci[1], es);
                    try {
                        // The eviction policy is matched ignoring case and handed to its setter as
                        // the raw string instead of going through DynamicBeans.
                        if ("memoryStoreEvictionPolicy".equalsIgnoreCase(ci[1])) {
                            cc.setMemoryStoreEvictionPolicy(es.getValue());
                        } else {
                            DynamicBeans.setPropertyValueFromString(cc, ci[1], es.getValue());
                        }
                    } catch (IllegalArgumentException iae) {
                        // A bad value or unknown property is logged and skipped. That cache keeps
                        // the default for the property, and the remaining entries are still
                        // applied.
                        vlogError(iae, "Bad cache configuration value \"{0.value}\" for property \"{1}\"", es, ci[1]);
                    } catch (PropertyNotFoundException pnfe) {
                        vlogError(pnfe, "Unknown cache property \"{0}\"", ci[1]);
                    }
                }
            }
        }

        return cfgs;
    }

    /**
     * Creates a Servlet for administering the cache.
     *
     * @return A Servlet for administering the cache.
     */
    @Override
    protected Servlet createAdminServlet() {
        return new EHCacheServiceAdminServlet(this, getNucleus());
    }

    /**
     * Get config file exists for caches.
     *
     * @return whether a configuration file exists.
     */
    public boolean getConfigFileExists() {
        VirtualFile[] configFiles = null;
        XMLFile file = getConfigurationFile();
        vlogDebug("getConfigFileExists: file={0}", file);
        if (getConfigurationFile() != null) {
            configFiles = file.getSourceFiles();
        }
        vlogDebug("file={0}, configFiles={1}", file, configFiles);
        // This is true only when a configuration file is set and resolves to at least one source
        // file. An XMLFile with no source files counts as absent.
        if (file != null && configFiles != null && configFiles.length != 0) {
            return true;
        }

        return false;
    }

    /**
     * Gets an input stream on the configuration file, or null if there is none.
     *
     * @return An input stream on the configuration file, or null if there is none.
     * @throws XMLFileException if the file cannot be read
     * @throws IOException if file io exception
     */
    protected InputStream getConfigurationInputStream() throws XMLFileException, IOException {
        InputStream is = null;
        // The result is null without a configuration file, which makes createCacheManager fall
        // back to the defaults.
        if (getConfigFileExists()) {
            XMLFile.XMLFileOptions options = new XMLFile.XMLFileOptions();
            vlogDebug("getConfigurationInputStream() options={0}", options);
            options.setUseClassLoaderURL(true);
            is = getConfigurationFile().getAsStream(options);
            vlogDebug("getConfigurationInputStream() is={0}", is);
        }

        return is;
    }

    /**
     * Get default cache configuration.
     *
     * @return The default EHCacheConfiguration.
     */
    protected EHCacheConfiguration createDefaultCacheConfiguration() {
        EHCacheConfiguration def = new EHCacheConfiguration();
        def.setName("default");
        def.setMaxElementsInMemory(getDefaultMaxElementsInMemory());
        def.setMemoryStoreEvictionPolicy(getDefaultMemoryStoreEvictionPolicy());
        def.setOverflowToDisk(getDefaultOverflowToDisk());
        def.setEternal(getDefaultEternal());
        def.setDiskPersistent(getDefaultDiskPersistent());
        def.setTimeToLiveSeconds(getDefaultTimeToLiveSeconds());
        def.setDiskSpoolBufferSizeMB(getDefaultDiskSpoolBufferSizeMB());
        def.setMaxElementsOnDisk(getDefaultMaxElementsOnDisk());
        def.setTimeToIdleSeconds(getDefaultTimeToIdleSeconds());
        def.setDiskExpiryThreadIntervalSeconds(getDefaultDiskExpiryThreadIntervalSeconds());

        def.setDisableInvalidation(isDefaultDisableInvalidation());
        def.setStatisticsAccuracy(getDefaultStatisticsAccuracy());

        return def;
    }

    /**
     * Create an EHCache configuration that provides just the basics in case a configuration cannot be loaded.
     *
     * @return the CacheManager
     */
    protected CacheManager createDefaultCacheManager() {
        Configuration cfg = new Configuration();
        String cacheDir = getComponentSpecificCacheDirectory();
        // Without a component cache directory, no disk store path is set on this configuration.
        if (cacheDir != null) {
            DiskStoreConfiguration dsc = new DiskStoreConfiguration();
            vlogDebug("Setting default cache directory to: {0}", cacheDir);
            dsc.setPath(cacheDir);
            cfg.addDiskStore(dsc);
        }
        // Caches the manager creates by name alone take the service defaults.
        cfg.setDefaultCacheConfiguration(createDefaultCacheConfiguration());
        vlogDebug("added default default cache manager");
        return new CacheManager(cfg);
    }

    /**
     * Create the CacheManager depending on whether a configuration has been supplied and loads it.
     *
     * @return the CacheManager
     */
    protected CacheManager createCacheManager() {
        CacheManager cm = null;
        InputStream is = null;
        try {
            is = getConfigurationInputStream();
            if (is != null) {
                vlogDebug("creating CacheManager from configuration file");
                cm = new CacheManager(is);
            }
        } catch (FileNotFoundException fnfe) {
            vlogError("Unable to load configuration file");
        } catch (Exception e) {
            vlogError(e, "Error loading configuration");
        } finally {
            // The stream is closed on every path, including after a parse failure.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                    vlogError(ioe, "Unable to close configuration input");
                }
            }
        }

        // No file at all, as well as any failure to read or parse it, falls back to a manager
        // built from the service defaults rather than failing startup.
        if (cm == null) {
            vlogDebug("Using default configuration");
            cm = createDefaultCacheManager();
        }

        return cm;
    }

    /**
     * Make sure we have a EHCache wrapper for an Ehcache.
     *
     * @param pCache net.sf.ehcache.Cache
     * @return the EHCache
     */
    protected Cache ensureCacheWrapperFor(net.sf.ehcache.Cache pCache) {
        Cache cache = getCaches().get(pCache.getName());
        // Existing wrappers, including ones restored from disk, are kept. The periodic service is
        // told only when a new wrapper is added.
        if (cache == null) {
            cache = new EHCache(this, pCache);
            getCaches().put(cache.getName(), cache);
            getCachePeriodicService().configurationChanged(this);
        }
        return cache;
    }

    /**
     * Remove an EHCache wrapper for an Ehcache.
     *
     * @param pCacheName the cache name
     * @return the Cache removed, may be null if no corresponding Cache was found in the collection.
     */
    protected Cache removeCacheWrapper(String pCacheName) {
        // The result is null when no wrapper was registered under the name.
        return getCaches().remove(pCacheName);
    }


    /**
     * Serialize the cache data.
     *
     * @param pCache EHCache to be serialized
     * @param pDirectory directory to place the file in
     */
    protected void serializeCacheData(Cache pCache, String pDirectory) {
        ObjectOutputStream oos = null;
        try {
            // Data lives in "<cacheName>.ser" inside pDirectory, the same name that
            // deserializeCacheData reads.
            File serFile = new File(pDirectory, pCache.getName() + ".ser");
            if (pCache.isDiskPersistent()) {
                File dir = new File(pDirectory);
                // A plain file at the directory path blocks serialization. The cache's data is not
                // written and the error is logged.
                if (dir.isFile()) {
                    if (isLoggingError()) {
                        logError("Unable to create directory " + "\"" + pDirectory + "\" to serialize cache data for cache "
                                + "\"" + pCache.getName() + "\" because a file with the name " + "\"" + pCache.getName()
                                + "\" already exists");
                    }
                    return;
                } else if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        if (isLoggingError()) {
                            logError("Unable to create directory " + "\"" + pDirectory
                                    + "\" to hold serialized cache data for cache " + "\"" + pCache.getName() + "\"");
                        }
                        return;
                    }
                }

                oos = new ObjectOutputStream(new FileOutputStream(serFile));
                oos.writeObject(pCache);
                vlogDebug("serialized data for cache \"{0.name}\"", pCache);
            } else if (serFile.exists() && serFile.isFile()) {
                serFile.delete();
            }
        } catch (IOException ioe) {
            // I/O failures are logged rather than thrown, so doStopService still moves on to the
            // next cache.
            vlogError(ioe, "Unable to serialize data for cache \"{0.name}\"", pCache);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException ioe) {
                    // do nothing
                }
            }
        }
    }

    /**
     * Deserialize the cacheData.
     *
     * @param pCacheName String cache name
     * @param pDirectory directory to read the file from
     * @return Cache (EHCache)
     */
    protected Cache deserializeCacheData(String pCacheName, String pDirectory) {
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        Throwable tt = null;
        Cache cache = null;
        if (isLoggingDebug()) {
            vlogDebug("Attempting to deserialize cache {0}, from directory: {1}", pCacheName, pDirectory);
        }
        try {
            File serFile = new File(pDirectory, pCacheName + ".ser");
            // A missing file is not an error: the method returns null and only debug output is
            // written.
            if (serFile.exists() && serFile.isFile()) {
                ois = new ObjectInputStream(fis = new FileInputStream(serFile));
                cache = (Cache) ois.readObject();
                vlogDebug("Deserialized data for cache \"{0}\"", pCacheName);
            }
        } catch (InvalidClassException ice) {
            tt = ice;
        } catch (ClassNotFoundException cnfe) {
            tt = cnfe;
        } catch (IOException ioe) {
            tt = ioe;
        } finally {
            // The file is closed even when no object stream could be made on it.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ioe) {
                    // do nothing
                }
            }
        }

        // Read failures are logged at info level and null is returned, so the caller builds a
        // fresh wrapper. A failed cast to Cache is not caught here and reaches the caller.
        if (tt != null) {
            vlogInfo(tt, "Unable to load serialized cache data for cache \"{0}\"", pCacheName);
        }

        return cache;
    }
}
