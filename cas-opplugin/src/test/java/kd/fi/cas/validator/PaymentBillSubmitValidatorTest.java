/*
 * Tests PaymentBillSubmitValidator for the "submit" operation on cas_paybill bills. Before each
 * test the scenario is reloaded, so Store edits from one test do not leak into the next. The
 * validate helper loads each bill, lets a Consumer edit it, wraps it and returns the validator's
 * messages as "pk: message" lines. Tests then vary bill fields, Store rows or an app parameter
 * between calls to see which check fires.
 */
package kd.fi.cas.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.start.Scenario;

class PaymentBillSubmitValidatorTest {

    @BeforeEach
    void load() throws Exception {
        Scenario.load(Scenario.read("../scenarios/4-paybill-submit-validator.json"));
    }

    /** Runs the validator as the platform does over the bills, each changed first; "pk: message" lines. */
    private static String validate(Consumer<DynamicObject> change, long... ids) {
        ExtendedDataEntity[] entities = Arrays.stream(ids).mapToObj(id -> {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, "cas_paybill");
            // The edit is applied before wrapping, so the validator sees the changed fields.
            change.accept(bill);
            return new ExtendedDataEntity(bill);
        }).toArray(ExtendedDataEntity[]::new);
        PaymentBillSubmitValidator validator = new PaymentBillSubmitValidator();
        validator.initialize(entities, OperateOption.create(), "cas_paybill", "submit");
        validator.validate();
        return validator.getMessages().stream().map(m -> m.getPkValue() + ": " + m.getMessage()).collect(Collectors.joining("\n"));
    }

    @Test
    void validatesScenarioBills() {
        // The lines for 2004 and 2003 do not follow the bill order.
        assertEquals("2002: 操作失败，收款银行的省份（银企）、城市（银企）信息不完善，请到【行名行号】及时维护。\n"
                + "2004: 结算方式【银行转账】的限定支付渠道为【银企互联,柜台】，请修改后提交。\n"
                + "2003: 资金组织（付款人名称&收款人名称）与该账户户名不符或账户已销户。",
                validate(b -> { }, 2001, 2002, 2003, 2004, 2005, 2006));
    }

    @Test
    void accountUsability() {
        // not its org's account, and not assigned to it
        assertEquals(1, validate(b -> b.set("org", BusinessDataServiceHelper.loadSingle(2L, "bos_org")), 2001).split("\n").length);
        // Adding org 2 to account 11's useorgs makes the account usable by that org, so the same
        // change to bill 2001 now passes.
        Store.stored("bd_accountbanks", 11L).getDynamicObjectCollection("useorgs").addNew()
                .set("fbasedataid", Store.stored("bos_org", 2L));
        assertEquals("", validate(b -> b.set("org", BusinessDataServiceHelper.loadSingle(2L, "bos_org")), 2001));
        // the parameter switches the check off
        SystemParamServiceHelper.setAppParameter("cas", 2L, "tm018", 1);
        assertEquals("", validate(b -> { }, 2003));
    }

    @Test
    void receivingCityAndProvince() {
        // With iscrosspay false, 2006 is reported for the city alone.
        assertEquals("2006: 操作失败，收款银行的城市（银企）信息不完善，请到【行名行号】及时维护。",
                validate(b -> b.set("iscrosspay", false), 2006));
        assertEquals("", validate(b -> b.set("recprovince", null), 2005));
        // The walletessay business type with country 41 makes 2005 give exactly one message.
        assertEquals(1, validate(b -> {
            b.set("businesstype", "walletessay");
            b.set("reccountry", Store.stored("bd_country", 41L));
        }, 2005).split("\n").length);
    }
}
