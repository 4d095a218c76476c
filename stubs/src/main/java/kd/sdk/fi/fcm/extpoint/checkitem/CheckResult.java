// Stand-in for the platform's close-period check SDK CheckResult: pass flag and messages of one check.
package kd.sdk.fi.fcm.extpoint.checkitem;

import java.util.ArrayList;
import java.util.List;

public class CheckResult {
    private boolean isSuccess;
    private List<String> messages = new ArrayList<>();

    public boolean getIsSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }
}
