package atg.service.transfer;

import java.io.IOException;
import java.util.Map;

/**
 * An asset transfer failure, named by an error code, with optional details.
 */
public class TransferException extends IOException {
    /**
     * Raw map, null when the exception was built from an error code alone.
     */
    private final Map mInfo;

    public TransferException(String pErrorCode) {
        this(pErrorCode, null);
    }

    public TransferException(String pErrorCode, Map pInfo) {
        // The error code becomes the exception message.
        super(pErrorCode);
        mInfo = pInfo;
    }

    /** Details of the failure, or null. */
    public Map getInfo() {
        return mInfo;
    }
}
