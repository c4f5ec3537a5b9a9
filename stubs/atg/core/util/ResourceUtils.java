// Stand-in for the container's resource bundle helper.
package atg.core.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ResourceUtils {
    /** The text of pKey in pBundle, formatted with pArgs. */
    public static String getMsgResource(String pKey, String pBundleName, ResourceBundle pBundle, Object... pArgs) {
        return MessageFormat.format(pBundle.getString(pKey), pArgs);
    }
}
