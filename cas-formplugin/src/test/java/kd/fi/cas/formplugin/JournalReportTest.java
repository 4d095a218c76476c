/*
 * Runs the bank and cash journal reports end to end from stored scenarios and checks the rows they
 * return. Each test reads a scenario, may change its store or call filter, loads it and calls the
 * report. The first result is the row DataSet, and any later results describe columns. The tests
 * compare short text renderings of the rows and cover period and date modes, year end, opening
 * balances, org scope, decimals, row order and a missing exchange rate.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.start.Scenario;
import kd.bos.start.Start;

/**
 * The bank and cash journal reports run as the start runs them: a report query with a filter and
 * the selected tree nodes.
 */
class JournalReportTest {

    /**
     * The path is relative to the working directory of the test run.
     */
    private static JSONObject scenario(String name) throws Exception {
        return Scenario.read("../scenarios/" + name);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> call(JSONObject scenario) throws Throwable {
        // The scenario is loaded first so the call sees its store.
        Scenario.load(scenario);
        return (List<Object>) Start.call(scenario.getJSONObject("call"));
    }

    /**
     * Copies the first result, the row DataSet, into a list so the rows can be streamed more than
     * once.
     */
    private static List<Row> rows(JSONObject scenario) throws Throwable {
        List<Row> rows = new ArrayList<>();
        ((DataSet) call(scenario).get(0)).forEach(rows::add);
        return rows;
    }

    /**
     * A BigDecimal loses its trailing zeros (1150.00 becomes 1150), a date prints as month-day,
     * and anything else, null included, goes through String.valueOf.
     */
    private static String text(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString()
                : v instanceof Date ? new SimpleDateFormat("MM-dd").format((Date) v) : String.valueOf(v);
    }

    /** Rows of one currency's node as "description date debit/credit balance". */
    private static List<String> lines(List<Row> rows, long currency) {
        // Rows are matched on currencyfield, so a currency id such as 11 picks one node's rows in
        // their returned order.
        return rows.stream().filter(r -> r.getLong("currencyfield") == currency)
                .map(r -> r.getString("description") + " " + text(r.get("bookdate")) + " " + text(r.get("debitamount"))
                        + "/" + text(r.get("creditamount")) + " " + text(r.get("actualbalance")))
                .collect(Collectors.toList());
    }

    private static JSONObject filter(JSONObject scenario) {
        return scenario.getJSONObject("call").getJSONObject("filter");
    }

    @Test
    void bankJournalByPeriod() throws Throwable {
        List<Row> rows = rows(scenario("6-bank-journal-by-period.json"));
        // the node of org 2 (start not finished) is skipped
        assertEquals(Arrays.asList("Bank 301", "Bank 302 USD"),
                rows.stream().map(r -> r.getString("acctname")).distinct().collect(Collectors.toList()));
        // Rows with datatype 3 are the journal entries themselves, without the opening and total
        // rows.
        List<Row> details = rows.stream().filter(r -> r.getInteger("datatype") == 3).collect(Collectors.toList());
        // same day in order of createtime, running balance from the opening 1000
        assertEquals(Arrays.asList("1003 950", "1002 1150", "1004 850", "1006 120"), details.stream()
                .map(r -> r.get("id") + " " + text(r.get("actualbalance"))).collect(Collectors.toList()));
        Row usd = details.get(3);
        // The local balance is the balance times the rate: 120 × 7.1 = 852.
        assertEquals("7.1 852 142 货款收入", text(usd.get("exchangeRate")) + " " + text(usd.get("localbalance")) + " "
                + text(usd.get("debitlocalamount")) + " " + usd.getString("rptype"));
    }

    @Test
    void cashJournal() throws Throwable {
        List<Object> out = call(scenario("6-cash-journal.json"));
        List<Row> rows = new ArrayList<>();
        ((DataSet) out.get(0)).forEach(rows::add);
        assertEquals(Arrays.asList("Cash 601", "Cash 602"),
                rows.stream().map(r -> r.getString("acctname")).distinct().collect(Collectors.toList()));
        assertEquals(Arrays.asList("2002 379.5 费用报销", "2003 439.5 其他收入", "2004 30 null"),
                rows.stream().filter(r -> r.getInteger("datatype") == 3)
                        .map(r -> r.get("id") + " " + text(r.get("actualbalance")) + " " + r.getString("rptype"))
                        .collect(Collectors.toList()));
        // Each result after the first is one string giving a column's scale.
        assertEquals(Arrays.asList("column description scale 0", "column debitamount scale 2",
                "column creditamount scale 2", "column actualbalance scale 2"), out.subList(1, out.size()));
    }

    @Test
    void totalRowsAcrossYearEnd() throws Throwable {
        JSONObject byPeriod = scenario("6-bank-journal-by-period.json");
        // The January rows start from December's closing 1150, and the January year total holds
        // only January's amounts.
        assertEquals(Arrays.asList("年初余额 12-01 null/null 1000", "期初余额 12-01 null/null 1000",
                "付采购款 12-05 0/50 950", "收货款 12-05 200/0 1150", "本日合计 12-05 200/50 1150",
                "本期合计 12-31 200/50 1150", "本年累计 12-31 200/50 1150", "年初余额 01-01 null/null 1150",
                "期初余额 01-01 null/null 1150", "付采购款 01-10 0/300 850", "本日合计 01-10 0/300 850",
                "本期合计 01-31 0/300 850", "本年累计 01-31 0/300 850"), lines(rows(byPeriod), 11));
        // by date: the begin rows take the begin date, the last totals the end date
        List<String> byDate = lines(rows(scenario("6-bank-journal-by-date.json")), 11);
        // By date from 12-10, the year begin stays at 1000 while the day begin already holds the
        // 12-05 rows (1000 + 200 − 50 = 1150); the December totals still include those rows.
        assertEquals(Arrays.asList("年初余额 12-10 null/null 1000", "日初余额 12-10 null/null 1150",
                "本期合计 12-31 200/50 1150", "本年累计 12-31 200/50 1150", "年初余额 01-01 null/null 1150"),
                byDate.subList(0, 5));
        // Rows 8 and 9 carry the end date 01-20 instead of the period's last day.
        assertEquals(Arrays.asList("本期合计 01-20 0/300 850", "本年累计 01-20 0/300 850"), byDate.subList(8, 10));
    }

    @Test
    void beginBalances() throws Throwable {
        // begin in the middle of a period: the period total includes what came before the begin date
        JSONObject byDate = scenario("6-bank-journal-by-date.json");
        // From 01-11, the 300 credit of 01-10 falls before the begin date: it lowers the day-begin
        // balance to 850 but still counts in the period and year totals.
        filter(byDate).put("begindate", "2024-01-11");
        List<String> expected = Arrays.asList("日初余额 01-11 null/null 850", "本期合计 01-20 0/300 850",
                "本年累计 01-20 0/300 850");
        assertEquals(expected, lines(rows(byDate), 11));
        // a later period of the year: the year total includes the earlier periods of the year
        JSONObject byPeriod = scenario("6-bank-journal-by-period.json");
        // February has no rows, so its period total is 0/0, while the year total carries January's
        // 0/300.
        filter(byPeriod).put("beginperiod", 202402);
        filter(byPeriod).put("endperiod", 202402);
        List<String> february = Arrays.asList("期初余额 02-01 null/null 850", "本期合计 02-29 0/0 850",
                "本年累计 02-29 0/300 850");
        assertEquals(february, lines(rows(byPeriod), 11));
        // The same expectations must hold with the balance-model path switched on through this
        // system property; clearing it in finally returns later tests to the journal path.
        System.setProperty("cas.useBalanceModel", "true");
        try {
            assertEquals(expected, lines(rows(byDate), 11));
            assertEquals(february, lines(rows(byPeriod), 11));
        } finally {
            System.clearProperty("cas.useBalanceModel");
        }
    }

    @Test
    void openOrgAddsTheAuthorisedOrgs() throws Throwable {
        JSONObject s = scenario("6-bank-journal-by-date.json");
        JSONObject store = s.getJSONObject("store");
        // Account 301 becomes usable by orgs 1, 2 and 3, and org 3 gets a finished start in period
        // 202401.
        store.getJSONArray("bd_accountbanks").getJSONObject(0).put("useorgs", JSON.parseArray("[1, 2, 3]"));
        store.getJSONArray("cas_cashmgtinit").add(JSON.parseObject("{id: 53, org: 3, periodtype: 9, startperiod: 202401,"
                + " isfinishinit: true, currency: 11}"));
        JSONArray journals = store.getJSONArray("cas_bankjournal");
        // This row is dated before org 3's start and has no period, so it counts only in the
        // opening balance.
        journals.add(JSON.parseObject("{id: 1008, org: 3, accountbank: 301, currency: 11, bookdate: '2023-12-31',"
                + " debitamount: 40, creditamount: 0, description: 'C'}"));
        journals.add(JSON.parseObject("{id: 1009, org: 3, accountbank: 301, currency: 11, bookdate: '2024-01-12',"
                + " period: 202401, debitamount: 5, creditamount: 0, description: 'C'}"));
        filter(s).put("queryorgtype", "openorg");
        // The node key reads currency-account-org: here currency 11, account 301 and org 1.
        s.getJSONObject("call").put("selected", "11-301-1");
        List<Row> rows = rows(s);
        // org 1 at the begin date plus org 3 before its start; org 2 has not finished its start
        assertEquals(Arrays.asList("日初余额 12-10 null/null 1190", "付采购款 01-10 0/300 890", "本日合计 01-10 0/300 890",
                "C 01-12 5/0 895", "本日合计 01-12 5/0 895"), lines(rows, 11));
        // The fourth row, the 01-12 entry, comes from org 3.
        assertEquals(3L, rows.get(3).getLong("orgid"));
    }

    @Test
    void amountsKeepTheirDecimalsInAnyOrder() throws Throwable {
        JSONObject s = scenario("10-journal-decimals.json");
        List<String> cny = Arrays.asList("年初余额 12-01 null/null 1000", "期初余额 12-01 null/null 1000",
                "收货款 12-05 200/0 1200", "本日合计 12-05 200/0 1200", "付采购款 12-06 0/30.25 1169.75",
                "本日合计 12-06 0/30.25 1169.75", "本期合计 12-31 200/30.25 1169.75", "本年累计 12-31 200/30.25 1169.75");
        List<String> eur = Arrays.asList("付外币款 01-15 0/30.25 70.25", "本日合计 01-15 0/30.25 70.25",
                "本期合计 01-31 0/30.25 70.25", "本年累计 01-31 0/30.25 70.25");
        // The second pass reverses the stored journals and the node order, so the output must not
        // depend on either.
        for (int i = 0; i < 2; i++) {
            List<Row> rows = rows(s);
            assertEquals(cny, lines(rows, 11).subList(0, 8));
            assertEquals(eur, lines(rows, 13).subList(6, 10));
            // Across the EUR node's rows with datatype 3 or more, the 30.25 credit shows in local
            // currency as 235.95.
            assertEquals(Arrays.asList("0", "0", "235.95", "235.95", "235.95", "235.95"), rows.stream()
                    .filter(r -> r.getLong("currencyfield") == 13 && r.getInteger("datatype") >= 3)
                    .map(r -> text(r.get("creditlocalamount"))).collect(Collectors.toList()));
            Collections.reverse(s.getJSONObject("store").getJSONArray("cas_bankjournal"));
            // Selected nodes are joined by %, and each is written as currency-account-org-name.
            s.getJSONObject("call").put("selected", "13-302-1-Bank 302 EUR%11-301-1-Bank 301%11-303-2-Bank 303");
        }
    }

    @Test
    void nodeOfAnOrgWithoutStartIsSkipped() throws Throwable {
        List<Row> rows = rows(scenario("10-journal-decimals.json"));
        assertEquals(Arrays.asList("Bank 301", "Bank 302 EUR"),
                rows.stream().map(r -> r.getString("acctname")).distinct().collect(Collectors.toList()));
        // the common filter leaves out the row described 作废; both kinds of rows show their type
        assertEquals(Arrays.asList("1002 货款收入", "1003 采购付款", "1006 采购付款"), rows.stream()
                .filter(r -> r.getInteger("datatype") == 3).map(r -> r.get("id") + " " + r.getString("rptype"))
                .collect(Collectors.toList()));
    }

    @Test
    void missingExchangeRate() throws Throwable {
        JSONObject s = scenario("6-bank-journal-by-period.json");
        // Without the exchange-rate store, the USD node has no rate to convert with.
        s.getJSONObject("store").remove("bd_exrate_tree");
        // The report is reached through a reflective call, so the business exception arrives as
        // the cause of an InvocationTargetException.
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> call(s));
        assertTrue(e.getCause() instanceof KDBizException);
        assertEquals("请先维护“美元”兑换“人民币”的汇率", e.getCause().getMessage());
        // a node without a currency has no rate to maintain: its amounts count at 1
        s.getJSONObject("call").put("selected", "null-301-1-Bank 301");
        Row detail = rows(s).stream().filter(r -> r.getInteger("datatype") == 3).findFirst().get();
        assertEquals("1 950", text(detail.get("exchangeRate")) + " " + text(detail.get("localbalance")));
    }
}
