/*
 * Drives a dialog that confirms a refund or a returned note for one receipt bill, whose id arrives
 * as the custom parameter billId. On creation it loads that receipt, copies its header fields and
 * summed line amounts into row 0, sets the title from operateKey, limits the linked-bill type
 * choices and empties the relebilllist grid. The user then opens the cas_refund_rela modal from
 * the relebill button or the addrelebill operation. The ReceiptRefund list that modal returns
 * comes back in closedCallBack, and one of three loaders, chosen by bill type, turns it into
 * relebilllist rows. The relewithinfo switch decides whether payment-bill rows carry entry-level
 * amounts and which amount columns are shown.
 */
package kd.fi.cas.formplugin.refund;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.consts.RefundConstants;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.DynamicListHelper;
import kd.fi.cas.pojo.ReceiptRefund;

import org.apache.commons.lang3.ObjectUtils;

public class RefundRenoteFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(RefundRenoteFormPlugin.class);


    /**
     * 关联单据窗口回调标识
     */
    private static final String SELECT_RELE_BILL_ACTION = "select_rele_bill_action";

    /**
     * 是否关联单据内容属性
     */
    private final static String RELE_WITH_INFO = "relewithinfo";

    /**
     * Only relebill gets a click listener, so click() reacts to no other control.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("relebill");
    }

    /**
     * The order matters: the receipt must be loaded before its data and biz type are read, and
     * initComboItemList may force relebilltype to ifm_transhandlebill before the value is read
     * back to set visibility. Any rows left from earlier are then cleared.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object revId = showParameter.getCustomParam("billId");
        // 加载收款单
        MainEntityType recBillType = EntityMetadataCache.getDataEntityType("cas_recbill");
        // The receipt is loaded with full cas_recbill metadata, so loadRecBillData can walk all of
        // its serializable properties and its entry collection.
        DynamicObject revBill = BusinessDataServiceHelper.loadSingle(revId, recBillType);
        // 设置标题
        setTitle();
        // 加载收款单信息
        loadRecBillData(revBill);
        // 初始化关联单据下拉列表
        initComboItemList(revBill);
        // 设置关联单据信息显示
        setReleWithInfoAndBillsVisable((String) getModel().getValue("relebilltype"));
        // 清空关联单据列表
        clearReleBillList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        // Only the first element of the change set is read, so with several changed rows only the
        // first new value drives the logic.
        ChangeData changeData = e.getChangeSet()[0];
        if(RELE_WITH_INFO.equals(property.getName())) {
            // The new value is cast straight to boolean, so relewithinfo is expected to be a
            // checkbox that never reports null.
            payBillListVisible((boolean) changeData.getNewValue());

            // Column switching and reloading only apply to payment bills; for other types the
            // toggle stays disabled by setReleWithInfoAndBillsVisable anyway.
            if (!"cas_paybill".equals(getModel().getValue("relebilltype"))) {
                return;
            }
            DynamicObjectCollection payBillList = this.getModel().getEntryEntity("relebilllist");
            if (CollectionUtils.isEmpty(payBillList)) {
                return;
            }
            // The rows' own ids are reused to query the bills again, so the same bills come back
            // with entry amounts added or dropped, following the new relewithinfo value.
            Set<Long> payIds = payBillList.stream().map(p -> p.getLong("id")).collect(Collectors.toSet());
            loadPayBillList(payIds);

        } else if ("relebilltype".equals(property.getName())) {
            // A type change resets the toggle and the columns and then empties the grid, because
            // rows of the old type would not match the new columns.
            setReleWithInfoAndBillsVisable((String) changeData.getNewValue());
            // 清空之前的关联单据列表
            clearReleBillList();
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("relebill".equals(key)) {
            // 弹出关联单据列表
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Object revId = showParameter.getCustomParam("billId");
            // operateKey and the receipt id are passed on from this dialog's own parameters, so
            // the modal works on the same receipt and operation.
            String operateKey = (String) showParameter.getCustomParam("operateKey");
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("cas_refund_rela");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("revBillId", revId);
            parameter.setCustomParam("operateKey", operateKey);
            // The currently chosen relebilltype tells the modal which kind of bill to offer. It
            // may be null if the user has not picked one.
            parameter.setCustomParam("releBillType", this.getModel().getValue("relebilltype"));
            // The callback id ties the modal's return to closedCallBack.
            parameter.setCloseCallBack(new CloseCallBack(this, SELECT_RELE_BILL_ACTION));
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if (SELECT_RELE_BILL_ACTION.equals(actionId)) {
            // The returned data is cast without a check. An empty or null list leaves the grid
            // unchanged.
            List<ReceiptRefund> refundList = (List<ReceiptRefund>) evt.getReturnData();
            if(CollectionUtils.isEmpty(refundList)) {
                return;
            }
            // The bill type of the first element picks the loader for the whole list, so every
            // element is expected to share that type. Unknown types are ignored.
            String billType = refundList.get(0).getBillType();
            if ("cas_paybill".equals(billType)) {
                // 回写付款单
                Set<Long> payIds = refundList.stream().map(ReceiptRefund::getId).collect(Collectors.toSet());
                // Only ids matter for payment bills; entry ids are not used, and relewithinfo
                // decides whether entry data is fetched.
                loadPayBillList(payIds);

            } else if ("cas_agentpaybill".equals(billType)) {
                // 回写工资代发单
                loadAgentBillList(refundList);

            } else if ("ifm_transhandlebill".equals(billType)) {
                // 回写付款交易单
                loadIfmBillList(refundList);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // addrelebill opens the same modal with the same parameters and callback as the relebill
        // click, so both paths end in closedCallBack. Other operations do nothing here.
        switch (opKey) {
            // 新增关联单据
            case "addrelebill":
                FormShowParameter showParameter = this.getView().getFormShowParameter();
                Object revId = showParameter.getCustomParam("billId");
                String operateKey = (String) showParameter.getCustomParam("operateKey");
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("cas_refund_rela");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParam("revBillId", revId);
                parameter.setCustomParam("operateKey", operateKey);
                parameter.setCustomParam("releBillType", this.getModel().getValue("relebilltype"));
                parameter.setCloseCallBack(new CloseCallBack(this, SELECT_RELE_BILL_ACTION));
                this.getView().showForm(parameter);
                break;
            default:
                break;
        }
    }

    /**
     * 回写收款单信息
     */
    private void loadRecBillData (DynamicObject revBill) {
        // 从收款单单据中提取信息回写
        EntryGrid revlist = (EntryGrid) this.getControl("revlist");
        // Only receipt properties whose key matches a field of the revlist grid are copied, so
        // grid columns with no matching receipt property stay empty.
        Set<String> revFields = revlist.getFieldEdits().stream().map(FieldEdit::getFieldKey).collect(Collectors.toSet());
        IDataModel dataModel = this.getModel();
        for (IDataEntityProperty property : revBill.getDataEntityType().getJsonSerializerProperties()) {
            String propertyName = property.getName();
            if (revFields.contains(propertyName)) {
                // Every value goes into row 0, so revlist must already hold one row when this
                // runs.
                dataModel.setValue(propertyName, revBill.get(propertyName), 0);
            }
        }
        dataModel.setValue("revid", revBill.getLong("id"), 0);
        DynamicObject accountBank = revBill.getDynamicObject("accountbank");
        // A receipt with no account bank shows an empty account number instead of failing.
        String bankaccountnumber = Optional.ofNullable(accountBank).map(ac -> ac.getString("bankaccountnumber")).orElse("");
        dataModel.setValue("recaccountnumber", bankaccountnumber, 0);
        // 通用信息汇总
        DynamicObjectCollection recInfoList = revBill.getDynamicObjectCollection("entry");
        // The header totals are summed over all receipt entries, and a null entry amount counts as
        // zero. For example, receivable 100 and 50, discount 5 and null, actual 95 and 50 give
        // receivableamt 150, discountamt 5 and actamt 145.
        BigDecimal receivableAmt = BigDecimal.ZERO;
        BigDecimal discountAmt = BigDecimal.ZERO;
        BigDecimal actAmt = BigDecimal.ZERO;
        BigDecimal refundableAmt = BigDecimal.ZERO;
        for (DynamicObject revInfo : recInfoList) {
            BigDecimal eReceivableAmt = ObjectUtils.defaultIfNull(revInfo.getBigDecimal("e_receivableamt"), BigDecimal.ZERO);
            BigDecimal eDiscountAmt = ObjectUtils.defaultIfNull(revInfo.getBigDecimal("e_discountamt"), BigDecimal.ZERO);
            BigDecimal eActAmt = ObjectUtils.defaultIfNull(revInfo.getBigDecimal("e_actamt"), BigDecimal.ZERO);
            receivableAmt = receivableAmt.add(eReceivableAmt);
            discountAmt = discountAmt.add(eDiscountAmt);
            actAmt = actAmt.add(eActAmt);
            // The refundable total adds up actual amounts, the money received, so it equals
            // actAmt. For lines with receivable 100 and 50, discount 5 and actual 145,
            // refundableamt is 145.
            refundableAmt = refundableAmt.add(eActAmt);
        }
        dataModel.setValue("receivableamt", receivableAmt, 0);
        dataModel.setValue("discountamt", discountAmt, 0);
        dataModel.setValue("actamt", actAmt, 0);
        dataModel.setValue("refundableamt", refundableAmt, 0);
    }

    /**
     * 加载付款单列表
     */
    private void loadPayBillList(Set<Long> payIds) {
        // Bills are matched by id only; an empty id set gives no rows.
        QFilter qFilter = new QFilter("id", "in", payIds);
        // 是否带出明细信息
        boolean showEntryField = false;
        // 取数据
        List<DynamicObject> payBills;
        // When relewithinfo is on, every configured field is selected, including entry.* fields.
        // When it is off, fields starting with "entry." are stripped, so only bill-level data
        // comes back.
        if ((Boolean) this.getModel().getValue("relewithinfo")) {
            // 取出所有字段信息
            String selectFields =  String.join(",", RefundConstants.REFUND_PAGE_PAY_BILL_FIELDS);
            payBills = QueryServiceHelper.query("cas_paybill", selectFields, new QFilter[]{qFilter}, "id");
            showEntryField = true;
        } else {
            // 不带出明细字段
            Set<String> selectFieldSet = RefundConstants.REFUND_PAGE_PAY_BILL_FIELDS.stream().filter(f -> !f.startsWith("entry.")).collect(Collectors.toSet());
            String selectFields = String.join(",", selectFieldSet);
            payBills = QueryServiceHelper.query("cas_paybill", selectFields, new QFilter[]{qFilter}, "id");
        }
        // 赋值
        List<Map<String, Object>> dataList = new ArrayList<>(payBills.size());
        for (DynamicObject bill : payBills) {
            // Grid keys differ from bill keys; for example, billno goes to relebillno, actpayamt
            // to payamt and usage to postscript.
            Map<String, Object> dataMap = new HashMap<>(23);
            dataMap.put("id", bill.get("id"));
            dataMap.put("relebillno", bill.get("billno"));
            dataMap.put("relesettletype", bill.get("settletype"));
            dataMap.put("payeracctnum", bill.get("payeracctbank.bankaccountnumber"));
            dataMap.put("relecurrency", bill.get("currency"));
            dataMap.put("payamt", bill.get("actpayamt"));
            dataMap.put("description", bill.get("description"));
            dataMap.put("postscript", bill.get("usage"));
            // 收款
            dataMap.put("itempayeetype", bill.get("payeetype"));
            dataMap.put("payeename", bill.get("payeename"));
            dataMap.put("revaccountnum", bill.get("payeebanknum"));
            // totalremainrefundamt is filled in both modes, but payBillListVisible only shows it
            // when entry details are off.
            dataMap.put("totalremainrefundamt", bill.get("totalremainrefundamt"));
            // The entry-level keys are only put when the entry fields were selected, so reading
            // them otherwise would not work.
            if (showEntryField) {
                dataMap.put("entryid", bill.get("entry.id"));
                dataMap.put("payableamt", bill.get("entry.e_payableamt"));
                dataMap.put("paydiscountamt", bill.get("entry.e_discountamt"));
                dataMap.put("payactamt", bill.get("entry.e_actamt"));
                dataMap.put("remainrefundamt", bill.get("entry.e_remainrefundamt"));
            }
            dataList.add(dataMap);
        }
        // 填充付款单信息到单据体
        DynamicListHelper.fillEntryList("relebilllist", (AbstractFormDataModel) this.getModel(), dataList);
    }


    /**
     * 加载工资代发单
     */
    private void loadAgentBillList(List<ReceiptRefund> refundList) {
        Set<Long> agentIds = refundList.stream().map(ReceiptRefund::getId).collect(Collectors.toSet());
        // Agent bills are matched on both bill ids and entry ids, so only rows of the selected
        // entries come back, each with its own entry.* values.
        Set<Long> entryIds = refundList.stream().map(ReceiptRefund::getEntryid).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", agentIds).and("entry.id", "in", entryIds);
        // 取数据
        String selectFields =  String.join(",", RefundConstants.REFUND_PAGE_AGENT_BILL_FIELDS);
        DynamicObjectCollection agentBills = QueryServiceHelper.query("cas_agentpaybill", selectFields, new QFilter[]{qFilter}, "id");
        // 赋值
        List<Map<String, Object>> dataList = new ArrayList<>(agentBills.size());
        for (DynamicObject agentBill : agentBills) {
            // The encryption flag is read per row and decides whether the amounts are shown.
            boolean isEncryption = agentBill.getBoolean("isencryption");
            Map<String, Object> dataMap = new HashMap<>(23);
            dataMap.put("id", agentBill.get("id"));
            dataMap.put("relesettletype", agentBill.get("settletype"));
            dataMap.put("relebillno", agentBill.get("billno"));
            dataMap.put("payeracctnum", agentBill.get("payeracctbank.bankaccountnumber"));
            dataMap.put("relecurrency", agentBill.get("currency"));
            dataMap.put("payamt", agentBill.get("payamount"));
            dataMap.put("description", agentBill.get("description"));
            // 收款
            dataMap.put("itempayeetype", agentBill.get("payeetype"));
            dataMap.put("entryid", agentBill.get("entry.id"));
            dataMap.put("postscript", agentBill.get("entry.e_remark"));
            dataMap.put("payeename", agentBill.get("entry.payeename"));
            dataMap.put("revaccountnum", agentBill.get("entry.payeeacctbank"));
            // remainrefundamt keeps the raw number even for encrypted bills; only the display
            // columns are masked.
            BigDecimal remainRefundAmt = agentBill.getBigDecimal("entry.e_remainrefundamt");
            dataMap.put("remainrefundamt", remainRefundAmt);
            // Encrypted bills show the fixed mask "**.**" in both display columns, and the
            // currency lookup is skipped.
            if (isEncryption) {
                dataMap.put("agententryamt", "**.**");
                dataMap.put("agremainrefundamt", "**.**");
            } else {
                String encryptAmtStr = agentBill.getString("entry.e_encryptamount");
                // The entry amount is stored encoded in e_encryptamount and is turned back into a
                // number by the helper before formatting.
                BigDecimal amt = AgentPayBillHelper.decodeAmount(encryptAmtStr);
                dataMap.put("agententryamt", convertAmtToStr(agentBill, amt));
                dataMap.put("agremainrefundamt", convertAmtToStr(agentBill, remainRefundAmt));
            }
            dataList.add(dataMap);
        }
        // 填充工资代发单信息到单据体
        DynamicListHelper.fillEntryList("relebilllist", (AbstractFormDataModel) this.getModel(), dataList);
    }

    /**
     * 加载付款交易单
     */
    private void loadIfmBillList(List<ReceiptRefund> refundList) {
        Set<Long> ifmIds = refundList.stream().map(ReceiptRefund::getId).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", ifmIds);
        // 取所有字段数据
        String selectFields =  String.join(",", RefundConstants.IFM_BILL_FIELD_MAPPING.values());
        // The selected fields are exactly the values of IFM_BILL_FIELD_MAPPING, and each row is
        // built by mapping every grid key to the bill field it names.
        DynamicObjectCollection ifmBills = QueryServiceHelper.query("ifm_transhandlebill", selectFields, new QFilter[]{qFilter}, "id");
        // 赋值
        List<Map<String, Object>> dataList = new ArrayList<>(ifmBills.size());
        for (DynamicObject bill : ifmBills) {
            // The capacity is sized so the map holds every mapped field without resizing; with 12
            // mappings it is (int)(12 / 0.75 + 1) = 17.
            Map<String, Object> dataMap = new HashMap<>((int)(RefundConstants.IFM_BILL_FIELD_MAPPING.size() / 0.75 + 1));
            for (Map.Entry<String, String> billField : RefundConstants.IFM_BILL_FIELD_MAPPING.entrySet()) {
                dataMap.put(billField.getKey(), bill.get(billField.getValue()));
            }
            dataList.add(dataMap);
        }
        // 填充信息到单据体
        DynamicListHelper.fillEntryList("relebilllist", (AbstractFormDataModel) this.getModel(), dataList);
    }

    /**
     * 金额格式转换（币种符号加金额精度）
     */
    private static String convertAmtToStr(DynamicObject bill, BigDecimal amt) {
        // The currency sign and amount precision are read per bill through the cache, using the
        // row's bill id.
        DynamicObject agent = BusinessDataServiceHelper.loadSingleFromCache(bill.get("id"), "cas_agentpaybill",
                "currency.sign,currency.amtprecision");
        String sign = agent.getString("currency.sign");
        int amtprecision = agent.getInt("currency.amtprecision");
        // With RoundingMode.UNNECESSARY, setScale throws ArithmeticException if the amount has
        // more nonzero decimals than the precision allows. With sign "$" and precision 2, 12.5
        // becomes "$12.50".
        return sign + amt.setScale(amtprecision, RoundingMode.UNNECESSARY);
    }

    /**
     * 设置付款单列表的金额列显示
     */
    private void payBillListVisible (boolean relewithinfo) {
        // This only acts for payment bills, so the agent columns set by
        // setReleWithInfoAndBillsVisable are left alone.
        if (!"cas_paybill".equals(this.getModel().getValue("relebilltype"))) {
            return;
        }
        IFormView view = this.getView();
        // The entry-level columns and the bill-level total are exclusive: details on shows the
        // four entry amounts and hides totalremainrefundamt, and details off does the reverse.
        if (relewithinfo) {
            view.setVisible(true, new String[]{"payableamt", "paydiscountamt", "payactamt", "remainrefundamt"});
            view.setVisible(false, new String[]{"totalremainrefundamt"});
        } else {
            view.setVisible(true, new String[]{"totalremainrefundamt"});
            view.setVisible(false, new String[]{"payableamt", "paydiscountamt", "payactamt", "remainrefundamt"});
        }
    }

    /**
     * 设置标题
     */
    private void setTitle() {
        Label labelTitle = (Label) this.getControl("title");
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String operateKey = (String) showParameter.getCustomParam("operateKey");
        // Any operateKey other than renote or refund leaves the title empty.
        String titleName = "";
        if ("renote".equals(operateKey)) {
            titleName = ResManager.loadKDString("确认退票","ReceivingBillRefundPlugin_10",
                    "fi-cas-formplugin", new Object[0]);
        } else if ("refund".equals(operateKey)) {
            titleName = ResManager.loadKDString("确认退款","ReceivingBillRefundPlugin_11",
                    "fi-cas-formplugin", new Object[0]);
        }
        labelTitle.setText(titleName);
    }

    /**
     * 设置是否关联单据信息及单据体金额列显示
     */
    private void setReleWithInfoAndBillsVisable (String releBillType) {
        IFormView view = this.getView();
        // Each branch sets relewithinfo first and then fixes which amount columns show. Only
        // payment bills leave the toggle editable.
        if ("cas_paybill".equals(releBillType)) {
            // 关联付款单时，默认关联单据，并可以关闭关联单据
            this.getModel().setValue(RELE_WITH_INFO, true);
            view.setEnable(true, new String[]{RELE_WITH_INFO});
            // 显示付款单单据体信息
            view.setVisible(true, new String[]{"payableamt", "paydiscountamt", "payactamt", "remainrefundamt"});
            view.setVisible(false, new String[]{"agententryamt", "agremainrefundamt", "totalremainrefundamt"});

        } else if ("cas_agentpaybill".equals(releBillType)) {
            // 关联工资代发时，默认关联单据，不允许关闭关联单据
            this.getModel().setValue(RELE_WITH_INFO, true);
            // Agent bills always load entry data in loadAgentBillList, so the toggle is forced on
            // and locked.
            view.setEnable(false, new String[]{RELE_WITH_INFO});
            // 显示工资代发单据体信息
            view.setVisible(true, new String[]{"agententryamt", "agremainrefundamt"});
            view.setVisible(false, new String[]{"payableamt", "paydiscountamt", "payactamt", "remainrefundamt", "totalremainrefundamt"});
        } else {
            // 默认不需要关联具体单据信息，单据信息不允许修改
            this.getModel().setValue(RELE_WITH_INFO, false);
            // Other types, including ifm_transhandlebill and a null type, get the toggle off and
            // locked, and every amount column hidden.
            view.setEnable(false, new String[]{RELE_WITH_INFO});
            // 默认不显示以上信息
            view.setVisible(false, new String[]{"payableamt", "paydiscountamt", "payactamt", "remainrefundamt",
                    "totalremainrefundamt", "agententryamt", "agremainrefundamt"});
        }
    }

    /**
     * 初始化关联类型下拉列表
     */
    private void initComboItemList(DynamicObject revBill) {
        ComboEdit relebilltypeCombo = (ComboEdit) this.getControl("relebilltype");
        // For most receipts the combo keeps its configured items. Only a settlement-center
        // collection receipt gets a list with the single item ifm_transhandlebill.
        List<ComboItem> itemList = new ArrayList<>(2);
        // 收款类型的业务类型为结算中心归集时，只提供付款交易处理
        if (PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(revBill.getString("receivingtype.biztype"))) {
            String ifmName = ResManager.loadKDString("付款交易处理", "RefundReleBillPlugin_1",
                    "fi-cas-formplugin", new Object[0]);
            ComboItem ifmItem = new ComboItem(new LocaleString(ifmName), "ifm_transhandlebill");
            itemList.add(ifmItem);

            relebilltypeCombo.setComboItems(itemList);
            // The value is set right after the items are replaced, so relebilltype holds the only
            // allowed choice before afterCreateNewData reads it.
            this.getModel().setValue("relebilltype", "ifm_transhandlebill");
        }
    }

    /**
     * 清空关联单据列表
     */
    private void clearReleBillList() {
        // Every row of relebilllist is removed.
        this.getModel().deleteEntryData("relebilllist");
    }

}
