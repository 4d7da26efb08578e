/*
 * Writes API call records to the bdm_api_log entity, either at once through saveLog or on a
 * background task. The caller's trace id is read on the calling thread before the task is queued,
 * and the task runs with the request context carried along. The overload with a message type saves
 * only when that type is in the built-in MSG_TYPES list or in the configured save_log_msg_types
 * list.
 */
package kd.imc.rim.common.helper;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang3.StringUtils;

public class ApiLogHelper {
    /**
     * Message types always logged by the filtered asyncSaveLog overload; more can be added through
     * the save_log_msg_types setting.
     */
    private static final String[] MSG_TYPES = {"msg_new_agric_invoice_handle_apply", "msg_new_agric_invoice_handle_query",
            "msg_new_agric_invoice_down_query", "msg_new_agric_invoice_down_apply", "msg_new_fprz_recorded_commit",
            "msg_new_fprz_recorded_commit_query", "msg_shuipan", "new_fpdk_inputDownloadFileApply",
            "fpdk_getTaxPeriod", "fpdk_queryInvoices", "fpdk_getStatisticTable", "fpdk_createStatisticTable",
            "fpdk_cancelStatisticTable", "fpdk_confirmStatisticTable", "fpdk_selectInvoices",
            "fpdk_downloadInvoicesApply", "fpdk_downloadInvoicesQuery",
            "fpdk_drawbackStatisticQuery", "fpdk_drawbackConfirmStatistic", "new_fpdk_inputDownloadFileQuery",
            "msg_etax_duduct_apply", "msg_etax_duduct_query", "msg_etax_customs_duduct_apply",
            "msg_etax_customs_duduct_query","msg_etax_withholding_duduct_apply","msg_etax_withholding_duduct_query",
            "new_fpdk_fullInvoiceDownloadApply","new_fpdk_fullInvoiceDownloadQuery",
            "new_etax_invoice_full_apply","new_etax_invoice_full_query","new_etax_customs_full_apply",
            "new_etax_customs_full_query","new_etax_ele_filedown_apply",
            "msg_new_fprz_recorded_update","msg_new_fprz_recorded_update_query",
            "msg_new_header_down_unconfirmed","msg_new_header_down_unconfirmed_query",
            "msg_new_header_down_confirmed", "msg_new_header_down_confirmed_query",
            "msg_new_customs_header_down_unconfirmed", "msg_new_customs_header_down_unconfirmed_query",
            "msg_new_customs_header_down_confirmed","msg_new_customs_header_down_confirmed_query",
            "msg_new_withholding_header_unconfirmed", "msg_new_withholding_header_unconfirmed_query",
            "msg_new_withholding_header_confirmed", "msg_new_withholding_header_confirmed_query",
            "new_etax_discard_tasks", "new_etax_ele_filedown_query"
    };

    /**
     * Both the type check and the save run inside the queued task, so the config lookup happens
     * off the caller's thread.
     */
    public static void asyncSaveLog(String request, String requestUrl, String requestBody, String response, long startTime, String msgType) {
        String traceId = RequestContext.get().getTraceId();
        ThreadPools.executeOnceIncludeRequestContext("ApiLogHelperSaveRun", () -> {
            if (isSaveLog(msgType)) {
                saveLog(request, requestUrl, requestBody, response, startTime, traceId);
            }
        });
    }

    /**
     * Rebuilds the set and reads the setting on every call, so a changed setting applies to the
     * next logged call. An empty or null type returns false.
     */
    private static boolean isSaveLog(String msgType) {
        if (StringUtils.isEmpty(msgType)) {
            return false;
        }
        //默认保存日志的类型
        Set<String> set = new HashSet<>(8);
        set.addAll(Arrays.asList(MSG_TYPES));
        //可配置保存日志的类型
        String retryErrcode = RimConfigUtils.getConfig("save_log_msg_types");
        if (StringUtils.isNotEmpty(retryErrcode)) {
            List<String> multiValues = CommonUtils.getMultiValues(retryErrcode);
            set.addAll(multiValues);
        }

        return set.contains(msgType);
    }

    /**
     * Saves on every call, with no message-type check.
     */
    public static void asyncSaveLog(String request, String requestUrl, String requestBody, String response,
                                    long startTime) {
        String traceId = RequestContext.get().getTraceId();
        ThreadPools.executeOnceIncludeRequestContext("ApiLogHelperSaveRun", () -> {
            saveLog(request, requestUrl, requestBody, response, startTime, traceId);
        });
    }

    /**
     * Can also be called directly with a trace id the caller already holds; taketime is measured
     * from startTime up to the moment the record is built.
     */
    public static void saveLog(String request, String requestUrl, String requestBody, String response, long startTime
                                , String traceId) {
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("bdm_api_log");
        apiLog.set("createdate", new Date());
        apiLog.set("response", traceId);
        apiLog.set("response", traceId);
        apiLog.set("response_tag", response);
        apiLog.set("request", request);
        apiLog.set("request_tag", requestBody);
        requestUrl = StringUtils.trimToEmpty(requestUrl);
        // 去掉 access_token参数
        requestUrl = requestUrl.replaceAll("access_token=[0-9a-zA-Z]*&", "");
        // 截掉最后一个参数的值
        if (requestUrl.contains("access_token=")) {
            requestUrl = requestUrl.substring(0, requestUrl.lastIndexOf("=") + 1);
        }
        apiLog.set("requesturl", requestUrl);
        apiLog.set("taketime", System.currentTimeMillis() - startTime);
        SaveServiceHelper.save(new DynamicObject[]{apiLog});
    }
}
