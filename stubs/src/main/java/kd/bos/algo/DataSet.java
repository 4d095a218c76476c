// Stand-in for the platform's DataSet: rows with a RowMeta, a cursor and the relational operations.
package kd.bos.algo;

/**
 * Rows with a RowMeta. The set is also a cursor: hasNext/next and iterator() consume rows.
 * Operations work on the rows not yet consumed and give a new DataSet, leaving this one as it is.
 */
public interface DataSet extends Iterable<Row>, java.util.Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();
    /** Items are expressions with optional aliases: "a + b as c", "name n". */
    DataSet select(String[] fields);
    DataSet addField(String expression, String name);
    DataSet updateField(String name, String expression);
    /** Adds the running sum of sourceField, in row order. */
    DataSet addBalanceField(String sourceField, String name);
    GroupbyDataSet groupBy(String[] fields);
    JoinDataSet leftJoin(DataSet right);
    /** Appends the rows of other by position; the result has this set's RowMeta. */
    DataSet union(DataSet other);
    /** Each item is "field", "field asc" or "field desc"; nulls come first in ascending order. */
    DataSet orderBy(String[] fields);
    DataSet copy();
    @Override
    void close();
}
