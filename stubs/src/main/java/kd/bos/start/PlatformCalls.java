// Part of the start: the platform calls of a scenario beyond plain method calls, and the
// conversion of scenario values into what the platform hands a plug-in.
package kd.bos.start;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Values;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.FormRunner;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

final class PlatformCalls {
    private PlatformCalls() {
    }

    static Object call(String kind, Class<?> cls, JSONObject call) throws Throwable {
        switch (kind) {
            case "qing":
                Map<String, Object> filter = new java.util.HashMap<>();
                for (Map.Entry<String, Object> e : Start.map(call.getJSONObject("filter")).entrySet()) {
                    Object v = e.getValue();
                    filter.put(e.getKey(), v instanceof JSONArray ? ((JSONArray) v).toJavaList(String.class) : v);
                }
                return cls.getMethod("query", Map.class).invoke(cls.newInstance(), filter);
            case "validator":
                return validate(cls, call);
            case "operation":
                return OperationServiceHelper.executeOperate(call.getString("operation"), call.getString("entity"),
                        load(call), option(call));
            case "report":
                return report(cls, call);
            case "form":
                return form(call);
            default:
                throw new IllegalArgumentException("unknown call kind " + kind);
        }
    }

    private static DynamicObject[] load(JSONObject call) {
        return BusinessDataServiceHelper.load(call.getString("entity"), null,
                new QFilter[]{new QFilter("id", "in", call.getJSONArray("ids"))});
    }

    private static OperateOption option(JSONObject call) {
        OperateOption option = OperateOption.create();
        for (Map.Entry<String, Object> e : Start.map(call.getJSONObject("option")).entrySet()) {
            option.setVariableValue(e.getKey(), String.valueOf(e.getValue()));
        }
        return option;
    }

    /** A validator as the platform runs it: created (with its service), given the records. */
    private static Object validate(Class<?> cls, JSONObject call) throws Exception {
        AbstractValidator validator;
        if (call.containsKey("service")) {
            Class<?> service = Class.forName(call.getString("service"));
            validator = (AbstractValidator) cls.getConstructor(service).newInstance(service.newInstance());
        } else {
            validator = (AbstractValidator) cls.newInstance();
        }
        List<ExtendedDataEntity> entities = new ArrayList<>();
        for (DynamicObject obj : load(call)) {
            entities.add(new ExtendedDataEntity(obj));
        }
        validator.initialize(entities.toArray(new ExtendedDataEntity[0]), option(call), call.getString("entity"), call.getString("operation"));
        validator.validate();
        List<String> messages = new ArrayList<>();
        for (OperateErrorInfo info : validator.getMessages()) {
            messages.add(info.getLevel() + " " + info.getPkValue() + ": " + info.getMessage());
        }
        messages.add("success: " + (validator.getValidateResult().isSuccess() && validator.getValidateResult().getRejected().isEmpty()));
        return messages;
    }

    /**
     * A report query: the filter's items ("filterRefs" name the entity of a basedata item) and the
     * common filters ("commFilter": {entity: [[field, compare, value]]}).
     */
    private static Object report(Class<?> cls, JSONObject call) throws Throwable {
        FilterInfo filter = new FilterInfo();
        JSONObject refs = call.getJSONObject("filterRefs");
        for (Map.Entry<String, Object> e : Start.map(call.getJSONObject("filter")).entrySet()) {
            filter.addFilterItem(e.getKey(), filterValue(e.getValue(), refs == null ? null : refs.getString(e.getKey())));
        }
        for (Map.Entry<String, Object> e : Start.map(call.getJSONObject("commFilter")).entrySet()) {
            for (Object item : (JSONArray) e.getValue()) {
                JSONArray f = (JSONArray) item;
                filter.addCommFilter(e.getKey(), new QFilter(f.getString(0), f.getString(1), Store.value(f.get(2))));
            }
        }
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        Object plugin = cls.newInstance();
        Object selected = call.get("selected");
        if (plugin instanceof AbstractReportListDataPlugin) {
            ((AbstractReportListDataPlugin) plugin).setSelectedObj(selected);
        }
        List<Object> out = new ArrayList<>();
        out.add(cls.getMethod("query", ReportQueryParam.class, Object.class).invoke(plugin, param, selected));
        if (call.containsKey("columns")) {
            List<AbstractReportColumn> columns = new ArrayList<>();
            for (String key : call.getJSONArray("columns").toJavaList(String.class)) {
                ReportColumn column = new ReportColumn();
                column.setFieldKey(key);
                columns.add(column);
            }
            for (AbstractReportColumn c : ((AbstractReportListDataPlugin) plugin).getColumns(columns)) {
                out.add("column " + ((ReportColumn) c).getFieldKey() + " scale " + ((ReportColumn) c).getScale());
            }
        }
        return out;
    }

