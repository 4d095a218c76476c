/*
 * Produces bank reconciliation adjustment objects for organizations. calc() walks orgList and
 * takes each org's end date from its checkout record in orgDynamic, so both setters must be called
 * first and each org id needs a map entry. calc(orgId, endDate) totals bank journals by bookdate
 * and statements by bizdate up to that date into triples keyed by account and currency. It then
 * builds one cas_balanceadjust for each currency of every bank account the org may use, combining
 * each side's balance with the other side's unchecked amounts. The objects are built in memory and
 * are not saved here.
 */
package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.AccountBankHelper;

/**
 * 余额调节表计算：按各组织结账记录所在期间的期末日，计算组织每个银行账户、每个币种调整后的日记账余额与对账单余额。
 */
public class BalanceCalculateService {
    /**
     * Shared zero triple used as the default for keys with no rows; sum clones it before writing,
     * so it stays all zero.
     */
    private static final BigDecimal[] NONE = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
    /**
     * With these empty defaults, calc() returns an empty list until setOrgList is called.
     */
    private List<Long> orgList = new ArrayList<>();
    private Map<Long, DynamicObject> orgDynamic = new HashMap<>();

    public void setOrgList(List<Long> orgList) {
        this.orgList = orgList;
    }

    /**
     * 组织id -> 该组织的结账记录（cas_finalcheckout），取其期间的期末日
     */
    public void setOrgDynamic(Map<Long, DynamicObject> orgDynamic) {
        this.orgDynamic = orgDynamic;
    }

    /**
     * 每个组织、银行账户（该组织的账户或分配给该组织使用的账户）、币种一行，结构同cas_balanceadjust：
     * 调整后日记账余额 = 日记账余额 + 未勾对对账单借方 - 未勾对对账单贷方；
     * 调整后对账单余额 = 对账单余额 + 未勾对日记账借方 - 未勾对日记账贷方（余额 = 借方 - 贷方，截至期末日）。
     */
    public List<DynamicObject> calc() {
        List<DynamicObject> adjustList = new ArrayList<>();
        for (Long orgId : orgList) {
            // Each org in orgList needs a checkout record whose period has an enddate.
            adjustList.addAll(calc(orgId, orgDynamic.get(orgId).getDynamicObject("period").getDate("enddate")));
        }
        return adjustList;
    }

    /**
     * 一个组织截至某日的各银行账户、币种调整后余额
     */
    public List<DynamicObject> calc(Long orgId, Date endDate) {
        List<DynamicObject> adjustList = new ArrayList<>();
        Map<String, BigDecimal[]> journal = sum("cas_bankjournal", "bookdate", orgId, endDate);
        Map<String, BigDecimal[]> statement = sum("cas_bankstatement", "bizdate", orgId, endDate);
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        for (DynamicObject account : BusinessDataServiceHelper.load("bd_accountbanks", "id, currency",
                new QFilter[]{AccountBankHelper.getOrgAccountFilter(orgId)})) {
            // The account's currency field is a collection of base-data links; each entry's
            // fbasedataid is one currency.
            for (DynamicObject row : account.getDynamicObjectCollection("currency")) {
                DynamicObject currency = row.getDynamicObject("fbasedataid");
                // Built the same way as the keys in sum, account id then currency id, so the
                // lookups match.
                String key = account.getPkValue() + "_" + currency.getPkValue();
                // A currency with no journal or statement rows still gets a row, with zero
                // amounts.
                BigDecimal[] j = journal.getOrDefault(key, NONE);
                BigDecimal[] s = statement.getOrDefault(key, NONE);
                DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("cas_balanceadjust");
                adjust.set("org", org);
                adjust.set("bankaccount", account);
                adjust.set("currency", currency);
                adjust.set("bizdate", endDate);
                // For example, a journal balance of 1000 with unchecked statement debit 200 and
                // credit 50 gives 1150.
                adjust.set("adjustjournalamt", j[0].add(s[1]).subtract(s[2]));
                // Mirror formula: statement balance plus unchecked journal debit minus unchecked
                // journal credit.
                adjust.set("adjuststatementamt", s[0].add(j[1]).subtract(j[2]));
                adjustList.add(adjust);
            }
        }
        return adjustList;
    }

    /**
     * 账户_币种 -> {余额, 未勾对借方, 未勾对贷方}
     */
    private static Map<String, BigDecimal[]> sum(String entity, String dateField, Long orgId, Date endDate) {
        Map<String, BigDecimal[]> sums = new HashMap<>();
        // Only this org's rows dated on or before endDate are read, so later entries never change
        // the result.
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter(dateField, "<=", endDate)};
        for (DynamicObject row : QueryServiceHelper.query(entity, "accountbank, currency, debitamount, creditamount, ischeck", filters)) {
            // Cloning gives each key its own array; writing into NONE itself would carry amounts
            // into every default.
            BigDecimal[] s = sums.computeIfAbsent(row.getLong("accountbank") + "_" + row.getLong("currency"), k -> NONE.clone());
            BigDecimal debit = row.getBigDecimal("debitamount");
            BigDecimal credit = row.getBigDecimal("creditamount");
            // Every row counts toward the balance, whether checked or not.
            s[0] = s[0].add(debit).subtract(credit);
            // Only rows not yet matched add to the unchecked debit and credit.
            if (!row.getBoolean("ischeck")) {
                s[1] = s[1].add(debit);
                s[2] = s[2].add(credit);
            }
        }
        return sums;
    }
}
