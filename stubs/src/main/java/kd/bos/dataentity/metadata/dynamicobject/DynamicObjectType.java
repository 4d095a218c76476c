// Stand-in for the platform's DynamicObjectType: a name and its properties, growing as fields are set.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {
    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public IDataEntityProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public void addProperty(IDataEntityProperty property) {
        properties.put(property.getName(), property);
    }

    public List<IDataEntityProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    public List<IDataEntityProperty> getJsonSerializerProperties() {
        return getProperties();
    }

    /** The item type of an entry property; the property is created when missing. */
    public DynamicObjectType getOrAddCollectionType(String propertyName) {
        IDataEntityProperty p = properties.get(propertyName);
        if (p instanceof DynamicCollectionProperty) {
            return ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
        }
        DynamicCollectionProperty cp = new DynamicCollectionProperty(propertyName, new DynamicObjectType(name + "." + propertyName));
        if (p instanceof DynamicProperty) {
            cp.setRefEntity(((DynamicProperty) p).getRefEntity());
        }
        properties.put(propertyName, cp);
        return cp.getDynamicCollectionItemPropertyType();
    }
}
