/*
 * Feeds a Swing table from SQL query results. setQuery runs a query on the current connection,
 * records each column's name and JDBC type, and caches every row as an Object array that the
 * TableModel getters read. The connection comes either from setHostURL, which opens one through
 * DriverManager after closing the previous one, or from setConnection, which takes the caller's.
 * getValueAt shows FLOAT columns as money: it divides the stored number by 100 and prefixes a
 * symbol chosen from the row's currency column. Each setQuery replaces the headers, types and
 * cache together.
 */
package velvozo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class QueryTableModel extends AbstractTableModel {

    /**
     * Each element is an Object[] of colCount values for one result row.
     */
    Vector cache;
    int colCount;
    String[] headers;
    /**
     * Type codes from java.sql.Types, one per column, in the same order as headers.
     */
    int[] types;
    Connection db;
    Statement statement;
    String currentURL;
    /**
     * Index of the column whose value picks the currency symbol; -1 drops the symbol. setQuery
     * recomputes it, so this 5, or a value set through setCurrencyCol(int), lasts only until the
     * next query.
     */
    int currencyCol = 5;

    public void setCurrencyCol(int cc) {
        currencyCol = cc;
    }

    /**
     * Picks the last column named exactly "currency", or -1 when none matches; headers must
     * already be filled.
     */
    public void setCurrencyCol() {
        currencyCol = -1;
        for (int i = 0; i < headers.length; i++) {
            if (headers[i].equals("currency"))
                currencyCol = i;
        }
    }

    /**
     * The default constructor creates the Vector used for the cache.
     */
    public QueryTableModel() {
        cache = new Vector();
        try {
            // Loading the SQLite driver class makes SQLite URLs usable with DriverManager; a
            // failure is only printed.
            Class.forName("org.sqlite.JDBC");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setConnection(Connection conn) {
        db = conn;
        // Clearing the statement makes the next setQuery create one on the new connection; the old
        // connection is not closed here.
        statement = null;
    }

    /**
     * Returns the column name of the given number.
     */
    public String getColumnName(int i) {
        return headers[i];
    }

    /**
     * Returns the number of columns in the table.
     */
    public int getColumnCount() {
        return colCount;
    }

    /**
     * Returns the type of a column.
     */
    public Class getColumnClass(int i) {
        // Only FLOAT and DECIMAL map to Number, which is the test isMoneyCol relies on; dates and
        // unknown types become text.
        switch (types[i]) {
            case Types.VARCHAR:
                return String.class;
            case Types.FLOAT:
                return Number.class;
            case Types.INTEGER:
                return Integer.class;
            case Types.DATE:
                return String.class;
            case Types.DECIMAL:
                return Number.class;
            default:
                return String.class;
        }
    }

    /**
     * Returns the number of rows in the table.
     */
    public int getRowCount() {
        return cache.size();
    }

    /**
     * Gets the value at a particular row/column reference in the table.
     */
    public Object getValueAt(int row, int col) {

        if (types[col] != Types.INTEGER
                && types[col] != Types.FLOAT) {
            return ((Object[]) cache.elementAt(row))[col];
        } else {

            String currSymbol = "$ ";
            Object[] cacherow = ((Object[]) cache.elementAt(row));
            // GBP gives a pound sign and EUR a euro sign, and any other value, null included,
            // keeps the dollar sign; with no valid currency column the symbol is empty.
            if (currencyCol >= 0 && currencyCol < cacherow.length) {
                Object curr = cacherow[currencyCol];
                if (curr instanceof java.lang.String) {
                    if ("GBP".equals(curr)) {
                      currSymbol = "\u00A3 ";  
                    } else if ("EUR".equals(curr))
                        currSymbol = "\u20ac ";
                }
            } else 
                currSymbol = "";

            Object value = cacherow[col];

            if (value instanceof String)
                return value;
            else if (isMoneyCol(col)) {
                float amount;
                String str;
                if (value instanceof Integer) {
                    amount = (float) ((Integer) value).intValue() / 100;
                    str = currSymbol + amount;
                } else if (value instanceof Float) {
                    str = value.toString();
                    // Stripping a trailing ".0" rebuilds the same Float before it is divided by
                    // 100. A stored 1250.0 becomes 12.5, giving "$ 12.5". The padding then sees
                    // two characters from the dot and appends a zero, giving "$ 12.50", while "$
                    // 12.34" is left alone.
                    if (str.endsWith(".0"))
                        value = new Float(str.substring(0, str.lastIndexOf(".0")));
                    amount = ((Float) value).floatValue() / 100;
                    str = currSymbol + amount;
                } else {
                    System.out.println("value not float or int but is currency!?");
                    if (value == null) {
                        System.out.println("value is null, using zero");
                        str = "0";
                    } else
                        str = value.toString();
                }
                // pad to two decimal places
                if (str.length() - str.indexOf(".") < 3)
                    str = str + "0";
                return str;
            } else {
                return ((Object[]) cache.elementAt(row))[col];
            }
        }
    }

    private boolean isMoneyCol(int col) {
        if (getColumnClass(col) == Number.class) {
            return true;
        }
        return false;
    }

    /**
     * Sets the host for the database.
     */
    public void setHostURL(String url) {
        // An unchanged URL keeps the open connection; initDB clears currentURL on failure so the
        // same URL can be retried.
        if (url.equals(currentURL)) {
            return;
        }
        closeDB();
        currentURL = url;
        initDB(url);
    }

    /**
     * Runs the query and caches every row of its result, then notifies
     * the table of the change.
     */
    public void setQuery(String q) {
        // The cache is replaced before the query runs, so old rows never outlive a new query.
        cache = new Vector();
        ResultSet rs = null;

        try {
            if (statement == null) {
                // The statement is created here when setConnection has cleared it.
                statement = db.createStatement();
            }

            rs = statement.executeQuery(q);
            ResultSetMetaData meta = rs.getMetaData();
            colCount = meta.getColumnCount();

            // JDBC column indices start at 1
            headers = new String[colCount];
            types = new int[colCount];
            for (int h = 1; h <= colCount; h++) {
                headers[h - 1] = meta.getColumnName(h);
                types[h - 1] = meta.getColumnType(h);
            }
            // This must run after headers is filled, since it searches them.
            setCurrencyCol();

            while (rs.next()) {
                Object[] record = new Object[colCount];
                for (int col = 0; col < colCount; col++) {

                    // Each cell is read with a getter that matches its column type, so FLOAT cells
                    // become Float and INTEGER cells become Integer, the forms getValueAt expects.
                    switch (meta.getColumnType(col + 1)) {

                        case Types.DATE:
                            record[col] = rs.getDate(col + 1);
                            break;

                        case Types.INTEGER:
                            record[col] = new Integer(rs.getInt(col + 1));
                            break;

                        case Types.FLOAT:
                            record[col] = new Float(rs.getFloat(col + 1));
                            break;

                        case Types.DECIMAL:
                            // DECIMAL values are read as ints and given two decimal places: 1250
                            // becomes 12.50.
                            record[col] = BigDecimal.valueOf(rs.getInt(col + 1), 2);
                            break;

                        case Types.VARCHAR:
                            record[col] = rs.getString(col + 1);
                            break;

                        default:
                            record[col] = rs.getString(col + 1);
                    }
                }
                cache.addElement(record);
            }

            // notify the JTable
            System.out.println("Firing TableChanged");
            // JTable treats a null event as a change to the whole table, columns included, because
            // headers and types may differ from the last query.
            fireTableChanged(null);
        } catch (Exception e) {
            // A failure after the metadata was read leaves the new headers in place with no rows;
            // an earlier failure keeps the previous headers.
            cache = new Vector(); // blank it out and keep going
            fireTableChanged(null);
            e.printStackTrace();
        }

        try {
            if (rs != null) {
                // Errors while closing are ignored, and the statement is kept for the next query.
                rs.close();
            }
        } catch (Exception ex) {
        }
    }

    public void initDB(String url) {
        try {
            db = DriverManager.getConnection(url);

            statement = db.createStatement();
        } catch (Exception e) {
            System.out.println("Could not initialize the database.");
            currentURL = null;
            e.printStackTrace();
        }
    }

    public void closeDB() {
        try {
            if (statement != null) {
                // Both closes share one try, so a failure closing the statement skips closing the
                // connection. Errors are printed, not thrown.
                statement.close();
            }

            if (db != null) {
                db.close();
            }
        } catch (Exception e) {
            System.out.println("Could not close the current connection.");
            e.printStackTrace();
        }
    }
}
