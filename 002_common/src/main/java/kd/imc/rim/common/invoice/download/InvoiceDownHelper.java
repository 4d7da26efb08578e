/*
 * Routes a download log to a download service chosen by its "inout" code, then provides follow-up
 * steps that work on the same batch records. downInvoice takes most services from
 * InvoiceDownServiceFactory and returns that service's JSON result; when no service fits, it
 * returns an error result with code "0203". updateSuccessStatus and dealInvoice both read the
 * rim_down_account rows that share a log's batch_no: the first counts their statuses to mark the
 * batch successful, and the second passes rows that are not yet saved to input or output invoice
 * processing. updateDescription and getDownloadedTaxFileNos are smaller helpers that save a
 * description on failed logs and find serial numbers whose tax files are complete.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.impl.InputInvoiceDealService;
import kd.imc.rim.common.invoice.download.impl.InvoiceTableDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.OutputInvoiceDealService;

public class InvoiceDownHelper {

    private static Log LOGGER = LogFactory.getLog(InvoiceDownHelper.class);

    /**
     * Public code sets that callers compare string codes against; each is a mutable HashSet, so
     * any change made through one of them is seen by every user.
     */
    public static final Set<String> ALLOW_REAPPLY_TASK = Sets.newHashSet("7", "5");

    public static final Set<String> ALLOW_REAPPLY_INOUT_TYPE = Sets.newHashSet("1", "2", "3", "7", "9");

    public static final Set<String> ALLOW_REAPPLY_SELECT_TYPE = Sets.newHashSet("2", "3", "5", "7");

    public static final Set<String> ALLOW_REAPPLY_SELECT_TYPE_GX = Sets.newHashSet("1", "2", "3", "5");

    /**
     * Passes login as false.
     */
    public static JSONObject downInvoice(DynamicObject logObject, InvoiceDownService downService, RequestContext rc) {
        return downInvoice(logObject, downService, rc, false);
    }

    /**
     * A null service makes the default branch ask the factory for an in_output service.
     */
    public static JSONObject downInvoice(DynamicObject logObject, RequestContext rc) {
        return downInvoice(logObject, null, rc, false);
    }

    /**
     * Chooses the branch by the log's "inout" code. Exceptions are caught only in the incremental
     * branch ("4"/"5"); in every other branch a service exception reaches the caller.
     */
    public static JSONObject downInvoice(DynamicObject logObject, InvoiceDownService downService, RequestContext rc,
            boolean login) {
        // A null log returns at once, so no elapsed time is logged for it.
        if (logObject == null) {
            return ResultContant.createJSONObject("0203",
                    ResManager.loadKDString("数据为空", "InvoiceDownHelper_0", "imc-rim-common"));
        }
        // Start time for the elapsed-time log near the end; early returns skip that log.
        long start = System.currentTimeMillis();
        String inout = logObject.getString("inout");
        String taxNo = logObject.getString("tax_no");
        JSONObject result = null;
        // 4、5:乐企增量下载
        if ("4".equals(inout) || "5".equals(inout)) {
            LqIncrementDownResultDealTask dealTask = new LqIncrementDownResultDealTask();
            // The deduction type is converted before the check, so only a tax number whose
            // converted type is "5" can run an incremental download.
            String dkType = DeductionConstant.getDkType(taxNo);
            dkType = InvoiceDownloadConstant.convertLqCollect(taxNo, dkType);
            if (!"5".equals(dkType)) {
                // 不支持乐企
                result = ResultContant.createJSONObject("0203",
                        String.format(ResManager.loadKDString("当前税号[%1$s]未配置乐企归集功能",
                                "InvoiceDownHelper_4", "imc-rim-common"), taxNo));
                // Unlike the other early returns, this refusal is written to the log (gov_status
                // "7" plus a description) and saved before returning.
                logObject.set("gov_status", "7");
                dealTask.setDescription(logObject, result);
                SaveServiceHelper.save(new DynamicObject[] { logObject });
                return result;
            }
            try {
                // A failure becomes a "0203" result carrying the exception message and is logged
                // with batch_no; the log record is not saved here.
                result = dealTask.invoiceDown(logObject, rc);
            } catch (Exception e) {
                result = ResultContant.createJSONObject("0203",
                        String.format(ResManager.loadKDString("增量下载失败:%1$s",
                                "InvoiceDownHelper_1", "imc-rim-common"), e.getMessage()));
                LOGGER.error("下载增量发票失败:" + logObject.get("batch_no"), e);
            }
        } else if ("6".equals(inout)) {
            // Uses the two-argument factory overload, so login is always false for initial
            // download, whatever the caller passed.
            InvoiceDownService downServiceInit = InvoiceDownServiceFactory
                    .newInstanceForDown("input_init_down", taxNo);
            if (downServiceInit == null) {
                return ResultContant.createJSONObject("0203", String
                        .format(ResManager.loadKDString("税号[%s]不支持初始化下载", "InvoiceDownHelper_2", "imc-rim-common"), taxNo));
            }
            result = downServiceInit.invoiceDown(logObject, rc);
        } else if ("3".equals(inout)) {
            // Table download is built directly rather than through the factory, and it receives
            // the login flag.
            InvoiceDownService downTable = new InvoiceTableDownServiceImpl(login);
            result = downTable.invoiceDown(logObject, rc);
        } else if ("7".equals(inout) || "8".equals(inout)) {
            // 文件下载
            InvoiceDownService downFileService = InvoiceDownServiceFactory.newInstanceForDown("invoice_file_down", taxNo, login);
            if (downFileService == null) {
                return ResultContant.createJSONObject("0203", String
                        .format(ResManager.loadKDString("税号[%s]不支持文件下载", "InvoiceDownHelper_3", "imc-rim-common"), taxNo));
            }
            result = downFileService.invoiceDown(logObject, rc);
        } else if ("9".equals(inout)) {
            // 农产品发票下载
            InvoiceDownService downAgricService = InvoiceDownServiceFactory.newInstanceForDown("agric_invoice_down", taxNo, login);
            if (downAgricService == null) {
                return ResultContant.createJSONObject("0203", String
                        .format(ResManager.loadKDString("税号[%s]不支持农产品下载", "InvoiceDownHelper_5", "imc-rim-common"), taxNo));
            }
            result = downAgricService.invoiceDown(logObject, rc);
        } else {
            // 进销项发票下载
            if (downService == null) {
                // A service passed in by the caller takes precedence; otherwise the factory's
                // default branch picks one by the converted deduction type. This branch also
                // handles a null or unknown inout code.
                downService = InvoiceDownServiceFactory.newInstanceForDown("in_output", taxNo, login);
            }
            if (downService == null) {
                return ResultContant.createJSONObject("0203", String
                        .format(ResManager.loadKDString("税号[%s]不支持进销项下载", "InvoiceDownHelper_6", "imc-rim-common"), taxNo));
            }
            result = downService.invoiceDown(logObject, rc);
        }
        // Elapsed milliseconds since start, logged only on paths that reach the end.
        LOGGER.info("{}-{}下载耗时:{}", taxNo, logObject.get("batch_no"), System.currentTimeMillis() - start);
        return result;
    }


    /**
     * 批次下的明细均为保存成功、无变化或文件下载失败时，批次更新为成功
     */
    public static void updateSuccessStatus(DynamicObject[] downLogs) {
        if (ObjectUtils.isEmpty(downLogs)) {
            return;
        }
        // Only logs whose gov_status appears in UPDATE_STATUS are recounted; all other logs are
        // left untouched and are not saved.
        List<String> list = Arrays.asList(InvoiceDownloadConstant.UPDATE_STATUS);
        for (DynamicObject log : downLogs) {
            if (list.contains(log.getString("gov_status"))) {
                int flag = 0;
                int fileFail = 0;
                String batchNo = log.getString("batch_no");
                QFilter qFilterNo = new QFilter("batch_no", "=", batchNo);
                DynamicObjectCollection account = QueryServiceHelper.query("rim_down_account","status", new QFilter[]{qFilterNo});
                for (DynamicObject dynamicObject : account) {
                    String status = dynamicObject.getString("status");
                    // Statuses "1" and "3" count as success. Status "11" is counted separately, so
                    // it does not raise success_num but still allows the batch to finish.
                    if ("1".equals(status) || "3".equals(status)) {
                        // 保存成功或者没变化
                        flag ++;
                    }
                    if ("11".equals(status)) {
                        // PDF下载失败
                        fileFail ++;
                    }
                }
                //更新成功条数
                log.set("success_num", flag);
                log.set("modifytime", new Date());
                // Every account row must be "1", "3" or "11". For example, 10 rows with 8
                // successes and 2 "11" give 8+2=10, so gov_status becomes "1" and success_num
                // stays 8. A batch with no rows also passes, because 0 equals 0.
                if ((flag + fileFail) == account.size()) {
                    log.set("gov_status", "1");
                    log.set("description", null);
                    try {
                        // 销项文件下载任务，推送批次结果给开票
                        if("8".equals(log.getString("inout"))){
                            JSONObject param = new JSONObject(3);
                            param.put("batchNo", log.getString("taskno"));
                            param.put("totalNum", log.getInt("total_num"));
                            param.put("successNum", log.getString("success_num"));
                            // The push runs once on a thread pool with the request context. An
                            // exception thrown inside the task happens on that thread and is not
                            // caught by the surrounding try.
                            ThreadPools.executeOnceIncludeRequestContext("InvoiceDownHelper-updateBatchSuccessSize", () -> {
                                LOGGER.info("销项文件下载，推送批次号结果给开票-参数{}",param);
                                LOGGER.info("销项文件下载，推送批次号结果给开票-结果{}", updateBatchSuccessSize(param));
                            });
                        }
                    }catch (Exception e){
                        LOGGER.info("处理销项发票文件异常",e);
                    }
                }
                // 保存批次状态
                SaveServiceHelper.save(new DynamicObject[] { log });
            }
        }
    }

    public static JSONObject updateBatchSuccessSize(JSONObject param) {
        // Calls the imc/sim InvoiceAddServiceImpl service. A blank reply gives null; any other
        // reply is cast to String and parsed as JSON.
        Object result = DispatchServiceHelper.invokeBizService("imc", "sim", "InvoiceAddServiceImpl",
                "updateBatchSuccessSize", new Object[] { param });
        if (StringUtils.isBlank(result)) {
            return null;
        }
        return JSONObject.parseObject((String)result);
    }

    /**
     * 按批次处理已下载的发票
     *
     * @param batchNos 批次号
     */
    public static void dealInvoice(Set<String> batchNos) {
        if (CollectionUtils.isEmpty(batchNos)) {
            return;
        }
        // Each batch is handled on its own; a batch with no rows to work on is skipped and the
        // loop moves to the next.
        for(String batchNo : batchNos) {
            QFilter filter = new QFilter("batch_no", "=", batchNo);
            // 按批次查询状态
            DynamicObjectCollection accountCollection =
                    QueryServiceHelper.query("rim_down_account","id,status,serial_no,data_type_tb", new QFilter[]{filter});
            if (CollectionUtils.isEmpty(accountCollection)) {
                continue;
            }
            // 排除状态为1的明细
            accountCollection.removeIf(s -> "1".equals(s.getString("status")));
            if (CollectionUtils.isEmpty(accountCollection)) {
                continue;
            }
            // The first remaining row's data_type_tb decides both the rim_down_input filter and
            // which service handles the whole batch.
            String dataType = accountCollection.get(0).getString("data_type_tb");
            // 按流水号查询下载明细
            List<Object> serialNoList =
                    accountCollection.stream().map(s -> s.get("serial_no")).collect(Collectors.toList());
            QFilter serialNoFilter = new QFilter("serial_no", "in", serialNoList);
            QFilter infilter = new QFilter("inout", "=", dataType);
            DynamicObjectCollection inputCollection =
                    QueryServiceHelper.query("rim_down_input","id", new QFilter[]{serialNoFilter, infilter});
            if (CollectionUtils.isEmpty(inputCollection)) {
                continue;
            }
            List<Object> idList = inputCollection.stream().map(s -> s.get("id")).collect(Collectors.toList());
            InvoiceDealService dealService = null;
            // Types "2" and "8" go to output processing; any other type goes to input processing.
            if ("2".equals(dataType) || "8".equals(dataType)) {
                dealService = new OutputInvoiceDealService(RequestContext.get(), idList);
            } else {
                dealService = new InputInvoiceDealService(RequestContext.get(), idList);
            }
            dealService.deal(RequestContext.get(), idList);
        }
    }

    public static void updateDescription(List<DynamicObject> downLogs, String description) {
        // Nothing happens for an empty list or an empty description.
        if (CollectionUtils.isEmpty(downLogs) || StringUtils.isEmpty(description)) {
            return;
        }
        // The service is fetched only so its setDescription can be called; the arguments fix the
        // deduction type as "2" and pass "1" as the tax number.
        InvoiceDownService service =
                InvoiceDownServiceFactory.newInstanceForDownByDkType("in_output", "2", "1");
        List<DynamicObject> updateLogs = new ArrayList<>(8);
        for (DynamicObject dynamicObject : downLogs) {
            String govStatus = dynamicObject.getString("gov_status");
            // Only logs with gov_status "2" or "6" get the description; all others are skipped.
            if (!"2".equals(govStatus) && !"6".equals(govStatus)) {
                continue;
            }
            service.setDescription(dynamicObject, description);
            // 更新修改时间
            dynamicObject.set("modifytime", new Date());
            updateLogs.add(dynamicObject);
        }
        // Saves in one call, and only when at least one log changed.
        if (!CollectionUtils.isEmpty(updateLogs)) {
            SaveServiceHelper.save(updateLogs.toArray(new DynamicObject[] {}));
        }
    }

    /**
     * 根据流水号查询发票文件，获取文件url(pdf,xml,ofd)全部有值的流水号
     *
     * @param serialNos 流水号
     * @return 文件已下载的流水号
     */
    public static Set<String> getDownloadedTaxFileNos(Object[] serialNos) {
        Set<String> existSerialNos = Sets.newHashSet();
        // Empty or null input gives an empty set without running a query.
        if (ObjectUtils.isEmpty(serialNos)) {
            return existSerialNos;
        }
        QFilter serialNosFilter = new QFilter("serial_no", "in", serialNos);
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice_file",
                "serial_no,tax_pdf_url,tax_xml_url,tax_ofd_url", serialNosFilter.toArray());
        if (!CollectionUtils.isEmpty(collection)) {
            for (DynamicObject file : collection) {
                // All three URLs must be non-empty. A file with a pdf and an xml URL but an empty
                // ofd URL leaves its serial number out.
                if (StringUtils.isNotEmpty(file.getString("tax_pdf_url"))
                        && StringUtils.isNotEmpty(file.getString("tax_ofd_url"))
                        && StringUtils.isNotEmpty(file.getString("tax_xml_url"))) {
                    existSerialNos.add(file.getString("serial_no"));
                }
            }
        }
        return existSerialNos;
    }

}
