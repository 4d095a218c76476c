// The start: does the platform's part for one scenario. It loads the scenario into the stand-in,
// makes the one platform call its "call" names on a class of the project, and prints what came
// back and what the call saved. Usage: Start <scenario.json>
package kd.bos.start;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.Store;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckResult;

public final class Start {
    private static final PrintStream OUT = System.out;

    private Start() {
    }

    public static void main(String[] args) throws Throwable {
        if (args.length != 1) {
            OUT.println("usage: Start <scenario.json>");
            System.exit(2);
        }
        JSONObject scenario = Scenario.read(args[0]);
        Scenario.load(scenario);
        Object result;
        try {
            result = call(scenario.getJSONObject("call"));
        } catch (Throwable e) {
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            result = "failed: " + cause.getClass().getSimpleName() + ": " + cause.getMessage();
        }
        OUT.println("== result");
        print(result);
        printChanges(scenario);
    }

    /** Makes the platform call a scenario names and returns what came back. */
    public static Object call(JSONObject call) throws Throwable {
        String kind = call.getString("kind");
        Class<?> cls = call.containsKey("class") ? Class.forName(call.getString("class")) : null;
        switch (kind) {
            case "closeCheck":
                return ((kd.sdk.fi.fcm.extpoint.checkitem.IClosePeriodCheckPlugin) cls.newInstance())
                        .execute(new CheckContext(call.getLong("orgId"), call.getLong("periodId")));
            case "upgrade":
                return ((kd.bos.service.upgrade.IUpgradeService) cls.newInstance())
                        .beforeExecuteSqlWithResult(call.getString("ver"), null, null, null);
            case "method":
                return callMethod(cls, call);
            default:
                return PlatformCalls.call(kind, cls, call);
        }
    }

    private static Object callMethod(Class<?> cls, JSONObject call) throws Throwable {
        JSONArray args = call.getJSONArray("args") == null ? new JSONArray() : call.getJSONArray("args");
        Object target = call.getBooleanValue("static") ? null : call.containsKey("new") ? create(cls, call.getJSONArray("new")) : cls.newInstance();
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(call.getString("method")) && m.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = PlatformCalls.argument(args.get(i), m.getParameterTypes()[i]);
                }
                return m.invoke(target, values);
            }
        }
        throw new NoSuchMethodException(call.getString("method"));
    }

    /** An instance made by the constructor that takes the scenario's "new" arguments. */
    private static Object create(Class<?> cls, JSONArray args) throws Exception {
        for (java.lang.reflect.Constructor<?> c : cls.getConstructors()) {
            if (c.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = PlatformCalls.argument(args.get(i), c.getParameterTypes()[i]);
                }
                return c.newInstance(values);
            }
        }
        throw new NoSuchMethodException(cls.getName() + " with " + args.size() + " arguments");
    }

    /** Prints a call's result: data sets as rows, objects with their values. */
    public static void print(Object result) {
        if (result instanceof DataSet) {
            DataSet ds = (DataSet) result;
            OUT.println(String.join(" | ", ds.getRowMeta().getFieldNames()));
            for (Row row : ds) {
                List<String> cells = new ArrayList<>();
                for (int i = 0; i < ds.getRowMeta().getFieldCount(); i++) {
                    cells.add(text(row.get(i)));
                }
                OUT.println(String.join(" | ", cells));
            }
        } else if (result instanceof CheckResult) {
            CheckResult r = (CheckResult) result;
            OUT.println("success: " + r.getIsSuccess());
            r.getMessages().forEach(m -> OUT.println("message: " + m));
        } else if (result instanceof Collection) {
            ((Collection<?>) result).forEach(Start::print);
        } else if (result instanceof Object[]) {
            for (Object o : (Object[]) result) {
                print(o);
            }
        } else {
            OUT.println(PlatformCalls.describe(result));
        }
    }

    static String text(Object v) {
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        return String.valueOf(v);
    }

    private static void printChanges(JSONObject scenario) {
        List<DynamicObject> saved = Store.getSaved();
        if (!saved.isEmpty()) {
            OUT.println("== saved");
            saved.forEach(o -> OUT.println(o.getDataEntityType().getName() + " " + o));
        }
        List<AppLogInfo> logs = LogServiceHelper.getLogs();
        if (!logs.isEmpty()) {
            OUT.println("== business logs");
            logs.forEach(l -> OUT.println(l.getBizObjID() + ": " + l.getOpName() + ": " + l.getOpDescription()));
        }
        JSONObject tables = scenario.getJSONObject("tables");
        if (tables != null) {
            for (String route : tables.keySet()) {
                for (String table : tables.getJSONObject(route).keySet()) {
                    OUT.println("== table " + table);
                    print(DB.queryDataSet("start", DBRoute.of(route), "select * from " + table));
                }
            }
        }
    }

    static Map<String, Object> map(JSONObject json) {
        return json == null ? new java.util.HashMap<>() : json;
    }
}
