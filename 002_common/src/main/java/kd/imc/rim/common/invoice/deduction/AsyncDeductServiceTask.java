/*
 * Resolves the results of asynchronous operations on a worker thread, one stored log record at a
 * time, for a group of logs passed in by the caller. Each log goes to
 * AsyncDeductHelper.handleAsyncLog. A non-null reply is logged as unhandled. An exception is
 * logged with the log's batch_no, and the loop moves on to the next log.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 按日志逐条查询异步任务（勾选、统计、入账、农产品处理）的结果，一个任务处理同一税号或同一账号的日志
 */
public class AsyncDeductServiceTask implements Callable<Boolean> {

    private static final Log LOGGER = LogFactory.getLog(AsyncDeductServiceTask.class);

    private RequestContext ctx;

    private List<DynamicObject> selectLogs;

    public AsyncDeductServiceTask(RequestContext ctx, List<DynamicObject> selectLogs) {
        this.ctx = ctx;
        this.selectLogs = selectLogs;
    }

    @Override
    public Boolean call() throws Exception {
        // Installs a copy of the submitting thread's request context before any log is handled, so
        // the helper's calls run under it and not under the pool thread's.
        RequestContext.copyAndSet(ctx);
        if (selectLogs == null) {
            return Boolean.TRUE;
        }
        for (DynamicObject selectLog : selectLogs) {
            // 一条日志失败不影响同组的其他日志
            try {
                String message = AsyncDeductHelper.handleAsyncLog(selectLog);
                if (message != null) {
                    LOGGER.info("异步任务未处理:{}", message);
                }
            } catch (Exception e) {
                LOGGER.error("异步任务处理失败:" + selectLog.get("batch_no"), e);
            }
        }
        return Boolean.TRUE;
    }
}
