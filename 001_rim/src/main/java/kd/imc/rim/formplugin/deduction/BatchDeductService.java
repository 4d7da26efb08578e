/*
 * Runs batch deduction over rim_select_log records one tax number at a time and writes each
 * record's outcome back to it. batchDeduct clears a shared stop flag and calls deduct for each log
 * id. It stops early only when deduct returns false because a login page was opened. deduct guards
 * each tax number with a distributed lock, skips records already handled, and rejects small-scale
 * taxpayers and tax numbers with no rim_batch_deduct config. For dkType "4" it logs in first, then
 * hands off to the private deduct, which queries, creates if needed and confirms the statistics
 * table through a DeductService. Results go through setHandleStatus, where handle_status "1" marks
 * success and "2" failure.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

public class BatchDeductService {
    private static Log LOGGER = LogFactory.getLog(BatchDeductService.class);

    /**
     * 批量加签。
     *
     * @param logIdList
     * @param plugin
     * @return
     */
    public static boolean batchDeduct(Object[] logIdList, AbstractFormPlugin plugin) {
        // Clearing the flag first means a stop requested during an earlier batch does not halt
        // this one.
        start();
        for (Object logId : logIdList) {
            // False comes back only when a login page was shown for a record, and the remaining
            // ids are then left unprocessed; true, returned for every other outcome including
            // failures, lets the loop continue.
            if (!deduct(logId, plugin, false)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 加签。
     *
     * @param logId
     * @param plugin 不为空，需要显示登录页面。
     * @param isLogin
     * @return
     */
    public static boolean deduct(Object logId, AbstractFormPlugin plugin, boolean isLogin) {
        DynamicObject logObject = BusinessDataServiceHelper.loadSingle(logId, "rim_select_log");
        if (logObject != null) {
            // The stop flag is checked per record, so after stop() each remaining record is marked
            // "2" with a forced-stop reason and saved without contacting the tax service.
            if (isStop()) {
                setHandleStatus(logObject, "2", ResManager.loadKDString("强制停止", "BatchDeductService_0", "imc-rim-formplugin"));
                SaveServiceHelper.save(new DynamicObject[]{logObject});
                return true;
            }

            String taxNo = logObject.getString("tax_no");
            // The lock is keyed on the tax number, so two runs cannot deduct for the same taxpayer
            // at once; try-with-resources releases it however this block exits.
            try (DLock dLock = LockUtils.createDLockByMd5("batch_deduct_" + taxNo, "batch_deduct_lock")) {
                // When another run holds the lock, the record is left unchanged and true is
                // returned so the batch moves on to the next id.
                if (!dLock.tryLock()) {
                    LOGGER.info("批量勾选获取税号锁失败{}",taxNo);
                    return true;
                }
                // 校验是否已处理
                String handleStatus = logObject.getString("handle_status");
                // Records with status "1" have already succeeded and are skipped; records with
                // status "2" or no status are processed again, so failed ones can be retried.
                if (!"1".equals(handleStatus)) {
                    //判断加签税号为小规模纳税人不走加签
                    if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
                        setHandleStatus(
                                logObject, "2", ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT.getName());
                        SaveServiceHelper.save(new DynamicObject[]{logObject});
                        return true;
                    }

                    // 获取配置信息
                    DynamicObject configObject = getConfig(logObject.getString("tax_no"));
                    if (null == configObject) {
                        //记录不处理原因
                        setHandleStatus(logObject, "2", ResManager.loadKDString("配置不存在", "BatchDeductService_1", "imc-rim-formplugin"));
                    } else {
                        // 收票通道
                        String dkType = DeductionConstant.getDkType(taxNo);
                        LOGGER.info("批量勾选{}收票通道:{},是否登录{}", taxNo, dkType, isLogin);
                        // The login step runs only for dkType "4", and only when the caller has
                        // not already logged in, as when resuming after the login page passes
                        // isLogin true; every other dkType goes straight to deduction.
                        if (!isLogin && "4".equals(dkType)) {
                            //全电先登录。

                            NewEtaxDeductService service = new NewEtaxDeductService(0L);

                            // 调用登录接口
                            JSONObject loginResult = service.login(taxNo);

                            JSONObject data = loginResult.getJSONObject("data");
                            if (ResultContant.isSuccess(loginResult)) {

                                if (service.needOpenLoginPage(data)) {
                                    //打开登录页面弹窗
                                    if (plugin != null) {
                                        // The log id is kept in the page cache under loginTaxNo so
                                        // the record can be picked up again once the user finishes
                                        // the login page; returning false ends the batch loop
                                        // here.
                                        plugin.getPageCache().put("loginTaxNo", logId.toString());
                                        service.showLoginPage(data, plugin, "deduct_login_batch_deduct");
                                        return false;
                                    } else {
                                        // Without a plugin there is no view to show the login page
                                        // in, so the record fails with a manual-login reason
                                        // instead.
                                        setHandleStatus(logObject, "2", ResManager.loadKDString("登录失败,需要手工登录", "BatchDeductService_2", "imc-rim-formplugin"));
                                        SaveServiceHelper.save(new DynamicObject[]{logObject});
                                        return true;
                                    }
                                }
                                isLogin = true;
                            } else {
                                // A failed login records the service's description; isLogin stays
                                // false so no deduction is attempted, and the status is saved
                                // below.
                                setHandleStatus(logObject, "2", String.format(ResManager.loadKDString("登录失败%1$s", "BatchDeductService_3", "imc-rim-formplugin"), loginResult.getString("description")));
                            }

                        } else {
                            isLogin = true;
                        }
                        if (isLogin) {
                            deduct(logObject, configObject, dkType);
                        }
                    }

                    // 记录当前处理状态
                    SaveServiceHelper.save(new DynamicObject[]{logObject});
                } else {
                    LOGGER.info("批量勾选日志记录{}状态为{}不需要处理",logId,handleStatus);
                }



            }
        }
        return true;
    }

    /**
     * Works through the statistics table states in order: query, create when not yet created, then
     * confirm when it is waiting for confirmation. For example, a query returning UN_CREATE
     * triggers createStatisticTable, and that response's status, say CREATED_CONFIRM, then drives
     * the confirm branch. A table already CONFIRMED is simply recorded as success. Each branch
     * calls setHandleStatus, and the caller saves the record.
     */
    private static void deduct(DynamicObject logObject, DynamicObject configObject, String dkType) {
        String taxNo = logObject.getString("tax_no");
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        JSONObject statisticData = new JSONObject();

        // 获取纳税组织
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(configObject.get("taxpayer_org"));

        // The service implementation is picked by the channel type and by the taxpayer
        // organization taken from the matching config row.
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, orgId);

        // 提交数据
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("batchNo", batchNo);

        String taxPeriod = "";
        JSONObject statisticTable = deductService.getStatisticTable(param);
        String createTjbbStatus = "";
        // 查询
        if (ResultContant.isSuccess(statisticTable)) {
            statisticData = statisticTable.getJSONObject("data");

            createTjbbStatus = statisticData.getString("createTjbbStatus");
            taxPeriod = statisticData.getString("taxPeriod");
            if (StatisticsStatusEnum.UN_CREATE.getCode().equals(createTjbbStatus)) {
                // 生成统计表
                param.put("requestId", UUID.randomUUID());
                statisticTable = deductService.createStatisticTable(param);
                if (!ResultContant.isSuccess(statisticTable)) {
                    String failMsg = String.format(ResManager.loadKDString("生成统计表失败:%1$s", "BatchDeductService_5", "imc-rim-formplugin"), statisticTable.getString("description"));
                    // 记录错误信息
                    setHandleStatus(logObject, "2", failMsg, statisticData);
                    return;
                }
                // Status and period are re-read from the create response, so the checks below act
                // on the table's new state rather than the queried one.
                statisticData = statisticTable.getJSONObject("data");
                createTjbbStatus = statisticData.getString("createTjbbStatus");
                taxPeriod = statisticData.getString("taxPeriod");
            }

            if (StatisticsStatusEnum.CREATED_CONFIRM.getCode().equals(createTjbbStatus)) {
                // 确认统计表
                param.put("requestId", UUID.randomUUID());
                // The config's confirm_secret is sent under both the password and confirmSecret
                // keys.
                String confirmSecret = configObject.getString("confirm_secret");
                param.put("password", confirmSecret);
                // 加签
                param.put("confirmSecret", confirmSecret);
                statisticTable = deductService.confirmStatisticTable(param);
                if (ResultContant.isSuccess(statisticTable)) {
                    statisticData.put("createTjbbStatus", StatisticsStatusEnum.CONFIRMED.getCode());
                    statisticData.put("updateTime", new Date());
                    // When neither response supplied a tax period, DeductionConstant.getSkssq
                    // gives one for the tax number so the date parse below has a value.
                    if (StringUtils.isEmpty(taxPeriod)) {
                        taxPeriod = DeductionConstant.getSkssq(taxNo);
                    }
                    DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
                    //增量更新抵扣状态
                    deductInvoiceOperateService.updateAuthenticateFlag("2", taxNo,
                            DateUtils.stringToDate(taxPeriod, "yyyyMM"), statisticData.getDate("operateTime"), new String[]{"1", "2"});
                    // 更新状态
                    setHandleStatus(logObject, "1", "", statisticData);
                } else {
                    String failMsg = String.format(ResManager.loadKDString("确认签名失败:%1$s", "BatchDeductService_6", "imc-rim-formplugin"), statisticTable.getString("description"));
                    // 记录错误信息
                    setHandleStatus(logObject, "2", failMsg, statisticData);
                }
            } else if (StatisticsStatusEnum.CONFIRMED.getCode().equals(createTjbbStatus)) {
                // An already confirmed table counts as success, and the record is marked "1" with
                // the existing statistics data.
                statisticData.put("createTjbbStatus", StatisticsStatusEnum.CONFIRMED.getCode());
                // 更新状态
                setHandleStatus(logObject, "1", "", statisticData);
            } else {
                String failMsg = String.format(ResManager.loadKDString("当前统计表状态是[%1$s]，不能确认签名", "BatchDeductService_7", "imc-rim-formplugin"), StatisticsStatusEnum.getNameByCode(createTjbbStatus));
                // 记录错误信息
                setHandleStatus(logObject, "2", failMsg, statisticData);
            }
        } else {
            String failMsg = String.format(ResManager.loadKDString("查询统计表失败:%1$s", "BatchDeductService_4", "imc-rim-formplugin"), statisticTable.getString("description"));
            // 记录错误信息
            setHandleStatus(logObject, "2", failMsg, statisticData);
            return;
        }
    }

    /**
     * @param logObject
     * @param status
     * @param desc
     */
    public static void setHandleStatus(DynamicObject logObject, String status, String desc) {
        // Shorthand for recording a status and reason without statistics data, leaving
        // result_json_tag, statistics_status and tax_period untouched.
        setHandleStatus(logObject, status, desc, null);

    }

    /**
     * @param logObject
     * @param status
     * @param desc
     * @param statisticData
     */
    public static void setHandleStatus(DynamicObject logObject, String status, String desc, JSONObject statisticData) {
        // With statistics data, the raw JSON, its status and its tax period are copied onto the
        // record, and the status is also cached per tax number through DeductionUtils.
        if (statisticData != null) {
            String skssq = statisticData.getString("taxPeriod");
            String createTjbbStatus = statisticData.getString("createTjbbStatus");
            logObject.set("result_json_tag", statisticData.toJSONString());
            logObject.set("statistics_status", createTjbbStatus);
            if (StringUtils.isNotBlank(createTjbbStatus)) {
                //缓存一份。
                DeductionUtils.setStatisticsStatusCahche(logObject.getString("tax_no"), createTjbbStatus);
            }
            // tax_period is overwritten only when the data carries a period, parsed with the
            // yyyyMM pattern.
            if (StringUtils.isNotEmpty(skssq)) {
                Date taxPeriod = DateUtils.stringToDate(skssq, "yyyyMM");
                logObject.set("tax_period", taxPeriod);
            }
        }
        if (StringUtils.isNotEmpty(status)) {
            logObject.set("handle_status", status);
        }
        if (StringUtils.isNotEmpty(status)) {
            logObject.set("description", desc);
        }
        // update_time is stamped on every call, even when status is empty and nothing else
        // changes.
        logObject.set("update_time", new Date());

    }

    private static DynamicObject getConfig(String taxNo) {
        // Matches config bills by the tax number of an entry row; queryOne returns one flattened
        // row holding that entry's organization, name, tax number and confirm secret, or null when
        // no bill has the tax number.
        QFilter taxNoFilter = new QFilter("userorg.taxpayer_tax_no","=",taxNo);
        DynamicObject configObject = QueryServiceHelper.queryOne("rim_batch_deduct","id,name,userorg.taxpayer_org AS taxpayer_org,userorg.taxpayer_name AS taxpayer_name,userorg.taxpayer_tax_no AS taxpayer_tax_no,userorg.confirm_secret AS confirm_secret",taxNoFilter.toArray());
       return configObject;
    }

    /**
     * @return
     */
    private static boolean isStop() {
        // The flag lives in CacheHelper, so a stop() from any caller is seen by a batch running
        // elsewhere that reads the same cache.
        return "1".equals(CacheHelper.get("BatchDeduct_Stop"));
    }

    /***
     *
     * 设置被停止
     */
    public static void stop() {
        // The flag is stored with a timeout of 300, so it lapses on its own; start() also removes
        // it when each batch begins.
        CacheHelper.put("BatchDeduct_Stop", "1", 300);
    }


    private static void start() {
        CacheHelper.remove("BatchDeduct_Stop");
    }
}
