// Stand-in for the platform's DataSetBuilder: collects rows, then builds a DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** Collects rows for a DataSet of the given RowMeta. */
public class DataSetBuilder {
    private final Algo algo;
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(Algo algo, RowMeta rowMeta) {
        this.algo = algo;
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] row) {
        rows.add(row);
        return this;
    }

    public DataSet build() {
        return algo.createDataSet(rows, rowMeta);
    }
}
