/*
 * Round-trips sheets through XLSFileExportOperation and AssetXLSFileImportOperation on in-memory
 * byte streams, and also reads or builds workbooks directly with jxl to check cell positions. An
 * export is driven in a fixed order: startOperation (done in the helper), then free-form rows,
 * headers and data rows, then endOperation before the bytes are read. An import is started after
 * its setters and drained with getNextRows until it returns an empty array. The limit test checks
 * that columns, cell length and row count are refused with the export's error keys and that a
 * truncated export still gets written.
 */
package atg.service.transfer.xls;

import static org.junit.Assert.*;

import atg.beans.DynamicPropertyConverterImpl;
import atg.service.transfer.FileRow;
import atg.service.transfer.TransferException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.Test;

public class XLSTransferTest {

    /**
     * Builds a row from alternating header and value arguments, so row("id", "p1") maps id to p1;
     * an odd argument count indexes past the end on the last key.
     */
    private static FileRow row(String... pHeaderValues) {
        FileRow row = new FileRow();
        for (int i = 0; i < pHeaderValues.length; i += 2) {
            row.addRowValue(pHeaderValues[i], pHeaderValues[i + 1]);
        }
        return row;
    }

    /**
     * Returns the export already started, so callers can write at once; each caller ends it with
     * endOperation before reading pOut.
     */
    private static XLSFileExportOperation export(ByteArrayOutputStream pOut, String pTypeName, String... pHeaders)
            throws Exception {
        XLSFileExportOperation export = new XLSFileExportOperation();
        export.setOut(pOut);
        export.setAssetTypeDisplayName(pTypeName);
        export.setHeaders(pHeaders);
        export.startOperation();
        return export;
    }

    /**
     * Leaves startOperation to the caller so that setters such as setFormatStrings can be applied
     * first, as the date test does.
     */
    private static AssetXLSFileImportOperation importOf(byte[] pBytes) throws Exception {
        AssetXLSFileImportOperation in = new AssetXLSFileImportOperation();
        in.setInputStream(new ByteArrayInputStream(pBytes));
        return in;
    }

    @Test
    public void exportedSheetReadsBackThroughTheImport() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XLSFileExportOperation export = export(out, "Product", "id", "name", "price");
        // The free-form row is written before the headers, so it takes sheet row 0, and its keys
        // come back unchanged as the free-form row's values.
        export.writeFreeFormRows(new FileRow[] { row("0", "Exported by test", "1", "v2") });
        export.writeHeaders();
        export.writeRows(new FileRow[] { row("id", "p1", "name", "Pen", "price", "2.50") });
        // Keys are given in another order than the headers and the second row lacks two of them;
        // the reads below show that cells follow the header columns and missing values come back
        // as empty strings.
        export.writeRows(new FileRow[] { row("price", "9", "id", "p2", "name", "Pad"), row("id", "p3") });
        export.endOperation();

        AssetXLSFileImportOperation in = importOf(out.toByteArray());
        in.startOperation();
        assertEquals("Product", in.getSheet().getName());
        assertEquals(Map.of("0", "Exported by test", "1", "v2"), in.getFreeFormRow().getRowValues());
        assertArrayEquals(new String[] { "id", "name", "price" }, in.getHeaders());
        List<FileRow> rows = new ArrayList<FileRow>();
        // With three data rows and batches of two, this reads two rows, then one, then gets an
        // empty array and stops.
        for (FileRow[] batch = in.getNextRows(2); batch.length > 0; batch = in.getNextRows(2)) {
            rows.addAll(List.of(batch));
        }
        in.endOperation();
        assertEquals(3, rows.size());
        assertEquals(Map.of("id", "p1", "name", "Pen", "price", "2.50"), rows.get(0).getRowValues());
        assertEquals(Map.of("id", "p2", "name", "Pad", "price", "9"), rows.get(1).getRowValues());
        assertEquals(Map.of("id", "p3", "name", "", "price", ""), rows.get(2).getRowValues());
        // Row numbers are sheet rows counted from zero: free-form 0, headers 1, p1 2, p2 3, p3 4.
        assertEquals(2, rows.get(0).getRowNumber());
        assertEquals(4, rows.get(2).getRowNumber());

