package velvozo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The sales database on SQLite: the reports loaded (sources), the titles, and one sales row per
 * report line. Money is stored in hundredths.
 */
public class Bakery {
    private static final String[] SCHEMA = {
        "CREATE TABLE IF NOT EXISTS sources (id INTEGER PRIMARY KEY, source VARCHAR, vendor VARCHAR,"
            + " start_date VARCHAR, end_date VARCHAR)",
        "CREATE TABLE IF NOT EXISTS titles (id INTEGER PRIMARY KEY, title VARCHAR UNIQUE,"
            + " list_price INTEGER, word_count INTEGER)",
        "CREATE TABLE IF NOT EXISTS sales (source_id INTEGER, vendor VARCHAR, title_id INTEGER,"
            + " start_date VARCHAR, end_date VARCHAR, currency VARCHAR, net_earnings FLOAT,"
            + " units_sold INTEGER, units_returned INTEGER, net_units INTEGER, earnings_percent INTEGER,"
            + " list_price FLOAT, cost FLOAT, product_id VARCHAR, channel VARCHAR)"
    };

    private final Connection conn;

    /** Opens the database at a JDBC URL such as "jdbc:sqlite:velvozo.db", creating missing tables. */
    public Bakery(String url) throws SQLException {
        conn = DriverManager.getConnection(url);
        try (Statement s = conn.createStatement()) {
            for (String table : SCHEMA)
                s.executeUpdate(table);
        }
    }

    public Connection getConn() {
        return conn;
    }

    /** The insert of one sales row, its 15 parameters in the order of the sales table's columns. */
    public PreparedStatement getInsertBookPS() throws SQLException {
        return conn.prepareStatement("INSERT INTO sales VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    }

    /** Registers a loaded report and returns its new id. */
    public int addSource(String source, String vendor, String start, String end) throws SQLException {
        return insert("INSERT INTO sources (source, vendor, start_date, end_date) VALUES (?, ?, ?, ?)",
                source, vendor, start, end);
    }

    public void updateSourceDates(int id, String start, String end) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("UPDATE sources SET start_date = ?, end_date = ? WHERE id = ?")) {
            ps.setString(1, start);
            ps.setString(2, end);
            ps.setInt(3, id);
            ps.executeUpdate();
        }
    }

    /** The id of a known title, or -1. */
    public int getTitleId(String title) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT id FROM titles WHERE title = ?")) {
            ps.setString(1, title);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getInt(1) : -1;
        }
    }

    /** Adds a title with its list price in hundredths and its word count; returns its new id. */
    public int addTitle(String title, int listPrice, int wordCount) throws SQLException {
        return insert("INSERT INTO titles (title, list_price, word_count) VALUES (?, ?, ?)",
                title, listPrice, wordCount);
    }

    private int insert(String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++)
                ps.setObject(i + 1, values[i]);
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            return keys.getInt(1);
        }
    }
}
