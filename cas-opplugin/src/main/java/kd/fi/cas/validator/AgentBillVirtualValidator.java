/*
 * Adds an error for each bill whose payer account (payeracctbank) is flagged isvirtual, naming the
 * account number in the message; bills with no payer account are not checked. Each bill is judged
 * alone, so a batch can mix passing and failing bills.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 虚拟账户不能作为代发付款账户
 */
public class AgentBillVirtualValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject accountBank = dataEntity.getDataEntity().getDynamicObject("payeracctbank");
            if (accountBank != null && accountBank.getBoolean("isvirtual")) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("付款账户%s为虚拟账户，不能代发。",
                        "AgentBillVirtualValidator_0", "fi-cas-opplugin"), accountBank.getString("bankaccountnumber")));
            }
        }
    }
}
