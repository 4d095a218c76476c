/*
 * Keeps refund amounts for bills. It computes remaining refundable amounts on entries and the bill
 * header, drops association rows whose current refund is zero, and allocates a bill's refund over
 * its entries. It also loads bills refunded by a receipt and maps bill entries back to their
 * source payment-apply entries. getRefundEntryAndAmt reads the e_remainrefundamt that
 * setSomeRefundAmtFields writes, so its figures reflect the latest run of the latter.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.Pair;

public class RefundHelper {

    /**
     * 设置退款相关金额：分录剩余可退金额 = 金额（付款单为应付金额）- 已退金额；单头累计已退、剩余可退金额及其本位币金额
     */
    public static void setSomeRefundAmtFields(DynamicObject[] bills, String entity) {
        // Payment bills base refunds on e_payableamt; any other entity uses e_amount.
        String amtField = "cas_paybill".equals(entity) ? "e_payableamt" : "e_amount";
        for (DynamicObject bill : bills) {
            BigDecimal amtSum = BigDecimal.ZERO;
            BigDecimal refundedSum = BigDecimal.ZERO;
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                BigDecimal amt = row.getBigDecimal(amtField);
                BigDecimal refundAmt = row.getBigDecimal("e_refundamt");
                // For example, an amount of 100 with 30 already refunded leaves 70 on the row.
                row.set("e_remainrefundamt", amt.subtract(refundAmt));
                amtSum = amtSum.add(amt);
                refundedSum = refundedSum.add(refundAmt);
            }
            // The header remainder equals the sum of the row remainders.
            BigDecimal remainSum = amtSum.subtract(refundedSum);
            BigDecimal rate = bill.getBigDecimal("exchangerate");
            String quotation = bill.getString("payquotation");
            bill.set("totalrefundedamt", refundedSum);
            bill.set("totalremainrefundamt", remainSum);
            // Local amounts go through BaseDataHelper.getLocalAmount with the bill's rate and
            // payquotation, so a missing or zero rate acts as 1.
            bill.set("localrefundedamt", BaseDataHelper.getLocalAmount(refundedSum, rate, quotation));
            bill.set("localremainrefundamt", BaseDataHelper.getLocalAmount(remainSum, rate, quotation));
        }
    }

    /**
     * 过滤本次退款金额（currentrefundamt）为0的关联单据行
     */
    public static DynamicObjectCollection filterNotZeroRelaList(DynamicObjectCollection relaList) {
        // The result has the same item type and parent as the input, and only rows with a nonzero
        // refund are added.
        DynamicObjectCollection result = new DynamicObjectCollection(relaList.getDynamicObjectType(), relaList.getParent());
        for (DynamicObject rela : relaList) {
            if (rela.getBigDecimal("currentrefundamt").signum() != 0) {
                result.add(rela);
            }
        }
        return result;
    }

    /**
     * 付款单本次要退款的分录及各分录退款金额：关联明细时按行的entryid取，
     * 否则将该单的本次退款金额按分录顺序依次分摊到同方向的分录剩余可退金额上
     */
    public static Pair<List<DynamicObject>, Map<Long, BigDecimal>> getRefundEntryAndAmt(DynamicObject payBill,
            DynamicObjectCollection relaList, boolean relewithinfo) {
        long billId = payBill.getLong("id");
        Map<Long, BigDecimal> amtMap = new HashMap<>();
        BigDecimal billAmt = BigDecimal.ZERO;
        for (DynamicObject rela : relaList) {
            // Association rows can cover several bills, so only those whose id matches this bill
            // count.
            if (rela.getLong("id") != billId) {
                continue;
            }
            BigDecimal amt = rela.getBigDecimal("currentrefundamt");
            if (relewithinfo) {
                // With detail linkage, rows for the same entry are summed under its entry id.
                amtMap.merge(rela.getLong("entryid"), amt, BigDecimal::add);
            } else {
                billAmt = billAmt.add(amt);
            }
        }
        List<DynamicObject> entryList = new ArrayList<>();
        for (DynamicObject entry : payBill.getDynamicObjectCollection("entry")) {
            long entryId = entry.getLong("id");
            BigDecimal remain = entry.getBigDecimal("e_remainrefundamt");
            // Allocation only touches entries whose remaining amount has the same sign as what is
            // still unallocated. Zero and opposite-sign remainders are skipped, and once billAmt
            // reaches zero nothing more is assigned.
            if (!relewithinfo && billAmt.signum() != 0 && remain.signum() == billAmt.signum()) {
                // For example, 150 over remainders of 100 and 80 gives 100, then 50. For
                // negatives, max takes the smaller magnitude, so -150 over -100 gives -100.
                BigDecimal amt = billAmt.signum() > 0 ? billAmt.min(remain) : billAmt.max(remain);
                amtMap.put(entryId, amt);
                billAmt = billAmt.subtract(amt);
            }
            // Only entries that received an amount are returned. Under detail linkage, ids with no
            // matching entry stay in the map but add no entry.
            if (amtMap.containsKey(entryId)) {
                entryList.add(entry);
            }
        }
        // Any amount beyond the total matching remainder stays unallocated and does not appear in
        // the map.
        return Pair.of(entryList, amtMap);
    }

    /**
     * 查询被该收款单退款退票过的业务单据（退款记录refundrevlist中有该收款单）
     */
    public static DynamicObject[] queryHadRefundBills(Long revId, String entity) {
        // Only the listed header, refund record and entry fields are loaded for bills whose refund
        // records include the receipt.
        return BusinessDataServiceHelper.load(entity,
                "id,org.id,billno,refundrevlist.revid,refundrevlist.pentryid,refundrevlist.refundamt,entry.id,entry.seq,entry.e_refundamt",
                new QFilter("refundrevlist.revid", "=", revId).toArray());
    }

    /**
     * 关联单据行的业务单据分录id -> 其来源付款申请分录（含剩余可退金额entry_remainrfamount）
     */
    public static Map<Long, DynamicObject> getPayEntryIdAndPayApplyEntryMap(DynamicObjectCollection relaList, String entity) {
        Map<Long, DynamicObject> result = new HashMap<>();
        // Rows whose entry id is 0 are dropped, and if none remain the method returns an empty map
        // without querying.
        Set<Long> entryIds = relaList.stream().map(r -> r.getLong("entryid")).filter(id -> id != 0L).collect(Collectors.toSet());
        if (entryIds.isEmpty()) {
            return result;
        }
        // Only entries on bills whose source bill type is ap_payapply are traced.
        QFilter filter = new QFilter("entry.id", "in", entryIds).and("sourcebilltype", "=", "ap_payapply");
        Map<Long, Long> sourceEntryIds = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "entry.id entryid,entry.e_sourcebillentryid srcentryid", filter.toArray())) {
            sourceEntryIds.put(row.getLong("entryid"), row.getLong("srcentryid"));
        }
        if (sourceEntryIds.isEmpty()) {
            return result;
        }
        Map<Long, DynamicObject> applyEntries = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("ap_payapply", "entry.id id,entry.entry_remainrfamount entry_remainrfamount",
                new QFilter("entry.id", "in", sourceEntryIds.values()).toArray())) {
            applyEntries.put(row.getLong("id"), row);
        }
        // Entries whose source apply entry was not found are left out of the result.
        sourceEntryIds.forEach((entryId, applyEntryId) -> {
            if (applyEntries.containsKey(applyEntryId)) {
                result.put(entryId, applyEntries.get(applyEntryId));
            }
        });
        return result;
    }
}
