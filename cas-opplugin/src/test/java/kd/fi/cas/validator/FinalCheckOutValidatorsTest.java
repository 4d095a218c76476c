/*
 * Tests the checkout and anti-checkout validators over cas_finalcheckout records: each run loads a
 * scenario into the Store, wraps the chosen records as ExtendedDataEntity objects, initializes the
 * validator for the "checkout" operation, validates and turns the messages into "pk: message"
 * lines. Between runs, tests edit rows through Store.stored without reloading, so the next
 * validate sees the changed data. The static EXT_TYPES list is shared with the registered
 * extension for the whole class, and tests that fill it clear it in a finally block so later runs
 * see it empty.
 */
package kd.fi.cas.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.start.Scenario;
import kd.fi.cas.business.service.BalanceCalculateService;
import kd.sdk.fi.cas.extpoint.closeperiod.ICheckArchiveBillTypeInterface;

class FinalCheckOutValidatorsTest {
    /**
     * Message for record 51, expected whenever the initialization check runs.
     */
    private static final String INIT = "51: 当前结账期间已启用银企对账并且银企对账平衡后才允许结账，请先完成对账初始化再结账。";
    /**
     * Message for record 53, expected in both the normal and the close-period flow.
     */
    private static final String UNBALANCED = "53: 组织：Org C、账户：6222031、币种：人民币对应的余额调节表调整后余额不平，不能结账。";
    /** Bill types the registered extension hands the anti-checkout archive check. */
    private static final List<String> EXT_TYPES = new ArrayList<>();

    static {
        // The lambda returns a fresh copy of EXT_TYPES on each call, so the validator sees the
        // list as it stands when it asks and cannot change the shared list.
        PluginProxy.register("kd.sdk.fi.cas.extpoint.closeperiod.ICheckArchiveBillTypeInterface",
                (ICheckArchiveBillTypeInterface) () -> new ArrayList<>(EXT_TYPES));
    }

    /** Runs the validator as the platform does over the checkout records; "pk: message" lines. */
    private static String validate(AbstractValidator validator, OperateOption option, long... ids) {
        // Each record is loaded from the Store at call time, which is what lets Store.stored edits
        // made after the scenario load affect the result.
        ExtendedDataEntity[] entities = Arrays.stream(ids)
                .mapToObj(id -> new ExtendedDataEntity(BusinessDataServiceHelper.loadSingle(id, "cas_finalcheckout")))
                .toArray(ExtendedDataEntity[]::new);
        // initialize must come before validate, and getMessages is read only afterwards.
        validator.initialize(entities, option, "cas_finalcheckout", "checkout");
        validator.validate();
        return validator.getMessages().stream().map(m -> m.getPkValue() + ": " + m.getMessage()).collect(Collectors.joining("\n"));
    }

    /**
     * Reloads the scenario on every call, which resets the store; tests that edit rows and then
     * want them kept call validate directly instead.
     */
    private static String checkout(OperateOption option, long... ids) throws Exception {
        Scenario.load(Scenario.read("../scenarios/3-checkout-check.json"));
        return validate(new FinalCheckOutCheckValidator(new BalanceCalculateService()), option, ids);
    }

    @Test
    void checkoutRejectsUnfinishedInitAndUnbalancedAccount() throws Exception {
        // Of 51, 52 and 53, only 52 passes; the messages come in the order the ids were given.
        assertEquals(INIT + "\n" + UNBALANCED, checkout(OperateOption.create(), 51, 52, 53));
        // a second unbalanced org is flagged too
        Store.stored("cas_bankjournal", 102L).set("ischeck", true);
        // Org B's message lands between 51 and 53, following the id order.
        assertEquals(INIT + "\n52: 组织：Org B、账户：6222021、币种：人民币对应的余额调节表调整后余额不平，不能结账。\n" + UNBALANCED,
                validate(new FinalCheckOutCheckValidator(new BalanceCalculateService()), OperateOption.create(), 51, 52, 53));
    }

    @Test
    void closePeriodFlowSkipsInitAndLedgerChecks() throws Exception {
        OperateOption option = OperateOption.create();
        // With closeCacheKey set, 51's initialization message is gone while 53's balance message
        // stays.
        option.setVariableValue("closeCacheKey", "x");
        assertEquals(UNBALANCED, checkout(option, 51, 52, 53));
        // org B's ledger no longer agrees, but the close-period flow does not ask the ledger
        Store.stored("gl_balance", 71L).set("endfor", 700);
        // The same option is passed, so the ledger value of 700 changed above raises nothing for
        // 52.
        assertEquals("", validate(new FinalCheckOutCheckValidator(new BalanceCalculateService()), option, 52));
    }

