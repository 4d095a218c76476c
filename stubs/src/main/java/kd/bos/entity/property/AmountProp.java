// Stand-in for the platform's AmountProp: an amount field, decimal whatever its values, 0 when not given.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AmountProp extends DynamicProperty {
    public AmountProp(String name) {
        super(name);
    }
}
