// Stand-in for the container's stream copy helper.
package atg.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /** Copies pIn to pOut with a buffer of pBufferSize bytes, flushing pOut at the end when pFlush. */
    public static void copyInputToOutput(InputStream pIn, OutputStream pOut, boolean pFlush, int pBufferSize)
            throws IOException {
        byte[] buffer = new byte[pBufferSize];
        for (int count = pIn.read(buffer); count >= 0; count = pIn.read(buffer)) {
            pOut.write(buffer, 0, count);
        }
        if (pFlush) {
            pOut.flush();
        }
    }
}
