/*
 * Decides, for a period-end closing record, whether a balance adjustment sheet must be computed
 * and whether reconciliation initialization is finished. Both answers read the organization's
 * bank-enterprise reconciliation setup through getRecEdc. The helper holds no state and is shared
 * through a single instance.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 期末结账与银企对账
 */
public class FinalCheckOutHelper {
    private static final FinalCheckOutHelper INSTANCE = new FinalCheckOutHelper();

    public static FinalCheckOutHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 结账记录存在，其组织已启用银企对账（cas_rec_edc），且结账期间不早于对账启用期间recperiod时，
     * 需要计算余额调节表。结账检查（isClosePeriod）与结账操作的规则相同。
     */
    public Boolean toCreateBalanceAdjust(DynamicObject finalCheckout, boolean isClosePeriod) {
        // A null record skips both lookups and leads to FALSE.
        DynamicObject recEdc = finalCheckout == null ? null : getRecEdc(finalCheckout);
        DynamicObject period = finalCheckout == null ? null : finalCheckout.getDynamicObject("period");
        if (recEdc == null || period == null) {
            return Boolean.FALSE;
        }
        // Equal begin dates mean "not before", so the reconciliation start period itself returns
        // TRUE. Any period that starts earlier returns FALSE.
        return !period.getDate("begindate").before(recEdc.getDynamicObject("recperiod").getDate("begindate"));
    }

    /**
     * 组织在对账启用期间的对账初始化（cas_rec_init）已完成
     */
    public boolean isFinishInit(DynamicObject finalCheckout) {
        // finalCheckout must not be null here, because it is dereferenced without a guard.
        DynamicObject recEdc = getRecEdc(finalCheckout);
        if (recEdc == null) {
            return false;
        }
        // Only the initialization for the reconciliation start period counts; initializations for
        // other periods are ignored.
        DynamicObject recInit = BusinessDataServiceHelper.loadSingle("cas_rec_init", "id, isfinishinit", new QFilter[]{
                new QFilter("org", "=", finalCheckout.getLong("org_id")), new QFilter("initperiod", "=", recEdc.getLong("recperiod_id"))});
        return recInit != null && recInit.getBoolean("isfinishinit");
    }

    private DynamicObject getRecEdc(DynamicObject finalCheckout) {
        return BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id, recperiod",
                new QFilter[]{new QFilter("org", "=", finalCheckout.getLong("org_id"))});
    }
}
