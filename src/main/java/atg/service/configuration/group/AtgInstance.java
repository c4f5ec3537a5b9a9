package atg.service.configuration.group;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The values that describe a server instance, exchanged with a configuration server as
 * "&lt;prefix&gt;.&lt;name&gt;" properties.
 */
public class AtgInstance
{
  /** The prefix under which a caller describes itself to the server. */
  public static final String CALLER_PREFIX = "caller";

  /**
   * Names are held without a prefix; the prefix is added by saveToProperties.
   */
  protected final Properties mValues = new Properties();

  /**
   * The text form of pProperties that the server reads back with Properties.load: characters
   * outside printable ASCII are written as Unicode escapes, which keeps any value intact.
   */
  public static String propertiesToString(Properties pProperties)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      // store writes ISO 8859-1 with Unicode escapes and a leading comment line with the time,
      // which load skips.
      pProperties.store(out, null);
    } catch (IOException e) {
      // Writing to a byte array stream does not fail in practice; the wrap only satisfies the
      // checked signature.
      throw new IllegalStateException(e);
    }
    return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
  }

  /**
   * Writes this instance's values into pProperties under "pPrefix.", replacing values already
   * there only when pReplace.
   */
  public void saveToProperties(String pPrefix, Properties pProperties, boolean pReplace)
  {
    for (String name : mValues.stringPropertyNames()) {
      String key = pPrefix + "." + name;
      // With prefix "caller", the name host becomes "caller.host". An existing "caller.host" is
      // kept unless pReplace.
      if (pReplace || !pProperties.containsKey(key)) {
        pProperties.setProperty(key, mValues.getProperty(name));
      }
    }
  }

  public String getInstanceAsCallerPrefix()
  {
    return CALLER_PREFIX;
  }
}
