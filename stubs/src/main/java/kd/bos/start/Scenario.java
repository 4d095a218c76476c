// Part of the start, which does the platform's part: loads a scenario into the stand-in.
// A scenario is JSON: {"context": {orgId, userId, traceId}, "params": [{app, org, key, value}],
// "refs": {entity: {field | entry.field: target entity}}, "store": {entity: [row]},
// "tables": {route: {table: [{column: value}]}}, "include": file, "call": {...}} (see Start).
package kd.bos.start;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.Store;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public final class Scenario {
    private Scenario() {
    }

    /** Reads a scenario file; an "include" names a file beside it whose sections it takes where it has none. */
    public static JSONObject read(String path) throws IOException {
        JSONObject scenario = JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        if (scenario.containsKey("include")) {
            JSONObject base = read(Paths.get(path).resolveSibling(scenario.getString("include")).toString());
            base.putAll(scenario);
            scenario = base;
        }
        return scenario;
    }

    /** Empties the store, database, logs and parameters, then fills them and the context from the scenario. */
    public static void load(JSONObject scenario) {
        Store.clear();
        DB.reset();
        LogServiceHelper.clear();
        SystemParamServiceHelper.clear();
        JSONObject context = scenario.getJSONObject("context");
        if (context != null) {
            RequestContext.get().setOrgId(context.getLongValue("orgId"));
            RequestContext.get().setUserId(context.getString("userId") == null ? "0" : context.getString("userId"));
            if (context.containsKey("traceId")) {
                RequestContext.get().setTraceId(context.getString("traceId"));
            }
        }
        JSONArray params = scenario.getJSONArray("params");
        if (params != null) {
            for (Object p : params) {
                JSONObject param = (JSONObject) p;
                SystemParamServiceHelper.setAppParameter(param.getString("app"), param.getLong("org"), param.getString("key"), param.get("value"));
            }
        }
        if (scenario.containsKey("store")) {
            Store.load(scenario.getJSONObject("store"), scenario.getJSONObject("refs"));
        }
        JSONObject tables = scenario.getJSONObject("tables");
        if (tables != null) {
            for (String route : tables.keySet()) {
                JSONObject routeTables = tables.getJSONObject(route);
                for (String table : routeTables.keySet()) {
                    for (Object r : routeTables.getJSONArray(table)) {
                        insert(DBRoute.of(route), table, (JSONObject) r);
                    }
                }
            }
        }
    }

    private static void insert(DBRoute route, String table, JSONObject row) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            columns.add(e.getKey());
            values.add(Store.value(e.getValue()));
        }
        String marks = String.join(",", java.util.Collections.nCopies(columns.size(), "?"));
        DB.execute(route, "insert into " + table + " (" + String.join(",", columns) + ") values (" + marks + ")", values.toArray());
    }
}
