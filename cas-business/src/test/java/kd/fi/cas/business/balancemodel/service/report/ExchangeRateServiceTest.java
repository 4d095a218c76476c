/*
 * Checks ExchangeRateService.getExchgRateDs against the exchange-rate scenario. load reads the
 * scenario, merges optional entity arrays into its store and loads it. rates feeds a one-column
 * dataset of currency ids to the service for org 1 and date 2024-03-01, then maps each returned
 * currency id to its rate.
 */
package kd.fi.cas.business.balancemodel.service.report;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDBizException;
import kd.bos.start.Scenario;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;

class ExchangeRateServiceTest {
    private static JSONObject load(String json) throws Exception {
        JSONObject s = Scenario.read("../scenarios/2-exchange-rate.json");
        if (json != null) {
            // putAll swaps whole entity arrays under the same key, so a merged entity keeps only
            // the records given in the text.
            s.getJSONObject("store").putAll(JSONObject.parseObject(json));
        }
        Scenario.load(s);
        return s;
    }

    private static Map<Long, BigDecimal> rates(Long tableId, long... currencyIds) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        for (long id : currencyIds) {
            rows.add(new Object[]{id});
        }
        DataSet ds = Algo.create("t").createDataSet(rows, new RowMeta(new Field[]{new Field("fcurrencyid", DataType.LongType)}));
        // A TreeMap keeps the ids in order so toString is stable, and a currency passed twice
        // leaves one entry.
        Map<Long, BigDecimal> rates = new TreeMap<>();
        for (Row row : new ExchangeRateService().getExchgRateDs(ds, 1L, tableId, DateUtils.parseDate("2024-03-01", "yyyy-MM-dd"))) {
            // Trailing zeros are stripped so 7.20 prints as 7.2.
            rates.put(row.getLong("fcurrencyid"), row.getBigDecimal("fexchgRate").stripTrailingZeros());
        }
        return rates;
    }

    /** Table of the superior org; latest direct rate effective by the date, or the indirect rate of a reversed row. */
    @Test
    void ratePerDistinctCurrency() throws Exception {
        load(null);
        assertEquals("{1=1, 2=7.2, 3=7.8}", rates(null, 2, 3, 2, 1).toString());
    }

    @Test
    void expiredRatesAreSkippedWhenTheTableUsesExpiry() throws Exception {
        JSONObject s = load(null);
        JSONObject store = s.getJSONObject("store");
        // With expiry enabled on the table, the second rate row ends on 2024-02-15, before the
        // query date, so it is left out and currency 2 of table 5 gets 7.1.
        store.getJSONArray("bd_exratetable").getJSONObject(0).put("enableexpirydate", true);
        store.getJSONArray("bd_exrate_tree").getJSONObject(0).put("expirydate", "2024-12-31");
        store.getJSONArray("bd_exrate_tree").getJSONObject(1).put("expirydate", "2024-02-15");
        Scenario.load(s);
        assertEquals("{2=7.1}", rates(5L, 2).toString());
    }

    @Test
    void missingRateNamesTheLastOrgAndPair() throws Exception {
        load("{\"bd_currency\": [{\"id\": 1, \"name\": \"人民币\"}, {\"id\": 4, \"name\": \"日元\"}]}");
        // Currency 4 has no rate row, so the service throws a message naming the last org tried
        // and the pair.
        KDBizException e = assertThrows(KDBizException.class, () -> rates(null, 2, 4));
        assertEquals("总部找不到日元兑人民币汇率", e.getMessage());
    }
}
