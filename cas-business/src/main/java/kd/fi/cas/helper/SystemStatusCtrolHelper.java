/*
 * Looks up an organization's cash-management initialization record and, from it, the exchange rate
 * table configured there. BaseDataHelper and PeriodHelper build on these two lookups.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 出纳启用（cas_cashmgtinit）信息
 */
public class SystemStatusCtrolHelper {
    /**
     * 组织的出纳启用记录，未启用返回null
     */
    public static DynamicObject getSystemStatusCtrol(Long orgId) {
        return BusinessDataServiceHelper.loadSingle("cas_cashmgtinit", new QFilter[]{new QFilter("org", "=", orgId)});
    }

    /**
     * 组织出纳启用时设置的汇率表，没有返回null
     */
    public static DynamicObject getExrateTable(Long orgId) {
        DynamicObject cashMgtInit = getSystemStatusCtrol(orgId);
        // An organization with no initialization, or one whose initialization has no table set,
        // yields null.
        return cashMgtInit == null ? null : cashMgtInit.getDynamicObject("exratetable");
    }
}
