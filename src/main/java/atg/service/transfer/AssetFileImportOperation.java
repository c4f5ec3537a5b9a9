package atg.service.transfer;

import java.io.IOException;

/**
 * Reads assets from a file: the host calls startOperation, reads the headers and the free form
 * row, then reads rows until none are left, then calls endOperation.
 */
public interface AssetFileImportOperation {
    void startOperation() throws IOException;

    String[] getHeaders() throws IOException;

    FileRow getFreeFormRow();

    /** Up to pNumRows next rows; none at the end of the file. */
    FileRow[] getNextRows(int pNumRows) throws IOException;

    void endOperation() throws IOException;
}
