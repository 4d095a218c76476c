/*
 * Runs write-back at once: each task creates a new consumer from its class and calls accept with
 * the source type, bill and operation.
 */
package kd.fi.cas.business.writeback;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * 回写任务
 */
public class WriteBackTaskHelper {

    /**
     * 实时回写：立即由消费者回写单据的源单
     */
    public static void addRealtimeTask(DynamicObject bill, String sourceType, WriteBackOperateEnum op,
            Class<? extends IWriteBackConsumer> consumer) {
        newConsumer(consumer).accept(sourceType, bill, op);
    }

    static IWriteBackConsumer newConsumer(Class<? extends IWriteBackConsumer> consumer) {
        try {
            // Needs an accessible no-argument constructor; any reflection failure is rethrown as
            // IllegalStateException.
            return consumer.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
