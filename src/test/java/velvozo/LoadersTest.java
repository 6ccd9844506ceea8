/*
 * Checks the two report loaders and the DataLoader and MyDate helpers against a fresh SQLite
 * database for each test. Each test writes a small report, either a jxl workbook or a
 * tab-separated text file, and runs a loader's constructor, which does the whole load. It then
 * reads the tables back as strings through rows(). Money is expected in hundredths and dates as
 * yyyy-MM-dd, and a failed load must leave no rows and autocommit on.
 */
package velvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoadersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Bakery bakery;

    @Before
    public void openBakery() throws Exception {
        bakery = new Bakery("jdbc:sqlite:" + tmp.newFile("test.db"));
    }

    /**
     * Gives each result row as its columns joined by "|"; a SQL NULL comes out as the text "null",
     * as in the channel of a PubIt sale.
     */
    private List<String> rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        ResultSet rs = bakery.getConn().createStatement().executeQuery(sql);
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
                row.append(c > 1 ? "|" : "").append(rs.getString(c));
            rows.add(row.toString());
        }
        return rows;
    }

    /**
     * Writes the cells as text labels from column 0 of the given row; rows not written stay empty.
     */
    private static void addRow(WritableSheet sheet, int row, String... cells) throws Exception {
        for (int c = 0; c < cells.length; c++)
            sheet.addCell(new Label(c, row, cells[c]));
    }

    @Test
    public void pubItWorkbookLoadsEverySaleRow() throws Exception {
        File xls = tmp.newFile("pubit.xls");
        WritableWorkbook wb = Workbook.createWorkbook(xls);
        WritableSheet sheet = wb.createSheet("January", 0);
        addRow(sheet, 0, "Date Of Sale", "ID", "ISBN", "Title", "List Price", "Author", "Units Sold", "Returned", "Net Units", "Earnings");
        // Money cells become hundredths, "2.99" giving 299.0 and "3.88" giving 388.0, and the sale
        // date is both the start and the end of its sales row.
        addRow(sheet, 1, "1/15/2011", "P1", "", "Book One", "2.99", "Me", "2", "0", "2", "3.88");
        // Row 2 is left empty and row 4 holds a total; neither may become a sale, and the
        // two-digit year 11 reads as 2011.
        addRow(sheet, 3, "1/16/11", "P2", "", "Book Two", "0.99", "Me", "3", "1", "2", "0.80");
        addRow(sheet, 4, "Total", "6.62");
        addRow(sheet, 5, "1/17/11", "P1", "", "Book One", "2.99", "Me", "1", "0", "1", "1.94");
        wb.write();
        wb.close();

        new LoadPubIt(bakery, xls.getPath());

        // One source row holds the file path, and the repeated Book One keeps title id 1.
        assertEquals(List.of("1|" + xls.getPath() + "|PubIt"), rows("SELECT id, source, vendor FROM sources"));
        assertEquals(List.of("1|Book One", "2|Book Two"), rows("SELECT id, title FROM titles"));
        assertEquals(List.of(
                "1|PubIt|1|2011-01-15|2011-01-15|USD|388.0|2|0|2|65|299.0|0.0|P1|null",
                "1|PubIt|2|2011-01-16|2011-01-16|USD|80.0|3|1|2|40|99.0|0.0|P2|null",
                "1|PubIt|1|2011-01-17|2011-01-17|USD|194.0|1|0|1|65|299.0|0.0|P1|null"),
                rows("SELECT * FROM sales"));
    }

    @Test
    public void smashwordsReportLoadsSalesAndDateRange() throws Exception {
        File report = tmp.newFile("smashwords.txt");
        String header = "\"Type\"\t\"Channel\"\t\t\"ID\"\t\t\"Title\"\t\t\"Price\"\t\"Units\"\t\t\t\"Fee\"\t\"smashwords.com\"";
        String sale1 = "\"sale\"\t\"Premium\"\t\t\"123\"\t\t\"Book One\"\t\t\"2.99\"\t\"2\"\t\t\t\"0.10\"\t\t\"0.05\"\t\t\t\"4.00\"\t\"USD\"\t\t\"2011-02-03\"";
        String sale2 = "\"sale\"\t\"Direct\"\t\t\"123\"\t\t\"Book One\"\t\t\"2.00\"\t\"1\"\t\t\t\t\t\t\t\t\"1.70\"\t\"GBP\"\t\t\"1/15/2011\"";
        String sum = "\"\"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\"5.70\"\t\"SUM\"";
        // Only the two sale lines should load: the header, the empty line, the payment line and
        // the SUM line give no sales rows.
        Files.writeString(report.toPath(), String.join("\n", header, sale1, "", "\"payment\"\t\"5.70\"", sale2, sum) + "\n");

        new LoadSmashwords(bakery, report.getPath());

        assertEquals(List.of("1|Book One"), rows("SELECT id, title FROM titles"));
        assertEquals(List.of(
                "1|Smashwords|1|2011-02-03|2011-02-03|USD|400.0|2|0|2|128|299.0|15.0|123|Premium",
                "1|Smashwords|1|2011-01-15|2011-01-15|GBP|170.0|1|0|1|85|200.0|0.0|123|Direct"),
                rows("SELECT * FROM sales"));
        // The later sale comes first in the file, yet the source's range runs from the earliest
        // date to the latest.
        assertEquals(List.of("Smashwords|2011-01-15|2011-02-03"), rows("SELECT vendor, start_date, end_date FROM sources"));
    }

    @Test
    public void failedLoadsThrowAndKeepNothing() throws Exception {
        File text = tmp.newFile("notes.txt");
        // A tab-separated file with thirteen header cells and a two-cell row, which both loaders
        // must reject.
        Files.writeString(text.toPath(), "a\tb\tc\td\te\tf\tg\th\ti\tj\tk\tl\tm\n1\t2\n");
        // A row wider than the report's ten columns fails its sheet.
        File xls = tmp.newFile("wide.xls");
        WritableWorkbook wb = Workbook.createWorkbook(xls);
        addRow(wb.createSheet("January", 0), 0, "1/15/2011", "P1", "", "Book One", "2.99", "Me", "2", "0", "2", "3.88", "note");
        wb.write();
        wb.close();
        assertThrows(IOException.class, () -> new LoadSmashwords(bakery, text.getPath()));
        assertThrows(IOException.class, () -> new LoadPubIt(bakery, text.getPath()));
        assertThrows(IOException.class, () -> new LoadPubIt(bakery, xls.getPath()));
        // After the three failures, autocommit is on again and neither the sources nor the sales
        // table keeps a row from them.
        assertTrue(bakery.getConn().getAutoCommit());
        assertEquals(List.of(), rows("SELECT * FROM sales"));
        assertEquals(List.of(), rows("SELECT * FROM sources"));
    }

    @Test
    public void reportValuesAndDates() {
        DataLoader loader = new DataLoader();
        // A count without a point stays as it is, while "$2.5" loses its dollar sign and moves its
        // point two places to give 250.
        assertEquals(3, loader.intValue("3"));
        assertEquals(299, loader.intValue("\"2.99\""));
        assertEquals(250, loader.intValue("$2.5"));
        // With its quotes removed, the cell has no digits and gives 0; text that only ends in a
        // quote is not unquoted.
        assertEquals(0, loader.intValue("\"\""));
        assertEquals("a \"b\"", loader.unquote("a \"b\""));

        assertEquals("2011-01-05", new MyDate("1/5/11").toString());
        // Text after a year-month-day date is ignored, and the printed date reads back as the same
        // day.
        assertEquals("2011-12-31", new MyDate(new MyDate("2011-12-31 10:00").toString()).toString());
        assertEquals("", new MyDate((String) null).toString());
        assertEquals("", new MyDate("Total").toString());
        assertEquals(true, new MyDate("12/31/2010").valueOf() < new MyDate("2011-01-01").valueOf());
    }
}
