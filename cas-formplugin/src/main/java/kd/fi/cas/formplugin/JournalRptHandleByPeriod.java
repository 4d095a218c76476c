/*
 * Computes the opening figures of one journal report node straight from journal rows: the balance
 * before the begin period, the earlier debit and credit of the same year, and the year-begin
 * balance. Every query goes through sumAmounts, which adds the node's org, account and currency
 * conditions to the given ones. Balances are always debit minus credit. The balance-model method
 * gets the same begin figures from ReportBalanceService instead. The shared param must hold the
 * org, entity, account field and periods before any call.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.service.balance.BalanceQueryType;
import kd.fi.cas.business.balancemodel.service.report.ReportBalanceService;
import kd.fi.cas.enums.CategoryEnum;
import kd.fi.cas.enums.TimeTypeEnum;
import kd.fi.cas.param.JournalParam;

/**
 * 按期间查询日记账的期初数据：参数中的组织、账户、币别（为0不过滤）的日记账，借减贷即余额；
 * 没有期间的日记账为期初行，只计入余额。
 */
public class JournalRptHandleByPeriod {

    protected final JournalParam param;

    public JournalRptHandleByPeriod(JournalParam param) {
        this.param = param;
    }

    /**
     * beginBalance：开始期间首日之前的余额
     */
    public Map<String, BigDecimal> getBeginPeriodData() {
        // Debit and credit stay null because the report starts on the period's first day, so no
        // part of the period lies before it.
        return beginData(getBalanceBefore(param.getBeginPeriod().getDate("begindate")), null, null);
    }

    /**
     * 与 getBeginPeriodData 相同的数据，经余额模型 ReportBalanceService 取得
     */
    public Map<String, BigDecimal> getBeginPeriodDataByBalanceModel() {
        // The one period id is passed as both the from and the to period, and the date bounds are
        // passed as null.
        BigDecimal[] balances = getBalances(TimeTypeEnum.BYPERIOD.getValue(), null, null, param.getBeginPeriod().getLong("id"));
        return beginData(balances[0], null, null);
    }

    /**
     * yearBeginDebitAmt / yearBeginCreditAmt：开始期间所在年度中早于开始期间的各期（启用期间之前没有期间）的借、贷发生额
     */
    public Map<String, BigDecimal> getBeginYearData() {
        DynamicObject beginPeriod = param.getBeginPeriod();
        // This sums rows in the same year with a smaller period number, so for period 3 it sums
        // periods 1 and 2.
        BigDecimal[] amounts = sumAmounts(new QFilter("period.periodyear", "=", beginPeriod.getInt("periodyear")),
                new QFilter("period.periodnumber", "<", beginPeriod.getInt("periodnumber")));
        Map<String, BigDecimal> data = new HashMap<>(4);
        data.put("yearBeginDebitAmt", amounts[0]);
        data.put("yearBeginCreditAmt", amounts[1]);
        return data;
    }

    /**
     * 年初余额：启用期间首日之前（期初行）的余额
     */
    public BigDecimal getYearBeginBalance() {
        // Depends only on the start period, not on the period the report begins in.
        return getBalanceBefore(param.getStartPeriod().getDate("begindate"));
    }

    /**
     * Callers read these three keys back; debit and credit are null when no part of a period
     * precedes the begin point.
     */
    protected Map<String, BigDecimal> beginData(BigDecimal beginBalance, BigDecimal debitAmt, BigDecimal creditAmt) {
        Map<String, BigDecimal> data = new HashMap<>(4);
        data.put("beginBalance", beginBalance);
        data.put("periodBeginDebitAmt", debitAmt);
        data.put("periodBeginCreditAmt", creditAmt);
        return data;
    }

    /**
     * There is no period condition here, so rows without a period count too; for example, debit
     * 1200 and credit 200 give 1000.
     */
    protected BigDecimal getBalanceBefore(Date date) {
        BigDecimal[] amounts = sumAmounts(new QFilter("bookdate", "<", date));
        return amounts[0].subtract(amounts[1]);
    }

    /**
     * 满足条件的日记账借方、贷方合计
     */
    protected BigDecimal[] sumAmounts(QFilter... filters) {
        // The filters are copied into an ArrayList because Arrays.asList has a fixed size, and the
        // node conditions are appended below.
        List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
        all.add(new QFilter("org", "=", param.getOrgid()));
        // An id of 0 means the node has no account, so the account condition is dropped; currency
        // below follows the same rule.
        if (param.getAcctid() != 0L) {
            all.add(new QFilter(param.getAcctPropertyName(), "=", param.getAcctid()));
        }
        if (param.getCurrencyid() != 0L) {
            all.add(new QFilter("currency", "=", param.getCurrencyid()));
        }
        // Starting at zero makes an empty query give 0 and 0 instead of null.
        BigDecimal[] amounts = {BigDecimal.ZERO, BigDecimal.ZERO};
        for (DynamicObject journal : QueryServiceHelper.query(param.getJournalEntity(), "debitamount,creditamount",
                all.toArray(new QFilter[0]))) {
            amounts[0] = amounts[0].add(journal.getBigDecimal("debitamount"));
            amounts[1] = amounts[1].add(journal.getBigDecimal("creditamount"));
        }
        return amounts;
    }

    /**
     * 余额模型的期初余额、借方、贷方发生额合计
     */
    protected BigDecimal[] getBalances(int timeType, Date dateFrom, Date dateTo, long periodId) {
        // The entity name decides the balance category and whether the account id goes in the cash
        // argument or the bank argument.
        boolean bank = "cas_bankjournal".equals(param.getJournalEntity());
        Set<Long> acctIds = param.getAcctid() == 0L ? null : Collections.singleton(param.getAcctid());
        DataSet balanceSet = ReportBalanceService.getInstance().getBalances(1,
                (bank ? CategoryEnum.BANK : CategoryEnum.CASH).getValue(), timeType,
                BalanceQueryType.BEGINDATE_ENDOCCUR.getValue(), dateFrom, dateTo, periodId, periodId,
                bank ? null : acctIds, bank ? acctIds : null,
                param.getCurrencyid() == 0L ? null : Collections.singleton(param.getCurrencyid()),
                Collections.singleton(param.getOrgid()));
        BigDecimal[] balances = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        // Rows for every matching org, account and currency are added into one total each.
        for (Row row : balanceSet) {
            balances[0] = balances[0].add(row.getBigDecimal("fbalance"));
            balances[1] = balances[1].add(row.getBigDecimal("fdebitamount"));
            balances[2] = balances[2].add(row.getBigDecimal("fcreditamount"));
        }
        balanceSet.close();
        return balances;
    }
}
