/*
 * Sends stored asynchronous deduction log records to the service that queries their outcome, and
 * routes the abandonment of pending tasks. The select, recorded and agricultural handlers pick an
 * implementation from the taxpayer's dkType through DeductionConstant and DeductServiceFactory,
 * while statistics records pick one from operate_type. Each handler calls its service once and
 * turns a missing implementation or a thrown exception into a localized message prefixed with the
 * tax number; null means the record was handled. handleAsyncLog does not pass on the handlers'
 * messages and returns non-null only for an unsupported select_type. Abandonment uses
 * NewEtaxAsyncDeductSelectService, or its NewAsyncAgrichandleService subtype for select type "8".
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.deduction.impl.AsyncStatisticConfirmQueryServiceImpl;
import kd.imc.rim.common.invoice.deduction.impl.AsyncStatisticCreateQueryServiceImpl;
import kd.imc.rim.common.invoice.deduction.impl.NewAsyncAgrichandleService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxAsyncDeductSelectService;

/**
 * 异步同步各类型结果返回
 */
public class AsyncDeductHelper {

    private static final Log LOGGER = LogFactory.getLog(AsyncDeductHelper.class);

    public static final String OPERATETYPE_UPDATE = "1";
    public static final String OPERATETYPE_DOWN = "2";

    /**
     * select_type "1" and "2" share the select handler, "6" goes to statistics, "7" to the
     * recorded-commit query and "8" to the agricultural query. Any other value, including null, is
     * logged and returned as a message.
     */
    public static String handleAsyncLog(DynamicObject selectLog) {

        String taxNo = selectLog.getString("tax_no");
        String selectType = selectLog.getString("select_type");
        if ("1".equals(selectType)
                || "2".equals(selectType)) {
            handleSelect(selectLog, taxNo);
        } else if ("6".equals(selectType)) {
            handleStatistic(selectLog, taxNo);
        } else if ("7".equals(selectType)) {
            handleRecorded(selectLog, taxNo);
        } else if ("8".equals(selectType)) {
            handleAgric(selectLog, taxNo);
        } else {
            LOGGER.info("{}不支持的类型:{}", taxNo, selectType);
            return String.format(ResManager.loadKDString("%1$s-不支持的类型:%2$s",
                    "AsyncDeductHelper_0", "imc-rim-common", new Object[0]), taxNo, selectType);
        }
        return null;
    }

    /**
     * 处理农产品
     */
    private static String handleAgric(DynamicObject selectLog, String taxNo) {

        // The tax number decides dkType, and dkType decides which implementation the factory
        // returns; null means none is configured for that dkType.
        String dkType = DeductionConstant.getDkType(taxNo);
        AsyncDeductSelectService deductSelectService = DeductServiceFactory.newInstanceForAsyncAgricHandle(dkType);
        if (deductSelectService == null) {
            LOGGER.info("{}税局接口配置错误", taxNo);
            return String.format(ResManager.loadKDString("%1$s-税局接口配置错误",
                    "AsyncDeductHelper_1", "imc-rim-common", new Object[0]), taxNo);
        }
        try {
            // Uses the same querySelectResult call as the select path, but on the implementation
            // from the agricultural factory method.
            deductSelectService.querySelectResult(selectLog);
        } catch (Exception e) {
            // batch_no is logged with the stack trace so that a failure can be traced back to its
            // log record.
            LOGGER.error(taxNo + "查询农产品处理结果错误:" + selectLog.get("batch_no"), e);
            return String.format(ResManager.loadKDString("%1$s-查询农产品处理结果错误",
                    "AsyncDeductHelper_5", "imc-rim-common", new Object[0]), taxNo);
        }
        return null;
    }

    /**
     * 查询入账提交结果
     */
    private static String handleRecorded(DynamicObject selectLog, String taxNo) {

        String dkType = DeductionConstant.getDkType(taxNo);
        AsyncDeductSelectService deductSelectService = DeductServiceFactory.newInstanceForAsyncQueryResultRecorded(dkType);
        if (deductSelectService == null) {
            LOGGER.info("{}税局接口配置错误", taxNo);
            return String.format(ResManager.loadKDString("%1$s-税局接口配置错误",
                    "AsyncDeductHelper_1", "imc-rim-common", new Object[0]), taxNo);
        }
        try {
            // Recorded results use queryRecordedCommitResult. On failure the message reuses the
            // select-result text key AsyncDeductHelper_2.
            deductSelectService.queryRecordedCommitResult(selectLog);
        } catch (Exception e) {
            LOGGER.error(taxNo + "查询勾选结果错误:" + selectLog.get("batch_no"), e);
            return String.format(ResManager.loadKDString("%1$s-查询勾选结果错误",
                    "AsyncDeductHelper_2", "imc-rim-common", new Object[0]), taxNo);
        }
        return null;
    }

