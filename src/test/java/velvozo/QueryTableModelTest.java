/*
 * Checks that QueryTableModel runs queries on SQLite databases made by Bakery. It shows money with
 * each row's currency sign, gives no rows for a failing query, and switches databases when given a
 * later URL or connection.
 */
package velvozo;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.PreparedStatement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QueryTableModelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void salesShowMoneyWithEachRowsCurrency() throws Exception {
        String url = "jdbc:sqlite:" + tmp.newFile("test.db");
        Bakery bakery = new Bakery(url);
        int title = bakery.addTitle("Book One", 0, 0);
        PreparedStatement ps = bakery.getInsertBookPS();
        String[] currencies = { "GBP", "EUR", "USD" };
        int[] earnings = { 299, 350, 100 };
        for (int i = 0; i < 3; i++) {
            ps.setInt(1, 1);
            ps.setString(2, "PubIt");
            ps.setInt(3, title);
            // The three sales fall on 2011-01-10, 2011-01-11 and 2011-01-12, with earnings and
            // list price given in hundredths.
            ps.setString(4, "2011-01-1" + i);
            ps.setString(5, "2011-01-1" + i);
            ps.setString(6, currencies[i]);
            ps.setFloat(7, earnings[i]);
            ps.setInt(8, 2);
            ps.setFloat(12, 1500);
            ps.executeUpdate();
        }

        QueryTableModel model = new QueryTableModel();
        model.setHostURL(url);
        model.setQuery(MainUI.SALES_QUERY);
        assertEquals(3, model.getRowCount());
        assertEquals("Book One", model.getValueAt(0, 0));
        assertEquals("2011-01-10", model.getValueAt(0, 2));
        assertEquals(2, model.getValueAt(0, 4));
        // A list price of 1500 shows as £ 15.00 and earnings of 299 as £ 2.99: hundredths divided
        // by 100, with the sign of the row's own currency.
        assertEquals("\u00A3 15.00", model.getValueAt(0, 5));
        assertEquals("\u00A3 2.99", model.getValueAt(0, 6));
        assertEquals("\u20ac 3.50", model.getValueAt(1, 6));
        assertEquals("$ 1.00", model.getValueAt(2, 6));

        // A query that fails leaves the model with no rows rather than throwing.
        model.setQuery("SELECT * FROM no_such_table");
        assertEquals(0, model.getRowCount());
    }

    @Test
    public void queriesRunOnTheDatabaseLastGiven() throws Exception {
        File folder = new File(tmp.getRoot(), "later");
        String url = "jdbc:sqlite:" + new File(folder, "test.db");
        QueryTableModel model = new QueryTableModel();
        model.setHostURL(url); // fails: the folder is not there yet
        folder.mkdir();
        new Bakery(url).addTitle("Book One", 0, 0);
        // The same URL must connect on this later call, once the folder and the database exist.
        model.setHostURL(url);
        model.setQuery("SELECT title FROM titles");
        assertEquals("Book One", model.getValueAt(0, 0));

        Bakery other = new Bakery("jdbc:sqlite:" + tmp.newFile("other.db"));
        other.addTitle("Book Two", 0, 0);
        // Handing over another open connection makes the next query read that database instead.
        model.setConnection(other.getConn());
        model.setQuery("SELECT title FROM titles");
        assertEquals("Book Two", model.getValueAt(0, 0));
    }
}
