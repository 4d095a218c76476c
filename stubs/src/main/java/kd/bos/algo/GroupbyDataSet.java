// Stand-in for the platform's GroupbyDataSet: a pending group-by with its sums.
package kd.bos.algo;

/** A pending group-by; finish() gives the group fields followed by the summed fields. */
public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);
    DataSet finish();
}