    @Test
    void ledgerCheckOnlyForOrgsSetForIt() throws Exception {
        // Journal and ledger agree for org B here, so 52 passes.
        assertEquals("", checkout(OperateOption.create(), 52));
        Store.stored("gl_balance", 71L).set("endfor", 700);
        // The journal balance of 800 against the ledger's 700 is thrown as a KDBizException rather
        // than collected as a message, so validate never returns.
        KDBizException e = assertThrows(KDBizException.class,
                () -> validate(new FinalCheckOutCheckValidator(new BalanceCalculateService()), OperateOption.create(), 52));
        assertEquals("组织：Org B、账户：6222021、币种：人民币的日记账余额800与总账余额700不一致。", e.getMessage());
        // an unbalanced org does not spare the balanced ones the ledger check
        assertThrows(KDBizException.class,
                () -> validate(new FinalCheckOutCheckValidator(new BalanceCalculateService()), OperateOption.create(), 53, 52));
    }

    @Test
    void antiCheckoutRejectsClosingNotCurrentStartAndArchived() throws Exception {
        Scenario.load(Scenario.read("../scenarios/3-anti-checkout-check.json"));
        FinalCheckOutAntiCheckValidator validator = new FinalCheckOutAntiCheckValidator();
        // Record 55 passes here because EXT_TYPES is empty.
        assertEquals("51: Org A正在结账，请等待结账完成后再操作。\n"
                + "52: Org B2025年12期不是当前期间，不能反结账。\n"
                + "53: Org C当前期间和启用期间一致，不能反结账。\n"
                + "54: 日记账已归档，不允许反结账。", validate(validator, OperateOption.create(), 51, 52, 53, 54, 55));
    }

    @Test
    void archiveCheckMatchesOrgPeriodAndBillTypes() throws Exception {
        // The parsed scenario is kept so its "refs" section can be reused when extra rows are
        // loaded below.
        com.alibaba.fastjson.JSONObject scenario = Scenario.read("../scenarios/3-anti-checkout-check.json");
        Scenario.load(scenario);
        // org E's archive is of a bill type only an extension asks for
        EXT_TYPES.add("ar_finarbill");
        try {
            // 55 is blocked only while the extension reports ar_finarbill.
            assertEquals("55: 日记账已归档，不允许反结账。", validate(new FinalCheckOutAntiCheckValidator(), OperateOption.create(), 55));
        } finally {
            EXT_TYPES.clear();
        }
        // Once the list is cleared, the same record passes.
        assertEquals("", validate(new FinalCheckOutAntiCheckValidator(), OperateOption.create(), 55));
        // an archive of org D in another period, or of another kind, does not block
        Store.stored("aef_acelre", 81L).set("filingperiod", Store.stored("bd_period", 202512L));
        Store.stored("aef_acelre", 82L).set("type", "2");
        EXT_TYPES.add("ar_finarbill");
        try {
            // Both records pass even with the extension type back in the list, so the two edited
            // archive rows were what blocked 54 and 55.
            assertEquals("", validate(new FinalCheckOutAntiCheckValidator(), OperateOption.create(), 54, 55));
        } finally {
            EXT_TYPES.clear();
        }
        // org D's archive of the period still blocks after a full page of its other periods' rows
        StringBuilder rows = new StringBuilder();
        // i runs from 0 to 100, giving 101 rows: ids 1000 to 1099 in period 202512 and id 1100
        // alone in period 202601, all of org 4, so the blocking row comes after a hundred rows of
        // another period.
        for (int i = 0; i <= 100; i++) {
            rows.append(String.format("{\"id\": %d, \"org\": 4, \"filingperiod\": %d, \"billtype\": 91, \"type\": \"1\"},",
                    1000 + i, i < 100 ? 202512 : 202601));
        }
        // The extra rows are loaded with the same refs section the scenario used.
        Store.load(com.alibaba.fastjson.JSON.parseObject("{\"aef_acelre\": [" + rows + "]}"), scenario.getJSONObject("refs"));
        // 54 is blocked again by row 1100, while 52's message is unchanged.
        assertEquals("52: Org B2025年12期不是当前期间，不能反结账。\n54: 日记账已归档，不允许反结账。",
                validate(new FinalCheckOutAntiCheckValidator(), OperateOption.create(), 52, 54));
    }
}
