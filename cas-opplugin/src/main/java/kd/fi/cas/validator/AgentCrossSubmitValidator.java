/*
 * Checks only bills whose delegated org is set and differs from the fund org, and that have a
 * payer account. For those, it queries bd_accountbanks for the payer account id, narrowed by
 * AccountBankHelper.getOrgAccountFilter for the fund org. If no row comes back, the bill gets the
 * cross-org error.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.AccountBankHelper;

/**
 * 跨组织代发（委托组织不同于资金组织）时，付款账户须为资金组织的账户
 */
public class AgentCrossSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            long orgId = info.getLong("org_id");
            long delegOrgId = info.getLong("delegorg_id");
            // delegorg_id 0 means no delegated org, and an equal org is not cross-org. Both checks
            // run before the query, so same-org bills never reach the database.
            if (delegOrgId != 0L && delegOrgId != orgId && info.getDynamicObject("payeracctbank") != null
                    && QueryServiceHelper.queryOne("bd_accountbanks", "id", new QFilter("id", "=", info.getLong("payeracctbank_id"))
                    .and(AccountBankHelper.getOrgAccountFilter(orgId)).toArray()) == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("跨组织代发时，付款账户须为资金组织的账户。",
                        "AgentCrossSubmitValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
