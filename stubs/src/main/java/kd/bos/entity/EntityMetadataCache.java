// Stand-in for the platform's EntityMetadataCache: entity types from the metadata.json that each
// module ships. Entities are {"app", "props": {name: {"ref"|"multiref": entity} | {"combo": {value:
// name}} | {"itemtypes": {entity: name}} | {"itemclass": type field} | {"type": "amount"} | {"entry":
// {props}}}, "operations": {key: [plug-in class]}}.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;

public class EntityMetadataCache {
    private static JSONObject metadata;
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized JSONObject metadata() {
        if (metadata == null) {
            metadata = new JSONObject();
            metadata.put("apps", new JSONObject());
            metadata.put("entities", new JSONObject());
            try {
                Enumeration<URL> urls = EntityMetadataCache.class.getClassLoader().getResources("metadata.json");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        JSONObject one = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), Feature.OrderedField);
                        if (one.containsKey("apps")) {
                            metadata.getJSONObject("apps").putAll(one.getJSONObject("apps"));
                        }
                        JSONObject entities = one.getJSONObject("entities");
                        for (String name : entities == null ? Collections.<String>emptySet() : entities.keySet()) {
                            merge(metadata.getJSONObject("entities"), name, entities.getJSONObject(name));
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return metadata;
    }

    /** Several modules may describe one entity: their props and operations are joined. */
    private static void merge(JSONObject into, String key, JSONObject add) {
        JSONObject have = into.getJSONObject(key);
        if (have == null) {
            into.put(key, add);
            return;
        }
        for (String k : add.keySet()) {
            Object v = add.get(k);
            if (v instanceof JSONObject && have.get(k) instanceof JSONObject) {
                merge(have, k, (JSONObject) v);
            } else {
                have.put(k, v);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The metadata of an entity or form, or null when no module declares it. */
    public static JSONObject getMetadata(String name) {
        return metadata().getJSONObject("entities").getJSONObject(name);
    }

    /** The operation plug-in classes registered for (entity, operation key). */
    public static List<String> getOperationPlugins(String entity, String opKey) {
        JSONObject meta = getMetadata(entity);
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        JSONArray classes = ops == null ? null : ops.getJSONArray(opKey);
        return classes == null ? Collections.<String>emptyList() : classes.toJavaList(String.class);
    }

    /** One shared type per entity, so every object of it sees the same properties. */
    public static synchronized MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            type = new MainEntityType(name);
            JSONObject meta = getMetadata(name);
            if (meta != null) {
                type.setAppId(meta.getString("app"));
                addProps(type, meta.getJSONObject("props"));
            }
            TYPES.put(name, type);
        }
        return type;
    }

    private static void addProps(DynamicObjectType type, JSONObject props) {
        if (props == null) {
            return;
        }
        for (String key : props.keySet()) {
            JSONObject p = props.getJSONObject(key);
            if (p.containsKey("entry")) {
                addProps(type.getOrAddCollectionType(key), p.getJSONObject("entry"));
                continue;
            }
            DynamicProperty prop;
            if (p.containsKey("combo")) {
                prop = new ComboProp(key);
                for (Map.Entry<String, Object> e : p.getJSONObject("combo").entrySet()) {
                    ((ComboProp) prop).getItems().put(e.getKey(), String.valueOf(e.getValue()));
                }
            } else if (p.containsKey("itemtypes")) {
                prop = new ItemClassTypeProp(key);
                for (Map.Entry<String, Object> e : p.getJSONObject("itemtypes").entrySet()) {
                    ((ItemClassTypeProp) prop).getItemTypes().put(e.getKey(), String.valueOf(e.getValue()));
                }
            } else if (p.containsKey("itemclass")) {
                prop = new ItemClassProp(key, p.getString("itemclass"));
            } else {
                prop = "amount".equals(p.getString("type")) ? new AmountProp(key) : new DynamicProperty(key);
                prop.setRefEntity(p.getString("ref"));
            }
            type.addProperty(prop);
            if (p.containsKey("multiref")) {
                type.getOrAddCollectionType(key);
                ((DynamicProperty) type.getProperty(key)).setRefEntity(p.getString("multiref"));
            }
        }
    }
}
