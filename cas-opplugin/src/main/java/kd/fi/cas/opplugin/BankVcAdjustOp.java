/*
 * Generates balance-check (cas_checkresult) records for the selected bank accounts as of an end
 * date passed in the operation options, then runs the "balance" operation on them. The "balance"
 * operation produces the cas_balanceadjust bills. An account is rejected when its org has no
 * reconciliation setup, when the end date is before the first day of the enabled period, or when
 * its id appears in the submitted or approved status lists from the options. Each rejection adds a
 * fatal error for that account to the plugin's operation result. Only the accepted accounts stay
 * in the operation's data entities. Any failure of the balance operation, or any exception, is
 * rethrown as a KDBizException carrying only a message. On success, one business log entry is
 * written per created adjustment bill.
 */
package kd.fi.cas.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.BankVcAdjustValidator;

/**
 * 银行余额调节表-生成操作插件
 */
public class BankVcAdjustOp extends AbstractOperationServicePlugIn {

    /**
     * Loads the org, bank account, currency and end-date fields that the messages and the new
     * check records need.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("accountbank");
        fieldKeys.add("currency");
        fieldKeys.add("bizdateend");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 校验
        e.addValidator(new BankVcAdjustValidator());
    }

    /**
     * 调用余额核对保存
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The endDate option uses the yyyy-MM-dd HH:mm:ss format. It is parsed once for each
        // account but gives the same date for all of them.
        super.beginOperationTransaction(e);
        // 生成余额调节表的时候有截止日期
        String endDate = getOption().getVariableValue("endDate", null);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> checkResults = new ArrayList<>(dataEntities.length);
        List<DynamicObject> successBankVcs = new ArrayList<>(dataEntities.length);
        // bStatus and cStatus each arrive as one string. An account counts as listed when its id
        // text occurs within that string.
        Map<String, String> variables = getOption().getVariables();
        String bStatusIds = variables.get("bStatus");
        String cStatusIds = variables.get("cStatus");
        String msg = "";
        // 组装余额核对单并保存
        for (DynamicObject bankVc : dataEntities) {
            String bankVcId = bankVc.getString("id");
            // 结束时间
            Date bizEndDate = DateUtils.stringToDate(endDate, "yyyy-MM-dd HH:mm:ss");
            // This check runs first, so an org without reconciliation, or with too early an end
            // date, reports that error and never reaches the status checks.
            boolean createAdjust = isCreateAdjustBalance(bankVc, bizEndDate);
            if (createAdjust) {
                // The submitted list is checked before the approved list, so an id found in both
                // reports only the submitted message.
                if (bStatusIds.indexOf(bankVcId) != -1) {
                    msg = String.format(ResManager.loadKDString("%1$s(%2$s)：生成失败。当日余额调节表已提交至系统，不允许重复生成。", "BankVcAdjustOp_0", "fi-cas-opplugin", new Object[] {}), bankVc.getDynamicObject("accountbank").getString("number"), bankVc.getDynamicObject("currency").getString("name"));
                    addErrorInfo(msg, bankVcId);
                } else if (cStatusIds.indexOf(bankVcId) != -1) {
                    msg = String.format(ResManager.loadKDString("%1$s(%2$s)：生成失败。当日余额调节表已审批，不允许再次生成。", "BankVcAdjustOp_1", "fi-cas-opplugin", new Object[] {}), bankVc.getDynamicObject("accountbank").getString("number"), bankVc.getDynamicObject("currency").getString("name"));
                    addErrorInfo(msg, bankVcId);
                } else {
                    // The new record copies org, account and currency from the account row. Both
                    // of its date fields take the parsed end date.
                    DynamicObject checkResult = BusinessDataServiceHelper.newDynamicObject("cas_checkresult");
                    checkResult.set("org", bankVc.get("org"));
                    checkResult.set("accountbank", bankVc.get("accountbank"));
                    checkResult.set("currency", bankVc.get("currency"));
                    // enddate与bizdateend均取截止日期
                    checkResult.set("enddate", bizEndDate);
                    checkResult.set("bizdateend", bizEndDate);
                    checkResults.add(checkResult);
                    successBankVcs.add(bankVc);
                }
            }
        }
        // The operation's data entities are replaced with only the accounts that produced a
        // record, so rejected accounts drop out of the rest of the operation.
        e.setDataEntities(successBankVcs.toArray(new DynamicObject[0]));
        try {
            // Runs "balance" on all collected records in one call with default options. It still
            // runs when no account was accepted and the array is empty.
            OperationResult result = OperateServiceHelper.execOperate("balance", "cas_checkresult", checkResults.toArray(new DynamicObject[0]), OperateOption.create());
            // Only the first error is surfaced. Throwing here rolls back the whole transaction.
            if (result != null && null != result.getAllErrorInfo() && result.getAllErrorInfo().size() > 0) {
                OperateErrorInfo operateErrorInfo = (OperateErrorInfo) result.getAllErrorInfo().get(0);
                throw new KDBizException(operateErrorInfo.getMessage());
            }
            // 为生成成功的余额调节表记录业务日志
            if (result != null && result.isSuccess()) {
                // The success primary keys are used as cas_balanceadjust ids to look up the bill
                // number, org, account number, currency and business date for each log line.
                List<Object> successPkIds = result.getSuccessPkIds();
                if (EmptyUtil.isNoEmpty(successPkIds)) {
                    ArrayList<AppLogInfo> appLogInfos = new ArrayList<>();
                    QFilter qFilter = new QFilter("id", "in", successPkIds);
                    DynamicObjectCollection balanceAdjusts = QueryServiceHelper.query("cas_balanceadjust", "billno, org.name orgname, bankaccount.bankaccountnumber bankaccountnumber, currency.name currencyname, bizdate", qFilter.toArray());
                    for (DynamicObject balanceAdjust : balanceAdjusts) {
                        String opDesc = String.format(ResManager.loadKDString("编号%1$s（组织：%2$s，账号：%3$s，币种：%4$s，截止日期：%5$s），保存成功。", "BankVcAdjustOp_5", "fi-cas-opplugin", new Object[] {}), balanceAdjust.getString("billno"), balanceAdjust.getString("orgname"), balanceAdjust.getString("bankaccountnumber"), balanceAdjust.getString("currencyname"), DateUtils.getMonthDay(balanceAdjust.getDate("bizdate")));
                        appLogInfos.add(createAppLog(opDesc));
                    }
                    LogServiceHelper.addBatchLog(appLogInfos);
                }
            }
        } catch (Exception ep) {
            // The catch also receives the KDBizException thrown above and rewraps it with the same
            // message. Stack and type details are dropped.
            throw new KDBizException(ep.getMessage());
        }
    }

    /**
     * 每个不能生成的银行账户都添加对应的错误信息
     * @param msg 错误信息
     * @param pkValue 账户主键Id
     */
    private void addErrorInfo(String msg, Object pkValue) {
        // Marks the whole operation result as failed and attaches a FatalError tied to the
        // account's id, so each rejected account shows its own message.
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setMessage(msg);
        operationResult.setSuccess(false);
        operateErrorInfo.setLevel(ErrorLevel.FatalError);
        operateErrorInfo.setPkValue(pkValue);
        operationResult.addErrorInfo(operateErrorInfo);
    }

