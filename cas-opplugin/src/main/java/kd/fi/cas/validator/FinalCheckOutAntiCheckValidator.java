/*
 * Checks final check-out records before a reversal and attaches a fatal message to each record
 * that must not be reversed. Each record is first checked on its own against its check-out status
 * and against its org's system status record. Then one archive check covers all records together.
 * It sends the orgs' and periods' numbers to an open API query, paging through the results, and
 * flags every record whose org and period match a returned row. The bill types queried are two
 * fixed journal reports plus any list supplied by an extension plugin.
 */
package kd.fi.cas.validator;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.sdk.fi.cas.extpoint.closeperiod.ICheckArchiveBillTypeInterface;

public class FinalCheckOutAntiCheckValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(FinalCheckOutAntiCheckValidator.class);

    @Override
    public void validate() {
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject finalcheckout = dataEntities[i].getDataEntity();
            int checkoutStatus = finalcheckout.getInt("checkoutstatus");
            // Status 2 leads to the "checkout in progress" message and status 3 to the "not the
            // current period" message. Any other value goes on to the start-period comparison.
            if (checkoutStatus == 2) {
                String msg = StringUtils.formatMessage(ResManager.loadKDString("{0}正在结账，请等待结账完成后再操作。", "FinalCheckOutAntiCheckValidator_0", "fi-cas-opplugin", new Object[0]), new Object[]{finalcheckout.getDynamicObject("org").getString("name")});
                this.addMessage(dataEntities[i], msg, ErrorLevel.FatalError);
                // Besides the per-record message, the whole validation is marked unsuccessful. The
                // loop still goes on, so later records are checked too.
                this.getValidateResult().setSuccess(false);
            } else if (checkoutStatus == 3) {
                String msg = StringUtils.formatMessage(ResManager.loadKDString("{0}{1}不是当前期间，不能反结账。", "FinalCheckOutAntiCheckValidator_1", "fi-cas-opplugin", new Object[0]), new Object[]{finalcheckout.getDynamicObject("org").getString("name"), finalcheckout.getDynamicObject("period").getString("name")});
                this.addMessage(dataEntities[i], msg, ErrorLevel.FatalError);
                this.getValidateResult().setSuccess(false);
            } else {
                // 当前期间与启用期间一致时，不允许反结账
                long orgId = finalcheckout.getDynamicObject("org").getLong("id");
                // Reads the org's system status record and compares its start and current period
                // ids. Both references are dereferenced directly, so the record and both periods
                // must exist.
                DynamicObject cashMgtInit = SystemStatusCtrolHelper.getSystemStatusCtrol(orgId);
                long startPeriodId = cashMgtInit.getDynamicObject("startperiod").getLong("id");
                long currentPeriodId = cashMgtInit.getDynamicObject("currentperiod").getLong("id");
                // Reversal here would move the org before its start period, so equal ids are
                // rejected.
                if (currentPeriodId == startPeriodId) {
                    String msg = StringUtils.formatMessage(ResManager.loadKDString("{0}当前期间和启用期间一致，不能反结账。", "FinalCheckOutAntiCheckValidator_2", "fi-cas-opplugin", new Object[0]), new Object[]{finalcheckout.getDynamicObject("org").getString("name")});
                    this.addMessage(dataEntities[i], msg, ErrorLevel.FatalError);
                    this.getValidateResult().setSuccess(false);
                }
            }
        }
        //归档校验
        checkArchive(dataEntities);
    }


    /**
     * 归档校验
     */
    @SuppressWarnings("unchecked")
    private void checkArchive(ExtendedDataEntity[] dataEntities) {
        // Both lists keep record order and are not de-duplicated, so an org or period shared by
        // several records appears repeatedly in the request.
        List<DynamicObject> orgList = Arrays.stream(dataEntities).map(v -> v.getDataEntity().getDynamicObject("org")).collect(Collectors.toList());
        List<DynamicObject> periodList = Arrays.stream(dataEntities).map(v -> v.getDataEntity().getDynamicObject("period")).collect(Collectors.toList());

        JSONObject data = new JSONObject();
        JSONArray orgArr = new JSONArray();
        orgList.forEach(v -> orgArr.add(v.getString("number")));
        JSONArray periodNumberArr = new JSONArray();
        periodList.forEach(v -> periodNumberArr.add(v.getString("number")));
        //日记账归档校验类型单据cas_bankjournalformrpt与单据cas_cashjournalformrpt
        JSONArray billtypeNumberArr = new JSONArray();
        billtypeNumberArr.add("cas_bankjournalformrpt");
        billtypeNumberArr.add("cas_cashjournalformrpt");
        //添加扩展校验单据类型
        billtypeNumberArr.addAll(getExtBillTypes());

        data.put("org_number", orgArr);
        data.put("filingperiod_number", periodNumberArr);
        data.put("billtype_number", billtypeNumberArr);
        data.put("type", "1");

        Map<String, Object> requestData = new HashMap<>();
        requestData.put("data", data);
        // Pages of 100 rows are requested until a page comes back short, so every row is examined.
        int pageSize = 100;
        requestData.put("pageSize", pageSize);
        // The loop has no upper bound and stops only on a short page or a failed call. With 250
        // matching rows, pages 1 and 2 return 100 rows each and page 3 returns 50, which ends the
        // loop. With exactly 200 rows, an extra page 3 returns 0 rows and ends it.
        for (int pageNo = 1; ; pageNo++) {
            requestData.put("pageNo", pageNo);
            logger.info("日记账归档查询request：{}", requestData);

            OpenApiResult result = OpenApiSdkUtil.invoke("/v2/aef/aef_acelre/getList", requestData);
            if (result.isStatus()) {
                ApiQueryResult qResult = (ApiQueryResult) result.getData();
                List<Map<String, Object>> rows = qResult.getRows();
                for (Map<String, Object> row : rows) {
                    String orgId = (String) row.get("org_id");
                    String periodId = (String) row.get("filingperiod_id");
                    // Each returned row is compared with every record by string ids. A record
                    // matched by several rows receives the message once per matching row.
                    Arrays.stream(dataEntities).forEach(v -> {
                        DynamicObject finalCheckOut = v.getDataEntity();
                        if (orgId.equals(finalCheckOut.getString("org.id")) && periodId.equals(finalCheckOut.getString("period.id"))) {
                            this.addMessage(v, ResManager.loadKDString("日记账已归档，不允许反结账。",
                                    "FinalCheckOutAntiCheckValidator_3", "fi-cas-opplugin", new Object[0]), ErrorLevel.FatalError);
                        }
                    });
                }
                if (rows.size() < pageSize) {
                    break;
                }
            } else {
                String msg = result.getMessage();
                // An API failure is not tied to one record, so its message goes on the first
                // record. No further pages are requested.
                this.addMessage(this.dataEntities[0], msg, ErrorLevel.FatalError);
                break;
            }
        }
    }


    /**
     * 期末结账归档校验需检查的单据类型
     */
    private List<String> getExtBillTypes() {
        // Builds a proxy over every registered implementation of the extension point, using the
        // interface name as the extension point id.
        PluginProxy<ICheckArchiveBillTypeInterface> pluginProxy = PluginProxy.create(ICheckArchiveBillTypeInterface.class, "kd.sdk.fi.cas.extpoint.closeperiod.ICheckArchiveBillTypeInterface");
        // 通过接口调用第三方插件
        List<List<String>> resultList = pluginProxy.callReplace(service -> service.getOtherBillTypes());
        // Only the first plugin's list is used, and only when it is non-empty. Any other results
        // are ignored.
        if (EmptyUtil.isNoEmpty(resultList) && EmptyUtil.isNoEmpty(resultList.get(0))) {
            logger.info("期末结账反审核校验日记账归档，扩展单据类型:" + resultList.get(0));
            return resultList.get(0);
        }
        return Collections.EMPTY_LIST;
    }

}
