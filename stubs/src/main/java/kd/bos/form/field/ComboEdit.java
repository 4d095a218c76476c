// Stand-in for the platform's ComboEdit: a combo field whose items a plug-in may replace.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems;

    public ComboEdit(String key) {
        super(key);
    }

    /** The items a plug-in set, or null when it set none. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
