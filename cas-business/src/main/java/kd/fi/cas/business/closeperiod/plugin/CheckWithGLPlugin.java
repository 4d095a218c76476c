/*
 * Close-period check that asks `GLBusinessHelper.getCheckWithGL` for messages about the context's
 * org and period, passing false as the third argument. It marks the result failed, carrying those
 * messages, only when the returned list is non-empty, and otherwise reports success.
 */
package kd.fi.cas.business.closeperiod.plugin;

import java.util.List;

import kd.fi.cas.helper.GLBusinessHelper;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckResult;
import kd.sdk.fi.fcm.extpoint.checkitem.IClosePeriodCheckPlugin;

/**
 * 总账检查
 */
public class CheckWithGLPlugin implements IClosePeriodCheckPlugin {
    @Override
    public CheckResult execute(CheckContext checkContext) throws Throwable {
        CheckResult checkResult = new CheckResult();
        checkResult.setIsSuccess(true);

        Long orgId = checkContext.getOrgId();
        Long periodId = checkContext.getPeriodId();

        List<String> errorMsg = GLBusinessHelper.getCheckWithGL(orgId, periodId, false);
        if (!errorMsg.isEmpty()) {
            checkResult.setIsSuccess(false);
            checkResult.setMessages(errorMsg);
        }
        return checkResult;
    }
}
