/*
 * Provides one static helper that builds a left join on a single key pair, so left rows are kept
 * even when the right set has no match.
 */
package kd.fi.cas.business.balancemodel.service.report;

import kd.bos.algo.DataSet;

/**
 * DataSet 处理工具
 */
public class DealDsUtil {

    /**
     * 左关联：保留左表全部字段，再取右表字段（可为表达式，如 "2 as fprecision"）
     */
    public static DataSet getLeftJoinDs(DataSet left, DataSet right, String leftKey, String rightKey, String[] rightFields) {
        return left.leftJoin(right).on(leftKey, rightKey)
                .select(left.getRowMeta().getFieldNames(), rightFields).finish();
    }
}
