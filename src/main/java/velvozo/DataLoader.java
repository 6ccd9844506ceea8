package velvozo;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Base class of the sales report loaders: turns report cells into the whole numbers that the
 * sales table stores.
 */
public class DataLoader {

    /**
     * A count such as "3" gives 3. Money such as "2.99" or "\"$1,000.50\"" is kept in whole
     * hundredths: 299 and 100050. A cell with no digits gives 0.
     */
    public int intValue(String cell) {
        String number = unquote(cell).replaceAll("[^0-9.-]", "");
        if (!number.matches(".*[0-9].*"))
            return 0;
        BigDecimal value = new BigDecimal(number);
        if (number.indexOf('.') >= 0)
            value = value.movePointRight(2);
        return value.intValue();
    }

    /**
     * Takes the double quotes off a quoted field of a tab-separated report; other text is
     * returned as it is.
     */
    public String unquote(String field) {
        if (field.length() >= 2 && field.startsWith("\"") && field.endsWith("\""))
            return field.substring(1, field.length() - 1);
        return field;
    }

    /**
     * Undoes the rows that a failed load has not committed, turns autocommit back on, and gives
     * the failure as the IOException for the loader to throw.
     */
    IOException failed(Connection conn, Exception e) {
        try {
            if (!conn.getAutoCommit()) {
                conn.rollback();
                conn.setAutoCommit(true);
            }
        } catch (SQLException ignored) {
        }
        return e instanceof IOException ? (IOException) e : new IOException(e);
    }
}
