/*
 * Replaces both opening-data calculations of the period handler for reports that begin on a date
 * instead of a period. The opening balance stops before the begin date. The debit and credit
 * booked from the begin period's first day up to that date come back separately, so the period
 * totals still cover the whole period. Both methods reuse the parent's filtering and summing.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.fi.cas.enums.TimeTypeEnum;
import kd.fi.cas.param.JournalParam;

import org.apache.commons.lang.time.DateUtils;

/**
 * 按日期查询日记账的期初数据：期初余额截至开始日期，另取开始日期所在期间首日到开始日期前一天的发生额。
 */
public class JournalRptHandleByDate extends JournalRptHandleByPeriod {

    public JournalRptHandleByDate(JournalParam param) {
        super(param);
    }

    /**
     * beginBalance：开始日期之前的余额；periodBeginDebitAmt / periodBeginCreditAmt：本期首日到开始日期前的借、贷发生额
     */
    @Override
    public Map<String, BigDecimal> getBeginPeriodData() {
        Date beginDate = param.getBeginDate();
        // The period != 0 condition keeps opening rows without a period out of these two amounts;
        // they count only in the balance.
        BigDecimal[] amounts = sumAmounts(new QFilter("period", "!=", 0L),
                new QFilter("bookdate", ">=", param.getBeginPeriod().getDate("begindate")),
                new QFilter("bookdate", "<", beginDate));
        return beginData(getBalanceBefore(beginDate), amounts[0], amounts[1]);
    }

    @Override
    public Map<String, BigDecimal> getBeginPeriodDataByBalanceModel() {
        BigDecimal[] balances = getBalances(TimeTypeEnum.BYDATE.getValue(), param.getBeginPeriod().getDate("begindate"),
                DateUtils.addDays(param.getBeginDate(), -1), 0L);
        // The balance at the begin date is the opening balance plus the span's debit minus its
        // credit, e.g. 1000 + 200 − 50 = 1150.
        return beginData(balances[0].add(balances[1]).subtract(balances[2]), balances[1], balances[2]);
    }
}
