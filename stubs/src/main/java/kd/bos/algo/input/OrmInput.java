// Stand-in for the platform's OrmInput: one entity query that Algo.createDataSet runs.
package kd.bos.algo.input;

import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;

/** One entity query; its rows take the given RowMeta. */
public class OrmInput {
    private final String algoKey;
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;
    private final RowMeta rowMeta;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
        this.algoKey = algoKey;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.rowMeta = rowMeta;
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
