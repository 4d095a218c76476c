// Stand-in for the platform's QueryServiceHelper: flat query rows from the in-memory store.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Expr;
import kd.bos.algo.impl.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return ORM.create().query(entityName, selectFields, filters, orderBys);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The query rows as a DataSet. A column takes its type from its fields (an item over amount
     * fields is decimal) or literals; else from its first non-null value.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        // Column types here come from amount fields, literals or the values found, whereas the
        // platform takes them from the entity's field metadata.
        List<DynamicObject> rows = Store.query(entityName, selectFields, filters, orderBys);
        List<String> names = new ArrayList<>();
        List<Object> samples = new ArrayList<>();
        for (String f : Values.splitItems(selectFields)) {
            Expr expr = Expr.parse(f);
            names.add(expr.getAlias());
            samples.add(expr.eval(path -> Store.isAmount(entityName, path) ? BigDecimal.ZERO : null));
        }
        Field[] fields = new Field[names.size()];
        List<Object[]> data = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Object[] values = new Object[names.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(names.get(i));
            }
            data.add(values);
        }
        for (int i = 0; i < fields.length; i++) {
            DataType type = Values.typeOf(samples.get(i));
            fields[i] = new Field(names.get(i), type != null ? type : Values.typeOf(data, i, DataType.StringType));
        }
        return Algo.create(algoKey).createDataSet(data, new RowMeta(fields));
    }
}
