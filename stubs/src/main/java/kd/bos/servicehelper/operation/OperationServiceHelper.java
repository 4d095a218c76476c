// Stand-in for the platform's OperationServiceHelper: runs an operation with the plug-ins that the
// metadata registers for (entity, operation key).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

public class OperationServiceHelper {

    /**
     * Calls onPreparePropertys, onAddValidators, the validators (an entity with an Error or
     * FatalError message is left out of the rest of the run and the result fails; nothing more
     * runs when none is left), beforeExecuteOperationTransaction, beginOperationTransaction (may
     * replace the entities), the save for "save"/"submit" ("submit" sets billstatus B first), then
     * afterExecuteOperationTransaction. The success ids are the processed entities' ids unless a
     * plug-in added ids itself. A KDBizException ends the run: success false, its text as message.
     * There is no rollback of what was saved before it.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : EntityMetadataCache.getOperationPlugins(entityNumber, operationKey)) {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) newInstance(className);
            plugin.initialize(opt, result);
            plugins.add(plugin);
        }
        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onPreparePropertys(prepare);
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onAddValidators(validators);
            }
            List<ExtendedDataEntity> kept = new ArrayList<>();
            for (DynamicObject obj : dataEntities) {
                kept.add(new ExtendedDataEntity(obj));
            }
            for (AbstractValidator validator : validators.getValidators()) {
                if (kept.isEmpty()) {
                    break;
                }
                validator.initialize(kept.toArray(new ExtendedDataEntity[0]), opt, entityNumber, operationKey);
                validator.validate();
                result.getValidateInfos().addAll(validator.getMessages());
                boolean rejected = kept.removeAll(validator.getValidateResult().getRejected());
                if (rejected || !validator.getValidateResult().isSuccess()) {
                    result.setSuccess(false);
                }
            }
            if (kept.isEmpty() && dataEntities.length > 0) {
                return result;
            }
            DynamicObject[] objs = new DynamicObject[kept.size()];
            for (int i = 0; i < objs.length; i++) {
                objs[i] = kept.get(i).getDataEntity();
            }
            BeforeOperationArgs before = new BeforeOperationArgs(objs);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
            }
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(objs);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(begin);
            }
            objs = begin.getDataEntities();
            if ("submit".equals(operationKey)) {
                for (DynamicObject obj : objs) {
                    obj.set("billstatus", "B");
                }
            }
            if ("save".equals(operationKey) || "submit".equals(operationKey)) {
                SaveServiceHelper.save(objs);
            }
            AfterOperationArgs after = new AfterOperationArgs(objs);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.afterExecuteOperationTransaction(after);
            }
            if (result.getSuccessPkIds().isEmpty()) {
                for (DynamicObject obj : objs) {
                    if (obj.getPkValue() != null) {
                        result.getSuccessPkIds().add(obj.getPkValue());
                    }
                }
            }
        } catch (KDBizException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /** A plug-in instance by class name. */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
