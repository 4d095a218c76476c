// Stand-in for the platform's database of entities: entity name -> objects, in memory. Loads hand
// out copies whose references point at the stored objects; saves store copies.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.impl.Expr;
import kd.bos.algo.impl.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;

public final class Store {
    private static final Map<String, LinkedHashMap<Long, DynamicObject>> DATA = new HashMap<>();
    private static final List<DynamicObject> SAVED = new ArrayList<>();
    private static final Pattern PATH_HEAD = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)\\.");

    private Store() {
    }

    public static synchronized void clear() {
        DATA.clear();
        SAVED.clear();
    }

    /** Copies of the objects saved since the last clear, in order. */
    public static List<DynamicObject> getSaved() {
        return SAVED;
    }

    static Map<Long, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static DynamicObject stored(String entity, Object id) {
        Map<Long, DynamicObject> t = DATA.get(entity);
        return t == null || !(id instanceof Number) ? null : t.get(((Number) id).longValue());
    }

    /** The stored objects of an entity that meet all filters (a null filter is skipped). */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            if (matches(obj, filters, Collections.<String, DynamicObject>emptyMap())) {
                found.add(obj);
            }
        }
        return found;
    }

    private static boolean matches(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> pinned) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(path -> resolve(obj, path, pinned))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The values at a path: references are walked, an entry or multi-basedata field gives all its
     * rows (or the pinned row), and a reference at the end gives its id.
     */
    public static List<Object> resolve(DynamicObject obj, String path, Map<String, DynamicObject> pinned) {
        List<Object> current = new ArrayList<>();
        if (obj.containsProperty(path)) {
            current.add(obj.get(path));
        } else {
            current.add(obj);
            String[] segs = path.split("\\.");
            for (int i = 0; i < segs.length; i++) {
                List<Object> next = new ArrayList<>();
                for (Object v : current) {
                    if (!(v instanceof DynamicObject)) {
                        continue;
                    }
                    Object x = ((DynamicObject) v).get(segs[i]);
                    if (x instanceof DynamicObjectCollection) {
                        DynamicObject pin = i == 0 ? pinned.get(segs[0]) : null;
                        for (DynamicObject row : pin != null ? Collections.singletonList(pin) : (DynamicObjectCollection) x) {
                            boolean multi = row.containsProperty("fbasedataid") && (i + 1 >= segs.length || !"fbasedataid".equals(segs[i + 1]));
                            next.add(multi ? row.get("fbasedataid") : row);
                        }
                    } else {
                        next.add(x);
                    }
                }
                current = next;
            }
        }
        List<Object> result = new ArrayList<>(current.size());
        for (Object v : current) {
            result.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return result;
    }

    /** A copy for a caller: own values and entries copied, references pointing at stored objects. */
    public static DynamicObject copy(DynamicObject src, DynamicObjectType type) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectType itemType = type.getOrAddCollectionType(e.getKey());
                DynamicObjectCollection rows = new DynamicObjectCollection(itemType, copy);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, itemType));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject current = ref.getDataEntityType() == null ? null : stored(ref.getDataEntityType().getName(), ref.getPkValue());
                v = current != null ? current : ref;
            }
            copy.set(e.getKey(), v);
        }
        return copy;
    }

    public static DynamicObject load(DynamicObject stored) {
        return copy(stored, EntityMetadataCache.getDataEntityType(stored.getDataEntityType().getName()));
    }

    /** Stores a copy of each object; objects and entry rows without an id get a new one. */
    public static synchronized void save(DynamicObject obj) {
        giveIds(obj);
        String entity = obj.getDataEntityType().getName();
        DynamicObject copy = copy(obj, EntityMetadataCache.getDataEntityType(entity));
        table(entity).put((Long) copy.getPkValue(), copy);
        SAVED.add(copy);
    }

    private static void giveIds(DynamicObject obj) {
        if (!(obj.getPkValue() instanceof Number) || ((Number) obj.getPkValue()).longValue() == 0L) {
            obj.set("id", DBServiceHelper.genGlobalLongId());
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (!row.containsProperty("fbasedataid")) {
                        giveIds(row);
                        if (!row.containsProperty("seq")) {
                            row.set("seq", seq);
                        }
                    }
                    seq++;
                }
            }
        }
    }

    /**
     * Flat rows keyed by each field's alias (or its text). A field or filter on an entry gives one
     * row per entry row; a reference selected without a sub-field gives its id.
     */
    public static List<DynamicObject> query(String entity, String selectFields, QFilter[] filters, String orderBys) {
        List<Expr> exprs = new ArrayList<>();
        for (String f : Values.splitItems(selectFields == null ? "" : selectFields)) {
            exprs.add(Expr.parse(f));
        }
        StringBuilder paths = new StringBuilder(selectFields == null ? "" : selectFields);
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.append(',').append(String.join(",", f.getProperties()));
                }
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            String entry = entryOf(obj, paths.toString());
            List<DynamicObject> pins = new ArrayList<>();
            if (entry != null) {
                pins.addAll(obj.getDynamicObjectCollection(entry));
            }
            if (pins.isEmpty()) {
                pins.add(null);
            }
            for (DynamicObject pin : pins) {
                Map<String, DynamicObject> pinned = pin == null ? Collections.<String, DynamicObject>emptyMap() : Collections.singletonMap(entry, pin);
                if (!matches(obj, filters, pinned)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (Expr e : exprs) {
                    row.set(e.getAlias(), e.eval(path -> {
                        List<Object> values = resolve(obj, path, pinned);
                        Object v = values.isEmpty() ? null : values.get(0);
                        return v == null && isAmount(entity, path) ? BigDecimal.ZERO : v;
                    }));
                }
                rows.add(row);
            }
        }
        sort(rows, orderBys);
        return rows;
    }

    /** Whether a field of the entity is declared an amount (decimal, 0 when not given). */
    public static boolean isAmount(String entity, String path) {
        return EntityMetadataCache.getDataEntityType(entity).getProperty(path) instanceof AmountProp;
    }

    private static String entryOf(DynamicObject obj, String paths) {
        Matcher m = PATH_HEAD.matcher(paths);
        while (m.find()) {
            Object v = obj.get(m.group(1));
            if (v instanceof DynamicObjectCollection && !isMulti(obj, m.group(1))) {
                return m.group(1);
            }
        }
        return null;
    }

    private static boolean isMulti(DynamicObject obj, String field) {
        DynamicObjectCollection rows = obj.getDynamicObjectCollection(field);
        return !rows.isEmpty() && rows.get(0).containsProperty("fbasedataid");
    }

    static void sort(List<DynamicObject> rows, String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String item : orderBys.split(",")) {
            String[] parts = item.trim().split("\\s+");
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<DynamicObject> one = (a, b) -> Values.compare(a.get(parts[0]), b.get(parts[0]));
            one = desc ? one.reversed() : one;
            cmp = cmp == null ? one : cmp.thenComparing(one);
        }
        rows.sort(cmp);
    }

    /**
     * Fills the store from a scenario: {entity: [row]}. A row value that is a text date becomes a
     * Date, an array of objects an entry; refs {entity: {field or entry.field: target}} (or the
     * metadata's ref and multiref properties, or the entity an item-class field's type field names)
     * turn ids into references.
     */
    public static synchronized void load(JSONObject data, JSONObject refs) {
        List<Object[]> pending = new ArrayList<>();
        for (String entity : data.keySet()) {
            JSONObject entityRefs = refs == null ? null : refs.getJSONObject(entity);
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            for (Object row : data.getJSONArray(entity)) {
                DynamicObject obj = fromJson((JSONObject) row, type, "", entityRefs, pending);
                if (obj.getPkValue() == null) {
                    obj.set("id", DBServiceHelper.genGlobalLongId());
                }
                table(entity).put((Long) obj.getPkValue(), obj);
            }
        }
        for (Object[] p : pending) {
            DynamicObject holder = (DynamicObject) p[0];
            String field = (String) p[1];
            String target = (String) p[2];
            Object raw = p[3];
            if (raw instanceof JSONArray) {
                DynamicObjectCollection rows = holder.getDynamicObjectCollection(field);
                for (Object id : (JSONArray) raw) {
                    DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                    row.set("fbasedataid", reference(target, id));
                    rows.add(row);
                }
            } else {
                holder.set(field, raw == null ? null : reference(target, raw));
            }
        }
    }

    private static DynamicObject reference(String target, Object id) {
        long key = ((Number) id).longValue();
        DynamicObject ref = stored(target, key);
        return ref != null ? ref : new DynamicObject(EntityMetadataCache.getDataEntityType(target), key);
    }

    private static DynamicObject fromJson(JSONObject json, DynamicObjectType type, String prefix, JSONObject refs, List<Object[]> pending) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            String target = refs == null ? null : refs.getString(prefix + key);
            IDataEntityProperty prop = type.getProperty(key);
            if (target == null && prop instanceof DynamicProperty) {
                target = ((DynamicProperty) prop).getRefEntity();
            }
            if (target == null && prop instanceof ItemClassProp) {
                target = json.getString(((ItemClassProp) prop).getTypePropName());
            }
            if (target != null) {
                pending.add(new Object[]{obj, key, target, v});
                obj.set(key, null);
            } else if (v instanceof JSONArray) {
                DynamicObjectType itemType = type.getOrAddCollectionType(key);
                DynamicObjectCollection rows = new DynamicObjectCollection(itemType, obj);
                for (Object item : (JSONArray) v) {
                    DynamicObject row = fromJson((JSONObject) item, itemType, prefix + key + ".", refs, pending);
                    if (row.getPkValue() == null) {
                        row.set("id", DBServiceHelper.genGlobalLongId());
                    }
                    if (!row.containsProperty("seq")) {
                        row.set("seq", rows.size() + 1);
                    }
                    rows.add(row);
                }
                obj.set(key, rows);
            } else {
                obj.set(key, value(v));
            }
        }
        return obj;
    }

    /** A scenario value as the platform holds it: whole numbers Long, others BigDecimal, dates Date. */
    public static Object value(Object v) {
        if (v instanceof Integer || v instanceof Long) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return Values.toDate(v);
        }
        return v;
    }
}
