/*
 * Runs CheckWithFinishInitPlugin for org 1 and period 202401 on the finish-init scenario. Each
 * test edits the scenario JSON before loading it, to reach the init message, the
 * unbalanced-statement message or success.
 */
package kd.fi.cas.business.closeperiod.plugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import com.alibaba.fastjson.JSONObject;

import kd.bos.start.Scenario;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckResult;
import org.junit.jupiter.api.Test;

class CheckWithFinishInitPluginTest {
    private static JSONObject scenario() throws Exception {
        return Scenario.read("../scenarios/2-finish-init-check.json");
    }

    /**
     * Returns a live record of the scenario store, so a put on it changes what the next run loads.
     */
    private static JSONObject store(JSONObject s, String entity, int i) {
        return s.getJSONObject("store").getJSONArray(entity).getJSONObject(i);
    }

    private static CheckResult run(JSONObject s) throws Throwable {
        Scenario.load(s);
        return new CheckWithFinishInitPlugin().execute(new CheckContext(1L, 202401L));
    }

    /** Adjusted journal 900 - 30 = 870 against adjusted statement 970 - 200 = 770. */
    @Test
    void failsWhenAdjustedBalancesDiffer() throws Throwable {
        CheckResult result = run(scenario());
        assertFalse(result.getIsSuccess());
        assertEquals(Collections.singletonList("组织：Org A、账户：6222001、币种：人民币对应的余额调节表调整后余额不平，不能结账。"), result.getMessages());
    }

    @Test
    void passesWhenUnmatchedItemsExplainTheDifference() throws Throwable {
        JSONObject s = scenario();
        // Without the third bank journal row, the remaining unmatched items explain the difference
        // and the check passes.
        s.getJSONObject("store").getJSONArray("cas_bankjournal").remove(2);
        assertTrue(run(s).getIsSuccess());
    }

    @Test
    void failsWithInitMessageWhenInitNotFinished() throws Throwable {
        JSONObject s = scenario();
        // An unfinished reconciliation init yields only the init message, with no balance message
        // beside it.
        store(s, "cas_rec_init", 0).put("isfinishinit", false);
        assertEquals(Collections.singletonList("银企对账平衡后才允许结账，请先完成对账初始化再结账。"), run(s).getMessages());
    }

    /** No reconciliation for the org, or a checkout period before recperiod: balances are not compared. */
    @Test
    void skipsBalancesWithoutReconciliationForThePeriod() throws Throwable {
        JSONObject s = scenario();
        // Without any cas_rec_edc records there is no reconciliation for the org, so balances are
        // not compared.
        s.getJSONObject("store").remove("cas_rec_edc");
        assertTrue(run(s).getIsSuccess());

        s = scenario();
        // Adds a December 2023 period and points the checkout at it, a period before recperiod, so
        // balances are again skipped.
        s.getJSONObject("store").getJSONArray("bd_period").add(JSONObject.parseObject(
                "{\"id\": 202312, \"begindate\": \"2023-12-01\", \"enddate\": \"2023-12-31\"}"));
        store(s, "cas_finalcheckout", 0).put("period", 202312);
        assertTrue(run(s).getIsSuccess());
    }
}
