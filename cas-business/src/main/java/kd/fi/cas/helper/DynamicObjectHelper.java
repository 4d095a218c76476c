/*
 * Provides helpers that set fields on a DynamicObject, optionally only when EmptyUtil reports the
 * current value as empty. setValueIdIfAbsent reuses setValueId's rule that only DynamicObject
 * values are stored.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.util.EmptyUtil;

/**
 * 单据字段赋值
 */
public class DynamicObjectHelper {

    /**
     * 基础资料字段取 value 所指的同一基础资料（value 不是基础资料对象时清空）
     */
    public static void setValueId(DynamicObject obj, String field, Object value) {
        // Passing an id such as a Long also clears the field, because only DynamicObject instances
        // are kept.
        obj.set(field, value instanceof DynamicObject ? value : null);
    }

    /**
     * 字段为空时赋值
     */
    public static void setValueIfAbsent(DynamicObject obj, String field, Object value) {
        // Whatever EmptyUtil treats as empty is overwritten; any other existing value is left as
        // is.
        if (EmptyUtil.isEmpty(obj.get(field))) {
            obj.set(field, value);
        }
    }

    /**
     * 基础资料字段为空时取 value 所指的基础资料
     */
    public static void setValueIdIfAbsent(DynamicObject obj, String field, Object value) {
        if (EmptyUtil.isEmpty(obj.get(field))) {
            setValueId(obj, field, value);
        }
    }
}
