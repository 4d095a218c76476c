// Stand-in for the platform's FieldEdit: the control of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public FieldEdit(String key) {
        super(key);
    }

    public String getFieldKey() {
        return getKey();
    }
}
