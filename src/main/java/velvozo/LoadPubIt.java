/*
 * Reads a PubIt sales spreadsheet through JExcelApi and inserts one book sale per data row through
 * Bakery's insert statement. The file-path constructor opens its own Workbook and closes it
 * afterwards; the other constructor uses the caller's Workbook and leaves it open. Each sheet gets
 * its own source record from Bakery.addSource, and its rows are written inside a transaction that
 * ends when auto-commit is switched back on. Titles that Bakery does not know yet are added as
 * they appear.
 */
package velvozo;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

public class LoadPubIt extends DataLoader {
    public LoadPubIt(Bakery bakery, String source) throws java.io.IOException {
        Workbook wb = null;
        try {
            wb = Workbook.getWorkbook(new File(source));
            doLoadPubIt(wb, bakery, source);
        } catch (BiffException e) {
            // A corrupt or non-Excel file surfaces as an IOException whose cause is the
            // BiffException.
            throw new IOException(e);
        } finally {
            // wb stays null if getWorkbook threw, so only a workbook that was opened gets closed.
            if (wb != null)
                wb.close();
        }
    }
    /**
     * The caller owns wkbk and must close it.
     */
    public LoadPubIt(Workbook wkbk, Bakery bakery, String source) throws java.io.IOException {
        doLoadPubIt(wkbk, bakery, source);
    }
    private void doLoadPubIt(Workbook wkbk, Bakery bakery, String source) throws java.io.IOException {

        try {
            PreparedStatement bps = bakery.getInsertBookPS();
            // A missing insert statement becomes an IOException, which the catch below hands to
            // failed.
            if (bps == null)
                throw new IOException();
           
            Connection conn = bakery.getConn();
 
            for (int sheet=0; sheet<wkbk.getNumberOfSheets(); sheet++) {
                Sheet s = wkbk.getSheet(sheet);
                Cell[] row=null;
                String currency = "USD";
                String vendor = "PubIt";
                // Zero means no source is registered for this sheet yet; it is reset for each
                // sheet, so every sheet becomes a separate source.
                int sourceID=0;
                MyDate md = new MyDate(null);
                conn.setAutoCommit(false);
                for (int i = 0; i<s.getRows(); i++) {
                    row = s.getRow(i);
                    boolean doRow = true;
                    if (row.length > 0) {
                        String firstWord = row[0].getContents();
                        // skip the column header row
                        if (firstWord.startsWith("Date Of "))
                            doRow = false;
                        // The source is registered on the sheet's first non-empty row, header row
                        // included, with empty start and end dates.
                        if (sourceID == 0) {
                            sourceID=bakery.addSource(source,vendor,"","");
                        }
                        
                        if (doRow && sourceID != 0) {

                            // Column 0 holds the sale date, which fills both date parameters 4 and
                            // 5.
                            md.setCal(row[0].getContents());
                            bps.setInt(1, sourceID);
                            bps.setString(2, vendor);
                            bps.setString(4, md.toString());
                            bps.setString(5, md.toString());
                            bps.setString(6, currency);
                            bps.setFloat(13, 0);
                        }

                    }
                    /*
                     * Sheet column index -> insert statement parameter index;
                     * entries that are not positive are skipped.
                     */
                    int[] mapping = { 
                        4, 14, -1,
                        3, 12, -1,
                        8, 9, 10,
                        7 }; 

                    // Rows of fewer than five cells, blank ones among them, hold no sale.
                    if (doRow && sourceID != 0 && row.length > 4) {

                        // j starts at 1 because column 0, the date, is bound above, so mapping[0]
                        // is never read.
                        for (int j = 1; j < row.length; j++) {
                            
                            if (mapping[j] > 0 ) {
                                if (j >= 4 ) {
                                    // Columns 4 and 9 are bound as floats to parameters 12 and 7;
                                    // columns 6, 7 and 8 are bound as ints to parameters 8, 9 and
                                    // 10.
                                    if ( j == 4 || j == 9)
                                        bps.setFloat(mapping[j], intValue(row[j].getContents()));
                                    else
                                        bps.setInt(mapping[j], intValue(row[j].getContents()));
                                } else if (j==3) {
                                    // title_id
                                    int title_id = bakery.getTitleId(row[j].getContents());
                                    // addTitle inserts the unknown title with two zero values, and
                                    // its id is used instead.
                                    if (title_id < 0) {  // title not in collection yet
                                        title_id = bakery.addTitle(row[j].getContents(), 0, 0);
                                    }
                                    bps.setInt(3, title_id);
                                } else
                                    bps.setString(mapping[j], row[j].getContents());
                            }
                        }
                        // earnings rate depends on the list price band
              		int listprice = intValue(row[4].getContents());
						// Both ends of the band count: 299 and 999 give 65, while 1000 or 199 give
						// 40.
						if (listprice >= 299 && listprice <= 999)
							bps.setInt(11, 65);
						else
							bps.setInt(11,40);
					
                        // Each row is executed as its own one-row batch within the sheet's
                        // transaction.
                        bps.addBatch();
                        bps.executeBatch();
                    }
                }
                // Switching auto-commit back on commits the sheet's inserts; an exception before
                // this point goes straight to the catch.
                conn.setAutoCommit(true);
            }
        } catch (java.lang.Exception e) {
            System.err.println(e.toString());
            e.printStackTrace(); 
            // failed receives the connection and the cause, and its result is thrown.
            throw failed(bakery.getConn(), e);
        }
    }
}
