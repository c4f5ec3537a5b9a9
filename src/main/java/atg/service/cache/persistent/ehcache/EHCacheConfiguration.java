package atg.service.cache.persistent.ehcache;

import net.sf.ehcache.config.CacheConfiguration;

/**
 * Cache configuration with two added settings that are not part of the base CacheConfiguration.
 */
public class EHCacheConfiguration extends CacheConfiguration {
  public static String CLASS_VERSION = "$Id: //product/DAS/version/10.0.3/Java/atg/service/cache/persistent/ehcache/EHCacheConfiguration.java#2 $$Change: 651448 $";

  // invalidation control
  private boolean mDisableInvalidation = false;
  
  // statistics collection feature
  private String  mStatisticsAccuracy;


  /**
   * Returns if invalidations should not be performed
   *
   * @return If invalidations should not be performed
   */
  public boolean isDisableInvalidation () {
    return mDisableInvalidation;
  }


  /**
   * Sets whether invalidations should not be performed.
   * 
   *
   * @param pDisable if true, disble invalidations
   *
   */
  public void setDisableInvalidation (boolean pDisable) {
    mDisableInvalidation = pDisable;
  }

  /**
   * Sets minimum accuracy that cache statistics should maintain.
   * 
   * @param pAccuracy Accuracy parameter that comes from configuration
   *
   */
  public void setStatisticsAccuracy (String pAccuracy) {
    // Kept as the raw configured text; converting it to an accuracy level is left to code
    // elsewhere.
    mStatisticsAccuracy = pAccuracy;
  }

  /**
   * Return the accuracy of statistics reporting to be used
   *
   * @return minimum statistics accuracy
   */
  public String getStatisticsAccuracy () {
    return mStatisticsAccuracy;
  }

}
