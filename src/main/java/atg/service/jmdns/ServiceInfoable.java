package atg.service.jmdns;

import java.net.InetAddress;
import java.util.Enumeration;

/**
 * What is known of a service found on multicast DNS.
 */
public interface ServiceInfoable {
  String getType();

  String getName();

  String getQualifiedName();

  String getServer();

  String getHostAddress();

  InetAddress getAddress();

  InetAddress getInetAddress();

  int getPort();

  String getURL();

  byte[] getPropertyBytes(String pName);

  String getPropertyString(String pName);

  /**
   * A raw Enumeration; the cluster admin page casts each element to String.
   */
  Enumeration getPropertyNames();
}
