/*
 * Drives the cas_refundrenote dialog end to end against the refund scenario, which is reloaded
 * before each test. Each test opens the form with a bill id and an operate key, picks related
 * bills through the shown picker and types per-row refund amounts. It then clicks OK and answers
 * the confirm chain, and checks the saved bills and the cas_refund_oplog records in the Store. The
 * helpers keep the set-up order the form relies on: bill type, then the with-info flag, then the
 * picker, then the amounts. tipOf covers the checks that must stop the flow before any confirm is
 * shown.
 */
package kd.fi.cas.formplugin.refund;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormRunner;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.start.Scenario;
import kd.fi.cas.formplugin.refund.log.RefundLogExecutor;
import kd.fi.cas.pojo.ReceiptRefund;

class RefundRenoteFormTest {

    /**
     * Reloading before every test keeps bills and logs saved by one test from showing up in
     * another, since logs() reads everything in Store.getSaved.
     */
    @BeforeEach
    void load() throws Exception {
        Scenario.load(Scenario.read("../scenarios/5-refund-paybills.json"));
    }

    /**
     * billId and operateKey travel as custom params; operateKey "refund" gives the title 确认退款 and
     * "renote" gives 确认退票, as opensDialogForReceipt checks.
     */
    private static FormRunner open(long billId, String operateKey) {
        Map<String, Object> params = new HashMap<>();
        params.put("billId", billId);
        params.put("operateKey", operateKey);
        return FormRunner.open("cas_refundrenote", params);
    }

    /**
     * Builds one row as the picker would return it; picked() leaves entryId null for whole pay
     * bills, while agent picks pass an entry id such as 7012.
     */
    private static ReceiptRefund rela(long id, Long entryId, String billType) {
        ReceiptRefund refund = new ReceiptRefund();
        refund.setId(id);
        refund.setEntryid(entryId);
        refund.setBillType(billType);
        return refund;
    }

    /** Receipt 501 (refundable 150) with pay bills 601 and 602 picked and the rows' current amounts. */
    private static FormRunner picked(boolean withInfo, String... amounts) {
        FormRunner form = open(501, "refund");
        form.setValue("relebilltype", "cas_paybill");
        form.setValue("relewithinfo", withInfo);
        // The click opens the picker and closeShownForm hands back the chosen rows, which fills
        // relebilllist.
        form.click("relebill");
        form.closeShownForm(Arrays.asList(rela(601, null, "cas_paybill"), rela(602, null, "cas_paybill")));
        // Amounts go to grid rows in order: with info the grid has three rows (6011, 6012, 6021),
        // without it two (one per bill), so callers pass three or two values.
        for (int i = 0; i < amounts.length; i++) {
            form.setValue("currentrefundamt", new BigDecimal(amounts[i]), i);
        }
        return form;
    }

    /**
     * Reads the live entry rows from the model, so call it again after each change rather than
     * keeping the result.
     */
    private static DynamicObjectCollection grid(FormRunner form) {
        return form.getModel().getEntryEntity("relebilllist");
    }

