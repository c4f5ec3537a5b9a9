// Stand-in for the publishing platform's working version: an asset version being changed in a
// workspace, added there when the asset is new.
package atg.versionmanager;

public class WorkingVersion extends AssetVersion {
    private final boolean mAdded;

    public WorkingVersion(String pAssetId, Integer pVersion, AssetVersion pParentVersion, boolean pAdded) {
        super(pAssetId, pVersion, pParentVersion);
        mAdded = pAdded;
    }

    public boolean isAdded() {
        return mAdded;
    }
}
