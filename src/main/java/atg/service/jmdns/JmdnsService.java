package atg.service.jmdns;

import atg.nucleus.ClassLoaderService;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.SocketException;

import javax.jmdns.JmDNS;
import javax.jmdns.impl.JmDNSImpl;

/**
 * A Nucleus layer on top of the JmDNS class.
 */
public class JmdnsService extends GenericService {
  public static String CLASS_VERSION = "$Id: //product/DAS/version/10.0.3/Java/atg/service/jmdns/JmdnsService.java#2 $$Change: 651448 $";

  //-------------------------------------
  // property: JmDNS
  JmDNS mJmDNS;
  Method mCloseMulticastMethod;

  public synchronized JmDNS getJmDNS() { return mJmDNS; }

  //-------------------------------------
  // property: InetAddress
  InetAddress mInetAddress;

  /**
   * @beaninfo description: If you wish to tell JmDNS to bind to
   * a certain InetAddress, specify it with this property. Otherwise
   * JmDNS picks the address to bind to itself.
   */
  public void setInetAddress(InetAddress pInetAddress) {
    mInetAddress = pInetAddress;
  }
  public InetAddress getInetAddress() { return mInetAddress; }
  
  //-------------------------------------
  @Override
  public void doStartService() throws ServiceException {
    // Registers this service to shut down before the class loader service, so JmDNS is closed
    // while its classes can still load.
    ClassLoaderService.registerForShutdownBeforeClassLoaderService(this);
    startJmDns();
  }

  public synchronized void startJmDns() throws ServiceException {
    try {
      mJmDNS = createJmDNS();
    }
    catch(IOException e) {
      // Socket errors, such as having no multicast interface, are common enough that the stack
      // trace is logged only when debugging.
      if (e instanceof SocketException) {
        // if it's a socket exception, log only the message unless debugging
        logError("Failed to start up JmDNS... continuing (set loggingDebug to true for full stack trace): " + e);
        if (isLoggingDebug()) {
          logDebug(e);
        }
        
      } else {
        logError("Failed to start up JmDNS... continuing: ", e);
      }
    }

    // look up the private closeMulticastSocket method so that it is
    // available for shutting down the multicast socket.
    if (mJmDNS instanceof JmDNSImpl) {
      JmDNSImpl impl = (JmDNSImpl)mJmDNS;

      try {
        // getDeclaredMethod on the runtime class finds only a method declared on that exact class,
        // not one it inherits.
        mCloseMulticastMethod = impl.getClass().getDeclaredMethod("closeMulticastSocket");
      }
      catch (Throwable e) {
        logError(e);
      }
    }

  }

  public void doStopService() {
    // Nulling the field lets a later startJmDns build a fresh instance, while getJmDNS returns
    // null in between.
    if (mJmDNS != null) {
      try {
        mJmDNS.close();
      } catch (IOException e) {
        logError("Failed to close JmDNS", e);
      }
      mJmDNS = null;
    }    
    
  }
  
  protected synchronized JmDNS createJmDNS() throws IOException {
    // With no address set, JmDNS chooses the interface to bind to itself.
    if (getInetAddress() != null) {
      return JmDNS.create(getInetAddress());
    }
    
    return JmDNS.create();
  
  }

}
