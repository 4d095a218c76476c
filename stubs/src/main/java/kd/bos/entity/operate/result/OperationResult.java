// Stand-in for the platform's OperationResult: success, success ids and messages of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errorInfos = new ArrayList<>();
    private final List<IOperateInfo> validateInfos = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The live list: a plug-in that adds ids here replaces the default (the processed objects' ids). */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errorInfos.add(info);
    }

    /** Errors added with addErrorInfo (validation messages are not among them). */
    public List<IOperateInfo> getAllErrorInfo() {
        return errorInfos;
    }

    /** Stand-in member: the validators' messages (live list). */
    public List<IOperateInfo> getValidateInfos() {
        return validateInfos;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(errorInfos);
        all.addAll(validateInfos);
        return all;
    }
}
