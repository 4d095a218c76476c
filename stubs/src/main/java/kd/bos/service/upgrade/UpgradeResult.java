// Stand-in for the platform's UpgradeResult: outcome of an upgrade step; each setLog call adds a line.
package kd.bos.service.upgrade;

public class UpgradeResult {
    private String el;
    private final StringBuilder log = new StringBuilder();
    private String errorInfo;
    private boolean success = true;

    public void setEl(String el) {
        this.el = el;
    }

    public String getLog() {
        return log.toString();
    }

    public void setLog(String line) {
        log.append(line).append('\n');
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
