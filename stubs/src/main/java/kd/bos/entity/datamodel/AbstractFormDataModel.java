// Stand-in for the platform's form data model: one data object of the form's type. A field key
// belongs to the entry whose metadata declares it, else to the header (where a row is ignored).
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractFormDataModel implements IDataModel {
    private final DynamicObject data;
    private final Map<String, String> entryOfField = new HashMap<>();
    private final Consumer<PropertyChangedArgs> listener;

    /** New data of the form: header fields take their "default"; an entry with "rows": n has n rows. */
    protected AbstractFormDataModel(String formId, Consumer<PropertyChangedArgs> listener) {
        this.listener = listener;
        data = BusinessDataServiceHelper.newDynamicObject(formId);
        JSONObject meta = EntityMetadataCache.getMetadata(formId);
        JSONObject props = meta == null ? null : meta.getJSONObject("props");
        if (props != null) {
            for (String key : props.keySet()) {
                JSONObject entry = props.getJSONObject(key).getJSONObject("entry");
                if (entry != null) {
                    for (String field : entry.keySet()) {
                        entryOfField.put(field, key);
                    }
                    batchCreateNewEntryRow(key, props.getJSONObject(key).getIntValue("rows"));
                } else if (props.getJSONObject(key).containsKey("default")) {
                    data.set(key, props.getJSONObject(key).get("default"));
                }
            }
        }
    }

    private DynamicObject target(String key, int row) {
        String entry = entryOfField.get(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, 0);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    /** A basedata field set by id gets the loaded object; a change is told to the form plug-ins. */
    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        if (target == null) {
            throw new IndexOutOfBoundsException("no row " + row + " for " + key);
        }
        IDataEntityProperty prop = target.getDataEntityType().getProperty(key);
        if (value != null && !(value instanceof DynamicObject) && prop instanceof DynamicProperty
                && !(prop instanceof DynamicCollectionProperty) && ((DynamicProperty) prop).getRefEntity() != null) {
            value = BusinessDataServiceHelper.loadSingle(value, ((DynamicProperty) prop).getRefEntity());
        }
        Object old = target.get(key);
        target.set(key, value);
        boolean same = old instanceof DynamicObject && value instanceof DynamicObject
                ? Objects.equals(((DynamicObject) old).getPkValue(), ((DynamicObject) value).getPkValue())
                : Objects.equals(old, value);
        if (!same) {
            listener.accept(new PropertyChangedArgs(target.getDataEntityType().getProperty(key),
                    new ChangeData[]{new ChangeData(row, old, value)}));
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    /** Adds count new rows at the end and gives their indexes. */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        return indexes;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry = entryOfField.get(key);
        return (entry == null ? data.getDataEntityType() : data.getDataEntityType().getOrAddCollectionType(entry)).getProperty(key);
    }
}
