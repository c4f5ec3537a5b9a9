// Stand-in for the container's string helpers.
package atg.core.util;

public class StringUtils {
    public static boolean isEmpty(String pString) {
        return pString == null || pString.isEmpty();
    }

    public static boolean isBlank(String pString) {
        return pString == null || pString.trim().isEmpty();
    }
}
