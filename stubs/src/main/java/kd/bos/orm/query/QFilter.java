// Stand-in for the platform's QFilter: a condition on a property path, chained with and/or.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> chain = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Adds the condition to this filter itself and returns it. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            chain.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            chain.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** All property paths this filter and its chain read. */
    public List<String> getProperties() {
        List<String> all = new ArrayList<>();
        all.add(property);
        for (Object[] link : chain) {
            all.addAll(((QFilter) link[1]).getProperties());
        }
        return all;
    }

    /** True when the values the resolver gives for each path meet the conditions (any value). */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean result = testSelf(resolver.apply(property));
        for (Object[] link : chain) {
            boolean next = ((QFilter) link[1]).test(resolver);
            result = "and".equals(link[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(List<Object> candidates) {
        if (candidates.isEmpty()) {
            // A path with no values is tested as one null, and compare counts null equal to null,
            // 0 or "", so a missing value passes "= 0", and it passes "!= 5" or "not in" because
            // it differs. In SQL, which the platform's filters become, a null column makes each of
            // these conditions unknown and leaves the row out.
            candidates = Arrays.asList((Object) null);
        }
        boolean negative = "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp);
        boolean any = false;
        for (Object c : candidates) {
            any |= testOne(c) != negative;
        }
        return any;
    }

    private boolean testOne(Object actual) {
        if ("in".equals(cp) || "not in".equals(cp)) {
            for (Object v : values(value)) {
                Integer c = compare(actual, v);
                if (c != null && c == 0) {
                    return true;
                }
            }
            return false;
        }
        if ("like".equals(cp)) {
            String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
            return actual != null && Pattern.compile(regex, Pattern.DOTALL).matcher(String.valueOf(actual)).matches();
        }
        Integer c = compare(actual, value);
        if (c == null) {
            return false;
        }
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
                return c == 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("QFilter: unknown compare type " + cp);
        }
    }

    private static Collection<?> values(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) v) {
                list.add(l);
            }
            return list;
        }
        return Arrays.asList(v);
    }

    /**
     * Compares two values the way the database would: references by id, "1", 1 and true alike,
     * a missing value as 0 against a number. Null when they cannot be compared.
     */
    public static Integer compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null && b == null) {
            return 0;
        }
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            int sign = a == null ? 1 : -1;
            if (other instanceof BigDecimal) {
                return sign * BigDecimal.ZERO.compareTo((BigDecimal) other);
            }
            return "".equals(other) ? Integer.valueOf(0) : null;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            v = v.toString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if ("true".equalsIgnoreCase(s)) {
                return BigDecimal.ONE;
            }
            if ("false".equalsIgnoreCase(s)) {
                return BigDecimal.ZERO;
            }
            if (s.matches("-?\\d+(\\.\\d+)?")) {
                return new BigDecimal(s);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] link : chain) {
            sb.append(' ').append(link[0]).append(" (").append(link[1]).append(')');
        }
        return sb.toString();
    }
}
