/*
 * Adds an error to each bill whose settlement type BaseDataHelper classes as cash but which has no
 * accountcash. Bills with other settlement types are not checked, whatever their cash account.
 */
package kd.fi.cas.validator.agent;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.BaseDataHelper;

/**
 * 现金结算的代发单须填写现金账户
 */
public class AgentAccountCashValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            if (BaseDataHelper.isSettleTypeCash(info.getDynamicObject("settletype")) && info.getDynamicObject("accountcash") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("结算方式为现金时，现金账户不能为空。",
                        "AgentAccountCashValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
