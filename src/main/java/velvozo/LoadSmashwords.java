/*
 * Reads a tab-separated Smashwords sales report line by line and inserts one book sale per data
 * line through Bakery's insert statement. The first line only identifies the format. A later line
 * is used when it has more than 19 columns, its column 17 does not start with "SUM" and its column
 * 0 does not start with "payment". The earliest and latest sale dates are tracked across lines:
 * the single source record is created on the first data line and gets its final dates from
 * updateSourceDates at the end. All inserts run with auto-commit off and are committed when it is
 * switched back on.
 */
package velvozo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Loads a tab-separated Smashwords report. The first line must have column 12 starting with
 * "\"smashwords", or an IOException is thrown, printed by the catch below and passed on.
 */
public class LoadSmashwords extends DataLoader {
    /**
     * The whole load happens in the constructor, and any failure, the format check included,
     * reaches the catch that throws failed's result.
     */
    public LoadSmashwords(Bakery bakery, String source) throws java.io.IOException {
   
        /*
         * File column index -> insert statement parameter index;
         * entries that are not positive are skipped.
         */
        int[] mapping = { 
            -1, -14, -1, 14, -1, 3, -1, 12,
            8, -1, -1, 
            -1, -1, -1, -1, -1, 
            7, 6, -1, -4, -1 };
        try {
            PreparedStatement bps = bakery.getInsertBookPS();
            if (bps == null)
                throw new IOException();
            Connection conn = bakery.getConn();
           
            String vendor = "Smashwords";
            int sourceID=0;
            MyDate md = new MyDate();
            MyDate sd = null;
            MyDate ed = null;
            BufferedReader readbuf = new BufferedReader(new FileReader(source));
            String strRead;
       
            String[] cols;

            conn.setAutoCommit(false);
            int rowNum=0;
            while ( (strRead = readbuf.readLine()) != null) {
                // Fields keep their surrounding double quotes, which unquote strips wherever text
                // is bound.
                cols = strRead.split("\t");
                
                if (cols.length > 0) {
                    // Only the first line is checked; it inserts nothing.
                    if (rowNum == 0) {
                        System.out.println("cols[12] is '" + cols[12] + "'" );
                        if (! cols[12].startsWith("\"smashwords")) {
                            System.out.println("Apparently not a Smashwords file");
                            throw new IOException();
                        }
                    }
                    // Lines too short to hold a sale date (column 19), blank ones among them, are skipped.
                    else if (cols.length > 19 && ! cols[17].startsWith("\"SUM") ) {
                        if ( !cols[0].startsWith("\"payment") ) {
                            md.setCal(unquote(cols[19]));                	
                            // sd and ed start at the first data line's date and then widen: for
                            // dates whose valueOf reads 3, 1, 5 in that order, sd ends at 1 and ed
                            // at 5.
                            if (sd == null)
                                sd = new MyDate(md.toString());
                            if (ed == null)
                                ed = new MyDate(md.toString());
                            if (sd.valueOf() > md.valueOf()) 
                                sd = new MyDate(md.toString()); 
                            if (ed.valueOf() < md.valueOf())
                                ed = new MyDate(md.toString()); 
                            // On the first data line sd and ed both equal that line's date;
                            // updateSourceDates later corrects them.
                            if (sourceID == 0) {
                            sourceID=bakery.addSource(source,vendor, sd.toString(), ed.toString());
                            }
                        

                            md.setCal(unquote(cols[19]));
                            bps.setInt(1, sourceID);
                            bps.setString(2, vendor);
                            bps.setString(4, md.toString());
                            if (sd == null)
                               sd = new MyDate(md.toString());
                            if (sd.valueOf() > md.valueOf()) 
                                sd = new MyDate(md.toString());                       
                            bps.setString(5, md.toString());
                            if (ed == null)
                                ed = new MyDate(md.toString());
                            if (ed.valueOf() < md.valueOf())
                                ed = new MyDate(md.toString());
                            bps.setInt(9, 0);
                            // Column 8 is bound twice: as an int to parameter 10 here, and as text
                            // to parameter 8 through mapping.
                            bps.setInt(10, intValue(cols[8]));
                            bps.setString(15, unquote(cols[1]));

                            int cost = 0;
                            // Empty cost columns are skipped rather than passed to intValue;
                            // columns 11, 13, 14 and 15 are summed into parameter 13.
                            if (cols[11].length() > 0)
                                cost += intValue(cols[11]);
                            if (cols[13].length() > 0)
                                cost += intValue(cols[13]);
                            if (cols[14].length() > 0)
                                cost += intValue(cols[14]);
                            if (cols[15].length() > 0)
                                cost += intValue(cols[15]);
                            bps.setFloat(13, cost);
            		cost = -cost;

					int netearn = intValue(cols[16]);
					int list = intValue(cols[7]);
					// The rate is the percentage of the list price left after costs, truncated:
					// net 300, costs 60 and list 500 give 100 * 240 / 500 = 48. A list of 0 yields
					// infinity or NaN, which the cast turns into Integer.MAX_VALUE,
					// Integer.MIN_VALUE or 0.
					double rate = 100.0 *  (netearn + cost) / list;
					int eper = (int) rate;
					bps.setInt(11,eper);
                            // Through mapping, column 3 goes to parameter 14, column 5 to the
                            // title id, columns 7 and 16 to float parameters 12 and 7, and columns
                            // 8 and 17 to text parameters 8 and 6. The negative entries for
                            // columns 1 and 19 are ignored because those columns are bound above.
                            for (int j = 1; j < cols.length; j++) {
                            
                                if (mapping[j] > 0 ) {
                                
                                    if (mapping[j] == 3) {
                                        // title_id
                                        int title_id = bakery.getTitleId(unquote(cols[j]));
                                        if (title_id < 0) {  // title not in collection yet
                                            title_id = bakery.addTitle(unquote(cols[j]), 0, 0);
                                        }
                                        bps.setInt(3, title_id);
                                    }
                                    else if (j == 16 || j == 7)
                                        bps.setFloat(mapping[j], intValue(cols[j]));
                                    else
                                        bps.setString(mapping[j], unquote(cols[j]));
                                }
                            }
                            // Every line runs as its own one-row batch inside the file-wide
                            // transaction.
                            bps.addBatch();
                            bps.executeBatch();
                        }
                    }
                }
                rowNum++;
            }
            readbuf.close();
            conn.setAutoCommit(true);
            // sourceID stays 0 when no data line was read, and sd and ed are then still null, so
            // dates are written back only once a source exists.
            if (sourceID != 0)
                bakery.updateSourceDates(sourceID,sd.toString(), ed.toString());
        } catch (java.lang.Exception e) {
            System.err.println(e.toString());
            e.printStackTrace(); 
            // failed receives the connection and the cause, and its result is thrown.
            throw failed(bakery.getConn(), e);
        }
    }
}
