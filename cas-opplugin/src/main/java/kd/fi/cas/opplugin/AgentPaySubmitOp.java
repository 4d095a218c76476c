/*
 * Runs the submit operation for agent-pay bills, filling derived fields in memory before the
 * transaction commits and starting write-back to source bills afterwards. onPreparePropertys loads
 * the fields that later steps read, so those steps can rely on them. Inside the transaction, each
 * bill gets system fields, domestic-payment amounts, fee defaults and unmatched amounts for the
 * bill and its entry rows. After the transaction, bills with a fr_glreim_paybill source get a
 * per-bill realtime write-back task and all others go to one batch write-back. Bills without a
 * repay source first have blank original-entry ids filled in on their rows.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.opservice.factory.AgentPayBillFactory;
import kd.fi.cas.business.opservice.helper.AgentPayServiceHelper;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.FeePayerEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.AgentBillVirtualValidator;
import kd.fi.cas.validator.AgentCrossSubmitValidator;
import kd.fi.cas.validator.AgentPayBillSaveOrSubmitValidator;
import kd.fi.cas.validator.AgentPayBillSubmitValidator;
import kd.fi.cas.validator.AgentPayBillWriteValidator;
import kd.fi.cas.validator.AgentPayDiffEmptyValidator;
import kd.fi.cas.validator.OrgFinishinitValidator;
import kd.fi.cas.validator.PaymentDynamicValidator;
import kd.fi.cas.validator.agent.AgentAccountCashValidator;
import kd.fi.cas.validator.agent.AgentDcepSubmitValidator;
import kd.fi.cas.validator.common.TxLockValidator;
import kd.fi.cas.validator.paymentbill.AgentWriteFrGlPayValidator;

public class AgentPaySubmitOp extends AbstractOperationServicePlugIn {

    /**
     * Adds every field that later handlers in this plugin read or write, including the entry
     * refund and original-entry fields and the bill's refund totals.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("payee");
        fieldKeys.add("payeracctbank");
        fieldKeys.add("settletype");
        fieldKeys.add("delegorg");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("paymentchannel");
        fieldKeys.add("businesstype");
        fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_agentpaybill", "entry"));
        fieldKeys.addAll(AgentPayServiceHelper.getSelector());
        fieldKeys.add("entry.e_encryptamount");
        fieldKeys.add("entry.e_refundamt");
        fieldKeys.add("entry.e_remainrefundamt");
        fieldKeys.add("entry.e_originalagententryid");
        fieldKeys.add("totalrefundedamt");
        fieldKeys.add("totalremainrefundamt");
        fieldKeys.add("localrefundedamt");
        fieldKeys.add("localremainrefundamt");
        fieldKeys.add("payquotation");
        fieldKeys.add("exchangerate");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Refund amount fields are set here, before the transaction starts, so the transactional
        // steps below see them already filled.
        RefundHelper.setSomeRefundAmtFields(e.getDataEntities(), "cas_agentpaybill");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] agentPayBillDts = e.getDataEntities();
        for (DynamicObject info : agentPayBillDts) {
            // 设置体系化功能字段
            AgentPayBillFactory.getSaveService().process(info);
            // 不需要跨币种的取本币
            if (!info.getBoolean("isdiffcur")) {
                // A single-currency bill copies its currency, rate, pay amount and local amount
                // into the dp fields and sets loss to zero.
                DynamicObjectHelper.setValueId(info, "dpcurrency", info.get("currency"));
                info.set("dpexchangerate", info.get("exchangerate"));
                info.set("dpamt", info.get("payamount"));
                info.set("dplocalamt", info.get("localamt"));
                info.set("lossamt", BigDecimal.ZERO);
            }
            //手续费承担方不为收款方，手续费扣款方和币别都为空，则置位付款方信息
            if(!FeePayerEnum.REC.getValue().equals(info.getString("feepayer"))){
                // These two calls only fill empty fields, so a fee account or fee currency the
                // user entered is kept.
                DynamicObjectHelper.setValueIfAbsent(info, "feeactbank", info.get("payeracctbank"));
                DynamicObjectHelper.setValueIdIfAbsent(info, "feecurrency", info.get("currency"));
            }
            // This runs after the fee defaults, so a cash settlement type always ends with no fee
            // account, even one just copied from the payer.
            if(BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype"))){
                info.set("feeactbank", null);
            }
            // 置位未勾对金额
            String billStatus = info.getString("billstatus");
            boolean isDiffCur = info.getBoolean("isdiffcur");
            // This reads dpamt after the copy above, so for a single-currency bill it equals
            // payamount.
            BigDecimal payAmount = info.getBigDecimal("dpamt");
            BigDecimal fee = info.getBigDecimal("fee");
            BigDecimal matchAmount = info.getBigDecimal("matchamount");
            // For example, with dpamt 100, fee 2 and matchamount 30: status D and cross-currency
            // gives 100 + 2 - 30 = 72; status D and single-currency gives actpayamount - 30; any
            // other status gives 100 - 30 = 70.
            if ("D".equalsIgnoreCase(billStatus)) {
                if (isDiffCur) {
                    info.set("unmatchamount", payAmount.add(fee).subtract(matchAmount));
                } else {
                    BigDecimal actPayAmount = info.getBigDecimal("actpayamount");
                    info.set("unmatchamount", actPayAmount.subtract(matchAmount));
                }
            } else {
                info.set("unmatchamount", payAmount.subtract(matchAmount));
            }
            // 明细体系化未勾对金额字段补齐
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                BigDecimal amount = row.getBigDecimal("e_amount");
                // Rows with a zero amount are skipped and keep whatever entryunmatchamount they
                // already had. Every other row gets its full e_amount.
                if (BigDecimal.ZERO.compareTo(amount) != 0) {
                    row.set("entryunmatchamount", amount);
                }
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // All of these validators are registered for the submit operation, covering
        // cross-currency, cross-org, DCEP, cash-account, lock and write-back checks.
        e.addValidator(new AgentPayDiffEmptyValidator());
        e.addValidator(new PaymentDynamicValidator());
        e.addValidator(new AgentCrossSubmitValidator());
        e.addValidator(new AgentPayBillSubmitValidator());
        e.addValidator(new AgentBillVirtualValidator());
        e.getValidators().add(new OrgFinishinitValidator());
        e.getValidators().add(new AgentWriteFrGlPayValidator());
        e.getValidators().add(new TxLockValidator());
        e.addValidator(new AgentPayBillSaveOrSubmitValidator());
        e.addValidator(new AgentPayBillWriteValidator(WriteBackOperateEnum.SUBMITVALIDATE));
        e.addValidator(new AgentDcepSubmitValidator());
        e.addValidator(new AgentAccountCashValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Collects the bills that take the batch write-back. Bills with a fr_glreim_paybill source
        // are written back one by one instead.
        List<DynamicObject> bills = new ArrayList<>(10);
        for (DynamicObject info : e.getDataEntities()) {
            String sourceBillType = info.getString("sourcebilltype");
            // 来源为fr_glreim_paybill的单据实时回写
            if ("fr_glreim_paybill".equals(sourceBillType)) {
                // The write-back uses the SAVE operate type, the same one the batch call below
                // uses.
                WriteBackTaskHelper.addRealtimeTask(info, sourceBillType, WriteBackOperateEnum.SAVE,
                        AgentWriteBackConsumer.class);
            } else {
                bills.add(info);
            }

            // 非还款来源的单据，原始代发分录ID为空时置为当前分录ID
            if (!"repay".equals(sourceBillType)){
                // A row whose original-entry id is empty takes its own id, so later refund or
                // repay logic can trace it back to itself.
                DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
                if(entry != null && entry.size() > 0){
                    for(DynamicObject row : entry){
                        long eOriginalAgentEntryId = row.getLong("e_originalagententryid");
                        if(EmptyUtil.isEmpty(eOriginalAgentEntryId)){
                            row.set("e_originalagententryid", row.get("id"));
                        }
                    }
                }
            }
        }

        // This saves all entities, including the original-entry ids just filled in, before the
        // batch write-back runs.
        SaveServiceHelper.update(e.getDataEntities());
        WriteBackServiceImpl.getInstance().batchWrite(bills, WriteBackOperateEnum.SAVE, AgentWriteBackConsumer.class);
    }
}
