// Stand-in for the platform's close-period check SDK IClosePeriodCheckPlugin: one check run before closing a period.
package kd.sdk.fi.fcm.extpoint.checkitem;

public interface IClosePeriodCheckPlugin {
    CheckResult execute(CheckContext context) throws Throwable;
}
