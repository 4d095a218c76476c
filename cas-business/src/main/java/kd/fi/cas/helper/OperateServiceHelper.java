/*
 * Acts as a pass-through that runs a named operation on entity objects via the platform operation
 * service and returns its OperationResult.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 操作服务：按操作编码执行实体的操作
 */
public class OperateServiceHelper {

    /**
     * 执行操作（含操作插件与校验器），返回操作结果
     */
    public static OperationResult execOperate(String opKey, String entity, DynamicObject[] objects, OperateOption option) {
        return OperationServiceHelper.executeOperate(opKey, entity, objects, option);
    }
}
