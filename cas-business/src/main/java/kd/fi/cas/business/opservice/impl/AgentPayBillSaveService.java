/*
 * process reads the entry collection once and writes three header fields back onto the same bill,
 * calling BaseDataHelper for the local-currency conversion.
 */
package kd.fi.cas.business.opservice.impl;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.helper.BaseDataHelper;

/**
 * 代发单保存服务：由分录汇总代发金额（payamount）、实付金额（actpayamount，代发成功的分录），按汇率与标价折算本位币金额（localamt）
 */
public class AgentPayBillSaveService {

    public void process(DynamicObject bill) {
        BigDecimal payAmount = BigDecimal.ZERO;
        BigDecimal actPayAmount = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            BigDecimal amount = row.getBigDecimal("e_amount");
            payAmount = payAmount.add(amount);
            // An entry not marked successful adds only to payamount; for example, entries of 100
            // (success) and 40 (failed) give 140 and 100.
            if (row.getBoolean("issuccess")) {
                actPayAmount = actPayAmount.add(amount);
            }
        }
        bill.set("payamount", payAmount);
        bill.set("actpayamount", actPayAmount);
        // localamt is converted from the full payamount, not from actpayamount.
        bill.set("localamt", BaseDataHelper.getLocalAmount(payAmount, bill.getBigDecimal("exchangerate"),
                bill.getString("payquotation")));
    }
}
