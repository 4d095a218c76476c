// Stand-in for the platform's ItemClassTypeProp: names the entities an item-class field may point to.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ItemClassTypeProp extends DynamicProperty {
    private final Map<String, String> itemTypes = new LinkedHashMap<>();

    public ItemClassTypeProp(String name) {
        super(name);
    }

    /** Entity name -> display name. */
    public Map<String, String> getItemTypes() {
        return itemTypes;
    }
}