    private static void assertAmt(String expected, Object actual) {
        // compareTo ignores scale, so "150" matches 150.00; going through String.valueOf lets any
        // numeric type be compared.
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))), "got " + actual);
    }

    private static DynamicObject entry(String entity, long billId, int row) {
        // Loads the bill fresh from storage, so the check sees what the operation saved, not the
        // form's state.
        return BusinessDataServiceHelper.loadSingle(billId, entity).getDynamicObjectCollection("entry").get(row);
    }

    private static List<DynamicObject> logs() {
        // Keeps only cas_refund_oplog objects, in save order, so index 0 is the first log written.
        return Store.getSaved().stream().filter(o -> "cas_refund_oplog".equals(o.getDataEntityType().getName()))
                .collect(Collectors.toList());
    }

    @Test
    void opensDialogForReceipt() {
        // Receipt 501 opened for refund: the expected actual amount 150 equals receivable 155 less
        // discount 5, and the refundable amount is also 150.
        FormRunner form = open(501, "refund");
        assertEquals("确认退款", ((Label) form.getControl("title")).getText());
        DynamicObject rev = form.getModel().getEntryEntity("revlist").get(0);
        assertEquals(501L, rev.getLong("revid"));
        assertEquals("REC-1", rev.getString("billno"));
        assertEquals("6222001", rev.getString("recaccountnumber"));
        assertAmt("155", rev.get("receivableamt"));
        assertAmt("5", rev.get("discountamt"));
        assertAmt("150", rev.get("actamt"));
        assertAmt("150", rev.get("refundableamt"));

        // For bill 502 the bill type combo offers only ifm_transhandlebill, and the with-info flag
        // is off and disabled.
        FormRunner centre = open(502, "renote");
        assertEquals("确认退票", ((Label) centre.getControl("title")).getText());
        List<String> items = ((ComboEdit) centre.getControl("relebilltype")).getComboItems().stream()
                .map(i -> i.getValue()).collect(Collectors.toList());
        assertEquals(Arrays.asList("ifm_transhandlebill"), items);
        assertEquals("ifm_transhandlebill", centre.getModel().getValue("relebilltype"));
        assertEquals(false, centre.getModel().getValue("relewithinfo"));
        assertEquals(false, centre.getEnable().get("relewithinfo"));
        assertEquals(false, centre.getVisible().get("agententryamt"));
    }

    @Test
    void picksRelatedBills() {
        // With info, the grid shows one row per entry: 6011 and 6012 from 601, and 6021 from 602.
        // Clearing the flag collapses it to one row per bill with no entryid, and 601 shows 100
        // still refundable.
        FormRunner form = picked(true);
        assertEquals(Arrays.asList(6011L, 6012L, 6021L), grid(form).stream().map(r -> r.getLong("entryid")).collect(Collectors.toList()));
        assertEquals("0", grid(form).get(2).getString("relesettletype.settlementtype"));
        form.setValue("relewithinfo", false);
        assertEquals(2, grid(form).size());
        assertAmt("100", grid(form).get(0).get("totalremainrefundamt"));
        assertNull(grid(form).get(0).get("entryid"));
        assertEquals(true, form.getVisible().get("totalremainrefundamt"));

        // Changing the bill type empties the grid and disables the with-info flag. addrelebill
        // opens a second shown form (index 1), which gets the type as the releBillType param.
        form.setValue("relebilltype", "cas_agentpaybill");
        assertTrue(grid(form).isEmpty());
        assertEquals(false, form.getEnable().get("relewithinfo"));
        OperationResult added = form.invokeOperation("addrelebill");
        assertTrue(added.isSuccess());
        assertEquals("cas_agentpaybill", form.getShownForms().get(1).getCustomParam("releBillType"));
        form.closeShownForm(Arrays.asList(rela(701, 7012L, "cas_agentpaybill"), rela(702, 7021L, "cas_agentpaybill")));
        // Agent rows carry display text rather than numbers: a currency-formatted amount on one
        // row and a masked value on the other.
        assertEquals("¥50.00", grid(form).get(0).get("agententryamt"));
        assertEquals("**.**", grid(form).get(1).get("agremainrefundamt"));

        // For bill 502 the picked transfer handling bill 801 fills the bill number IFM-1,
        // settlement type 31 and pay amount 80.
        FormRunner centre = open(502, "refund");
        centre.click("relebill");
        centre.closeShownForm(Arrays.asList(rela(801, null, "ifm_transhandlebill")));
        assertEquals("IFM-1", grid(centre).get(0).get("relebillno"));
        assertEquals(31L, grid(centre).get(0).getLong("relesettletype_id"));
        assertAmt("80", grid(centre).get(0).get("payamt"));
    }

    @Test
    void refundsPayBillsThroughConfirmChain() {
        // 50 + 40 + 60 = 150 matches the refundable amount. Three confirms follow: a first prompt,
        // then a warning that PAY-2's source is an expense claim, then a bank-versus-cash
        // settlement mismatch. Each is answered Yes.
        FormRunner form = picked(true, "50", "40", "60");
        form.click("btnok");
        form.answerConfirm(MessageBoxResult.Yes);
        assertTrue(form.getConfirms().get(1).contains("[付款单][PAY-2]的源单类型是[费用报销单]"));
        form.answerConfirm(MessageBoxResult.Yes);
        assertEquals("收款单结算方式类别=[银行]，关联的付款单结算方式类别=[现金]，二者不一致，请确认是否继续？", form.getConfirms().get(2));
        form.answerConfirm(MessageBoxResult.Yes);

        // After saving, 601 has refunded 50 + 40 = 90 and has 10 left, all on entry 0. Receipt 501
        // is linked to entry 6012, and one log is written per pay bill, the first going from 0 to
        // 50.
        assertAmt("50", entry("cas_paybill", 601, 0).get("e_refundamt"));
        assertAmt("10", entry("cas_paybill", 601, 0).get("e_remainrefundamt"));
        assertAmt("20", entry("cas_paybill", 602, 0).get("e_remainrefundamt"));
        DynamicObject pay = BusinessDataServiceHelper.loadSingle(601L, "cas_paybill");
        assertAmt("90", pay.get("totalrefundedamt"));
        assertAmt("10", pay.get("totalremainrefundamt"));
        DynamicObject rev = pay.getDynamicObjectCollection("refundrevlist").get(1);
        assertEquals(Arrays.asList(501L, 6012L), Arrays.asList(rev.getLong("revid"), rev.getLong("pentryid")));
        assertEquals(2, logs().size());
        DynamicObject logEntry = logs().get(0).getDynamicObjectCollection("entryentity").get(0);
        assertEquals("refund", logs().get(0).getString("operatetype"));
        assertAmt("0", logEntry.get("beforerefundamt"));
        assertAmt("50", logEntry.get("afterrefundamt"));

        // Saving a log for receipt 501 alone adds a third log of type cancelRefundRenote with two
        // entry rows.
        new RefundLogExecutor(501L).saveLog(new OperationResult());
        DynamicObject cancel = logs().get(2);
        assertEquals("cancelRefundRenote", cancel.getString("operatetype"));
        assertEquals(2, cancel.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void checksStopBeforeConfirm() {
        // Picking a bill type but no bills fails on the empty grid.
        FormRunner empty = open(501, "refund");
        empty.setValue("relebilltype", "cas_paybill");
        assertEquals("请选择关联单据。", tipOf(empty));
        // 50 + 40 + 50 = 140, not 150, so the total check fires. The next line mixes a negative
        // with positives, which trips the same-direction check.
        assertEquals("本次退金额合计不等于可退金额，请检查修改。", tipOf(picked(true, "50", "40", "50")));
        assertTrue(tipOf(picked(true, "-10", "40", "120")).contains("方向一致"));
        // The total is 150 again, but 60 on row 6012 exceeds what that row may take;
        // refundsPayBillsThroughConfirmChain shows it refunding 40 and then having nothing left.
        assertTrue(tipOf(picked(true, "10", "60", "80")).startsWith("本次退金额必须小于等于"));
        assertTrue(tipOf(picked(true, "58", "40", "52")).contains("付款申请"));
        // Without info, 110 on bill 601 exceeds its 100 remaining (see picksRelatedBills), even
        // though 110 + 40 = 150.
        assertTrue(tipOf(picked(false, "110", "40")).startsWith("本次退金额必须小于等于"));
    }

    /**
     * Asserting no confirm proves the check stopped the flow before the confirm chain began; the
     * first tip is returned for matching.
     */
    private static String tipOf(FormRunner form) {
        form.click("btnok");
        assertTrue(form.getConfirms().isEmpty());
        return form.getTips().get(0);
    }

    @Test
    void confirmChainEndsOnNoAndSkipsMatchingStages() {
        // Answering No at the second confirm ends the chain: only two confirms appear, nothing is
        // refunded and no log is saved.
        FormRunner form = picked(true, "50", "40", "60");
        form.click("btnok");
        form.answerConfirm(MessageBoxResult.Yes);
        form.answerConfirm(MessageBoxResult.No);
        assertEquals(2, form.getConfirms().size());
        assertAmt("0", entry("cas_paybill", 601, 0).get("e_refundamt"));
        assertTrue(logs().isEmpty());

        // Two entries of the same agent bill 701 at 100 + 50 = 150 need only one confirm, because
        // no source or settlement warning applies. The save leaves entry 1 with 0 remaining, 150
        // refunded on the bill, and a renote log.
        FormRunner agent = open(501, "renote");
        agent.setValue("relebilltype", "cas_agentpaybill");
        agent.click("relebill");
        agent.closeShownForm(Arrays.asList(rela(701, 7011L, "cas_agentpaybill"), rela(701, 7012L, "cas_agentpaybill")));
        agent.setValue("currentrefundamt", new BigDecimal("100"), 0);
        agent.setValue("currentrefundamt", new BigDecimal("50"), 1);
        agent.click("btnok");
        agent.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, agent.getConfirms().size());
        assertAmt("0", entry("cas_agentpaybill", 701, 1).get("e_remainrefundamt"));
        assertAmt("150", BusinessDataServiceHelper.loadSingle(701L, "cas_agentpaybill").get("totalrefundedamt"));
        assertEquals("renote", logs().get(0).getString("operatetype"));

        // On the transfer handling path one confirm is shown, and the count of saved Store objects
        // stays the same.
        FormRunner centre = open(502, "refund");
        centre.click("relebill");
        centre.closeShownForm(Arrays.asList(rela(801, null, "ifm_transhandlebill")));
        centre.setValue("currentrefundamt", new BigDecimal("80"), 0);
        int saved = Store.getSaved().size();
        centre.click("btnok");
        centre.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, centre.getConfirms().size());
        assertEquals(saved, Store.getSaved().size());
    }

    @Test
    void spreadsBillAmountOverEntriesWithoutDetail() {
        // Without info, the 70 for bill 601 is expected to land as 60 on entry 0 and 10 on entry
        // 1, and the 80 for bill 602 all on its entry 0. The first log therefore carries two entry
        // rows.
        FormRunner form = picked(false, "70", "80");
        form.click("btnok");
        form.answerConfirm(MessageBoxResult.Yes);
        form.answerConfirm(MessageBoxResult.Yes);
        form.answerConfirm(MessageBoxResult.Yes);
        assertAmt("60", entry("cas_paybill", 601, 0).get("e_refundamt"));
        assertAmt("10", entry("cas_paybill", 601, 1).get("e_refundamt"));
        assertAmt("80", entry("cas_paybill", 602, 0).get("e_refundamt"));
        assertEquals(2, logs().get(0).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void logsTransferHandlingFailure() {
        // A failed result for bill 502 and transfer handling bill 801 is logged with entity
        // ifm_transhandlebill, bill number IFM-1, opresult "1" and the failure message, and with
        // no entry rows.
        OperationResult failed = new OperationResult();
        failed.setSuccess(false);
        failed.setMessage("失败");
        new RefundLogExecutor(502L, 801L, "renote").saveLog(failed);
        DynamicObject log = logs().get(0);
        assertEquals(Arrays.asList("ifm_transhandlebill", "IFM-1", "1", "失败"), Arrays.asList(log.getString("billentity"),
                log.getString("refundbillno"), log.getString("opresult"), log.getString("errorlog")));
        assertTrue(log.getDynamicObjectCollection("entryentity").isEmpty());
    }
}