    /**
     * @param opDesc 操作描述
     * @return AppLogInfo
     */
    private AppLogInfo createAppLog(String opDesc) {
        // The log is filed under the cas_bankvccheck entity and its application. Org, user, IP and
        // client type come from the current request context.
        String appId = EntityMetadataCache.getDataEntityType("cas_bankvccheck").getAppId();
        String id = AppMetadataCache.getAppInfo(appId).getId();
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setBizAppID(id);
        appLogInfo.setBizObjID("cas_bankvccheck");
        appLogInfo.setOpDescription(opDesc);
        appLogInfo.setOpName(ResManager.loadKDString("生成余额调节表", "BankVcAdjustOp_6", "fi-cas-opplugin", new Object[] {}));
        // The log time comes from TimeServiceHelper rather than the local clock.
        appLogInfo.setOpTime(TimeServiceHelper.now());
        appLogInfo.setOrgID(RequestContext.get().getOrgId());
        appLogInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        appLogInfo.setClientType(RequestContext.get().getClient());
        return appLogInfo;
    }
    
    /**
     * 判断 银行账号所属资金组织 是否启用对账、结束日期>=启用对账开始日期
     * @param bankVc 银行账户数据
     * @param endDate 结束日期
     * @return 符合条件返回true
     */
    private boolean isCreateAdjustBalance(DynamicObject bankVc, Date endDate) {
        String msg;
        String bankVcId = bankVc.getString("id");
        DynamicObject org = bankVc.getDynamicObject("org");
        // Finds the reconciliation setup row for the account's org. Only id and recperiod are
        // loaded.
        QFilter filterRecEdc = new QFilter("org", "=", org.getPkValue());
        DynamicObject recEdc = BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id, recperiod", new QFilter[] {filterRecEdc});
        // 未启用对账的组织，不支持生成银行余额调节表
        if (EmptyUtil.isEmpty(recEdc)) {
            // With no setup row for the org, the account is rejected before any period or date is
            // read.
            msg = String.format(ResManager.loadKDString("%1$s(%2$s):所选资金组织未启用对账，无需生成银行余额调节表。", "BankVcAdjustOp_3", "fi-cas-opplugin", new Object[] {}), bankVc.getDynamicObject("accountbank").getString("number"), bankVc.getDynamicObject("currency").getString("name"));
            addErrorInfo(msg, bankVcId);
            return false;
        }
        // 所选结束时间小于启用日期最小日期的，不允许生成
        // The enabling period is expected to be set on the cas_rec_edc row.
        DynamicObject startPeriod = recEdc.getDynamicObject("recperiod");
        // The enabled period's begin date is the earliest end date allowed.
        Date startPeriodBegin = startPeriod.getDate("begindate");
        // Only a strictly earlier end date fails. An end date that falls on the period's first
        // day, or on any later date, passes.
        if (endDate.compareTo(startPeriodBegin) < 0) {
            msg = String.format(ResManager.loadKDString("%1$s(%2$s):所选资金组织当前结束日期小于启用对账期间第一日，无需生成银行余额调节表。", "BankVcAdjustOp_4", "fi-cas-opplugin", new Object[] {}), bankVc.getDynamicObject("accountbank").getString("number"), bankVc.getDynamicObject("currency").getString("name"));
            addErrorInfo(msg, bankVcId);
            return false;
        }
        // Both checks passed and no error was added, so the caller goes on to the status checks.
        return true;
    }
}
