package atg.service.configuration.group;

import atg.core.io.FileUtils;
import atg.core.util.Base64;
import atg.nucleus.ClassLoaderService;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.servlet.ServletUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.util.DateParseException;
import org.apache.commons.httpclient.util.DateParser;

/**
 * A class that implments ConfigurationServerAccess using http.
 */
public class HttpConfigurationServerAccessImpl extends GenericService
  implements ConfigurationServerAccess
{
  //---------------------------------------------------------------------------
  /** Class version */
  public static String CLASS_VERSION = "$Id: //product/DAS/version/10.0.3/Java/atg/service/configuration/group/HttpConfigurationServerAccessImpl.java#2 $$Change: 651448 $";

  //-------------------------------------
  // Member variables
  //-------------------------------------

  /** A map from the server key to an array of cookies.  The server key is hostname + ":" + portnumber.  The value is a list of cookies associated with that host. */
  private Map<String, Cookie[]> mAddressAndPortToCookies = 
    Collections.synchronizedMap(new HashMap<String, Cookie[]>());

  //---------------------------------------------------------------------------
  private boolean mPreferHttps;

  /**
   * @param pPreferHttps if true, then prefer using https over http.
   */
  public void setPreferHttps(boolean pPreferHttps) {mPreferHttps = pPreferHttps;}

  /** @return if true, then prefer using https over http. */
  public boolean isPreferHttps() {return mPreferHttps;}

  //---------------------------------------------------------------------------
  private int mTimeout = 15000;
  /**
   * The timeout is in milliseconds. It is read when each request's connection manager is created,
   * so a change applies to later requests only.
   */
  public void setTimeout(int pTimeout) {mTimeout = pTimeout;}
  public int getTimeout() {return mTimeout;}

  //---------------------------------------------------------------------------
  private String mServerStateServletPath = "/dyn/admin/group/ServerStateServlet";
  public void setServerStateServletPath(String pServerStateServletPath)
  {
    mServerStateServletPath = pServerStateServletPath;
  }

  public String getServerStateServletPath()
  {
    return mServerStateServletPath;
  }

  //---------------------------------------------------------------------------
  private String mConfigJarDownloadPath = "/dyn/admin/group/ConfigurationJarServlet";
  public void setConfigJarDownloadPath(String pConfigJarDownloadPath)
  {
    mConfigJarDownloadPath = pConfigJarDownloadPath;
  }

  public String getConfigJarDownloadPath()
  {
    return mConfigJarDownloadPath;
  }

  //---------------------------------------------------------------------------
  private String mAddAsBackupServerPath = "/dyn/admin/group/AddAsBackupServerServlet";
  public void setAddAsBackupServerPath(String pAddAsBackupServerPath)
  {
    mAddAsBackupServerPath = pAddAsBackupServerPath;
  }
  public String getAddAsBackupServerPath()
  {
    return mAddAsBackupServerPath;
  }

  //---------------------------------------------------------------------------
  private String mRelinquishMasterServerPath = "/dyn/admin/group/RelinquishMasterServlet";
  public void setRelinquishMasterServerPath(String pRelinquishMasterServerPath)
  {
    mRelinquishMasterServerPath = pRelinquishMasterServerPath;
  }
  public String getRelinquishMasterServerPath()
  {
    return mRelinquishMasterServerPath;
    
  }

  //---------------------------------------------------------------------------
  String mBecomeMasterServerPath = "/dyn/admin/group/BecomeMasterServlet";
  public void setBecomeMasterServerPath(String pBecomeMasterServerPath)
  {
    mBecomeMasterServerPath = pBecomeMasterServerPath;
  }
  public String getBecomeMasterServerPath()
  {
    return mBecomeMasterServerPath;
  }


  //---------------------------------------------------------------------------
  private String mSubmitValidationPropertiesServletPath 
    = "/dyn/admin/group/SubmitValidationPropertiesServlet";
  public void setSubmitValidationPropertiesServletPath(String pSubmitValidationPropertiesServletPath)
  {
    mSubmitValidationPropertiesServletPath = pSubmitValidationPropertiesServletPath;
  }
  public String getSubmitValidationPropertiesServletPath()
  {
    return mSubmitValidationPropertiesServletPath;
  }

  //---------------------------------------------------------------------------
  private String mAdminUsername = "admin";
  /** @beaninfo description: Admin username (not for weblogic) */
  public void setAdminUsername(String pAdminUsername) {mAdminUsername = pAdminUsername;}
  public String getAdminUsername() {return mAdminUsername;}

  //---------------------------------------------------------------------------
  private String mAdminPassword = "admin";
  /** @beaninfo description: Admin password (not for weblogic)*/
  public void setAdminPassword(String pAdminPassword) {mAdminPassword = pAdminPassword;}
  public String getAdminPassword() {return mAdminPassword;}

  //---------------------------------------------------------------------------
  String mWeblogicAdminUsername = "weblogic";
  /** @beaninfo description: Admin username for weblogic */
  public void setWeblogicAdminUsername(String pWeblogicAdminUsername) {mWeblogicAdminUsername = pWeblogicAdminUsername;}
  public String getWeblogicAdminUsername() {return mWeblogicAdminUsername;}

  //---------------------------------------------------------------------------
  String mWeblogicAdminPassword = "weblogic";
  /** @beaninfo description: Admin password for weblogic*/
  public void setWeblogicAdminPassword(String pWeblogicAdminPassword) {mWeblogicAdminPassword = pWeblogicAdminPassword;}
  public String getWeblogicAdminPassword() {return mWeblogicAdminPassword;}

  //---------------------------------------------------------------------------
  boolean mUsingPreemptiveAuthentication = !ServletUtil.isWebLogic();
  /**
   * This defaults to true except on WebLogic. It is read again by every executeMethod call and by
   * addCredentialsToClient.
   */
  public void setUsingPreemptiveAuthentication(boolean pUsingPreemptiveAuthentication) {mUsingPreemptiveAuthentication = pUsingPreemptiveAuthentication;}
  public boolean isUsingPreemptiveAuthentication() {return mUsingPreemptiveAuthentication;}

  //---------------------------------------------------------------------------
  boolean mSendWeblogicAuth = ServletUtil.isWebLogic();
  /**
   * This defaults to true only on WebLogic. When set with a non-null WebLogic username, WebLogic
   * credentials are sent before any challenge.
   */
  public void setSendWeblogicAuth(boolean pSendWeblogicAuth) {mSendWeblogicAuth = pSendWeblogicAuth;}
  public boolean isSendWeblogicAuth() {return mSendWeblogicAuth;}

  //---------------------------------------------------------------------------
  //-------------------------------------
  // Public methods
  //-------------------------------------

  /**
   * Get the ServerAtgInstance of the provided server.
   * @param pContactInfo -- information about server we wish to connect to
   * @param pThisCaller -- information about who is asking for the data, this
   *   allows the server to have connection limits in the future
   * @return a ServerAtgInstance describing the other server, or null if the server
   *   does not have an ATG installed or does not recognize thisCaller as a 
   *   allowed to connect.
   * @exception IOException if there is a communication problem.
   */
  public ServerAtgInstance getServerAtgInstance(
    ServerContactInfo pContactInfo,
    AtgInstance pThisCaller) 
    throws IOException 
  { 
    // No extra properties are sent. The request carries only the caller's saved properties, or
    // none at all when the caller is null.
    return (ServerAtgInstance) invokeConfigurationServlet(
      pContactInfo, pThisCaller, getServerStateServletPath(), null); 
  }

  //---------------------------------------------------------------------------
  /**
   * Submits client validation properties to the server.
   * @param pContactInfo -- information about server we wish to connect to
   * @param pThisCaller -- information about who is asking for the data, this
   *   allows the server to have connection limits in the future
   * @param pValidationProperties -- The validation properties that are supposed to
   *   be processed by the server.  If null, then all of this client's validation 
   *   properties will be removed.
   * @return a ServerAtgInstance describing the other server, or null if the server
   *   does not have an ATG installed or does not recognize thisCaller as a 
   *   allowed to connect.
   * @exception IOException if there is a communication problem.
   */
 public ServerAtgInstance submitClientValidationProperties(
   ServerContactInfo pContactInfo, 
   AtgInstance pThisCaller,
   Properties pValidationProperties) 
    throws IOException
 { 
   Properties propsAdditional = new Properties();
   // When this is null the validationProperties key is left out altogether, so the request carries
   // only the caller's own properties.
   if(pValidationProperties != null)
     propsAdditional.put("validationProperties", AtgInstance.propertiesToString(pValidationProperties));

   return (ServerAtgInstance) invokeConfigurationServlet(
     pContactInfo, pThisCaller, getSubmitValidationPropertiesServletPath(),
     propsAdditional); 
  }

  //---------------------------------------------------------------------------
  /**
   * Tell the server that this server wishes to become its backup server.
   * @param pContactInfo -- information about server we wish to connect to
   * @param pThisCaller -- information about who is asking for the data, this
   *   allows the server to have connection limits in the future
   * @return a ServerAtgInstance describing the other server, or null if the server
   *   does not have an ATG installed or does not recognize thisCaller as a 
   *   allowed to connect.
   * @exception IOException if there is a communication problem.
   */
  public ServerAtgInstance addAsBackupServer(
    ServerContactInfo pContactInfo, 
    ServerAtgInstance pThisCaller) 
    throws IOException 
  { 
    return (ServerAtgInstance) invokeConfigurationServlet(
      pContactInfo, pThisCaller, getAddAsBackupServerPath(), null); 
  }

  //---------------------------------------------------------------------------
  /**
   * Tell the server that we no longer wish to be the master of this group.
   * @param pContactInfo -- information about server we wish to connect to
   * @param pThisCaller -- information about who is asking for the data, this
   *   allows the server to have connection limits in the future
   * @return a ServerAtgInstance describing the other server, or null if the server
   *   does not have an ATG installed or does not recognize thisCaller as a 
   *   allowed to connect.
   * @exception IOException if there is a communication problem.
   */
  public ServerAtgInstance relinquishMasterServer(
    ServerContactInfo pContactInfo, 
    ServerAtgInstance pThisCaller) 
    throws IOException 
  { 
    return (ServerAtgInstance) invokeConfigurationServlet(
      pContactInfo, pThisCaller, getRelinquishMasterServerPath(), null); 
  }

  //---------------------------------------------------------------------------
  /**
   * Tell the server that we wish to become the master of this group.
   * @param pContactInfo -- information about server we wish to connect to
   * @param pThisCaller -- information about who is asking for the data, this
   *   allows the server to have connection limits in the future
   * @return a ServerAtgInstance describing the other server, or null if the server
   *   does not have an ATG installed or does not recognize thisCaller as a 
   *   allowed to connect.
   * @exception IOException if there is a communication problem.
   */
  public ServerAtgInstance becomeMasterServer(
    ServerContactInfo pContactInfo, 
    ServerAtgInstance pThisCaller) 
    throws IOException 
  { 
    return (ServerAtgInstance) invokeConfigurationServlet(
      pContactInfo, pThisCaller, getBecomeMasterServerPath(), null); 
  }

  //---------------------------------------------------------------------------
  /**
   * Invoke a servlet configuration servlet at the specified servlet path
   * on the specified server.
   * @param pContactInfo -- information about server we wish to connect to
   * @param pThisCaller -- information about who is asking for the data, this
   *   allows the server to have connection limits in the future, may be 
   *   null for some servlet invokations.
   * @param pServletPath -- which servlet we wish to invoke
   * @param pBaseProperties -- the properties to send to the server
   * @return an AtgInstance describing the other server, or null if the server
   *   does not have an ATG installed or does not recognize thisCaller as a 
   *   allowed to connect.
   * @exception IOException if there is a communication problem.
   */
  protected AtgInstance invokeConfigurationServlet(
    ServerContactInfo pContactInfo, 
    AtgInstance pThisCaller,
    String pServletPath,
    Properties pBaseProperties) 
    throws IOException 
  { 
    if(isLoggingDebug()) 
      logDebug("invokeConfigurationServlet(" + 
        pContactInfo + ", " +
        pThisCaller + 
        ", " + pServletPath + ")");

    //----------------------------------------
    // Create client
    HttpClient client = new HttpClient(getHttpConnectionManager());

    //----------------------------------------
    // Create post.
    Properties propsPost = new Properties();
    // Base properties go in first, so caller properties saved under the same keys overwrite them.
    if(pBaseProperties != null)
      propsPost.putAll(pBaseProperties);
    if(pThisCaller != null) {
      pThisCaller.saveToProperties(pThisCaller.getInstanceAsCallerPrefix(), propsPost, false);
    }

    SubPostMethod post = createPostForPath(pContactInfo, pServletPath);

    //----------------------------------------
    // Setup post parameters
    ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
    // Every request carries action=login. The properties parameter is added only when there is at
    // least one entry, and is left out entirely otherwise.
    postParams.add(new NameValuePair("action", "login"));
    if(propsPost.size() != 0)
      postParams.add(new NameValuePair("properties", AtgInstance.propertiesToString(propsPost)));

    post.setRequestBody(postParams.toArray(new NameValuePair[0]));

    //----------------------------------------
    // Add session cookies to the post
    addSessionCookies(client, post);

    InputStream istream;
    int status;

    try {
      if(isLoggingDebug())
        logDebug("Executing " + post.getURI());

      // Execute the request
      status = post.executeMethod(client);

      // In debug mode the whole body is buffered so it can be both logged and parsed. A response
      // stream could only be read once.
      if(isLoggingDebug()) {
        byte[] bytes = post.getResponseBody();
        String strResponse = new String(bytes, post.getResponseCharSet());
        istream = new ByteArrayInputStream(bytes);
        logDebug(status + "\n" + strResponse);
      }
      else
        istream = post.getResponseBodyAsStream();

      // On a non-200 answer the cookies are not saved. The next call to this host and port reuses
      // the session from the last successful call.
      if(status != HttpStatus.SC_OK) {
        return null;
      }

      // Save session cookies 
      saveStateAfterSuccess(client, post);

      // Parse the response
      Properties props = new Properties();
      // Properties.load(InputStream) reads the body as ISO-8859-1 with properties-file escapes.
      // The servlet's response has to follow that format.
      props.load(istream);
      istream.close();

      if(isLoggingDebug())
        logDebug("props=" + props);

      if(props == null)
        return null;

      // This is called only for its check. An errorMessage in the response becomes an IOException,
      // and the result value is ignored.
      getResponseValue(props);

      ServerAtgInstance server = new ServerAtgInstance("this", props);
      server.setAccessType(AccessTypeEnum.HTTP_HTTPS);
      server.setLastContact(System.currentTimeMillis());
      return server;
    } catch(SocketTimeoutException e) {
      if(isLoggingWarning())
        logWarning("Timeout connecting to " + post.getURI());
      if(isLoggingDebug())
        logDebug(e);
      return null;
    }
    finally {
      // This always runs, even on return or exception. Because each client has its own
      // SimpleHttpConnectionManager(true), release closes the connection.
      post.releaseConnection();
    }

  }

  //---------------------------------------------------------------------------
  /**
   * Download the requested configuration jar
   * @param pContactInfo -- information about server we wish to connect to
   * @param pThisCaller -- information about who is asking for the configuration
   * @return the configuration jar, or null if it isn't found.
   * @exception IOException if there is a communication problem.
   */
  public File downloadConfigJar(
    ServerContactInfo pContactInfo, 
    AtgInstance pThisCaller) 
    throws IOException 
  { 
    if(isLoggingDebug()) 
      logDebug("downloadConfigJar(" + 
        pContactInfo + ", " +
        pThisCaller + ")");

    //----------------------------------------
    // Create client
    HttpClient client = new HttpClient(getHttpConnectionManager());

    //----------------------------------------
    // Create post.
    Properties propsPost = new Properties();
    if(pThisCaller != null) {
      pThisCaller.saveToProperties(pThisCaller.getInstanceAsCallerPrefix(), propsPost, false);
    }

    SubPostMethod post = createPostForPath(pContactInfo, getConfigJarDownloadPath());

    //----------------------------------------
    // Setup post parameters
    ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
    postParams.add(new NameValuePair("action", "login"));
    if(propsPost.size() != 0)
      postParams.add(new NameValuePair("properties", AtgInstance.propertiesToString(propsPost)));
    post.setRequestBody(postParams.toArray(new NameValuePair[0]));

    //----------------------------------------
    // Add session cookies to the post
    addSessionCookies(client, post);

    //----------------------------------------
    // Add basic authentication header
    if(isSendWeblogicAuth() && getWeblogicAdminUsername() != null) {
      String strAuth = getWeblogicAdminUsername() + ":" + getWeblogicAdminPassword();
      strAuth = Base64.encodeToString(strAuth);
      String strHeaderValue = "Basic " + strAuth;
      post.addCustomRequestHeader("Authorization", strHeaderValue);
    }
    else {
      // This branch also covers sendWeblogicAuth with no WebLogic username. With preemptive
      // authentication off, executeMethod leaves this header in place, so it is what the first
      // request sends. In the other cases executeMethod replaces it with its own choice.
      String strAuth = getAdminUsername() + ":" + getAdminPassword();
      strAuth = Base64.encodeToString(strAuth);
      String strHeaderValue = "Basic " + strAuth;
      post.addCustomRequestHeader("Authorization", strHeaderValue);
    }

    int status;

    try {
      if(isLoggingDebug())
        logDebug("Executing " + post.getURI());

      // Execute the request
      status = post.executeMethod(client);

      // The challenge is trimmed because the comparison below with the WebLogic realm string is
      // exact.
      Header authHeader = post.getResponseHeader("WWW-Authenticate");
      String strAuthHeader = null;
      if(authHeader != null) {
        strAuthHeader = authHeader.getValue();
        if(strAuthHeader != null)
          strAuthHeader = strAuthHeader.trim();
        System.out.println("authHeader = " + authHeader.getValue() + ", status = " + status);
      }

      if(status == HttpStatus.SC_UNAUTHORIZED && isSendWeblogicAuth() &&
          "Basic realm=\"WebLogic Server\"".equals(strAuthHeader)) {
        // The SubPostMethod.executeMethod call has already answered challenges on its own. This
        // runs the whole exchange once more only when its final answer is still a 401 from the
        // WebLogic realm.
        status = post.executeMethod(client);
        authHeader = post.getResponseHeader("WWW-Authenticate");
        strAuthHeader = null;
        if(authHeader != null) {
          strAuthHeader = authHeader.getValue();
          if(strAuthHeader != null)
            strAuthHeader = strAuthHeader.trim();
          System.out.println("authHeader2 = " + authHeader.getValue() + ", status = " + status);
        }
      }

      if(isLoggingDebug()) {
        logDebug("status = " + status);
      }

      // A 404 means there is no jar and gives null. It is checked before the general non-200 case,
      // which throws instead.
      if(status == HttpStatus.SC_NOT_FOUND)
        return null;

      if(status != HttpStatus.SC_OK) {
        throw new IOException("Received status " + status + " from " + post.getURI());
      }

      // Save session cookies 
      saveStateAfterSuccess(client, post);

      InputStream istrm = null;
      OutputStream ostrm = null;
      // The caller owns the returned temp file and must delete it. It is removed here only when
      // copying throws an IOException.
      File fileTemp = File.createTempFile("clientconf-", ".jar");
      try {
        istrm = post.getResponseBodyAsStream();
        ostrm = new FileOutputStream(fileTemp);
        FileUtils.copyInputToOutput(istrm, ostrm, true, 2048);

        // Set last modified time
        Header header = post.getResponseHeader("Last-Modified");
        // The file's modification time is taken from the HTTP Last-Modified date when it parses. A
        // bad date is logged only in debug, and the file is still returned with the local time of
        // writing.
        if(header != null && header.getValue() != null) {
          try {
            Date dateFound = DateParser.parseDate(header.getValue());
            if(dateFound != null)
              fileTemp.setLastModified(dateFound.getTime());
          }
          catch(DateParseException e) {
            if(isLoggingDebug())
              logDebug(e);

          }
        }

        return fileTemp;
      }
      catch(IOException e) {
        fileTemp.delete();
        throw e;
      }
      finally {
        // Close failures are swallowed so they cannot replace the returned file or the exception
        // thrown from the copy.
        if(istrm != null)
          try {
            istrm.close();
          }
          catch(IOException e){}
        if(ostrm != null)
          try {
            ostrm.close();
          }
          catch(IOException e){}
      }

    } catch(SocketTimeoutException e) {
      if(isLoggingWarning())
        logWarning("Timeout connecting to " + post.getURI());
      if(isLoggingDebug())
        logDebug(e);
      return null;
    }
    finally {
      post.releaseConnection();
    }

  }

  //---------------------------------------------------------------------------
  /**
   * Add username and password credentials to the specified client.
   * @param pClient -- the http client
   * @param pContactInfo -- contact info specifying the port to use.
   */
  protected void addCredentialsToClient(
    HttpClient pClient,
    ServerContactInfo pContactInfo)
  {
    //--------------------------------------------------
    // Set the credentials
    if(pContactInfo.getHttpPort() != 0)
      pClient.getState().setCredentials(
        new AuthScope(null, pContactInfo.getHttpPort(), "Dynamo Admin Server", null),
        new UsernamePasswordCredentials(getAdminUsername(), getAdminPassword()));

    // A port of 0 means that protocol is not set up, so no credentials are registered for it. The
    // scope matches any host, but only this port and the Dynamo Admin Server realm.
    if(pContactInfo.getHttpsPort() != 0) 
      pClient.getState().setCredentials(
        new AuthScope(null, pContactInfo.getHttpsPort(), "Dynamo Admin Server", null),
        new UsernamePasswordCredentials(getAdminUsername(), getAdminPassword()));

    // This defaults to true except on WebLogic, where the WebLogic header path in SubPostMethod is
    // used instead.
    pClient.getParams().setAuthenticationPreemptive(isUsingPreemptiveAuthentication());

  }


  //---------------------------------------------------------------------------
  /**
   * Create a post object to use for the specified servlet path.
   * @param pContactInfo -- The contact information for which http port to
   *   use when invoking the servlet.
   * @param pServletPath -- The path for the servlet we wish to call.
   * @return the new post object.
   */
  protected SubPostMethod createPostForPath(
    ServerContactInfo pContactInfo,
    String pServletPath)
  {
    //--------------------------------------------------
    // Build the url that the post should call
    SubPostMethod post;
    if(isPreferHttps() && pContactInfo.getHttpsPort() > 0)
      post = new SubPostMethod("https://" + pContactInfo.getHostAddress() + ":" + pContactInfo.getHttpsPort() + 
                               pServletPath);
    else if(pContactInfo.getHttpPort() == 0)
      throw new IllegalArgumentException("Could not find valid http port for " + pContactInfo);
    else
      post = new SubPostMethod("http://" + pContactInfo.getHostAddress() + ":" + pContactInfo.getHttpPort() + 
                               pServletPath);

    return post;
  }

  //---------------------------------------------------------------------------
  /**
   * This routines processes the standard response values from a configuration
   * servlet.
   * @param pProperties
   * @return the "resultValue" value, o r null if not found.
   * @exception IOException if there was an error exception.
   */
  public String getResponseValue(Properties pProperties)
    throws IOException
  {
    String strErrorValue = pProperties.getProperty("errorMessage");
    if(strErrorValue != null)
      throw new IOException(strErrorValue);

    String strResultValue = pProperties.getProperty("resultValue");
    return strResultValue;
  }

  /**
   * Returns a configured HttpConnectionManager
   */
  public HttpConnectionManager getHttpConnectionManager() {
    // Each request has its own manager, so it closes its connection when released.
    HttpConnectionManager result = new SimpleHttpConnectionManager(true);
    // Both the connect and the read timeout use the timeout property in milliseconds. The default
    // 15000 gives 15 seconds each. A read timeout surfaces as the SocketTimeoutException handled
    // by the callers.
    result.getParams().setConnectionTimeout(getTimeout());
    result.getParams().setSoTimeout(getTimeout());
    result.getParams().setStaleCheckingEnabled(true);

    return result;
  }

  //---------------------------------------------------------------------------
  /**
   * Find existing session cookies for the specified client.  Add
   * these cookies to the client.
   */
  public void addSessionCookies(HttpClient pClient, HttpMethod pMethod) {

    // The cookie policy is set on every call, since each request gets a new HttpClient.
    pClient.getParams().setCookiePolicy("compatibility");

    try {
      // The URL from createPostForPath always holds an explicit port, so host and port here build
      // the same key that saveStateAfterSuccess stores under.
      String strHost = pMethod.getURI().getHost();
      int iPort = pMethod.getURI().getPort();

      Cookie[] cookies = getCookiesForHostAndPort(strHost, iPort);

      // This is null until a request to this host and port has succeeded once.
      if(cookies != null) {
        for(int i=0; i<cookies.length; i++)
          pClient.getState().addCookie(cookies[i]);
      }
    }
    catch(URIException e) {
      if(isLoggingError())
        logError(e);
    } 
  }


  //---------------------------------------------------------------------------
  /**
   * @return the cookies associated with the specified host and port.
   */
  protected Cookie[] getCookiesForHostAndPort(String pHost, int pPort)
  {
    // Host h1 with port 8080 gives the key "h1:8080". HTTP and HTTPS on one host are kept as
    // separate sessions.
    String strKey = pHost + ":" + pPort;
    return mAddressAndPortToCookies.get(strKey);
  }

  //---------------------------------------------------------------------------
  /**
   * Set the cookies associated with the specified host and port.
   */
  protected void setCookiesForHostAndPort(String pHost, int pPort, Cookie[] pCookies)
  {
    // The whole array for the key is replaced, never merged, so the latest successful response
    // decides the session.
    mAddressAndPortToCookies.put(pHost + ":" + pPort, pCookies);
  }

  //---------------------------------------------------------------------------
  /**
   * Called after a successful call to set/update state such as cookies.
   */
  protected void saveStateAfterSuccess(HttpClient pClient, HttpMethod pMethod)
  {
    try {
      String strHost = pMethod.getURI().getHost();
      int iPort = pMethod.getURI().getPort();
      HttpState state = pClient.getState();

      // The client is new for each request, so this holds the cookies that were sent plus any set
      // by this response.
      Cookie[] cookies = state.getCookies();

      setCookiesForHostAndPort(strHost, iPort, cookies);
    }
    catch(URIException e) {
      if(isLoggingError())
        logError(e);
    } 
  }

  //---------------------------------------------------------------------------
  public Map<String, Cookie[]> getAddressAndPortToCookies() {return mAddressAndPortToCookies;}
  /**
   * After this, every server gets a request without session cookies and must log in again.
   */
  public void flushAddressAndPortToCookies() {mAddressAndPortToCookies.clear();}

  //---------------------------------------------------------------------------
  /**
   * This subclass of PostMethod is used to allow basic authentication headers
   * to be added to the request.
   */
  public class SubPostMethod extends PostMethod {
    Header mHeaderCurrentAuth;

    public SubPostMethod(String pURL) {super(pURL);}

    /**
     * Add a custom header. The value provided will not be encoded in any way, it will be sent
     * to the server unchanged.
     * @param pName The name of the header to add.
     * @param pValue The value of the header to add.
     */
    public void addCustomRequestHeader(String pName, String pValue)
    {
      // At most one Authorization header is kept, because a new one replaces the one tracked in
      // mHeaderCurrentAuth. Headers with other names are only appended, so duplicates can build
      // up.
      if(pName.equalsIgnoreCase("Authorization")) {
        if(mHeaderCurrentAuth != null) {
          getRequestHeaderGroup().removeHeader(mHeaderCurrentAuth);
          mHeaderCurrentAuth = null;
        }

        mHeaderCurrentAuth = new Header(pName, pValue);
        getRequestHeaderGroup().addHeader(mHeaderCurrentAuth);
      }
      else
        getRequestHeaderGroup().addHeader(new Header(pName, pValue));
    }

    /**
     * Add basic credentials to this method.  If null is passed in as the userId,
     * then the previous Authorization header is removed.
     */
    public void setBasicAuth(String pUserName, String pPassword) {
      // Only the header tracked by this object is removed. Passing a null user name leaves the
      // next request with no Authorization header from this class.
      if(mHeaderCurrentAuth != null) {
          getRequestHeaderGroup().removeHeader(mHeaderCurrentAuth);
          mHeaderCurrentAuth = null;
      }

      if(pUserName != null) {
        String strAuth = pUserName + ":" + pPassword;
        strAuth = Base64.encodeToString(strAuth);
        String strHeaderValue = "Basic " + strAuth;
        addCustomRequestHeader("Authorization", strHeaderValue);
      }
    }

    //---------------------------------------------------------------------------
    /**
     * Execute this method with the given client, answering basic authentication
     * challenges with the credentials matching the requested realm.
     */
    public int executeMethod(HttpClient pClient) throws IOException
    {
      // The first request carries credentials only in these two cases. Otherwise any Authorization
      // header set earlier by the caller is sent unchanged, such as the admin header from
      // downloadConfigJar. Without such a header, no credentials go out until the server
      // challenges.
      if(isSendWeblogicAuth() && getWeblogicAdminUsername() != null)
        setBasicAuth(getWeblogicAdminUsername(), getWeblogicAdminPassword());
      else if(isUsingPreemptiveAuthentication())
        setBasicAuth(getAdminUsername(), getAdminPassword());

      // Make the basic request
      int status = pClient.executeMethod(this);

      Header authHeader = getResponseHeader("WWW-Authenticate");

      int tries = 0;
      // Retry with credentials for the requested realm
      while(status == HttpStatus.SC_UNAUTHORIZED && authHeader != null) {
        String strAuthHeader = authHeader.getValue();
        if(strAuthHeader != null)
          strAuthHeader = strAuthHeader.trim();

        // The realm is matched exactly after trimming. An unknown realm clears the Authorization
        // header and is still retried, so it uses up a try and ends in the IOException below.
        if("Basic realm=\"WebLogic Server\"".equals(strAuthHeader))
          setBasicAuth(getWeblogicAdminUsername(), getWeblogicAdminPassword());
        else if("Basic realm=\"Dynamo Admin Server\"".equals(strAuthHeader))
          setBasicAuth(getAdminUsername(), getAdminPassword());
        else {
          if(isLoggingWarning())
            logWarning("Unknown authorization request: " + strAuthHeader);
          setBasicAuth(null, null);
        }

        // The retry count is checked before each retry, so with tries running 0, 1, 2, 3 there are
        // at most four retries after the first request, five requests in all. A fifth 401 with a
        // challenge header throws here.
        if(tries > 3)
          throw new IOException("Failed to provide authorization for " + strAuthHeader);

        // Retry
        status = pClient.executeMethod(this);
        authHeader = getResponseHeader("WWW-Authenticate");
        tries++;
      }

      // This may still be 401 when the last response had no WWW-Authenticate header, since the
      // loop stops retrying in that case.
      return status;
    }
  }

  //-------------------------------------
  /**
   * Start the service.
   */
  @Override
  public void doStartService() 
    throws ServiceException
  {
    ClassLoaderService.registerForShutdownBeforeClassLoaderService(this);
    super.doStartService();
  }

}
