package atg.service.jmdns;

import atg.nucleus.GenericService;
import atg.nucleus.ResolvingMap;
import atg.nucleus.ServiceException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Advertise a service via multicast DNS. An ATG cluster client
 * discovers such broadcasted servers.
 */
public class ClusterBroadcaster 
  extends GenericService
  implements ClusterConstants
{
  public static String CLASS_VERSION = "$Id: //product/DAS/version/10.0.3/Java/atg/service/jmdns/ClusterBroadcaster.java#2 $$Change: 651448 $";

  //-------------------------------------
  public static String SERVICE_PROPS_REQUIRED[] = {
    "atgVersion",
    "isGroupClient",
    "isGroupServer",
    "adminPort",
    "serverDirectory"
  };

  //-------------------------------------
  // property: JmDNS
  JmDNS mJmDNS;

  // the service that doStartService registered, unregistered by doStopService
  ServiceInfo mServiceInfo;

  //-------------------------------------
  /**
   * the enabled property
   */
  boolean mEnabled = true;

  /**
   * @beaninfo description: If true, enable broadcasting of this 
   *          server on multicast DNS.
   */
  public void setEnabled(boolean pEnabled) {
    mEnabled = pEnabled;
  }
  public boolean isEnabled() { return mEnabled; }
  
  //-------------------------------------
  /**
   * ServiceType
   */
  String mServiceType = "_http._tcp.atg.";

  /**
   * @beaninfo description: Service type of the broadcaster
   * default value: @_http._tcp.@atg.@
   */
  public void setServiceType(String pServiceType) {
    mServiceType = pServiceType;
  }
  public String getServiceType() { return mServiceType; }

  //-------------------------------------
  // property: ServiceName
  String mServiceName;

  /**
   * @beaninfo description: Service name of the broadcaster
   */
  public void setServiceName(String pServiceName) {
    mServiceName = pServiceName;
  }
  public String getServiceName() { return mServiceName; }

  //-------------------------------------
  // property: ServicePort
  int mServicePort;

  /**
   * @beaninfo description: Service port number. For ATG, this
   * should be the port number of our first group port.
   */
  public void setServicePort(int pServicePort) {
    mServicePort = pServicePort;
  }
  public int getServicePort() { return mServicePort; }

  //-------------------------------------
  // property: ServiceProperties
  ResolvingMap mServiceProperties = new ResolvingMap();

  /**
   * @beaninfo description: These values will be associated directly with the service.
   *           Values are encoded as UTF-8, and each key/value pair is truncated
   *           to fit in 252 bytes.  For ATG, the following
   *           must be specified:
   * <ul>
   * <li><font size=-1><code><b>atgVersion</b></code></font> = atg version</li>
   * <li><font size=-1><code><b>isGroupServer</b></code></font> = true|false</li>
   * <li><font size=-1><code><b>isGroupClient</b></code></font> = true|false</li>
   * <li><font size=-1><code><b>adminPort</b></code></font> = integer</li>
   * <li><font size=-1><code><b>serverDirectory</b></code></font> = full path to atg home of broadcaster</li>
   * </ul>
   */
  public void setServiceProperties(ResolvingMap pServiceProperties) {
    mServiceProperties = pServiceProperties;
  }
  // NOTE: this returns the ResolvingMap as set in setServiceProperties, 
  // *not* as a properties object. If you require a properties object,
  // use getServicePropertiesAsProperties().
  public ResolvingMap getServiceProperties() { return mServiceProperties; }

  /**
   * Return <VAR>mServiceProperties</VAR> as a <code>java.util.Properties</code> object.
   * All values are coerced into strings with the <code>Object.toString()</code>
   * method.
   */
  Properties getServicePropertiesAsProperties() {
    Properties propResult = new Properties();

    // Standard JVM alias for UTF-8; the 252-byte budget below is measured in this encoding.
    Charset charsetUtf8 = Charset.forName ("UTF8");

    // convert all the values to strings, and truncate the max length
    if (mServiceProperties != null &&
        mServiceProperties.size() > 0) {
      Iterator<Map.Entry> iterEntries = mServiceProperties.entrySet().iterator();

      while (iterEntries.hasNext()) {
        Map.Entry entryCur = iterEntries.next();
        String key = (String) entryCur.getKey();
        Object value = entryCur.getValue();

        String strValue = null;

        if (value != null) {
          strValue = value.toString();
        }

        // A null value never yields an entry, so such keys are simply absent from the published
        // record.
        if (strValue == null) {
          // remove the key from the avail collection
          // hey, no sense in adding nulls. 
          propResult.remove(key);          
        }
        else {
          try {
            // Key, "=" and value must fit in 252 bytes together. For key "atgVersion" the prefix
            // "atgVersion=" costs 11 bytes, leaving 241 bytes for the value.
            String strNew = truncateToEncodedMaxLength(strValue, charsetUtf8, 
                                                       252 - lenBytes(key + "=", charsetUtf8));
            // Reference comparison on purpose: truncateToEncodedMaxLength hands back the same
            // instance when nothing was cut, so a new object means the value was shortened.
            if (strNew != strValue) {
              if (isLoggingWarning()) {
                logWarning("Truncating value for serviceProperties key '" + key + "'.");
              }
              // if we truncated, we want up append a string to denote it
              strValue = strNew + "...";
            }            
            propResult.put(key, strValue);
          }
          catch (CharacterCodingException e) {
            // A value that cannot be encoded is logged and left out; the other keys are still
            // published.
            logError("Failed to encode value for " + key, e);
          }
        }
      }
    }
    
    return propResult;
  }
  
  /**
   * Returns the encoded size in bytes rather than chars; multibyte characters make these differ,
   * e.g. "é" is 1 char but 2 UTF-8 bytes.
   */
  protected int lenBytes(String pString, Charset pCharset) throws CharacterCodingException {
    CharsetEncoder encoder = pCharset.newEncoder();

    ByteBuffer bbuf = encoder.encode(CharBuffer.wrap(pString));

    return bbuf.limit();
  }

  /**
   * The UTF-8 character set allows some charracters to be represented by mulitple bytes.  Get the
   * max length of pString such that the encoded String does NOT exceed pMaxLen (in bytes).
   *
   * @return pString correctly substringd.
   */
  protected String truncateToEncodedMaxLength(String pString, Charset pCharset, int pMaxLen) 
    throws CharacterCodingException
  {
    if (pString == null) {
      return null;
    }

    // drop characters from the end until the encoded form fits
    
    CharsetEncoder encoder = pCharset.newEncoder();

    String strCur = pString;
    // The first encode covers the common case: a string that already fits comes back as the same
    // instance.
    ByteBuffer bbuf = encoder.encode(CharBuffer.wrap(strCur));

    if (bbuf.limit() > pMaxLen) {
      // we've exceeded the max length
      int charLen = Math.min(pMaxLen, pString.length());
      // Cuts one char per pass and re-encodes until the byte length fits, so cost grows with the
      // number of chars removed.
      for (; bbuf.limit() > pMaxLen; 
           bbuf = encoder.encode(CharBuffer.wrap(strCur))) {
        // A budget of zero or less, for example from a key longer than 251 bytes, ends with an
        // empty string.
        if (charLen <= 0) {
          return "";
        }
        // The encoder is reused across passes and must be reset before each new encode call.
        encoder.reset();

        // Post-decrement: this pass keeps charLen chars, the next pass keeps one fewer.
        strCur = pString.substring(0, charLen--);
      }
    }

    return strCur;
  }


  //-------------------------------------
  // property: JmDNS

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
   * doStartService
   */
  @Override
  public void doStartService() 
    throws ServiceException 
  {
    if (! isEnabled()) return;

    try {
      // A directly injected JmDNS wins; the path lookup happens only when none was set.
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

      // If JmDNS could not be obtained, the service starts with no error and advertises nothing.
      if (getJmDNS() != null) {
        ServiceInfo serviceInfo = ServiceInfo.create(
                                    getServiceType(), 
                                    getServiceName(), 
                                    getServicePort(), 
                                    0, // weight
                                    0, // priority
                                    (Map) getServicePropertiesAsProperties()
                                 );
        
        // Registration uses the properties as they stand now; changes made after start are not
        // re-advertised.
        getJmDNS().registerService(serviceInfo);
        mServiceInfo = serviceInfo;
      }
    }
    catch (IOException e) {
      // This is thrown if there is a problem registering the service
      // with the jmdns framework. 
      throw new ServiceException(e);
    }
  }

  //-------------------------------------
  /**
   * doStopService: a stopped server is no longer advertised; a new start registers it again.
   */
  @Override
  public void doStopService() {
    if (mServiceInfo != null) {
      getJmDNS().unregisterService(mServiceInfo);
      mServiceInfo = null;
    }
  }


}
