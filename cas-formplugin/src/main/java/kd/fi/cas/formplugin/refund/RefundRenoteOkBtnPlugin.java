/*
 * Handles the OK button of a refund or return-note confirmation form: it validates the related
 * bill rows, then walks the user through a chain of yes/no dialogs before running the operation.
 * click runs checkBeforeOperate and shows the first confirm. Each dialog's callback id tells
 * confirmCallBack which step to resume, so a mismatch in source bill type or settlement type
 * pauses the chain on another confirm instead of failing. invokeOperate picks the operation from
 * the related bill type and the form's "operateKey" parameter. The refundLogExecutor field carries
 * state from beforeDoOperation to afterDoOperation, which log the "refundrenote" result.
 */
package kd.fi.cas.formplugin.refund;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.formplugin.refund.log.RefundLogExecutor;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 退款/退票确认插件
 */
public class RefundRenoteOkBtnPlugin extends AbstractFormPlugin {

    /**
     * Key of the confirm button; click ignores every other control.
     */
    private static final String BTN_OK = "btnok";
    /**
     * Callback id of the first confirm, which starts the full check chain.
     */
    private static final String CONFIRM_REFUND_RENOTE_CALLBACK = "CONFIRM_REFUND_RENOTE_CALLBACK";
    /**
     * Callback id used after differing source bill types are accepted; resumes at the
     * settlement-type check.
     */
    private static final String CONFIRM_DIFFERENT_SOURCE = "CONFIRM_DIFFERENT_SOURCE";
    /**
     * Callback id used after a differing settlement type is accepted; resumes straight at the
     * operation.
     */
    private static final String CONFIRM_DIFFERENT_SETTLETYPE = "CONFIRM_DIFFERENT_SETTLETYPE";
    /**
     * Created in beforeDoOperation and read in afterDoOperation; it stays null until a
     * "refundrenote" operation has started, hence the null check.
     */
    private RefundLogExecutor refundLogExecutor;

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if (RefundRenoteOkBtnPlugin.BTN_OK.equals(source.getKey())) {
            // 1.客户端校验：本次退款金额合计不等于可退款金额、本次退款金额超出对应单据明细可退款金额
            // 2.确认框提示：源单类型、收款单结算方式类别
            if (this.checkBeforeOperate()){
                FormShowParameter showParameter = getView().getFormShowParameter();
                // Taken from the parameters the form was opened with; "renote" selects the
                // return-note prompt, and any other value, null included, selects the refund
                // prompt.
                String operateKey = (String)showParameter.getCustomParam("operateKey");
                String tips;
                if ("renote".equals(operateKey)){
                    tips = ResManager.loadKDString("是否确认退票？",
                            "PaymentBillEdit_23_1", "fi-cas-formplugin");
                } else {
                    tips  = ResManager.loadKDString("是否确认退款？",
                            "PaymentBillEdit_23_2", "fi-cas-formplugin");
                }
                // Nothing runs yet; the operation waits for confirmCallBack with
                // CONFIRM_REFUND_RENOTE_CALLBACK.
                this.getView().showConfirm(tips, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener(RefundRenoteOkBtnPlugin.CONFIRM_REFUND_RENOTE_CALLBACK, this));
            }
        }
    }

    /**
     * Shows a tip and returns false at the first rule broken; true means the rows are non-empty,
     * their amounts add up to the refundable amount, and, for payment and agent payment bills,
     * each row agrees in sign and size with what remains.
     */
    private boolean checkBeforeOperate() {
        String releBillType = (String) this.getModel().getValue("relebilltype");
        // 单据为空
        DynamicObjectCollection reList = this.getModel().getEntryEntity("relebilllist");
        if (CollectionUtils.isEmpty(reList)) {
            String msg = ResManager.loadKDString("请选择关联单据。", "RefundRenoteOkBtnPlugin_1", "fi-cas-formplugin");
            this.getView().showTipNotification(msg);
            return false;
        }

        // 校验金额 本次退款金额合计不等于可退款金额
        BigDecimal refundableamt = (BigDecimal) this.getModel().getValue("refundableamt");
        // The list is known to be non-empty here, so the ZERO fallback is not reached; rows of 30
        // and 70 sum to 100.
        BigDecimal currentAmtSum = reList.stream().map(e -> e.getBigDecimal("currentrefundamt"))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        // compareTo ignores scale, so 100.00 against 100 counts as equal, where equals would
        // reject it.
        if (refundableamt.compareTo(currentAmtSum) != 0) {
            String msg = ResManager.loadKDString("本次退金额合计不等于可退金额，请检查修改。", "RefundRenoteOkBtnPlugin_5", "fi-cas-formplugin");
            this.getView().showTipNotification(msg);
            return false;
        }

        // 校验明细金额方向 && 本次退款金额是否超出对应单据可退金额
        if ("cas_paybill".equals(releBillType) || "cas_agentpaybill".equals(releBillType)) {
            // Keyed by entry id; rows without a linked payment-apply entry get null from the
            // lookup below.
            Map<Long, DynamicObject> payEntryIdAndPayApplyEntryMap = RefundHelper.
                    getPayEntryIdAndPayApplyEntryMap(reList, releBillType);
            // When set, each row is checked against its own detail line's remaining amount;
            // otherwise against the whole bill's total remaining amount.
            boolean releWithInfo = (boolean) this.getModel().getValue("relewithinfo");
            for (DynamicObject rele : reList) {
                BigDecimal curReAmt = rele.getBigDecimal("currentrefundamt");
                BigDecimal remainrefundamt = releWithInfo ? rele.getBigDecimal("remainrefundamt") :
                        rele.getBigDecimal("totalremainrefundamt");

                // 本次退款金额必须与其对应单据或对应明细行剩余可退金额方向一致
                if ((curReAmt.compareTo(BigDecimal.ZERO) > 0 && remainrefundamt.compareTo(BigDecimal.ZERO) < 0) ||
                        (curReAmt.compareTo(BigDecimal.ZERO) < 0 && remainrefundamt.compareTo(BigDecimal.ZERO) > 0)) {
                    String msg = ResManager.loadKDString("本次退金额必须与其对应单据或对应明细行剩余可退金额方向一致，请检查修改。",
                            "RefundRenoteOkBtnPlugin_3", "fi-cas-formplugin");
                    this.getView().showTipNotification(msg);
                    return false;
                }

                // 本次退款金额必须小于等于对应单据或对应明细行剩余可退金额
                if (curReAmt.abs().compareTo(remainrefundamt.abs()) > 0) {
                    String msg = ResManager.loadKDString("本次退金额必须小于等于对应单据或对应明细行剩余可退金额，请检查修改。",
                            "RefundRenoteOkBtnPlugin_4", "fi-cas-formplugin");
                    this.getView().showTipNotification(msg);
                    return false;
                }
                // 判断业务单据关联明细\明细上带的付款申请 剩余可退金额小于表单本次退款金额
                DynamicObject payApplyEntry = payEntryIdAndPayApplyEntryMap.get(rele.getLong("entryid"));
                if(EmptyUtil.isNoEmpty(payApplyEntry)){
                    BigDecimal remainRefundAmount = payApplyEntry.getBigDecimal("entry_remainrfamount");
                    // An empty remaining amount counts as zero, so any non-zero current amount
                    // then fails the size check below: 10 against 0 fails.
                    remainRefundAmount = EmptyUtil.isEmpty(remainRefundAmount) ? BigDecimal.ZERO:remainRefundAmount;
                    // 本次退款金额必须与其对应单据或对应明细行剩余可退金额方向一致
                    if ((curReAmt.compareTo(BigDecimal.ZERO) > 0 && remainRefundAmount.compareTo(BigDecimal.ZERO) < 0) ||
                            (curReAmt.compareTo(BigDecimal.ZERO) < 0 && remainRefundAmount.compareTo(BigDecimal.ZERO) > 0)) {
                        String msg = ResManager.loadKDString("本次退金额必须与其对应单据或对应明细行剩余可退金额方向一致，请检查修改。",
                                "RefundRenoteOkBtnPlugin_3", "fi-cas-formplugin");
                        this.getView().showTipNotification(msg);
                        return false;
                    }
                    // Same size rule as above, applied to the linked payment-apply entry and
                    // reported with its own message.
                    if(curReAmt.abs().compareTo(remainRefundAmount.abs()) > 0){
                        String msg = ResManager.loadKDString("“业务单据关联的付款申请·付款明细“剩余可退金额”小于本次退款金额”。",
                                "RefundRenoteOkBtnPlugin_8", "fi-cas-formplugin");
                        this.getView().showTipNotification(msg);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 确认框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent closedEvent) {
        // No, or closing the box, ends the chain without running anything.
        if (!MessageBoxResult.Yes.equals(closedEvent.getResult())) {
            return;
        }
        // The callback is a separate event, so the parameter and model values are read again here.
        FormShowParameter showParameter = getView().getFormShowParameter();
        String operateKey = (String)showParameter.getCustomParam("operateKey");
        DynamicObjectCollection reList = this.getModel().getEntryEntity("relebilllist");
        String releBillType = (String) this.getModel().getValue("relebilltype");
        if (CONFIRM_REFUND_RENOTE_CALLBACK.equals(closedEvent.getCallBackId())) {
            // 3、源单类型
            if ("cas_paybill".equals(releBillType) || "cas_agentpaybill".equals(releBillType)) {
                // A false result means a CONFIRM_DIFFERENT_SOURCE dialog is now open, and Yes
                // there resumes at the settlement-type check.
                if (!this.checkSameSourceBillType(reList, releBillType)) {
                    return;
                }

                // 4、结算方式类别
                if (!this.checkSameSettlementType(reList, releBillType)) {
                    return;
                }
            }
            // 处理退款退票
            invokeOperate(operateKey);
        } else if (CONFIRM_DIFFERENT_SOURCE.equals(closedEvent.getCallBackId())) {
            // 3、结算方式类别
            if (!this.checkSameSettlementType(reList, releBillType)) {
                // This branch is reached only from the payment-bill path, so it skips the
                // bill-type test; a settlement mismatch still raises one more confirm.
                return;
            }
            // 处理退款退票
            invokeOperate(operateKey);
        } else if (CONFIRM_DIFFERENT_SETTLETYPE.equals(closedEvent.getCallBackId())) {
            // The user has accepted the settlement-type mismatch, so the operation runs with no
            // further checks.
            invokeOperate(operateKey);
        }
    }

    /**
     * Compares the settlement-type category of the settletype value at index 0 with each row's
     * category, stopping at the first difference with a confirm and returning false.
     */
    private boolean checkSameSettlementType(DynamicObjectCollection reList, String releBillType) {
        DynamicObject settletype = (DynamicObject) this.getModel()
                .getValue("settletype", 0);
        for (DynamicObject rele : reList) {
            String receivingSettleType = settletype.getString("settlementtype");
            String releSettleType = rele.getString("relesettletype.settlementtype");
            // StringUtils.equals treats two nulls as equal, so rows with no category pass when the
            // receiving side has none either.
            if (!StringUtils.equals(receivingSettleType, releSettleType)) {
                String tips = ResManager.loadKDString("收款单结算方式类别=[%1$s]，关联的%2$s结算方式类别=[%3$s]，二者不一致，请确认是否继续？",
                        "RefundRenoteOkBtnPlugin_7", "fi-cas-formplugin");
                MainEntityType settlementType = EntityMetadataCache.getDataEntityType("bd_settlementtype");
                ComboProp settlementTypeProp = (ComboProp) settlementType.getProperty("settlementtype");
                ComboProp releBillEntityType = (ComboProp) this.getModel().getProperty("relebilltype");
                // The message arguments are the display names of the receiving category, the
                // related bill type and the related category, resolved through their combo
                // properties.
                this.getView().showConfirm(
                        String.format(tips, settlementTypeProp.getItemByName(receivingSettleType), releBillEntityType.getItemByName(releBillType), settlementTypeProp.getItemByName(releSettleType)),
                        MessageBoxOptions.YesNo,
                        ConfirmTypes.Default,
                        new ConfirmCallBackListener(CONFIRM_DIFFERENT_SETTLETYPE, this));
                return false;
            }
        }
        return true;
    }

    /**
     * Loads the related bills by their row ids and groups them by sourcebilltype; more than one
     * group shows a confirm that lists every bill and returns false.
     */
    private boolean checkSameSourceBillType(DynamicObjectCollection reList, String releBillType) {
        Object[] ids = reList.stream().map(r -> r.getLong("id")).toArray();
        DynamicObject[] bills = BusinessDataServiceHelper.load(releBillType,
                "billno,sourcebilltype",
                new QFilter("id", "in", ids).toArray());
        // 源单类型分组
        Map<String, List<DynamicObject>> sourceTypeMap = Arrays.stream(bills)
                .collect(Collectors.groupingBy(b -> b.getString("sourcebilltype"), LinkedHashMap::new,
                        Collectors.toList()));
        // One group passes, and so does none, which happens when no bills are loaded.
        if (sourceTypeMap.size() > 1) {
            // 有多个源单类型
            String msg = ResManager.loadKDString("[%1$s][%2$s]的源单类型是[%3$s];", "RefundRenoteOkBtnPlugin_9", "fi-cas-formplugin");
            ComboProp releBillEntityType = (ComboProp) this.getModel().getProperty("relebilltype");
            ComboProp sourceBillTypeComb = (ComboProp) EntityMetadataCache.getDataEntityType(releBillType)
                    .getProperty("sourcebilltype");
            StringBuilder msgBuilder = new StringBuilder();
            for (Map.Entry<String,List<DynamicObject>> e : sourceTypeMap.entrySet()){
                String sourceBillName = sourceBillTypeComb.getItemByName(e.getKey());
                // When the combo has no display name for a source type, its raw value is shown
                // instead.
                sourceBillName = StringUtils.defaultIfEmpty(sourceBillName, e.getKey());
                List<DynamicObject> billList = e.getValue();
                for(DynamicObject bill : billList){
                    String subMsg = String.format(msg, releBillEntityType.getItemByName(releBillType),
                            bill.getString("billno"),
                            sourceBillName);
                    // Adds one line per bill, each naming the bill type, bill number and source
                    // type.
                    msgBuilder.append(subMsg).append("\r\n");
                }
            }
            String tips = ResManager.loadKDString("%s来源不同的多笔支付单据现在要关联一笔收款做退款退票处理，请仔细确认以上单据是否均为实际要操作退款退票的单据？",
                    "RefundRenoteOkBtnPlugin_6", "fi-cas-formplugin");
            // The built list fills the single %s placeholder at the start of the prompt.
            this.getView().showConfirm(String.format(tips, msgBuilder),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener(CONFIRM_DIFFERENT_SOURCE, this));
            return false;
        }
        return true;
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only "refundrenote" gets a log executor; the ifm operations invoked below are not logged
        // here.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if ("refundrenote".equals(operate.getOperateKey())) {
            IDataModel dataModel = getModel();
            FormShowParameter showParameter = getView().getFormShowParameter();
            String operateKey = (String)showParameter.getCustomParam("operateKey");
            // Created before the operation runs, from the current model and the form's operateKey.
            refundLogExecutor = new RefundLogExecutor(dataModel, operateKey);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        AbstractOperate op = (AbstractOperate) arg.getSource();
        if ("refundrenote".equals(op.getOperateKey())) {
            OperationResult opResult = arg.getOperationResult();

            // Null when this form never started a "refundrenote" operation, so the log is skipped.
            if(refundLogExecutor != null){
                refundLogExecutor.saveLog(opResult);
            }
        }
    }

    /**
     * Passes operateKey to the operation as an option variable; a related bill type matching
     * neither branch invokes nothing.
     */
    private void invokeOperate(String operateKey) {
        String releBillType = (String) this.getModel().getValue("relebilltype");

        // 5、退款、退票操作
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("operateKey", operateKey);
        if ("cas_paybill".equals(releBillType) || "cas_agentpaybill".equals(releBillType)) {
            // 付款单、代理结算申请付款单操作“退款退票”
            this.getView().invokeOperation("refundrenote", operateOption);
        } else if ("ifm_transhandlebill".equals(releBillType)) {
            // 资金交易申请单根据不同的参数，执行不同的操作
            String operation = "refund".equals(operateKey) ? "ifm_refund" : "ifm_renote";
            // "refund" maps to ifm_refund, and any other key, null included, maps to ifm_renote.
            this.getView().invokeOperation(operation, operateOption);
        }
    }
}
