package kd.imc.rim.common.h5;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * Helpers shared by the H5 (mobile) pages.
 */
public class H5PluginService {

    /**
     * The parameters every H5 page passes on to the pages it opens: the collecting page, the
     * organisation, tax number and user the invoices are collected for, and where they come from.
     */
    private static final String[] COMMON_PARAMS = {"indexPageId", "orgId", "taxNo", "billType", "rim_user",
        "resource", "sourceSys", "delete", InvoiceSaveConstant.OPERATE_USER_ID};

    private H5PluginService() {
    }

    /**
     * The address the H5 pages are reached under: rim_fpzs h5_baseurl when set, else the client's
     * context path of this request. The view is the page asking.
     */
    public static String getBaseUrl(IFormView view) {
        // A blank or whitespace-only h5_baseurl counts as unset, so the address of the current
        // request is used instead.
        String baseUrl = ImcConfigUtil.getValue("rim_fpzs", "h5_baseurl");
        if (StringUtils.isBlank(baseUrl)) {
            baseUrl = RequestContext.get().getClientFullContextPath();
        }
        return baseUrl;
    }

    /**
     * Copies the common parameters of the opening page into the parameters of the page to open,
     * leaving those already set.
     */
    public static void setCommonParam(Map<String, Object> value, Map<String, Object> customParams) {
        // If either map is null, nothing is copied.
        if (value == null || customParams == null) {
            return;
        }
        // Only the keys listed in COMMON_PARAMS are copied. A null value is never copied, and a
        // key already in value keeps its value even when that value is null.
        for (String key : COMMON_PARAMS) {
            Object param = customParams.get(key);
            if (param != null && !value.containsKey(key)) {
                value.put(key, param);
            }
        }
    }
}
