// Stand-in for the platform's EntryGrid: the grid of an entry, with its column fields.
package kd.bos.form.control;

import java.util.List;

import kd.bos.form.field.FieldEdit;

public class EntryGrid extends Control {
    private final List<FieldEdit> fieldEdits;

    public EntryGrid(String key, List<FieldEdit> fieldEdits) {
        super(key);
        this.fieldEdits = fieldEdits;
    }

    public List<FieldEdit> getFieldEdits() {
        return fieldEdits;
    }
}
