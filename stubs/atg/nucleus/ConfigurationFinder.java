// Stand-in for the container's configuration lookup: a component's file "<dir><path>.properties"
// in each directory of the config path, a later directory overriding an earlier one key by key.
package atg.nucleus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigurationFinder {
    private final String[] mConfigPath;

    public ConfigurationFinder(String[] pConfigPath) {
        mConfigPath = pConfigPath;
    }

    /**
     * Returns the configuration of the named component, or null when no directory holds it.
     * The last three arguments are not used here.
     */
    public PropertyConfiguration findConfiguration(String pName, boolean pCreate, Object pScope, Object pContext) {
        Properties props = null;
        for (String dir : mConfigPath) {
            File file = new File(dir, pName + ".properties");
            if (file.isFile()) {
                if (props == null) {
                    props = new Properties();
                }
                try (InputStream in = new FileInputStream(file)) {
                    props.load(in);
                } catch (IOException ioe) {
                    throw new IllegalStateException("Unable to read " + file, ioe);
                }
            }
        }
        return (props == null) ? null : new PropertyConfiguration(props);
    }
}
