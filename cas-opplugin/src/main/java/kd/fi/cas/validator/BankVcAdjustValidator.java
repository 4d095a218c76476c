/*
 * Reads the endDate option once and parses it with the pattern yyyy-MM-dd HH:mm:ss. A missing or
 * unparsable value makes every bill fail with the date error. Otherwise each bill that lacks an
 * org, bank account or currency fails. Both messages are added at FatalError level.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.cas.util.DateUtils;

/**
 * 银行余额调节表生成校验：须有截止日期（yyyy-MM-dd HH:mm:ss），且每条记录须有资金组织、银行账户和币种
 */
public class BankVcAdjustValidator extends AbstractValidator {

    @Override
    public void validate() {
        boolean noEndDate = DateUtils.stringToDate(getOption().getVariableValue("endDate", null), "yyyy-MM-dd HH:mm:ss") == null;
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bankVc = dataEntity.getDataEntity();
            // The date error takes precedence: when no date is set, the org, account and currency
            // check is not reached, so each bill gets exactly one message.
            if (noEndDate) {
                this.addMessage(dataEntity, ResManager.loadKDString("请选择截止日期。", "BankVcAdjustValidator_0", "fi-cas-opplugin", new Object[0]), ErrorLevel.FatalError);
            } else if (bankVc.getDynamicObject("org") == null || bankVc.getDynamicObject("accountbank") == null || bankVc.getDynamicObject("currency") == null) {
                this.addMessage(dataEntity, ResManager.loadKDString("资金组织、银行账户和币种不能为空，无法生成银行余额调节表。", "BankVcAdjustValidator_1", "fi-cas-opplugin", new Object[0]), ErrorLevel.FatalError);
            }
        }
    }
}
