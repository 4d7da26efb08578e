/*
 * After a tax-bureau login for one tax number, this checks the deduction statistics table for that
 * number. If the table is not created yet, it creates it. If the table is waiting for
 * confirmation, it confirms it with the configured secret, and on success updates the authenticate
 * flag of the period's invoices. A distributed lock per tax number stops two runs for the same
 * number from overlapping. Each path that gets the lock, including login failure and rejected
 * channels, ends in insertLog, which writes one select log entry. A run that cannot get the lock
 * only writes an info log line.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.SelectAccountService;
import kd.imc.rim.common.invoice.model.SelectLog;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

/**
 * 抵扣查询-批量生成统计表
 */
public class BatchDeductLoginOperateService extends DeductionLoginOperateService {

    private static Log LOGGER = LogFactory.getLog(BatchDeductLoginOperateService.class);

    public BatchDeductLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        super(type, currentOrgId, plugin);
    }

    public BatchDeductLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin, Consumer<String> consumer) {
        super(type, currentOrgId, plugin, consumer);
    }

    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj,
                                      String failMsg) {
        LOGGER.info("批量生成统计表:{}-税局通道{}", taxNo, dkType);
        // The lock name includes the tax number, so only runs for the same number block each
        // other. try-with-resources releases the lock on every return. When tryLock returns false,
        // another run is working on this number and the else branch only logs.
        try (DLock dLock = LockUtils.createDLockByMd5("batch_deduct_" + taxNo, "batch_deduct_lock")) {
            if (dLock.tryLock()) {
                // The batch number comes from the tax number. It is sent with every
                // statistic-table call and stored in the log entry, so the calls and the log share
                // one batch.
                String batchNo = UUID.getBatchNoByTaxNo(taxNo);
                String createTjbbStatus = "";
                String taxPeriod = "";
                // statisticData starts empty so that an early insertLog call reads a null period
                // and status. With no status the entry gets handle status "2" and no tax period.
                JSONObject statisticData = new JSONObject();
                Long orgId = configObj.getLong("taxpayer_org");
                // A login failure is logged as it is, and no deduction service is created.
                if (StringUtils.isNotEmpty(failMsg)) {
                    insertLog(batchNo, taxNo, orgId, failMsg, statisticData);
                    return;
                }

                // Channels "3" and "5" are rejected with a message saying their interface is
                // asynchronous and cannot be batch-processed.
                if ("3".equals(dkType) || "5".equals(dkType)) {
                    failMsg = ResManager.loadKDString("航信接口是异步操作,无法批量操作", "BatchDeductLoginOperateService_14", "imc-rim-formplugin");
                    insertLog(batchNo, taxNo, orgId, failMsg, statisticData);
                    return;
                }

                DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
                JSONObject param = new JSONObject();
                param.put("taxNo", taxNo);
                param.put("batchNo", batchNo);

                JSONObject statisticTable = deductService.getStatisticTable(param);
                if (!ResultContant.isSuccess(statisticTable)) {
                    failMsg = String.format(ResManager.loadKDString("查询统计表失败:%1$s", "BatchDeductLoginOperateService_10", "imc-rim-formplugin", new Object[0]), statisticTable.getString("description"));
                    insertLog(batchNo, taxNo, orgId, failMsg, statisticData);
                    return;
                }

                // From here statisticData holds the bureau's data, so every later insertLog
                // records the status and period the bureau returned.
                statisticData = statisticTable.getJSONObject("data");
                createTjbbStatus = statisticData.getString("createTjbbStatus");
                taxPeriod = statisticData.getString("taxPeriod");
                // Only the not-created status triggers creation. The status and period are then
                // re-read from the create response, so a table that comes back already waiting for
                // confirmation is confirmed in the same run.
                if (StatisticsStatusEnum.UN_CREATE.getCode().equals(createTjbbStatus)) {
                    // Each request to the bureau gets its own new requestId. The same id is never
                    // reused between create and confirm.
                    param.put("requestId", UUID.randomUUID());
                    statisticTable = deductService.createStatisticTable(param);
                    if (!ResultContant.isSuccess(statisticTable)) {
                        failMsg = String.format(ResManager.loadKDString("生成统计表失败:%1$s", "BatchDeductLoginOperateService_11", "imc-rim-formplugin", new Object[0]), statisticTable.getString("description"));
                        insertLog(batchNo, taxNo, orgId, failMsg, statisticData);
                        return;
                    }
                    statisticData = statisticTable.getJSONObject("data");
                    createTjbbStatus = statisticData.getString("createTjbbStatus");
                    taxPeriod = statisticData.getString("taxPeriod");
                }

                // Confirmation runs only in the created-awaiting-confirmation state. Any other
                // status, including one already confirmed, fails with a message naming that
                // status, so the log entry gets handle status "2".
                if (StatisticsStatusEnum.CREATED_CONFIRM.getCode().equals(createTjbbStatus)) {
                    param.put("requestId", UUID.randomUUID());
                    String confirmSecret = configObj.getString("confirm_secret");
                    // The confirm secret is sent under both the "password" and "confirmSecret"
                    // keys.
                    param.put("password", confirmSecret);
                    param.put("confirmSecret", confirmSecret);
                    statisticTable = deductService.confirmStatisticTable(param);
                    if (ResultContant.isSuccess(statisticTable)) {
                        // The local data is marked CONFIRMED so that insertLog sees the confirmed
                        // status and records success.
                        statisticData.put("createTjbbStatus", StatisticsStatusEnum.CONFIRMED.getCode());
                        statisticData.put("updateTime", new Date());
                        if (StringUtils.isEmpty(taxPeriod)) {
                            // This fallback period only feeds the flag update below. insertLog
                            // still reads the period from statisticData, which keeps the value the
                            // bureau returned.
                            taxPeriod = DeductionConstant.getSkssq(taxNo);
                        }
                        Date operateTime = statisticData.getDate("operateTime");
                        DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
                        // The period string is parsed as yyyyMM, for example "202401" becomes 1
                        // January 2024. The operate time comes from the bureau data.
                        deductInvoiceOperateService.updateAuthenticateFlag("2", taxNo, DateUtils.stringToDate(taxPeriod, "yyyyMM"), operateTime, new String[]{"1", "2"});
                    } else {
                        failMsg = String.format(ResManager.loadKDString("确认签名失败:%1$s", "BatchDeductLoginOperateService_12", "imc-rim-formplugin", new Object[0]), statisticTable.getString("description"));
                    }
                } else {
                    failMsg = String.format(ResManager.loadKDString("当前统计表状态是[%1$s]，不能确认签名", "BatchDeductLoginOperateService_13", "imc-rim-formplugin", new Object[0]), StatisticsStatusEnum.getNameByCode(createTjbbStatus));
                }
                // One log entry is written for the confirm step, whether it succeeded or failed.
                insertLog(batchNo, taxNo, orgId, failMsg, statisticData);
            } else {
                LOGGER.info("批量生成统计表:{}正在处理中", taxNo);
            }
        }
    }

    /**
     * Writes one select log entry of select type "6" and operate type "9". The period and
     * statistics status are read from statisticData, not from the caller's local variables, and
     * statisticData is stored as the result JSON.
     */
    private void insertLog(String batchNo, String taxNo, Long orgId, String failMsg, JSONObject statisticData) {
        String skssq = statisticData.getString("taxPeriod");
        String status = statisticData.getString("createTjbbStatus");
        LOGGER.info("批量抵扣结果{}-{}-[{}]", taxNo, StringUtils.isEmpty(failMsg) ? "成功" : failMsg, status);
        SelectLog selectLog = new SelectLog();
        selectLog.setBatchNo(batchNo);
        selectLog.setDescription(failMsg);
        selectLog.setSelectType("6");
        selectLog.setOperateType("9");
        selectLog.setSelectOperaType("1");
        selectLog.setOrgId(orgId);
        selectLog.setTaxNo(taxNo);
        // An entry counts as handled ("1") only when there is no fail message and the status is
        // CONFIRMED. For example, an empty message with status still "created" gives "2".
        boolean success = StringUtils.isEmpty(failMsg) && StatisticsStatusEnum.CONFIRMED.getCode().equals(status);
        selectLog.setHandleStatus(success ? "1" : "2");
        selectLog.setSelectType("6");
        selectLog.setStatisticsStatus(status);
        selectLog.setResultJson(statisticData);
        Date taxPeriod = null;
        // The tax period is set only when the data carries one. Early failures leave it unset.
        if (StringUtils.isNotEmpty(skssq)) {
            taxPeriod = DateUtils.stringToDate(skssq, "yyyyMM");
            selectLog.setTaxPeriod(taxPeriod);
        }
        SelectAccountService.insertSelectLog(selectLog);
    }
}
