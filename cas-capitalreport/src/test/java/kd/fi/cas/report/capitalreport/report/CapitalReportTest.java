/*
 * Tests the capital summary, daily and Qing daily reports on JSON scenarios. load puts a scenario
 * in place and returns its call object, and run turns the call's filter into a ReportQueryParam
 * and queries CapitalDataSum or CapitalDataDay. where, one and amounts pick rows by field values
 * and compare amounts as plain text. Several tests edit the call or the store and run again, so
 * each assertion sees the data as it stood after the edits before it.
 */
package kd.fi.cas.report.capitalreport.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.start.Scenario;
import kd.fi.cas.report.capitalreport.qing.CapitalDataDayQing;

class CapitalReportTest {

    /** Loads the scenario into the stand-in and returns its call. */
    static JSONObject load(String name) throws Exception {
        JSONObject scenario = Scenario.read("../scenarios/" + name + ".json");
        Scenario.load(scenario);
        return scenario.getJSONObject("call");
    }

    /** Runs a report call as the platform does: a filter field named in filterRefs holds the object(s) of those ids. */
    static List<Row> run(JSONObject call) {
        ReportQueryParam param = new ReportQueryParam();
        JSONObject refs = call.getJSONObject("filterRefs");
        for (Map.Entry<String, Object> e : call.getJSONObject("filter").entrySet()) {
            // Keys absent from filterRefs get null here and pass their JSON value as is, such as
            // numbers, text and flags.
            String entity = refs.getString(e.getKey());
            Object v = e.getValue();
            // A list of ids becomes a collection of the loaded objects, and one id becomes a
            // single object; both load from the entity named in filterRefs.
            if (entity != null && v instanceof JSONArray) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                ((JSONArray) v).forEach(id -> rows.add(BusinessDataServiceHelper.loadSingle(((Number) id).longValue(), entity)));
                v = rows;
            } else if (entity != null) {
                v = BusinessDataServiceHelper.loadSingle(((Number) v).longValue(), entity);
            }
            param.getFilter().addFilterItem(e.getKey(), Store.value(v));
        }
        // Any class name ending in CapitalDataSum runs the summary report; every other name runs
        // the daily one.
        boolean sum = call.getString("class").endsWith("CapitalDataSum");
        return rows(sum ? new CapitalDataSum().query(param, null) : new CapitalDataDay().query(param, null));
    }

    static List<Row> rows(DataSet ds) {
        List<Row> rows = new ArrayList<>();
        ds.forEach(rows::add);
        return rows;
    }

    /** The rows whose fields have the values given as name, value, name, value ... */
    static List<Row> where(List<Row> rows, Object... pairs) {
        return rows.stream().filter(r -> {
            for (int i = 0; i < pairs.length; i += 2) {
                // Values compare as text, so the integer 0 matches "0", and a null field value
                // matches only the text "null".
                if (!String.valueOf(pairs[i + 1]).equals(String.valueOf(r.get((String) pairs[i])))) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
    }

    static Row one(List<Row> rows, Object... pairs) {
        List<Row> found = where(rows, pairs);
        // Exactly one row must match; the failure message lists what was found.
        assertEquals(1, found.size(), "rows " + found);
        return found.get(0);
    }

    static void amounts(Row row, String fields, String... values) {
        String[] names = fields.split(",");
        for (int i = 0; i < names.length; i++) {
            BigDecimal v = row.getBigDecimal(names[i]);
            // A null expected value requires the field to be null; 1500.00 strips to 1.5E+3, and
            // toPlainString turns it back into 1500.
            assertEquals(values[i], v == null ? null : v.stripTrailingZeros().toPlainString(), names[i] + " of " + row);
        }
    }

    @Test
    void summaryByPeriodGivesRowsPerPeriodWithSubtotalsAndTotal() throws Exception {
        List<Row> rows = run(load("7-capital-sum-period"));
        assertEquals(13, rows.size());
        assertEquals(5, where(rows, "periodname", "2024-01", "sumlevel", 0).size());
        // opening 1000 USD, January +500, at 7.1
        amounts(one(rows, "periodname", "2024-02", "currencyname", "USD"),
                "daystart,daystartcalc,debitamount,yearstart,yearstartcalc,yeardebit,yearbalance,yearbalancecalc",
                "1500", "10650", "0", "1000", "7100", "500", "1500", "10650");
        // January's Cash A opening 1000 plus debit 200 gives balance 1200.
        amounts(one(rows, "periodname", "2024-01", "accountbank", "Cash A"), "monthstart,debitamount,monthbalance", "1000", "200", "1200");
        Row febSubtotal = one(rows, "periodname", "2024-02", "sumlevel", 1);
        assertEquals("小计", febSubtotal.get("orgname"));
        // The subtotal carries only converted sums, so daystart is null: 42350 + 1100 - 3050 =
        // 40400.
        amounts(febSubtotal, "daystart,daystartcalc,debitamountcalc,creditamountcalc,monthbalancecalc", null, "42350", "1100", "3050", "40400");
        // the total across periods keeps the period amounts, balances are 0
        Row total = rows.get(12);
        assertEquals(3, total.getInteger("sumlevel"));
        assertEquals("合计", total.get("periodname"));
        amounts(total, "debitamountcalc,creditamountcalc,monthstartcalc,yearbalancecalc,debitamount", "4850", "3050", "0", "0", null);
    }

    @Test
    void summaryByDateForOpenOrgsHasBankAccountsOnlyAndOneTotal() throws Exception {
        List<Row> rows = run(load("7-capital-sum-date"));
        // An open-org summary keeps bank accounts only and, with no subtotal rows, ends with the
        // total after three detail rows.
        assertEquals(4, rows.size());
        assertTrue(where(rows, "capitaltype", "现金").isEmpty());
        assertTrue(where(rows, "sumlevel", 1).isEmpty());
        // unit Thousand: 10000 - 3000 in February
        amounts(one(rows, "accountbank", "BOC A", "currencyname", "CNY"), "daystart,daycreditamount,daybalance,yearstart,yearcredit",
                "10", "3", "7", "10", "3");
        Row total = rows.get(3);
        assertEquals("合计", total.get("orgname"));
        // Converted total for the range is 40.65 + 1 - 3 = 38.65, while the year starts at 37.1
        // and also ends at 38.65.
        amounts(total, "daystartcalc,daydebitamountcalc,daybalancecalc,yearstartcalc,yearbalancecalc", "40.65", "1", "38.65", "37.1", "38.65");
    }

    @Test
    void summaryDimensionsAndPeriodTypeChooseGroupsAndOrgs() throws Exception {
        JSONObject call = load("7-capital-sum-period");
        // Dimension 4 with subtotals turned off leaves eleven rows.
        call.getJSONObject("filter").put("seldimension", 4);
        call.getJSONObject("filter").put("showsubtotal", false);
        List<Row> rows = run(call);
        assertEquals(11, rows.size());
        // by period, org, type, then currency: CNY before USD within BOC A
        assertEquals("USD", rows.get(2).get("currencyname"));
        // Period type 10 is loaded but used by no org, so only the total row is left.
        call.getJSONObject("filter").put("periodtype", 10);
        Store.load(JSONObject.parseObject("{\"bd_periodtype\": [{\"id\": 10}]}"), null);
        rows = run(call);
        assertEquals(1, rows.size(), "no org uses that period type: only the total");
    }

    @Test
    void openOrgTypeShowsAccountsOpenedByTheOrgWhateverOrgKeepsThem() throws Exception {
        JSONObject call = load("11-capital-openorg");
        // S-BOC, opened by Head Office and kept by South Co: 200 USD, -50 on February 10, at 7
        for (int timeType = 1; timeType <= 2; timeType++) {
            call.getJSONObject("filter").put("timetype", timeType);
            List<Row> rows = run(call);
            amounts(one(rows, "accountbank", "S-BOC"), "daystart,daystartcalc,daycreditamount,daybalance,daybalancecalc",
                    "200", "1400", "50", "150", "1050");
            // Total: 2400 + 300 - 350 = 2350.
            amounts(one(rows, "sumlevel", 3), "daystartcalc,daydebitamountcalc,daycreditamountcalc,daybalancecalc",
                    "2400", "300", "350", "2350");
        }
        // The daily report gives the same figures under its own field names; the expense 50 at 7
        // is 350.
        call.put("class", "CapitalDataDay");
        List<Row> rows = run(call);
        amounts(one(rows, "account", "S-BOC"), "yest_original,yest_report,expend_original,expend_report,balan_report",
                "200", "1400", "50", "350", "1050");
        amounts(one(rows, "sumlevel", 3), "yest_report,income_report,expend_report,balan_report", "2400", "300", "350", "2350");
    }

    @Test
    void dailyReportTakesOrgIdsOrCollectionAndCategory() throws Exception {
        JSONObject call = load("7-capital-day");
        List<Row> rows = run(call);
        assertEquals(8, rows.size());
        // opening 1000, January +200, February 5 -50
        amounts(one(rows, "account", "Cash A"), "yest_original,income_original,balan_original", "1150", "0", "1150");
        // 10000 - 3000 = 7000, and the reported balance equals that original amount.
        amounts(one(rows, "account", "BOC A", "currencyname", "CNY"), "yest_original,expend_original,balan_report", "10000", "3000", "7000");
        Row subtotal = one(rows, "orgname", "Org A", "sumlevel", 1);
        // The daily report writes 小计 into capitaltype, its second group field, and leaves
        // yest_original null: 21800 - 3000 = 18800.
        assertEquals("小计", subtotal.get("capitaltype"));
        amounts(subtotal, "yest_original,yest_report,expend_report,balan_report", null, "21800", "3000", "18800");
        amounts(one(rows, "sumlevel", 3), "yest_report,balan_report", "42300", "39300");

        // Passing filter_company as bos_org objects with category 1 narrows the report to cash
        // rows: five rows whose total balance is 1650.
        call.getJSONObject("filterRefs").put("filter_company", "bos_org");
        call.getJSONObject("filter").put("category", 1);
        rows = run(call);
        assertEquals(5, rows.size(), "cash rows, two subtotals and the total");
        amounts(rows.get(4), "balan_report", "1650");
    }

    @Test
    void dailyReportByFilterMapWithTextIds() throws Exception {
        JSONObject call = load("7-capital-day-qing");
        Map<String, Object> filter = new HashMap<>();
        // The Qing query takes a plain map with ids as text, so JSON arrays become lists of
        // strings.
        call.getJSONObject("filter").forEach((k, v) -> filter.put(k, v instanceof JSONArray ? ((JSONArray) v).toJavaList(String.class) : v));
        List<Row> rows = rows(new CapitalDataDayQing().query(filter));
        assertEquals(8, rows.size());
        // 1500 USD at 7.1 reports as 10650.
        amounts(one(rows, "company", "Org A", "currency", "USD"), "yest_original,yest_report", "1500", "10650");
        amounts(one(rows, "company", "Org B", "sumlevel", 1), "yest_report,balan_report", "20500", "20500");
        assertEquals("合计", rows.get(7).get("company"));
        // the open-org type of the map takes the accounts Head Office opened, whatever org keeps them
        load("11-capital-openorg");
        // Same S-BOC figures as the summary report: 200 opening and a reported balance of 1050.
        filter.put("filter_company", Collections.singletonList("1"));
        filter.put("filter_date", "2024-02-10");
        filter.put("queryorgtype", "openorg");
        amounts(one(rows(new CapitalDataDayQing().query(filter)), "account", "S-BOC"), "yest_original,balan_report", "200", "1050");
    }

    @Test
    void unitIsAppliedBeforeTheRateAndReadByNameOrDivisor() throws Exception {
        JSONObject call = load("7-capital-sum-date");
        // The name TenThousand and the divisor 10000 must give identical rows.
        call.getJSONObject("filter").put("filter_currencyunit", "TenThousand");
        Row byName = one(run(call), "currencyname", "USD");
        call.getJSONObject("filter").put("filter_currencyunit", "10000");
        Row byDivisor = one(run(call), "currencyname", "USD");
        // 1500 / 10000 = 0.15, * 7.1 = 1.065, rounded to 1.07
        amounts(byName, "daystart,daystartcalc", "0.15", "1.07");
        amounts(byDivisor, "daystart,daystartcalc", "0.15", "1.07");
    }

    @Test
    void rateJoinConvertsBothWaysAndFailsWithTheServiceMessage() throws Exception {
        JSONObject call = load("7-capital-day");
        // Reporting in currency 2 converts CNY amounts into USD, keeps USD amounts as they are,
        // and takes the $ sign of the report currency.
        call.getJSONObject("filter").put("filter_currency", 2);
        List<Row> rows = run(call);
        // CNY to USD through the USD/CNY row's indirect rate 0.1408
        amounts(one(rows, "account", "BOC A", "currencyname", "CNY"), "yest_original,yest_report", "10000", "1408");
        amounts(one(rows, "currencyname", "USD"), "yest_report", "1500");
        assertEquals("$", rows.get(0).get("frptsign"));

        // Without a unit the query fails with another error, whose message ends with the request's
        // trace id.
        call.getJSONObject("filter").remove("filter_currencyunit");
        RequestContext.get().setTraceId("t-7");
        KDBizException other = assertThrows(KDBizException.class, () -> run(call));
        assertTrue(other.getMessage().endsWith("[traceId:t-7]"), other.getMessage());

        call.getJSONObject("filter").put("filter_currencyunit", "1");
        // Disabling rate row 61 leaves no CNY-to-USD rate, giving the service's message naming Org
        // A and the pair.
        Store.load(JSONObject.parseObject("{\"bd_exrate_tree\": [{\"id\": 61, \"enable\": \"0\"}]}"), null);
        KDBizException missing = assertThrows(KDBizException.class, () -> run(call));
        assertEquals("Org A找不到CNY兑USD汇率", missing.getMessage());
    }
}
