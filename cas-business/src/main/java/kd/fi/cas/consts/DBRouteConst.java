/*
 * Exposes one shared DBRoute constant for the route key cas.
 */
package kd.fi.cas.consts;

import kd.bos.db.DBRoute;

/**
 * 出纳应用的数据库路由
 */
public class DBRouteConst {
    public static final DBRoute cas = DBRoute.of("cas");
}
