// Stand-in for the platform's ItemClassProp: a reference whose entity is named, row by row, by
// another field of the object (its item-class type field).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ItemClassProp extends DynamicProperty {
    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name);
        this.typePropName = typePropName;
    }

    /** The field that holds the referenced entity's name. */
    public String getTypePropName() {
        return typePropName;
    }
}
