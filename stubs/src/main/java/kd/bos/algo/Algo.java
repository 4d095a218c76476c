// Stand-in for the platform's Algo: the factory of in-memory DataSets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.impl.DataSetImpl;
import kd.bos.algo.impl.Values;
import kd.bos.algo.input.OrmInput;
import kd.bos.orm.ORM;

/** Creates DataSets; values are converted to the RowMeta's types. */
public class Algo {
    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    /** A null list gives an empty DataSet. Short rows are padded with null. */
    public DataSet createDataSet(List<Object[]> rows, RowMeta rowMeta) {
        Field[] fields = rowMeta.getFields();
        List<Object[]> out = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows != null) {
            for (Object[] row : rows) {
                Object[] values = new Object[fields.length];
                for (int i = 0; i < fields.length && i < row.length; i++) {
                    values[i] = Values.convert(row[i], fields[i].getDataType());
                }
                out.add(values);
            }
        }
        return new DataSetImpl(rowMeta, out);
    }

    /** Runs each input through the ORM and appends the rows, taking values by field name (else position). */
    public DataSet createDataSet(OrmInput[] inputs) {
        List<Object[]> rows = new ArrayList<>();
        for (OrmInput input : inputs) {
            DataSet ds = ORM.create().queryDataSet(input.getAlgoKey(), input.getEntityName(),
                    input.getSelectFields(), input.getFilters());
            String[] names = input.getRowMeta().getFieldNames();
            int[] map = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                int j = ds.getRowMeta().getFieldIndex(names[i]);
                map[i] = j >= 0 ? j : i;
            }
            for (Row row : ds) {
                Object[] values = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    values[i] = row.get(map[i]);
                }
                rows.add(values);
            }
            ds.close();
        }
        return createDataSet(rows, inputs.length == 0 ? new RowMeta(new Field[0]) : inputs[0].getRowMeta());
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(this, rowMeta);
    }

    /** In memory nothing is held open, so there is nothing to close. */
    public static void closeAllDataSet() {
    }
}
