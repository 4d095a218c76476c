/*
 * Decides emptiness by runtime type. Null, zero-length text, empty collections, maps and arrays,
 * and numeric zero are empty, and any other object is not; isNoEmpty negates the result.
 */
package kd.fi.cas.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class EmptyUtil {
    /**
     * null、空字符串、空集合/Map/数组以及数值0均视为空
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        if (obj instanceof Number) {
            // BigDecimal is judged by signum, so 0.00 is empty; other numbers compare their
            // doubleValue, so -0.0 is empty and NaN is not.
            return obj instanceof BigDecimal ? ((BigDecimal) obj).signum() == 0 : ((Number) obj).doubleValue() == 0;
        }
        return false;
    }

    public static boolean isNoEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
