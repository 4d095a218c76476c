// Stand-in for the platform's AbstractOperate: a form operation by its key.
package kd.bos.form.operate;

public abstract class AbstractOperate {
    private final String operateKey;

    public AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
