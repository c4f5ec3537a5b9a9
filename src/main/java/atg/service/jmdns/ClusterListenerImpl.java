package atg.service.jmdns;

import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;
import javax.servlet.Servlet;

/**
 * Listener component for ATG services that are broadasted
 * over multicat DNS.
 */
public class ClusterListenerImpl 
  extends GenericService
  implements ClusterListener
{
  public static String CLASS_VERSION = "$Id: //product/DAS/version/10.0.3/Java/atg/service/jmdns/ClusterListenerImpl.java#2 $$Change: 651448 $";

  /**
   * Shared empty array, returned when there are no listeners so no array is allocated per event.
   */
  static CompletedServiceInfoListener EMPTY_LISTENER_ARRAY[] = {};

  //-------------------------------------
  Map<String, ServiceInfoable> mKnownServices = Collections.synchronizedMap(new LinkedHashMap<String, ServiceInfoable>());
  /**
   * Every access is guarded by synchronized(mListeners); callers receive snapshot arrays, so
   * listeners may add or remove themselves during a callback.
   */
  ArrayList<CompletedServiceInfoListener> mListeners = new ArrayList<CompletedServiceInfoListener>();
  
  //-------------------------------------
  /**
   * the enabled property
   */
  boolean mEnabled = true;

  /**
   * @beaninfo description: If true, listen for services on
   *          multicast DNS.
   */
  public void setEnabled(boolean pEnabled) {
    mEnabled = pEnabled;
  }
  public boolean isEnabled() { return mEnabled; }
  

  //-------------------------------------
  // mJmDNS
  JmDNS mJmDNS;

  // the listener that doStartService added, removed by doStopService
  ServiceListener mServiceListener;

  public void setJmDNS(JmDNS pJmDNS) {
    mJmDNS = pJmDNS;
  }
  public JmDNS getJmDNS() { return mJmDNS; }

  //-------------------------------------
  String mJmdnsServicePath;
  /**
   * @beaninfo description: Normally specified to ClusterSupport to denote
   * the path to the JmdnsService Nucleus component, where
   * JmdnsService#getJmDNS may be found.
   */
  public void setJmdnsServicePath(String pJmdnsServicePath) {
    mJmdnsServicePath = pJmdnsServicePath;
  }
  public String getJmdnsServicePath() { return mJmdnsServicePath; }


  //-------------------------------------
  /**
   * Return an array of ServiceInfoable elements for each currently
   * known service.
   */
  public ServiceInfoable[] getKnownServiceInfoArray() {
    // Iterating a synchronizedMap view requires holding the map's own lock; the same applies to
    // the copies made below.
    synchronized(mKnownServices) {
      ServiceInfoable[] infos = mKnownServices.values().toArray(new ServiceInfoable[0]);
      ArrayList<ServiceInfoable> culledList = new ArrayList<ServiceInfoable>(infos.length);
      for (int i = 0; i < infos.length; i++) {
        // Entries hold null until a service resolves, so unresolved services are left out here.
        // The name lists below still include them.
        if (infos[i] != null) {
          culledList.add(infos[i]);
        }
      }
      return culledList.toArray(new ServiceInfoable[0]);
    }
  }


  //-------------------------------------
  // mType
  String mType = "_http._tcp.atg.";

  /**
   * @beaninfo description: Every entry registered onto multicast DNS
   * lives under a particular type. Only services who's type
   * matches this type will be added and also tracked by this
   * listener.
   */
  public void setType(String pType) {
    mType = pType;
  }
  public String getType() { return mType; }

  //-------------------------------------
  /**
   * Return the list of services names which currently active.
   */
  public String[] getKnownServiceNamesArray() {
    return getKnownServiceNames().toArray(new String[0]);
  }

  public List<String> getKnownServiceNames() {
    synchronized (mKnownServices) {
      return new ArrayList<String>(mKnownServices.keySet());
    }
  }  

  /**
   * Get a List of ServiceInfo (mdns record, really) objects for the 
   * currently active services.
   */
  public List<ServiceInfoable> getKnownServiceInfos() {
    synchronized (mKnownServices) {
      return new ArrayList<ServiceInfoable>(mKnownServices.values());
    }
  }  
  
  /**
   * Counts unresolved entries as well as resolved ones.
   */
  public int getNumKnownServices() {
    return mKnownServices.size();
  }


  //-------------------------------------
  // class ServiceListenerImpl

  class ServiceListenerImpl 
    implements ServiceListener
  {
    /** Callback when a service is added, but no information (such as IP)
     *  is available yet.
     */
    public void serviceAdded(ServiceEvent event) {
      if (isLoggingDebug()) {
        logDebug("Service added   : " + event.getName() + "." + event.getType() + ": " + event.getInfo());
      }

      ServiceInfoWrapper wrapper = null;
      // JmDNS 3 hands a ServiceInfo without data (no address yet) to serviceAdded.
      if (event.getInfo() != null && event.getInfo().hasData()) {
        wrapper = new ServiceInfoWrapper(event.getInfo());
      }
      // Records the name right away, even with no info, so the service counts as known before it
      // resolves.
      mKnownServices.put(event.getName(), wrapper);
      
      // if we don't actually have additional info, ask for it.
      if (wrapper == null) {
        // Asks JmDNS to resolve asynchronously; the result arrives through serviceResolved.
        getJmDNS().requestServiceInfo(getType(), event.getName(), 0);
      }
    }
    
    /** Callback when a service is removed.
     */
    public void serviceRemoved(ServiceEvent event) {
      if (isLoggingDebug()) {
        logDebug("Service removed : " + event.getName() + "." + event.getType());
      }

      ServiceInfoable infoExisting = mKnownServices.get(event.getName());
      mKnownServices.remove(event.getName());
      // Listeners learn of a removal only for services that had been resolved, since unresolved
      // entries hold null.
      if (infoExisting != null) {
        CompletedServiceInfoListener[] listeners = getCompletedServiceInfoListeners();
        for (int i = 0; i < listeners.length; i++) {
          listeners[i].serviceRemoved(infoExisting);
        }
      }
    }
    
    /** Callback when a service is resolved.
     *  Information about the service is now available.
     */
    public void serviceResolved(ServiceEvent event) {
      if (isLoggingDebug()) {
        logDebug("Resolved  : " + event.getName() + "." + event.getType() + ": " + event.getInfo());
      }
      
      ServiceInfoWrapper wrapper = null;
      if (event.getInfo() != null) {
        wrapper = new ServiceInfoWrapper(event.getInfo());
      }
      // Replaces any earlier entry under the same name, so a re-resolve updates the stored info.
      mKnownServices.put(event.getName(), wrapper);
      
      // notify our listeners
      CompletedServiceInfoListener[] listeners = getCompletedServiceInfoListeners();
      for (int i = 0; i < listeners.length; i++) {
        // The wrapper is null when the event has no info, and it is passed on as is.
        listeners[i].serviceResolved(wrapper);
      }
    }
  }

  //-------------------------------------
  /**
   * doStartService
   */
  @Override
  public void doStartService() 
    throws ServiceException
  {
    if (! isEnabled()) return;
    
    if (getJmDNS() == null && getJmdnsServicePath() != null) {
      JmdnsService js = (JmdnsService)resolveName(getJmdnsServicePath());
      if (js == null) {
        if (isLoggingWarning()) {
          logWarning("Failed to resolve path " + getJmdnsServicePath());
        }
      }
      else {
        setJmDNS(js.getJmDNS());
      }
    }
    
    if (getJmDNS() != null) {
      // A new listener is added on every start and removed on stop; type filtering is left to
      // JmDNS.
      getJmDNS().addServiceListener(getType(), mServiceListener = new ServiceListenerImpl());
    }
  }

  //-------------------------------------
  /**
   * doStopService
   */
  @Override
  public void doStopService() {
    if (mServiceListener != null) {
      getJmDNS().removeServiceListener(getType(), mServiceListener);
      mServiceListener = null;
    }
  }


  //-------------------------------------
  /**
   * Add a listener to be notified when a service is either resolved
   * or removed.  
   */
  public void addCompletedServiceInfoListener(CompletedServiceInfoListener pListener) {
    synchronized(mListeners) {
      mListeners.add(pListener);
    }
  } 
  
  public void removeCompletedServiceInfoListener(CompletedServiceInfoListener pListener) {
    synchronized(mListeners) {
      mListeners.remove(pListener);
    }
  } 
  
  public CompletedServiceInfoListener[] getCompletedServiceInfoListeners() {
    synchronized(mListeners) {  
      if (mListeners.size() == 0) return EMPTY_LISTENER_ARRAY;

      // With a non-empty list, toArray allocates a new array of the right size, so the shared
      // empty array is never written to.
      return mListeners.toArray(EMPTY_LISTENER_ARRAY);
    }
  } 
  

  //-------------------------------------
  public Servlet createAdminServlet() {
    return new ClusterListenerAdminServlet(this, getNucleus());
  }

}
