package atg.service.transfer.xls;

import atg.beans.DynamicPropertyConverter;
import atg.beans.DynamicPropertyConverterImpl;
import atg.nucleus.GenericService;
import atg.service.transfer.AssetFileImportOperation;
import atg.service.transfer.FileRow;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import jxl.Cell;
import jxl.DateCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.read.biff.BiffException;

/**
 * This class reads Excel files in the spreadsheet format
 *
 * @version $Id: //product/DAS/version/10.0.3/Java/atg/service/transfer/xls/AssetXLSFileImportOperation.java#2 $$Change: 651448 $
 */

public class AssetXLSFileImportOperation extends GenericService
        implements AssetFileImportOperation {
    //-------------------------------------
    /**
     * Class version string
     */
    public static String CLASS_VERSION =
            "$Id: //product/DAS/version/10.0.3/Java/atg/service/transfer/xls/AssetXLSFileImportOperation.java#2 $$Change: 651448 $";

    /**
     * Shared for every request of zero or fewer rows; being zero length, it cannot be altered by
     * callers.
     */
    private static final FileRow[] EMPTY_ARRAY = new FileRow[0];
    /**
     * Converter used to convert date cell values to strings when no
     * format string is configured.
     */
    final static DynamicPropertyConverter CONVERTER =
            DynamicPropertyConverterImpl.CONVERTER;
    //-------------------------------------
    // members

    // the column properties (headers)
    String[] mHeaders = null;

    // the input stream being read
    InputStream mInputStream = null;

    // the starting row
    int mStartingRow = 0;

    // buffer size, not used
    int mBufferSize = 0;

    // the workbook
    Workbook mWorkbook = null;

    // the current sheet
    Sheet mSheet = null;

    // the index of the next row to read
    int mCurrentRow = 0;

    // used to hold free form column values
    FileRow mFreeFormRow = null;

    // formatting strings for dates
    Map mFormatStrings = null;

    // Encoding - optional but may be specified for non-default
    // character sets (e.g., "ISO-2022-JP").
    String mEncoding;

    public void setInputStream(InputStream pInputStream) {
        mInputStream = pInputStream;
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public void setWorkbook(Workbook pWorkbook) {
        mWorkbook = pWorkbook;
    }

    public Workbook getWorkbook() {
        return mWorkbook;
    }

    public void setSheet(Sheet pSheet) {
        mSheet = pSheet;
    }

    public Sheet getSheet() {
        return mSheet;
    }

    public void setFreeFormRow(FileRow pFreeFormRow) {
        mFreeFormRow = pFreeFormRow;
    }

    public FileRow getFreeFormRow() {
        return mFreeFormRow;
    }

    public void setFormatStrings(Map pFormatStrings) {
        mFormatStrings = pFormatStrings;
    }

    public Map getFormatStrings() {
        return mFormatStrings;
    }

    /**
     * Set the expected encoding of the file we are importing.
     * @param pEncoding The encoding to use
     * (null indicates default encoding).
     */
    public void setEncoding(String pEncoding) {
        mEncoding = pEncoding;
    }

    /**
     * Get the charset encoding that we are using to parse the file.
     * @return The encoding to use, or null for the
     *         default encoding.
     */
    public String getEncoding() {
        return mEncoding;
    }

    //-------------------------------------
    // AssetFileImportOperation interface methods

    /**
     * Starts the import operation by setting up the input stream reading
     */
    public void startOperation() throws IOException {
        try {
            // Clearing state first lets one instance be reused for another file; reset does not
            // touch the input stream, encoding or format strings, so those must be set before this
            // call.
            reset();

            // workbook settings object
            WorkbookSettings settings = new WorkbookSettings();

            // set encoding if using one
            if (getEncoding() != null) {
                settings.setEncoding(getEncoding());
            }

            // will contain the workbook objects
            Workbook workbook =
                    Workbook.getWorkbook(getInputStream(), settings);
            setWorkbook(workbook);

            // get sheet, although we only care about the first one
            Sheet sheet = workbook.getSheet(0);
            setSheet(sheet);

            // get the first row with the headers
            initHeaders();

        } catch (BiffException e) {
            // BiffException is wrapped so callers only deal with IOException; only the message is
            // kept, not the cause.
            throw new IOException(e.getMessage());
        }

    }

    /**
     * Used to reset the operation
     */
    public void reset() {
        mHeaders = null;
        mStartingRow = 0;
        mWorkbook = null;
        mSheet = null;
        mCurrentRow = 0;
        mFreeFormRow = null;

    }


    /**
     * Ends the import operation
     */
    public void endOperation() throws IOException {
        closeReader();
    }


    /**
     * Free form rows don't really have headers, but we set the column numbers
     * instead
     */
    protected void initFreeFormRow() {
        // Only the row count matters here; a sheet with no rows past mCurrentRow leaves the free
        // form row null and the row pointer unchanged.
        int rowcount = getSheet().getRows();

        // if we have enough rows for an add'l row
        if (rowcount > mCurrentRow) {
            // create our FileRow
            FileRow fileRow = new FileRow();

            // get the cells for this row
            Cell[] cells = getSheet().getRow(mCurrentRow);

            // set the header and content
            for (int i = 0; cells != null && i < cells.length; i++) {
                // Keys are the column positions as strings ("0", "1", ...), since this row has no
                // headers of its own; the export side reads free form rows back by the same keys.
                fileRow.addRowValue(String.valueOf(i), cells[i].getContents());
            }

            // set an instance variable so we can keep track of freeform rows
            setFreeFormRow(fileRow);

            // increment the current row
            mCurrentRow++;
        }
    }

    /**
     * Get the headers from the row following the free form row
     */
    protected void initHeaders()
            throws IOException {

        // attempt to initialize the free form row if there is one
        initFreeFormRow();

        // initialize the headers
        mHeaders = new String[getSheet().getColumns()];

        // iterate through the columns
        for (int i = 0; i < getSheet().getColumns(); i++) {
            // get the column cell
            Cell cell = getSheet().getCell(i, mCurrentRow);

            // set the contents of the cell into the headers array
            mHeaders[i] = cell.getContents();
        }

        // increment the current row pointer
        mCurrentRow++;
    }

    /**
     * Does nothing.
     */
    private void skipTo(int pLineNumber)
            throws IOException {
    }

    //------------------------------------------------------------
    // Helper methods

    // @see java.lang.Object#finalize()
    @Override
    protected void finalize()
            throws Throwable {
        // The stream may already have been closed by endOperation; closeReader nulls the workbook
        // but not mInputStream, so close is called on the stream a second time.
        closeReader();
    }


    /**
     * Closes the workbook and the underlying stream
     */
    private void closeReader() throws IOException {
        // if there is an workbook
        if (mWorkbook != null) {
            // close it
            mWorkbook.close();
        }

        // close the input stream
        if (mInputStream != null) {
            // The stream is closed here even though it was supplied from outside, so the caller
            // must not reuse it after endOperation.
            mInputStream.close();
        }

        // reset members
        mWorkbook = null;

    }


    /**
     * Returns the names of the fields.
     */
    public synchronized String[] getHeaders()
            throws IOException {
        return mHeaders;
    }

    /**
     * Returns a FileRow containing information (properties) about the fields of the row.
     * The contents of the FileRow depend on the type of the file being read. For example, for CSV files,
     * there may be more than one values for a field name.
     */
    public synchronized FileRow[] getNextRows(int pNumRows)
            throws IOException {

        // if requesting 0 or less rows
        if (pNumRows <= 0) {
            // return an empty array
            return EMPTY_ARRAY;
        }

        // the number of columns from the worksheet
        int totalcolumns = getSheet().getColumns();

        // the number of row
        int totalrows = getSheet().getRows();

        // this list will  hold the rows that are read into this results
        List<FileRow> fileRowList = new ArrayList<FileRow>();

        // the ending row
        int endRow = mCurrentRow + pNumRows;

        // loop for a maximum of pNumRows, unless EOF is reached first
        // Stops at whichever comes first, the requested count or the last sheet row, so the result
        // can hold fewer than pNumRows rows, and none at the end of the sheet.
        for (int j = mCurrentRow; j < endRow && j < totalrows; j++) {

            // read the next file row
            FileRow fileRow = new FileRow();

            // Every row is read across the full sheet width, so every header gets a value, an
            // empty string for blank cells; mHeaders has this same length because both come from
            // getColumns().
            for (int i = 0; i < totalcolumns; i++) {

                // get the cell
                Cell cell = getSheet().getCell(i, j);

                // get the value
                String contents = cell.getContents();

                // if it is a date cell
                if (cell instanceof DateCell) {
                    // the date format string
                    String formatString = null;

                    // our date format
                    DateFormat dateFormat = null;

                    // if format strings were set
                    if (getFormatStrings() != null) {
                        // look up the string
                        formatString = (String) getFormatStrings().get(mHeaders[i]);
                    }

                    // if we have a format string
                    if (formatString != null) {
                        // create a date format
                        dateFormat = new SimpleDateFormat(formatString);

                        // set time zone to GMT
                        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    }

                    // if we have a date format instance
                    if (dateFormat != null) {
                        // make the string value the return from the format
                        contents = dateFormat.format(((DateCell) cell).getDate());
                    }
                    // we don't have a format string
                    else {
                        // use the converter
                        contents = (String) CONVERTER.convertValue(String.class, ((DateCell) cell).getDate());
                    }

                }

                // Two columns with the same header text share one key, so what the later column
                // contributes depends on how FileRow stores repeated keys.
                fileRow.addRowValue(mHeaders[i], contents);
                // Row numbers are zero based sheet indexes, counting the free form and header
                // rows; setting it once per cell is redundant but harmless.
                fileRow.setRowNumber(j);

            }

            // add the file row to the list
            fileRowList.add(fileRow);

            // increment the current row pointer
            mCurrentRow++;

        }

        // convert the list to the array and return it
        return fileRowList.toArray(new FileRow[0]);

    }

}
