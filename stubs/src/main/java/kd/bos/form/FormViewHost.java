/*
 * Stand-in for the host platform: the host's side of forms. It opens a form (a plain form, a
 * list or a bill) with the plug-ins that the project's registry gives it and fires the open
 * sequence; it keeps the open pages by page id; and it lets a caller (launcher, test) do what a
 * user does on an open page: click, click a toolbar item, change a field, upload, answer a
 * confirm, close, and the other control events.
 *
 * The registry is the classpath resource registry.json:
 *   "forms":    {"<formId>": ["<plug-in class>", ...]}        plug-ins of a form or bill
 *   "lists":    {"<billFormId>": ["<plug-in class>", ...]}    plug-ins of the list of a bill form
 *                (a list found in neither falls back to "forms" under its form id, then its bill form id)
 *   "controls": {"<formId>": {"<control key>": "<control type>"}}
 *   "returns":  {"<formId>": "<class>"}    the type of what that form hands back to its parent
 *   "app":      "<app number>"    the app whose pages these are; a page opened here without an app id gets it
 * A control type is the simple name of a control class of the stand-in (Label, Button, CardEntry,
 * EntryGrid, BasedataEdit, ...); "BillList:<billFormId>" is a list control of that bill form.
 * A form without plug-ins in the registry opens with none.
 */
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.ext.form.container.MessageCarouselContainer;
import kd.bos.filter.FilterContainer;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileSearch;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public final class FormViewHost {

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.form.cardentry.", "kd.bos.list.", "kd.bos.filter.",
        "kd.bos.ext.form.control.", "kd.bos.ext.form.container."};

    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();
    private static volatile JSONObject registry;

    private FormViewHost() {
    }

    // ---- the registry ----------------------------------------------------------------------

    private static JSONObject registry() {
        if (registry == null) {
            synchronized (FormViewHost.class) {
                if (registry == null) {
                    registry = readRegistry();
                }
            }
        }
        return registry;
    }

    private static JSONObject readRegistry() {
        try (InputStream in = FormViewHost.class.getClassLoader().getResourceAsStream("registry.json")) {
            if (in == null) {
                return new JSONObject();
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return json == null ? new JSONObject() : json;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JSONArray pluginNames(String section, String id) {
        JSONObject forms = registry().getJSONObject(section);
        return forms == null || id == null ? null : forms.getJSONArray(id);
    }

    /** The plug-in classes of the form (a list: of the list of its bill form), created anew. */
    public static List<IFormPlugin> createPlugins(FormShowParameter parameter) {
        JSONArray names;
        if (parameter instanceof ListShowParameter) {
            String billFormId = ((ListShowParameter) parameter).getBillFormId();
            names = pluginNames("lists", billFormId);
            if (names == null && parameter.getFormId() != null && !"bos_list".equals(parameter.getFormId())) {
                names = pluginNames("forms", parameter.getFormId());
            }
            if (names == null) {
                names = pluginNames("forms", billFormId);
            }
        } else {
            names = pluginNames("forms", parameter.getFormId());
        }
        List<IFormPlugin> plugins = new ArrayList<>();
        if (names != null) {
            for (int i = 0; i < names.size(); i++) {
                String name = names.getString(i);
                try {
                    Object plugin = Class.forName(name).getDeclaredConstructor().newInstance();
                    plugins.add((IFormPlugin) plugin);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create plug-in " + name + " of " + parameter.getFormId(), e);
                }
            }
        }
        return plugins;
    }

    /** The class of what the form hands back to its parent, as the registry declares it; null when none. */
    public static String returnType(String formId) {
        JSONObject returns = registry().getJSONObject("returns");
        return returns == null || formId == null ? null : returns.getString(formId);
    }

    /** The control types declared for the form (and, for a list, for its bill form). */
    public static Map<String, String> controlTypes(FormShowParameter parameter) {
        Map<String, String> types = new LinkedHashMap<>();
        JSONObject controls = registry().getJSONObject("controls");
        if (controls != null) {
            addTypes(types, controls.getJSONObject(parameter.getFormId() == null ? "" : parameter.getFormId()));
            if (parameter instanceof ListShowParameter) {
                String billFormId = ((ListShowParameter) parameter).getBillFormId();
                addTypes(types, controls.getJSONObject(billFormId == null ? "" : billFormId));
            }
        }
        return types;
    }

    private static void addTypes(Map<String, String> types, JSONObject declared) {
        if (declared != null) {
            for (String key : declared.keySet()) {
                types.put(key, declared.getString(key));
            }
        }
    }

    /** A control of the stand-in by the simple (or full) name of its class. */
    public static Control newControl(String typeName) {
        List<String> candidates = new ArrayList<>();
        if (typeName.indexOf('.') >= 0) {
            candidates.add(typeName);
        } else {
            for (String pkg : CONTROL_PACKAGES) {
                candidates.add(pkg + typeName);
            }
        }
        for (String candidate : candidates) {
            try {
                Class<?> type = Class.forName(candidate);
                if (Control.class.isAssignableFrom(type)) {
                    return (Control) type.getDeclaredConstructor().newInstance();
                }
            } catch (ClassNotFoundException e) {
                // not in this package; try the next one
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create control " + candidate, e);
            }
        }
        throw new IllegalArgumentException("no control type " + typeName);
    }

    // ---- open pages ------------------------------------------------------------------------

    public static void register(FormView view) {
        VIEWS.put(view.getPageId(), view);
    }

    public static void unregister(FormView view) {
        VIEWS.remove(view.getPageId());
    }

    /** The open page with this id, or null. */
    public static FormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    /** A view for the parameter (a list, a bill or a plain form) with its plug-ins, not opened yet. */
    public static FormView createView(FormShowParameter parameter) {
        List<IFormPlugin> plugins = createPlugins(parameter);
        Map<String, String> types = controlTypes(parameter);
        if (parameter instanceof ListShowParameter) {
            return new ListView((ListShowParameter) parameter, plugins, types);
        } else if (parameter instanceof BillShowParameter) {
            return new BillView((BillShowParameter) parameter, plugins, types);
        }
        return new FormView(parameter, plugins, types);
    }

    /** Opens the form as the user would (no parent page) and returns its view. */
    public static FormView open(FormShowParameter parameter) {
        if (parameter.getAppId() == null) {
            parameter.setAppId(registry().getString("app"));
        }
        FormView view = createView(parameter);
        view.open();
        return view;
    }

    /** Opens the form with this id and these custom parameters. */
    public static FormView open(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(customParams);
        return open(parameter);
    }

    /** Opens the list of the bill form with these custom parameters. */
    public static FormView openList(String billFormId, Map<String, Object> customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        parameter.setCustomParams(customParams);
        return open(parameter);
    }

    /** Opens the bill form on the stored row with this primary key (a new row when null). */
    public static FormView openBill(String formId, Object pkId, Map<String, Object> customParams) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setCustomParams(customParams);
        return open(parameter);
    }

    // ---- what the user does ----------------------------------------------------------------

    /** Clicks the control (button, label, panel...). */
    public static void click(FormView view, String key) {
        click(view, key, null);
    }

    /** Clicks a button that runs an operation: the click, then the operation. */
    public static void click(FormView view, String key, String operationKey) {
        control(view, key).fireClick();
        if (operationKey != null && !operationKey.isEmpty()) {
            view.invokeOperation(operationKey);
        }
    }

    private static Control control(FormView view, String key) {
        Control control = live(view).getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("form " + view.getEntityId() + " has no control " + key);
        }
        return control;
    }

    /** A closed page (closed, or its opening was cancelled) takes no further event. */
    private static FormView live(FormView view) {
        if (view.isClosed()) {
            throw new IllegalStateException("page " + view.getEntityId() + " is closed and takes no event");
        }
        return view;
    }

    /** Clicks an item of a toolbar; with an operation key the operation runs after the click. */
    public static void itemClick(FormView view, String toolbarKey, String itemKey, String operationKey) {
        Control control = control(view, toolbarKey);
        if (control instanceof Toolbar) {
            ((Toolbar) control).itemClick(itemKey, operationKey);
        }
        if (operationKey != null && !operationKey.isEmpty()) {
            view.invokeOperation(operationKey);
        }
    }

    /** Clicks the field of a slide of a carousel. */
    public static void carouselClick(FormView view, String key, int rowKey, String fieldId) {
        ((MessageCarouselContainer) control(view, key)).fireItemClick(rowKey, fieldId);
    }

    /** Types a value into a header field (propertyChanged follows when it changes). */
    public static void setValue(FormView view, String key, Object value) {
        live(view).getModel().setValue(key, value);
    }

    /** Types a value into a field of an entry row. */
    public static void setValue(FormView view, String key, Object value, int rowIndex) {
        live(view).getModel().setValue(key, value, rowIndex);
    }

    /** Uploads files (their urls) through a control (image, toolbar item, attachment panel). */
    public static void upload(FormView view, String key, String callbackKey, Object... urls) {
        Control control = control(view, key);
        if (control instanceof Image) {
            ((Image) control).fireUpload(urls, callbackKey);
        } else if (control instanceof Toolbar) {
            ((Toolbar) control).fireUpload(urls, callbackKey);
        } else if (control instanceof AttachmentPanel) {
            ((AttachmentPanel) control).fireUpload(urls);
        } else {
            throw new IllegalArgumentException("control " + key + " takes no upload: " + control);
        }
    }

    /** Answers the last confirm box shown on the page. */
    public static void confirm(FormView view, MessageBoxResult result) {
        live(view).answerConfirm(null, result);
    }

    /** Answers the confirm box with this callback id. */
    public static void confirm(FormView view, String callBackId, MessageBoxResult result) {
        live(view).answerConfirm(callBackId, result);
    }

    /** Closes the page (the parent's callback gets the data it returned). */
    public static void close(FormView view) {
        view.close();
    }

    /** Runs an operation of the page. */
    public static void doOperation(FormView view, String operateKey) {
        live(view).invokeOperation(operateKey);
    }

    /** A custom control sends an event to the page. */
    public static void customEvent(FormView view, String key, String eventName, String eventArgs) {
        live(view).fireCustomEvent(key, eventName, eventArgs);
    }

    /** The client calls back as asked (addClientCallBack). */
    public static void clientCallBack(FormView view, String name) {
        live(view).fireClientCallBack(name);
    }

    /** Clicks a row of an entry. */
    public static void rowClick(FormView view, String entryKey, int row) {
        ((AbstractGrid) control(view, entryKey)).fireRowClick(row);
    }

    /** Selects rows of an entry. */
    public static void selectEntryRows(FormView view, String entryKey, int... rows) {
        ((AbstractGrid) control(view, entryKey)).selectRows(rows, rows.length == 0 ? -1 : rows[rows.length - 1]);
    }

    /** Clicks (or double-clicks) a cell of an entry. */
    public static void cellClick(FormView view, String entryKey, int row, String fieldKey, boolean doubleClick) {
        ((EntryGrid) control(view, entryKey)).fireCellClick(row, fieldKey, doubleClick);
    }

    /** Clicks the hyperlink of a field in an entry row. */
    public static void hyperLinkClick(FormView view, String entryKey, String fieldName, int row) {
        ((EntryGrid) control(view, entryKey)).fireHyperLinkClick(fieldName, row);
    }

    /** Pulls a mobile card entry to refresh it. */
    public static void pullRefresh(FormView view, String entryKey) {
        ((CardEntry) control(view, entryKey)).firePullRefresh();
    }

    /** Selects a page of a tab control. */
    public static void selectTab(FormView view, String tabKey, String pageKey) {
        ((Tab) control(view, tabKey)).fireTabSelected(pageKey);
    }

    /** One tick of a running progress bar. */
    public static void progress(FormView view, String key) {
        ((ProgressBar) control(view, key)).fireProgress();
    }

    /** Types into a mobile search box. */
    public static void searchText(FormView view, String key, String text) {
        ((MobileSearch) control(view, key)).fireTextChange(text);
    }

    /** Cancels a mobile search box. */
    public static void searchCancel(FormView view, String key) {
        ((MobileSearch) control(view, key)).fireCancel();
    }

    /**
     * Opens the selection list of a reference field: its listeners may filter or cancel; unless
     * cancelled the list of the field's entity (the base entity of the field, when it is known as
     * a reference field, else the one given) opens as a lookup of this page.
     */
    public static void f7Select(FormView view, String fieldKey, int row, String baseEntityId) {
        Control control = control(view, fieldKey);
        IDataEntityProperty property = view.getModel().getDataEntity().getDynamicObjectType().getProperty(fieldKey);
        if (property instanceof BasedataProp && ((BasedataProp) property).getBaseEntityId() != null) {
            baseEntityId = ((BasedataProp) property).getBaseEntityId();
        }
        ListShowParameter parameter = ShowFormHelper.createShowListForm(baseEntityId, false);
        parameter.setLookUp(true);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(control, property, row, parameter);
        if (control instanceof BasedataEdit) {
            ((BasedataEdit) control).fireBeforeF7Select(evt);
        }
        if (!evt.isCancel()) {
            parameter.getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
            view.showForm(parameter);
        }
    }

    /** Selects rows (by primary key) of the page's list control. */
    public static void selectRows(FormView view, Object... primaryKeys) {
        ((BillList) control(view, ListView.BILL_LIST)).selectRows(primaryKeys);
    }

    /** Double-clicks the row with this primary key in the page's list control. */
    public static void listRowDoubleClick(FormView view, Object primaryKey) {
        ((BillList) control(view, ListView.BILL_LIST)).fireRowDoubleClick(primaryKey);
    }

    /** Clicks the hyperlink of a field in a shown row of the page's list control. */
    public static void listHyperLinkClick(FormView view, String fieldName, int rowIndex) {
        ((BillList) control(view, ListView.BILL_LIST)).fireHyperLinkClick(fieldName, rowIndex);
    }

    /**
     * Searches with the list's filter container: the list plug-ins see the values, then the list
     * shows the rows whose fields hold the searched values (FieldName/Value of each filter).
     */
    public static void filterSearch(FormView view, Map<String, List<Map<String, List<Object>>>> filterValues) {
        FilterContainer container = (FilterContainer) control(view, ListView.FILTER_CONTAINER);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(container,
                new SearchClickEvent(container, filterValues));
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof IListPlugin) {
                ((IListPlugin) plugin).filterContainerSearchClick(args);
            }
        }
        List<QFilter> filters = new ArrayList<>();
        for (List<Map<String, List<Object>>> kind : filterValues.values()) {
            for (Map<String, List<Object>> filter : kind) {
                List<Object> fieldNames = filter.get("FieldName");
                List<Object> values = new ArrayList<>();
                if (filter.get("Value") != null) {
                    for (Object value : filter.get("Value")) {
                        if (value != null && !String.valueOf(value).isEmpty()) {
                            values.add(value);
                        }
                    }
                }
                if (fieldNames != null && !fieldNames.isEmpty() && !values.isEmpty()) {
                    filters.add(new QFilter(String.valueOf(fieldNames.get(0)), "in", values));
                }
            }
        }
        BillList billList = (BillList) control(view, ListView.BILL_LIST);
        billList.setSearchFilters(filters);
        billList.refresh();
    }

    /** Opens the selection list of a filter field of the list's filter container. */
    public static void filterF7Select(FormView view, String fieldName) {
        FilterContainer container = (FilterContainer) control(view, ListView.FILTER_CONTAINER);
        BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(container, fieldName);
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof IListPlugin) {
                ((IListPlugin) plugin).filterContainerBeforeF7Select(evt);
            }
        }
        container.fireBeforeF7Select(evt);
        if (!evt.isCancel()) {
            Map<String, Object> shown = new LinkedHashMap<>();
            shown.put("filters", String.valueOf(evt.getCustomQFilters()));
            shown.put("customParams", evt.getCustomParams());
            view.record("showF7", fieldName, shown);
        }
    }
}
