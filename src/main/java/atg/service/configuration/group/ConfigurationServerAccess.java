/*
 * Each call contacts the configuration server at pContactInfo for the calling instance. Every call
 * except downloadConfigJar answers with a ServerAtgInstance; downloadConfigJar answers with a
 * File. Failures surface as IOException.
 */
package atg.service.configuration.group;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Access to a configuration server.
 */
public interface ConfigurationServerAccess
{
  ServerAtgInstance getServerAtgInstance(ServerContactInfo pContactInfo, AtgInstance pThisCaller) throws IOException;

  ServerAtgInstance submitClientValidationProperties(ServerContactInfo pContactInfo, AtgInstance pThisCaller,
      Properties pValidationProperties) throws IOException;

  /**
   * This call and the two master calls need a ServerAtgInstance as the caller, while the others
   * accept any AtgInstance.
   */
  ServerAtgInstance addAsBackupServer(ServerContactInfo pContactInfo, ServerAtgInstance pThisCaller) throws IOException;

  ServerAtgInstance relinquishMasterServer(ServerContactInfo pContactInfo, ServerAtgInstance pThisCaller)
      throws IOException;

  ServerAtgInstance becomeMasterServer(ServerContactInfo pContactInfo, ServerAtgInstance pThisCaller)
      throws IOException;

  File downloadConfigJar(ServerContactInfo pContactInfo, AtgInstance pThisCaller) throws IOException;
}
