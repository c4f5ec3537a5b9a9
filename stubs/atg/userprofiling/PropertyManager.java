// Stand-in for the publishing platform's profile property names.
package atg.userprofiling;

public class PropertyManager {
    private String mLoginPropertyName = "login";

    public String getLoginPropertyName() {
        return mLoginPropertyName;
    }

    public void setLoginPropertyName(String pLoginPropertyName) {
        mLoginPropertyName = pLoginPropertyName;
    }
}
