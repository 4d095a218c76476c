package kd.fi.cas.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.start.Scenario;

class BankVcAdjustOpTest {

    /** Runs the generating operation over the records with the given end date, submitted and approved ids. */
    private static OperationResult run(String endDate, String bStatus, String cStatus, Long... ids) {
        OperateOption option = OperateOption.create();
        if (endDate != null) {
            option.setVariableValue("endDate", endDate);
        }
        option.setVariableValue("bStatus", bStatus);
        option.setVariableValue("cStatus", cStatus);
        DynamicObject[] records = BusinessDataServiceHelper.load("cas_bankvccheck", null, new QFilter[]{new QFilter("id", "in", ids)});
        return OperationServiceHelper.executeOperate("balanceadjust", "cas_bankvccheck", records, option);
    }

    private static void load() throws Exception {
        Scenario.load(Scenario.read("../scenarios/3-balance-adjust.json"));
    }

    private static String messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(m -> m.getPkValue() + ": " + m.getMessage()).collect(Collectors.joining("\n"));
    }

    /** "account currency date journal statement" of the saved adjustment tables. */
    private static List<String> adjusts() {
        return Store.getSaved().stream().filter(o -> "cas_balanceadjust".equals(o.getDataEntityType().getName()))
                .map(o -> o.getString("bankaccount.number") + " " + o.getString("currency.number") + " " + new SimpleDateFormat("yyyy-MM-dd").format(o.getDate("bizdate"))
                        + " " + o.getBigDecimal("adjustjournalamt").toPlainString() + " " + o.getBigDecimal("adjuststatementamt").toPlainString())
                .collect(Collectors.toList());
    }

    @Test
    void generatesTablesForAcceptedAccountsAndLogsThem() throws Exception {
        load();
        OperationResult result = run("2026-01-31 00:00:00", "62", "63", 61L, 62L, 63L, 64L, 65L, 66L, 67L);
        assertFalse(result.isSuccess());
        assertEquals("62: B11(美元)：生成失败。当日余额调节表已提交至系统，不允许重复生成。\n"
                + "63: B12(人民币)：生成失败。当日余额调节表已审批，不允许再次生成。\n"
                + "64: B21(人民币):所选资金组织未启用对账，无需生成银行余额调节表。\n"
                + "65: B31(人民币):所选资金组织当前结束日期小于启用对账期间第一日，无需生成银行余额调节表。\n"
                + "67: 资金组织、银行账户和币种不能为空，无法生成银行余额调节表。", messages(result));
        // B11 CNY: journal 8000 plus the unmatched statement debit 300; statement 10300 less the unmatched journal credit 2000
        assertEquals("[B11 CNY 2026-01-31 8300 8300, B12 USD 2026-01-31 480 480]", adjusts().toString());
        List<AppLogInfo> logs = LogServiceHelper.getLogs();
        assertEquals(2, logs.size());
        assertEquals("CAS_APP_ID cas_bankvccheck 7", logs.get(0).getBizAppID() + " " + logs.get(0).getBizObjID() + " " + logs.get(0).getUserID());
        assertTrue(logs.get(1).getOpDescription().startsWith("编号BA"));
        assertTrue(logs.get(1).getOpDescription().endsWith("（组织：Org A，账号：6222012，币种：美元，截止日期：2026-01-31），保存成功。"));
    }

    @Test
    void endDateRules() throws Exception {
        // without an end date the validator rejects every record and nothing is generated
        load();
        OperationResult result = run(null, "", "", 61L, 66L);
        assertEquals("61: 请选择截止日期。\n66: 请选择截止日期。", messages(result));
        assertTrue(Store.getSaved().isEmpty());
        // an end date on the first day of the enabling period is accepted
        load();
        result = run("2026-02-01 00:00:00", "", "", 65L);
        assertTrue(result.isSuccess());
        assertEquals(1, adjusts().size());
        // the balances are taken at the end date: the February journal row counts now
        load();
        run("2026-02-28 00:00:00", "", "", 61L);
        assertTrue(adjusts().get(0).endsWith(" 9299 9299"));
    }

    @Test
    void failureOfTheBalanceOperationFailsTheRun() throws Exception {
        load();
        // an account of another org has no adjusted balances in the record's org
        Store.stored("cas_bankvccheck", 61L).set("accountbank", Store.stored("bd_accountbanks", 21L));
        OperationResult result = run("2026-01-31 00:00:00", "", "", 61L);
        assertFalse(result.isSuccess());
        assertEquals("B21(人民币)：银行账户不属于资金组织Org A或不含该币种，无法生成余额调节表。", result.getMessage());
        assertTrue(LogServiceHelper.getLogs().isEmpty());
    }

    /** B21 belongs to Org B and is used by Org A through useorgs: its table is generated in Org A. */
    @Test
    void generatesForAccountTheOrgUses() throws Exception {
        Scenario.load(Scenario.read("../scenarios/12-useorgs-adjust.json"));
        assertTrue(run("2026-01-31 00:00:00", "", "", 61L, 62L).isSuccess());
        assertEquals("[B11 CNY 2026-01-31 0 0, B21 CNY 2026-01-31 800 800]", adjusts().toString());
    }
}
