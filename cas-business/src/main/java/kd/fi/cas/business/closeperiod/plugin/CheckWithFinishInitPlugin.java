/*
 * Blocks period close for an organisation when its bank reconciliation is not ready. When the org
 * has a `cas_rec_edc` record, the reconciliation initialization for that record's `recperiod` must
 * be finished, or the check fails at once. Otherwise `BalanceCalculateService` is set up with the
 * org list and checkout map built here, and `calc` returns adjustment rows. Every row whose
 * adjusted journal amount differs from its adjusted statement amount adds an error naming the org,
 * bank account number and currency. Any such error fails the result.
 */
package kd.fi.cas.business.closeperiod.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.service.BalanceCalculateService;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.FinalCheckOutHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckResult;
import kd.sdk.fi.fcm.extpoint.checkitem.IClosePeriodCheckPlugin;

/**
 * 银行对账状态与对账初始化状态检查
 */
public class CheckWithFinishInitPlugin implements IClosePeriodCheckPlugin {
    /**
     * Receives the balance figures logged for each adjustment row.
     */
    private static final Log logger = LogFactory.getLog(CheckWithFinishInitPlugin.class);
    /**
     * Held per plugin instance, so each `execute` call overwrites the org list and map from the
     * previous call before running `calc`.
     */
    private BalanceCalculateService balanceCalculateService = new BalanceCalculateService();

