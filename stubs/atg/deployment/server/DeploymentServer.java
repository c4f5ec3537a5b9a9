// Stand-in for the publishing platform's deployment server: the assets one project locks for another.
package atg.deployment.server;

import atg.epub.project.Project;
import atg.epub.project.ProjectConstants;
import atg.nucleus.GenericService;
import atg.versionmanager.AssetVersion;
import atg.versionmanager.ManagedElement;
import atg.versionmanager.VersionManager;
import atg.versionmanager.WorkingVersion;

import java.util.LinkedHashSet;
import java.util.Set;

public class DeploymentServer extends GenericService {
    private VersionManager mVersionManager;

    public VersionManager getVersionManager() {
        return mVersionManager;
    }

    public void setVersionManager(VersionManager pVersionManager) {
        mVersionManager = pVersionManager;
    }

    /** The locking project's working versions of the assets that project pProjectId holds too. */
    public Set<ManagedElement> getLockedAssets(String pProjectId, String pLockingProjectId) {
        Project project = ProjectConstants.getPersistentHomes().getProjectHome().findById(pProjectId);
        Project locking = ProjectConstants.getPersistentHomes().getProjectHome().findById(pLockingProjectId);
        Set<String> assetIds = new LinkedHashSet<String>();
        for (ManagedElement asset : project.getAssets()) {
            assetIds.add(((AssetVersion) asset).getAssetId());
        }
        Set<ManagedElement> result = new LinkedHashSet<ManagedElement>();
        for (WorkingVersion version : getVersionManager().getWorkspaceByName(locking.getWorkspace()).getWorkingVersions()) {
            if (assetIds.contains(version.getAssetId())) {
                result.add(version);
            }
        }
        return result;
    }
}
