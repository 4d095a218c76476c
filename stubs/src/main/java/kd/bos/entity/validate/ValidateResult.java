// Stand-in for the platform's ValidateResult: a validator's messages and the entities they reject.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
    private boolean success = true;
    private final List<OperateErrorInfo> messages = new ArrayList<>();
    private final Set<ExtendedDataEntity> rejected = new HashSet<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** All messages in the order they were added. */
    public List<OperateErrorInfo> getMessages() {
        return messages;
    }

    /** Entities with an Error or FatalError message (identity). */
    public Set<ExtendedDataEntity> getRejected() {
        return rejected;
    }
}
