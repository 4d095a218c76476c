/*
 * Adds an error to each bill whose settlement type BaseDataHelper classes as digital RMB while its
 * currency number is anything but "CNY", including a missing number. Other settlement types pass
 * regardless of currency.
 */
package kd.fi.cas.validator.agent;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.BaseDataHelper;

/**
 * 数字人民币结算的代发单币别须为人民币（CNY）
 */
public class AgentDcepSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            if (BaseDataHelper.isSettleTypeDcep(info.getDynamicObject("settletype")) && !"CNY".equals(info.getString("currency.number"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("结算方式为数字人民币时，币别须为人民币。",
                        "AgentDcepSubmitValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
