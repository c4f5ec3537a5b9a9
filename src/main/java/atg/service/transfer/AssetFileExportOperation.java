package atg.service.transfer;

import java.io.IOException;

/**
 * Writes assets to a file: the host calls startOperation, then writes the free form rows, the
 * headers and the rows, then calls endOperation.
 */
public interface AssetFileExportOperation {
    void startOperation() throws IOException;

    void writeFreeFormRows(FileRow[] pRows) throws IOException;

    void writeHeaders() throws IOException;

    void writeRows(FileRow[] pRows) throws IOException;

    void endOperation() throws IOException;

    String getContentType();

    String getFileNameExtension();
}
