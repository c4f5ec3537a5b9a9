package atg.service.configuration.group;

/**
 * Where a configuration server is reached: its host and its http and https ports (0 for none).
 */
public class ServerContactInfo
{
  private final String mHostAddress;
  private final int mHttpPort;
  private final int mHttpsPort;

  public ServerContactInfo(String pHostAddress, int pHttpPort, int pHttpsPort)
  {
    mHostAddress = pHostAddress;
    mHttpPort = pHttpPort;
    mHttpsPort = pHttpsPort;
  }

  public String getHostAddress()
  {
    return mHostAddress;
  }

  public int getHttpPort()
  {
    return mHttpPort;
  }

  public int getHttpsPort()
  {
    return mHttpsPort;
  }

  @Override
  public String toString()
  {
    // For example "cfghost (http 8080, https 0)", where 0 means no port of that kind.
    return mHostAddress + " (http " + mHttpPort + ", https " + mHttpsPort + ")";
  }
}
