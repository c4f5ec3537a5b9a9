// Stand-in for the container's configuration read from a component's .properties files.
package atg.nucleus;

import java.util.Properties;

public class PropertyConfiguration implements Configuration {
    private final Properties mProperties;

    public PropertyConfiguration(Properties pProperties) {
        mProperties = pProperties;
    }

    public Properties getProperties() {
        return mProperties;
    }

    /** The component's scope, from its "$scope" key. */
    public String getScope() {
        return mProperties.getProperty("$scope");
    }
}
