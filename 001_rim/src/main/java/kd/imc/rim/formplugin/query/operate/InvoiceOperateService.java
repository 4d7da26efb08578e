/*
 * Builds the toolbar for invoice query lists and holds the operation keys, localized labels and
 * permission checks for its buttons. addToolItems takes the default keys for a query type from
 * getToolItems and reorders or hides them using saved rim_query_config rows. It then turns the
 * keys into BarItemAp controls, merging related keys into one button with dropdown entries, and
 * adds one control per group to the toolbar. getItemName and checkPermission map the same string
 * keys to labels and to permission items checked for the current user and organization. Instances
 * carry the form plugin, menu branch and organization, and have empty hook methods for operations,
 * callbacks and uploads.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票池工具栏按钮及操作处理
 *
 */
public class InvoiceOperateService {
    /**
     * Used only to log how many milliseconds addToolItems takes.
     */
    private static Log logger = LogFactory.getLog(InvoiceOperateService.class);
    /**
     * Operation keys: each string serves as a toolbar item key and as a case label in getItemName
     * and checkPermission. Renaming one therefore changes the button key, its label lookup and its
     * permission lookup together.
     */
    public static final String OPERATE_TYPE_EXPENSE = "add_expense";
    public static final String OPERATE_TYPE_VOUCH = "add_vouch";
    public static final String OPERATE_TYPE_EXPORT = "export";
    /**
     * Header-only export. It becomes either a dropdown entry under the export button or the export
     * button's own key, depending on which export permission the user holds and on the invoice
     * entity (see createExportBarItemAp).
     */
    public static final String OPERATE_TYPE_EXPORT_HEAD = "export_head";
    public static final String OPERATE_TYPE_SELECT = "deduction_select";
    public static final String OPERATE_TYPE_UNSELECT = "deduction_unselect";
    public static final String OPERATE_TYPE_TAX_SELECT = "deduction_tax";
    public static final String OPERATE_TYPE_TAX_UNSELECT = "undeduction_tax";
    public static final String OPERATE_TYPE_INVOICE_SIGN = "invoice_sign";
    public static final String OPERATE_TYPE_GENERATE_VOUCHER = "generatevoucher";
    public static final String OPERATE_TYPE_DELETE = "delete_invoice";
    public static final String OPERATE_TYPE_CHANGE_ROG = "change_org";    //变更核算组织
    public static final String OPERATE_TYPE_CHANGE_TAXROG = "change_taxorg"; //变更税务组织
    public static final String OPERATE_TYPE_DOWNLOAD = "download_invoice";
    public static final String OPERATE_TYPE_DOWNLOAD_XML = "download_xml";
    public static final String OPERATE_TYPE_DOWNLOAD_INV_ATTACH = "download_inv_attach";
    /**
     * Group key of the merged import button. getItemGroup maps the template-download and
     * import-result keys to it, so the two render as a single uploadable button.
     */
    public static final String OPERATE_IMPORT_ITEM = "item_import";     //导入发票
    public static final String OPERATE_DOWNLOAD_TEMPLATE = "download_template";        //下载模板
    /**
     * Used as the operation key and label of the merged import button, never as a separate toolbar
     * item.
     */
    public static final String OPERATE_IMPORT_INVOICE = "import_invoice";  //导入发票
    public static final String OPERATE_IMPORT_RESULT = "import_result";     //导入结果
    public static final String OPERATE_TYPE_INVOICE_UNSIGN = "invoice_unsign";     //发票反签收
    public static final String OPERATE_TYPE_INVOICE_DETAIL = "invoice_detail";     //查看发票明细
    public static final String OPERATE_TYPE_INVOICE_TAG = "invoice_tag";     //发票标注
    public static final String OPERATE_TYPE_DOWN_TAX_FILE = "down_tax_file";     //下载税局源文件
    public static final String OPERATE_TYPE_AGRIC_HANDLE = "agric_handle";     //上传确认
    public static final String OPERATE_TYPE_MODIFY_DEDUCTION_FLAG = "modify_deduction_flag";   //修改是否可抵扣
    public static final String OPERATE_TYPE_EXPORT_CONFIG = "export_config";          //设置导出模板

    //描述:登录相关操作
    public static final String OPERATE_TYPE_DEDUCT_LOGIN = "deduct_login";
    public static final String OPERATE_TYPE_DEDUCT_LOGIN_SELECT = "deduct_login_select";


    public static final String OPERATE_TYPE_DEDUCT_LOGIN_BATCH_DEDUCT = "deduct_login_batch_deduct";
    public static final String OPERATE_TYPE_DEDUCT_LOGIN_DOWN_INVOICE = "deduct_login_down_invoice";
    //描述: 已勾选登录
    public static final String OPERATE_TYPE_DEDUCT_LOGIN_READY_SELECT = "deduct_login_ready_select";
    //描述: 获取异步登录结果
    public static final String OPERATE_TYPE_DEDUCT_LOGIN_GET_ASYNC_RESULT = "deduct_login_get_async_result";

    //描述:发票下载申请登录
    public static final String OPERATE_TYPE_DOWN_REAPPLY_LOGIN = "down_reapply_login";
    //描述:发票选择申请登录
    public static final String OPERATE_TYPE_SELECT_REAPPLY_LOGIN = "select_reapply_login";

    public static final String OPERATE_TYPE_EXCEL_SELECT = "excel_select";        //引入清单勾选
    /**
     * The value differs from the constant name. The dropdown entry, label lookup and permission
     * lookup all match on the value excel_select_upload.
     */
    public static final String OPERATE_TYPE_EXCEL_SELECT_DOWN = "excel_select_upload";        //引入模板下载
    public static final String OPERATE_TYPE_EXCEL_SELECT_RESULT = "excel_select_result";        //导入结果
    /**
     * Ready-select button. Its cancel key is only added as a dropdown entry under this button,
     * never as a toolbar item of its own.
     */
    public static final String OPERATE_TYPE_READY_SELECT = "deduction_ready_select";        //预勾选
    public static final String OPERATE_TYPE_READY_SELECT_CANCEL = "deduction_ready_select_cancel";        //撤销预勾选
    public static final String OPERATE_TYPE_COLLECT_INVOICE = "collect_invoice";//发票采集
    public static final String OPERATE_TYPE_RELAY_INVOICE = "relay_invoice";//发票指派
    public static final String OPERATE_TYPE_DEL_PERSON_INVOICE = "delete_person_invoice";//删除

    public static final String OPERATE_TYPE_UPDATE_VOUCH = "update_vouch";        //更新凭证信息
    public static final String OPERATE_TYPE_CLASS_INVOICE = "class_invoice";//维护标签
    public static final String OPERATE_TYPE_INVOICE_CHECK = "invoice_check";//发票查验

