/*
 * Stand-in for the host platform: an open form (page). It holds its show parameter, its model,
 * page cache, controls and plug-ins, and its parent (the page that opened it). Everything the
 * form shows the user or changes on the client (messages, notifications, confirms, visibility,
 * control updates, opened forms, urls) is recorded in order in getActions(), so that whoever
 * drives the form can print it. The events of the form reach every plug-in, in the plug-ins'
 * order; FormViewHost opens forms and fires the user's actions.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.container.MessageCarouselContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormViewHost;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {

    private final FormShowParameter showParameter;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> controlTypes;
    private final FormDataModel model;
    private final PageCache pageCache;
    private final ClientViewProxy clientProxy = new ClientViewProxy(this);
    private final List<Map<String, Object>> actions = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final List<ConfirmCallBackListener> confirms = new ArrayList<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter showParameter, List<IFormPlugin> plugins, Map<String, String> controlTypes) {
        this.showParameter = showParameter;
        this.controlTypes = controlTypes == null ? new LinkedHashMap<>() : controlTypes;
        this.pageCache = new PageCache(showParameter.getPageId());
        this.model = new FormDataModel(this, createDataEntity());
        this.plugins.addAll(plugins);
    }

    /** The data the form starts with: a new, empty row of its entity. */
    protected DynamicObject createDataEntity() {
        String entityId = getEntityId();
        DynamicObject data = entityId == null ? new DynamicObject(new DynamicObjectType()) : BusinessDataServiceHelper.newDynamicObject(entityId);
        for (IDataEntityProperty property : data.getDynamicObjectType().getProperties()) {
            if (property instanceof DynamicProperty && ((DynamicProperty) property).getDefaultValue() != null) {
                data.set(property.getName(), ((DynamicProperty) property).getDefaultValue());
            }
        }
        return data;
    }

    /** Whether the form starts from new data (afterCreateNewData) rather than loaded data. */
    protected boolean isNewData() {
        return true;
    }

    /**
     * Opens the form: initialize, registerListener, preOpenForm (a plug-in may cancel),
     * loadCustomControlMetas, afterCreateNewData, beforeBindData, the binding of the controls,
     * afterBindData. Returns false when a plug-in cancelled the opening.
     */
    public boolean open() {
        for (IFormPlugin plugin : plugins) {
            plugin.setView(this);
        }
        FormViewHost.register(this);
        beforeOpen();
        for (IFormPlugin plugin : plugins()) {
            plugin.initialize();
        }
        EventObject viewEvent = new EventObject(this);
        for (IFormPlugin plugin : plugins()) {
            plugin.registerListener(viewEvent);
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(showParameter);
        for (IFormPlugin plugin : plugins()) {
            plugin.preOpenForm(preOpen);
        }
        if (preOpen.isCancel()) {
            record("cancelOpen", null, preOpen.getCancelMessage());
            closed = true;
            FormViewHost.unregister(this);
            return false;
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(showParameter);
        for (IFormPlugin plugin : plugins()) {
            plugin.loadCustomControlMetas(metas);
        }
        if (!metas.getItems().isEmpty()) {
            record("loadCustomControlMetas", null, metas.getItems());
        }
        if (isNewData()) {
            // The new data is still being created: values the plug-ins set now fire no propertyChanged.
            EventObject dataEvent = new EventObject(model);
            model.beginInit();
            try {
                for (IFormPlugin plugin : plugins()) {
                    plugin.afterCreateNewData(dataEvent);
                }
            } finally {
                model.endInit();
            }
        }
        for (IFormPlugin plugin : plugins()) {
            plugin.beforeBindData(viewEvent);
        }
        bindData();
        for (IFormPlugin plugin : plugins()) {
            plugin.afterBindData(viewEvent);
        }
        return true;
    }

    /** Sets up the form's own controls before the plug-ins see it (none for a plain form). */
    protected void beforeOpen() {
    }

    /** Binds the controls to the data: entries with bind listeners see their rows, lists load theirs. */
    protected void bindData() {
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof AbstractGrid && ((AbstractGrid) control).hasDataBindListeners()) {
                ((AbstractGrid) control).fireBindData();
            } else if (control instanceof BillList) {
                ((BillList) control).bindData();
            }
        }
    }

    public List<IFormPlugin> getPlugins() {
        return new ArrayList<>(plugins);
    }

    private List<IFormPlugin> plugins() {
        return new ArrayList<>(plugins);
    }

    /** What the form did, in order: {action, key, value}. */
    public List<Map<String, Object>> getActions() {
        return actions;
    }

    /** The forms this form opened, in order. */
    public List<FormView> getChildren() {
        return children;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** Records what the form did (action name, the control key if any, the value). */
    public void record(String action, String key, Object value) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("action", action);
        if (key != null) {
            entry.put("key", key);
        }
        if (value != null) {
            entry.put("value", value);
        }
        actions.add(entry);
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return showParameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    public IClientViewProxy getClientProxy() {
        return clientProxy;
    }

    /**
     * The control with this key, or null when the form has none. A control is made on first use:
     * a plug-in may supply it (onGetControl); otherwise the form has it when its type is declared
     * for the form (registry "controls") or is the form's own default for the key, when a plug-in
     * listens to it, or when it is a field of the model (a field control).
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        Control control = controls.get(key);
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            for (IFormPlugin plugin : plugins()) {
                plugin.onGetControl(args);
            }
            control = args.getControl();
            if (control == null) {
                control = newControl(key);
            }
            if (control == null) {
                return null;
            }
            add(key, control);
        }
        return (T) control;
    }

    private void add(String key, Control control) {
        if (control.getKey() == null) {
            control.setKey(key);
        }
        if (control.getView() == null) {
            control.setView(this);
        }
        controls.put(key, control);
    }

    /** The control with this key; a control a plug-in listens to for clicks exists (as a button) even when not declared. */
    public Control getOrAddControl(String key) {
        Control control = getControl(key);
        if (control == null) {
            control = new kd.bos.form.control.Button();
            add(key, control);
        }
        return control;
    }

    private Control newControl(String key) {
        String declared = controlTypes.get(key);
        if (declared == null) {
            declared = defaultControlType(key);
        }
        if (declared == null) {
            return model.hasField(key) ? new kd.bos.form.field.FieldEdit() : null;
        }
        String typeName = declared;
        String entity = null;
        int colon = declared.indexOf(':');
        if (colon > 0) {
            typeName = declared.substring(0, colon);
            entity = declared.substring(colon + 1);
        }
        Control control = FormViewHost.newControl(typeName);
        if (control instanceof BillList && entity != null) {
            ((BillList) control).setBillFormId(entity);
        }
        return control;
    }

    /** The type of a control the form has without a declaration (none for a plain form). */
    protected String defaultControlType(String key) {
        return null;
    }

    /**
     * A plug-in listens to the item clicks of a toolbar, menu or carousel. A control the form does
     * not have otherwise is a toolbar; a control of another kind takes no item clicks.
     */
    public void addItemClickListener(String key, ItemClickListener listener) {
        Control control = getControl(key);
        if (control == null) {
            control = new Toolbar();
            add(key, control);
        }
        if (control instanceof MessageCarouselContainer) {
            ((MessageCarouselContainer) control).addItemClickListener(listener);
        } else if (control instanceof Toolbar) {
            ((Toolbar) control).addItemClickListener(listener);
        }
    }

    @Override
    public IFormView getParentView() {
        return FormViewHost.getView(showParameter.getParentPageId());
    }

    /** The page this form is embedded in (shown in a container of it); null for a page of its own. */
    @Override
    public IFormView getMainView() {
        return showParameter.getOpenStyle().getShowType() == ShowType.InContainer ? getParentView() : null;
    }

    @Override
    public IFormView getView(String pageId) {
        return FormViewHost.getView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        // In this stub it is the same as getView, plug-ins included; the platform's gives the view
        // without running its plug-ins.
        return FormViewHost.getView(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        // Only the client proxy or the view itself is served here, and any other class gives null,
        // whereas the platform's view serves further services.
        if (serviceClass.isInstance(clientProxy)) {
            return (T) clientProxy;
        }
        return serviceClass.isInstance(this) ? (T) this : null;
    }

    /** Opens a form as a child of this one, with the plug-ins the registry gives it. */
    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        parameter.setParentFormId(getEntityId());
        // The new page reads its custom parameters as the client sent them back: plain maps and
        // lists arrive as JSON objects and arrays.
        for (Map.Entry<String, Object> param : parameter.getCustomParams().entrySet()) {
            Object value = param.getValue();
            if ((value instanceof Map || value instanceof java.util.Collection) && value.getClass().getName().startsWith("java.util.")) {
                param.setValue(com.alibaba.fastjson.JSON.toJSON(value));
            }
        }
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("formId", parameter.getFormId());
        if (parameter instanceof kd.bos.list.ListShowParameter) {
            shown.put("billFormId", ((kd.bos.list.ListShowParameter) parameter).getBillFormId());
        }
        if (parameter instanceof kd.bos.bill.BillShowParameter) {
            shown.put("pkId", ((kd.bos.bill.BillShowParameter) parameter).getPkId());
        }
        shown.put("showType", parameter.getOpenStyle().getShowType());
        shown.put("caption", parameter.getCaption());
        shown.put("customParams", parameter.getCustomParams());
        shown.put("pageId", parameter.getPageId());
        record("showForm", null, shown);
        FormView child = FormViewHost.createView(parameter);
        children.add(child);
        child.open();
    }

    /**
     * Closes the form: beforeClosed reaches every plug-in (one may cancel); then the plug-in of
     * the parent that asked for it gets closedCallBack with the data this form returned.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (IFormPlugin plugin : plugins()) {
            plugin.beforeClosed(before);
        }
        if (before.isCancel()) {
            record("closeCancelled", null, null);
            return;
        }
        closed = true;
        record("close", null, null);
        FormView parent = (FormView) getParentView();
        FormViewHost.unregister(this);
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            parent.fireClosedCallBack(callBack, returnData);
        }
    }

    /** A child form closed: its callback plug-in (by instance, else by class) gets the returned data; a closed page gets none. */
    public void fireClosedCallBack(CloseCallBack callBack, Object data) {
        if (closed) {
            return;
        }
        ClosedCallBackEvent evt = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        IFormPlugin target = null;
        for (IFormPlugin plugin : plugins) {
            if (plugin == callBack.getPlugin()) {
                target = plugin;
            }
        }
        if (target == null) {
            for (IFormPlugin plugin : plugins) {
                if (target == null && plugin.getClass().getName().equals(callBack.getClassName())) {
                    target = plugin;
                }
            }
        }
        if (target != null) {
            target.closedCallBack(evt);
        }
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
        record("returnDataToParent", null, returnData);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        record("setVisible", String.join(",", keys), visible);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        record("setEnable", String.join(",", keys), enable);
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        Map<String, Object> change = new LinkedHashMap<>();
        change.put("enable", enable);
        change.put("row", rowIndex);
        record("setEnable", String.join(",", keys), change);
    }

    /** Sends the model to the client again: the entries with bind listeners bind their rows. */
    @Override
    public void updateView() {
        record("updateView", null, null);
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof AbstractGrid && ((AbstractGrid) control).hasDataBindListeners()) {
                ((AbstractGrid) control).fireBindData();
            }
        }
    }

    @Override
    public void updateView(String key) {
        record("updateView", key, copy(model.getDataEntity().get(key)));
        Control control = controls.get(key);
        if (control instanceof AbstractGrid) {
            ((AbstractGrid) control).fireBindData();
        }
    }

    /** The value as sent now: an entry as a list of its rows' values (entries within copied too). */
    private static Object copy(Object value) {
        if (!(value instanceof DynamicObjectCollection)) {
            return value;
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : (DynamicObjectCollection) value) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (Map.Entry<String, Object> field : row.getValues().entrySet()) {
                values.put(field.getKey(), copy(field.getValue()));
            }
            rows.add(values);
        }
        return rows;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        record("updateControlMetadata", key, metadata);
    }

    @Override
    public void showMessage(String message) {
        record("showMessage", null, message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes messageType) {
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("message", message);
        shown.put("detail", detail);
        shown.put("type", messageType);
        record("showMessage", null, shown);
    }

    @Override
    public void showErrMessage(String message, String title) {
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("message", message);
        shown.put("title", title);
        record("showErrMessage", null, shown);
    }

    @Override
    public void showTipNotification(String message) {
        record("showTipNotification", null, message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        // The delay is ignored in this stub; on the platform it sets how long the tip stays shown.
        record("showTipNotification", null, message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("showErrorNotification", null, message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("showSuccessNotification", null, message);
    }

    @Override
    public void showSuccessNotification(String message, Integer delay) {
        // The delay is ignored here too, though on the platform it sets how long the notification
        // stays shown.
        record("showSuccessNotification", null, message);
    }

    /** Shows a confirm box; the answer (FormViewHost.confirm) comes back through confirmCallBack. */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps) {
        // The confirm type and the button names are neither recorded nor used here; on the
        // platform they set the kind of box and its buttons' captions.
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("message", message);
        shown.put("detail", detail);
        shown.put("options", options);
        shown.put("callBackId", callBack == null ? null : callBack.getCallBackId());
        record("showConfirm", null, shown);
        if (callBack != null) {
            confirms.add(callBack);
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack) {
        showConfirm(message, null, options, confirmType, callBack, null);
    }

    /**
     * The user answers the last confirm box shown (or the one with this callback id): its plug-in,
     * or every plug-in when the confirm named none, gets confirmCallBack.
     */
    public void answerConfirm(String callBackId, MessageBoxResult result) {
        ConfirmCallBackListener callBack = null;
        for (ConfirmCallBackListener pending : confirms) {
            if (callBackId == null || callBackId.equals(pending.getCallBackId())) {
                callBack = pending;
            }
        }
        if (callBack == null) {
            throw new IllegalStateException("no confirm box waits for an answer: " + callBackId);
        }
        confirms.remove(callBack);
        String resultValue = result == MessageBoxResult.Yes || result == MessageBoxResult.OK ? "Yes" : "No";
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, callBack.getCallBackId(), result, resultValue);
        if (callBack.getPlugin() != null) {
            callBack.getPlugin().confirmCallBack(evt);
        } else {
            for (IFormPlugin plugin : plugins()) {
                plugin.confirmCallBack(evt);
            }
        }
    }

    @Override
    public void showOperationResult(OperationResult operationResult) {
        showOperationResult(operationResult, null);
    }

    @Override
    public void showOperationResult(OperationResult operationResult, String title) {
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("title", title);
        shown.put("success", operationResult.isSuccess());
        shown.put("message", operationResult.getMessage());
        List<String> errors = new ArrayList<>();
        for (OperateErrorInfo info : operationResult.getAllErrorInfo()) {
            errors.add(info.getMessage());
        }
        shown.put("errors", errors);
        record("showOperationResult", null, shown);
    }

    @Override
    public void showLoading(LocaleString text) {
        record("showLoading", null, text == null ? null : text.toString());
    }

    @Override
    public void hideLoading() {
        record("hideLoading", null, null);
    }

    @Override
    public void openUrl(String url) {
        record("openUrl", null, url);
    }

    @Override
    public void download(String url) {
        record("download", null, url);
    }

    @Override
    public void previewAttachment(Map<String, Object> attachment) {
        record("previewAttachment", null, attachment);
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("command", command);
        shown.put("args", args == null ? null : Arrays.asList(args));
        record("executeClientCommand", null, shown);
    }

    /** Asks the client to call back after the delay; FormViewHost.clientCallBack delivers it. */
    @Override
    public void addClientCallBack(String name, int milliseconds) {
        // The delay is ignored: nothing calls back until FormViewHost.clientCallBack delivers it,
        // while the platform's client calls back by itself once the delay has passed.
        clientCallBacks.add(name);
        record("addClientCallBack", null, name);
    }

    /** The client calls back (a callback asked for with addClientCallBack): every plug-in gets clientCallBack. */
    public void fireClientCallBack(String name) {
        if (!clientCallBacks.remove(name)) {
            throw new IllegalStateException("no client callback asked for: " + name);
        }
        ClientCallBackEvent evt = new ClientCallBackEvent(this, name);
        for (IFormPlugin plugin : plugins()) {
            plugin.clientCallBack(evt);
        }
    }

    @Override
    public void sendFormAction(IFormView view) {
        record("sendFormAction", null, view == null ? null : view.getPageId());
    }

    /**
     * Runs an operation: beforeDoOperation (a plug-in may cancel), the operation's own work, then
     * afterDoOperation with the result. Of the operations, save and submit store the form's data,
     * refresh and close do what they say; any other key (its work is the plug-ins') has none.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (IFormPlugin plugin : plugins()) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            record("operationCancelled", operateKey, null);
            return null;
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        List<Object> pks = doOperation(operateKey);
        result.setSuccessPkIds(pks);
        result.setBillCount(pks.size());
        record("doOperation", operateKey, pks);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (IFormPlugin plugin : plugins()) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    /** The work of an operation on this form; gives the primary keys of the rows it stored. */
    protected List<Object> doOperation(String operateKey) {
        List<Object> pks = new ArrayList<>();
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            // This stub stores the data directly; no validators or operation plug-ins run, unlike
            // the platform's save and submit operations.
            DynamicObject saved = SaveServiceHelper.save(model.getDataEntity());
            pks.add(saved.getPkValue());
        } else if ("refresh".equals(operateKey)) {
            updateView();
        } else if ("close".equals(operateKey)) {
            close();
        }
        return pks;
    }

    /** A field changed: every plug-in gets propertyChanged. */
    public void firePropertyChanged(PropertyChangedArgs args) {
        for (IFormPlugin plugin : plugins()) {
            plugin.propertyChanged(args);
        }
    }

    /** A custom control sends an event: every plug-in gets customEvent. */
    public void fireCustomEvent(String key, String eventName, String eventArgs) {
        Control control = getControl(key);
        CustomEventArgs evt = new CustomEventArgs(control == null ? this : control, key, eventName, eventArgs);
        for (IFormPlugin plugin : plugins()) {
            plugin.customEvent(evt);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getEntityId() + ", " + getPageId() + "]";
    }
}
