/*
 * Checks final check-out records before closing by requiring balanced bank reconciliation for
 * qualifying orgs. A GL check then runs outside the close-period flow. Records that need a balance
 * check are grouped by org id and handed to the injected BalanceCalculateService. Its setters must
 * be called before calc, which returns adjustment rows. Any row whose adjusted journal amount
 * differs from its adjusted statement amount puts a fatal message on that org's record and marks
 * the org as unbalanced. The close-period flow is detected by the closeCacheKey option variable.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.service.BalanceCalculateService;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.FinalCheckOutHelper;
import kd.fi.cas.helper.GLBusinessHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.StringUtils;

public class FinalCheckOutCheckValidator extends AbstractValidator {
    /**
     * The service is injected and stateful: validate overwrites its org list and org map on every
     * call.
     */
    private BalanceCalculateService balanceCalculateService;

    public FinalCheckOutCheckValidator(BalanceCalculateService balanceCalculateService) {
        this.balanceCalculateService = balanceCalculateService;
    }

    private static final Log logger = LogFactory.getLog(FinalCheckOutCheckValidator.class);

    @Override
    public void validate() {
        boolean isClosePeriod = this.getOption().containsVariable("closeCacheKey");
        List<Long> orgIdList = new ArrayList<Long>(dataEntities.length);
        Map<Long, DynamicObject> orgDyObjMap = new HashMap<Long, DynamicObject>(dataEntities.length);
        Map<Long, ExtendedDataEntity> orgExDataMap = new HashMap<Long, ExtendedDataEntity>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject finalCheckout = dataEntity.getDataEntity();
            Long orgId = finalCheckout.getDynamicObject("org").getLong("id");
            // Records that need no balance check are not sent to the service. They still reach the
            // GL check below because their org is never marked unbalanced.
            Boolean checkBalance = FinalCheckOutHelper.getInstance().toCreateBalanceAdjust(finalCheckout, isClosePeriod);
            if (checkBalance) {
                // Outside the close-period flow, reconciliation initialization must be finished
                // before the record qualifies. Otherwise the record gets a fatal message and is
                // left out of the calculation.
                if (isClosePeriod || FinalCheckOutHelper.getInstance().isFinishInit(finalCheckout)) {
                    orgIdList.add(orgId);
                    // Both maps are keyed by org id, so when two records share an org the later
                    // record wins. orgIdList, by contrast, holds that id twice.
                    orgDyObjMap.put(orgId, finalCheckout);
                    orgExDataMap.put(orgId, dataEntity);
                } else {
                    this.addMessage(dataEntity, ResManager.loadKDString("当前结账期间已启用银企对账并且银企对账平衡后才允许结账，请先完成对账初始化再结账。", "FinalCheckOutCheckValidator_1", "fi-cas-opplugin", new Object[0]), ErrorLevel.FatalError);
                }
            }
        }
        balanceCalculateService.setOrgList(orgIdList);
        balanceCalculateService.setOrgDynamic(orgDyObjMap);
        List<DynamicObject> adjustList = balanceCalculateService.calc();
        Set<Long> removeAdjustOrgIds = new HashSet<Long>(adjustList.size());
        for (int i = 0; i < adjustList.size(); i++) {
            BigDecimal adjustJournalAmt = adjustList.get(i).getBigDecimal("adjustjournalamt");
            BigDecimal adjustStatementAmt = adjustList.get(i).getBigDecimal("adjuststatementamt");
            Long orgId = adjustList.get(i).getDynamicObject("org").getLong("id");
            // Replaces scaled zeros such as 0.00 with plain ZERO, which only changes the logged
            // form. compareTo below ignores scale, so 100.00 and 100.0 count as equal.
            if (adjustStatementAmt.compareTo(BigDecimal.ZERO) == 0) {
                adjustStatementAmt = BigDecimal.ZERO;
            }
            if (adjustJournalAmt.compareTo(BigDecimal.ZERO) == 0) {
                adjustJournalAmt = BigDecimal.ZERO;
            }
            logger.info("=======结账平不平：adjustJournalAmt：{}， adjustStatementAmt：{}", adjustJournalAmt, adjustStatementAmt);
            // For example, journal 1000.00 against statement 950.00 is unequal, so the org is
            // rejected.
            if (adjustJournalAmt.compareTo(adjustStatementAmt) != 0) {
                //获取账号id
                String curMes = "";
                Long bankAccountId = adjustList.get(i).getLong("bankaccount_id");
                DynamicObject bankAccount = AccountBankHelper.getAccountBankById(bankAccountId);

                Long currency = adjustList.get(i).getLong("currency_id");
                DynamicObjectCollection currencyCol = bankAccount.getDynamicObjectCollection("currency");
                // Finds the row's currency among the account's currencies to show its name. If
                // nothing matches, the message shows an empty currency.
                for (DynamicObject cur : currencyCol) {
                    Long currencyId = cur.getDynamicObject("fbasedataid").getLong("id");
                    if (currency.compareTo(currencyId) == 0) {
                        curMes = cur.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue();
                    }
                }
                DynamicObject org = OrgHelper.getOrgById(orgId);
                String msg = StringUtils.formatMessage(ResManager.loadKDString("组织：{0}、账户：{1}、币种：{2}对应的余额调节表调整后余额不平，不能结账。", "FinalCheckOutCheckValidator_0", "fi-cas-opplugin", new Object[0]), new Object[]{org.getString("name"), bankAccount.getString("bankaccountnumber"), curMes});
                logger.info("=======日记账余额" + adjustJournalAmt + "---对账单" + adjustStatementAmt);
                // One message is added per unbalanced row, so an org with several unbalanced
                // account and currency rows gets several messages on its record.
                this.addMessage(orgExDataMap.get(orgId), msg, ErrorLevel.FatalError);
                removeAdjustOrgIds.add(orgId);
            }
        }
        // Drops every row of an unbalanced org, including that org's balanced rows.
        this.removeAdjust(adjustList, removeAdjustOrgIds);
        // The GL check runs per record, only outside the close-period flow, and only for balanced
        // orgs configured for it.
        if (!isClosePeriod) {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject finalcheckout = dataEntity.getDataEntity();
                long orgId = finalcheckout.getDynamicObject("org").getLong("id");
                DynamicObject period = finalcheckout.getDynamicObject("period");
                if (!removeAdjustOrgIds.contains(orgId) && GLBusinessHelper.isCheckWithGl(orgId)) {
                    logger.info("gl check start");
                    // The method's return value is not read here.
                    GLBusinessHelper.checkWithGL(orgId, period.getLong("id"), Boolean.FALSE);
                }
            }
        }
    }

    /**
     * Removes, in one removeAll call, every adjustment row whose org id is in the given set. An
     * empty set returns immediately.
     */
    private void removeAdjust(List<DynamicObject> adjustList, Set<Long> removeAdjustOrgIds) {
        if (removeAdjustOrgIds.size() == 0) {
            return;
        }
        Set<DynamicObject> removeAdjust = new HashSet<DynamicObject>(removeAdjustOrgIds.size());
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