    //record
    public static final String OPERATE_TYPE_RECORDED_COMMIT = "recorded_commit";
    public static final String OPERATE_TYPE_RECORDED_UPDATE = "recorded_update";
    public static final String OPERATE_TYPE_RECORDED_REVOKE = "recorded_revoke";
    //入账回调
    public static final String RECORDED_ETAX_CALLBACK = "recorded_etax_callback";
    public static final String OPERATE_TYPE_RECORDED_PURPOSE = "maintain_recorded_purpose";
    public static final String OPERATE_TYPE_RECORDED_TIME = "maintain_recorded_time";

    public static final String RIM_PROGRESS_WINDOW = "rim_progress_window";

    //从列表界面点击按钮进入
    protected AbstractFormPlugin plugin;
    //菜单分支
    protected String type;
    //当前组织
    protected Long currentOrgId;

    protected Consumer<String> showResult;

    //发票池
    protected static final List<String> OPERATE_LIST_TICKETPOOL() {
        // Each call returns a new mutable list, so getToolItemsDefault can add or remove entries
        // without affecting later calls. The order here is the button order when no configuration
        // reorders it.
        List<String> list = new ArrayList<>(16);
        list.add(OPERATE_TYPE_DELETE);
        list.add(OPERATE_TYPE_EXPENSE);
        list.add(OPERATE_TYPE_VOUCH); //维护入账信息 add_vouch
        list.add(OPERATE_TYPE_UPDATE_VOUCH); // update_vouch
        list.add(OPERATE_TYPE_EXPORT);  //export
        list.add(OPERATE_TYPE_CHANGE_ROG); //变更核算组织
        list.add(OPERATE_TYPE_CHANGE_TAXROG);//变更税务组织
        list.add(OPERATE_TYPE_DOWNLOAD); //导出发票文件
        list.add(OPERATE_TYPE_DOWN_TAX_FILE);//下载税局源文件
        list.add(OPERATE_DOWNLOAD_TEMPLATE);//下载模板
        list.add(OPERATE_IMPORT_RESULT);//导入结果
        list.add(OPERATE_TYPE_INVOICE_SIGN);//发票签收
        list.add(OPERATE_TYPE_INVOICE_UNSIGN);//发票反签收
        list.add(OPERATE_TYPE_INVOICE_DETAIL);//查看发票明细
        list.add(OPERATE_TYPE_INVOICE_TAG);//发票标注
        return list;
    }

    //个人发票池按钮
    protected static final List<String> OPERATE_LIST_PERSON_TICKET() {
        // Personal invoice pool keys. invoice_detail also appears here, so the invoice-type filter
        // for the detail button in createBarItemAp applies to this pool as well.
        List<String> list = new ArrayList<>(8);
        list.add(OPERATE_TYPE_COLLECT_INVOICE);//发票采集
        list.add(OPERATE_TYPE_CLASS_INVOICE);//维护标签
        list.add(OPERATE_TYPE_RELAY_INVOICE);//发票指派
        list.add(OPERATE_TYPE_INVOICE_DETAIL);//查看发票明细
        list.add(OPERATE_TYPE_INVOICE_CHECK);//发票查验
        list.add(OPERATE_TYPE_DEL_PERSON_INVOICE);//删除
        return list;
    }

    //增值税抵扣
    protected static final List<String> OPERATE_LIST_DEDUCTION() {
        // VAT deduction tab keys. getToolItemsDefault removes excel_select and
        // deduction_ready_select from this list for some query and invoice types.
        List<String> list = new ArrayList<>(4);
        list.add(OPERATE_TYPE_READY_SELECT);
        list.add(OPERATE_TYPE_SELECT);
        list.add(OPERATE_TYPE_UNSELECT);
        list.add(OPERATE_TYPE_EXPORT);
        list.add(OPERATE_TYPE_EXCEL_SELECT);        //引入清单勾选
        return list;
    }

    //旅客运输抵扣
    protected static final List<String> OPERATE_LIST_TAXDEDUCTION() {
        // Transport deduction keys. The ready-select entry is removed again for the
        // readyselect_taxdeduction tab.
        List<String> list = new ArrayList<>(4);
        list.add(OPERATE_TYPE_READY_SELECT);
        list.add(OPERATE_TYPE_TAX_SELECT);
        list.add(OPERATE_TYPE_TAX_UNSELECT);
        list.add(OPERATE_TYPE_GENERATE_VOUCHER);
        list.add(OPERATE_TYPE_EXPORT);
        return list;
    }

    //农副产品采集按钮
    protected static final List<String> OPERATE_LIST_ARGIC_HANDLE() {
        // Agricultural-product registration tabs: the upload confirmation and export keys only.
        List<String> list = new ArrayList<>(4);
        list.add(OPERATE_TYPE_AGRIC_HANDLE);
        list.add(OPERATE_TYPE_EXPORT);
        return list;
    }

    //当期数据按钮
    protected static final List<String> OPERATE_LIST_CURRENT_PERIOD() {
        // Current-period tab: voucher generation and export.
        List<String> list = new ArrayList<>(2);
        list.add(OPERATE_TYPE_GENERATE_VOUCHER);
        list.add(OPERATE_TYPE_EXPORT);
        return list;
    }

    //默认显示按钮
    protected static final List<String> OPERATE_LIST_DEFAULT() {
        // Fallback for any query type not matched in getToolItemsDefault: export only, before
        // refresh and close are appended.
        List<String> list = new ArrayList<>(1);
        list.add(OPERATE_TYPE_EXPORT);
        return list;
    }

    /**
     * These instance hooks have empty bodies here, so calling them on this class has no effect.
     */
    public void operate() {
    }

    public void operate(ListSelectedRow listSelectedRow) {
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    }

    public void afterUpload(UploadEvent evt) {

    }

    /**
     * 对已有工具栏按钮增加上下拉图标的工具项
     */

    public static void addToolItems(String queryType, String invoiceType, Toolbar toolbar) {
        // The elapsed time is logged at the end whether or not any controls were added.
        long start = System.currentTimeMillis();
        //默认工具项
        List<String> items = getToolItems(queryType, invoiceType);
        if (items != null) {
            //获取工具项配置
            List<Map<String, Object>> itemConfigList = getToolItemsConfig(queryType, invoiceType);
            items = sortTollItems(items, itemConfigList);
            // Maps group keys to built controls. Several keys that merge into one button share a
            // single entry under their group key.
            Map<String, BarItemAp> itemApMap = createBarItemAp(queryType, invoiceType, items);
            List<Map<String, Object>> list = new ArrayList<>(items.size());
            // Records groups already emitted, so a merged button such as the organization or
            // import dropdown is added once even when several keys map to it.
            Set<String> set = new HashSet<>();
            for (String item : items) {
                String group = getItemGroup(item);
                if (group != null && set.add(group)) {
                    // Keys with no control are skipped. These are keys denied by checkPermission,
                    // the detail key for unsupported invoice types, export when neither export
                    // permission is held, and the second of the sign/unsign pair, whose control is
                    // stored under the first one's key.
                    BarItemAp ap = itemApMap.get(group);
                    if (ap != null) {
                        list.add(ap.createControl());
                    }
                }
            }
            // Controls reach the toolbar in the order in which their group first appears in the
            // sorted key list, not the order in which createBarItemAp built them.
            toolbar.addControls(list);
        }
        logger.info("addToolItems:" + (System.currentTimeMillis() - start));
    }


