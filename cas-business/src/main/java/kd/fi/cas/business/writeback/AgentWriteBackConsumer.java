/*
 * accept branches on op. SUBMITVALIDATE only checks the source bill and returns a message when the
 * check fails. SAVE adds the bill's entry total to the source paidamount, and any other op
 * subtracts it. A null return means success or nothing to do.
 */
package kd.fi.cas.business.writeback;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * 代发单回写源单：保存时累加源单已代发金额（paidamount），删除时扣回，提交校验时检查源单可代发余额
 * （amount - paidamount）不小于代发金额。无源单的代发单不处理。
 */
public class AgentWriteBackConsumer implements IWriteBackConsumer {

    @Override
    public String accept(String sourceType, DynamicObject bill, WriteBackOperateEnum op) {
        long sourceId = bill.getLong("sourcebillid");
        // A bill with no source type or with a source id of 0 is skipped for every op.
        if (StringUtils.isEmpty(sourceType) || sourceId == 0L) {
            return null;
        }
        DynamicObject source = BusinessDataServiceHelper.loadSingle(sourceId, sourceType);
        // 代发金额由分录汇总：提交校验在保存服务重算payamount之前执行
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            amount = amount.add(row.getBigDecimal("e_amount"));
        }
        if (op == WriteBackOperateEnum.SUBMITVALIDATE) {
            if (source == null) {
                return ResManager.loadKDString("源单不存在或已删除。", "AgentWriteBackConsumer_0", "fi-cas-business");
            }
            // For example, a source amount of 1000 with paidamount 700 leaves 300; a bill
            // totalling 350 fails, while exactly 300 passes because only a smaller remainder is
            // rejected.
            BigDecimal remain = source.getBigDecimal("amount").subtract(source.getBigDecimal("paidamount"));
            if (remain.compareTo(amount) < 0) {
                return String.format(ResManager.loadKDString("源单%1$s可代发金额%2$s小于代发金额%3$s。", "AgentWriteBackConsumer_1",
                        "fi-cas-business"), source.getString("billno"), remain.toPlainString(), amount.toPlainString());
            }
            return null;
        }
        // On SAVE or DELETE a missing source is skipped and nothing is written.
        if (source != null) {
            BigDecimal paid = source.getBigDecimal("paidamount");
            source.set("paidamount", op == WriteBackOperateEnum.SAVE ? paid.add(amount) : paid.subtract(amount));
            SaveServiceHelper.update(new DynamicObject[]{source});
        }
        return null;
    }
}
