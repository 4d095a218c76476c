/*
 * Replaces every row of a form model's entry with rows supplied as field-to-value maps.
 */
package kd.fi.cas.helper;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;

/**
 * 表单单据体辅助类
 */
public class DynamicListHelper {

    /**
     * 以给定数据替换单据体的所有行，每个Map为一行（字段标识 -> 值）
     */
    public static void fillEntryList(String entryKey, AbstractFormDataModel model, List<Map<String, Object>> rows) {
        model.deleteEntryData(entryKey);
        // Rows are created in one batch after clearing, and the returned indexes, not positions
        // from zero, address each new row. An empty list leaves the entry with no rows.
        int[] indexes = model.batchCreateNewEntryRow(entryKey, rows.size());
        for (int i = 0; i < indexes.length; i++) {
            for (Map.Entry<String, Object> field : rows.get(i).entrySet()) {
                // Each map entry becomes one setValue call on the row at the matching index, in
                // the map's iteration order.
                model.setValue(field.getKey(), field.getValue(), indexes[i]);
            }
        }
    }
}
