/*
 * Runs inside the refund-and-renote operation's transaction. For each refund document it loads the
 * related bills and adds each matched entry's refund amount to e_refundamt. It also records one
 * refundrevlist row that links the receipt, the entry and the amount. RefundHelper then recomputes
 * the remaining refundable amounts, and the bills are saved together.
 */
package kd.fi.cas.formplugin.refund;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.RefundHelper;

/**
 * 退款退票界面的“退款退票”操作：本次退款金额回写到关联付款单、工资代发单的分录已退金额，
 * 记录退款收款单（refundrevlist），并重算分录及单头的已退、剩余可退金额
 */
public class RefundRenoteOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject refund : e.getDataEntities()) {
            String entity = refund.getString("relebilltype");
            // Only the first receipt row is read, so revlist must hold at least one row.
            long revId = refund.getDynamicObjectCollection("revlist").get(0).getLong("revid");
            boolean relewithinfo = refund.getBoolean("relewithinfo");
            DynamicObjectCollection relaList = RefundHelper.filterNotZeroRelaList(refund.getDynamicObjectCollection("relebilllist"));
            // A set is used, so a bill linked by several rows is loaded and updated only once.
            Set<Long> billIds = relaList.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
            DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType(entity));
            for (DynamicObject bill : bills) {
                // 工资代发单总是关联明细
                Map<Long, BigDecimal> amtMap = RefundHelper.getRefundEntryAndAmt(bill, relaList,
                        relewithinfo || !"cas_paybill".equals(entity)).getValue();
                DynamicObjectCollection refundRevList = bill.getDynamicObjectCollection("refundrevlist");
                for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                    BigDecimal amt = amtMap.get(entry.getLong("id"));
                    // Entries with no amount in the map keep their refunded amount and get no
                    // receipt row.
                    if (amt != null) {
                        entry.set("e_refundamt", entry.getBigDecimal("e_refundamt").add(amt));
                        DynamicObject refundRev = refundRevList.addNew();
                        refundRev.set("revid", revId);
                        refundRev.set("pentryid", entry.getLong("id"));
                        refundRev.set("refundamt", amt);
                    }
                }
                // Every loaded bill is reported as succeeded, even one with no matched entry.
                operationResult.getSuccessPkIds().add(bill.getPkValue());
            }
            // 分录剩余可退金额及单头金额
            RefundHelper.setSomeRefundAmtFields(bills, entity);
            // The bills are saved after the recompute so the derived amounts are stored together
            // with the new refund amounts.
            SaveServiceHelper.save(bills);
        }
    }
}
