// Stand-in for the platform's RowMeta: the ordered fields of a DataSet; names match case-insensitively.
package kd.bos.algo;

import java.util.Arrays;

/** The ordered fields of a DataSet. Field names are matched case-insensitively. */
public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public RowMeta(String[] names, DataType[] types) {
        fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public Field getField(int index) {
        return fields[index];
    }

    /** The field of that name; an unknown name throws. */
    public Field getField(String name) {
        return fields[getFieldIndex(name, true)];
    }

    /** Index of the field, -1 when there is none. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, false);
    }

    /** Index of the field; when missing, -1 or (failIfMissing) an IllegalArgumentException naming it. */
    public int getFieldIndex(String name, boolean failIfMissing) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (failIfMissing) {
            throw new IllegalArgumentException("Field '" + name + "' not found in " + Arrays.toString(getFieldNames()));
        }
        return -1;
    }
}
