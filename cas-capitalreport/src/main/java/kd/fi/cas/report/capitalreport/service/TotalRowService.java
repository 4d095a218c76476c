/*
 * Rebuilds a report dataset sorted by its group fields, with subtotal and total rows added.
 * addTotalRowAndSort copies each sorted row and adds its amounts to a running total and, when
 * asked, to a subtotal per value of the first group field. It then returns a new dataset with the
 * same row meta. sumRow makes a blank row holding zero sums and a level, and add adds one row's
 * amounts into it.
 */
package kd.fi.cas.report.capitalreport.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;

/**
 * 合计行服务：明细行级次 0，小计行 1，合计行 3
 */
public class TotalRowService {
    public static final int SUBTOTAL = 1;
    public static final int TOTAL = 3;

    /**
     * 按分组字段排序；要小计时在第一个分组字段的每个值后加小计行（第二个分组字段写“小计”），最后加一行合计（第一个分组字段写“合计”）。
     * 小计、合计行只有上述分组字段、级次和汇总字段有值。
     */
    public DataSet addTotalRowAndSort(List<String> groupFields, List<String> sumFields, DataSet ds, String levelField,
            boolean showSubtotal) {
        RowMeta meta = ds.getRowMeta();
        int first = meta.getFieldIndex(groupFields.get(0), true);
        int second = groupFields.size() > 1 ? meta.getFieldIndex(groupFields.get(1), true) : -1;
        int level = meta.getFieldIndex(levelField, true);
        int[] sums = new int[sumFields.size()];
        for (int i = 0; i < sums.length; i++) {
            sums[i] = meta.getFieldIndex(sumFields.get(i), true);
        }
        List<Object[]> rows = new ArrayList<>();
        Object[] total = sumRow(meta, sums, level, TOTAL);
        total[first] = ResManager.loadKDString("合计", "TotalRowService_0", "fi-cas-report");
        Object[] subtotal = null;
        for (Row row : ds.orderBy(groupFields.toArray(new String[0]))) {
            Object[] values = new Object[meta.getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            // Sorting puts equal first-field values next to each other, so a change of value
            // starts a new subtotal; Objects.equals lets null values form one group.
            if (showSubtotal && (subtotal == null || !Objects.equals(subtotal[first], values[first]))) {
                // The previous group's subtotal is emitted before the new group's first row, so
                // each subtotal follows its rows.
                if (subtotal != null) {
                    rows.add(subtotal);
                }
                subtotal = sumRow(meta, sums, level, SUBTOTAL);
                subtotal[first] = values[first];
                if (second >= 0) {
                    subtotal[second] = ResManager.loadKDString("小计", "TotalRowService_1", "fi-cas-report");
                }
            }
            rows.add(values);
            add(total, row, sumFields, sums);
            if (subtotal != null) {
                add(subtotal, row, sumFields, sums);
            }
        }
        if (subtotal != null) {
            rows.add(subtotal);
        }
        // The total is added even for empty input, as one row with zero sums. Example: rows A 10,
        // A 5, B 2 give A 10, A 5, subtotal 15, B 2, subtotal 2, total 17.
        rows.add(total);
        // The input is closed here, so callers must not read it afterwards.
        ds.close();
        return Algo.create("cas_totalrow").createDataSet(rows, meta);
    }

    private static Object[] sumRow(RowMeta meta, int[] sums, int level, int levelValue) {
        Object[] row = new Object[meta.getFieldCount()];
        for (int i : sums) {
            row[i] = BigDecimal.ZERO;
        }
        row[level] = levelValue;
        return row;
    }

    private static void add(Object[] sum, Row row, List<String> sumFields, int[] sums) {
        for (int i = 0; i < sums.length; i++) {
            BigDecimal v = row.getBigDecimal(sumFields.get(i));
            // A null amount leaves the sum unchanged, so a sum stays BigDecimal.ZERO until a value
            // arrives.
            sum[sums[i]] = v == null ? sum[sums[i]] : ((BigDecimal) sum[sums[i]]).add(v);
        }
    }
}
