/*
 * Passes each bill, with its sourcebilltype and the operation fixed at construction, to one shared
 * AgentWriteBackConsumer. Any non-null string it returns becomes that bill's error message. A null
 * return lets the bill pass, so what is checked for each source type and operation lives in the
 * consumer.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * 按回写操作校验代发单的源单（如提交时源单可代发余额足够）
 */
public class AgentPayBillWriteValidator extends AbstractValidator {
    private final WriteBackOperateEnum operate;

    public AgentPayBillWriteValidator(WriteBackOperateEnum operate) {
        this.operate = operate;
    }

    @Override
    public void validate() {
        AgentWriteBackConsumer consumer = new AgentWriteBackConsumer();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String error = consumer.accept(info.getString("sourcebilltype"), info, operate);
            if (error != null) {
                this.addErrorMessage(dataEntity, error);
            }
        }
    }
}
