/*
 * Downloads a list of download logs one after another as a Callable, each through
 * InvoiceDownHelper.downInvoice under a copy of the given RequestContext. An exception on one log
 * is logged, and the loop moves on to the next log. A login-type error code ends the loop early
 * and returns the tax number with the error description. Otherwise the result is null once every
 * log has been tried or the cap is reached.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.utils.CommonUtils;

/**
 * 按顺序下载一组下载日志(同一税号或同一账号属地)，最多下载 maxNum 条。
 * 遇到登录失败时停止并返回失败原因，其余情况返回 null
 */
public class InvoiceDownServiceTask implements Callable<String> {

    private static final Log LOGGER = LogFactory.getLog(InvoiceDownServiceTask.class);

    private final RequestContext ctx;

    private final List<DynamicObject> downLogs;

    private final int maxNum;

    public InvoiceDownServiceTask(RequestContext ctx, List<DynamicObject> downLogs, int maxNum) {
        this.ctx = ctx;
        this.downLogs = downLogs;
        this.maxNum = maxNum;
    }

    @Override
    public String call() throws Exception {
        RequestContext.copyAndSet(ctx);
        if (downLogs == null) {
            return null;
        }
        int num = 0;
        for (DynamicObject downLog : downLogs) {
            // A maxNum of zero or less means no cap; with maxNum 2 and five logs, only the first
            // two are downloaded.
            if (maxNum > 0 && num >= maxNum) {
                break;
            }
            // The count goes up before the download, so a log that throws still uses one slot of
            // maxNum.
            num++;
            JSONObject result;
            try {
                result = InvoiceDownHelper.downInvoice(downLog, ctx);
            } catch (Exception e) {
                LOGGER.error("下载发票失败:" + downLog.get("batch_no"), e);
                continue;
            }
            // 登录失败时该税号(账号)后面的日志也无法下载
            if (result != null && CommonUtils.isMatchErrcodes(result, ErrorType.NEED_LOGIN.getCode(),
                    ErrorType.ALl_E_LOGIN_FAIL.getCode(), ErrorType.ALL_E_CLIENT_SHUTDOWN.getCode())) {
                LOGGER.info("下载登录失败:{}-{}", downLog.get("tax_no"), result);
                // The returned string has the form taxNo:description, taken from the log that
                // failed to log in.
                return downLog.getString("tax_no") + ":" + result.getString("description");
            }
        }
        return null;
    }
}
