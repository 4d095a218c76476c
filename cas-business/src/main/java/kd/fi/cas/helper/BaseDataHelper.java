/*
 * Performs base-data calculations for cash management. It looks up an exchange rate from the
 * organization's configured rate table, classifies settlement types by their category code, and
 * converts an amount to local currency by rate and quotation mode. getExchangeRate takes the table
 * from SystemStatusCtrolHelper and asks ExchangeRateService whether expiry dates apply.
 * RefundHelper uses getLocalAmount for its local amounts.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.ExchangeRateService;

public class BaseDataHelper {
    /**
     * 原币兑目标币的汇率：组织出纳启用所设汇率表（cas_cashmgtinit.exratetable）中生效日期不晚于date的最新一条，
     * 直接汇率取excval，反向汇率取indirectexrate。同一币别为1，没有汇率返回null；date为空取当前日期
     */
    public static BigDecimal getExchangeRate(Long sourceCurrencyId, Long targetCurrencyId, Long orgId, Date date) {
        // sourceCurrencyId must not be null. The equal-currency shortcut also skips every query.
        if (sourceCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }
        DynamicObject table = SystemStatusCtrolHelper.getExrateTable(orgId);
        if (table == null) {
            return null;
        }
        Date rateDate = date == null ? new Date() : date;
        Long tableId = (Long) table.getPkValue();
        QFilter filter = new QFilter("exctable", "=", tableId).and("enable", "=", "1").and("effectdate", "<=", rateDate);
        // Expiry is filtered only when the table enables it; otherwise a rate stays valid from its
        // effective date onward.
        if (ExchangeRateService.isEnableExchangeRateExpiryDate(tableId)) {
            filter.and("expirydate", ">=", rateDate);
        }
        // A row matches in either direction of the currency pair, so a rate stored as target to
        // source can still be used.
        filter.and(new QFilter("orgcur", "=", sourceCurrencyId).and("cur", "=", targetCurrencyId)
                .or(new QFilter("orgcur", "=", targetCurrencyId).and("cur", "=", sourceCurrencyId)));
        // Sorting by effectdate descending makes the first row the latest rate whose effective
        // date is not after rateDate.
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate_tree", "orgcur,excval,indirectexrate,effectdate",
                filter.toArray(), "effectdate desc");
        if (rates.isEmpty()) {
            return null;
        }
        DynamicObject rate = rates.get(0);
        return rate.getLong("orgcur") == sourceCurrencyId ? rate.getBigDecimal("excval") : rate.getBigDecimal("indirectexrate");
    }

    /**
     * 结算方式类别（bd_settlementtype.settlementtype）：现金
     */
    public static final String SETTLEMENTTYPE_CASH = "0";

    /**
     * 结算方式类别：数字人民币
     */
    public static final String SETTLEMENTTYPE_DCEP = "3";

    /**
     * 是否现金结算方式
     */
    public static boolean isSettleTypeCash(DynamicObject settleType) {
        // A null settlement type counts as not cash instead of raising an error.
        return settleType != null && SETTLEMENTTYPE_CASH.equals(settleType.getString("settlementtype"));
    }

    /**
     * 是否数字人民币结算方式
     */
    public static boolean isSettleTypeDcep(DynamicObject settleType) {
        // A null settlement type counts as not DCEP, the same way as the cash check.
        return settleType != null && SETTLEMENTTYPE_DCEP.equals(settleType.getString("settlementtype"));
    }

    /**
     * 按汇率与标价方式折算本位币金额：标价 "0" 为 金额×汇率，否则 金额÷汇率（10位小数截断）；汇率为空或0按1
     */
    public static BigDecimal getLocalAmount(BigDecimal amount, BigDecimal exchangeRate, String quotation) {
        // Treating zero as 1 avoids an ArithmeticException in divide. With null or zero, multiply
        // mode returns the amount unchanged and divide mode returns it scaled to 10 places.
        if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            exchangeRate = BigDecimal.ONE;
        }
        // For example, 100 at rate 7 with quotation "0" gives 700; with any other quotation it
        // gives 14.2857142857, because RoundingMode.DOWN drops the further digits.
        return "0".equals(quotation) ? amount.multiply(exchangeRate) : amount.divide(exchangeRate, 10, RoundingMode.DOWN);
    }
}
