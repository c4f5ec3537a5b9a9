// Stand-in for the publishing platform's profile property names.
package atg.userprofiling;

public class PropertyManager {
    /**
     * Fixed here; the platform's name is configurable.
     */
    public String getLoginPropertyName() {
        return "login";
    }
}
