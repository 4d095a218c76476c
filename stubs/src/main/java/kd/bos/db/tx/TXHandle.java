// Stand-in for the platform's TXHandle: one open transaction; closing it without commit rolls back.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class TXHandle implements AutoCloseable {
    private final Map<DBRoute, Connection> connections = new LinkedHashMap<>();
    private boolean committed;

    Connection connection(DBRoute route) throws SQLException {
        Connection con = connections.get(route);
        if (con == null) {
            con = DB.connect(route);
            con.setAutoCommit(false);
            connections.put(route, con);
        }
        return con;
    }

    public void commit() {
        try {
            for (Connection con : connections.values()) {
                con.commit();
            }
            committed = true;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        TX.CURRENT.remove();
        try {
            for (Connection con : connections.values()) {
                // This handle rolls back on close unless commit() ran first. The platform's
                // TXHandle instead commits on close unless markRollback() was called.
                if (!committed) {
                    con.rollback();
                }
                con.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
