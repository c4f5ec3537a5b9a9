// Stand-in for the container's XML file property: the file of that path in each directory of the
// Nucleus config path; it is read from the last one found.
package atg.xml;

import atg.nucleus.Nucleus;
import atg.vfs.VirtualFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class XMLFile {
    private final String mPath;

    public XMLFile(String pPath) {
        mPath = pPath;
    }

    public VirtualFile[] getSourceFiles() {
        List<VirtualFile> files = new ArrayList<VirtualFile>();
        for (String dir : Nucleus.getGlobalNucleus().getConfigPathNames()) {
            File file = new File(dir, mPath);
            if (file.isFile()) {
                files.add(new VirtualFile(file));
            }
        }
        return files.toArray(new VirtualFile[0]);
    }

    public InputStream getAsStream(XMLFileOptions pOptions) throws XMLFileException, IOException {
        VirtualFile[] files = getSourceFiles();
        if (files.length == 0) {
            throw new XMLFileException("No file " + mPath + " on the config path");
        }
        // Only the last file found is read, while the platform's XMLFile combines the same-named
        // files of all config directories into one document.
        return new FileInputStream(files[files.length - 1].getFile());
    }

    @Override
    public String toString() {
        return mPath;
    }

    public static class XMLFileOptions {
        private boolean mUseClassLoaderURL;

        public void setUseClassLoaderURL(boolean pUseClassLoaderURL) {
            mUseClassLoaderURL = pUseClassLoaderURL;
        }
    }
}
