/*
 * Opens two floating mobile filter panels for an invoice list and writes their results back onto
 * the list page. openInvoiceFilter packs the page's current sort, status, type and date choices
 * into custom parameters. openInvoiceClassFiter first asks InvoiceClassService for the user's used
 * labels and stops with a tip when there are none. Both panels register a close callback on the
 * same plugin, so closeCallBack receives data from either panel, applies only the keys present,
 * refreshes the affected controls and switches both filter icons to the same font class.
 */
package kd.imc.rim.common.h5;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Vector;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.BigDecimalUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description h5列表过滤服务
 **/
public class H5InvoiceListFiterService {

    private static H5InvoiceListFiterService service;

    public static final String OPEN_INVOICE_CLASS_FILTER_ACTION_KEY = "openInvoiceClassFilter";

    public static final String OPEN_INVOICE_FILTER_ACTION_KEY = "openInvoiceFilter";

    /**
     * Lazily creates the single shared instance; the check sits inside a class-level lock, so
     * concurrent first calls still yield one object.
     */
    public static H5InvoiceListFiterService getInstance() {
        synchronized (H5InvoiceListFiterService.class) {
            if (service == null) {
                service = new H5InvoiceListFiterService();
            }
        }
        return service;
    }

    public void openInvoiceFilter(AbstractFormPlugin plugin) {
        Vector vector = plugin.getView().getControl("vt_invoice_filter");
        // The icon's font class is switched here when a panel opens; closeCallBack sets the other
        // class on both icons afterwards.
        vector.setFontClass("kdfont kdfont-guolvxia");

        MobileFormShowParameter mfsp = new MobileFormShowParameter();
        mfsp.setShowTitle(false);
        mfsp.setShowClose(false);
        mfsp.setFormId("rim_inv_collect_filter_mb");
        mfsp.setCloseCallBack(new CloseCallBack(plugin, OPEN_INVOICE_FILTER_ACTION_KEY));
        mfsp.getOpenStyle().setShowType(ShowType.Floating);
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(2);
        String sort = (String) plugin.getView().getModel().getValue("sort_drop");
        if (StringUtils.isBlank(sort)) {
            sort = "0";
        }
        customParams.put("sort", sort);
        String status = (String) plugin.getView().getModel().getValue("expense_status_muldrop");

        if (StringUtils.isBlank(status)) {
            status = "0";
        }
        customParams.put("status", status);
        //未选择任何发票类型时使用默认值
        String type = (String) plugin.getView().getModel().getValue("invoice_type_muldrop");
        // A value made only of commas, such as ",,", splits into blank pieces that are all
        // filtered out, so it counts as no selection, just like a blank value.
        if (StringUtils.isBlank(type) ||
                Arrays.stream(type.split(","))
                        .filter(v -> StringUtils.isNotBlank(v))
                        .collect(Collectors.toList()).isEmpty()) {
            // Joining "", "0" and "" with commas gives ",0,", the comma-wrapped form used for the
            // default type.
            type = String.join(",", "", "0", "");
        }
        customParams.put("type", type);
        //自定义日期范围时传递开始和结束时间
        String date = (String) plugin.getView().getModel().getValue("invoice_date_drop");
        // Option "7" is the custom range: each bound goes over as epoch milliseconds in a String,
        // and closeCallBack parses it back with Long.parseLong. A null bound is simply left out,
        // and "date" keeps "7".
        if (StringUtils.equals(date, "7")) {
            Date startdate = (Date) plugin.getView().getModel().getValue("startdate");
            if (startdate != null)
                customParams.put("startdate", startdate.getTime() + "");
            Date enddate = (Date) plugin.getView().getModel().getValue("enddate");
            if (enddate != null)
                customParams.put("enddate", enddate.getTime() + "");
        } else if (StringUtils.isBlank(date)) {
            date = "0";
        }
        customParams.put("date", date);
        // Runs after every filter key is set, so the event code goes into the same map that
        // becomes the panel's custom parameters.
        FpzsAnonymousUserService.addEventCode(customParams, plugin.getView().getPageId());
        mfsp.setCustomParams(customParams);
        plugin.getView().showForm(mfsp);
    }

