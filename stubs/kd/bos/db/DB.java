// Stand-in for the hosting platform's class of this name: only the members this library calls.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Runs SQL on H2, one in-memory database per route key. Inside a transaction a route's statements
 * share that transaction's connection; outside one each statement commits by itself. Of the
 * platform's dialect it runs "IF NOT EXISTS (select) statement", "EXEC P_ALTERPK" and the catalog
 * views KSQL_USERTABLES, KSQL_INDEXES and KSQL_USERCOLUMNS.
 */
public class DB {

    private static final Pattern IF_NOT_EXISTS = Pattern.compile("(?is)\\s*IF\\s+NOT\\s+EXISTS\\s*\\((.*?)\\)\\s*(.*)");
    private static final Pattern ALTER_PK = Pattern.compile("(?is)\\s*EXEC\\s+P_ALTERPK\\s+'(\\w+)'\\s*,\\s*'(\\w+)'\\s*,\\s*'([\\w,\\s]+)'\\s*,\\s*'\\d+'\\s*");
    private static final String[] CATALOG_VIEWS = {
            "CREATE VIEW KSQL_USERTABLES AS SELECT TABLE_NAME KSQL_TABNAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'",
            "CREATE VIEW KSQL_INDEXES AS SELECT INDEX_NAME KSQL_INDNAME, TABLE_NAME KSQL_TABNAME FROM INFORMATION_SCHEMA.INDEXES WHERE INDEX_SCHEMA = 'PUBLIC'",
            "CREATE VIEW KSQL_USERCOLUMNS AS SELECT TABLE_NAME KSQL_COL_TABNAME, COLUMN_NAME KSQL_COL_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC'"
    };
    private static final Set<String> opened = ConcurrentHashMap.newKeySet();

    private interface Work<T> {
        T run(PreparedStatement statement) throws Exception;
    }

    public static boolean exitsTable(DBRoute dbRoute, String tableName) {
        return query(dbRoute, "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = ?", new Object[] {tableName.toUpperCase()}, ResultSet::next);
    }

    public static void execute(DBRoute dbRoute, String sql) {
        execute(dbRoute, sql, new Object[0]);
    }

    public static void execute(DBRoute dbRoute, String sql, Object[] params) {
        Matcher ifNotExists = IF_NOT_EXISTS.matcher(sql);
        if (ifNotExists.matches()) {
            if (!query(dbRoute, ifNotExists.group(1), new Object[0], ResultSet::next)) {
                execute(dbRoute, ifNotExists.group(2), params);
            }
            return;
        }
        Matcher alterPk = ALTER_PK.matcher(sql);
        String h2Sql = alterPk.matches() ? "ALTER TABLE " + alterPk.group(2) + " ADD CONSTRAINT " + alterPk.group(1)
                + " PRIMARY KEY (" + alterPk.group(3) + ")" : sql;
        run(dbRoute, h2Sql, params, PreparedStatement::execute);
    }

    public static <T> T query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(dbRoute, sql, params, statement -> {
            try (ResultSet resultSet = statement.executeQuery()) {
                return handler.handle(resultSet);
            }
        });
    }

    private static <T> T run(DBRoute dbRoute, String sql, Object[] params, Work<T> work) {
        String routeKey = dbRoute.getRouteKey();
        TXHandle tx = TX.current();
        try {
            if (tx == null) {
                try (Connection connection = open(routeKey)) {
                    return run(connection, sql, params, work);
                }
            }
            Connection connection = tx.getConnections().get(routeKey);
            if (connection == null) {
                connection = open(routeKey);
                connection.setAutoCommit(false);
                tx.getConnections().put(routeKey, connection);
            }
            return run(connection, sql, params, work);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("DB", e.getMessage()));
        }
    }

    private static <T> T run(Connection connection, String sql, Object[] params, Work<T> work) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            return work.run(statement);
        }
    }

    /**
     * Opens the route's database; the first open makes the catalog views.
     */
    private static Connection open(String routeKey) throws SQLException {
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + routeKey + ";DB_CLOSE_DELAY=-1");
        synchronized (opened) {
            if (opened.add(routeKey)) {
                try (Statement statement = connection.createStatement()) {
                    for (String view : CATALOG_VIEWS) {
                        statement.execute(view);
                    }
                }
            }
        }
        return connection;
    }
}