    /**
     * Keys that merge into one button (excel template/result, import template/result, the two
     * organization changes, sign/unsign) are collected in local holders and added after the loop.
     * Export is put straight into the result. Ready-select, excel-select, download and export
     * controls are built without calling checkPermission here; every other key must pass
     * checkPermission.
     */
    private static Map<String, BarItemAp> createBarItemAp(String queryType, String invoiceType, List<String> items) {
        Map<String, BarItemAp> result = new HashMap<>(items.size());
        List<BarItemAp> list = new ArrayList<>(items.size());
        BarItemAp importItemAp = null;
        BarItemAp orgItemAp = null;
        BarItemAp signItemAp = null;
        // Counts the sign/unsign keys that passed the permission check. Reaching two turns the
        // first button into a sign button with unsign as its dropdown entry.
        int singBtnSize = 0;
        for (String item : items) {
            if (OPERATE_TYPE_EXPORT.equals(item)) {
                BarItemAp exportItemAp = createExportBarItemAp(queryType, invoiceType);
                // Kept under the export group even when the button is keyed header-only export.
                if (exportItemAp != null) {
                    result.put(OPERATE_TYPE_EXPORT, exportItemAp);
                }
            } else if (OPERATE_TYPE_READY_SELECT.equals(item)) {
                // The ready-select button is built with its cancel entry already attached.
                BarItemAp readySelectBarItemAp = createReadySelectBarItemAp();
                list.add(readySelectBarItemAp);
            } else if (OPERATE_TYPE_EXCEL_SELECT.equals(item)) {
                BarItemAp exportItemAp = createExcelSelectBarItemAp(queryType, invoiceType);
                list.add(exportItemAp);
            } else if (OPERATE_TYPE_EXCEL_SELECT_DOWN.equals(item)
                    || OPERATE_TYPE_EXCEL_SELECT_RESULT.equals(item)) {  //下载模板
                // The first of excel_select_upload or excel_select_result to arrive names this
                // shared button, and both become its dropdown entries. It shares the importItemAp
                // holder with the import-template branch below.
                if (importItemAp == null) {
                    importItemAp = createBarItemAp(item, null, new LocaleString(getItemName(item)));
                }
                DropdownItem downItem = new DropdownItem(item, getItemName(item), " ", " ", " ");
                downItem.setIsSwitch(true);
                importItemAp.getDropdownItems().add(downItem);
            } else if (OPERATE_TYPE_DOWNLOAD.equals(item)) {
                // The download button is built with its XML-source and attachment entries already
                // attached.
                BarItemAp downItemAp = createDownInvoiceFileBarItemAp(queryType, invoiceType);
                list.add(downItemAp);
            } else if (checkPermission(item)) {
                // The detail button is kept when invoiceType is "0" or when InputInvoiceTypeEnum
                // lists the type among its detail types. For any other type the key is skipped
                // before a control is built.
                if(OPERATE_TYPE_INVOICE_DETAIL.equals(item) && !"0".equals(invoiceType)
                        && !Arrays.asList(InputInvoiceTypeEnum.getDetialType()).contains(InputInvoiceTypeEnum.getInvoiceType(invoiceType))){
                    continue;
                }
                if (OPERATE_TYPE_CHANGE_ROG.equals(item) || OPERATE_TYPE_CHANGE_TAXROG.equals(item)) {
                    // Keyed item_org, the group that getItemGroup returns for both organization
                    // keys, so addToolItems finds this button from either key.
                    if (orgItemAp == null) {
                        orgItemAp = new BarItemAp();
                        orgItemAp.setKey(getItemGroup(item));
                        orgItemAp.setName(new LocaleString(ResManager.loadKDString("维护组织信息", "InvoiceOperateService_0", "imc-rim-formplugin")));
                    }
                    DropdownItem downItem = new DropdownItem(item, getItemName(item), " ", " ", " ");
                    downItem.setIsSwitch(true);
                    orgItemAp.getDropdownItems().add(downItem);
                } else if (OPERATE_DOWNLOAD_TEMPLATE.equals(item)
                        || OPERATE_IMPORT_RESULT.equals(item)) {  //下载模板
                    if (importItemAp == null) {
                        // Keyed item_import, with import_invoice as operation key, and made
                        // uploadable. The button itself starts an upload, while template download
                        // and result viewing are its dropdown entries.
                        importItemAp = createBarItemAp(OPERATE_IMPORT_ITEM, OPERATE_IMPORT_INVOICE, new LocaleString(getItemName(OPERATE_IMPORT_INVOICE)));
                        importItemAp.setUploadable(true);
                    }
                    DropdownItem downItem = new DropdownItem(item, getItemName(item), " ", " ", " ");
                    downItem.setIsSwitch(true);
                    importItemAp.getDropdownItems().add(downItem);
                } else if (OPERATE_TYPE_INVOICE_SIGN.equals(item) || OPERATE_TYPE_INVOICE_UNSIGN.equals(item)) {
                    // Example: with sign and unsign both permitted, the first pass creates a
                    // button keyed invoice_sign with no operation key. The second pass sets the
                    // operation key to invoice_sign and adds invoice_unsign as a dropdown entry.
                    singBtnSize++;
                    if (signItemAp == null) {
                        signItemAp = createBarItemAp(item, null, new LocaleString(getItemName(item)));
                    }
                    if (singBtnSize > 1) {
                        // The operation key is set to sign and the dropdown entry to unsign
                        // whichever of the two came first. If the configuration puts unsign first,
                        // the button keeps the key invoice_unsign. When only one of the two is
                        // permitted, it stays a plain button with no operation key.
                        signItemAp.setOperationKey(OPERATE_TYPE_INVOICE_SIGN);
                        DropdownItem downItem = new DropdownItem(OPERATE_TYPE_INVOICE_UNSIGN, getItemName(OPERATE_TYPE_INVOICE_UNSIGN), " ", " ", " ");
                        downItem.setIsSwitch(true);
                        signItemAp.getDropdownItems().add(downItem);
                    }
                } else if (OPERATE_TYPE_GENERATE_VOUCHER.equals(item)) {
                    // Voucher generation gets its own button with preview, trace and delete
                    // entries.
                    list.add(createVouchItem());
                } else {
                    // Plain button. getOperationKey returns an operation key for refresh and close
                    // and an empty string for the rest, which createBarItemAp then leaves unset.
                    list.add(createBarItemAp(item, getOperationKey(item), new LocaleString(getItemName(item))));
                }
            }
        }
        // Merged buttons are appended after the plain ones, but their toolbar position is decided
        // by addToolItems from the key order.
        if (importItemAp != null) {
            list.add(importItemAp);
        }
        if (orgItemAp != null) {
            list.add(orgItemAp);
        }
        if (signItemAp != null) {
            list.add(signItemAp);
        }
        // Entries are keyed by each control's key, so a later control with the same key replaces
        // an earlier one.
        for (BarItemAp ap : list) {
            result.put(ap.getKey(), ap);
        }
        return result;
    }

