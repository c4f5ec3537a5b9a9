package atg.service.configuration.group;

import java.util.Properties;

/**
 * A server instance as a configuration server described it, with how and when it was reached.
 */
public class ServerAtgInstance extends AtgInstance
{
  private AccessTypeEnum mAccessType;
  /**
   * Zero until setLastContact is called.
   */
  private long mLastContact;

  /** Reads the values under "pPrefix." of pProperties. */
  public ServerAtgInstance(String pPrefix, Properties pProperties)
  {
    // With prefix "server", the key "server.host" is read as host. Keys with another prefix, or
    // "server" alone, are ignored, and matching is case-sensitive.
    String start = pPrefix + ".";
    for (String key : pProperties.stringPropertyNames()) {
      if (key.startsWith(start)) {
        mValues.setProperty(key.substring(start.length()), pProperties.getProperty(key));
      }
    }
  }

  public AccessTypeEnum getAccessType()
  {
    return mAccessType;
  }

  public void setAccessType(AccessTypeEnum pAccessType)
  {
    mAccessType = pAccessType;
  }

  public long getLastContact()
  {
    return mLastContact;
  }

  public void setLastContact(long pLastContact)
  {
    mLastContact = pLastContact;
  }
}
