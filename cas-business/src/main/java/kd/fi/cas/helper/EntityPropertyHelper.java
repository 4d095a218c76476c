/*
 * Lists the qualified field keys of one entry of an entity, read from the cached entity metadata.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * 实体属性
 */
public class EntityPropertyHelper {

    /**
     * 单据体的全部字段，形如 entry.field
     */
    public static List<String> getEntryPropertys(String entity, String entry) {
        List<String> fields = new ArrayList<>();
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entity).getProperty(entry);
        // If the key names no property, or a property that is not a collection, the list comes
        // back empty instead of failing.
        if (property instanceof DynamicCollectionProperty) {
            for (IDataEntityProperty field : ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType().getProperties()) {
                // For example, entry "entry" with field "e_amount" gives "entry.e_amount".
                fields.add(entry + "." + field.getName());
            }
        }
        return fields;
    }
}
