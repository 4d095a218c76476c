/*
 * Applies only to bills with isdiffcur set. Such a bill fails when dpcurrency is missing, or when
 * dpexchangerate or dpamt has signum zero; a zero rate or amount is treated the same as an empty
 * one. It gets one error however many of the three are missing.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 跨币种代发时，付款币别、付款汇率、付款金额必填
 */
public class AgentPayDiffEmptyValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            if (info.getBoolean("isdiffcur") && (info.getDynamicObject("dpcurrency") == null
                    || info.getBigDecimal("dpexchangerate").signum() == 0 || info.getBigDecimal("dpamt").signum() == 0)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("跨币种代发时，付款币别、付款汇率、付款金额不能为空。",
                        "AgentPayDiffEmptyValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
