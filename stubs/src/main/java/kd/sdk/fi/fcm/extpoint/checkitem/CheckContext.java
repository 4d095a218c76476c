// Stand-in for the platform's close-period check SDK CheckContext: the org and period being closed.
package kd.sdk.fi.fcm.extpoint.checkitem;

public class CheckContext {
    private Long orgId;
    private Long periodId;

    public CheckContext(Long orgId, Long periodId) {
        this.orgId = orgId;
        this.periodId = periodId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }
}
