/*
 * Lets a mobile user pick a single invoice label from three groups (common, default and custom)
 * and manage their own custom labels. When the form opens, each group's checkboxes are built by
 * InvoiceClassService for the resolved user, and any class ids passed in by the caller are
 * pre-checked. Checking one box clears all the others, so at most one label stays selected. Add
 * and edit go through a child form whose result lands in closedCallBack, and delete goes through a
 * confirm dialog whose target id is kept in the page cache until confirmCallBack runs. OK returns
 * the checked ids and the user to the parent form.
 */
package kd.imc.rim.formplugin.mobile.collect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.utils.BigDecimalUtil;

/**
 * @description: 发票标签选择
 */
public class InvoiceClassSelectMBFormPlugin extends AbstractMobFormPlugin {
    /**
     * Shared by every instance; it only records timing and delete failures.
     */
    private static Log logger = LogFactory.getLog(InvoiceClassSelectMBFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // 声明需要注册按钮点击事件的按钮标识，多个标识间用逗号分隔
        this.addClickListeners(new String[] { "lbl_edit", "lbl_del", "lbl_done", "vt_add", "flex_add", "item_cancel",
                "item_ok" });
        // 标签上的vt_控件由服务查找后注册
        this.addClickListeners(getVtDelList().toArray(new String[0]));
        // Item click events from tool_items are registered here, but no item-click handler is
        // defined in this class.
        this.addItemClickListeners(new String[] { "tool_items" });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // The user is resolved once here, so all three groups are loaded for the same user.
        Long currentUser = getCurrentUser();
        // 默认
        InvoiceClassService.getInstance().initCheck(this,
                InvoiceClassService.getInstance().getDefaultClassList(currentUser), getDefaultCheckList(), "2");
        // 自定义
        InvoiceClassService.getInstance().initCheck(this,
                InvoiceClassService.getInstance().getCustomClassList(currentUser), getCustomCheckList(), "3");
        // 常用
        InvoiceClassService.getInstance().initCheck(this,
                InvoiceClassService.getInstance().getCommonClassList(currentUser), getCommonCheckList(), "1");

        // Pre-checking needs the entity rows that the three initCheck calls above have just built,
        // so it must run after them.
        initCheckId();
        this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap2" });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the label checkboxes react here; any other field change is ignored.
        if (getAllCheckList().contains(key)) {
            boolean bool = (Boolean) e.getChangeSet()[0].getNewValue();// 获取控件值
            if (bool) {
                long startTime = System.currentTimeMillis();
                // Despite its name, getCheckedKeys returns every row's check key, so removing the
                // current key leaves all the other labels to clear.
                List<String> checkedKeys = getCheckedKeys();
                checkedKeys.remove(key);
                // Wrapping the resets in beginInit/endInit keeps the false writes from firing
                // propertyChanged again; because of that, each control has to be refreshed by hand
                // with updateView afterwards.
                getModel().beginInit();
                for (String checkedKey : checkedKeys) {
                    getModel().setValue(checkedKey, false);
                }
                getModel().endInit();
                for (String checkedKey : checkedKeys) {
                    getView().updateView(checkedKey);
                }
                logger.info("{}耗时：{}", key, System.currentTimeMillis() - startTime);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // 获取点击的控件
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals(key, "vt_add") || StringUtils.equals(key, "flex_add")) {
            JSONArray customClassList = InvoiceClassService.getInstance().getCustomClassList(getCurrentUser());
            // Ten custom labels is the cap: with ten already present the add form is not opened.
            if (customClassList.size() >= 10) {
                getView().showTipNotification(
                        ResManager.loadKDString("最多添加10个自定义标签。", "InvoiceClassSelectMBFormPlugin_19",
                                "imc-rim-formplugin", new Object[0]));
                return;
            }
            // The add form opens with an empty name and id 0; its result comes back in
            // closedCallBack under the action id class_add.
            InvoiceClassService.getInstance().openEditView("", 0L, "class_add", getCurrentUser() + "", this);
        } else if (StringUtils.equals(key, "lbl_edit")) {
            List<Long> checkedClassIds = getCheckedClassIds();
            if (checkedClassIds.isEmpty()) {
                getView()
                        .showTipNotification(ResManager.loadKDString("请选择标签。", "InvoiceClassSelectMBFormPlugin_20",
                                "imc-rim-formplugin", new Object[0]));
                return;
            }
            // Only the first checked label is edited. Since propertyChanged keeps at most one box
            // checked, this is normally the only one.
            Long singleClassId = checkedClassIds.get(0);
            JSONObject classInfoJson = InvoiceClassService.getInstance().getClassInfoJson(singleClassId);
            String isEdit = classInfoJson.getString("class_isedit");
            // A class_isedit value of "0" marks a built-in label, which cannot be edited.
            if (StringUtils.equals(isEdit, "0")) {
                getView()
                        .showTipNotification(ResManager.loadKDString("默认标签不可编辑。", "InvoiceClassSelectMBFormPlugin_21",
                                "imc-rim-formplugin", new Object[0]));
                return;
            }
            Long id = classInfoJson.getLong("class_id");
            String name = classInfoJson.getString("class_name");
            InvoiceClassService.getInstance().openEditView(name, id, "class_edit", getCurrentUser() + "", this);
        } else if (StringUtils.equals(key, "lbl_del")) {
            // 点击删除按钮，标签控件值变为true
            getModel().setValue("check_del", true);
        } else if (StringUtils.equals(key, "lbl_done")) {
            getModel().setValue("check_del", false);
        } else if (StringUtils.contains(key, "vt_custom_")) {
            // The delete icon and its checkbox share a suffix; for example vt_custom_3 maps to
            // check_custom_3. The lookup uses the row's key and does not care whether that box is
            // checked.
            String checkKey = key.replace("vt_custom_", "check_custom_");
            List<Long> checkedClassIds = getCheckedClassIds(Lists.newArrayList(checkKey));
            if (checkedClassIds.isEmpty()) {
                logger.info("有问题，联系管理员。checkedClassIds:{}", checkedClassIds);
                return;
            }
            Long singleClassId = checkedClassIds.get(0);
            JSONObject classInfoJson = InvoiceClassService.getInstance().getClassInfoJson(singleClassId);
            String className = classInfoJson.getString("class_name");
            // These are custom captions for the two confirm buttons, keyed by the integers the
            // platform dialog expects.
            Map<Integer, String> btnName = Maps.newHashMapWithExpectedSize(2);
            btnName.put(6,
                    ResManager.loadKDString("删除", "InvoiceClassSelectMBFormPlugin_22", "imc-rim-formplugin",
                            new Object[0]));
            btnName.put(2,
                    ResManager.loadKDString("取消", "InvoiceClassSelectMBFormPlugin_23", "imc-rim-formplugin",
                            new Object[0]));
            // The confirm message names the fallback label, which is the class behind
            // CLASS_OTHER_ID.
            JSONObject otherClassInfo = InvoiceClassService.getInstance().getClassInfoJson(InvoiceClassService.CLASS_OTHER_ID);
            this.getView()
                    .showConfirm(
                            String.format(ResManager.loadKDString("删除“%1$s”标签，发票标签将更换为“%2$s”",
                                    "InvoiceClassSelectMBFormPlugin_17", "imc-rim-formplugin", new Object[0]),
                                    className, otherClassInfo.get("class_name")),
                            "", MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                            new ConfirmCallBackListener("del_custom", this), btnName);
            // The dialog does not block, so writing the id after showConfirm still happens before
            // the user can answer. confirmCallBack reads this id back.
            getPageCache().put("need_delete_id_cache_key", singleClassId + "");
        } else if (StringUtils.equals("item_ok", key)) {
            JSONObject returnData = new JSONObject();
            List<Long> classIds = getCheckedClassIds();
            if (classIds.isEmpty()) {
                getView()
                        .showTipNotification(ResManager.loadKDString("请选择标签。", "InvoiceClassSelectMBFormPlugin_20",
                                "imc-rim-formplugin", new Object[0]));
                return;
            }
            // classId is sent as a JSON array string, for example "[101]", nested inside the outer
            // JSON payload.
            returnData.put("classId", JSONArray.toJSONString(classIds));
            returnData.put("classUser", getCurrentUser());
            this.getView().returnDataToParent(returnData.toJSONString());
            this.getView().close();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        if (StringUtils.equals(callBackId, "del_custom")) {
            if (StringUtils.equals(evt.getResultValue(), "Yes")) {
                try {
                    // An empty or missing cache entry means there is nothing to delete, and the
                    // dialog closes without any change.
                    String singleClassId = getPageCache().get("need_delete_id_cache_key");
                    if (StringUtils.isNotBlank(singleClassId)) {
                        Long currentUser = getCurrentUser();
                        long delId = Long.parseLong(singleClassId);
                        InvoiceClassService.getInstance().delInvoiceClass(delId, currentUser);
                        // The checked ids are captured before the custom and common groups are
                        // rebuilt, so the selection can be restored afterwards. The default group
                        // is not rebuilt, so its boxes keep their state.
                        List<Long> checkedClassIds = getCheckedClassIds();
                        InvoiceClassService.getInstance().initCheck(this,
                                InvoiceClassService.getInstance().getCustomClassList(currentUser), getCustomCheckList(),
                                "3");
                        // 常用
                        InvoiceClassService.getInstance().initCheck(this,
                                InvoiceClassService.getInstance().getCommonClassList(currentUser), getCommonCheckList(),
                                "1");
                        List<String> checkKeys = getCheckKey(
                                checkedClassIds.stream().map(v -> v + "").collect(Collectors.toList()));
                        // 删除了被选中的标签
                        if (checkKeys.isEmpty()) {
                            // If the deleted label was the selected one, no row matches any more,
                            // and the selection falls back to the row for CLASS_OTHER_ID. This
                            // matches the replacement label promised in the confirm message.
                            checkKeys = getCheckKey(Lists.newArrayList(Long.toString(InvoiceClassService.CLASS_OTHER_ID)));
                        }

                        for (String checkKey : checkKeys) {
                            getModel().setValue(checkKey, true);
                        }
                    }
                } catch (Exception e) {
                    logger.error("删除报错：", e);
                    // Any failure, including a non-numeric cached id, is logged and rethrown as a
                    // KDException that carries the original message.
                    throw new KDException(String.format(ResManager.loadKDString("删除报错。%1$s",
                            "InvoiceClassSelectMBFormPlugin_24", "imc-rim-formplugin", new Object[0]), e.getMessage()));
                }
            }
            // The cached id is cleared whatever the user answered, so a later confirm cannot act
            // on a stale id.
            getPageCache().remove("need_delete_id_cache_key");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String action = evt.getActionId();
        if (StringUtils.equals(action, "class_add") || StringUtils.equals(action, "class_edit")) {

            String str = (String) evt.getReturnData();
            // Empty return data means the child form closed without saving, so nothing is written.
            if (StringUtils.isEmpty(str)) {
                return;
            }
            JSONObject returnData = JSONObject.parseObject(str);
            String name = returnData.getString("className");
            Long currentUser = getCurrentUser();
            // classId is read for both actions but is used only by the edit branch; an add creates
            // a new id inside the service.
            Long id = returnData.getLong("classId");
            if (StringUtils.equals(action, "class_add")) {
                InvoiceClassService.getInstance().addInvoiceClass(name, currentUser);
            } else if (StringUtils.equals(action, "class_edit")) {
                InvoiceClassService.getInstance().updateInvoiceClass(name, id, currentUser);
            }
            // 刷新常用类型
            InvoiceClassService.getInstance().initCheck(this,
                    InvoiceClassService.getInstance().getCommonClassList(currentUser), getCommonCheckList(), "1");
            // 刷新自定义
            InvoiceClassService.getInstance().initCheck(this,
                    InvoiceClassService.getInstance().getCustomClassList(currentUser), getCustomCheckList(), "3");

        }
    }

    private void initCheckId() {
        // The caller passes classId as a JSON array of id strings, such as ["101","205"]. When it
        // is absent the parse yields null and nothing is pre-checked.
        String classId = (String) this.getView().getFormShowParameter().getCustomParam("classId");
        List<String> classIds = JSONObject.parseArray(classId, String.class);
        if (classIds == null) {
            return;
        }
        List<String> checkKeys = getModel().getEntryEntity("entity").stream().filter(
                v -> classIds.contains(Long.toString(v.getLong("classid")))
                        && (StringUtils.equals(v.getString("classtype"), "2")
                                || StringUtils.equals(v.getString("classtype"), "3")))
                .map(v -> v.getString("check_key")).collect(Collectors.toList());
        for (String checkKey : checkKeys) {
            getModel().setValue(checkKey, true);
        }
    }

    /**
     * This returns the class id of every row whose checkbox field currently holds true, in entity
     * row order.
     */
    private List<Long> getCheckedClassIds() {
        return getModel().getEntryEntity("entity").stream()
                .filter(v -> (Boolean) getModel().getValue(v.getString("check_key")))
                .map(v -> v.getLong("classid")).collect(Collectors.toList());
    }

    private List<Long> getCheckedClassIds(List<String> checkKeyLists) {
        return getModel().getEntryEntity("entity").stream()
                .filter(v -> checkKeyLists.contains(v.getString("check_key"))).map(v -> v.getLong("classid"))
                .collect(Collectors.toList());
    }

    private List<String> getCheckedKeys() {
        return getModel().getEntryEntity("entity").stream().map(v -> v.getString("check_key"))
                .collect(Collectors.toList());
    }

    /**
     * Ids are compared as decimal strings, so a row whose classid is 101 matches the entry "101".
     */
    private List<String> getCheckKey(List<String> classIds) {
        return getModel().getEntryEntity("entity").stream()
                .filter(v -> classIds.contains(Long.toString(v.getLong("classid")))).map(v -> v.getString("check_key"))
                .collect(Collectors.toList());
    }

    /**
     * The user is chosen in priority order: the rim_user parameter, then the operate-user
     * parameter, then the logged-in user. For example, rim_user 0 and an operate user of 1001 give
     * 1001. Only values above zero are accepted from the two parameters.
     */
    private Long getCurrentUser() {
        Long rim_user = BigDecimalUtil.transDecimal(this.getView().getFormShowParameter().getCustomParam("rim_user"))
                .longValue();
        Long opoer_user = BigDecimalUtil
                .transDecimal(this.getView().getFormShowParameter().getCustomParam(InvoiceSaveConstant.OPERATE_USER_ID))
                .longValue();
        if (rim_user > 0L) {
            return rim_user;
        }

        if (opoer_user > 0L) {
            return opoer_user;
        }
        return Long.valueOf(RequestContext.get().getUserId());
    }

    private List<String> getAllCheckList() {
        return getModel().getEntryEntity("entity").stream().map(v -> v.getString("check_key"))
                .collect(Collectors.toList());
    }

    private List<String> getCustomCheckList() {
        return InvoiceClassService.getInstance().getCheckList(this, "custom");
    }

    private List<String> getCommonCheckList() {
        return InvoiceClassService.getInstance().getCheckList(this, "common");
    }

    private List<String> getDefaultCheckList() {
        return InvoiceClassService.getInstance().getCheckList(this, "default");
    }

    /**
     * This gathers the keys of all Vector controls whose keys start with vt_ across the three
     * label panels. It is protected so that a subclass can change which icons are registered.
     */
    protected List<String> getVtDelList() {
        List<String> vtDelList = Lists.newArrayList();
        List<String> flexKeyList = Lists.newArrayList("common", "default", "custom");
        for (String flexKey : flexKeyList) {
            vtDelList.addAll(InvoiceClassService.getInstance().getFieldKeyList(this, flexKey,
                    "vt_", v -> v instanceof Vector && v.getKey() != null));
        }
        return vtDelList;
    }
}
