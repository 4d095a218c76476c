/*
 * Runs CasRefundUpgrade.beforeExecuteSqlWithResult on the refund-upgrade scenario. It then reads
 * the bill and entry tables back as comma-joined text rows to check the refund totals the upgrade
 * writes.
 */
package kd.fi.cas.business.refund;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.start.Scenario;
import kd.fi.cas.consts.DBRouteConst;
import org.junit.jupiter.api.Test;

class CasRefundUpgradeTest {
    private static JSONObject scenario() throws Exception {
        return Scenario.read("../scenarios/2-refund-upgrade.json");
    }

    /**
     * Every selected column must hold a number. Each cell is parsed as BigDecimal and printed
     * plainly without trailing zeros, with null shown as "-", so 30.00 reads 30.
     */
    private static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        DataSet ds = DB.queryDataSet("t", DBRouteConst.cas, sql);
        for (Row row : ds) {
            List<String> cells = new ArrayList<>();
            for (int i = 0; i < ds.getRowMeta().getFieldCount(); i++) {
                cells.add(row.get(i) == null ? "-" : new BigDecimal(row.get(i).toString()).stripTrailingZeros().toPlainString());
            }
            rows.add(String.join(",", cells));
        }
        return rows;
    }

    /**
     * Replacing PaymentBill with AgentPayBill reuses this query for T_CAS_AgentPayBill, since that
     * text appears only in the table name.
     */
    private static final String PAY = "select fid,ftotalrefundedamt,ftotalremainrefundamt,flocalrefundedamt,flocalremainrefundamt from T_CAS_PaymentBill order by fid";

    @Test
    void writesRefundTotalsOfFinishedBillsAndSuccessfulEntries() throws Exception {
        Scenario.load(scenario());
        UpgradeResult result = new CasRefundUpgrade().beforeExecuteSqlWithResult("1", null, null, null);
        assertTrue(result.isSuccess());
        // rate 7 with quotation 0 multiplies; rate 0 counts as 1; an unfinished bill stays
        assertEquals("[1001,30,120,210,840, 1002,20,180,20,180, 1003,-,-,-,-]", rows(PAY).toString());
        assertEquals("[2001,1001,100,30,70, 2002,1001,50,0,50, 2003,1002,200,20,180, 2004,1003,10,5,-]",
                rows("select fentryid,fid,fpayableamount,frefundamt,feremainrefundamt from T_CAS_PaymentBillEntry order by fentryid").toString());
        // decoded amounts 1000 + 500 of the successful entries, divided by rate 2
        assertEquals("[3001,100,1400,50,700]", rows(PAY.replace("PaymentBill", "AgentPayBill")).toString());
        // Entry remains 900 and 500 sum to the bill's 1400, and 100 and 1400 halved give its local
        // 50 and 700.
        assertEquals("[4001,3001,100,900, 4002,3001,0,500, 4003,3001,0,-]",
                rows("select fentryid,fid,frefundamt,feremainrefundamt from T_CAS_AgentPayBillEntry order by fentryid").toString());
    }

    @Test
    void errorGivesFailedResultAndKeepsCommittedBatches() throws Exception {
        JSONObject s = scenario();
        // An unparsable amount in the first agent-pay entry makes the run fail with error info.
        // The payment bill totals written before it stay, and the agent bill is left unset.
        s.getJSONObject("tables").getJSONObject("cas").getJSONArray("T_CAS_AgentPayBillEntry").getJSONObject(0).put("famount", "not an amount!");
        Scenario.load(s);
        UpgradeResult result = new CasRefundUpgrade().beforeExecuteSqlWithResult("1", null, null, null);
        assertFalse(result.isSuccess());
        assertNotNull(result.getErrorInfo());
        assertEquals("1001,30,120,210,840", rows(PAY).get(0));
        assertEquals("3001,-,-,-,-", rows(PAY.replace("PaymentBill", "AgentPayBill")).get(0));
    }
}
