// Stand-in for the platform's Row: one row of a DataSet, read by field name or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.impl.Values;

/** One row of a DataSet. Names match case-insensitively; an unknown name throws. Typed getters give null for null. */
public interface Row {
    Object get(int index);
    Object get(String field);

    default String getString(String field) {
        return Values.toStr(get(field));
    }

    default Long getLong(String field) {
        return Values.toLong(get(field));
    }

    default Integer getInteger(String field) {
        return Values.toInteger(get(field));
    }

    default BigDecimal getBigDecimal(String field) {
        return Values.toBigDecimal(get(field));
    }

    default Date getDate(String field) {
        return Values.toDate(get(field));
    }
}
