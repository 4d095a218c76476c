/*
 * Reconciles cash journals with the general ledger for one organization and period. Bank and cash
 * accounts linked to a GL account are grouped by GL account and currency, and their journal
 * balances up to period end are summed. Each sum is compared with the GL period-end balance, and
 * each mismatch becomes one localized message. isCheckWithGl reads the parameter that gates this.
 * checkWithGL raises all mismatches as one KDBizException, while getCheckWithGL returns them as a
 * list with bank accounts before cash accounts.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.util.StringUtils;

/**
 * 出纳与总账对账：日记账期末余额与总账科目余额（gl_balance.endfor）比较
 */
public class GLBusinessHelper {
    /**
     * 组织的出纳应用参数：结账时是否与总账对账，1或true为是
     */
    public static final String PARAM_CHECK_WITH_GL = "checkwithgl";

    public static boolean isCheckWithGl(Long orgId) {
        // The parameter may be stored as text or as a boolean, hence the string comparison against
        // both forms. null or any other value means no check.
        Object value = SystemParamServiceHelper.getAppParameter("cas", orgId, PARAM_CHECK_WITH_GL);
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    /**
     * 与总账不一致时抛出KDBizException，消息为各不一致项（换行分隔）
     */
    public static void checkWithGL(Long orgId, Long periodId, Boolean flag) {
        // A null flag becomes false before delegating.
        List<String> errorMsg = getCheckWithGL(orgId, periodId, Boolean.TRUE.equals(flag));
        if (!errorMsg.isEmpty()) {
            throw new KDBizException(String.join("\n", errorMsg));
        }
    }

    /**
     * 组织的银行账户（company）与现金账户（org）中设置了总账科目glaccount的，按总账科目、币种比较挂在该科目上的各账户截至期间期末日的
     * 日记账余额合计与该期间总账科目余额，每个不一致的科目币种一条消息（列出其账户）；无不一致返回空列表。flag调用方均传false，不改变检查规则。
     */
    public static List<String> getCheckWithGL(Long orgId, Long periodId, boolean flag) {
        List<String> errorMsg = new ArrayList<>();
        // periodId and orgId must resolve to records; the period's end date bounds the journal
        // sum.
        Date endDate = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period").getDate("enddate");
        String orgName = OrgHelper.getOrgById(orgId).getString("name");
        // Bank accounts are owned via company and shown by bank account number, with their own
        // journal and account reference. Cash accounts use org and number, with theirs.
        check(errorMsg, "bd_accountbanks", "company", "bankaccountnumber", "cas_bankjournal", "accountbank", orgId, periodId, endDate, orgName);
        check(errorMsg, "cas_accountcash", "org", "number", "cas_cashjournal", "accountcash", orgId, periodId, endDate, orgName);
        return errorMsg;
    }

    private static void check(List<String> errorMsg, String accountEntity, String orgField, String numberField, String journal,
                              String accountField, Long orgId, Long periodId, Date endDate, String orgName) {
        // [总账科目id, 币种id] -> 挂在该科目上、含该币种的账户
        Map<List<Object>, List<DynamicObject>> glAccounts = new LinkedHashMap<>();
        // This keeps one currency record per id so the second loop can read its name.
        Map<Object, DynamicObject> currencies = new HashMap<>();
        // Full objects are loaded because both glaccount and the currency entry rows are needed.
        for (DynamicObject account : BusinessDataServiceHelper.load(accountEntity, null, new QFilter[]{new QFilter(orgField, "=", orgId)})) {
            long glAccountId = account.getLong("glaccount");
            // Accounts without a GL account are left out of the comparison entirely.
            if (glAccountId == 0L) {
                continue;
            }
            for (DynamicObject row : account.getDynamicObjectCollection("currency")) {
                DynamicObject currency = row.getDynamicObject("fbasedataid");
                currencies.put(currency.getPkValue(), currency);
                // Arrays.asList gives value-based equals and hashCode, so accounts sharing a GL
                // account and currency land in one list. LinkedHashMap keeps the messages in
                // first-seen order.
                glAccounts.computeIfAbsent(Arrays.asList(glAccountId, currency.getPkValue()), k -> new ArrayList<>()).add(account);
            }
        }
        for (Map.Entry<List<Object>, List<DynamicObject>> entry : glAccounts.entrySet()) {
            DynamicObject currency = currencies.get(entry.getKey().get(1));
            List<Object> accountIds = new ArrayList<>();
            List<String> numbers = new ArrayList<>();
            for (DynamicObject account : entry.getValue()) {
                accountIds.add(account.getPkValue());
                numbers.add(account.getString(numberField));
            }
            BigDecimal journalAmt = BigDecimal.ZERO;
            // One journal query per group covers all its accounts and counts every entry booked on
            // or before endDate, not only those in this period.
            for (DynamicObject j : QueryServiceHelper.query(journal, "debitamount, creditamount", new QFilter[]{new QFilter("org", "=", orgId),
                    new QFilter(accountField, "in", accountIds), new QFilter("currency", "=", currency.getPkValue()),
                    new QFilter("bookdate", "<=", endDate)})) {
                // The balance is debit minus credit. For example, debits of 500 and 200 with a
                // credit of 300 give 400.
                journalAmt = journalAmt.add(j.getBigDecimal("debitamount")).subtract(j.getBigDecimal("creditamount"));
            }
            BigDecimal glAmt = BigDecimal.ZERO;
            // GL rows matching the account, currency and period are summed in case more than one
            // matches; none leaves zero.
            for (DynamicObject b : QueryServiceHelper.query("gl_balance", "endfor", new QFilter[]{new QFilter("org", "=", orgId),
                    new QFilter("period", "=", periodId), new QFilter("account", "=", entry.getKey().get(0)), new QFilter("currency", "=", currency.getPkValue())})) {
                glAmt = glAmt.add(b.getBigDecimal("endfor"));
            }
            // compareTo ignores scale, so 400.00 and 400 agree.
            if (journalAmt.compareTo(glAmt) != 0) {
                // The placeholders take the organization name, the comma-joined account numbers,
                // the currency name and both amounts as plain strings.
                errorMsg.add(StringUtils.formatMessage(ResManager.loadKDString("组织：{0}、账户：{1}、币种：{2}的日记账余额{3}与总账余额{4}不一致。",
                        "GLBusinessHelper_0", "fi-cas-business", new Object[0]), orgName, String.join(",", numbers),
                        currency.getString("name"), journalAmt.toPlainString(), glAmt.toPlainString()));
            }
        }
    }
}
