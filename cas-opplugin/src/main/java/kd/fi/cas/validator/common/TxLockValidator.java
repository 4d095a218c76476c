/*
 * Guards against overwriting a change made since the bill was read. For each bill it queries the
 * stored modifytime by id on the entity being validated, one query per bill. The bill fails when a
 * stored time exists and the bill's own time is missing or earlier. A bill with no stored row, or
 * no stored time, passes.
 */
package kd.fi.cas.validator.common;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据读取后已被其他事务修改（库中修改时间晚于单据的修改时间）时不能操作
 */
public class TxLockValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObject stored = QueryServiceHelper.queryOne(getEntityKey(), "id,modifytime",
                    new QFilter("id", "=", info.getPkValue()).toArray());
            Date storedTime = stored == null ? null : stored.getDate("modifytime");
            Date time = info.getDate("modifytime");
            // For example, a stored time of 10:05 against a bill time of 10:00 fails, while equal
            // times pass because after() is strict.
            if (storedTime != null && (time == null || storedTime.after(time))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("单据已被其他事务修改，请刷新后重试。",
                        "TxLockValidator_0", "fi-cas-opplugin"));
            }
        }
    }
}
