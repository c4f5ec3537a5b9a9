// Stand-in for the publishing platform's asset version, held in memory: one version of the asset
// pAssetId, backed by a repository item and, for a file asset, a virtual file of a file system.
package atg.versionmanager;

import atg.repository.RepositoryItem;
import atg.versionmanager.exceptions.VersionException;
import atg.vfs.VirtualFile;

public class AssetVersion implements ManagedElement {
    private final String mAssetId;
    private final Integer mVersion;
    private final AssetVersion mParentVersion;
    private RepositoryItem mRepositoryItem;
    private VirtualFile mVirtualFile;
    private Object mVirtualFileSystem;
    private boolean mDeleted;

    public AssetVersion(String pAssetId, Integer pVersion, AssetVersion pParentVersion) {
        mAssetId = pAssetId;
        mVersion = pVersion;
        mParentVersion = pParentVersion;
    }

    public String getAssetId() {
        return mAssetId;
    }

    public Integer getVersion() {
        return mVersion;
    }

    public AssetVersion getParentVersion() {
        return mParentVersion;
    }

    public RepositoryItem getRepositoryItem() throws VersionException {
        return mRepositoryItem;
    }

    public void setRepositoryItem(RepositoryItem pRepositoryItem) {
        mRepositoryItem = pRepositoryItem;
    }

    public VirtualFile getVirtualFile() {
        return mVirtualFile;
    }

    public Object getVirtualFileSystem() {
        return mVirtualFileSystem;
    }

    public void setVirtualFile(VirtualFile pVirtualFile, Object pVirtualFileSystem) {
        mVirtualFile = pVirtualFile;
        mVirtualFileSystem = pVirtualFileSystem;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean pDeleted) {
        mDeleted = pDeleted;
    }
}
