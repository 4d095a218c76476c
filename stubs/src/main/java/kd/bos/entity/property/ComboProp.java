// Stand-in for the platform's ComboProp: a field whose values have display names.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {
    private final Map<String, String> items = new LinkedHashMap<>();

    public ComboProp(String name) {
        super(name);
    }

    public Map<String, String> getItems() {
        return items;
    }

    /** The display name of a value, or null. */
    public String getItemByName(String value) {
        return items.get(value);
    }
}
