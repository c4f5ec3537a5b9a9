package atg.service.configuration.group;

/**
 * How a server instance was reached.
 */
public enum AccessTypeEnum
{
  /**
   * The only value a ServerAtgInstance can hold as its access type.
   */
  HTTP_HTTPS
}
