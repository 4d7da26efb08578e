/*
 * Stand-in for the host platform: the launcher. It does the host's part for one request file and
 * no more: puts the request's rows into the in-memory store, runs the entry points it names (a
 * form with its events, a web API, an open API, a scheduled task, an upgrade service, a dispatch
 * service of this app) through the project's classes as registry.json on the classpath joins
 * them, and prints as JSON what the host saw.
 *
 * usage: java kd.bos.launcher.Launcher request.json
 *
 * Request file:
 * {"store": {"rim_invoice": [{"id": 1, "serial_no": "S1", "items": [{"goods_name": "x"}]}]},
 *  "steps": [
 *   {"webapi": "message", "params": {"messageType": "billSave", "messageId": "1", "data": {...}}},
 *   {"openapi": "message/service", "body": {"messageType": "invoiceQuery", "data": {...}}},
 *   {"openapi": "FpzsServiceOpenApiImpl", "body": {"reqMethod": "queryInvoice", "reqParam": {...}}},
 *   {"dispatch": "FpzsService", "method": "query", "args": [["S1"]]},  (args as the method's parameter types,
 *    the values in them typed as a closedCallBack's returnData, dates left as texts)
 *   {"sql": "select fid from t_rim_invoice where fserial_no = ?", "params": ["S1"]},  (gives the rows)
 *   {"task": "ClearJob", "params": {...}},
 *   {"upgrade": "InvoiceUpgradeService", "ver": "1.0", "iteration": "", "dbKey": "rim", "sqlFileName": ""},
 *   {"form": "rim_invoice", "params": {...}, "events": [{"event": "itemClick", "key": "..."}]}]}
 * A request without "steps" is one step itself; a text "${2.result.data.taskNo}" in a step is the value
 * at that path in the output of step 2 (counted from 0). Rows in "store" are saved before the first step
 * (entry rows as arrays of objects, a reference as its id or as an object with an id).
 * "servers": {"InvoiceCloudServer": [{"registerClient": ["cid", "secret", "16-char-key"]}], "LqServer": []}
 * starts these replacements (stubs.server: also RecognitionServer, BwServer, AisinoServer) on a free
 * port for the request, makes the listed calls on each ({"<method>": [args]}) and points a setting
 * at each: invsm_param_configuration dim_imc_config_fpy/url, rim_recog_check/rposturl, rim_bw/url,
 * rim_deduction/aisino_url, the system property lq.server.url. "books": [{"recordInvoice": [{...}]},
 * {"select": ["<tax no>", {"invoiceNo": ...}, "1", "1"]}, {"changeTaxPeriod": [...]}, ...] makes
 * such calls on the tax authority's books (TaxAuthority) before the store is seeded.
 * "tables": {"t_bas_filepathmapping": [{"ffileid": "a"}]} empties each named raw-SQL table (rim-schema.sql)
 * and inserts its rows, after the store; it is meant for tables that no entity holds (the table of an
 * entity holds that entity's store rows, so emptying it empties the entity). "files": {"/rim/a.jpg": "<text>"} puts files of
 * that content into the attachment file service (for upload urls); {"/rim/a.xlsx": {"file": "in/a.xlsx"}} puts the bytes
 * of that file on disk there (its path relative to the request file). After each step, form opening and form
 * event the launcher waits (at most 120 s, else the step notes "background") for the thread-pool tasks it started.
 * Each step and each form event is a request of its own, under a new trace id (RequestContext).
 * Form events ("key" is the control key, "row" a row index; "page": "<formId>" sends the event to
 * the last open page of that form): click (operation), itemClick (key = toolbar, item,
 * operation), propertyChanged / setValue (value, row), upload (callbackKey, urls), confirmCallBack
 * (callBackId, result Yes/No/OK/Cancel), closedCallBack (actionId, returnData: handed as Java maps,
 * lists, Long, BigDecimal and Date of "yyyy-MM-dd[ HH:mm:ss]" texts; "returnJson": true hands the JSON;
 * a child form that registry.json "returns" declares hands it as that class, e.g. an enum constant by its name), close, operation,
 * customEvent (eventName, eventArgs), clientCallBack (name), rowClick, selectEntryRows (rows),
 * cellClick (field, doubleClick), hyperLinkClick (field), pullRefresh, selectTab (tab), progress,
 * searchText (text), searchCancel, carouselClick (field), f7Select (entity), selectRows (pks),
 * listRowDoubleClick (pk), listHyperLinkClick (field), filterSearch (filterValues),
 * filterF7Select (field). A closed page (its opening cancelled, e.g. by the licence) takes no event,
 * and a closedCallBack reaches the page only through an open child it opened under that actionId.
 *
 * Output: {"steps": [{"entry": ..., "result": ... or "error": ..., "view": {formId, closed,
 *          returnData, actions (messages, notifications, opened forms...), model, rows (a list's shown rows), children}}],
 *          "saved": {"<entity>": [rows as stored now]}, "deleted": {"<entity>": [ids]}},
 * where saved and deleted count only what the steps did, not the rows of "store".
 */
