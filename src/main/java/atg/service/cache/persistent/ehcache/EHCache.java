package atg.service.cache.persistent.ehcache;

import atg.nucleus.logging.VariableArgumentApplicationLogging;
import atg.service.cache.persistent.AbstractCache;
import atg.service.cache.persistent.CacheElement;
import atg.service.cache.persistent.CacheException;
import atg.service.cache.persistent.CacheListener;
import atg.service.cache.persistent.CacheService;
import atg.service.cache.persistent.CacheState;
import atg.service.cache.persistent.Statistics;

import java.io.Serializable;
import java.util.Iterator;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.event.CacheEventListener;

/**
 * This class is available as an implementation of the
 * {@link atg.service.cache.persistent.Cache} that wraps
 * {@link net.sf.ehcache.Cache}
 */

public class EHCache extends AbstractCache
                     implements Serializable {
  public static String CLASS_VERSION = "$Id: //product/DAS/version/10.0.3/Java/atg/service/cache/persistent/ehcache/EHCache.java#2 $$Change: 651448 $";

  // notification adapter
  private transient NotificationAdapter mCacheListener;


  // the wrapped cache
  private transient Cache mCache;


  // this is set when deletion is signaled but actual delete has not occurred.
  private boolean mAwaitingDeletion;


  //========================================================================

  /**
   * Used by deserialization
   */
  public EHCache() {
  }


  /**
   * Creates instance of EHCache that wraps tha cache pCache
   *
   * @param   pCacheService
   *            Parent service for the cache
   * @param   pCache
   *            Cache that will be wrapped in the EHCache instance.
   */
  public EHCache(CacheService pCacheService, Cache pCache) {
    super(pCacheService);
    // Both fields are transient; after deserialization they stay null until setEhcache is called,
    // and getEhcache returns null.
    mCache = pCache;
    mCacheListener = new NotificationAdapter();
  }


  //========================================================================
  // interface atg.service.cache.Cache methods

  /**
   * Returns the cache state
   */
  public CacheState getState() {
    Status     status = getEhcache().getStatus();
    CacheState out;

    // Shutdown is checked before the deletion flag, so a disposed cache reports SHUT_DOWN even
    // when deletion was requested.
    if (Status.STATUS_SHUTDOWN == status) {
      out = CacheState.SHUT_DOWN;
    } else if (mAwaitingDeletion) {
      out = CacheState.AWAITING_DELETION;
    } else if (Status.STATUS_ALIVE == status) {
      out = CacheState.ALIVE;
    } else if (Status.STATUS_UNINITIALISED == status) {
      out = CacheState.UNINITIALISED;
    } else {
      ((VariableArgumentApplicationLogging) getCacheService())
          .vlogError("Unknown cache state: \"{0}\" for cache \"{1.name}\"", status, this);
      // Unrecognized statuses are logged and treated as shut down.
      out = CacheState.SHUT_DOWN;
    }

    return out;
  }

  /**
   * Places a value in the cache with the specified key.
   *
   * @param pKey the object used as the lookup key.If there is already
   *        an element in the cache with the same key, the cache will
   *        be overwritten, without warning.
   * @param pValue the item to be cached.
   *
   * @throws IllegalArgumentException
   *           Cache is invalid
   * @throws IllegalStateException
   *           Cache is invalid.
   * @throws CacheException
   *           if an error occurs.
   */
  public void put(Object pKey, Object pValue)
       throws IllegalArgumentException, IllegalStateException, CacheException {
    getEhcache().put(new Element(pKey, pValue));
  }


  /**
   * Places a value in the cache.
   *
   * @pCacheElement the element to be cached.
   *
   * @throws IllegalArgumentException
   *           Cache is invalid
   * @throws IllegalStateException
   *           Cache is invalid.
   * @throws CacheException
   *           if an error occurs.
   */
  public void put(CacheElement pCacheElement)
       throws IllegalArgumentException, IllegalStateException, CacheException {
    // The cast assumes the element was created by an EHCacheElement; any other CacheElement fails
    // here.
    getEhcache().put((Element) pCacheElement.getNativeCacheElement());
  }

  /**
   * Places a value in the cache quietly, i.e. without updating software statistics
   *
   * @param pKey the object used as the lookup key.If there is already
   *        an element in the cache with the same key, the cache will
   *        be overwritten, without warning.
   * @param pValue the item to be cached.
   *
   * @throws IllegalArgumentException
   *           Cache is invalid
   * @throws IllegalStateException
   *           Cache is invalid.
   * @throws CacheException
   *           if an error occurs.
   */
  public void putQuiet(Object pKey, Object pValue)
       throws IllegalArgumentException, IllegalStateException, CacheException {
    getEhcache().putQuiet(new Element(pKey, pValue));
  }


  /**
   * Places a value in the cache, without updating software statistics.
   *
   * @pCacheElement the element to be cached.
   *
   * @throws IllegalArgumentException
   *           Cache is invalid
   * @throws IllegalStateException
   *           Cache is invalid.
   * @throws CacheException
   *           if an error occurs.
   */
  public void putQuiet(CacheElement pCacheElement)
       throws IllegalArgumentException, IllegalStateException, CacheException {
    getEhcache().putQuiet((Element) pCacheElement.getNativeCacheElement());
  }

  /**
   * Get a value from the cache. Updates
   * the "hit" statistics for the cache.
   *
   * @param pKey the object key for a cached value
   *
   * @return the value for the key or <code>null</code>
   *         if there is no value for this key
   */
  public Object get(Object pKey) {
    Object out;

    try {
      Element el = getEhcache().get(pKey);
      out = (el == null) ? null : el.getObjectValue();
    } catch (net.sf.ehcache.CacheException ce) {
      // The library exception is rethrown as this package's CacheException so callers do not
      // depend on Ehcache types.
      throw new CacheException(ce.getMessage(), ce.getCause());
    }

    return out;
  }

  /**
   * Get a value from the cache. Does not
   * update the "hit" statistics for the cache.
   *
   * @param pKey the object key for a cached value
   *
   * @return the value for key or <code>null</code>
   *         if there is no value for this key
   */
  public Object getQuiet(Object pKey)
       throws IllegalStateException, CacheException {
    try {
      Element el  = getEhcache().getQuiet(pKey);
      Object  out = (el == null) ? null : el.getObjectValue();

      return out;
    } catch (net.sf.ehcache.CacheException ce) {
      throw new CacheException(ce.getMessage(), ce.getCause());
    }
  }

  /**
   * Creates an iterator over cache keys
   *
   * @return iterator over cache keys
   *
   * @throws IllegalStateException if calling cache is not in valid state
   * @throws CacheException if there is a problem accessing the cache
   *
   */
  public Iterator getKeyIterator()
       throws IllegalStateException, CacheException {
    // The returned iterator is over the library's key list taken at the time of the call.
    return getEhcache().getKeys().iterator();
  }

  /**
   * Get a wrapped value from the cache. Updates
   * the "hit" statistics for the cache.
   *
   * @param pKey the object key for a wrapped and cached value
   *
   * @return the CacheElement for specified key
   */
  public CacheElement getCacheElement(Object pKey) {
    Element ee = getEhcache().get(pKey);

    if (ee != null) {
      return new EHCacheElement(ee);
    }

    return null;
  }

  /**
   * Get a wrapped value from the cache. Does not updates
   * the "hit" statistics for the cache.
   *
   * @param pKey the object key for a wrapped and cached value
   *
   * @return the CacheElement for specified key
   */
  public CacheElement getQuietCacheElement(Object pKey) {
    Element ee = getEhcache().getQuiet(pKey);

    if (ee != null) {
      return new EHCacheElement(ee);
    }

    return null;
  }


  /**
   * Removes cache element for specified key. Does nothing if
   * the key is not found.
   *
   * @param pKey Key for the element that needs to be removed
   *
   * @return true if element was found and successfully removed
   *
   * @throws IllegalStateException if cache is invalid
   */
  public boolean remove(Object pKey)
       throws IllegalStateException {
    return getEhcache().remove(pKey);
  }


  /**
   * Clears all elements from the cache
   *
   * @throws IllegalStateException if calling cache is not valid
   * @throws CacheException if problem occurs accessing the cache
   */
  public void removeAll()
       throws IllegalStateException, CacheException {
    getEhcache().removeAll();
  }


  /**
   * It will invalidate the cache and return the status of the operation.
   * The implementation can choose to do the invalidation using 
   * {@link #nonBlockingRemoveAll()} or {@link #removeAll()} depending on 
   * the parameter.
   *
   * @param pNonBlocking If true, this request is non-blocking i.e.
   *          the main thread won't be blocked.
   *          
   * @return true, if the clear request was successful, else false.
   */
  public boolean invalidate(boolean pNonBlocking) {
    // When invalidation is disabled, nothing is cleared and false tells the caller so.
    boolean disableInvalidation = isDisableInvalidation();
    if (!disableInvalidation) {
      if (pNonBlocking) {
        nonBlockingRemoveAll();
      } else {
        removeAll();        
      }
    }
    return !disableInvalidation;
  }


  /**
   * Shuts down the cache.
   *
   * @throws IllegalStateException if calling cache is not valid
   */
  public void shutdown()
       throws IllegalStateException {
    getEhcache().dispose();
  }


  /**
   * Returns time to live of this cache.
   * @return time to live in seconds
   */
  public long getTimeToLiveSeconds() {
    return getEhcache().getTimeToLiveSeconds();
  }


  /**
   * Returns time to idle of this cache.
   * @return time to idle in seconds
   */
  public long getTimeToIdleSeconds() {
    return getEhcache().getTimeToIdleSeconds();
  }


  /**
   * Returns whether elements of this cache are eternal.
   *
   * @return true if the cache is eternal
   */
  public boolean isEternal() {
    return getEhcache().isEternal();
  }


  /**
   * Checks if overflow to disk store is enabled.
   * @return flag wheather the disk store can overflow
   */
  public boolean isOverflowToDisk() {
    return getEhcache().isOverflowToDisk();
  }


  /**
   * Checks if the associated disk store persists.
   * @return flag whether the disk store stores are persistent
   */
  public boolean isDiskPersistent() {
    return getEhcache().isDiskPersistent();
  }


  /**
   * Checks whether cache statistics are accessible, i.e. the cache is not disabled.
   *
   * @return true if the cache is not disabled; false otherwise
   */
  public boolean isStatisticsQueryable() {
    // Statistics are reported as queryable exactly when the cache is not disabled.
    return !getEhcache().isDisabled();
  }


  /**
   * Returns cache statistics
   *
   * @return cache statistics
   */
  public Statistics getStatistics() {
    return new EHCacheStatistics(getEhcache().getStatistics());
  }


  /**
   * Checks whether cache elements are disabled
   *
   * @return true if elements are disabled; false otherwise
   */
  public boolean isDisabled() {
    return getEhcache().isDisabled();
  }


  /**
   * Tunrs disabled flag on/off for the cache elements
   *
   * @param pDisabled new status of the flag
   */
  public void setDisabled(boolean pDisabled) {
    getEhcache().setDisabled(pDisabled);
  }


  /**
   * Creates new EHCacheElement that wraps pair pKey, pValue in
   * it
   *
   * @param pKey Key of the pair
   * @param pValue Value of the pair.
   *
   * @return EHCacheElement that wraps pair pKey, pValue.
   */
  public CacheElement createCacheElement(Object pKey, Object pValue) {
    return new EHCacheElement(pKey, pValue);
  }

  
  /**
   * Returns the size of the memory store for this cache.
   *
   * @return the size of the memory store.
   */
  public long getMemoryStoreSize() {
    return getEhcache().getMemoryStoreSize();
  }


  /**
   * Description of the EvictionPolicy in use.
   */
  public String getMemoryStoreEvictionPolicyDescription() {
    return getEhcache().getMemoryStoreEvictionPolicy().toString();
  }

  /**
   * Returns maximum number of elements allowed in memory.
   */
  public long getMaxElementsInMemory() {
    return getEhcache().getMaxElementsInMemory();
  }

  /**
   * Returns the size of the Disk Store. 
   * 
   * @return the size of the disk store. 
   */
  public long getDiskStoreSize() throws IllegalStateException {
    return getEhcache().getDiskStoreSize();
  }

  
  /**
   * Returns the maximum number of cache elements allowed in disk store before elements are evicted.
   */
  public long getMaxElementsOnDisk() {
    return getEhcache().getMaxElementsOnDisk();
  }

  
  /**
   * Returns the cache disk expiry thread interval, in seconds.
   */
  public long getDiskExpiryThreadIntervalSeconds() {
    return getEhcache().getDiskExpiryThreadIntervalSeconds();
  }
  
  /**
   * Returns the disk spool buffer size in MB. The spool is used to buffer writes to the DiskStore to improve 
   * performance.
   * 
   * @return the spool size in MB
  */
  public int getDiskSpoolBufferSizeMB() {
    return getEhcache().getCacheConfiguration().getDiskSpoolBufferSizeMB();
  }

  /**
   * Flushes elements from memory cache to disk
   *
   */

  public void flush()
       throws IllegalStateException, CacheException {
    try {
      getEhcache().flush();
    } catch (net.sf.ehcache.CacheException ce) {
      throw new CacheException(ce.getMessage(), ce.getCause());
    }
  }


  /**
   * Returns name of the cache
   */
  public String getName() {
    return getEhcache().getName();
  }


  /**
   * Sets statistics accuracy.
   *
   * @param pAccuracy See Statistics.STATISTICS_ACCURACY_* statics for possible values
   */
  public void setStatisticsAccuracy(int pAccuracy) {
    getEhcache().setStatisticsAccuracy(pAccuracy);
  }


  /**
   * Returns statistics accuracy.
   */
  public int getStatisticsAccuracy() {
    return getEhcache().getStatisticsAccuracy();
  }

  /**
   * Expires the elements in memory and on disk which have reached their time to live.
   */
  public void performPeriodicMaintenance() {

    //do disk expirations
    try {
      // An interrupt skips expiry; the flag is set again so code further up can still see it.
      if (Thread.currentThread().isInterrupted()) {
        //restore the interrupt flag and return without expiring
        Thread.currentThread().interrupt();
        return;
      }
      // Ehcache's own spool thread flushes the disk spool; this expires the elements in memory
      // and on disk that have reached their time to live.
      getEhcache().evictExpiredElements();
    } catch (IllegalStateException e) {
      getCacheService().logError("cache: " + this.getName() + "doDiskSpoolingAndExpirations()", e);
    }
  }

  //------------------------------------
  /**
   * Marks the cache as awaiting deletion
   */
  public void deleteOnMaintenanceCycle() {
    // Only sets the flag that getState reports; nothing here deletes the cache.
    mAwaitingDeletion = true;
  }

  //========================================================================
  // from Cache interface

  /**
   * Adds another listener to the list of all listeners notified about cache
   * evetns.
   *
   * @param   pListener
   *            Listener that wants to be notified about cache event.
   *
   * @return true, id operation was successful.
   */
  @Override
  public boolean addCacheListener(final CacheListener pListener) {
    // The adapter is registered again on every add; it is removed only when the last listener
    // goes.
    synchronized (getCacheListeners()) {
      getEhcache().getCacheEventNotificationService().registerListener(mCacheListener);
      return super.addCacheListener(pListener);
    }
  }


  /**
   * Removes listener form the list of all listeners notified about cache
   * events.
   *
   * @param   pListener
   *            Listener to be removed.
   *
   * @return true, if listener was present in the list and successfully
   *         removed.
   */
  @Override
  public boolean removeCacheListener(final CacheListener pListener) {
    synchronized (getCacheListeners()) {
      boolean res = super.removeCacheListener(pListener);

      // Checked inside the same lock as add, so a listener added at the same time cannot be left
      // without the adapter.
      if (getCacheListeners().size() == 0) {
        getEhcache().getCacheEventNotificationService().unregisterListener(mCacheListener);
      }

      return res;
    }
  }


  //========================================================================

  /**
   * @return EHCache for which this instance is a wrapper.
   */
  public Cache getEhcache() {
    return mCache;
  }


  /**
   * Sets inner EHCache
   *
   * @param pCache New instance of EHCache that should
   *        be wrapped in the instance
   */
  public void setEhcache(Cache pCache) {
    mCache = pCache;
    if (mCacheListener == null) {
      mCacheListener = new NotificationAdapter();
    }
  }


  //========================================================================

  class NotificationAdapter implements CacheEventListener {
    public void notifyElementRemoved(Ehcache pCache, Element pElement) {
      // Skips creating a wrapper when no listeners are registered.
      if (getCacheListeners().size() > 0) {
        EHCache.this.notifyElementRemoved(new EHCacheElement(pElement));
      }
    }


    public void notifyElementPut(Ehcache pCache, Element pElement) {
      if (getCacheListeners().size() > 0) {
        EHCache.this.notifyElementAdded(new EHCacheElement(pElement));
      }
    }


    public void notifyElementUpdated(Ehcache pCache, Element pElement) {
      if (getCacheListeners().size() > 0) {
        EHCache.this.notifyElementUpdated(new EHCacheElement(pElement));
      }
    }


    public void notifyElementExpired(Ehcache pCache, Element pElement) {
      if (getCacheListeners().size() > 0) {
        // Expiry is passed to listeners as a removal, so they cannot tell it apart from an
        // explicit remove.
        EHCache.this.notifyElementRemoved(new EHCacheElement(pElement));
      }
    }


    public void notifyElementEvicted(Ehcache pCache, Element pElement) {
      if (getCacheListeners().size() > 0) {
        EHCache.this.notifyElementEvicted(new EHCacheElement(pElement));
      }
    }


    public void notifyRemoveAll(Ehcache pCache) {
      EHCache.this.notifyRemoveAll();
    }


    public void dispose() {
      EHCache.this.notifyListenerDispose();
    }


    @Override
    public Object clone()
         throws CloneNotSupportedException {
      // Cloning is refused so a cloned cache never shares or duplicates the adapter bound to this
      // outer instance.
      throw new CloneNotSupportedException("This adapter is not cloneable");
    }
  }
}
