/*
 * Works in two passes so the database is queried once per batch, not once per bill. The first pass
 * collects the distinct org ids of all bills. A single query then fetches the cas_cashmgtinit rows
 * for those orgs that have isfinishinit true. Any bill whose org is not in that set, including an
 * org with no init row at all, gets the error.
 */
package kd.fi.cas.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 资金组织须已结束出纳初始化
 */
public class OrgFinishinitValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Long> orgIds = new HashSet<>();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            orgIds.add(dataEntity.getDataEntity().getLong("org_id"));
        }
        Set<Long> finished = new HashSet<>();
        QFilter filter = new QFilter("org", "in", orgIds).and("isfinishinit", "=", true);
        for (DynamicObject init : QueryServiceHelper.query("cas_cashmgtinit", "org", filter.toArray())) {
            finished.add(init.getLong("org"));
        }
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            if (!finished.contains(dataEntity.getDataEntity().getLong("org_id"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("资金组织未结束出纳初始化。",
                        "OrgFinishinitValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