package kd.bos.launcher;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormViewHost;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.orm.impl.DataStore;
import kd.bos.orm.impl.Values;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

public final class Launcher {

    private final JSONObject registry;
    /** The request file's folder: a "files" value {"file": "<path>"} names a file relative to it. */
    private final Path base;

    private Launcher(JSONObject registry, Path base) {
        this.registry = registry;
        this.base = base;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java kd.bos.launcher.Launcher <request.json>");
            System.exit(2);
        }
        JSONObject request = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8),
                Feature.OrderedField);
        JSONObject result = new Launcher(readRegistry(), Paths.get(args[0]).toAbsolutePath().getParent()).run(request);
        System.out.println(JSON.toJSONString(result, SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect));
    }

    /** Runs one request as main does (as a request file in the working folder) and gives back what it would print. */
    public static JSONObject runRequest(JSONObject request) throws IOException {
        return new Launcher(readRegistry(), Paths.get("")).run(request);
    }

    private static JSONObject readRegistry() throws IOException {
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream("registry.json")) {
            if (in == null) {
                throw new IllegalStateException("registry.json is not on the classpath");
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Seeds the store, runs every step in order and gathers what the host saw. */
    public JSONObject run(JSONObject request) throws IOException {
        RequestServers servers = RequestServers.start(request);
        seed(request.getJSONObject("store"));
        putFiles(request.getJSONObject("files"), base);
        SqlRows.insert(request.getJSONObject("tables"));
        ThreadPools.trackBackground();
        int journalStart = DataStore.get().journal().size();
        JSONArray steps = request.getJSONArray("steps");
        if (steps == null) {
            steps = new JSONArray(Collections.singletonList(request));
        }
        JSONArray results = new JSONArray();
        for (int i = 0; i < steps.size(); i++) {
            RequestContext.newRequest();
            results.add(awaitBackground(runStep(StepRefs.resolve(steps.getJSONObject(i), results))));
        }
        JSONObject out = new JSONObject(true);
        out.put("steps", results);
        putChanges(out, DataStore.get().journal().subList(journalStart, DataStore.get().journal().size()));
        servers.stop();
        return out;
    }

    // ---------------------------------------------------------------- the store

    /**
     * Puts each of the request's "files" ({"<path>": "<text content>"}, or {"<path>": {"file": "<file on disk,
     * relative to the request file>"}} for its bytes) into the attachment file service.
     */
    private static void putFiles(JSONObject files, Path base) throws IOException {
        for (String path : files == null ? Set.<String>of() : files.keySet()) {
            byte[] content = files.get(path) instanceof JSONObject ? Files.readAllBytes(base.resolve(files.getJSONObject(path).getString("file")))
                    : files.getString(path).getBytes(StandardCharsets.UTF_8);
            kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().upload(new kd.bos.fileservice.FileItem(
                    path.substring(path.lastIndexOf('/') + 1), path, new java.io.ByteArrayInputStream(content)));
        }
    }

    private static void seed(JSONObject store) {
        if (store == null) {
            return;
        }
        for (String entityName : store.keySet()) {
            JSONArray rows = store.getJSONArray(entityName);
            List<DynamicObject> objects = new ArrayList<>(rows.size());
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
                fill(obj, rows.getJSONObject(i));
                objects.add(obj);
            }
            SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        }
    }

    private static void fill(DynamicObject obj, JSONObject row) {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (Map.Entry<String, Object> field : row.entrySet()) {
            String name = field.getKey();
            Object value = field.getValue();
            DynamicProperty property = type.getProperty(name);
            if (value instanceof JSONArray && (((JSONArray) value).isEmpty() || ((JSONArray) value).get(0) instanceof JSONObject)) {
                DynamicObjectCollection entries = obj.getDynamicObjectCollection(name);
                for (Object entry : (JSONArray) value) {
                    fill(entries.addNew(), (JSONObject) entry);
                }
            } else if (value instanceof JSONObject) {
                JSONObject ref = (JSONObject) value;
                if (property instanceof BasedataProp && ref.size() == 1) {
                    obj.set(name, plainNumber(ref.get("id")));
                } else {
                    DynamicObject refObj = new DynamicObject(new DynamicObjectType(name));
                    fill(refObj, ref);
                    obj.set(name, refObj);
                }
            } else if (property instanceof DateProp && value != null) {
                obj.set(name, Values.toDate(value));
            } else if (property instanceof DecimalProp && value != null) {
                obj.set(name, Values.toBigDecimal(value));
            } else {
                obj.set(name, plainNumber(value));
            }
        }
    }

    private static Object plainNumber(Object value) {
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }

    /** Saved rows (as the store holds them now) and deleted ids, from the store's journal lines. */
    private static void putChanges(JSONObject out, List<String> journal) {
        Map<String, Map<Object, Object>> saved = new LinkedHashMap<>();
        Map<String, List<Object>> deleted = new LinkedHashMap<>();
        for (String line : journal) {
            String[] parts = line.split(" ", 3);
            Object pk = parts[2].matches("-?\\d{1,19}") ? (Object) Long.valueOf(parts[2]) : parts[2];
            if ("save".equals(parts[0])) {
                saved.computeIfAbsent(parts[1], k -> new LinkedHashMap<>()).put(pk, null);
            } else if ("delete".equals(parts[0])) {
                deleted.computeIfAbsent(parts[1], k -> new ArrayList<>()).add(pk);
                Map<Object, Object> rows = saved.get(parts[1]);
                if (rows != null) {
                    rows.remove(pk);
                }
            }
        }
        JSONObject savedOut = new JSONObject(true);
        for (Map.Entry<String, Map<Object, Object>> entity : saved.entrySet()) {
            JSONArray rows = new JSONArray();
            for (Object pk : entity.getValue().keySet()) {
                DynamicObject row = DataStore.get().loadRow(entity.getKey(), pk);
                if (row != null) {
                    rows.add(plain(row));
                }
            }
            savedOut.put(entity.getKey(), rows);
        }
        out.put("saved", savedOut);
        out.put("deleted", plain(deleted));
    }

    // ---------------------------------------------------------------- the entry points

    private JSONObject runStep(JSONObject step) {
        JSONObject out = new JSONObject(true);
        try {
            if (step.containsKey("webapi")) {
                out.put("entry", "webapi " + step.getString("webapi"));
                IBillWebApiPlugin plugin = (IBillWebApiPlugin) newInstance("webapi", step.getString("webapi"));
                out.put("result", plain(plugin.doCustomService(map(step.getJSONObject("params")))));
            } else if (step.containsKey("openapi")) {
                out.put("entry", "openapi " + step.getString("openapi"));
                out.put("result", plain(callOpenApi(step)));
            } else if (step.containsKey("dispatch")) {
                out.put("entry", "dispatch " + step.getString("dispatch") + "." + step.getString("method"));
                JSONArray args = step.getJSONArray("args");
                Object[] values = dispatchArgs(step.getString("dispatch"), step.getString("method"), args);
                out.put("result", plain(DispatchServiceHelper.invokeBizService("imc", "rim", step.getString("dispatch"),
                        step.getString("method"), values)));
            } else if (step.containsKey("task")) {
                out.put("entry", "task " + step.getString("task"));
                AbstractTask task = (AbstractTask) newInstance("tasks", step.getString("task"));
                task.execute(RequestContext.get(), map(step.getJSONObject("params")));
                out.put("result", "executed");
            } else if (step.containsKey("upgrade")) {
                out.put("entry", "upgrade " + step.getString("upgrade"));
                IUpgradeService service = (IUpgradeService) newInstance("upgrade", step.getString("upgrade"));
                out.put("result", plain(service.afterExecuteSqlWithResult(step.getString("ver"), step.getString("iteration"),
                        step.getString("dbKey"), step.getString("sqlFileName"))));
            } else if (step.containsKey("sql")) {
                out.put("entry", "sql");
                out.put("result", plain(SqlRows.query(step.getString("sql"), step.getJSONArray("params"))));
            } else if (step.containsKey("form")) {
                out.put("entry", "form " + step.getString("form"));
                runForm(step, out);
            } else {
                throw new IllegalArgumentException("the step names no entry point (form, webapi, openapi, dispatch, task, upgrade, sql)");
            }
        } catch (Throwable e) {
            out.put("error", describe(e));
            e.printStackTrace();
        }
        return out;
    }

    /** Waits (at most two minutes) for the background tasks that a step or event started; notes those still running. */
    private static JSONObject awaitBackground(JSONObject out) {
        int running = ThreadPools.awaitBackground(120_000L);
        if (running > 0) {
            out.put("background", running + " task(s) still running after 120 s");
        }
        return out;
    }

    /**
     * The JSON arguments of a dispatch step as the parameter types of the registered class's
     * method of that name and argument count (the first such method they convert to: the methods whose
     * parameter types take more of the values as they are first, then by signature, the same on every run).
     */
    private Object[] dispatchArgs(String service, String methodName, JSONArray args) throws ClassNotFoundException {
        Object[] values = args == null ? new Object[0] : args.toArray();
        Method[] methods = Class.forName(className("dispatch", service)).getMethods();
        Arrays.sort(methods, Comparator.comparingLong((Method m) -> -IntStream.range(0, Math.min(values.length, m.getParameterCount()))
                .filter(i -> m.getParameterTypes()[i].isInstance(values[i])).count()).thenComparing(Method::toGenericString));
        for (Method method : methods) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != values.length) {
                continue;
            }
            try {
                Object[] converted = new Object[values.length];
                for (int i = 0; i < values.length; i++) {
                    converted[i] = TypeUtils.cast(javaValue(values[i], false), method.getGenericParameterTypes()[i], null);
                }
                return converted;
            } catch (RuntimeException e) {
                // not this method's parameter types: try the next one
            }
        }
        return values;
    }

    private static Map<String, Object> map(JSONObject params) {
        return params == null ? new LinkedHashMap<>() : params;
    }

    private Object newInstance(String section, String name) throws ReflectiveOperationException {
        return Class.forName(className(section, name)).getDeclaredConstructor().newInstance();
    }

    private String className(String section, String name) {
        JSONObject entries = registry.getJSONObject(section);
        String className = entries == null ? null : entries.getString(name);
        if (className == null) {
            throw new IllegalArgumentException("registry.json joins no " + section + " entry named " + name);
        }
        return className;
    }

    /**
     * An open API is one class; the step's "method" names the Java method to call, else the method
     * whose POST mapping is the last part of the API's name ("message/service" -> "/service"),
     * else doBusiness. The body is converted to the method's parameter type.
     */
    private Object callOpenApi(JSONObject step) throws ReflectiveOperationException {
        String name = step.getString("openapi");
        Class<?> apiClass = Class.forName(className("openapi", name));
        Method method = null;
        String path = name.indexOf('/') >= 0 ? name.substring(name.lastIndexOf('/')) : null;
        for (Method candidate : apiClass.getMethods()) {
            if (candidate.getParameterCount() != 1) {
                continue;
            }
            ApiPostMapping mapping = candidate.getAnnotation(ApiPostMapping.class);
            boolean named = step.getString("method") != null ? candidate.getName().equals(step.getString("method"))
                    : mapping != null ? mapping.value().equals(path) || apiPath(apiClass, mapping).equals(name)
                    : path == null && "doBusiness".equals(candidate.getName());
            if (named && (method == null || !candidate.isBridge())) {
                method = candidate;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("open API " + name + " has no method to call");
        }
        Type paramType = method.getGenericParameterTypes()[0];
        Object body = step.get("body");
        Object arg = body == null ? null : TypeUtils.cast(body, paramType, null);
        try {
            return method.invoke(apiClass.getDeclaredConstructor().newInstance(), arg);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        }
    }

    private static String apiPath(Class<?> apiClass, ApiPostMapping mapping) {
        ApiMapping classMapping = apiClass.getAnnotation(ApiMapping.class);
        String base = classMapping == null ? "" : classMapping.value();
        return base + mapping.value();
    }

    private static RuntimeException rethrow(Throwable cause) {
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return new IllegalStateException(cause);
    }

    // ---------------------------------------------------------------- forms

    /**
     * Opens the form as its kind ("kind": form, list or bill; by default a list when its plug-ins
     * are list plug-ins, a bill when they are bill plug-ins or a "pkId" is given) with the step's
     * "params" as custom parameters, then fires the step's "events" in order. An event with
     * "page": "<formId>" goes to the last open page of that form that the first one opened.
     */
    private void runForm(JSONObject step, JSONObject out) throws ClassNotFoundException {
        String formId = step.getString("form");
        Map<String, Object> params = map(step.getJSONObject("params"));
        String kind = step.getString("kind") != null ? step.getString("kind") : formKind(formId, step.containsKey("pkId"));
        FormView root;
        if ("list".equals(kind)) {
            root = FormViewHost.openList(formId, params);
        } else if ("bill".equals(kind)) {
            root = FormViewHost.openBill(formId, step.get("pkId"), params);
        } else {
            root = FormViewHost.open(formId, params);
        }
        awaitBackground(out);
        JSONArray events = step.getJSONArray("events");
        JSONArray errors = new JSONArray();
        for (int i = 0; events != null && i < events.size(); i++) {
            JSONObject event = events.getJSONObject(i);
            try {
                FormView view = event.getString("page") == null ? root : lastOpen(root, event.getString("page"));
                if (view == null) {
                    throw new IllegalArgumentException("no open page " + event.getString("page"));
                }
                RequestContext.newRequest();
                fire(view, event);
                awaitBackground(out);
            } catch (Throwable e) {
                errors.add("event " + i + " (" + event.getString("event") + "): " + describe(e));
                e.printStackTrace();
            }
        }
        if (!errors.isEmpty()) {
            out.put("error", errors);
        }
        out.put("view", viewOut(root));
    }

    private JSONObject formRegistry() {
        JSONObject forms = registry.getJSONObject("forms");
        return forms == null ? new JSONObject() : forms;
    }

    private String formKind(String formId, boolean hasPk) throws ClassNotFoundException {
        JSONArray plugins = formRegistry().getJSONArray(formId);
        for (int i = 0; plugins != null && i < plugins.size(); i++) {
            Class<?> plugin = Class.forName(plugins.getString(i));
            if (IListPlugin.class.isAssignableFrom(plugin)) {
                return "list";
            }
            if (AbstractBillPlugIn.class.isAssignableFrom(plugin)) {
                return "bill";
            }
        }
        return hasPk ? "bill" : "form";
    }

    private static FormView lastOpen(FormView view, String formId) {
        FormView found = null;
        for (FormView child : view.getChildren()) {
            FormView inner = lastOpen(child, formId);
            if (inner != null) {
                found = inner;
            } else if (!child.isClosed() && formId.equals(child.getEntityId())) {
                found = child;
            }
        }
        return found;
    }

    private static void fire(FormView view, JSONObject event) {
        String name = event.getString("event");
        String key = event.getString("key");
        int row = event.getIntValue("row");
        switch (name == null ? "" : name) {
            case "click":
                FormViewHost.click(view, key, event.getString("operation"));
                break;
            case "itemClick":
                FormViewHost.itemClick(view, key, event.getString("item"), event.getString("operation"));
                break;
            case "propertyChanged":
            case "setValue":
                if (event.containsKey("row")) {
                    FormViewHost.setValue(view, key, event.get("value"), row);
                } else {
                    FormViewHost.setValue(view, key, typed(view, key, event.get("value")));
                }
                break;
            case "upload":
                JSONArray urls = event.getJSONArray("urls");
                FormViewHost.upload(view, key, event.getString("callbackKey"), urls == null ? new Object[0] : urls.toArray());
                break;
            case "confirmCallBack":
            case "confirm":
                MessageBoxResult answer = MessageBoxResult.valueOf(event.getString("result") == null ? "Yes" : event.getString("result"));
                FormViewHost.confirm(view, event.getString("callBackId"), answer);
                break;
            case "closedCallBack":
                closedCallBack(view, event.getString("actionId"),
                        event.getBooleanValue("returnJson") ? event.get("returnData") : javaValue(event.get("returnData"), true));
                break;
            case "close":
                FormViewHost.close(view);
                break;
            case "operation":
                FormViewHost.doOperation(view, key);
                break;
            case "customEvent":
                FormViewHost.customEvent(view, key, event.getString("eventName"), event.getString("eventArgs"));
                break;
            case "clientCallBack":
                FormViewHost.clientCallBack(view, event.getString("name"));
                break;
            case "rowClick":
                FormViewHost.rowClick(view, key, row);
                break;
            case "selectEntryRows":
                FormViewHost.selectEntryRows(view, key, event.getJSONArray("rows").stream().mapToInt(r -> ((Number) r).intValue()).toArray());
                break;
            case "cellClick":
                FormViewHost.cellClick(view, key, row, event.getString("field"), event.getBooleanValue("doubleClick"));
                break;
            case "hyperLinkClick":
                FormViewHost.hyperLinkClick(view, key, event.getString("field"), row);
                break;
            case "pullRefresh":
                FormViewHost.pullRefresh(view, key);
                break;
            case "selectTab":
                FormViewHost.selectTab(view, key, event.getString("tab"));
                break;
            case "progress":
                FormViewHost.progress(view, key);
                break;
            case "searchText":
                FormViewHost.searchText(view, key, event.getString("text"));
                break;
            case "searchCancel":
                FormViewHost.searchCancel(view, key);
                break;
            case "carouselClick":
                FormViewHost.carouselClick(view, key, row, event.getString("field"));
                break;
            case "f7Select":
                FormViewHost.f7Select(view, key, row, event.getString("entity"));
                break;
            case "selectRows":
                FormViewHost.selectRows(view, event.getJSONArray("pks").stream().map(Launcher::plainNumber).toArray());
                break;
            case "listRowDoubleClick":
                FormViewHost.listRowDoubleClick(view, plainNumber(event.get("pk")));
                break;
            case "listHyperLinkClick":
                FormViewHost.listHyperLinkClick(view, event.getString("field"), row);
                break;
            case "filterSearch":
                FormViewHost.filterSearch(view, TypeUtils.cast(event.get("filterValues"),
                        new TypeReference<Map<String, List<Map<String, List<Object>>>>>() { }.getType(), null));
                break;
            case "filterF7Select":
                FormViewHost.filterF7Select(view, event.getString("field"));
                break;
            default:
                throw new IllegalArgumentException("unknown event " + name);
        }
    }

    /** A value typed into a header field, as the field's declared type holds it (date, decimal). */
    private static Object typed(FormView view, String key, Object value) {
        DynamicProperty property = view.getModel().getDataEntity().getDynamicObjectType().getProperty(key);
        if (value != null && (property instanceof DateProp || property instanceof DateTimeProp)) {
            return Values.toDate(value);
        }
        return value != null && property instanceof DecimalProp ? Values.toBigDecimal(value) : plainNumber(value);
    }

    /**
     * The last open page this one opened with a callback of the action id closes with the data it
     * returns (a list: by default its selected rows; the page's callback gets it). A closed page
     * (closed already, or its opening was cancelled) gives no callback, nor does an action id under
     * which this page opened no page.
     */
    private static void closedCallBack(FormView view, String actionId, Object returnData) {
        if (view.isClosed()) {
            throw new IllegalStateException("page " + view.getEntityId() + " is closed and takes no event");
        }
        FormView closedChild = null;
        for (int i = view.getChildren().size() - 1; i >= 0; i--) {
            FormView child = view.getChildren().get(i);
            CloseCallBack callBack = child.getFormShowParameter().getCloseCallBack();
            if (callBack != null && (actionId == null || actionId.equals(callBack.getActionId()))) {
                if (child.isClosed()) {
                    closedChild = closedChild == null ? child : closedChild;
                    continue;
                }
                // A list picked from (F7) gives back the rows selected on it when no data is named.
                String type = FormViewHost.returnType(child.getFormShowParameter().getFormId());
                child.returnDataToParent(returnData == null && child instanceof ListView ? ((ListView) child).getSelectedRows()
                        : type == null ? returnData : TypeUtils.cast(returnData, classOf(type), null));
                FormViewHost.close(child);
                return;
            }
        }
        if (closedChild != null) {
            throw new IllegalStateException("page " + closedChild.getEntityId() + " is closed and gives no callback");
        }
        throw new IllegalStateException("no page opened under action " + actionId);
    }

    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("registry.json names a class that is not there: " + name, e);
        }
    }

    /**
     * Return data as a page hands it to its parent: objects as LinkedHashMaps (with Long keys when
     * every key is a whole number), arrays as ArrayLists, whole numbers as Long, decimals as
     * BigDecimal, "yyyy-MM-dd[ HH:mm:ss]" texts as Date (when dates is set).
     */
    private static Object javaValue(Object value, boolean dates) {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            boolean longKeys = !map.isEmpty() && map.keySet().stream().allMatch(k -> String.valueOf(k).matches("-?\\d{1,19}"));
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                out.put(longKeys ? Long.valueOf(String.valueOf(entry.getKey())) : entry.getKey(), javaValue(entry.getValue(), dates));
            }
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<?>) value) {
                out.add(javaValue(item, dates));
            }
            return out;
        }
        if (dates && value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return Values.toDate(value);
        }
        return plainNumber(value);
    }

    private static JSONObject viewOut(FormView view) {
        JSONObject out = new JSONObject(true);
        out.put("formId", view.getEntityId());
        if (view.getFormShowParameter() instanceof ListShowParameter) {
            out.put("billFormId", ((ListShowParameter) view.getFormShowParameter()).getBillFormId());
        }
        out.put("closed", view.isClosed());
        out.put("returnData", plain(view.getReturnData()));
        out.put("actions", plain(view.getActions()));
        out.put("model", plain(view.getModel().getDataEntity()));
        if (view instanceof ListView) {
            out.put("rows", plain(((BillList) view.getControl(ListView.BILL_LIST)).getShownRows()));
        }
        JSONArray children = new JSONArray();
        for (FormView child : view.getChildren()) {
            children.add(viewOut(child));
        }
        out.put("children", children);
        return out;
    }

    // ---------------------------------------------------------------- output

    private static String describe(Throwable e) {
        StringBuilder sb = new StringBuilder(e.getClass().getName()).append(": ").append(e.getMessage());
        for (Throwable cause = e.getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause()) {
            sb.append(" <- ").append(cause.getClass().getName()).append(": ").append(cause.getMessage());
        }
        return sb.toString();
    }

    /** A plain JSON value of what the project handed back: rows as maps of their values. */
    static Object plain(Object value) {
        return plain(value, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private static Object plain(Object value, Set<Object> seen) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Enum) {
            return value instanceof Enum || value instanceof Character ? value.toString() : value;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof Throwable) {
            return describe((Throwable) value);
        }
        if (value instanceof JSONObject || value instanceof JSONArray) {
            String text = JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect,
                    SerializerFeature.WriteDateUseDateFormat);
            return JSON.parse(text, Feature.OrderedField);
        }
        if (!seen.add(value)) {
            return value instanceof DynamicObject ? "(row " + ((DynamicObject) value).getPkValue() + ")" : "(cycle)";
        }
        try {
            if (value instanceof DynamicObject) {
                JSONObject row = new JSONObject(true);
                for (Map.Entry<String, Object> field : ((DynamicObject) value).getValues().entrySet()) {
                    row.put(field.getKey(), plain(field.getValue(), seen));
                }
                return row;
            }
            if (value instanceof Map) {
                JSONObject map = new JSONObject(true);
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    map.put(String.valueOf(entry.getKey()), plain(entry.getValue(), seen));
                }
                return map;
            }
            if (value instanceof Collection || value.getClass().isArray()) {
                JSONArray list = new JSONArray();
                Collection<?> items = value instanceof Collection ? (Collection<?>) value : arrayList(value);
                for (Object item : items) {
                    list.add(plain(item, seen));
                }
                return list;
            }
            return bean(value, seen);
        } finally {
            seen.remove(value);
        }
    }

    private static List<Object> arrayList(Object array) {
        int length = java.lang.reflect.Array.getLength(array);
        List<Object> list = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            list.add(java.lang.reflect.Array.get(array, i));
        }
        return list;
    }

    private static Object bean(Object value, Set<Object> seen) {
        JSONObject map = new JSONObject(true);
        try {
            BeanInfo info = Introspector.getBeanInfo(value.getClass(), Object.class);
            for (PropertyDescriptor property : info.getPropertyDescriptors()) {
                Method getter = property.getReadMethod();
                if (getter == null || getter.getParameterCount() != 0) {
                    continue;
                }
                try {
                    map.put(property.getName(), plain(getter.invoke(value), seen));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    map.put(property.getName(), "(unreadable: " + e + ")");
                }
            }
        } catch (java.beans.IntrospectionException e) {
            return value.toString();
        }
        return map.isEmpty() ? value.toString() : map;
    }
}
