// Stand-in for the platform's DB: SQL on one in-memory H2 database per route, schema from classpath resources db/<route>.sql.
package kd.bos.db;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.tx.TX;

public class DB {
    private static final Set<String> READY = new HashSet<>();

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return run(route, con -> {
            try (PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                Field[] fields = new Field[md.getColumnCount()];
                DataType[] types = new DataType[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    types[i] = dataType(md.getColumnType(i + 1));
                    fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), types[i]);
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[fields.length];
                    for (int i = 0; i < fields.length; i++) {
                        row[i] = value(rs, i + 1, types[i]);
                    }
                    rows.add(row);
                }
                return Algo.create(algoKey).createDataSet(rows, new RowMeta(fields));
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return run(route, con -> {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                for (Object[] p : params) {
                    bind(ps, p);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static int execute(DBRoute route, String sql, Object... params) {
        return run(route, con -> {
            try (PreparedStatement ps = prepare(con, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    /** Drops every object of every route's database; the next use runs the schema resources again. */
    public static synchronized void reset() {
        for (String route : READY) {
            try (Connection con = DriverManager.getConnection(url(route)); Statement st = con.createStatement()) {
                st.execute("DROP ALL OBJECTS");
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        READY.clear();
    }

    /** Opens a connection to the route's database, creating its schema on first use. */
    public static synchronized Connection connect(DBRoute route) throws SQLException {
        String name = route.getRouteKey();
        Connection con = DriverManager.getConnection(url(name));
        if (READY.add(name)) {
            try (Statement st = con.createStatement()) {
                Enumeration<URL> urls = DB.class.getClassLoader().getResources("db/" + name + ".sql");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        String script = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
                        for (String stmt : script.replaceAll("(?m)^\\s*--.*$", "").split(";")) {
                            if (!stmt.trim().isEmpty()) {
                                st.execute(stmt);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                READY.remove(name);
                con.close();
                throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
            }
        }
        return con;
    }

    private interface Work<R> {
        R apply(Connection con) throws SQLException;
    }

    private static <R> R run(DBRoute route, Work<R> work) {
        try {
            Connection txCon = TX.connection(route);
            if (txCon != null) {
                return work.apply(txCon);
            }
            try (Connection con = connect(route)) {
                return work.apply(con);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static String url(String route) {
        return "jdbc:h2:mem:" + route + ";DB_CLOSE_DELAY=-1";
    }

    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof java.util.Date && !(p instanceof java.sql.Date) ? new Timestamp(((java.util.Date) p).getTime()) : p);
        }
    }

    private static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }

    private static Object value(ResultSet rs, int i, DataType type) throws SQLException {
        Object v;
        if (type == DataType.LongType) {
            v = rs.getLong(i);
        } else if (type == DataType.IntegerType) {
            v = rs.getInt(i);
        } else if (type == DataType.BigDecimalType) {
            v = rs.getBigDecimal(i);
        } else if (type == DataType.TimestampType) {
            v = rs.getTimestamp(i);
        } else {
            v = rs.getString(i);
        }
        return rs.wasNull() ? null : v;
    }
}
