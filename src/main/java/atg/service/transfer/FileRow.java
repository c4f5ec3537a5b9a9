package atg.service.transfer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of an asset file: its values by column header, and its row number in the file.
 */
public class FileRow {
    /**
     * Columns keep the order in which they were first added. Replacing a value keeps its column's
     * place.
     */
    private final Map<String, String> mRowValues = new LinkedHashMap<String, String>();
    /**
     * Zero until setRowNumber is called.
     */
    private int mRowNumber;

    /** Sets the value of a column; a later value for the same header replaces an earlier one. */
    public void addRowValue(String pHeader, String pValue) {
        mRowValues.put(pHeader, pValue);
    }

    /**
     * This is the row's own map, so changes made through it change the row.
     */
    public Map<String, String> getRowValues() {
        return mRowValues;
    }

    public int getRowNumber() {
        return mRowNumber;
    }

    public void setRowNumber(int pRowNumber) {
        mRowNumber = pRowNumber;
    }
}
