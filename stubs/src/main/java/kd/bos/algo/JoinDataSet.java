// Stand-in for the platform's JoinDataSet: a pending left join with its keys and output fields.
package kd.bos.algo;

/** A pending join; on() may be called several times, all pairs must match. */
public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);
    JoinDataSet select(String[] leftFields, String[] rightFields);
    DataSet finish();
}
