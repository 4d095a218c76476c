/*
 * Writes refund operation log records of type cas_refund_oplog, one per affected business bill,
 * tied to a receipt bill identified by revId. Each constructor captures the receipt's bill number
 * and currency and the target bills. For payment or agent payment bills it also captures the
 * entries being refunded and a refund amount for each entry, keyed by entry id. saveLog builds log
 * headers from that state and, for non-transfer bills, one line per refunded entry, pairing the
 * refunded amount captured at construction with a fresh reload. So the executor is built before
 * the refund operation runs and saveLog is called afterwards, or the before and after amounts
 * would match.
 */
package kd.fi.cas.formplugin.refund.log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.Pair;
import kd.fi.cas.helper.RefundHelper;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class RefundLogExecutor {
    private final Long revId;
    private final String revBillNo;
    private final Object currency;
    /**
     * Set from relebilltype, fixed to the transfer handling bill, or chosen by the cancel
     * constructor. It stays null when neither bill kind has refund records for the receipt, and
     * saveLog then writes a single log with no bill fields.
     */
    private String billEntity;
    /**
     * Bills to log for; when this is empty or null, saveLog writes one log that has no bill.
     */
    private DynamicObject[] bills;
    // 要处理的业务单分录
    private final Map<Long, List<DynamicObject>> refundEntrys = new LinkedHashMap<>();
    // 本次退款金额
    private Map<Long, BigDecimal> currentRefundAmt = new HashMap<>();
    private final String operate;

    /**
     * Builds state from the refund form: the receipt comes from the first revlist row, and the
     * target bill type and with-info flag come from the header. Only rows with a nonzero current
     * refund amount decide which bills are loaded. Entries and amounts are filled only for
     * cas_paybill and cas_agentpaybill; any other bill type leaves both maps empty, so saveLog
     * writes headers without lines.
     */
    public RefundLogExecutor(IDataModel refundDataModel, String operate) {
        DynamicObjectCollection revList = refundDataModel.getEntryEntity("revlist");
        DynamicObject rev = revList.get(0);
        DynamicObject dataEntity = refundDataModel.getDataEntity();

        this.revId = rev.getLong("revid");
        this.revBillNo = rev.getString("billno");
        this.currency = rev.get("currency");
        this.operate = operate;

        this.billEntity = dataEntity.getString("relebilltype");
        boolean relewithinfo = dataEntity.getBoolean("relewithinfo");
        // 过滤本次退款金额为0的数据
        DynamicObjectCollection relaList = RefundHelper.filterNotZeroRelaList(refundDataModel.getEntryEntity("relebilllist"));
        Set<Long> billIds = relaList.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", billIds);
        // The entries loaded here keep the refunded amount as it stood before the operation, and
        // saveLog logs them as beforerefundamt.
        this.bills = BusinessDataServiceHelper.load(billEntity,
                "id,org.id,billno,refundrevlist,entry.id,entry.seq,entry.e_remainrefundamt,entry.e_refundamt",
                qFilter.toArray());

        if ("cas_paybill".equals(billEntity)) {
            for (DynamicObject payBill : bills) {
                // RefundHelper picks the entries and amounts for each payment bill, also using the
                // with-info flag; amounts from all bills are merged into one map keyed by entry
                // id.
                Pair<List<DynamicObject>, Map<Long, BigDecimal>> refundEntryAndAmt = RefundHelper.getRefundEntryAndAmt(payBill, relaList, relewithinfo);
                refundEntrys.put((Long) payBill.getPkValue(), refundEntryAndAmt.getKey());
                currentRefundAmt.putAll(refundEntryAndAmt.getValue());
            }
        } else if ("cas_agentpaybill".equals(billEntity)) {
            // Replaces the map with entry id to current refund amount, again skipping zero
            // amounts; Collectors.toMap throws IllegalStateException if two rows carry the same
            // entryid.
            currentRefundAmt = relaList.stream()
                    .filter(r -> BigDecimal.ZERO.compareTo(r.getBigDecimal("currentrefundamt")) != 0)
                    .collect(Collectors.toMap(r -> r.getLong("entryid"), r -> r.getBigDecimal("currentrefundamt")));
            // 本次要退款的分录
            for (DynamicObject bill : bills) {
                DynamicObjectCollection entryList = bill.getDynamicObjectCollection("entry");
                // Keeps only the entries that have an amount in the map, so a bill whose rows were
                // all zero gets an empty list and no log lines.
                List<DynamicObject> refundEntryList = entryList.stream().filter(e -> currentRefundAmt.containsKey(e.getLong("id")))
                        .collect(Collectors.toList());
                refundEntrys.put((Long) bill.getPkValue(), refundEntryList);
            }

        }
    }

    /**
     * Used for a transfer handling bill: only its id, org and bill number are loaded and no
     * entries or amounts are collected, so saveLog writes one header-only log for it.
     */
    public RefundLogExecutor(Long revId, Long ifmId, String operateForIfm) {
        DynamicObject revBill = BusinessDataServiceHelper.loadSingle(revId, "cas_recbill", "id,billno,currency.id");
        this.revId = revId;
        this.revBillNo = revBill.getString("billno");
        this.currency = revBill.get("currency");
        this.operate = operateForIfm;
        this.billEntity = "ifm_transhandlebill";
        DynamicObject ifmBill = BusinessDataServiceHelper.loadSingle(ifmId, "ifm_transhandlebill", "id,org.id,billno");
        this.bills = new DynamicObject[]{ifmBill};
    }

    // 查询所有相关单据
    public RefundLogExecutor(Long revId) {
        DynamicObject revBill = BusinessDataServiceHelper.loadSingle(revId, "cas_recbill", "id,billno,currency.id");
        this.revId = revId;
        this.revBillNo = revBill.getString("billno");
        this.currency = revBill.get("currency");
        this.operate = "cancelRefundRenote";
        // Payment bills take precedence: when any exist, agent payment bills are not queried. If
        // neither query returns bills, billEntity and bills stay null.
        DynamicObject[] payBills = RefundHelper.queryHadRefundBills(revId, "cas_paybill");
        if (ArrayUtils.isNotEmpty(payBills)) {
            this.billEntity = "cas_paybill";
            this.bills = payBills;
            buildBillFields(revId);
            return;
        }
        DynamicObject[] agentBills = RefundHelper.queryHadRefundBills(revId, "cas_agentpaybill");
        if (ArrayUtils.isNotEmpty(agentBills)) {
            this.billEntity = "cas_agentpaybill";
            this.bills = agentBills;
            buildBillFields(revId);
        }
    }

    /**
     * On failure the error text is the result message followed by each error or validation message
     * on its own line, then cut to its first 2048 characters; on success it is empty.
     */
    public void saveLog(OperationResult result) {
        boolean success = result.isSuccess();
        String errorInfo = "";
        if (!success) {
            StringBuilder message = new StringBuilder(StringUtils.defaultString(result.getMessage(),""));
            List<IOperateInfo> operateInfoList = result.getAllErrorOrValidateInfo();
            if (CollectionUtils.isNotEmpty(operateInfoList)) {
                for (IOperateInfo info : operateInfoList) {
                    message.append("\r\n").append(info.getMessage());
                }
            }
            errorInfo = message.toString();
        }
        errorInfo = StringUtils.substring(errorInfo, 0, 2048);

        MainEntityType logEntityType = EntityMetadataCache.getDataEntityType("cas_refund_oplog");
        Date now = new Date();
        // Even without bills, one log still records the receipt, operation and outcome.
        if (ArrayUtils.isEmpty(bills)) {
            DynamicObject logObj = buildLogBase(logEntityType, success, errorInfo, now);
            SaveServiceHelper.save(new DynamicObject[] {logObj});
            return;
        }

        List<DynamicObject> logList = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            DynamicObject logObj = buildLogBase(logEntityType, success, errorInfo, now);
            logObj.set("org", bill.get("org"));
            logObj.set("refundbillno", bill.get("billno"));
            logObj.set("refundbillid", bill.getPkValue());

            // Transfer handling bills get no lines because no entries were captured for them.
            if (!"ifm_transhandlebill".equals(this.billEntity)) {
                // Reloads the bill to read e_refundamt after the operation; for example, an entry
                // captured at 100 that now reads 150 gets beforerefundamt 100 and afterrefundamt
                // 150.
                DynamicObject newBill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), this.billEntity, "id,entry.id,entry.e_refundamt");
                Map<Long, DynamicObject> newBillEntryMap = newBill.getDynamicObjectCollection("entry").stream()
                        .collect(Collectors.toMap(e -> (Long) e.getPkValue(), e -> e));
                // A bill with no captured entries, or with an empty list, gets a header only.
                List<DynamicObject> refundEntryList = refundEntrys.get(bill.getPkValue());
                if (CollectionUtils.isNotEmpty(refundEntryList)) {
                    DynamicCollectionProperty logEntryPro = (DynamicCollectionProperty) logEntityType.getProperty("entryentity");
                    DynamicObjectType logEntryType = logEntryPro.getDynamicCollectionItemPropertyType();
                    DynamicObjectCollection logEntryList = new DynamicObjectCollection(logEntryType, logObj);
                    for (DynamicObject refundEntry : refundEntryList) {
                        Long refundEntryId = (Long) refundEntry.getPkValue();
                        DynamicObject logEntry = new DynamicObject(logEntryType, DBServiceHelper.genGlobalLongId());
                        logEntry.set("lineno", refundEntry.get("seq"));
                        logEntry.set("rentryid", refundEntryId);
                        // An entry without a captured amount logs zero.
                        logEntry.set("amount", currentRefundAmt.getOrDefault(refundEntryId, BigDecimal.ZERO));
                        logEntry.set("beforerefundamt", refundEntry.get("e_refundamt"));
                        DynamicObject newBillEntry = newBillEntryMap.get(refundEntryId);
                        // An entry missing from the reloaded bill leaves afterrefundamt unset.
                        if (newBillEntry != null) {
                            logEntry.set("afterrefundamt", newBillEntry.get("e_refundamt"));
                        }
                        logEntryList.add(logEntry);
                    }
                    logObj.set("entryentity", logEntryList);
                }
            }

            logList.add(logObj);
        }
        SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
    }

    /**
     * Sets the fields shared by every log from one saveLog call: the same timestamp, receipt,
     * operation, currency, current user and request trace id.
     */
    private DynamicObject buildLogBase(MainEntityType logEntityType, boolean success, String errorInfo, Date now) {
        DynamicObject logObj = new DynamicObject(logEntityType, DBServiceHelper.genGlobalLongId());
        logObj.set("billentity", this.billEntity);
        logObj.set("revbillno", this.revBillNo);
        logObj.set("revid", this.revId);
        logObj.set("operatetype", this.operate);
        // 0 marks success and 1 failure.
        logObj.set("opresult", success ? "0" : "1");
        logObj.set("errorlog", errorInfo);
        logObj.set("currency", this.currency);
        logObj.set("opdatetime", now);
        logObj.set("creater", UserServiceHelper.getCurrentUserId());
        logObj.set("traceid", RequestContext.get().getTraceId());
        return logObj;
    }

    /**
     * Rebuilds the same entries and amounts from the refund records stored on each bill. Only
     * refundrevlist rows for this receipt count: pentryid names the refunded entry and refundamt
     * gives the amount. If two rows share a pentryid, the later row's amount wins.
     */
    private void buildBillFields(Long revId) {
        for (DynamicObject bill : bills) {
            DynamicObjectCollection refundRevList = bill.getDynamicObjectCollection("refundrevlist");
            Set<Long> entryIds = new HashSet<>(refundRevList.size());
            for (DynamicObject refundRev : refundRevList) {
                if (revId.equals(refundRev.getLong("revid"))) {
                    long pentryid = refundRev.getLong("pentryid");
                    currentRefundAmt.put(pentryid, refundRev.getBigDecimal("refundamt"));
                    entryIds.add(pentryid);
                }
            }
            DynamicObjectCollection entryList = bill.getDynamicObjectCollection("entry");
            List<DynamicObject> refundEntryList = entryList.stream().filter(e -> entryIds.contains(e.getPkValue()))
                    .collect(Collectors.toList());
            refundEntrys.put((Long) bill.getPkValue(), refundEntryList);
        }
    }
}
