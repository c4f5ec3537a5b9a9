package atg.service.transfer.xls;

import atg.core.util.StringUtils;
import atg.nucleus.GenericService;
import atg.service.transfer.AssetFileExportOperation;
import atg.service.transfer.FileRow;
import atg.service.transfer.TransferException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * This class does the work of writing out to the file the property
 * value pairs that have been specified.
 *
 * @version $Id: //product/DAS/version/10.0.3/Java/atg/service/transfer/xls/XLSFileExportOperation.java#2 $$Change: 651448 $
 */

public class XLSFileExportOperation extends GenericService
        implements AssetFileExportOperation {
    //-------------------------------------
    /**
     * Class version string
     */
    public static String CLASS_VERSION =
            "$Id: //product/DAS/version/10.0.3/Java/atg/service/transfer/xls/XLSFileExportOperation.java#2 $$Change: 651448 $";

    //-------------------------------------
    // resource bundle
    public static final String RESOURCE_NAME = "atg.service.transfer.Resources";
    /**
     * Loaded when the class loads; a missing bundle makes class loading fail.
     */
    public static ResourceBundle sBundle = ResourceBundle.getBundle(RESOURCE_NAME);

    // exception messages
    public static String ERROR_XLS_EXPORT_TOO_MANY_COLUMNS =
            "ErrorXlsExportTooManyColumns";
    public static String ERROR_XLS_EXPORT_TOO_MANY_ROWS =
            "ErrorXlsExportTooManyRows";
    public static String ERROR_XLS_EXPORT_CELL_TOO_LONG =
            "ErrorXlsExportCellTooLong";
    public static String ERROR_XLS_EXPORT_UNEXPECTED =
            "ErrorXlsExportUnexpected";

    // the name of the first page of the Excel file
    public static final String PAGE_ONE = "Export Assets";

    // the maximum number of rows per page
    private static int ROW_LIMIT = 65535;

    // the maximum number of columns
    private static int COLUMN_LIMIT = 255;

    // the maximum number of characters within one cell
    private static int CELL_LENGTH_LIMIT = 32767;

    WritableSheet mWritableSheet;

    // the writable workbook being written
    WritableWorkbook mWorkbook;

    /**
     * Not read by any of the methods here.
     */
    boolean mAppend;

    // the current row to write to
    int mCurrentRow = 0;

    // used in case of overflow on free form rows
    int mErrorRow = 0;
    int mErrorColumn = 0;

    // output stream for workbook to write to
    OutputStream mOut = null;

    public void setOut(OutputStream pOut) {
        mOut = pOut;
    }

    public OutputStream getOut() {
        return mOut;
    }

    String mAssetTypeDisplayName = null;

    /**
     * The display name of the asset type, used as the sheet name.
     */
    public void setAssetTypeDisplayName(String pAssetTypeDisplayName) {
        mAssetTypeDisplayName = pAssetTypeDisplayName;
    }

    public String getAssetTypeDisplayName() {
        return mAssetTypeDisplayName;
    }

    String[] mHeaders;

    /**
     * The headers for the XLS file
     */
    public void setHeaders(String[] pHeaders) {
        mHeaders = pHeaders;
    }

    public String[] getHeaders() {
        return mHeaders;
    }

    String mFileNameExtension = ".xls";

    /**
     * The extension to append to the file name (e.g., ".csv")
     */
    public String getFileNameExtension() {
        return mFileNameExtension;
    }

    String mContentType = "application/x-download";

    /**
     * The content-type for this type of file (e.g., "text/plain")
     */
    public String getContentType() {
        return mContentType;
    }

    //-------------------------------------
    // AssetFileExportOperation methods

    /**
     * Opens the workbook for writing
     */
    public void startOperation()
            throws IOException {
        // The workbook writes to whatever stream setOut supplied, so setOut must be called before
        // this.
        mWorkbook = Workbook.createWorkbook(mOut);
        String sheetName = getAssetTypeDisplayName();
        // A blank display name falls back to PAGE_ONE because the sheet needs a name.
        if (StringUtils.isBlank(sheetName)) sheetName = PAGE_ONE;
        mWritableSheet = mWorkbook.createSheet(sheetName, 0);
    }

    /**
     * Writes out headers
     */
    public void writeHeaders()
            throws IOException {
        try {
            // write out headers:
            for (int ii = 0; mHeaders != null && ii < mHeaders.length; ++ii) {
                // ii is checked before the write, so header indexes 0 to 255 are written and the
                // exception fires only on the 257th header, matching COLUMN_LIMIT as the highest
                // usable index.
                if (ii > COLUMN_LIMIT) {
                    // too many columns so got to an exception and return!
                    throw new TransferException(ERROR_XLS_EXPORT_TOO_MANY_COLUMNS);
                }
                Label cell = new Label(ii, mCurrentRow, mHeaders[ii]);
                mWritableSheet.addCell(cell);
            }

            // up the row count
            ++mCurrentRow;
        } catch (WriteException e) {
            if (isLoggingError()) {
                logError("Error while writing column headers to Excel File", e);
            }
            throw new TransferException(ERROR_XLS_EXPORT_UNEXPECTED);
        }
    }

    /**
     * Write out the rows
     */
    public void writeRows(FileRow[] pRows)
            throws IOException {
        // if no rows just return
        if (pRows == null) return;

        try {
            // iterate through the rows
            for (int ii = 0; ii < pRows.length; ++ii) {
                // mCurrentRow is a zero based row index, so rows 0 to 65535 can be written and the
                // check trips when the next write would be row 65536.
                if (mCurrentRow > ROW_LIMIT) {
                    // too many rows, so write to E1 to indicate that
                    // data was truncated

                    Label cell = new Label(4, 0,
                            sBundle.getString("xlsDataTruncatedMessage"));
                    // A failed notice write still ends in the too many rows exception, so callers
                    // see one error code whatever happens with the notice.
                    try {
                        // attempt to write out the cell
                        mWritableSheet.addCell(cell);
                    } catch (Throwable e) {
                        // even if adding the cell fails, still throw the max rows exception
                        throw new TransferException(ERROR_XLS_EXPORT_TOO_MANY_ROWS);
                    }

                    // the notice was written, now stop with the max rows exception
                    throw new TransferException(ERROR_XLS_EXPORT_TOO_MANY_ROWS);

                }

                // get the row
                FileRow row = pRows[ii];

                // get the values
                Map<String, String> rowVals = row.getRowValues();

                // write out the individual value
                for (int jj = 0; jj < mHeaders.length && jj <= COLUMN_LIMIT; ++jj) {
                    // get the key name
                    String header = mHeaders[jj];

                    // look up the value
                    String rowVal = rowVals.get(header);

                    // if the value is not null
                    if (rowVal != null) {
                        // The check uses >=, so a value of exactly 32767 characters is already
                        // rejected.
                        if (rowVal.length() >= CELL_LENGTH_LIMIT) {
                            // cell too long exception meaning it has to throw

                            // create a map of objects for the exception info
                            HashMap exceptionInfo = new HashMap();

                            // add info to be used for exceltransferex object
                            exceptionInfo.put("columnHeader", header);
                            // The first header's value serves as the item identifier in the error
                            // details, so mHeaders[0] is expected to be the id column.
                            exceptionInfo.put("itemId", rowVals.get(mHeaders[0]));

                            // throw the excel transfer exception with the info
                            throw new TransferException(ERROR_XLS_EXPORT_CELL_TOO_LONG,
                                    exceptionInfo);
                        }


                        // Null values leave the cell unwritten, so the cell stays blank rather
                        // than holding an empty label.
                        Label cell = new Label(jj, mCurrentRow, rowVal);
                        mWritableSheet.addCell(cell);
                    }
                }

                // up the row count
                ++mCurrentRow;
            }
        } catch (WriteException e) {
            if (isLoggingError()) {
                logError("Error while writing data rows to Excel File", e);
            }
            throw new TransferException(ERROR_XLS_EXPORT_UNEXPECTED);
        }
    }

    public void writeFreeFormRows(FileRow[] pRows)
            throws IOException {
        // if no rows
        if (pRows == null) return;

        try {
            // iterate through the rows
            for (int ii = 0; ii < pRows.length; ++ii) {

                // get the row
                FileRow row = pRows[ii];

                // get the values
                Map<String, String> rowVals = row.getRowValues();

                // contains the next column to write to
                int nextcol = 0;

                // write out the individual value
                for (int keyint = 0; keyint < rowVals.size(); keyint++) {
                    // Keys are assumed to be "0" to size-1 as built by the import side; a key
                    // outside that range is never looked at.
                    String key = String.valueOf(keyint);

                    // look up the value
                    String val = rowVals.get(key);

                    // if the value is not null
                    if (val != null) {
                        Label cell = new Label(keyint, mCurrentRow, val);
                        mWritableSheet.addCell(cell);
                    }

                    // set the next column
                    nextcol = keyint + 1;
                }

                // used in case of overflow exception
                mErrorColumn = nextcol;
                // Remembers where the last free form row ended so the truncation notice can be
                // written just past its data.
                mErrorRow = mCurrentRow;

                // increment row count
                ++mCurrentRow;
            }
        } catch (WriteException e) {
            // check if we went over the row limit or if it is another error
            if (mCurrentRow > ROW_LIMIT) {
                // The notice goes to the column after the last free form value on the last free
                // form row.
                Label cell = new Label(mErrorColumn, mErrorRow,
                        sBundle.getString("xlsDataTruncatedMessage"));
                try {
                    mWritableSheet.addCell(cell);
                } catch (WriteException we) {
                    // ignore during adding the cell
                }
                throw new TransferException(ERROR_XLS_EXPORT_TOO_MANY_ROWS);
            }

            // log the error
            if (isLoggingError()) {
                logError("Error while writing data rows to Excel File", e);
            }

            // throw excel transfer exception to make the job stop
            throw new TransferException(ERROR_XLS_EXPORT_UNEXPECTED);
        }
    }

    /**
     * Closes the workbook
     */
    public void endOperation()
            throws IOException {
        try {
            // write must come before close; the sheet is only flushed to mOut by write, and the
            // workbook is unusable after close.
            mWorkbook.write();
            mWorkbook.close();
            mWorkbook = null;
        } catch (WriteException e) {
            if (isLoggingError()) {
                logError("Error while writing out and/or closing Excel workbook", e);
            }
            throw new TransferException(ERROR_XLS_EXPORT_UNEXPECTED);
        }
    }

}
