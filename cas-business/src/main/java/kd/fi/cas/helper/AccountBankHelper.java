/*
 * Resolves bank and cash accounts to the organizations allowed to use them. It also checks, per
 * organization, whether a set of bank account ids are all open and belong to or are assigned to
 * that organization. getUserAuthorityOrgs falls back from the bank account entity to the cash
 * account entity using the same id. batchCanUseAccountMap builds its query from
 * getOrgAccountFilter, so both apply one ownership rule.
 */
package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountBankHelper {
    /**
     * 按id取银行账户（含账号bankaccountnumber与币种分录currency）
     */
    public static DynamicObject getAccountBankById(Long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "bd_accountbanks");
    }

    /**
     * 账户授权使用的财务组织：银行账户取使用组织（useorgs），未分配时取其开户公司（company）；
     * 非银行账户按现金账户（cas_accountcash）取其组织（org）。账户不存在返回空集合
     */
    public static Set<Long> getUserAuthorityOrgs(Long accountId) {
        Set<Long> orgIds = new HashSet<>();
        // A null here means the id is not a bank account, so the cash account entity is tried with
        // the same id.
        DynamicObject account = getAccountBankById(accountId);
        if (account == null) {
            DynamicObject cashAccount = BusinessDataServiceHelper.loadSingleFromCache(accountId, "cas_accountcash");
            if (cashAccount != null) {
                orgIds.add(cashAccount.getLong("org.id"));
            }
            return orgIds;
        }
        for (DynamicObject useOrg : account.getDynamicObjectCollection("useorgs")) {
            orgIds.add(useOrg.getLong("fbasedataid.id"));
        }
        // The company counts only when no use-organization rows exist, so assigned organizations
        // replace the owner instead of being added to it.
        if (orgIds.isEmpty()) {
            orgIds.add(account.getLong("company.id"));
        }
        return orgIds;
    }

    /**
     * 组织的银行账户：为该组织的账户（company）或分配给该组织使用（useorgs）
     */
    public static QFilter getOrgAccountFilter(Long orgId) {
        return new QFilter("company", "=", orgId).or("useorgs.fbasedataid", "=", orgId);
    }

    /**
     * 按组织批量校验账户：组织下的账户均未销户（acctstatus 非 closed），且为该组织的账户（company）或分配给该组织使用（useorgs）时为true
     */
    public static Map<Long, Boolean> batchCanUseAccountMap(Map<Long, Set<Long>> orgAccountIds) {
        Map<Long, Boolean> result = new HashMap<>(orgAccountIds.size());
        for (Map.Entry<Long, Set<Long>> entry : orgAccountIds.entrySet()) {
            Long orgId = entry.getKey();
            // The id filter and the ownership filter are ANDed, so accounts of other organizations
            // do not come back and then count as missing.
            QFilter filter = new QFilter("id", "in", entry.getValue())
                    .and(getOrgAccountFilter(orgId));
            Set<Long> usable = new HashSet<>();
            // One query runs per organization, reading only id and status.
            for (DynamicObject account : QueryServiceHelper.query("bd_accountbanks", "id,acctstatus", filter.toArray())) {
                if (!"closed".equals(account.getString("acctstatus"))) {
                    usable.add(account.getLong("id"));
                }
            }
            // containsAll turns any missing or closed id into false. For example, with {1,2,3}
            // requested and 2 closed, usable is {1,3} and the result is false.
            result.put(orgId, usable.containsAll(entry.getValue()));
        }
        return result;
    }
}
