// Stand-in for the host's database access layer: one JDBC connection, H2 unless db.url names another
// database. The module's schema is run on opening, as the host creates a module's tables.
package com.adventnet.db.api;

import com.adventnet.persistence.internal.AppResources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RelationalAPI {

    private static final Logger LOG = Logger.getLogger(RelationalAPI.class.getName());
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private Connection connection;

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public synchronized Connection getConnection() throws SQLException {
        if (connection == null) {
            String url = System.getProperty("db.url", "jdbc:h2:file:" + Paths.get(AppResources.SERVER_HOME, "db", "dr") + ";NON_KEYWORDS=KEY,VALUE"); //NO I18N
            connection = DriverManager.getConnection(url, "sa", ""); //NO I18N
            try (Statement statement = connection.createStatement()) {
                statement.execute("RUNSCRIPT FROM 'classpath:/hadr-schema.sql'"); //NO I18N
            }
        }
        return connection;
    }

    /** Runs a query with its values as parameters; each row maps column label to value, in any case. */
    public List<Map<String, Object>> executeQuery(String sql, List<Object> values) throws SQLException {
        try (PreparedStatement statement = prepare(sql, values); ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (resultSet.next()) {
                Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    row.put(metaData.getColumnLabel(i), resultSet.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        }
    }

    public void executeUpdate(String sql, List<Object> values) throws SQLException {
        try (PreparedStatement statement = prepare(sql, values)) {
            statement.executeUpdate();
        }
    }

    private PreparedStatement prepare(String sql, List<Object> values) throws SQLException {
        PreparedStatement statement = getConnection().prepareStatement(sql);
        for (int i = 0; i < values.size(); i++) {
            statement.setObject(i + 1, values.get(i));
        }
        return statement;
    }

    public DBAdapter getDBAdapter() {
        return new DBAdapter();
    }

    public static class DBAdapter {

        public DBInitializer getDBInitializer() {
            return new DBInitializer();
        }
    }

    public static class DBInitializer {

        /** Reads the process's output into the log until the process closes it. */
        public void dump(Process process) throws IOException {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    LOG.log(Level.FINE, line);
                }
            }
        }
    }
}
