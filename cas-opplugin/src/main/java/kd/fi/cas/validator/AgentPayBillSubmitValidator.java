/*
 * Sums e_amount over all entry rows of each bill and adds one error when the sum is zero or
 * negative. A bill with no entry rows sums to zero and therefore fails. Rows may still be negative
 * as long as the total stays above zero.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 代发明细金额合计须大于0
 */
public class AgentPayBillSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection("entry")) {
                total = total.add(row.getBigDecimal("e_amount"));
            }
            if (total.signum() <= 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("代发明细金额合计须大于0。",
                        "AgentPayBillSubmitValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