    /**
     * A form driven as a user would: actions {"click": key}, {"set": field, "value": v, "row": n},
     * {"confirm": "Yes"|"No"}, {"close": returned data, "as": class}, {"operation": key}. A list of
     * objects returned with "as" becomes objects of that class of the project.
     */
    private static Object form(JSONObject call) throws Exception {
        FormRunner form = FormRunner.open(call.getString("form"), Start.map(call.getJSONObject("params")));
        List<Object> out = new ArrayList<>();
        for (Object a : call.getJSONArray("actions") == null ? new JSONArray() : call.getJSONArray("actions")) {
            JSONObject action = (JSONObject) a;
            if (action.containsKey("click")) {
                form.click(action.getString("click"));
            } else if (action.containsKey("set")) {
                form.setValue(action.getString("set"), filterValue(action.get("value"), action.getString("ref")), action.getIntValue("row"));
            } else if (action.containsKey("confirm")) {
                form.answerConfirm(MessageBoxResult.valueOf(action.getString("confirm")));
            } else if (action.containsKey("close")) {
                form.closeShownForm(returnData(action.get("close"), action.getString("as")));
            } else if (action.containsKey("operation")) {
                out.add("operation " + action.getString("operation") + ": " + describe(form.invokeOperation(action.getString("operation"))));
            }
        }
        form.getTips().forEach(t -> out.add("tip: " + t));
        form.getConfirms().forEach(t -> out.add("confirm: " + t));
        form.getShownForms().forEach(f -> out.add("shown form: " + f.getFormId()));
        out.add("visible: " + form.getVisible());
        out.add("enable: " + form.getEnable());
        for (Map.Entry<String, Control> c : form.getControls().entrySet()) {
            if (c.getValue() instanceof Label) {
                out.add("label " + c.getKey() + ": " + ((Label) c.getValue()).getText());
            } else if (c.getValue() instanceof ComboEdit && ((ComboEdit) c.getValue()).getComboItems() != null) {
                List<String> items = new ArrayList<>();
                ((ComboEdit) c.getValue()).getComboItems().forEach(i -> items.add(i.getValue()));
                out.add("combo " + c.getKey() + ": " + items);
            }
        }
        out.add("form: " + form.getModel().getDataEntity());
        return out;
    }

    private static Object returnData(Object data, String as) throws Exception {
        if (!(data instanceof JSONArray) || as == null) {
            return data;
        }
        List<Object> list = new ArrayList<>();
        for (Object item : (JSONArray) data) {
            list.add(((JSONObject) item).toJavaObject(Class.forName(as)));
        }
        return list;
    }

    /**
     * A scenario value as a method argument: numbers as the parameter's number type, text dates as
     * Date, {"fields": [..], "rows": [[..]]} as a DataSet.
     */
    static Object argument(Object v, Class<?> type) {
        if (v instanceof JSONObject && ((JSONObject) v).containsKey("rows")) {
            JSONObject ds = (JSONObject) v;
            List<Object[]> rows = new ArrayList<>();
            for (Object r : ds.getJSONArray("rows")) {
                Object[] row = ((JSONArray) r).toArray();
                for (int i = 0; i < row.length; i++) {
                    row[i] = Store.value(row[i]);
                }
                rows.add(row);
            }
            List<String> names = ds.getJSONArray("fields").toJavaList(String.class);
            Field[] fields = new Field[names.size()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(names.get(i), Values.typeOf(rows, i, DataType.StringType));
            }
            return Algo.create("start").createDataSet(rows, new RowMeta(fields));
        }
        Object value = Store.value(v);
        if (v instanceof JSONObject) {
            return ((JSONObject) v).toJavaObject(type);
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == Long.class || type == long.class) {
                return n.longValue();
            }
            if (type == Integer.class || type == int.class) {
                return n.intValue();
            }
            if (type == BigDecimal.class) {
                return new BigDecimal(n.toString());
            }
        }
        return value;
    }

    /** A filter value: for a field named in refs, an id gives the stored object, ids a collection. */
    static Object filterValue(Object v, String refEntity) {
        if (refEntity == null) {
            return Store.value(v);
        }
        if (v instanceof JSONArray) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object id : (JSONArray) v) {
                rows.add(BusinessDataServiceHelper.loadSingle(((Number) id).longValue(), refEntity));
            }
            return rows;
        }
        return v == null ? null : BusinessDataServiceHelper.loadSingle(((Number) v).longValue(), refEntity);
    }

    static String describe(Object result) {
        if (result instanceof UpgradeResult) {
            UpgradeResult r = (UpgradeResult) result;
            return "success: " + r.isSuccess() + "\nlog:\n" + r.getLog() + (r.getErrorInfo() == null ? "" : "error: " + r.getErrorInfo());
        }
        if (result instanceof OperationResult) {
            OperationResult r = (OperationResult) result;
            StringBuilder sb = new StringBuilder("success: " + r.isSuccess() + ", success ids: " + r.getSuccessPkIds());
            if (r.getMessage() != null) {
                sb.append("\nmessage: ").append(r.getMessage());
            }
            for (IOperateInfo info : r.getAllErrorOrValidateInfo()) {
                sb.append("\n").append(info.getLevel()).append(' ').append(info.getPkValue()).append(": ").append(info.getMessage());
            }
            return sb.toString();
        }
        if (result instanceof DynamicObject) {
            return ((DynamicObject) result).getDataEntityType().getName() + " " + result;
        }
        return String.valueOf(result);
    }
}
