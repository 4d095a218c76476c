// Stand-in for the platform's ExchangeRateService: exchange-rate table settings read from the store.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExchangeRateService {
    public static boolean isEnableExchangeRateExpiryDate(Long tableId) {
        DynamicObject table = QueryServiceHelper.queryOne("bd_exratetable", "enableexpirydate", new QFilter[]{new QFilter("id", "=", tableId)});
        return table != null && table.getBoolean("enableexpirydate");
    }
}
