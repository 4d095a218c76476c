// Stand-in for the platform's TX: opens a transaction that the DB calls of this thread join.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DBRoute;

public class TX {
    static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle();
        CURRENT.set(handle);
        return handle;
    }

    /** The open transaction's connection to the route on this thread, or null outside a transaction. */
    public static Connection connection(DBRoute route) throws SQLException {
        TXHandle handle = CURRENT.get();
        return handle == null ? null : handle.connection(route);
    }
}
