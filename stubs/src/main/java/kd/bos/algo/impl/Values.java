// Stand-in for the platform's value rules: conversions and comparisons shared by Row, DataSet and Expr.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;

/** Conversions (null stays null) and numeric-aware comparison of DataSet values. */
public final class Values {
    private Values() {
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) return (BigDecimal) v;
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        String s = v.toString().trim();
        try {
            return s.isEmpty() ? null : new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + s);
        }
    }

    public static Long toLong(Object v) {
        if (v == null || v instanceof Long) return (Long) v;
        BigDecimal d = toBigDecimal(v);
        return d == null ? null : d.longValue();
    }

    public static Integer toInteger(Object v) {
        if (v == null || v instanceof Integer) return (Integer) v;
        BigDecimal d = toBigDecimal(v);
        return d == null ? null : d.intValue();
    }

    public static String toStr(Object v) {
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public static Boolean toBoolean(Object v) {
        if (v == null || v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return toBigDecimal(v).signum() != 0;
        return "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
    }

    /** Dates stay; numbers are epoch millis; text is yyyy-MM-dd or yyyy-MM-dd HH:mm:ss. */
    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) return (Date) v;
        if (v instanceof Number) return new Date(((Number) v).longValue());
        String s = v.toString().trim();
        try {
            return s.isEmpty() ? null : new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + s);
        }
    }

    public static Object convert(Object v, DataType type) {
        switch (type) {
            case LongType: return toLong(v);
            case IntegerType: return toInteger(v);
            case BigDecimalType: return toBigDecimal(v);
            case DoubleType: return v == null ? null : (Object) toBigDecimal(v).doubleValue();
            case StringType: return toStr(v);
            case BooleanType: return toBoolean(v);
            default: return toDate(v);
        }
    }

    /** The type of a value, null for null. */
    public static DataType typeOf(Object v) {
        if (v == null) return null;
        if (v instanceof BigDecimal) return DataType.BigDecimalType;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return DataType.IntegerType;
        if (v instanceof Long) return DataType.LongType;
        if (v instanceof Number) return DataType.DoubleType;
        if (v instanceof Boolean) return DataType.BooleanType;
        return v instanceof Date ? DataType.TimestampType : DataType.StringType;
    }

    /** The type of the first non-null value in column i of the rows, or the fallback. */
    public static DataType typeOf(List<Object[]> rows, int i, DataType fallback) {
        for (Object[] row : rows) {
            if (row[i] != null) {
                return typeOf(row[i]);
            }
        }
        return fallback;
    }

    /** Whether a value may be stored in a column of that type without changing its kind. */
    public static boolean fits(DataType type, Object v) {
        if (v == null) return true;
        switch (type) {
            case LongType:
            case IntegerType: return v instanceof Number && toBigDecimal(v).stripTrailingZeros().scale() <= 0;
            case BigDecimalType:
            case DoubleType: return v instanceof Number;
            case StringType: return v instanceof String;
            case BooleanType: return v instanceof Boolean;
            default: return v instanceof Date;
        }
    }

    /**
     * Orders values: null first; numbers by value, also against text or booleans that read as
     * numbers (so "1" equals 1); dates by time; anything else as text.
     */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
        if (a instanceof Date && b instanceof Date) return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
            try {
                return toBigDecimal(a).compareTo(toBigDecimal(b));
            } catch (RuntimeException e) {
                // not both numbers: compared as text
            }
        }
        return toStr(a).compareTo(toStr(b));
    }

    /** A grouping key: numbers of equal value give equal keys. */
    public static Object key(Object v) {
        if (v instanceof Number) return toBigDecimal(v).stripTrailingZeros();
        return v instanceof Date ? (Object) ((Date) v).getTime() : v;
    }

    /** Splits a comma separated item list, ignoring commas inside quotes and parentheses. */
    public static List<String> splitItems(String text) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int from = 0;
        boolean quoted = false;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ',';
            quoted ^= c == '\'';
            depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
            if (!quoted && depth == 0 && c == ',') {
                if (!text.substring(from, i).trim().isEmpty()) items.add(text.substring(from, i).trim());
                from = i + 1;
            }
        }
        return items;
    }
}