    /**
     * Ready-select button, with its cancel action as a switch dropdown entry.
     */
    private static BarItemAp createReadySelectBarItemAp() {
        BarItemAp exportItemAp = new BarItemAp();
        exportItemAp.setKey(OPERATE_TYPE_READY_SELECT);
        exportItemAp.setOperationStyle(1);
        exportItemAp.setName(new LocaleString(getItemName(OPERATE_TYPE_READY_SELECT)));
        DropdownItem cancelItem = new DropdownItem(OPERATE_TYPE_READY_SELECT_CANCEL, getItemName(OPERATE_TYPE_READY_SELECT_CANCEL), " ", " ", " ");
        cancelItem.setIsSwitch(true);
        exportItemAp.getDropdownItems().add(cancelItem);
        return exportItemAp;
    }

    /**
     * Example: defaults [delete, export, refresh] with config rows export(show) and delete(hidden)
     * give [export, refresh]. Shown config keys come first in config order, hidden keys are
     * dropped, and defaults absent from the config follow in their default order. Shown config
     * keys are kept even when they are not among the defaults.
     */
    private static List<String> sortTollItems(List<String> items, List<Map<String, Object>> configItemList) {
        if (configItemList == null || configItemList.isEmpty()) {
            return items;
        }
        List<String> newitems = new ArrayList<>(items.size());
        List<String> hideItmes = new ArrayList<>(items.size());
        for (Map<String, Object> entry : configItemList) {
            String itemKey = (String) entry.get("itemkey");
            if (Boolean.TRUE.equals(entry.get("show"))) {
                newitems.add(itemKey);
            } else {
                hideItmes.add(itemKey);
            }
        }
        for (String item : items) {
            if (!newitems.contains(item) && !hideItmes.contains(item)) {
                newitems.add(item);
            }
        }
        return newitems;
    }

    public static List<String> getToolItems(String queryType, String invoiceType) {
        return getToolItemsDefault(queryType, invoiceType);
    }

    private static List<Map<String, Object>> getToolItemsConfig(String queryType, String invoiceType) {
        // Only rows with configtype 1, billstatus B and this query type are read, ordered by entry
        // seq. That seq order is the order sortTollItems keeps for shown keys.
        QFilter filter1 = new QFilter("configtype", "=", "1");
        QFilter filter2 = new QFilter("billstatus", "=", "B");
        QFilter filter3 = new QFilter("querytype", "=", queryType);
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_query_config", "entryentity.itemkey as itemkey,entryentity.itemname as itemname,entryentity.show as show,entryentity.seq as seq", new QFilter[]{filter1, filter2, filter3}, "entryentity.seq");
        // The list can be empty, in which case sortTollItems returns the default keys unchanged.
        List<Map<String, Object>> resultMap = new ArrayList<>(collect.size());
        for (DynamicObject obj : collect) {
            String itemkey = obj.getString("itemkey");
            if (StringUtils.isNotEmpty(itemkey)) {
                String itemname = obj.getString("itemname");
                // A blank stored name falls back to the built-in label. Keys that have neither are
                // dropped here, so a hidden row for such a key has no effect and the key stays
                // visible if it is a default.
                if (StringUtils.isEmpty(itemname)) {
                    itemname = getItemName(itemkey);
                }
                if (StringUtils.isEmpty(itemname)) {
                    continue;
                }
                // Only itemkey and show are read by sortTollItems. itemname and seq are carried in
                // the map alongside them.
                Map<String, Object> map = new HashMap<>(4);
                map.put("itemname", itemname);
                map.put("itemkey", itemkey);
                map.put("seq", obj.getInt("seq"));
                map.put("show", obj.getBoolean("show"));
                resultMap.add(map);
            }
        }
        return resultMap;
    }

