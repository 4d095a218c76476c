/*
 * Inside the operation transaction, saves all check results first and then builds one bank balance
 * adjustment per result. Balances are computed once for each org and end date pair, and the row
 * for the result's bank account and currency is picked. The picked row is numbered, saved and its
 * id added to the success ids. A result with no matching row gets a fatal error and marks the
 * operation failed, but the loop goes on with the remaining results.
 */
package kd.fi.cas.opplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.service.BalanceCalculateService;
import kd.fi.cas.util.StringUtils;

/**
 * 余额核对-余额调节操作插件：保存余额核对结果，按截止日期为每个核对结果生成一张银行余额调节表，成功的主键为生成的调节表id
 */
public class CheckResultBalanceOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] checkResults = e.getDataEntities();
        SaveServiceHelper.save(checkResults);
        // 组织_截止日期 -> 该组织各账户币种截至该日的调整后余额
        Map<String, List<DynamicObject>> adjustMap = new HashMap<>();
        for (DynamicObject checkResult : checkResults) {
            long orgId = checkResult.getLong("org_id");
            Date endDate = checkResult.getDate("enddate");
            // The key "orgId_millis" lets results sharing an org and end date reuse one calc; for
            // example, two results for org 1 on the same date trigger a single calc. enddate must
            // be set, since getTime is called on it.
            List<DynamicObject> adjustList = adjustMap.computeIfAbsent(orgId + "_" + endDate.getTime(), k -> new BalanceCalculateService().calc(orgId, endDate));
            DynamicObject balanceAdjust = null;
            // The loop does not stop at the first hit, so if several rows match account and
            // currency, the last one is used.
            for (DynamicObject adjust : adjustList) {
                if (adjust.getLong("bankaccount_id") == checkResult.getLong("accountbank_id") && adjust.getLong("currency_id") == checkResult.getLong("currency_id")) {
                    balanceAdjust = adjust;
                }
            }
            // The check results were already saved above, so an error here only reports the
            // failure; adjustments saved for earlier results in the loop remain saved.
            if (balanceAdjust == null) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setMessage(StringUtils.formatMessage(ResManager.loadKDString("{0}({1})：银行账户不属于资金组织{2}或不含该币种，无法生成余额调节表。", "CheckResultBalanceOp_0", "fi-cas-opplugin", new Object[0]),
                        checkResult.getString("accountbank.number"), checkResult.getString("currency.name"), checkResult.getString("org.name")));
                errorInfo.setLevel(ErrorLevel.FatalError);
                errorInfo.setPkValue(checkResult.getPkValue());
                operationResult.addErrorInfo(errorInfo);
                operationResult.setSuccess(false);
                continue;
            }
            // The bill number is "BA" plus the check result's key; for example, key 42 gives
            // "BA42".
            balanceAdjust.set("billno", "BA" + checkResult.getPkValue());
            SaveServiceHelper.save(new DynamicObject[]{balanceAdjust});
            operationResult.getSuccessPkIds().add(balanceAdjust.getPkValue());
        }
    }
}
