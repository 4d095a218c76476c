/*
 * Recomputes refund totals on existing cashier documents during an upgrade. Paid payment bills
 * (status F or I) and agent-pay bills with successful entries are covered. Each entry's remaining
 * refundable amount is set to its amount minus its refunded amount. Each header gets the summed
 * refunded and remaining amounts, in bill currency and in local currency. The upgrade hook runs
 * the payment-bill pass and then the agent-bill pass; both walk the fid range from minimum to
 * maximum in about a thousand slices, each in its own new transaction, and both hand per-bill sums
 * to buildBillParams, whose returned array order matches both header UPDATE statements.
 */
package kd.fi.cas.business.refund;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.helper.AgentPayBillHelper;

public class CasRefundUpgrade implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(CasRefundUpgrade.class);

    /**
     * Runs the payment-bill pass before the agent pass. An exception from either stops everything
     * after it; it is logged, and the result is marked unsuccessful with the exception message.
     * Slices committed before the failure stay in place.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog(CasRefundUpgrade.class.getName());
        try {
            result.setLog(ResManager.loadKDString("开始执行出纳多次退款退票历史数据升级。",
                    "CasRefundUpgrade_1", "fi-cas-business", new Object[0]));
            updatePayBill();
            updateAgentBill();
            result.setLog(ResManager.loadKDString("执行出纳多次退款退票历史数据升级完毕。",
                    "CasRefundUpgrade_2", "fi-cas-business", new Object[0]));
        } catch (Exception e) {
            logger.error("refund update history error", e);
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * 付款单历史数据
     */
    private static void updatePayBill() {

        //获取最小fid,最大fid
        String sql = "SELECT MIN(fid) as minid,MAX(fid) as maxid FROM T_CAS_PaymentBill where fbillstatus in ('F','I')";
        // The MIN/MAX aggregate has no GROUP BY, so it returns one row even when no bill matches.
        DataSet minMaxSet = DB.queryDataSet("queryPayIdMinMax", DBRouteConst.cas, sql);
        if (minMaxSet.hasNext()) {
            Row minMaxRow = minMaxSet.next();
            Long minid = minMaxRow.getLong("minid");
            Long maxid = minMaxRow.getLong("maxid");
            minMaxSet.close();
            logger.info("退款退票更新付款单历史数据,最大id:" + maxid + ",最小id:" + minid);
            // When no bill matches, both ids come back null and the pass ends without writing
            // anything.
            if (minid == null || maxid == null) {
                return;
            }
            // The slice width is a thousandth of the id span, floored, and each slice covers start
            // through start+size inclusive, so size+1 ids. Example: minid 100 and maxid 5100 give
            // size 5, so the slices are 100–105, 106–111 and so on, with the last one cut at
            // maxid.
            long size = (maxid - minid) / 1000;
            // A span under 1000 floors to 0; forcing 1 keeps the loop advancing. Example: minid =
            // maxid = 42 gives a single slice 42..42, because end is capped.
            if (size == 0) {
                size = 1L;
            }

            long start = minid;//每次开始的fid
            long end;//每次批量结尾的fid
            int batchNo = 0;
            while (start <= maxid) {
                end = start + size;
                // Capping at maxid makes the next start maxid+1, which ends the loop.
                if (end > maxid) {
                    end = maxid;
                }
                // Each batch commits in its own transaction. If a later batch throws, the earlier
                // batches stay written and the error reaches the caller. Every value is recomputed
                // from amounts and rates this code never writes, so a rerun gives the same
                // results.
                //付款单查询金额
                String sqlNeedUpdateIds = "SELECT a.fid,a.fexchangerate,e.fpayquotation FROM T_CAS_PaymentBill a inner join T_CAS_PaymentBill_e e on a.fid = e.fid where a.fbillstatus in ('F','I') and a.fid >= ? and a.fid <= ?";
                Object[] param = {start, end};
                // The inner join with the _e table supplies fpayquotation, so a bill with no
                // matching _e row is not selected and keeps its old totals. The slice's DataSet
                // and transaction close together at the end of this block.
                try (TXHandle tx = TX.requiresNew();
                     DataSet canRefundPayBills = DB.queryDataSet("queryCanRefundPayBills", DBRouteConst.cas, sqlNeedUpdateIds, param)) {
                    logger.info("更新付款单批次:" + batchNo);
                    // Entry and header parameters for every bill in the slice are collected first,
                    // then written in two batch statements.
                    List<Object[]> entryParamList = new ArrayList<>(1000);
                    List<Object[]> headParamList = new ArrayList<>(1000);
                    for (Row billRow : canRefundPayBills) {
                        Long payId = billRow.getLong("fid");
                        //查分录,将分录值按照付款单币别累加;
                        String entryQuerySql = "select fentryid,fpayableamount,frefundamt from T_CAS_PaymentBillEntry where fid = ?";
                        BigDecimal payableAmountSum = BigDecimal.ZERO;
                        BigDecimal totalRefundedAmt = BigDecimal.ZERO;
                        try (DataSet entryDataSet = DB.queryDataSet("queryCanRefundEntrys", DBRouteConst.cas, entryQuerySql, new Object[]{payId})) {
                            for (Row entryRow : entryDataSet) {
                                Long entryId = entryRow.getLong("fentryid");
                                BigDecimal payableAmount = entryRow.getBigDecimal("fpayableamount");
                                BigDecimal refundAmt = entryRow.getBigDecimal("frefundamt");
                                // Every entry of the bill is taken, with no status filter.
                                // Example: payable 300 and refunded 120 give a remaining amount of
                                // 180, and the two bill sums grow by 300 and 120.
                                BigDecimal remainRefundAmt = payableAmount.subtract(refundAmt);
                                payableAmountSum = payableAmountSum.add(payableAmount);
                                totalRefundedAmt = totalRefundedAmt.add(refundAmt);

                                entryParamList.add(new Object[]{remainRefundAmt, entryId});
                            }
                        }
                        //更新单头;
                        String payQuotation = billRow.getString("fpayquotation");
                        // A bill with no entries still gets a header row, with all four amounts
                        // zero.
                        headParamList.add(buildBillParams(billRow, payableAmountSum, totalRefundedAmt, payId, payQuotation));
                    }
                    // Headers are written before entries, but both updates fall in the same
                    // transaction, committed below.
                    if (!headParamList.isEmpty()) {
                        String billUpdateSql = "update T_CAS_PaymentBill set ftotalrefundedamt = ?,ftotalremainrefundamt = ?,flocalrefundedamt = ?,flocalremainrefundamt = ? where fid = ?";
                        DB.executeBatch(DBRouteConst.cas, billUpdateSql, headParamList);
                    }
                    //更新付款单分录
                    if (!entryParamList.isEmpty()) {
                        String entryUpdateSql = "update T_CAS_PaymentBillEntry set feremainrefundamt = ? where fentryid = ?";
                        DB.executeBatch(DBRouteConst.cas, entryUpdateSql, entryParamList);
                    }
                    // The commit comes only after both batch updates succeed; batchNo then counts
                    // committed slices for the log.
                    tx.commit();
                    logger.info("更新付款单第" + batchNo + "批次,完成更新的数量:" + headParamList.size());
                    batchNo++;
                }
                // The next slice starts just past this one's end, so no id is read twice.
                start = end + 1;
            }
        }
    }

    /**
     * 代发单
     */
    private static void updateAgentBill() {
        // The range comes from successful entry rows; their fid is the agent bill id, as the join
        // below shows.
        String sql = "SELECT MIN(fid) as minid,MAX(fid) as maxid FROM T_CAS_AgentPayBillEntry where fissuccess = '1'";
        DataSet minMaxSet = DB.queryDataSet("queryAgentIdMinMax", DBRouteConst.cas, sql);
        if (minMaxSet.hasNext()) {
            Row minMaxRow = minMaxSet.next();
            Long maxid = minMaxRow.getLong("maxid");
            Long minid = minMaxRow.getLong("minid");
            minMaxSet.close();
            logger.info("退款退票更新代发单历史数据,最大id:" + maxid + ",最小id:" + minid);
            if (minid == null || maxid == null) {
                return;
            }
            // This uses the same slice sizing as the payment pass: width is a thousandth of the
            // span, with at least 1.
            long size = (maxid - minid) / 1000;
            if (size == 0) {
                size = 1;
            }

            long start = minid;
            long end;
            int batchNo = 0;
            while (start <= maxid) {
                end = start + size;
                if (end > maxid) {
                    end = maxid;
                }
                // The GROUP BY on fid and fexchangerate yields one row per bill even when the bill
                // has several successful entries, so each header is built once.
                String queryAgentBillSql = "SELECT a.fid as fid,a.fexchangerate as fexchangerate FROM T_CAS_AgentPayBill a inner join T_CAS_AgentPayBillEntry e on a.fid = e.fid where a.fid >= ? and a.fid <= ? and e.fissuccess = '1' group by a.fid,a.fexchangerate";
                try (TXHandle tx = TX.requiresNew();
                     DataSet agentBillSet = DB.queryDataSet("queryNeedUpdateAgentBills", DBRouteConst.cas, queryAgentBillSql, new Object[]{start, end})) {
                    logger.info("更新代发单批次:" + batchNo);
                    List<Object[]> headParamList = new ArrayList<>(1000);
                    List<Object[]> entryParamList = new ArrayList<>(1000);
                    for (Row agentRow : agentBillSet) {
                        Long agentId = agentRow.getLong("fid");
                        //查分录
                        String needUpdateEntrySql = "select fid,fentryid,famount,frefundamt from T_CAS_AgentPayBillEntry where fissuccess = '1' and fid = ?";
                        BigDecimal amtSum = BigDecimal.ZERO;
                        BigDecimal totalRefundedAmt = BigDecimal.ZERO;
                        // Only successful entries are summed and updated. Other entries of the
                        // same bill keep their stored remaining amount and are left out of the
                        // header totals.
                        try (DataSet agentEntrySet = DB.queryDataSet("queryNeedUpdateAgentEntrys", DBRouteConst.cas, needUpdateEntrySql, new Object[]{agentId})) {
                            for (Row agentEntry : agentEntrySet) {
                                Long entryId = agentEntry.getLong("fentryid");
                                // famount is stored as a string and has to go through
                                // AgentPayBillHelper.decodeAmount to become a number, while
                                // frefundamt is read directly.
                                BigDecimal amt = AgentPayBillHelper.decodeAmount(agentEntry.getString("famount"));
                                BigDecimal refundAmt = agentEntry.getBigDecimal("frefundamt");
                                BigDecimal remainRefundAmt = amt.subtract(refundAmt);
                                amtSum = amtSum.add(amt);
                                totalRefundedAmt = totalRefundedAmt.add(refundAmt);
                                entryParamList.add(new Object[]{remainRefundAmt, entryId});
                            }
                        }
                        //更新头
                        DynamicObject agentDyObj = BusinessDataServiceHelper.loadSingle(agentId, "cas_agentpaybill", "payquotation");
                        headParamList.add(buildBillParams(agentRow, amtSum, totalRefundedAmt, agentId, agentDyObj.getString("payquotation")));

                    }
                    if (!headParamList.isEmpty()) {
                        String billUpdateSql = "update T_CAS_AgentPayBill set ftotalrefundedamt = ?,ftotalremainrefundamt = ?,flocalrefundedamt = ?,flocalremainrefundamt = ? where fid = ?";
                        DB.executeBatch(DBRouteConst.cas, billUpdateSql, headParamList);
                    }
                    logger.info("完成更新代发单单头第" + batchNo + "批次,更新数量:" + headParamList.size());
                    if (!entryParamList.isEmpty()) {
                        String entryUpdateSql = "update T_CAS_AgentPayBillEntry set feremainrefundamt = ? where fentryid = ?";
                        DB.executeBatch(DBRouteConst.cas, entryUpdateSql, entryParamList);
                    }
                    logger.info("完成更新代发单分录第" + batchNo + "批次,更新的数量:" + entryParamList.size());
                    // Unlike the payment pass, both counts are logged before the commit. A failure
                    // between the log and the commit leaves the slice unwritten even though it was
                    // logged.
                    tx.commit();
                }
                start = end + 1;
            }
        }
    }

    /**
     * 更新单头金额
     *
     * @param billRow           提供汇率的单据行
     * @param amtSum            总金额的累计值
     * @param totalRefundedAmt  累计退款累计值
     * @param billId            单据id
     * @param exchangeQuotation 汇率标价。
     * @return 单头更新参数
     */
    private static Object[] buildBillParams(Row billRow, BigDecimal amtSum, BigDecimal totalRefundedAmt, Long billId, String exchangeQuotation) {
        // A null or zero rate is treated as 1, which keeps the division below from failing and
        // makes local amounts equal to bill amounts.
        BigDecimal exchangeRate = billRow.getBigDecimal("fexchangerate");
        if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            exchangeRate = BigDecimal.ONE;
        }

        //更新单头
        BigDecimal totalRemainRefundAmt = amtSum.subtract(totalRefundedAmt);
        BigDecimal localRefundedAmt, localRemainRefundAmt;
        // Quotation "0" multiplies by the rate with no rounding; any other value, null included,
        // divides and truncates to 10 decimals. Example: refunded 100, remaining 50 and rate 7
        // give 700 and 350 for "0"; otherwise they give 14.2857142857 and 7.1428571428.
        if ("0".equals(exchangeQuotation)) {//汇率*金额
            localRefundedAmt = totalRefundedAmt.multiply(exchangeRate);
            localRemainRefundAmt = totalRemainRefundAmt.multiply(exchangeRate);
        } else {//金额 / 汇率
            localRefundedAmt = totalRefundedAmt.divide(exchangeRate, 10, RoundingMode.DOWN);
            localRemainRefundAmt = totalRemainRefundAmt.divide(exchangeRate, 10, RoundingMode.DOWN);
        }

        // The element order matches the four SET placeholders and then the WHERE fid placeholder
        // of both header UPDATE statements, so changing it would break both passes.
        return new Object[]{totalRefundedAmt, totalRemainRefundAmt, localRefundedAmt, localRemainRefundAmt, billId};
    }

    /**
     * A mutable holder for an agent entry's id, amount and refunded amount; its setters accept any
     * value, null included.
     */
    public static class AgentEntryData {
        private Long entryId;
        private BigDecimal amount;
        private BigDecimal refundAmt;

        public AgentEntryData(Long entryId, BigDecimal amount, BigDecimal refundAmt) {
            this.entryId = entryId;
            this.amount = amount;
            this.refundAmt = refundAmt;
        }

        public Long getEntryId() {
            return entryId;
        }

        public void setEntryId(Long entryId) {
            this.entryId = entryId;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        public BigDecimal getRefundAmt() {
            return refundAmt;
        }

        public void setRefundAmt(BigDecimal refundAmt) {
            this.refundAmt = refundAmt;
        }
    }

}
