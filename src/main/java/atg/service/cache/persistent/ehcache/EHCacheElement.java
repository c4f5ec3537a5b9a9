package atg.service.cache.persistent.ehcache;

import atg.service.cache.persistent.CacheElement;

import java.text.SimpleDateFormat;

import net.sf.ehcache.Element;

/**
 * This is an implementation of the {@link CacheElement} interface that wraps
 * a net.sf.ehcache.Element and delegates to it.
 */
public class EHCacheElement
  implements CacheElement {
  public static String CLASS_VERSION = "$Id: //product/DAS/version/10.0.3/Java/atg/service/cache/persistent/ehcache/EHCacheElement.java#2 $$Change: 651448 $";

  /**
   * SimpleDateFormat is not thread-safe, so each thread that formats statistics has its own.
   */
  private static final ThreadLocal<SimpleDateFormat> sDateFormat =
    ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy.MM.dd HHmmssZ"));

  //encapsulated element from EHCache library
  private Element mElement;


  /**
   * Creates new instance with pKey as its key and
   * pValue as its value.
   *
   * @param pKey Key of the pair.
   * @param pValue value of the pair.
   */
  public EHCacheElement(Object pKey, Object pValue) {
    mElement = new Element(pKey, pValue);
  }


  /**
   * Creates and instance of the EHCacheElement that wraps
   * pElement.
   *
   * @param pElement EHCache element to be wrapped in the EHCacheElement.
   */
  public EHCacheElement(Element pElement) {
    // The element is wrapped as given, so changes made through this wrapper also change the
    // element held in the cache.
    mElement = pElement;
  }


  public Object getKey() {
    return mElement.getObjectKey();
  }


  public Object getValue() {
    return mElement.getObjectValue();
  }


  public CacheElement setTimeToLiveSeconds(int pTimeToLiveSeconds) {
    // Returns this so setter calls can be chained.
    mElement.setTimeToLive(pTimeToLiveSeconds);

    return this;
  }


  public int getTimeToLiveSeconds() {
    return mElement.getTimeToLive();
  }


  public CacheElement setTimeToIdleSeconds(int pTimeToIdleSeconds) {
    mElement.setTimeToIdle(pTimeToIdleSeconds);

    return this;
  }


  public int getTimeToIdleSeconds() {
    return mElement.getTimeToIdle();
  }


  public long getCreationTime() {
    return mElement.getCreationTime();
  }


  public long getLastAccessTime() {
    return mElement.getLastAccessTime();
  }


  public long getHitCount() {
    return mElement.getHitCount();
  }


  public long getLastUpdateTime() {
    return mElement.getLastUpdateTime();
  }


  public boolean isExpired() {
    return mElement.isExpired();
  }


  public CacheElement setEternal(boolean pEternal) {
    mElement.setEternal(pEternal);

    return this;
  }


  public boolean isEternal() {
    return mElement.isEternal();
  }


  public Object getNativeCacheElement() {
    return mElement;
  }




  /**
   * Appends the statistics as a string to the supplied builder, creating one if
   * it is null. No other data of the Element is exposed.
   */
  public StringBuilder statisticsAsString(StringBuilder pStringBuilder)
  {
     // Appends to the caller's builder so several elements can be listed in one string.
     StringBuilder sb = pStringBuilder;
     if (sb == null) {
       sb = new StringBuilder();
     }
     sb.append("timeToLiveSeconds:");
     sb.append(this.getTimeToLiveSeconds());
     sb.append(", timeToIdleSeconds:");
     sb.append(this.getTimeToIdleSeconds());
     sb.append(", creationTime:");
     // A long is passed to format; Format converts Number arguments to a Date, so this is read as
     // epoch milliseconds.
     sb.append(sDateFormat.get().format(this.getCreationTime()));
     sb.append(", lastAccess:");
     sb.append(sDateFormat.get().format(this.getLastAccessTime()));
     sb.append(", lastUpdateTime:");
     sb.append(sDateFormat.get().format(this.getLastUpdateTime()));
     sb.append(", hits:");
     sb.append(this.getHitCount());
     sb.append(", expired:");
     sb.append(this.isExpired());
     sb.append(", eternal:");
     sb.append(this.isEternal());
     return sb;
  }



}
