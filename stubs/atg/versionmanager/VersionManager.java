// Stand-in for the publishing platform's version manager, held in memory: its workspaces.
package atg.versionmanager;

import atg.nucleus.GenericService;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class VersionManager extends GenericService {
    private final Map<String, Workspace> mWorkspaces = new LinkedHashMap<String, Workspace>();

    public void addWorkspace(Workspace pWorkspace) {
        mWorkspaces.put(pWorkspace.getName(), pWorkspace);
    }

    public Workspace getWorkspaceByName(String pName) {
        return mWorkspaces.get(pName);
    }

    /** The workspaces that hold a working version of any of pAssets. */
    public Set<Workspace> lockedBy(Set<ManagedElement> pAssets) {
        Set<String> assetIds = new LinkedHashSet<String>();
        for (ManagedElement asset : pAssets) {
            assetIds.add(((AssetVersion) asset).getAssetId());
        }
        Set<Workspace> result = new LinkedHashSet<Workspace>();
        for (Workspace workspace : mWorkspaces.values()) {
            for (WorkingVersion version : workspace.getWorkingVersions()) {
                if (assetIds.contains(version.getAssetId())) {
                    result.add(workspace);
                }
            }
        }
        return result;
    }
}
