// Stand-in for the platform's FilterInfo: a report's filter items by name (getters give the same
// defaults as DynamicObject's).
package kd.bos.entity.report;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private final DynamicObject items = new DynamicObject(null);
    private final Map<String, QFilter> commFilters = new HashMap<>();

    public void addFilterItem(String name, Object value) {
        items.set(name, value);
    }

    public Object getValue(String name) {
        return items.get(name);
    }

    public String getString(String name) {
        return items.getString(name);
    }

    public int getInt(String name) {
        return items.getInt(name);
    }

    public boolean getBoolean(String name) {
        return items.getBoolean(name);
    }

    public Date getDate(String name) {
        return items.getDate(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return items.getDynamicObject(name);
    }

    /** The stored collection, or null. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = items.get(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    /** Adds a common filter on an entity's rows; those of one entity are joined with and. */
    public void addCommFilter(String entity, QFilter filter) {
        commFilters.merge(entity, filter, QFilter::and);
    }

    /** The common filter on an entity's rows, or null. */
    public QFilter getCommFilter(String entity) {
        return commFilters.get(entity);
    }
}
