/*
 * Navigates accounting periods: it fetches by id, steps to the next or previous period, finds the
 * period containing a date or the last period, and orders periods by year and number. Every
 * navigation query goes through firstPeriod, which restricts results to one period type, sorts
 * them and reloads the first hit as a full record. Organization-based lookups take the period type
 * from the organization's cash-management initialization.
 */
package kd.fi.cas.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang.time.DateUtils;

public class PeriodHelper {
    private static final String PERIOD = "bd_period";
    private static final String PERIOD_FIELDS = "id,periodyear,periodnumber";

    /**
     * 组织的出纳启用信息（cas_cashmgtinit），未启用返回null
     */
    public static DynamicObject getCasInitInfo(Long orgId) {
        return SystemStatusCtrolHelper.getSystemStatusCtrol(orgId);
    }

    public static DynamicObject getPeriodById(Long periodId) {
        return BusinessDataServiceHelper.loadSingle(periodId, PERIOD);
    }

    /**
     * 同一期间类型中按年度、期间号的下一期间，没有返回null
     */
    public static DynamicObject getNextPeriod(Long periodId) {
        DynamicObject period = getPeriodById(periodId);
        // For example, from year Y number 12, the filter keeps year > Y, or year Y with number >
        // 12. Ascending order then picks year Y+1 number 1 if it exists.
        return period == null ? null : firstPeriod(period.getLong("periodtype.id"), yearNumberFilter(period, ">"),
                "periodyear,periodnumber");
    }

    /**
     * 同一期间类型中按年度、期间号的上一期间，没有返回null
     */
    public static DynamicObject getPrevPeriod(Long periodId) {
        DynamicObject period = getPeriodById(periodId);
        // The same filter built with "<" and sorted descending yields the closest earlier period.
        return period == null ? null : firstPeriod(period.getLong("periodtype.id"), yearNumberFilter(period, "<"),
                "periodyear desc,periodnumber desc");
    }

    /**
     * 组织期间类型中包含该日期的期间，没有返回null
     */
    public static DynamicObject getPeriodByDate(Long orgId, Date date) {
        // The end date is compared with the date truncated to midnight, so a time late on the last
        // day still matches. The begin date uses the untruncated date.
        QFilter filter = new QFilter("begindate", "<=", date)
                .and(new QFilter("enddate", ">=", DateUtils.truncate(date, Calendar.DATE)));
        return firstPeriod(getPeriodTypeId(orgId), filter, "periodyear,periodnumber");
    }

    /**
     * 组织期间类型中的最后一个期间
     */
    public static DynamicObject getLastPeriod(Long orgId) {
        return firstPeriod(getPeriodTypeId(orgId), null, "periodyear desc,periodnumber desc");
    }

    /**
     * period1 按年度、期间号早于 period2；任一为空返回false
     */
    public static boolean before(DynamicObject period1, DynamicObject period2) {
        if (period1 == null || period2 == null) {
            return false;
        }
        int year1 = period1.getInt("periodyear");
        int year2 = period2.getInt("periodyear");
        // && binds tighter than ||, so the period number decides only within the same year.
        return year1 < year2 || year1 == year2 && period1.getInt("periodnumber") < period2.getInt("periodnumber");
    }

    public static boolean after(DynamicObject period1, DynamicObject period2) {
        // Like before, this returns false when either period is null.
        return before(period2, period1);
    }

    private static long getPeriodTypeId(Long orgId) {
        DynamicObject casInitInfo = getCasInitInfo(orgId);
        // Returns 0 when the organization has no cash-management initialization.
        return casInitInfo == null ? 0L : casInitInfo.getLong("periodtype.id");
    }

    private static QFilter yearNumberFilter(DynamicObject period, String cp) {
        int year = period.getInt("periodyear");
        return new QFilter("periodyear", cp, year).or(new QFilter("periodyear", "=", year)
                .and(new QFilter("periodnumber", cp, period.getInt("periodnumber"))));
    }

    private static DynamicObject firstPeriod(long periodTypeId, QFilter filter, String orderBy) {
        // getLastPeriod passes null as filter, leaving only the period-type condition to narrow
        // the query.
        QFilter[] filters = new QFilter[]{new QFilter("periodtype", "=", periodTypeId), filter};
        DynamicObjectCollection periods = QueryServiceHelper.query(PERIOD, PERIOD_FIELDS, filters, orderBy);
        // The query only locates the id; getPeriodById then loads the full record so callers can
        // read any field, such as periodtype.id.
        return periods.isEmpty() ? null : getPeriodById(periods.get(0).getLong("id"));
    }
}
