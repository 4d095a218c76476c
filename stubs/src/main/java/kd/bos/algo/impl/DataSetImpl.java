// Stand-in for the platform's DataSet engine: an in-memory list of rows with a RowMeta and a cursor.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * In-memory DataSet. Operations read the rows not yet consumed, leave this set as it is and give
 * a new set. A computed column takes the type of its source field when it is a plain identifier,
 * else the type of its first non-null value (BigDecimal when every value is null).
 */
public class DataSetImpl implements DataSet {
    private final RowMeta meta;
    private List<Object[]> rows;
    private int pos;

    public DataSetImpl(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    private List<Object[]> rest() {
        if (rows == null) throw new IllegalStateException("DataSet is closed");
        return rows.subList(pos, rows.size());
    }

    /** Resolves field names of the row (a null row reads null); an unknown name throws. */
    private static Function<String, Object> resolver(RowMeta meta, Object[] row) {
        return name -> {
            int i = meta.getFieldIndex(name, true);
            return row == null ? null : row[i];
        };
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return !rest().isEmpty();
    }

    @Override
    public Row next() {
        if (!hasNext()) throw new NoSuchElementException();
        Object[] values = rows.get(pos++);
        return new Row() {
            public Object get(int index) {
                return values[index];
            }

            public Object get(String field) {
                return values[meta.getFieldIndex(field, true)];
            }

            public String toString() {
                return Arrays.toString(values);
            }
        };
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        rows = null;
    }

    @Override
    public DataSet copy() {
        return new DataSetImpl(meta, new ArrayList<>(rest()));
    }

    @Override
    public DataSet select(String[] fields) {
        List<Object[][]> source = new ArrayList<>();
        for (Object[] r : rest()) {
            source.add(new Object[][] {r});
        }
        return evaluate(source, new RowMeta[] {meta}, fields, new String[0]);
    }

    /** Evaluates the items of side 0, then those of side 1, over rows given as one array per side. */
    private static DataSet evaluate(List<Object[][]> source, RowMeta[] metas, String[] items0, String[] items1) {
        int n = items0.length + items1.length;
        Expr[] exprs = new Expr[n];
        int[] side = new int[n];
        for (int i = 0; i < n; i++) {
            side[i] = i < items0.length ? 0 : 1;
            exprs[i] = Expr.parse(i < items0.length ? items0[i] : items1[i - items0.length]);
        }
        List<Object[]> out = new ArrayList<>(source.size());
        for (Object[][] s : source) {
            Object[] r = new Object[n];
            for (int i = 0; i < n; i++) {
                r[i] = exprs[i].eval(resolver(metas[side[i]], s[side[i]]));
            }
            out.add(r);
        }
        Field[] fields = new Field[n];
        for (int i = 0; i < n; i++) {
            DataType type = null;
            if (exprs[i].isIdentifier()) {
                String[] name = new String[1];
                exprs[i].eval(k -> name[0] = k);
                type = metas[side[i]].getField(name[0]).getDataType();
            }
            if (type == null) type = Values.typeOf(out, i, null);
            if (type == null) type = Values.typeOf(exprs[i].eval(resolver(metas[side[i]], null)));
            fields[i] = new Field(exprs[i].getAlias(), type == null ? DataType.BigDecimalType : type);
        }
        return new DataSetImpl(new RowMeta(fields), out);
    }

    @Override
    public DataSet addField(String expression, String name) {
        String[] items = Arrays.copyOf(meta.getFieldNames(), meta.getFieldCount() + 1);
        items[items.length - 1] = expression + " as " + name;
        return select(items);
    }

    /** Keeps the field's type when every new value fits it, else takes the type of the new values. */
    @Override
    public DataSet updateField(String name, String expression) {
        int idx = meta.getFieldIndex(name, true);
        Field old = meta.getField(idx);
        String[] items = meta.getFieldNames();
        items[idx] = expression + " as " + old.getName();
        DataSetImpl result = (DataSetImpl) select(items);
        for (Object[] r : result.rows) {
            if (!Values.fits(old.getDataType(), r[idx])) return result;
        }
        for (Object[] r : result.rows) {
            r[idx] = Values.convert(r[idx], old.getDataType());
        }
        Field[] fields = result.meta.getFields();
        fields[idx] = old;
        return new DataSetImpl(new RowMeta(fields), result.rows);
    }

    @Override
    public DataSet addBalanceField(String sourceField, String name) {
        int idx = meta.getFieldIndex(sourceField, true);
        BigDecimal balance = BigDecimal.ZERO;
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            BigDecimal v = Values.toBigDecimal(r[idx]);
            balance = v == null ? balance : balance.add(v);
            Object[] nr = Arrays.copyOf(r, r.length + 1);
            nr[r.length] = balance;
            out.add(nr);
        }
        Field[] fields = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + 1);
        fields[fields.length - 1] = new Field(name, DataType.BigDecimalType);
        return new DataSetImpl(new RowMeta(fields), out);
    }

    /** finish() gives the distinct rows of the group fields. */
    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return () -> {
            Field[] out = new Field[fields.length];
            int[] idx = new int[out.length];
            for (int i = 0; i < out.length; i++) {
                idx[i] = meta.getFieldIndex(fields[i], true);
                out[i] = meta.getField(idx[i]);
            }
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Object[] r : rest()) {
                List<Object> key = new ArrayList<>();
                Object[] row = new Object[out.length];
                for (int i = 0; i < out.length; i++) {
                    key.add(Values.key(r[idx[i]]));
                    row[i] = r[idx[i]];
                }
                groups.putIfAbsent(key, row);
            }
            return new DataSetImpl(new RowMeta(out), new ArrayList<>(groups.values()));
        };
    }

    /**
     * Left rows keep their order; each is paired with every right row whose on-fields all equal
     * (numbers by value, null never matches), or with no row, where right fields read null.
     * Without select() the result has all left then all right fields.
     */
    @Override
    public JoinDataSet leftJoin(DataSet right) {
        DataSetImpl other = (DataSetImpl) right;
        List<int[]> keys = new ArrayList<>();
        String[][] items = {meta.getFieldNames(), other.meta.getFieldNames()};
        return new JoinDataSet() {
            public JoinDataSet on(String leftField, String rightField) {
                keys.add(new int[] {meta.getFieldIndex(leftField, true), other.meta.getFieldIndex(rightField, true)});
                return this;
            }

            public JoinDataSet select(String[] leftFields, String[] rightFields) {
                items[0] = leftFields;
                items[1] = rightFields;
                return this;
            }

            public DataSet finish() {
                List<Object[][]> source = new ArrayList<>();
                for (Object[] l : rest()) {
                    int size = source.size();
                    for (Object[] r : other.rest()) {
                        boolean match = true;
                        for (int[] k : keys) {
                            match &= l[k[0]] != null && r[k[1]] != null && Values.compare(l[k[0]], r[k[1]]) == 0;
                        }
                        if (match) source.add(new Object[][] {l, r});
                    }
                    if (source.size() == size) source.add(new Object[][] {l, null});
                }
                return evaluate(source, new RowMeta[] {meta, other.meta}, items[0], items[1]);
            }
        };
    }

    @Override
    public DataSet union(DataSet other) {
        DataSetImpl o = (DataSetImpl) other;
        if (o.meta.getFieldCount() != meta.getFieldCount()) {
            throw new IllegalArgumentException("union needs the same field count: "
                    + Arrays.toString(meta.getFieldNames()) + " and " + Arrays.toString(o.meta.getFieldNames()));
        }
        List<Object[]> out = new ArrayList<>(rest());
        out.addAll(o.rest());
        return new DataSetImpl(meta, out);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        int n = fields.length;
        Expr[] exprs = new Expr[n];
        boolean[] desc = new boolean[n];
        for (int i = 0; i < n; i++) {
            String s = fields[i].trim();
            int sp = s.lastIndexOf(' ');
            String last = s.substring(sp + 1).toLowerCase();
            desc[i] = last.equals("desc");
            exprs[i] = Expr.parse(sp > 0 && (desc[i] || last.equals("asc")) ? s.substring(0, sp) : s);
        }
        List<Object[][]> keyed = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] key = new Object[n];
            for (int i = 0; i < n; i++) {
                key[i] = exprs[i].eval(resolver(meta, r));
            }
            keyed.add(new Object[][] {key, r});
        }
        keyed.sort((a, b) -> {
            for (int i = 0; i < n; i++) {
                int c = Values.compare(a[0][i], b[0][i]);
                if (c != 0) return desc[i] ? -c : c;
            }
            return 0;
        });
        List<Object[]> out = new ArrayList<>(keyed.size());
        keyed.forEach(k -> out.add(k[1]));
        return new DataSetImpl(meta, out);
    }
}
