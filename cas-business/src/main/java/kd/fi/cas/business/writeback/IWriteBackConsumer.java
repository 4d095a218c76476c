package kd.fi.cas.business.writeback;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * 回写源单的消费者
 */
public interface IWriteBackConsumer {

    /**
     * 按操作回写单据的源单
     *
     * @param sourceType 源单类型
     * @param bill       单据
     * @param op         回写操作
     * @return 校验不通过的提示，通过时为 null
     */
    String accept(String sourceType, DynamicObject bill, WriteBackOperateEnum op);
}
