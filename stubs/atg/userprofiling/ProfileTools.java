// Stand-in for the publishing platform's profile tools: its property manager.
package atg.userprofiling;

import atg.nucleus.GenericService;

public class ProfileTools extends GenericService {
    private PropertyManager mPropertyManager = new PropertyManager();

    public PropertyManager getPropertyManager() {
        return mPropertyManager;
    }
}
