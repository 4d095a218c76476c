// Stand-in for the platform's form view, headless, and the driver of user actions on it.
// A form is an entry of "entities" in metadata.json under its form id:
//   "props":      {field: {} | {"ref": entity} | {"combo": {value: name}}
//                  | {"entry": {column: {...}}, "rows": n}}  - an entry is a grid whose columns
//                  are its props and that starts with n rows (default 0); a key belongs to the entry
//                  that declares it, else to the header; a "ref" field set by id loads the object
//   "plugins":    [form plug-in class names], created in this order
//   "controls":   {key: "label"}  - a Label; other keys that are no field are plain controls
//   a header prop's "default" is the value a new form starts with
//   "operations": {operation key: [operation plug-in class names]} - what invokeOperation runs,
//                  with the form's data object as the data entity and the form id as entity
package kd.bos.form;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormRunner implements IFormView {
    private final String formId;
    private final JSONObject meta;
    private final FormShowParameter showParameter = new FormShowParameter();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final AbstractFormDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> confirms = new ArrayList<>();
    private final Deque<ConfirmCallBackListener> openConfirms = new ArrayDeque<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Deque<FormShowParameter> openForms = new ArrayDeque<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();

    private FormRunner(String formId, Map<String, Object> customParams) {
        this.formId = formId;
        JSONObject m = EntityMetadataCache.getMetadata(formId);
        meta = m == null ? new JSONObject() : m;
        showParameter.setFormId(formId);
        if (customParams != null) {
            showParameter.getCustomParams().putAll(customParams);
        }
        model = new AbstractFormDataModel(formId, this::firePropertyChanged) {
        };
        JSONArray classes = meta.getJSONArray("plugins");
        for (int i = 0; classes != null && i < classes.size(); i++) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) OperationServiceHelper.newInstance(classes.getString(i));
            plugin.initialize(this);
            plugins.add(plugin);
        }
    }

    /** Opens a form with its custom parameters: registerListener, then afterCreateNewData. */
    public static FormRunner open(String formId, Map<String, Object> customParams) {
        FormRunner view = new FormRunner(formId, customParams);
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.registerListener(new EventObject(view));
        }
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.afterCreateNewData(new EventObject(view));
        }
        return view;
    }

    private void firePropertyChanged(PropertyChangedArgs e) {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.propertyChanged(e);
        }
    }

    /** The user clicks a control: the plug-ins that listen to it get click. */
    public void click(String controlKey) {
        Control control = getControl(controlKey);
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin.getClickKeys().contains(controlKey)) {
                plugin.click(new EventObject(control));
            }
        }
    }

    /** The user answers the last open confirm: its listener plug-in gets confirmCallBack. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = openConfirms.pop();
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    /** The last open shown form closes with its data: its CloseCallBack plug-in gets closedCallBack. */
    public void closeShownForm(Object returnData) {
        CloseCallBack callBack = openForms.pop().getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    /** The user changes a value (row 0 of an entry field). */
    public void setValue(String key, Object value) {
        model.setValue(key, value);
    }

    public void setValue(String key, Object value, int row) {
        model.setValue(key, value, row);
    }

    /** The user invokes an operation of the form. */
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getConfirms() {
        return confirms;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** Control key -> last visibility set by code. */
    public Map<String, Boolean> getVisible() {
        return visible;
    }

    /** Control key -> last enabled state set by code. */
    public Map<String, Boolean> getEnable() {
        return enable;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /** The controls created so far (labels with their text, combos with the items set by code). */
    public Map<String, Control> getControls() {
        return controls;
    }

    @Override
    public Control getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            JSONObject props = meta.getJSONObject("props");
            JSONObject entry = props == null || props.getJSONObject(key) == null ? null : props.getJSONObject(key).getJSONObject("entry");
            IDataEntityProperty prop = model.getProperty(key);
            JSONObject defs = meta.getJSONObject("controls");
            if (entry != null) {
                List<FieldEdit> edits = new ArrayList<>();
                for (String column : entry.keySet()) {
                    edits.add((FieldEdit) getControl(column));
                }
                control = new EntryGrid(key, edits);
            } else if (prop instanceof ComboProp) {
                control = new ComboEdit(key);
            } else if (prop != null) {
                control = new FieldEdit(key);
            } else if (defs != null && "label".equals(defs.getString(key))) {
                control = new Label(key);
            } else {
                control = new Control(key);
            }
            controls.put(key, control);
        }
        return control;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        openForms.push(parameter);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener) {
        confirms.add(msg);
        openConfirms.push(listener);
    }

    @Override
    public void showTipNotification(String msg) {
        tips.add(msg);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    /** beforeDoOperation, the registered operation on the form's data, then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        AbstractOperate operate = new AbstractOperate(operateKey) {
        };
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, formId,
                new DynamicObject[]{model.getDataEntity()}, option);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        return result;
    }
}
