package kd.fi.cas.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class RefundHelper {

    /**
     * 设置退款相关金额：分录剩余可退金额 = 金额（付款单为应付金额）- 已退金额；单头累计已退、剩余可退金额及其本位币金额
     */
    public static void setSomeRefundAmtFields(DynamicObject[] bills, String entity) {
        String amtField = "cas_paybill".equals(entity) ? "e_payableamt" : "e_amount";
        for (DynamicObject bill : bills) {
            BigDecimal amtSum = BigDecimal.ZERO;
            BigDecimal refundedSum = BigDecimal.ZERO;
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                BigDecimal amt = row.getBigDecimal(amtField);
                BigDecimal refundAmt = row.getBigDecimal("e_refundamt");
                row.set("e_remainrefundamt", amt.subtract(refundAmt));
                amtSum = amtSum.add(amt);
                refundedSum = refundedSum.add(refundAmt);
            }
            BigDecimal remainSum = amtSum.subtract(refundedSum);
            BigDecimal rate = bill.getBigDecimal("exchangerate");
            String quotation = bill.getString("payquotation");
            bill.set("totalrefundedamt", refundedSum);
            bill.set("totalremainrefundamt", remainSum);
            bill.set("localrefundedamt", BaseDataHelper.getLocalAmount(refundedSum, rate, quotation));
            bill.set("localremainrefundamt", BaseDataHelper.getLocalAmount(remainSum, rate, quotation));
        }
    }
}
