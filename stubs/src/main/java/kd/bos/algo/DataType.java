// Stand-in for the platform's DataType: the column types of a RowMeta.
package kd.bos.algo;

/** Column types of a DataSet. */
public enum DataType {
    LongType, IntegerType, StringType, BigDecimalType, TimestampType, BooleanType, DoubleType
}
