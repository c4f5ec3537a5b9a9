// Stand-in for the container's Base64 helper, on the JDK's encoder.
package atg.core.util;

import java.nio.charset.StandardCharsets;

public class Base64 {
    public static String encodeToString(String pString) {
        return java.util.Base64.getEncoder().encodeToString(pString.getBytes(StandardCharsets.UTF_8));
    }
}