        out = new ByteArrayOutputStream();
        // A blank display name gives the sheet the default name "Export Assets".
        export = export(out, " ", "id");
        // Each free-form row takes its own sheet row in column 0, so "first" lands in row 0 and
        // "second" in row 1.
        export.writeFreeFormRows(new FileRow[] { row("0", "first"), row("0", "second") });
        export.endOperation();
        Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheet(0);
        assertEquals("Export Assets", sheet.getName());
        assertEquals("first", sheet.getCell(0, 0).getContents());
        assertEquals("second", sheet.getCell(0, 1).getContents());
    }

    @Test
    public void dateCellsUseTheHeadersFormatStringElseTheConverter() throws Exception {
        Date date = new Date(1709296200000L); // 2024-03-01 12:30 GMT
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WritableWorkbook workbook = Workbook.createWorkbook(out);
        WritableSheet sheet = workbook.createSheet("Dates", 0);
        // The same layout the export writes: free-form text in row 0, headers in row 1, data from
        // row 2.
        sheet.addCell(new Label(0, 0, "free form"));
        sheet.addCell(new Label(0, 1, "created"));
        sheet.addCell(new Label(1, 1, "updated"));
        sheet.addCell(new DateTime(0, 2, date));
        sheet.addCell(new DateTime(1, 2, date));
        workbook.write();
        workbook.close();

        AssetXLSFileImportOperation in = importOf(out.toByteArray());
        // Only "created" has a format string, so "updated" goes through the converter instead.
        in.setFormatStrings(Map.of("created", "yyyy-MM-dd HH:mm"));
        in.startOperation();
        FileRow row = in.getNextRows(10)[0];
        // Reads the "updated" cell directly so that the expected text comes from the same Date the
        // import saw.
        Date read = ((jxl.DateCell) in.getSheet().getCell(1, 2)).getDate();
        assertEquals("2024-03-01 12:30", row.getRowValues().get("created"));
        assertEquals(DynamicPropertyConverterImpl.CONVERTER.convertValue(String.class, read), row.getRowValues().get("updated"));
    }

    @Test
    public void exportRefusesTooManyColumnsTooLongCellsAndTooManyRows() throws Exception {
        // 257 headers is one more than the 256 that the next export accepts.
        String[] headers = new String[257];
        for (int i = 0; i < headers.length; i++) {
            headers[i] = "h" + i;
        }
        try {
            // The column count is refused when the headers are written, not when the export is
            // started.
            export(new ByteArrayOutputStream(), "T", headers).writeHeaders();
            fail();
        } catch (TransferException e) {
            assertEquals(XLSFileExportOperation.ERROR_XLS_EXPORT_TOO_MANY_COLUMNS, e.getMessage());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XLSFileExportOperation export = export(out, "T", java.util.Arrays.copyOf(headers, 256));
        export.writeHeaders();
        export.writeRows(new FileRow[] { row("h255", "last") });
        export.endOperation();
        // Column index 255 is the 256th and last column.
        assertEquals("last", Workbook.getWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheet(0).getCell(255, 1).getContents());

        export = export(new ByteArrayOutputStream(), "T", "id", "text");
        try {
            // A value of 32767 characters is refused, and the exception info names the cell's
            // header and the row's id value.
            export.writeRows(new FileRow[] { row("id", "item-9", "text", "x".repeat(32767)) });
            fail();
        } catch (TransferException e) {
            assertEquals(XLSFileExportOperation.ERROR_XLS_EXPORT_CELL_TOO_LONG, e.getMessage());
            assertEquals(Map.of("columnHeader", "text", "itemId", "item-9"), e.getInfo());
        }

        out = new ByteArrayOutputStream();
        export = export(out, "T", "id");
        FileRow[] rows = new FileRow[65536];
        // All 65536 entries are the same FileRow object, which is enough since only the count
        // matters here.
        java.util.Arrays.fill(rows, row("id", "same"));
        export.writeRows(rows);
        try {
            export.writeRows(new FileRow[] { row("id", "one too many") });
            fail();
        } catch (TransferException e) {
            assertEquals(XLSFileExportOperation.ERROR_XLS_EXPORT_TOO_MANY_ROWS, e.getMessage());
        }
        // After the row limit is refused, endOperation still writes the workbook, with the
        // truncation message in cell (4, 0) of the first sheet.
        export.endOperation();
        assertEquals(XLSFileExportOperation.sBundle.getString("xlsDataTruncatedMessage"),
                Workbook.getWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheet(0).getCell(4, 0).getContents());
    }
}