    /**
     * Each branch takes a fresh list from its factory and adjusts it by query type and invoice
     * type. Every branch then falls through to append refresh and close, so those two always end
     * the default list.
     */
    private static List<String> getToolItemsDefault(String queryType, String invoiceType) {
        List<String> items = null;
        if ("ticket_pool".equals(queryType)) {
            //发票池
            items = OPERATE_LIST_TICKETPOOL();
            // The invoice type is converted with getInvoiceTypeByAwsType first. The
            // modify-deduction-flag key is added for types that allow deduction or transport
            // deduction, and for ordinary paper invoices.
            Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
            if (InputInvoiceTypeEnum.canTransportDeduction(type) || InputInvoiceTypeEnum.canDeduction(type) || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(type)) {
                //可抵扣类型或普通纸质发票时，增加【修改是否可抵扣】按钮
                items.add(OPERATE_TYPE_MODIFY_DEDUCTION_FLAG);
            }
        } else if ("person_ticket".equals(queryType)) {
            // The personal pool list gets no adjustment by invoice type.
            items = OPERATE_LIST_PERSON_TICKET();  //个人
        } else if ("deduction".equals(queryType)
                || "undeduction".equals(queryType)
                || "drawback".equals(queryType)
                || "readyselect_deduction".equals(queryType)
                || "readyselect_undeduction".equals(queryType)) {
            //增值税抵扣
            items = OPERATE_LIST_DEDUCTION();
            // The drawback tab, or an invoiceType whose text equals the withholding code, drops
            // the excel list-select key.
            if ("drawback".equals(queryType)
                    || String.valueOf(InputInvoiceTypeEnum.WITHHOLDING.getCode()).equals(invoiceType)) {
                //先去掉“引入清单勾选”按钮
                items.remove(OPERATE_TYPE_EXCEL_SELECT);
            }
            // Ready-select is dropped on the two VAT ready-select tabs, on drawback, and for
            // withholding invoices.
            if ("readyselect_deduction".equals(queryType) || "readyselect_undeduction".equals(queryType)
                    || "drawback".equals(queryType) || InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType))) {
                //去掉预勾选按钮
                items.remove(OPERATE_TYPE_READY_SELECT);
            }
        } else if ("taxdeduction".equals(queryType)
                || "readyselect_taxdeduction".equals(queryType)) {
            // The transport deduction and transport ready-select tabs share this list.
            items = OPERATE_LIST_TAXDEDUCTION();  //旅客运输
            if ("readyselect_taxdeduction".equals(queryType)) {
                //旅客运输抵扣--预勾选页签不需要"预勾选"按钮
                items.remove(OPERATE_TYPE_READY_SELECT);
            }
        } else if ("current_period".equals(queryType)) {
            items = OPERATE_LIST_CURRENT_PERIOD();    //当期数据
        } else if ("agric_handle_selfproduced".equals(queryType) || "agric_handle_smallscale_special".equals(queryType)) {
            items = OPERATE_LIST_ARGIC_HANDLE();    //自产及加计及小规模免征增值税使用农产品登记
        } else if ("recorded".equals(queryType)) {
            // The recorded tab uses its own list of commit, update, revoke and maintenance keys.
            items = OPERATE_LIST_TAX_RECORDED();
        } else {
            items = OPERATE_LIST_DEFAULT();      //默认
        }
        items.add("refresh");
        items.add("close");
        return items;
    }

    /**
     * Recorded-tab keys. checkPermission has no item for the purpose and time keys, so it always
     * lets those two through.
     */
    private static List<String> OPERATE_LIST_TAX_RECORDED() {
        List<String> list = new ArrayList<>(4);
        list.add(OPERATE_TYPE_RECORDED_COMMIT);
        list.add(OPERATE_TYPE_RECORDED_UPDATE);
        list.add(OPERATE_TYPE_RECORDED_REVOKE);
        list.add(OPERATE_TYPE_RECORDED_PURPOSE);
        list.add(OPERATE_TYPE_RECORDED_TIME);
        return list;
    }

    /**
     * Key and name are always set. The operation key is set only when non-empty, so passing null
     * or an empty string leaves it unset.
     */
    private static BarItemAp createBarItemAp(String item, String operationKey, LocaleString itemName) {
        BarItemAp barItemAp = new BarItemAp();
        barItemAp.setKey(item);
        barItemAp.setName(itemName);
        if (StringUtils.isNotEmpty(operationKey)) {
            barItemAp.setOperationKey(operationKey);
        }
        return barItemAp;
    }

    private static BarItemAp createExportBarItemAp(String queryType, String invoiceType) {
        // The entity backing the invoice type decides whether header-only export is offered:
        // ordinary, special, toll and electric entities have it.
        String typeEntity = InputInvoiceTypeEnum.getEntity(BigDecimalUtil.transDecimal(invoiceType).longValue());
        Boolean hasItem = Boolean.FALSE;
        if ("rim_inv_ordinary".equals(typeEntity) || "rim_inv_special".equals(typeEntity)
                || "rim_inv_toll".equals(typeEntity) || "rim_inv_electric".equals(typeEntity)) {
            hasItem = Boolean.TRUE;
        }
        RequestContext request = RequestContext.get();
        // Holders of this first permission get the full export button. It has a header-only
        // dropdown entry when hasItem is true, plus the export-template entry.
        int checkPerm = PermissionServiceHelper.checkPermission(Long.parseLong(request.getUserId()), request.getOrgId(), "rim", "rim_invoice", "4730fc9f000004ae");
        if (checkPerm > 0) {
            BarItemAp exportItemAp = new BarItemAp();
            exportItemAp.setKey(OPERATE_TYPE_EXPORT);
            exportItemAp.setOperationKey(OPERATE_TYPE_EXPORT);
            exportItemAp.setName(new LocaleString(getItemName(OPERATE_TYPE_EXPORT)));
            if (hasItem) {
                // The header-only entry is added before the template entry, so it appears first in
                // the dropdown.
                DropdownItem downItem = new DropdownItem(OPERATE_TYPE_EXPORT_HEAD, getItemName(OPERATE_TYPE_EXPORT_HEAD), " ", OPERATE_TYPE_EXPORT_HEAD, " ");
                downItem.setIsSwitch(true);
                exportItemAp.getDropdownItems().add(downItem);
            }
            DropdownItem downItem = new DropdownItem(OPERATE_TYPE_EXPORT_CONFIG, getItemName(OPERATE_TYPE_EXPORT_CONFIG), " ", " ", " ");
            downItem.setIsSwitch(true);
            exportItemAp.getDropdownItems().add(downItem);
            return exportItemAp;
        } else {
            // Without the first permission, the second one gives a single export button. Its key
            // and operation key are export_head for entities with header-only export, and export
            // otherwise.
            checkPerm = PermissionServiceHelper.checkPermission(Long.parseLong(request.getUserId()), request.getOrgId(), "rim", "rim_invoice", "29ROM/MNM/2K");
            if (checkPerm > 0) {
                String operkey = OPERATE_TYPE_EXPORT;
                if (hasItem) {
                    operkey = OPERATE_TYPE_EXPORT_HEAD;
                }
                BarItemAp exportItemAp = new BarItemAp();
                exportItemAp.setKey(operkey);
                exportItemAp.setOperationKey(operkey);
                exportItemAp.setName(new LocaleString(getItemName(operkey)));
                DropdownItem downItem = new DropdownItem(OPERATE_TYPE_EXPORT_CONFIG, getItemName(OPERATE_TYPE_EXPORT_CONFIG), " ", " ", " ");
                downItem.setIsSwitch(true);
                exportItemAp.getDropdownItems().add(downItem);
                return exportItemAp;
            }
        }
        // Neither permission is held, so no export button is built and addToolItems skips the
        // export key.
        return null;
    }

    /**
     * Uploadable list-select button. The button itself takes an upload, while its two switch
     * entries download the template and show import results.
     */
    private static BarItemAp createExcelSelectBarItemAp(String queryType, String invoiceType) {
        BarItemAp exportItemAp = new BarItemAp();
        exportItemAp.setKey(OPERATE_TYPE_EXCEL_SELECT);
        exportItemAp.setOperationStyle(1);
        exportItemAp.setName(new LocaleString(getItemName(OPERATE_TYPE_EXCEL_SELECT)));
        exportItemAp.setUploadable(true);
        DropdownItem downItem = new DropdownItem(OPERATE_TYPE_EXCEL_SELECT_DOWN, getItemName(OPERATE_TYPE_EXCEL_SELECT_DOWN), " ", " ", " ");
        downItem.setIsSwitch(true);
        exportItemAp.getDropdownItems().add(downItem);
        DropdownItem downItem2 = new DropdownItem(OPERATE_TYPE_EXCEL_SELECT_RESULT, getItemName(OPERATE_TYPE_EXCEL_SELECT_RESULT), " ", " ", " ");
        downItem2.setIsSwitch(true);
        exportItemAp.getDropdownItems().add(downItem2);
        return exportItemAp;
    }

    /**
     * Download button, with the XML-source entry and the invoice-with-attachments entry as switch
     * dropdowns.
     */
    private static BarItemAp createDownInvoiceFileBarItemAp(String queryType, String invoiceType) {
        BarItemAp exportItemAp = new BarItemAp();
        exportItemAp.setKey(OPERATE_TYPE_DOWNLOAD);
        exportItemAp.setOperationStyle(1);
        exportItemAp.setOperationKey(OPERATE_TYPE_DOWNLOAD);
        exportItemAp.setName(new LocaleString(getItemName(OPERATE_TYPE_DOWNLOAD)));
        DropdownItem downItem = new DropdownItem(OPERATE_TYPE_DOWNLOAD_XML, getItemName(OPERATE_TYPE_DOWNLOAD_XML), " ", OPERATE_TYPE_DOWNLOAD_XML, " ");
        downItem.setIsSwitch(true);
        exportItemAp.getDropdownItems().add(downItem);
        DropdownItem downItem2 = new DropdownItem(OPERATE_TYPE_DOWNLOAD_INV_ATTACH, getItemName(OPERATE_TYPE_DOWNLOAD_INV_ATTACH), " ", " ", " ");
        downItem2.setIsSwitch(true);
        exportItemAp.getDropdownItems().add(downItem2);
        return exportItemAp;
    }

    /**
     * Generate-voucher button with preview, trace and delete voucher entries. It is built only
     * after the generatevoucher key passes checkPermission.
     */
    private static BarItemAp createVouchItem() {
        BarItemAp orgItemAp = new BarItemAp();
        orgItemAp.setKey(OPERATE_TYPE_GENERATE_VOUCHER);
        orgItemAp.setName(new LocaleString(ResManager.loadKDString("生成凭证","InvoiceOperateService_3","imc-rim-formplugin")));
        orgItemAp.setOperationKey(OPERATE_TYPE_GENERATE_VOUCHER);
        DropdownItem downItem = new DropdownItem("previewvoucher",ResManager.loadKDString("预览凭证","InvoiceOperateService_4","imc-rim-formplugin"),
                " ", "previewvoucher", " ");
        downItem.setIsSwitch(true);
        orgItemAp.getDropdownItems().add(downItem);

        downItem = new DropdownItem("tracevoucher",ResManager.loadKDString("联查凭证","InvoiceOperateService_5","imc-rim-formplugin"),
                " ", "tracevoucher", " ");
        downItem.setIsSwitch(true);
        orgItemAp.getDropdownItems().add(downItem);

        downItem = new DropdownItem("deletevoucher",ResManager.loadKDString("删除凭证","InvoiceOperateService_6","imc-rim-formplugin"),
                " ", "deletevoucher", " ");
        downItem.setIsSwitch(true);
        orgItemAp.getDropdownItems().add(downItem);

        return orgItemAp;
    }

    /**
     * Maps a key to its localized label through ResManager resource ids. Unknown keys give "",
     * which getToolItemsConfig treats as a reason to drop the row. A null key throws
     * NullPointerException from the string switch.
     */
    public static String getItemName(String item) {
        switch (item) {
            case OPERATE_TYPE_EXPENSE:
                return ResManager.loadKDString("维护报销状态", "InvoiceOperateService_7", "imc-rim-formplugin");
            case OPERATE_TYPE_VOUCH:
                return ResManager.loadKDString("维护入账信息", "InvoiceOperateService_8", "imc-rim-formplugin");
            case OPERATE_TYPE_EXPORT:
                return ResManager.loadKDString("导出发票", "InvoiceOperateService_9", "imc-rim-formplugin");
            case OPERATE_TYPE_EXPORT_HEAD:
                return ResManager.loadKDString("不含明细导出", "InvoiceOperateService_10", "imc-rim-formplugin");
            case OPERATE_TYPE_INVOICE_SIGN:
                return ResManager.loadKDString("发票签收", "InvoiceOperateService_11", "imc-rim-formplugin");
            case OPERATE_TYPE_INVOICE_UNSIGN:
                return ResManager.loadKDString("发票反签收", "InvoiceOperateService_12", "imc-rim-formplugin");
            case OPERATE_TYPE_DELETE:
                return ResManager.loadKDString("删除", "InvoiceOperateService_13", "imc-rim-formplugin");
            case OPERATE_TYPE_CHANGE_ROG:
                return ResManager.loadKDString("核算组织", "InvoiceOperateService_14", "imc-rim-formplugin");
            case OPERATE_TYPE_CHANGE_TAXROG:
                return ResManager.loadKDString("税务组织", "InvoiceOperateService_15", "imc-rim-formplugin");
            case OPERATE_TYPE_GENERATE_VOUCHER:
                return ResManager.loadKDString("生成凭证","InvoiceOperateService_3","imc-rim-formplugin");
            case OPERATE_TYPE_SELECT:
                return ResManager.loadKDString("发票勾选", "InvoiceOperateService_16", "imc-rim-formplugin");
            case OPERATE_TYPE_UNSELECT:
                return ResManager.loadKDString("撤销勾选", "InvoiceOperateService_17", "imc-rim-formplugin");
            case OPERATE_TYPE_TAX_SELECT:
                return ResManager.loadKDString("旅客运输税额抵扣", "InvoiceOperateService_18", "imc-rim-formplugin");
            case OPERATE_TYPE_TAX_UNSELECT:
                return ResManager.loadKDString("撤销旅客运输税额抵扣", "InvoiceOperateService_19", "imc-rim-formplugin");
            case OPERATE_TYPE_DOWNLOAD:
                return ResManager.loadKDString("导出发票文件", "InvoiceOperateService_20", "imc-rim-formplugin");
            case OPERATE_TYPE_DOWNLOAD_XML:
                return ResManager.loadKDString("导出税局数电票源文件", "InvoiceOperateService_28", "imc-rim-formplugin");
            case OPERATE_TYPE_DOWNLOAD_INV_ATTACH:
                return ResManager.loadKDString("导出发票及关联附件文件","InvoiceOperateService_42","imc-rim-formplugin");
            case OPERATE_DOWNLOAD_TEMPLATE:
                return ResManager.loadKDString("引入模板下载", "InvoiceOperateService_21", "imc-rim-formplugin");
            case OPERATE_IMPORT_INVOICE:
                return ResManager.loadKDString("引入发票", "InvoiceOperateService_22", "imc-rim-formplugin");
            case OPERATE_IMPORT_RESULT:
                return ResManager.loadKDString("查看引入结果", "InvoiceOperateService_23", "imc-rim-formplugin");
            case OPERATE_TYPE_EXPORT_CONFIG:
                return ResManager.loadKDString("设置导出模板", "InvoiceOperateService_24", "imc-rim-formplugin");
            case OPERATE_TYPE_INVOICE_DETAIL:
                return ResManager.loadKDString("查看发票明细", "InvoiceOperateService_25", "imc-rim-formplugin");
            case OPERATE_TYPE_INVOICE_TAG:
                return ResManager.loadKDString("维护标注", "InvoiceOperateService_26", "imc-rim-formplugin");
            case OPERATE_TYPE_EXCEL_SELECT:
                return ResManager.loadKDString("引入清单勾选", "InvoiceOperateService_27", "imc-rim-formplugin");
            case OPERATE_TYPE_EXCEL_SELECT_DOWN:
                // Same resource ids as the import-template and import-result labels, so both pairs
                // show identical text.
                return ResManager.loadKDString("引入模板下载", "InvoiceOperateService_21", "imc-rim-formplugin");
            case OPERATE_TYPE_EXCEL_SELECT_RESULT:
                return ResManager.loadKDString("查看引入结果", "InvoiceOperateService_23", "imc-rim-formplugin");
            case OPERATE_TYPE_COLLECT_INVOICE:
                return ResManager.loadKDString("发票采集", "InvoiceOperateService_30", "imc-rim-formplugin");
            case OPERATE_TYPE_RELAY_INVOICE:
                return ResManager.loadKDString("发票指派", "InvoiceOperateService_31", "imc-rim-formplugin");
            case OPERATE_TYPE_INVOICE_CHECK:
                return ResManager.loadKDString("发票查验", "InvoiceOperateService_33", "imc-rim-formplugin");
            case OPERATE_TYPE_RECORDED_COMMIT:
                return ResManager.loadKDString("提交入账", "InvoiceOperateService_36", "imc-rim-formplugin");
            case OPERATE_TYPE_RECORDED_UPDATE:
                return ResManager.loadKDString("入账更新", "InvoiceOperateService_40", "imc-rim-formplugin");
            case OPERATE_TYPE_RECORDED_REVOKE:
                return ResManager.loadKDString("撤销入账", "InvoiceOperateService_37", "imc-rim-formplugin");
            case OPERATE_TYPE_RECORDED_PURPOSE:
                return ResManager.loadKDString("维护入账用途", "InvoiceOperateService_38", "imc-rim-formplugin");
            case OPERATE_TYPE_RECORDED_TIME:
                return ResManager.loadKDString("维护入账时间", "InvoiceOperateService_39", "imc-rim-formplugin");
            case OPERATE_TYPE_DEL_PERSON_INVOICE:
                // Shares its label and resource id with the pool delete key.
                return ResManager.loadKDString("删除", "InvoiceOperateService_13", "imc-rim-formplugin");
            case OPERATE_TYPE_UPDATE_VOUCH:
                return ResManager.loadKDString("更新凭证信息", "InvoiceOperateService_41", "imc-rim-formplugin");
            case OPERATE_TYPE_CLASS_INVOICE:
                return ResManager.loadKDString("维护标签", "InvoiceOperateService_32", "imc-rim-formplugin");
            case "refresh":
                return ResManager.loadKDString("刷新", "InvoiceOperateService_1", "imc-rim-formplugin");
            case "close":
                return ResManager.loadKDString("退出", "InvoiceOperateService_2", "imc-rim-formplugin");
            case OPERATE_TYPE_DOWN_TAX_FILE:
                return ResManager.loadKDString("下载税局源文件", "InvoiceOperateService_34", "imc-rim-formplugin");
            case OPERATE_TYPE_AGRIC_HANDLE:
                return ResManager.loadKDString("上传确认", "InvoiceOperateService_35", "imc-rim-formplugin");
            case OPERATE_TYPE_MODIFY_DEDUCTION_FLAG:
                return ResManager.loadKDString("修改是否可抵扣","InvoiceOperateService_43","imc-rim-formplugin");
            case OPERATE_TYPE_READY_SELECT:
                return ResManager.loadKDString("预勾选","InvoiceOperateService_44","imc-rim-formplugin");
            case OPERATE_TYPE_READY_SELECT_CANCEL:
                return ResManager.loadKDString("撤销预勾选","InvoiceOperateService_45","imc-rim-formplugin");

            // Any key not listed, including the login keys, gets an empty label.
            default:
                return "";
        }
    }

    /**
     * Returns the group under which a key's control is stored. Only the two organization keys and
     * the import template/result keys are merged; every other key is its own group, so the result
     * is never null.
     */
    private static String getItemGroup(String item) {
        if (OPERATE_TYPE_CHANGE_ROG.equals(item) || OPERATE_TYPE_CHANGE_TAXROG.equals(item)) {
            return "item_org";
        } else if (OPERATE_DOWNLOAD_TEMPLATE.equals(item)
                || OPERATE_IMPORT_RESULT.equals(item)) {
            return OPERATE_IMPORT_ITEM;
        } else {
            return item;
        }
    }

    /**
     * Only refresh and close get an operation key. The empty result for other keys means
     * createBarItemAp sets none.
     */
    private static String getOperationKey(String item) {
        switch (item) {
            case "refresh":
                return "refresh";
            case "close":
                return "close";
            default:
                return "";
        }
    }

    /**
     * Checks the permission for this instance's own menu-branch key.
     */
    public boolean checkPermission() {
        return checkPermission(type);
    }

    /**
     * Looks up the permission item for the key and asks PermissionServiceHelper about the current
     * user and organization for app rim and entity rim_invoice; a positive result grants access.
     * Keys without an item, including refresh, close and unknown keys, are always allowed.
     */
    public static boolean checkPermission(String type) {
        RequestContext request = RequestContext.get();
        String permItem = null;
        if (OPERATE_TYPE_EXPENSE.equals(type)) {
            permItem = "1VXP2FHHEP00";
        } else if (OPERATE_TYPE_DELETE.equals(type)) {
            permItem = "4715e1f1000000ac";
        } else if (OPERATE_TYPE_VOUCH.equals(type)) {
            permItem = "1VXP5307OTUT";
        } else if (OPERATE_TYPE_INVOICE_SIGN.equals(type)) {
            permItem = "1VXP9=N6T3O6";
        } else if (OPERATE_TYPE_INVOICE_UNSIGN.equals(type)) {
            permItem = "2633TNGWR5RK";
        } else if (OPERATE_TYPE_EXPORT.equals(type)) {
            permItem = "4730fc9f000004ae";
        } else if (OPERATE_TYPE_EXPORT_HEAD.equals(type)) {
            permItem = "4730fc9f000004ae,29ROM/MNM/2K";
        } else if (OPERATE_TYPE_CHANGE_TAXROG.equals(type)
                || OPERATE_TYPE_CHANGE_ROG.equals(type)) {
            permItem = "1VXP/DD9OOIH";
        } else if (OPERATE_DOWNLOAD_TEMPLATE.equals(type)
                || OPERATE_IMPORT_RESULT.equals(type)) {
            permItem = "251PPI92VIL5";
        } else if (OPERATE_TYPE_DOWNLOAD.equals(type)) {
            permItem = "23+Y3P5F6LEE";
        } else if (OPERATE_TYPE_DOWNLOAD_XML.equals(type)) {
            permItem = "4XIC9/G1M+EX";
        } else if (OPERATE_TYPE_DOWNLOAD_INV_ATTACH.equals(type)) {
            permItem = "4XIC=U3/INF=";
        } else if (OPERATE_TYPE_SELECT.equals(type)) {
            permItem = "23/JY+G53AJ7";
        } else if (OPERATE_TYPE_GENERATE_VOUCHER.equals(type)) {
            permItem = "/LRTO/JV2TYZ";
        } else if (OPERATE_TYPE_UNSELECT.equals(type)) {
            permItem = "23/K1GA7A6R+";
        } else if (OPERATE_TYPE_TAX_SELECT.equals(type)) {
            permItem = "1JF99PN24IWY";
        } else if (OPERATE_TYPE_RECORDED_COMMIT.equals(type)) {
            permItem = "4=GX4UAPWE=I";
        }else if (OPERATE_TYPE_RECORDED_UPDATE.equals(type)) {
            permItem = "4D4IQNPGQ6XP";
        }else if (OPERATE_TYPE_RECORDED_REVOKE.equals(type)) {
            permItem = "4=GX84IW7SXY";
        } else if (OPERATE_TYPE_TAX_UNSELECT.equals(type)) {
            permItem = "23/K8T1S32++";
        } else if (OPERATE_TYPE_EXCEL_SELECT.equals(type)
                || OPERATE_TYPE_EXCEL_SELECT_DOWN.equals(type)
                || OPERATE_TYPE_EXCEL_SELECT_RESULT.equals(type)) {
            permItem = "3A9CRV=AEPBN";
        } else if (OPERATE_TYPE_DOWN_TAX_FILE.equals(type)) {
            permItem = "48EKVCB5B1WR";
        } else if (OPERATE_TYPE_AGRIC_HANDLE.equals(type)) {
            permItem = "49YMZ5ZV1DE4";
        } else if (OPERATE_TYPE_UPDATE_VOUCH.equals(type)) {
            permItem = "4T7SBWHC4U2E";
        } else if (OPERATE_TYPE_CLASS_INVOICE.equals(type)) {
            permItem = "4XHZEMD6GM0=";
        } else if (OPERATE_TYPE_RELAY_INVOICE.equals(type)) {
            permItem = "4XHZN0MRD2RI";
        } else if (OPERATE_TYPE_INVOICE_DETAIL.equals(type)) {
            permItem = "4XI+2KABPSE7";
        } else if (OPERATE_TYPE_INVOICE_TAG.equals(type)) {
            permItem = "4XI+65QZEGGD";
        } else if (OPERATE_TYPE_MODIFY_DEDUCTION_FLAG.equals(type)) {
            permItem = "5+TZXBF5CCH4";
        }else if (OPERATE_TYPE_READY_SELECT.equals(type)) {
            permItem = "50Z1/KVT6ROE";
        }else if (OPERATE_TYPE_READY_SELECT_CANCEL.equals(type)) {
            permItem = "23/6B4TR10C8";
        }

        // A null permItem means no item is mapped for the key, so the method falls through and
        // returns true.
        if (permItem != null) {
            // A comma after the first character marks a list of items, which only export_head has.
            // Any single granted item is enough: export_head passes if either of the two items
            // that createExportBarItemAp checks in turn is held.
            if (permItem.indexOf(44) > 0) {
                String[] pers = permItem.split(",");
                for (String per : pers) {
                    // request.getUserId() is parsed as a long, so a non-numeric user id throws
                    // NumberFormatException.
                    int checkPerm = PermissionServiceHelper.checkPermission(Long.parseLong(request.getUserId()), request.getOrgId(), "rim", "rim_invoice", per);
                    if (checkPerm > 0) {
                        return true;
                    }
                }
                // None of the listed items is granted.
                return false;
            } else {
                int checkPerm = PermissionServiceHelper.checkPermission(Long.parseLong(request.getUserId()), request.getOrgId(), "rim", "rim_invoice", permItem);
                return checkPerm > 0;
            }
        }
        return true;
    }

    /**
     * Empty hook taking a deduction type, tax number, config object and failure message. It does
     * nothing here.
     */
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {

    }

    /**
     * 按查询类型获取可选的发票类型
     */
    public static List<Long> getF7InvoiceTypes(String queryType, String invoiceType) {
        // An explicit positive invoice type wins and is returned alone. invoiceType must then be
        // numeric, because Long.valueOf throws NumberFormatException otherwise. Blank, zero or
        // negative values fall back to the list for the query type.
        List<Long> invoiceTypes = Lists.newArrayList();
        Long invoicetypeLong = StringUtils.isNotBlank(invoiceType) ? Long.valueOf(invoiceType + "") : null;
        if (invoicetypeLong != null && invoicetypeLong > 0) {
            invoiceTypes.add(invoicetypeLong);
            return invoiceTypes;
        }

        if ("recorded".equals(queryType)) {
            invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getTaxRecordedTypes()));
        } else if ("deduction".equals(queryType) || "undeduction".equals(queryType)
                || "readyselect_deduction".equals(queryType) || "readyselect_undeduction".equals(queryType)) {
            // Deduction tabs add the three ordinary invoice codes on top of the VAT deduction
            // types. The list is not deduplicated, so a code already in the enum list would appear
            // twice.
            invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getVatDeductionTypes()));
            invoiceTypes.add(InputInvoiceTypeEnum.ORDINARY_PAPER.getCode());
            invoiceTypes.add(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());
            invoiceTypes.add(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode());
        } else if ("drawback".equals(queryType) || "drawback_period".equals(queryType)) {
            // The drawback_period tab shares this list, although getToolItemsDefault has no branch
            // for it.
            invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getVatDrawbackTypes()));
        } else if ("taxdeduction".equals(queryType) || "readyselect_taxdeduction".equals(queryType)) {
            invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getTransportTypes()));
        } else if ("current_period".equals(queryType)) {
            invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getDeductionAllTypes()));
        } else if ("agric_handle_selfproduced".equals(queryType)) {
            invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getSelfproducedAgricType()));
        } else if ("agric_handle_smallscale_special".equals(queryType)) {
            invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getSmallScaleSpecialType()));
        }
        // Unknown query types give an empty list.
        return invoiceTypes;
    }

    /**
     * Reads config rim_etax_select_syn. Sync is on when all_taxno is 1, when the tax number's own
     * entry is 1, or when the taxnos value contains the tax number.
     */
    public static boolean isSyncDown(String taxNo) {
        Map<String, String> downSyncMap = ImcConfigUtil.getValue("rim_etax_select_syn");
        // An empty config or an empty tax number means no sync.
        if (ObjectUtils.isEmpty(downSyncMap)
                || ObjectUtils.isEmpty(taxNo)) {
            return false;
        }
        String allAsync = downSyncMap.get("all_taxno");
        String taxNoAsync = downSyncMap.get(taxNo);
        String batchTaxNos = downSyncMap.get("taxnos");
        // contains is a plain substring test, so one taxnos string listing several numbers matches
        // each of them.
        return kd.bos.dataentity.utils.StringUtils.contains(batchTaxNos, taxNo)
                || "1".equals(allAsync) || "1".equals(taxNoAsync);
    }
}
