/*
 * Tests the close-period check against the general ledger on the gl-check scenarios.
 * CheckWithGLPlugin reports one message per mismatched ledger account, and GLBusinessHelper
 * exposes the parameter switch and the same comparison, raised as an exception.
 */
package kd.fi.cas.business.closeperiod.plugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.start.Scenario;
import kd.fi.cas.helper.GLBusinessHelper;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckResult;
import org.junit.jupiter.api.Test;

class CheckWithGLPluginTest {
    /**
     * Journal 300 against ledger 250 for cash account XJ001.
     */
    private static final String CASH_MSG = "组织：Org A、账户：XJ001、币种：人民币的日记账余额300与总账余额250不一致。";

    private static JSONObject scenario() throws Exception {
        return Scenario.read("../scenarios/2-gl-check.json");
    }

    private static CheckResult run(JSONObject s) throws Throwable {
        Scenario.load(s);
        return new CheckWithGLPlugin().execute(new CheckContext(1L, 202401L));
    }

    /** Bank journal up to the period end (800, the February row left out) matches; the cash one does not. */
    @Test
    void failsWithOneMessagePerMismatchedAccount() throws Throwable {
        CheckResult result = run(scenario());
        assertFalse(result.getIsSuccess());
        assertEquals(Collections.singletonList(CASH_MSG), result.getMessages());
    }

    @Test
    void ledgerRules() throws Throwable {
        JSONObject s = scenario();
        Scenario.load(s);
        // In the loaded scenario the parameter reads as off; setting it to "1" turns it on.
        assertFalse(GLBusinessHelper.isCheckWithGl(1L));
        SystemParamServiceHelper.setAppParameter("cas", 1L, GLBusinessHelper.PARAM_CHECK_WITH_GL, "1");
        assertTrue(GLBusinessHelper.isCheckWithGl(1L));
        // checkWithGL throws the mismatch text as its message, the same text the plugin reports.
        KDBizException e = assertThrows(KDBizException.class, () -> GLBusinessHelper.checkWithGL(1L, 202401L, Boolean.FALSE));
        assertEquals(CASH_MSG, e.getMessage());

        // Raising the second ledger balance to 300 matches the cash journal, so both the plugin
        // and checkWithGL pass.
        s.getJSONObject("store").getJSONArray("gl_balance").getJSONObject(1).put("endfor", 300);
        assertTrue(run(s).getIsSuccess());
        GLBusinessHelper.checkWithGL(1L, 202401L, Boolean.FALSE);

        // an account without a ledger account is not compared
        s = scenario();
        // Removing glaccount from the first cash account leaves that account out of the
        // comparison.
        s.getJSONObject("store").getJSONArray("cas_accountcash").getJSONObject(0).remove("glaccount");
        assertTrue(run(s).getIsSuccess());
    }

    /** Two bank accounts on ledger account 1002 agree with it together; the two cash accounts on 1001 do not: one message. */
    @Test
    void comparesPerLedgerAccount() throws Throwable {
        // Accounts sharing a ledger account are summed and named together, joined by commas: XJ001
        // and XJ002 give 500 against 450.
        CheckResult result = run(Scenario.read("../scenarios/12-gl-check.json"));
        assertEquals(Collections.singletonList("组织：Org A、账户：XJ001,XJ002、币种：人民币的日记账余额500与总账余额450不一致。"), result.getMessages());
    }
}
