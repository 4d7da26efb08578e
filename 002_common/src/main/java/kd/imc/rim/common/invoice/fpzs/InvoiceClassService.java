/*
 * Manages invoice tags and the mobile pages that pick and edit them. Tag rows live in
 * rim_invoice_class, and each invoice lists its tag ids in the mul_class collection of
 * rim_invoice. initDefaultClass inserts preset tags with fixed ids on demand, before the reads
 * that depend on them. Custom tags are created, renamed and deleted only by their owner, after
 * name checks. The UI methods open the select or edit form with user parameters, apply the
 * returned selection to an invoice, refresh page caches and list rows, and lay out checkbox groups
 * from tag lists.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.BigDecimalUtil;

/**
 * 发票标签：默认标签（系统预置，不可编辑）、自定义标签（用户自建，最多10个）和常用标签（用户发票上用得最多的标签）。
 * 发票的标签存于 rim_invoice 的多选基础资料 mul_class，标签本身存于 rim_invoice_class
 * （name 名称，class_type 2默认/3自定义，userid 自定义标签的所属用户，createtime）。
 */
public class InvoiceClassService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceClassService.class);

    /**
     * The singleton is created lazily. Apart from this reference the class holds only static
     * constants, so one instance serves every caller.
     */
    private static InvoiceClassService service;

    public static final String CLASS_ENTITY = "rim_invoice_class";

    private static final String INVOICE_ENTITY = "rim_invoice";

    /** 电信服务的默认标签 */
    public static final String CLASS_TELECOM = "通讯费";

    /** 幼儿园保教费的默认标签 */
    public static final String CLASS_EDUCATION = "保教费";

    /** 删除自定义标签后发票换上的默认标签“其他” */
    public static final Long CLASS_OTHER_ID = 10L;

    /**
     * Tag rows written by this class use "2" for presets and "3" for custom tags; "1" serves only
     * as the common group type handed to initCheck.
     */
    public static final String CLASS_TYPE_COMMON = "1";

    public static final String CLASS_TYPE_DEFAULT = "2";

    public static final String CLASS_TYPE_CUSTOM = "3";

    /** 打开标签选择页的回调标识 */
    public static final String SELECT_CLASS_ACTION = "select_class";

    /**
     * Form id of the mobile tag select page, which showSelectForm opens.
     */
    public static final String SELECT_FORM_ID = "rim_inv_class_select_mb";

    public static final String EDIT_FORM_ID = "rim_inv_class_edit";

    /**
     * Key of the progress bar control that callBackProBar starts on the parent page and
     * refreshListRow stops on the list page.
     */
    public static final String PROGRESS_BAR = "probarupdateclass";

    /** 常用标签最多显示的个数 */
    private static final int COMMON_CLASS_SIZE = 5;

    /** 标签选择页每组标签控件的最大序号（check_custom_1 ... ） */
    private static final int MAX_CONTROL_INDEX = 20;

    /** 预置的默认标签：固定的 id 与名称 */
    private static final Map<Long, String> DEFAULT_CLASSES = new LinkedHashMap<>(16);

    static {
        // initDefaultClass creates the missing presets from exactly these id and name pairs. Their
        // insertion order matches id order, and delInvoiceClass falls back to the CLASS_OTHER_ID
        // entry.
        DEFAULT_CLASSES.put(1L, "餐饮费");
        DEFAULT_CLASSES.put(2L, "交通费");
        DEFAULT_CLASSES.put(3L, "住宿费");
        DEFAULT_CLASSES.put(4L, "差旅费");
        DEFAULT_CLASSES.put(5L, "办公费");
        DEFAULT_CLASSES.put(6L, CLASS_TELECOM);
        DEFAULT_CLASSES.put(7L, CLASS_EDUCATION);
        DEFAULT_CLASSES.put(8L, "医疗费");
        DEFAULT_CLASSES.put(9L, "培训费");
        DEFAULT_CLASSES.put(CLASS_OTHER_ID, "其他");
    }

    /**
     * Every call locks on the class before the null check, so two threads never create separate
     * instances.
     */
    public static InvoiceClassService getInstance() {
        synchronized (InvoiceClassService.class) {
            if (service == null) {
                service = new InvoiceClassService();
            }
        }
        return service;
    }

    // ------------------------------------------------------------------ 标签数据

    /**
     * 预置的默认标签缺了哪个就补上哪个（固定 id）。
     */
    private void initDefaultClass() {
        // A single query finds which preset ids already exist, and only the missing ones are
        // built. For example, if ids 1 to 8 exist, only 9 and 10 are saved, and once all ten exist
        // the method saves nothing.
        DynamicObjectCollection exists = QueryServiceHelper.query(CLASS_ENTITY, "id",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(DEFAULT_CLASSES.keySet()))});
        Set<Long> existIds = exists.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
        List<DynamicObject> newClasses = new ArrayList<>(DEFAULT_CLASSES.size());
        for (Map.Entry<Long, String> entry : DEFAULT_CLASSES.entrySet()) {
            if (existIds.contains(entry.getKey())) {
                continue;
            }
            DynamicObject classInfo = BusinessDataServiceHelper.newDynamicObject(CLASS_ENTITY);
            // Ids are set explicitly so presets keep the fixed values used by DEFAULT_CLASSES and
            // CLASS_OTHER_ID. userid is set to 0 rather than to a real user.
            classInfo.set("id", entry.getKey());
            classInfo.set("name", entry.getValue());
            classInfo.set("class_type", CLASS_TYPE_DEFAULT);
            classInfo.set("userid", 0L);
            classInfo.set("createtime", new Date());
            newClasses.add(classInfo);
        }
        if (!newClasses.isEmpty()) {
            SaveServiceHelper.save(newClasses.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 默认标签的 id，按名称找；没有这个默认标签时为 null
     */
    public Long getDefaultClassId(String className) {
        // An empty name returns null without touching the database.
        if (StringUtils.isEmpty(className)) {
            return null;
        }
        // Presets are ensured first, so a lookup by a preset name such as CLASS_TELECOM finds its
        // row even on an empty table. The class_type filter keeps a custom tag with the same name
        // from being returned.
        initDefaultClass();
        DynamicObject classInfo = QueryServiceHelper.queryOne(CLASS_ENTITY, "id",
                new QFilter[]{new QFilter("name", "=", className),
                        new QFilter("class_type", "=", CLASS_TYPE_DEFAULT)});
        return classInfo == null ? null : classInfo.getLong("id");
    }

    /**
     * 默认标签，按 id 排列；元素为 class_id、class_name、class_isedit
     */
    public JSONArray getDefaultClassList(Long user) {
        initDefaultClass();
        // Sorting by id returns the presets in the same order as DEFAULT_CLASSES.
        DynamicObjectCollection rows = QueryServiceHelper.query(CLASS_ENTITY, "id,name,class_type",
                new QFilter[]{new QFilter("class_type", "=", CLASS_TYPE_DEFAULT)}, "id");
        return toClassArray(rows);
    }

    /**
     * 用户自建的标签，按创建先后排列
     */
    public JSONArray getCustomClassList(Long user) {
        // Only type "3" rows of this user are returned, ordered by createtime with id breaking
        // ties.
        DynamicObjectCollection rows = QueryServiceHelper.query(CLASS_ENTITY, "id,name,class_type",
                new QFilter[]{new QFilter("class_type", "=", CLASS_TYPE_CUSTOM), new QFilter("userid", "=", user)},
                "createtime,id");
        return toClassArray(rows);
    }

    /**
     * 常用标签：用户的发票上用得最多的标签（次数相同的按 id），最多 COMMON_CLASS_SIZE 个
     */
    public JSONArray getCommonClassList(Long user) {
        // Each distinct tag on each of the user's invoices adds one to that tag's count;
        // getClassIds has already removed repeats within a single invoice.
        Map<Long, Integer> useCount = new HashMap<>(16);
        for (DynamicObject invoice : loadUserInvoices(user, false)) {
            for (Long classId : getClassIds(invoice)) {
                useCount.merge(classId, 1, Integer::sum);
            }
        }
        if (useCount.isEmpty()) {
            return new JSONArray();
        }
        // The sort is by count descending, then by id ascending: counts {3:2, 1:2, 7:5} give the
        // order 7, 1, 3.
        List<Long> commonIds = useCount.entrySet().stream()
                .sorted((a, b) -> a.getValue().equals(b.getValue()) ? a.getKey().compareTo(b.getKey())
                        : b.getValue().compareTo(a.getValue()))
                .map(Map.Entry::getKey).collect(Collectors.toList());
        Map<Long, JSONObject> classMap = getClassInfoMap(commonIds);
        JSONArray result = new JSONArray();
        for (Long classId : commonIds) {
            JSONObject classInfo = classMap.get(classId);
            // 已删除的标签不再算常用
            if (classInfo != null) {
                result.add(classInfo);
            }
            // Only tags whose row still exists are counted toward the limit. The loop stops once
            // COMMON_CLASS_SIZE entries are collected, so at most five are returned.
            if (result.size() >= COMMON_CLASS_SIZE) {
                break;
            }
        }
        return result;
    }

    /**
     * 用户所有发票上用到的标签（按 id 排列），customParams 中 rim_user 大于 0 时按 rim_user 取发票，否则按操作用户
     */
    public JSONArray getUserAllInvoiceUesedClass(Map<String, Object> customParams) {
        // A rim_user greater than zero selects invoices by the wallet user field. Otherwise they
        // are selected by the collecting operator resolved through getOperateUser.
        Long rimUser = BigDecimalUtil.transDecimal(customParams.get("rim_user")).longValue();
        List<DynamicObject> invoices;
        if (rimUser > 0L) {
            invoices = loadUserInvoices(rimUser, true);
        } else {
            invoices = loadUserInvoices(getOperateUser(customParams), false);
        }
        Set<Long> classIds = new LinkedHashSet<>(16);
        for (DynamicObject invoice : invoices) {
            classIds.addAll(getClassIds(invoice));
        }
        // Ids are sorted ascending before lookup, so the output order does not depend on which
        // invoice used a tag first. Ids whose tag row is gone are left out.
        List<Long> sortedIds = new ArrayList<>(classIds);
        Collections.sort(sortedIds);
        Map<Long, JSONObject> classMap = getClassInfoMap(sortedIds);
        JSONArray result = new JSONArray();
        for (Long classId : sortedIds) {
            if (classMap.get(classId) != null) {
                result.add(classMap.get(classId));
            }
        }
        return result;
    }

    /**
     * 标签信息：class_id、class_name、class_isedit（默认标签为0，不可编辑）；标签不存在时为空对象
     */
    public JSONObject getClassInfoJson(Long id) {
        // Only preset ids trigger initDefaultClass, so a custom or unknown id skips the preset
        // check.
        if (DEFAULT_CLASSES.containsKey(id)) {
            initDefaultClass();
        }
        JSONObject classInfo = getClassInfoMap(Collections.singletonList(id)).get(id);
        return classInfo == null ? new JSONObject() : classInfo;
    }

    /**
     * 新建自定义标签；名称为空或与已有标签重名时不建
     */
    public void addInvoiceClass(String name, Long user) {
        // checkClassName trims the name and throws KDBizException when it is blank or matches a
        // preset or one of this user's tags, so nothing is saved in those cases.
        String className = checkClassName(name, null, user);
        DynamicObject classInfo = BusinessDataServiceHelper.newDynamicObject(CLASS_ENTITY);
        classInfo.set("name", className);
        classInfo.set("class_type", CLASS_TYPE_CUSTOM);
        classInfo.set("userid", user);
        // createtime drives the order in which getCustomClassList returns this user's tags.
        classInfo.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{classInfo});
        LOGGER.info("新增发票标签：{}，用户：{}", className, user);
    }

    /**
     * 修改用户自己的自定义标签的名称
     */
    public void updateInvoiceClass(String name, Long id, Long user) {
        // Passing the tag's own id lets the name check ignore the row being renamed, so saving an
        // unchanged name succeeds. loadCustomClass then rejects missing rows, presets and other
        // users' tags.
        String className = checkClassName(name, id, user);
        DynamicObject classInfo = loadCustomClass(id, user);
        classInfo.set("name", className);
        SaveServiceHelper.save(new DynamicObject[]{classInfo});
    }

    /**
     * 删除用户自己的自定义标签：带这个标签的发票去掉它，去掉后没有标签的发票换上“其他”
     */
    public void delInvoiceClass(long id, Long user) {
        // Ownership is checked before any invoice is loaded, so a rejected delete changes nothing.
        DynamicObject classInfo = loadCustomClass(id, user);
        DynamicObject[] invoices = BusinessDataServiceHelper.load(INVOICE_ENTITY, "id,mul_class",
                new QFilter[]{new QFilter("mul_class.fbasedataid_id", "=", id)});
        List<DynamicObject> changed = new ArrayList<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            DynamicObjectCollection mulClass = invoice.getDynamicObjectCollection("mul_class");
            // removeIf drops every link to the tag; invoices where nothing was removed are not
            // saved.
            boolean removed = mulClass.removeIf(v -> v.getLong("fbasedataid_id") == id);
            if (!removed) {
                continue;
            }
            // An invoice left with no tags gets CLASS_OTHER_ID: tags [5, 12] become [5] when 12 is
            // deleted, while [12] alone becomes [10].
            if (mulClass.isEmpty()) {
                mulClass.addNew().set("fbasedataid_id", CLASS_OTHER_ID);
            }
            changed.add(invoice);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        // The tag row is deleted only after the affected invoices have been saved, and it is
        // matched by the primary key of the loaded row.
        DeleteServiceHelper.delete(CLASS_ENTITY, new QFilter[]{new QFilter("id", "=", classInfo.getPkValue())});
        LOGGER.info("删除发票标签：{}，更换标签的发票数：{}", id, changed.size());
    }

    // ------------------------------------------------------------------ 发票上的标签

    /**
     * 发票的标签名称（以、分隔）放到 mainMap 的 invoiceClassName；withIds 时标签 id 也放到 invoiceClassId
     */
    public void dealClassName(Map<String, Object> mainMap, DynamicObject invoiceMulClassInfo, boolean withIds) {
        // Null inputs leave mainMap unchanged.
        if (mainMap == null || invoiceMulClassInfo == null) {
            return;
        }
        // Names are joined with "、" in the invoice's tag order, and ids whose tag row no longer
        // exists are skipped. The ids themselves are put as a List of Long.
        List<Long> classIds = getClassIds(invoiceMulClassInfo);
        mainMap.put("invoiceClassName", getClassNames(classIds));
        if (withIds) {
            mainMap.put("invoiceClassId", classIds);
        }
    }

    /**
     * 发票列表等处取发票的标签名称和标签 id
     */
    public void initInvoiceClass(Map<String, Object> mainMap, DynamicObject invoiceMulClassInfo) {
        dealClassName(mainMap, invoiceMulClassInfo, true);
    }

    /**
     * 按发票的 mainId（没有时按 serialNo）读出已入库发票的标签，写到发票的 invoiceClassId、invoiceClassName；
     * 未入库的发票没有标签
     */
    public void initInvoiceClass(JSONObject invoice) {
        if (invoice == null) {
            return;
        }
        // A mainId above zero takes priority over serialNo. With neither, or with no matching row,
        // the invoice gets an empty id array and an empty name.
        DynamicObject mainInvoice = loadInvoiceClass(invoice);
        if (mainInvoice == null) {
            invoice.put("invoiceClassId", new JSONArray());
            invoice.put("invoiceClassName", "");
            return;
        }
        Map<String, Object> mainMap = new HashMap<>(4);
        initInvoiceClass(mainMap, mainInvoice);
        invoice.put("invoiceClassId", mainMap.get("invoiceClassId"));
        invoice.put("invoiceClassName", mainMap.get("invoiceClassName"));
    }

    /**
     * 发票详情页显示发票的标签：invoice_class 为标签名称，没有标签时提示添加
     */
    public void setValueInvoiceClass(AbstractFormPlugin plugin, JSONObject invoice) {
        // A missing invoice or an empty name shows the localized add-tag prompt instead.
        String className = invoice == null ? null : invoice.getString("invoiceClassName");
        if (StringUtils.isEmpty(className)) {
            className = ResManager.loadKDString("添加标签", "InvoiceClassService_0", "imc-rim-common", new Object[0]);
        }
        Control control = plugin.getView().getControl("invoice_class");
        // The invoice_class key may be a Label or a bound field, so both display paths are
        // handled.
        if (control instanceof Label) {
            ((Label) control).setText(className);
        } else {
            plugin.getView().getModel().setValue("invoice_class", className);
        }
    }

    // ------------------------------------------------------------------ 标签选择页

    /**
     * 为当前发票选标签：选择页上勾选当前发票已有的标签
     */
    public void openSelect(AbstractFormPlugin plugin) {
        // Without a current invoice, or if that invoice no longer exists, the select page opens
        // with nothing pre-checked.
        Long mainId = getCurrentInvoiceId(plugin);
        List<Long> classIds = new ArrayList<>(4);
        if (mainId != null) {
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(INVOICE_ENTITY, "id,mul_class",
                    new QFilter[]{new QFilter("id", "=", mainId)});
            if (invoice != null) {
                classIds = getClassIds(invoice);
            }
        }
        showSelectForm(plugin, classIds);
    }

    /**
     * 为多张发票选标签：选择页上不预先勾选
     */
    public void openSelectAll(AbstractFormPlugin plugin) {
        showSelectForm(plugin, new ArrayList<>(0));
    }

    /**
     * 选择页返回后，发票 mainId 的标签换成所选标签，并刷新页面缓存中的发票和页面上的标签
     */
    public void selectCloseCallBack(AbstractFormPlugin plugin, ClosedCallBackEvent closedCallBackEvent, Long mainId) {
        Object returnData = closedCallBackEvent.getReturnData();
        // Closing without a return value, or with an empty classId list, returns early, so this
        // path never clears all tags of an invoice.
        if (returnData == null || mainId == null) {
            return;
        }
        JSONObject classObj = JSONObject.parseObject(String.valueOf(returnData));
        JSONArray classArr = classObj.getJSONArray("classId");
        if (classArr == null || classArr.isEmpty()) {
            return;
        }
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(INVOICE_ENTITY, "id,mul_class",
                new QFilter[]{new QFilter("id", "=", mainId)});
        if (invoice == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("发票不存在或已删除。", "InvoiceClassService_1",
                    "imc-rim-common", new Object[0]));
            return;
        }
        DynamicObjectCollection mulClass = invoice.getDynamicObjectCollection("mul_class");
        // The old links are cleared and replaced. The LinkedHashSet drops repeated ids while
        // keeping the order of the returned selection.
        mulClass.clear();
        for (Long classId : new LinkedHashSet<>(classArr.toJavaList(Long.class))) {
            mulClass.addNew().set("fbasedataid_id", classId);
        }
        SaveServiceHelper.save(new DynamicObject[]{invoice});

        // The detail cache is rebuilt from the database through initInvoiceClass, so the page
        // shows what was actually saved. invoiceArray is refreshed only when that cache exists,
        // and its entries with the same mainId receive the same ids and names.
        String cacheInvoice = plugin.getView().getPageCache().get("invoice");
        if (StringUtils.isNotEmpty(cacheInvoice)) {
            JSONObject cacheJson = JSON.parseObject(cacheInvoice);
            initInvoiceClass(cacheJson);
            plugin.getView().getPageCache().put("invoice", cacheJson.toJSONString());
            setValueInvoiceClass(plugin, cacheJson);
            String cacheArray = plugin.getView().getPageCache().get("invoiceArray");
            if (StringUtils.isNotEmpty(cacheArray)) {
                JSONArray invoiceArray = JSON.parseArray(cacheArray);
                for (int i = 0; i < invoiceArray.size(); i++) {
                    JSONObject arrayInvoice = invoiceArray.getJSONObject(i);
                    if (mainId.equals(arrayInvoice.getLong("mainId"))) {
                        arrayInvoice.put("invoiceClassId", cacheJson.get("invoiceClassId"));
                        arrayInvoice.put("invoiceClassName", cacheJson.get("invoiceClassName"));
                    }
                }
                plugin.getView().getPageCache().put("invoiceArray", invoiceArray.toJSONString());
            }
        }
        plugin.getView().showSuccessNotification(ResManager.loadKDString("标签已更新。", "InvoiceClassService_2",
                "imc-rim-common", new Object[0]));
    }

    /**
     * 标签改了之后，让打开本页的列表页起动进度条，由列表页的 onProgress 刷新列表中发票的标签
     */
    public void callBackProBar(AbstractFormPlugin plugin) {
        // Without a parent page there is no list to refresh.
        IFormView parentView = plugin.getView().getParentView();
        if (parentView == null) {
            return;
        }
        Control control = parentView.getControl(PROGRESS_BAR);
        // Nothing happens when the parent has no ProgressBar under PROGRESS_BAR. Otherwise the bar
        // is started and the resulting action is sent to the parent view.
        if (control instanceof ProgressBar) {
            ((ProgressBar) control).start();
            plugin.getView().sendFormAction(parentView);
        }
    }

    /**
     * 列表页刷新各行发票的标签：按 idField 的发票 id 读出标签，classField 写标签 id（逗号分隔），showField 写标签名称；
     * 刷新后停止进度条
     */
    public void refreshListRow(AbstractFormPlugin plugin, String classField, String showField, String idField) {
        IDataModel model = plugin.getView().getModel();
        // The entry is found by which entry type declares idField. When none does, no rows are
        // updated, but the progress bar is still stopped below.
        String entryKey = findEntryKey(model, idField);
        if (entryKey != null) {
            int rowCount = model.getEntryRowCount(entryKey);
            Map<Long, List<Integer>> rowsOfInvoice = new HashMap<>(rowCount);
            for (int row = 0; row < rowCount; row++) {
                // Rows are grouped by invoice id and rows with a non-positive id are skipped. One
                // load then serves every row, and an invoice shown on two rows updates both.
                Long invoiceId = BigDecimalUtil.transDecimal(model.getValue(idField, row)).longValue();
                if (invoiceId > 0L) {
                    rowsOfInvoice.computeIfAbsent(invoiceId, k -> new ArrayList<>(1)).add(row);
                }
            }
            if (!rowsOfInvoice.isEmpty()) {
                DynamicObject[] invoices = BusinessDataServiceHelper.load(INVOICE_ENTITY, "id,mul_class",
                        new QFilter[]{new QFilter("id", "in", new ArrayList<>(rowsOfInvoice.keySet()))});
                for (DynamicObject invoice : invoices) {
                    List<Long> classIds = getClassIds(invoice);
                    // Ids are written comma-separated, so tags 3 and 12 become "3,12", while names
                    // come from getClassNames joined with "、".
                    String ids = classIds.stream().map(String::valueOf).collect(Collectors.joining(","));
                    String names = getClassNames(classIds);
                    for (Integer row : rowsOfInvoice.getOrDefault(invoice.getLong("id"), Collections.emptyList())) {
                        model.setValue(classField, ids, row);
                        model.setValue(showField, names, row);
                    }
                }
            }
        }
        Control control = plugin.getView().getControl(PROGRESS_BAR);
        if (control instanceof ProgressBar) {
            ((ProgressBar) control).stop();
        }
    }

    /**
     * 打开新建/修改标签的页面，返回 className（修改时还有 classId）
     */
    public void openEditView(String name, Long id, String actionId, String user, AbstractFormPlugin plugin) {
        // The edit page opens floating with no title. className, classId and rim_user travel as
        // custom params, and the close callback carries actionId back to the plugin.
        MobileFormShowParameter mfsp = new MobileFormShowParameter();
        mfsp.setShowTitle(false);
        mfsp.setFormId(EDIT_FORM_ID);
        mfsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        mfsp.getOpenStyle().setShowType(ShowType.Floating);
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("className", name);
        customParams.put("classId", id);
        customParams.put("rim_user", user);
        FpzsAnonymousUserService.addEventCode(customParams, plugin.getView().getPageId());
        mfsp.setCustomParams(customParams);
        plugin.getView().showForm(mfsp);
    }

    /**
     * 标签选择页上一组标签（type：1常用、2默认、3自定义）：依次给这组的勾选框标上标签名称并显示，多余的勾选框隐藏；
     * 单据体 entity 记下每个勾选框对应的标签（classid、classtype、check_key）；勾选框换了标签时取消勾选
     */
    public void initCheck(AbstractFormPlugin plugin, JSONArray classList, List<String> checkList, String type) {
        IDataModel model = plugin.getView().getModel();
        // This group's rows are collected with their checkbox key and tag id before being deleted,
        // so the old tag at each checkbox can be compared with the new one.
        DynamicObjectCollection rows = model.getEntryEntity("entity");
        List<Integer> oldRows = new ArrayList<>(8);
        Map<String, Long> oldClassIds = new HashMap<>(8);
        for (int i = 0; i < rows.size(); i++) {
            if (StringUtils.equals(rows.get(i).getString("classtype"), type)) {
                oldRows.add(i);
                oldClassIds.put(rows.get(i).getString("check_key"), rows.get(i).getLong("classid"));
            }
        }
        if (!oldRows.isEmpty()) {
            model.deleteEntryRows("entity", oldRows.stream().mapToInt(Integer::intValue).toArray());
        }
        for (int i = 0; i < checkList.size(); i++) {
            String checkKey = checkList.get(i);
            String vtKey = checkKey.replaceFirst("check_", "vt_");
            // Checkboxes beyond the tag list are unchecked and hidden together with their vt_
            // counterpart; for example, five checkboxes with three tags hide check_custom_4 and
            // check_custom_5.
            if (classList == null || i >= classList.size()) {
                model.setValue(checkKey, false);
                plugin.getView().setVisible(Boolean.FALSE, checkKey, vtKey);
                continue;
            }
            JSONObject classInfo = classList.getJSONObject(i);
            // A checkbox keeps its checked state only when it shows the same tag id as before; a
            // different tag in that position starts unchecked.
            if (!classInfo.getLong("class_id").equals(oldClassIds.get(checkKey))) {
                model.setValue(checkKey, false);
            }
            Map<String, Object> caption = new HashMap<>(2);
            caption.put("caption", new LocaleString(classInfo.getString("class_name")));
            plugin.getView().updateControlMetadata(checkKey, caption);
            plugin.getView().setVisible(Boolean.TRUE, checkKey);
            // A fresh entry row records the tag id, the group type and the checkbox key, so each
            // visible checkbox can be mapped back to its tag.
            int row = model.createNewEntryRow("entity");
            model.setValue("classid", classInfo.getLong("class_id"), row);
            model.setValue("classtype", type, row);
            model.setValue("check_key", checkKey, row);
        }
    }

    /**
     * 一组标签（custom/common/default）的勾选框字段：check_组名_序号
     */
    public List<String> getCheckList(AbstractFormPlugin plugin, String flexKey) {
        // Only FieldEdit controls count, so other controls whose keys share the check_ prefix are
        // ignored.
        return getFieldKeyList(plugin, flexKey, "check_", v -> v instanceof FieldEdit);
    }

    /**
     * 一组标签的控件标识：前缀 + 组名 + "_" + 序号，按序号排列，只取页面上有且满足条件的
     */
    public List<String> getFieldKeyList(AbstractFormPlugin plugin, String flexKey, String prefix,
            Predicate<Control> predicate) {
        List<String> keys = new ArrayList<>(MAX_CONTROL_INDEX);
        // Indexes 1 to MAX_CONTROL_INDEX are probed in order and gaps are skipped, so a missing
        // check_custom_2 does not stop check_custom_3 from being included.
        for (int i = 1; i <= MAX_CONTROL_INDEX; i++) {
            String key = prefix + flexKey + "_" + i;
            Control control = plugin.getView().getControl(key);
            if (control != null && predicate.test(control)) {
                keys.add(key);
            }
        }
        return keys;
    }

    // ------------------------------------------------------------------ 内部

    private void showSelectForm(AbstractFormPlugin plugin, List<Long> classIds) {
        // The caller's own custom params supply rim_user and the operator for the select page.
        Map<String, Object> viewParams = plugin.getView().getFormShowParameter().getCustomParams();
        MobileFormShowParameter mfsp = new MobileFormShowParameter();
        mfsp.setShowTitle(false);
        mfsp.setFormId(SELECT_FORM_ID);
        mfsp.setCloseCallBack(new CloseCallBack(plugin, SELECT_CLASS_ACTION));
        mfsp.getOpenStyle().setShowType(ShowType.Floating);
        Map<String, Object> customParams = new HashMap<>(8);
        // Pre-checked ids travel as a JSON array string.
        customParams.put("classId", JSONArray.toJSONString(classIds));
        Long rimUser = BigDecimalUtil.transDecimal(viewParams.get("rim_user")).longValue();
        if (rimUser > 0L) {
            customParams.put("rim_user", rimUser);
        }
        customParams.put(InvoiceSaveConstant.OPERATE_USER_ID, getOperateUser(viewParams));
        // classUser is rim_user when it is positive, and the operator otherwise.
        customParams.put("classUser", rimUser > 0L ? rimUser : getOperateUser(viewParams));
        FpzsAnonymousUserService.addEventCode(customParams, plugin.getView().getPageId());
        mfsp.setCustomParams(customParams);
        plugin.getView().showForm(mfsp);
    }

    /**
     * 当前发票：详情页缓存的发票的 mainId，否则为列表 entryentity 选中的第一行的 id
     */
    private Long getCurrentInvoiceId(AbstractFormPlugin plugin) {
        // A cached detail invoice takes priority over a list selection. On a list only the first
        // selected row is used, and a non-positive id yields null.
        String cacheInvoice = plugin.getView().getPageCache().get("invoice");
        if (StringUtils.isNotEmpty(cacheInvoice)) {
            return JSON.parseObject(cacheInvoice).getLong("mainId");
        }
        Control control = plugin.getView().getControl("entryentity");
        if (control instanceof CardEntry) {
            int[] selectRows = ((CardEntry) control).getSelectRows();
            if (selectRows.length > 0) {
                long id = BigDecimalUtil.transDecimal(plugin.getView().getModel().getValue("id", selectRows[0]))
                        .longValue();
                return id > 0L ? id : null;
            }
        }
        return null;
    }

    private Long getOperateUser(Map<String, Object> customParams) {
        // An operator id that resolves to zero or below falls back to the current request user.
        Long operUser = BigDecimalUtil.transDecimal(customParams.get(InvoiceSaveConstant.OPERATE_USER_ID)).longValue();
        if (operUser <= 0L) {
            operUser = Long.valueOf(RequestContext.get().getUserId());
        }
        return operUser;
    }

    /**
     * 用户的未删除发票（rimUser 为 true 时 user 是票夹用户 rim_user，否则是采集人）
     */
    private List<DynamicObject> loadUserInvoices(Long user, boolean rimUser) {
        // rimUser chooses between the rim_user and collect_user fields of collect_user_entry. Only
        // invoices whose delete field is "1" are loaded, and only with id and mul_class.
        QFilter userFilter = rimUser ? new QFilter("collect_user_entry.rim_user", "=", user)
                : new QFilter("collect_user_entry.collect_user", "=", user);
        DynamicObject[] invoices = BusinessDataServiceHelper.load(INVOICE_ENTITY, "id,mul_class",
                new QFilter[]{new QFilter("delete", "=", "1"), userFilter});
        List<DynamicObject> result = new ArrayList<>(invoices.length);
        Collections.addAll(result, invoices);
        return result;
    }

    private DynamicObject loadInvoiceClass(JSONObject invoice) {
        Long mainId = invoice.getLong("mainId");
        // A missing or non-positive mainId falls through to the serialNo lookup.
        if (mainId != null && mainId > 0L) {
            return BusinessDataServiceHelper.loadSingle(INVOICE_ENTITY, "id,mul_class",
                    new QFilter[]{new QFilter("id", "=", mainId)});
        }
        String serialNo = invoice.getString("serialNo");
        if (StringUtils.isEmpty(serialNo)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(INVOICE_ENTITY, "id,mul_class",
                new QFilter[]{new QFilter("serial_no", "=", serialNo)});
    }

    private List<Long> getClassIds(DynamicObject invoice) {
        List<Long> classIds = new ArrayList<>(4);
        for (DynamicObject mulClass : invoice.getDynamicObjectCollection("mul_class")) {
            // Zero ids and repeats are dropped while first-seen order is kept, so [4, 0, 4, 2]
            // yields [4, 2].
            long classId = mulClass.getLong("fbasedataid_id");
            if (classId > 0L && !classIds.contains(classId)) {
                classIds.add(classId);
            }
        }
        return classIds;
    }

    private String getClassNames(List<Long> classIds) {
        // An empty list returns an empty string without querying.
        if (classIds.isEmpty()) {
            return "";
        }
        Map<Long, JSONObject> classMap = getClassInfoMap(classIds);
        return classIds.stream().map(classMap::get).filter(v -> v != null).map(v -> v.getString("class_name"))
                .collect(Collectors.joining("、"));
    }

    private Map<Long, JSONObject> getClassInfoMap(List<Long> classIds) {
        // All ids are resolved in one query. Ids with no row simply have no entry, which the
        // callers rely on to skip deleted tags.
        Map<Long, JSONObject> classMap = new HashMap<>(classIds.size());
        if (classIds.isEmpty()) {
            return classMap;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(CLASS_ENTITY, "id,name,class_type",
                new QFilter[]{new QFilter("id", "in", classIds)});
        for (DynamicObject row : rows) {
            classMap.put(row.getLong("id"), toClassJson(row));
        }
        return classMap;
    }

    private JSONArray toClassArray(DynamicObjectCollection rows) {
        JSONArray result = new JSONArray(rows.size());
        for (DynamicObject row : rows) {
            result.add(toClassJson(row));
        }
        return result;
    }

    private JSONObject toClassJson(DynamicObject row) {
        JSONObject classInfo = new JSONObject(4);
        classInfo.put("class_id", row.getLong("id"));
        classInfo.put("class_name", row.getString("name"));
        // class_isedit is "0" only for preset-type rows and "1" for any other type.
        classInfo.put("class_isedit", CLASS_TYPE_DEFAULT.equals(row.getString("class_type")) ? "0" : "1");
        return classInfo;
    }

    private DynamicObject loadCustomClass(Long id, Long user) {
        // The lookup is by id alone; type and owner are checked afterwards, so a missing tag and a
        // forbidden one get different messages.
        DynamicObject classInfo = BusinessDataServiceHelper.loadSingle(CLASS_ENTITY, "id,name,class_type,userid",
                new QFilter[]{new QFilter("id", "=", id)});
        if (classInfo == null) {
            throw new KDBizException(ResManager.loadKDString("标签不存在或已删除。", "InvoiceClassService_3",
                    "imc-rim-common", new Object[0]));
        }
        // Presets and tags of other users are both refused with the same message.
        if (!CLASS_TYPE_CUSTOM.equals(classInfo.getString("class_type")) || classInfo.getLong("userid") != user) {
            throw new KDBizException(ResManager.loadKDString("默认标签和他人的标签不可修改或删除。", "InvoiceClassService_4",
                    "imc-rim-common", new Object[0]));
        }
        return classInfo;
    }

    /**
     * 标签名称去掉首尾空白后不可为空，也不可与默认标签或用户的其他自定义标签重名
     */
    private String checkClassName(String name, Long selfId, Long user) {
        // A null name is treated as empty, so both raise the empty-name error.
        String className = name == null ? "" : name.trim();
        if (className.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("标签名称不能为空。", "InvoiceClassService_5",
                    "imc-rim-common", new Object[0]));
        }
        initDefaultClass();
        // Clashes are searched among all presets and among this user's custom tags only, so two
        // users may each own a tag with the same name.
        QFilter ownerFilter = new QFilter("class_type", "=", CLASS_TYPE_DEFAULT)
                .or(new QFilter("class_type", "=", CLASS_TYPE_CUSTOM).and(new QFilter("userid", "=", user)));
        DynamicObjectCollection sameNames = QueryServiceHelper.query(CLASS_ENTITY, "id",
                new QFilter[]{new QFilter("name", "=", className), ownerFilter});
        for (DynamicObject sameName : sameNames) {
            // On rename, selfId excludes the tag's own row; on create, selfId is null and every
            // match is a clash.
            if (selfId == null || sameName.getLong("id") != selfId) {
                throw new KDBizException(String.format(ResManager.loadKDString("标签“%s”已存在。", "InvoiceClassService_6",
                        "imc-rim-common", new Object[0]), className));
            }
        }
        return className;
    }

    /**
     * 含有字段 fieldKey 的单据体
     */
    private String findEntryKey(IDataModel model, String fieldKey) {
        // The first entry property whose item type declares fieldKey wins; null means the model
        // has no such entry.
        for (IDataEntityProperty property : model.getDataEntity(true).getDataEntityType().getProperties()) {
            if (property instanceof EntryProp
                    && ((EntryProp) property).getItemType().getProperties().containsKey(fieldKey)) {
                return property.getName();
            }
        }
        return null;
    }
}
