// Stand-in for the platform's AbstractValidator: checks the data entities of an operation.
package kd.bos.entity.validate;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private OperateOption option = OperateOption.create();
    private String entityKey;
    private String operateKey;
    private ValidateResult validateResult = new ValidateResult();

    /**
     * Stand-in driver: sets the validator up as the platform does before {@link #validate()}; the
     * messages of an earlier run are dropped.
     */
    public void initialize(ExtendedDataEntity[] entities, OperateOption option, String entityKey, String operateKey) {
        this.dataEntities = entities;
        this.option = option == null ? OperateOption.create() : option;
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.validateResult = new ValidateResult();
    }

    public abstract void validate();

    public OperateOption getOption() {
        return option;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    /** Stand-in driver: the messages added since {@link #initialize}. */
    public List<OperateErrorInfo> getMessages() {
        return validateResult.getMessages();
    }

    public void addMessage(ExtendedDataEntity entity, String msg, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setMessage(msg);
        info.setLevel(level);
        info.setPkValue(entity.getDataEntity().getPkValue());
        validateResult.getMessages().add(info);
        if (level != ErrorLevel.Warning) {
            validateResult.getRejected().add(entity);
        }
    }

    public void addErrorMessage(ExtendedDataEntity entity, String msg) {
        addMessage(entity, msg, ErrorLevel.Error);
    }
}
