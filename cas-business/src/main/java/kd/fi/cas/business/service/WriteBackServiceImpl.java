/*
 * Sends a batch of bills to realtime write-back one by one, passing each bill's own
 * sourcebilltype, so one call can cover bills from different source types.
 */
package kd.fi.cas.business.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.writeback.IWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * 批量回写源单
 */
public class WriteBackServiceImpl {
    private static final WriteBackServiceImpl INSTANCE = new WriteBackServiceImpl();

    public static WriteBackServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 逐张单据按其源单类型回写
     */
    public void batchWrite(List<DynamicObject> bills, WriteBackOperateEnum op, Class<? extends IWriteBackConsumer> consumer) {
        for (DynamicObject bill : bills) {
            // Each bill gets its own consumer instance and is fully handled before the next bill
            // starts.
            WriteBackTaskHelper.addRealtimeTask(bill, bill.getString("sourcebilltype"), op, consumer);
        }
    }
}