    /**
     * 处理勾选/下载勾选状态
     */
    private static String handleSelect(DynamicObject selectLog, String taxNo) {

        String dkType = DeductionConstant.getDkType(taxNo);
        AsyncDeductSelectService deductSelectService = DeductServiceFactory.newInstanceForAsyncDeductSelect(dkType);
        if (deductSelectService == null) {
            LOGGER.info("{}税局接口配置错误", taxNo);
            return String.format(ResManager.loadKDString("%1$s-税局接口配置错误",
                    "AsyncDeductHelper_1", "imc-rim-common", new Object[0]), taxNo);
        }
        try {
            // Failures are caught here, so one bad record does not stop a caller from processing
            // the remaining logs.
            deductSelectService.querySelectResult(selectLog);
        } catch (Exception e) {
            LOGGER.error(taxNo + "查询勾选结果错误:" + selectLog.get("batch_no"), e);
            return String.format(ResManager.loadKDString("%1$s-查询勾选结果错误",
                    "AsyncDeductHelper_2", "imc-rim-common", new Object[0]), taxNo);
        }
        return null;
    }

    /**
     * 根据统计日志处理结果查询
     */
    private static String handleStatistic(DynamicObject selectLog, String taxNo) {

        // The implementation depends on operate_type, not dkType: "7" and "-7" both go to the
        // create query and "8" to the confirm query.
        AsyncDeductQueryService service = null;
        String operateType = selectLog.getString("operate_type");
        if ("7".equals(operateType) || "-7".equals(operateType)) {//统计批任务创建
            service = new AsyncStatisticCreateQueryServiceImpl();
        } else if ("8".equals(operateType)) {//统计结果确认
            service = new AsyncStatisticConfirmQueryServiceImpl();
        }
        // Any other operate_type, including null, returns the unsupported-type message naming that
        // operate_type.
        if (service == null) {
            LOGGER.info("{}不支持的类型:{}", taxNo, operateType);
            return String.format(ResManager.loadKDString("%1$s-不支持的类型:%2$s",
                    "AsyncDeductHelper_0", "imc-rim-common", new Object[0]), taxNo, operateType);
        }
        try {
            service.getResult(selectLog);
        } catch (Exception e) {
            LOGGER.error(taxNo + "查询统计表结果错误:" + selectLog.get("batch_no"), e);
            return String.format(ResManager.loadKDString("%1$s-查询统计表结果错误",
                    "AsyncDeductHelper_3", "imc-rim-common", new Object[0]), taxNo);
        }
        return null;
    }

    /**
     * Types "2" and "8" share one abandonment path and "7" has its own. Every other type,
     * including "1" and "6", does nothing here. successBatchNoMap is passed to the service
     * unchanged.
     */
    public static void abandonTask(List<DynamicObject> logs, String selectType, Map<String, String> successBatchNoMap) {

        if ("2".equals(selectType) || "8".equals(selectType)) {
            handleSelectAgricAbandon(logs, selectType, successBatchNoMap);
        } else if ("7".equals(selectType)) {
            handleRecordedAbandon(logs, successBatchNoMap);
        }
    }

    /**
     * 弃单入账任务
     */
    private static void handleRecordedAbandon(List<DynamicObject> logs, Map<String, String> successBatchNoMap) {

        // A new service instance is created for every call, so no state carries over between
        // batches.
        NewEtaxAsyncDeductSelectService newEtaxAsyncDeductSelectService = new NewEtaxAsyncDeductSelectService();
        newEtaxAsyncDeductSelectService.handleRecordedAbandon(logs, successBatchNoMap);
    }

    /**
     * 弃单勾选/农产品任务
     */
    private static void handleSelectAgricAbandon(List<DynamicObject> logs, String selectType, Map<String, String> successBatchNoMap) {

        NewEtaxAsyncDeductSelectService newEtaxAsyncDeductSelectService = new NewEtaxAsyncDeductSelectService();
        if ("8".equals(selectType)) {
            // Type "8" swaps in the agricultural subtype, which receives the same
            // handleSelectAgricAbandon call.
            newEtaxAsyncDeductSelectService = new NewAsyncAgrichandleService();
        }
        newEtaxAsyncDeductSelectService.handleSelectAgricAbandon(logs, successBatchNoMap);
    }
}
