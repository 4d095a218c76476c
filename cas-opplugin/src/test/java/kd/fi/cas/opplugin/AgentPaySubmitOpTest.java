/*
 * Runs the cas_agentpaybill submit operation against the agent-pay scenario and checks both
 * outcomes. It verifies the amounts, defaults and source write-back saved for bills that pass, and
 * the validation messages for bills that fail. bill() always reloads from storage, so assertions
 * read what the submit saved. messages() applies one change to bill 1001, submits it and joins all
 * validation messages. validatorRules uses it to drive each validator in turn.
 */
package kd.fi.cas.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.start.Scenario;

class AgentPaySubmitOpTest {

    @BeforeEach
    void load() throws Exception {
        Scenario.load(Scenario.read("../scenarios/4-agent-pay-submit.json"));
    }

    private static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "cas_agentpaybill");
    }

    private static OperationResult submit(DynamicObject... bills) {
        // Each call uses a fresh default OperateOption, so no option values carry over between
        // submits.
        return OperationServiceHelper.executeOperate("submit", "cas_agentpaybill", bills, OperateOption.create());
    }

    /** Submits bill 1001 after the change and returns the validation messages. */
    private static String messages(Consumer<DynamicObject> change) {
        DynamicObject bill = bill(1001);
        change.accept(bill);
        // Messages are joined with newlines, so an empty string means the submit raised none;
        // callers match by substring.
        return submit(bill).getValidateInfos().stream().map(i -> i.getMessage()).collect(Collectors.joining("\n"));
    }

    private static void assertAmt(String expected, DynamicObject obj, String field) {
        BigDecimal actual = obj.getBigDecimal(field);
        // compareTo ignores scale, so "500" matches 500.00.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), field + ": expected " + expected + " got " + actual);
    }

    @Test
    void submitsScenarioBills() {
        // Of the three bills, 1001 and 1002 pass and 1003 fails with a message naming account
        // 6222002. The result still reports isSuccess false, and 1003 stays in status A.
        OperationResult result = submit(bill(1001), bill(1002), bill(1003));
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList(1001L, 1002L), result.getSuccessPkIds());
        assertTrue(result.getValidateInfos().get(0).getMessage().contains("6222002"));

        // Same-currency bill 1001 moves to B. Payment, dp and unmatched amounts all come to 500
        // with no loss. Fee account 11 and fee currency 1 are filled in. Source 5001 shows 500
        // paid.
        DynamicObject same = bill(1001);
        assertEquals("B", same.getString("billstatus"));
        assertAmt("500", same, "payamount");
        assertAmt("500", same, "dpamt");
        assertAmt("500", same, "unmatchamount");
        assertAmt("0", same, "lossamt");
        assertEquals(1L, same.getLong("dpcurrency_id"));
        assertEquals(11L, same.getLong("feeactbank_id"));
        assertEquals(1L, same.getLong("feecurrency_id"));
        assertAmt("300", same.getDynamicObjectCollection("entry").get(0), "entryunmatchamount");
        assertEquals(10012L, same.getDynamicObjectCollection("entry").get(1).getLong("e_originalagententryid"));
        assertAmt("500", same, "totalremainrefundamt");
        assertAmt("500", BusinessDataServiceHelper.loadSingle(5001L, "fr_glreim_paybill"), "paidamount");

        // In cross-currency bill 1002 the refund figures add up: 30 refunded + 120 remaining =
        // 150, and locally 210 + 840 = 1050, the local amount. No fee account is set.
        DynamicObject cross = bill(1002);
        assertAmt("1050", cross, "localamt");
        assertAmt("1022", cross, "unmatchamount");
        assertEquals(1L, cross.getLong("dpcurrency_id"));
        assertNull(cross.get("feeactbank"));
        assertAmt("70", cross.getDynamicObjectCollection("entry").get(0), "e_remainrefundamt");
        assertAmt("30", cross, "totalrefundedamt");
        assertAmt("120", cross, "totalremainrefundamt");
        assertAmt("210", cross, "localrefundedamt");
        assertAmt("840", cross, "localremainrefundamt");

        assertEquals("A", bill(1003).getString("billstatus"));
    }

    @Test
    void unmatchedAmountBranches() {
        // Bill 1001 is forced to D with 50 matched and entry 0 successful. Bill 1002 is reset to A
        // with payquotation "1", and entry 1 has a zero amount but a preset unmatched 9.
        DynamicObject paidSame = bill(1001);
        paidSame.set("billstatus", "D");
        paidSame.set("matchamount", new BigDecimal("50"));
        paidSame.getDynamicObjectCollection("entry").get(0).set("issuccess", true);
        DynamicObject openCross = bill(1002);
        openCross.set("billstatus", "A");
        openCross.set("payquotation", "1");
        openCross.getDynamicObjectCollection("entry").get(1).set("e_amount", BigDecimal.ZERO);
        openCross.getDynamicObjectCollection("entry").get(1).set("entryunmatchamount", new BigDecimal("9"));
        submit(paidSame, openCross);

        // status D, same currency: actpayamount (successful entries) - matchamount = 300 - 50
        assertAmt("250", bill(1001), "unmatchamount");
        // other status, cross currency: dpamt - matchamount, fee left out; local by division
        DynamicObject cross = bill(1002);
        assertAmt("1020", cross, "unmatchamount");
        assertAmt("14.2857142857", cross, "localamt");
        // Entry 1 keeps the preset 9 rather than being recomputed.
        assertAmt("9", cross.getDynamicObjectCollection("entry").get(1), "entryunmatchamount");
    }

    @Test
    void feeAccountDefaults() {
        // An explicit fee account 12 on 1001 survives submit. Bill 1003 switched to cash
        // settlement type 32, with payer account 11 and a new cash account, ends with no fee
        // account but fee currency 1.
        DynamicObject kept = bill(1001);
        kept.set("feeactbank", BusinessDataServiceHelper.loadSingle(12L, "bd_accountbanks"));
        DynamicObject cash = bill(1003);
        cash.set("payeracctbank", BusinessDataServiceHelper.loadSingle(11L, "bd_accountbanks"));
        cash.set("settletype", BusinessDataServiceHelper.loadSingle(32L, "bd_settlementtype"));
        cash.set("paymentchannel", null);
        cash.set("accountcash", BusinessDataServiceHelper.newDynamicObject("cas_accountcash"));
        submit(kept, cash);

        assertEquals(12L, bill(1001).getLong("feeactbank_id"));
        assertNull(bill(1003).get("feeactbank"));
        assertEquals(1L, bill(1003).getLong("feecurrency_id"));
    }

    @Test
    void batchWriteBackAddsToOtherSources() {
        // Source payment apply 6001 starts with 600 paid of 1100. After bill 1001 is pointed at it
        // and submitted, its paid amount is 1100 (600 + 500) and the original source 5001 stays at
        // 0.
        Store.load(com.alibaba.fastjson.JSON.parseObject(
                "{\"ap_payapply\": [{\"id\": 6001, \"billno\": \"PA001\", \"amount\": 1100, \"paidamount\": 600}]}"), null);
        DynamicObject bill = bill(1001);
        bill.set("sourcebilltype", "ap_payapply");
        bill.set("sourcebillid", 6001L);
        submit(bill);
        assertAmt("1100", BusinessDataServiceHelper.loadSingle(6001L, "ap_payapply"), "paidamount");
        assertAmt("0", BusinessDataServiceHelper.loadSingle(5001L, "fr_glreim_paybill"), "paidamount");
    }

    @Test
    void validatorRules() throws Exception {
        // The clean submit saves bill 1001, so load() restores the scenario before the next change
        // is tried.
        assertEquals("", messages(b -> { }));
        load();
        assertTrue(messages(b -> {
            b.set("isdiffcur", true);
            b.set("dpamt", null);
        }).contains("付款金额不能为空"));
        assertTrue(messages(b -> b.set("paymentchannel", "onlinebank")).contains("限定支付渠道为【银企互联,柜台】"));
        // Delegating from org 2 on this bill raises no message, and since that submit also saves,
        // the scenario is reloaded again.
        assertTrue(messages(b -> b.set("delegorg", BusinessDataServiceHelper.loadSingle(2L, "bos_org"))).isEmpty());
        load();
        // Fund org 2 with delegated org 1 makes the payer account fail the cross-org account
        // check.
        assertTrue(messages(b -> {
            b.set("org", BusinessDataServiceHelper.loadSingle(2L, "bos_org"));
            b.set("delegorg", BusinessDataServiceHelper.loadSingle(1L, "bos_org"));
        }).contains("付款账户须为资金组织的账户"));
        assertTrue(messages(b -> b.getDynamicObjectCollection("entry").forEach(r -> r.set("e_amount", BigDecimal.ZERO)))
                .contains("金额合计须大于0"));
        assertTrue(messages(b -> b.getDynamicObjectCollection("entry").get(1).set("payeeacctbank", ""))
                .contains("第2行收款人名称、收款账号不能为空"));
        assertTrue(messages(b -> b.set("settletype", BusinessDataServiceHelper.loadSingle(32L, "bd_settlementtype")))
                .contains("现金账户不能为空"));
        assertTrue(messages(b -> {
            b.set("settletype", BusinessDataServiceHelper.loadSingle(33L, "bd_settlementtype"));
            b.set("currency", BusinessDataServiceHelper.loadSingle(2L, "bd_currency"));
        }).contains("币别须为人民币"));
        // A modifytime of the epoch is older than the stored time, so the transaction check fires.
        assertTrue(messages(b -> b.set("modifytime", new java.util.Date(0))).contains("已被其他事务修改"));
        // Adding 100 to entry 0 raises the bill to 600 against the source's 500 available, and the
        // write-back check reports both figures.
        assertTrue(messages(b -> {
            DynamicObject row = b.getDynamicObjectCollection("entry").get(0);
            row.set("e_amount", row.getBigDecimal("e_amount").add(new BigDecimal("100")));
        }).contains("可代发金额500小于代发金额600"));
        assertTrue(messages(b -> b.set("sourcebillid", 9L)).contains("源单不存在"));
        // Store.stored changes the stored records themselves: source 5001 goes back to B, so it
        // fails the audit check. After that, init record 71 is set unfinished, which trips the
        // cashier-init check.
        Store.stored("fr_glreim_paybill", 5001L).set("billstatus", "B");
        assertTrue(messages(b -> { }).contains("源单FR001未审核"));
        Store.stored("cas_cashmgtinit", 71L).set("isfinishinit", false);
        assertTrue(messages(b -> { }).contains("未结束出纳初始化"));
    }

    /** Across orgs the bill may pay from an account its org uses through useorgs, not from another org's own account. */
    @Test
    void crossOrgPaysFromAccountTheOrgUses() throws Exception {
        Scenario.load(Scenario.read("../scenarios/12-useorgs-pay.json"));
        // Only 1201 passes; 1202 gets the exact cross-org account message.
        OperationResult result = submit(bill(1201), bill(1202));
        assertEquals(Arrays.asList(1201L), result.getSuccessPkIds());
        assertEquals("跨组织代发时，付款账户须为资金组织的账户。", result.getValidateInfos().get(0).getMessage());
    }
}
