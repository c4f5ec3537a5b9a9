// Stand-in for the publishing platform's project, held in memory.
package atg.epub.project;

import atg.repository.RepositoryItem;
import atg.versionmanager.ManagedElement;

import java.util.LinkedHashSet;
import java.util.Set;

public class Project {
    private final String mId;
    private final String mDisplayName;
    private final String mWorkspace;
    private final RepositoryItem mCreator;
    private final Set<ManagedElement> mAssets = new LinkedHashSet<ManagedElement>();
    private boolean mCheckedIn;

    public Project(String pId, String pDisplayName, String pWorkspace, RepositoryItem pCreator) {
        mId = pId;
        mDisplayName = pDisplayName;
        mWorkspace = pWorkspace;
        mCreator = pCreator;
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    /** The name of the project's workspace. */
    public String getWorkspace() {
        return mWorkspace;
    }

    public RepositoryItem getCreator() {
        return mCreator;
    }

    /** The asset versions open on this project. */
    public Set<ManagedElement> getAssets() {
        return mAssets;
    }

    public boolean isCheckedIn() {
        return mCheckedIn;
    }

    public void setCheckedIn(boolean pCheckedIn) {
        mCheckedIn = pCheckedIn;
    }
}