    @Override
    public CheckResult execute(CheckContext checkContext) throws Throwable {
        // Starts as a success, and only the failure branches below change it.
        CheckResult checkResult = new CheckResult();
        checkResult.setIsSuccess(true);
        Long orgId = checkContext.getOrgId();
        // Reused for two queries: first it selects the org's `cas_rec_edc` row, then it is
        // narrowed by period for the `cas_rec_init` lookup.
        QFilter filter = new QFilter("org", "=", orgId);
        DynamicObject recEdc = BusinessDataServiceHelper.loadSingle("cas_rec_edc",
                "id, recperiod", new QFilter[]{filter});

        // 查询部分
        QFilter checkStatus = new QFilter("org", "=", orgId);
        // Only final checkout records whose `checkoutstatus` is one of the three listed codes are
        // loaded, so `finalcheckobj` may be absent.
        checkStatus.and("checkoutstatus", "in", Arrays.asList("1", "2", "4"));
        DynamicObject finalcheckobj = BusinessDataServiceHelper.loadSingle("cas_finalcheckout", new QFilter[]{checkStatus});
        // Stays empty unless a `cas_rec_edc` record exists and a balance adjustment is called for,
        // in which case `calc` still runs with no orgs.
        List<Long> orgIdList = new ArrayList<>(10);
        Map<Long, DynamicObject> orgDyObjMap = new HashMap<>(16);

        if (EmptyUtil.isNoEmpty(recEdc)) {
            // Decides from the loaded checkout record whether this org's balance adjustment should
            // be computed; only then is the org and its checkout record registered for `calc`.
            Boolean isCreateBalanceAdjust = FinalCheckOutHelper.getInstance().toCreateBalanceAdjust(finalcheckobj, true);
            if (isCreateBalanceAdjust) {
                orgIdList.add(orgId);
                orgDyObjMap.put(orgId, finalcheckobj);
            }

            DynamicObject recPeriod = recEdc.getDynamicObject("recperiod");
            // Ties the init lookup to the reconciliation period, so an init record of another
            // period does not satisfy the check.
            filter.and(new QFilter("initperiod", "=", recPeriod.getPkValue()));
            DynamicObject recInitObject = BusinessDataServiceHelper.loadSingle("cas_rec_init", "id, isfinishinit", new QFilter[]{filter});
            // A missing init record counts the same as an unfinished one. Returning here skips the
            // balance calculation entirely, so only this single message is reported.
            if (EmptyUtil.isEmpty(recInitObject) || !recInitObject.getBoolean("isfinishinit")) {
                checkResult.setIsSuccess(false);
                List<String> errorMsg = new ArrayList<>(1);
                errorMsg.add(ResManager.loadKDString("银企对账平衡后才允许结账，请先完成对账初始化再结账。", "CheckWithFinishInitPlugin_0", "fi-cas-common", new Object[0]));
                checkResult.setMessages(errorMsg);
                return checkResult;
            }
        }
        // Both setters must run before `calc`, which reads the orgs and their checkout records
        // from the service.
        balanceCalculateService.setOrgList(orgIdList);
        balanceCalculateService.setOrgDynamic(orgDyObjMap);

        List<DynamicObject> adjustList = balanceCalculateService.calc();

        // 调整后日记账余额与对账单余额不相等的，不能结账
        Set<Long> removeAdjustOrgIds = new HashSet<>(adjustList.size());
        List<String> errorMsg = new ArrayList<>(1);
        for (int i = 0; i < adjustList.size(); i++) {
            BigDecimal adjustJournalAmt = adjustList.get(i).getBigDecimal("adjustjournalamt");//日记账
            BigDecimal adjustStatementAmt = adjustList.get(i).getBigDecimal("adjuststatementamt");//对账单
            Long adjustOrgId = adjustList.get(i).getDynamicObject("org").getLong("id");
            // Values equal to zero at any scale, such as 0.00, are replaced by plain zero so the
            // log shows 0; the comparison at 90 ignores scale either way.
            if (adjustStatementAmt.compareTo(BigDecimal.ZERO) == 0) {
                adjustStatementAmt = BigDecimal.ZERO;
            }
            if (adjustJournalAmt.compareTo(BigDecimal.ZERO) == 0) {
                adjustJournalAmt = BigDecimal.ZERO;
            }
            logger.info("=======结账平不平：adjustJournalAmt：{}， adjustStatementAmt：{}", adjustJournalAmt, adjustStatementAmt);
            // Equality ignores scale, e.g. 100.00 against 100.0 counts as balanced. Any
            // difference, even 0.01, produces an error.
            if (adjustJournalAmt.compareTo(adjustStatementAmt) != 0) {
                String curMes = "";
                Long bankAccountId = adjustList.get(i).getLong("bankaccount_id");
                DynamicObject bankAccount = AccountBankHelper.getAccountBankById(bankAccountId);
                Long currency = adjustList.get(i).getLong("currency_id");
                DynamicObjectCollection currencyCol = bankAccount.getDynamicObjectCollection("currency");
                // Looks up the currency's display name among the account's currency entries by
                // matching `currency_id`. If no entry matches, the currency part of the message
                // stays blank.
                for (DynamicObject cur : currencyCol) {
                    Long currencyId = cur.getDynamicObject("fbasedataid").getLong("id");
                    if (currency.compareTo(currencyId) == 0) {
                        curMes = cur.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue();
                    }
                }
                DynamicObject org = OrgHelper.getOrgById(adjustOrgId);

                // Fills placeholders {0}, {1} and {2} with the org name, the bank account number
                // and the currency name.
                String msg = StringUtils.formatMessage(ResManager.loadKDString(
                        "组织：{0}、账户：{1}、币种：{2}对应的余额调节表调整后余额不平，不能结账。", "FinalCheckOutCheckValidator_0",
                        "fi-cas-opplugin", new Object[0]),
                        org.getString("name"), bankAccount.getString("bankaccountnumber"), curMes);
                errorMsg.add(msg);
                logger.info("=======日记账余额" + adjustJournalAmt + "---对账单" + adjustStatementAmt);
                removeAdjustOrgIds.add(adjustOrgId);
                // Drops all of this org's rows from `adjustList`, and those of any org already
                // collected, while the loop is still walking the list.
                removeAdjust(adjustList, removeAdjustOrgIds);
            }
        }

        // All collected messages are returned together, one per unbalanced row found.
        if (!errorMsg.isEmpty()) {
            checkResult.setIsSuccess(false);
            checkResult.setMessages(errorMsg);
            return checkResult;
        }
        return checkResult;
    }

    /**
     * Gathers the rows whose org id is in the set, then removes them from the caller's list in one
     * `removeAll`, mutating that list in place. An empty id set returns without touching the list.
     */
    private void removeAdjust(List<DynamicObject> adjustList, Set<Long> removeAdjustOrgIds) {
        if (removeAdjustOrgIds.size() == 0) {
            return;
        }
        Set<DynamicObject> removeAdjust = new HashSet<>(removeAdjustOrgIds.size());
        for (int i = 0; i < adjustList.size(); i++) {
            DynamicObject adjust = adjustList.get(i);
            Long orgId = adjustList.get(i).getDynamicObject("org").getLong("id");
            if (removeAdjustOrgIds.contains(orgId)) {
                removeAdjust.add(adjust);
            }
        }
        if (removeAdjust.size() > 0) {
            adjustList.removeAll(removeAdjust);
        }
    }
}
