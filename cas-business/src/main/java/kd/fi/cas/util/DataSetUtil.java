/*
 * Copies a DataSet into memory row by row, truncating the named date fields to midnight, and
 * rebuilds a new DataSet with the same row metadata. The input is consumed and closed, so callers
 * continue with the returned set.
 */
package kd.fi.cas.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

import org.apache.commons.lang.time.DateUtils;

public class DataSetUtil {
    /**
     * 将数据集中的日期字段截取到日（去掉时分秒），返回新的数据集，原数据集被读完并关闭
     */
    public static DataSet formatDataSetInDate(DataSet ds, String[] fields) {
        RowMeta rowMeta = ds.getRowMeta();
        List<Object[]> rows = new ArrayList<>(16);
        for (Row row : ds) {
            Object[] values = new Object[rowMeta.getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                // Every column is copied by index first, so non-date fields pass through
                // unchanged.
                values[i] = row.get(i);
            }
            for (String field : fields) {
                Date date = row.getDate(field);
                // A value at 14:35 on some day becomes 00:00 of that day, and nulls stay null.
                values[rowMeta.getFieldIndex(field, true)] = date == null ? null : DateUtils.truncate(date, Calendar.DATE);
            }
            rows.add(values);
        }
        // Once closed, the input can no longer be read; only the returned set holds the data.
        ds.close();
        // All rows are kept in a list before rebuilding, so memory grows with the size of the data
        // set.
        return Algo.create(DataSetUtil.class.getName()).createDataSet(rows, rowMeta);
    }
}
