// Stand-in for the platform's GroupbyDataSet: a pending group-by.
package kd.bos.algo;

/** A pending group-by; finish() gives the distinct rows of the group fields. */
public interface GroupbyDataSet {
    DataSet finish();
}
