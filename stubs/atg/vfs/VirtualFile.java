// Stand-in for the container's virtual file: a file of the local file system.
package atg.vfs;

import java.io.File;

public class VirtualFile {
    private final File mFile;

    public VirtualFile(File pFile) {
        mFile = pFile;
    }

    public File getFile() {
        return mFile;
    }

    public String getAbsolutePath() {
        return mFile.getAbsolutePath();
    }
}
