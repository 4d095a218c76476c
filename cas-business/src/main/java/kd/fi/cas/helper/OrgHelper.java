/*
 * Reads organization records from the cache by id and exposes their parent and base currency.
 * getSuperiorBankOrg and getBaseCurrency both start from getOrgById and return null when the
 * organization is not found.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgHelper {
    /**
     * 按id取组织bos_org
     */
    public static DynamicObject getOrgById(Long orgId) {
        return BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
    }

    /**
     * 取组织的上级组织（bos_org.parent）；组织只有这一种上下级关系，viewNumber不区分视图。顶层组织返回null
     */
    public static DynamicObject getSuperiorBankOrg(String viewNumber, Long orgId) {
        DynamicObject org = getOrgById(orgId);
        return org == null ? null : org.getDynamicObject("parent");
    }

    /**
     * 组织的本位币（bos_org.basecurrency），无论是否出纳启用
     */
    public static DynamicObject getBaseCurrency(Long orgId) {
        DynamicObject org = getOrgById(orgId);
        // A missing organization gives null, as does an organization with no base currency set.
        return org == null ? null : org.getDynamicObject("basecurrency");
    }
}