    /**
     * 打开发票标签类型面板
     */
    public void openInvoiceClassFiter(AbstractFormPlugin plugin) {
        Vector vector = plugin.getView().getControl("vt_class_filter");
        vector.setFontClass("kdfont kdfont-guolvxia");

        MobileFormShowParameter mfsp = new MobileFormShowParameter();
        mfsp.setShowTitle(false);
        mfsp.setShowClose(false);
        mfsp.setFormId("rim_inv_class_filter_mb");
        mfsp.setCloseCallBack(new CloseCallBack(plugin, OPEN_INVOICE_CLASS_FILTER_ACTION_KEY));
        mfsp.getOpenStyle().setShowType(ShowType.Floating);
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(2);
        // The selected label ids travel as a JSON array string, e.g. "[12,34]".
        customParams.put("classId", JSONObject.toJSONString(getClassIds(plugin)));
        // The page's rim_user parameter is converted to a long and forwarded only when it is
        // positive, so zero or negative values never reach the label query.
        Long rim_user = BigDecimalUtil.transDecimal(plugin.getView().getFormShowParameter().getCustomParam("rim_user")).longValue();
        if(rim_user > 0L){
            customParams.put("rim_user", rim_user);
        }
        // The same map, holding classId and possibly rim_user, serves as the query input here and
        // as the panel's parameters later.
        JSONArray classInfos = InvoiceClassService.getInstance().getUserAllInvoiceUesedClass(customParams);
        // With no labels to show, the panel is not opened, and the method returns before the event
        // code and display data are added.
        if (classInfos.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先给发票添加标签。", "H5InvoiceListFiterService_0", "imc-rim-common", new Object[0]));
            return;
        }
        customParams.put("show_class_infos", classInfos.toJSONString());
        FpzsAnonymousUserService.addEventCode(customParams, plugin.getView().getPageId());
        mfsp.setCustomParams(customParams);
        plugin.getView().showForm(mfsp);

    }

    /**
     * 获取当前选择的发票标签id
     */
    private List<Long> getClassIds(AbstractFormPlugin plugin) {
        DynamicObjectCollection mulClass = (DynamicObjectCollection) plugin.getView().getModel().getValue("mul_class");
        // Each selected base-data row contributes its fbasedataid_id, in collection order.
        return mulClass.stream().map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    public void closeCallBack(AbstractFormPlugin plugin, Object returnData) {
        // returnData must be a JSON string; the class panel sends classId, and the invoice panel
        // sends sort, status, type, date and the optional bounds.
        JSONObject backData = JSONObject.parseObject((String) returnData);
        // All model writes sit between beginInit and endInit, and the updateView calls afterwards
        // refresh the controls.
        plugin.getView().getModel().beginInit();
        if (backData.get("classId") != null) {
            List<Long> classId = backData.getJSONArray("classId").toJavaList(Long.class);
            plugin.getView().getModel().setValue("mul_class", classId.toArray());
        }
        // A non-blank all_not resets every invoice filter to its default and clears both date
        // bounds, ignoring any other keys sent with it.
        if (StringUtils.isNotBlank(backData.getString("all_not"))) {
            plugin.getView().getModel().setValue("sort_drop", "createtime");
            plugin.getView().getModel().setValue("expense_status_muldrop", "0");
            plugin.getView().getModel().setValue("invoice_type_muldrop", "0");
            plugin.getView().getModel().setValue("invoice_date_drop", "0");
            plugin.getView().getModel().setValue("startdate", null);
            plugin.getView().getModel().setValue("enddate", null);
        } else {
            if (backData.get("sort") != null) {
                plugin.getView().getModel().setValue("sort_drop", backData.get("sort"));
            }
            if (backData.get("status") != null) {
                plugin.getView().getModel().setValue("expense_status_muldrop", backData.get("status"));
            }
            if (backData.get("type") != null) {
                plugin.getView().getModel().setValue("invoice_type_muldrop", backData.get("type"));
            }
            // Bounds are read only when "date" is present, and each must be a String of epoch
            // milliseconds, as openInvoiceFilter sends them.
            if (backData.get("date") != null) {
                plugin.getView().getModel().setValue("invoice_date_drop", backData.get("date"));
                if (backData.get("startdate") != null) {
                    plugin.getView().getModel().setValue("startdate", new Date(Long.parseLong((String) backData.get("startdate"))));
                }
                if (backData.get("enddate") != null) {
                    plugin.getView().getModel().setValue("enddate", new Date(Long.parseLong((String) backData.get("enddate"))));
                }
            }
        }
        plugin.getView().getModel().endInit();
        plugin.getView().updateView("sort_drop");
        plugin.getView().updateView("expense_status_muldrop");
        plugin.getView().updateView("invoice_type_muldrop");
        plugin.getView().updateView("invoice_date_drop");
        plugin.getView().updateView("startdate");
        plugin.getView().updateView("enddate");
        // Both icons get the same class whichever panel closed.
        Vector vtClassFilter = plugin.getView().getControl("vt_class_filter");
        vtClassFilter.setFontClass("kdfont kdfont-guolvshang");
        Vector vtInvoiceFilter = plugin.getView().getControl("vt_invoice_filter");
        vtInvoiceFilter.setFontClass("kdfont kdfont-guolvshang");
    }

}
