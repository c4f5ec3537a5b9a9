// Stand-in for the publishing platform's workspace, held in memory: its working versions.
package atg.versionmanager;

import java.util.ArrayList;
import java.util.List;

public class Workspace {
    private final String mName;
    private final List<WorkingVersion> mWorkingVersions = new ArrayList<WorkingVersion>();

    public Workspace(String pName) {
        mName = pName;
    }

    public String getName() {
        return mName;
    }

    public List<WorkingVersion> getWorkingVersions() {
        return mWorkingVersions;
    }
}
