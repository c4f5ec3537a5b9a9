/*
 * Adapts a JmDNS ServiceInfo to the ServiceInfoable interface by forwarding each accessor to the
 * one wrapped record. Equality and hash code also delegate to that record, so wrappers built
 * around equal infos compare equal and hash alike.
 */
package atg.service.jmdns;

import java.net.InetAddress;
import java.util.Enumeration;

import javax.jmdns.ServiceInfo;

/**
 * A class which imeplements ServiceInfoable
 * with a wrapper around the JmDNS ServiceInfo class.
 */
public class ServiceInfoWrapper implements ServiceInfoable {
  public static String CLASS_VERSION = "$Id: //product/DAS/version/10.0.3/Java/atg/service/jmdns/ServiceInfoWrapper.java#2 $$Change: 651448 $";
  
  /**
   * Must be non-null, since every method calls straight through it.
   */
  ServiceInfo mInfo;

  public ServiceInfoWrapper(ServiceInfo pServiceInfo) {
    mInfo = pServiceInfo;
  }

  public String getType() {
    return mInfo.getType();
  }

  public String getName() {
    return mInfo.getName();
  }

  public String getQualifiedName() {
    return mInfo.getQualifiedName();
  }

   public String getServer() {
     return mInfo.getServer();
   }

   public String getHostAddress() {
     return mInfo.getHostAddress();
   }

   public InetAddress getAddress() {
     return mInfo.getAddress();
   }
   
   public InetAddress getInetAddress() {
     return mInfo.getInetAddress();
   }

   public int getPort() {
     return mInfo.getPort();
   }

    public String getURL() {
      return mInfo.getURL();
    }
    
    public byte[] getPropertyBytes(String pName) {
      return mInfo.getPropertyBytes(pName);
    }

    public String getPropertyString(String pName) {
      return mInfo.getPropertyString(pName);
    }

    @Override
    public int hashCode() {
      return mInfo.hashCode();
    }

    @Override
    public boolean equals(Object pObject) {
      ServiceInfo info = null;
      // Anything that is not a ServiceInfoWrapper, including null or a bare ServiceInfo for the
      // same service, compares unequal.
      if (pObject instanceof ServiceInfoWrapper) {
        info = ((ServiceInfoWrapper)pObject).mInfo;
      }
      else {
        return false;
      }
      
      // Delegating here keeps equals consistent with hashCode, which also comes from the wrapped
      // info.
      return mInfo.equals(info);
    }

    @Override
    public String toString() {
      return mInfo.toString();
    }

    public Enumeration getPropertyNames() {
      return mInfo.getPropertyNames();
    }
    
}
