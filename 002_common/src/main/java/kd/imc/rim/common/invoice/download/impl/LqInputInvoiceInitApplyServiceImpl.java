/*
 * Requests the initial download of unselected input invoices for one tax number through
 * LqConvertUtil's "DeductApiService". divideObject first filters out some cases: air and train
 * electronic invoices when output_download is "2", and small-scale taxpayers. It then takes a
 * distributed lock per tax number and, from a configured day of the month onward, calls
 * applyCurrentData once for each entry of INIT_INVOICE_TYPES with data type "6". applyCurrentData
 * checks this month's rim_down_log records and decides whether to call applyInputOutDownInvoice.
 * On success, applyInputOutDownInvoice hands the returned pclsh to the inherited
 * convertApplyResult and dealResult.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.LqConvertUtil;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 乐企未勾选发票初始化申请服务
 **/

public class LqInputInvoiceInitApplyServiceImpl extends InputOutInvoiceApplyService {

    private static final Log LOGGER = LogFactory.getLog(LqInputInvoiceInitApplyServiceImpl.class);
    /**
     * The array holds an empty string followed by the customs and withholding aws codes, so each
     * locked run makes exactly three apply attempts.
     */
    private static final String[] INIT_INVOICE_TYPES = {"", InputInvoiceTypeEnum.HGJKS.getAwsType(),
            InputInvoiceTypeEnum.WITHHOLDING.getAwsType(),};

    @Override
    public void divideObject(DynamicObject initDynamicObject, Long orgId, String taxNo, List<Map<String, Date>> initDateList) {
        // Checked before the small-scale and lock steps, so these invoice types return without
        // touching the lock.
        if ("2".equals(initDynamicObject.getString("output_download"))
                && (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getAwsType().equals(initDynamicObject.getString("invoice_type"))
                || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getAwsType().equals(initDynamicObject.getString("invoice_type")))) {
            LOGGER.info("乐企进项未勾选发票初始化-销项下载，暂不下载数电飞机、数电火车发票");
            return;
        }
        if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
            LOGGER.info("税号:{}为小规模纳税人,不支持下载未勾选发票", taxNo);
            return;
        }
        // The key contains the tax number, so only runs for the same tax number exclude each
        // other. When tryLock fails, nothing is applied and nothing is logged.
        String lockKey = "InvoiceDownInitApplyLock" + "-" + taxNo;
        try (DLock lock = LockUtils.createDLockByMd5(lockKey, "InvoiceDownInitApplyLock")) {
            if (lock.tryLock()) {
                LOGGER.info("开始申请未勾选发票初始化数据:{}", taxNo);
                Calendar cal = Calendar.getInstance(); //使用日历类
                Date dateNow = new Date();
                cal.setTime(dateNow); //设置当前时间
                // The value read from lq_init_apply_days sets the gate. For example, a value of 5
                // means runs on days 1 to 4 apply nothing and runs from day 5 to month end apply.
                int day = cal.get(Calendar.DAY_OF_MONTH); //当前日期 (获取当前日)
                //每月从配置的日期起申请
                int startDay = InvoiceDownloadConstant.getPageSizeFromConfig(2, "lq_init_apply_days");
                if (day >= startDay) {
                    //未勾选申请，数据类型为6
                    for (String invoiceType : INIT_INVOICE_TYPES) {
                        applyCurrentData(initDynamicObject, invoiceType, "6", orgId, taxNo);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("乐企初始化申失败:" + taxNo, e);
        }
    }

    /**
     * 申请本月未勾选数据
     */
    @Override
    public void applyCurrentData(DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo) {
        //当前票种下载记录
        QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType));
        QFilter dataTypeFilter = new QFilter("inout", "=", dataType);
        QFilter taxNoFilter = new QFilter("tax_no", "=", taxNo);
        //当前日期下载日志
        Date endDate = new Date();
        // A negative configured value falls back to 2. With 2 and a current date in June,
        // startDate becomes the first day of April.
        int month = InvoiceDownloadConstant.getPageSizeFromConfig(2, "input_init_current");
        if (month < 0) {
            month = 2;
        }
        Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(endDate, -month));
        // The log lookup covers only the current month by invoice_enddate, whatever value month
        // has. The descending sort puts the latest record at index 0.
        QFilter startFilter = new QFilter("invoice_enddate", ">=", DateUtils.getFirstDateOfMonth(endDate));
        QFilter endFilter = new QFilter("invoice_enddate", "<=", DateUtils.getLastDateOfMonth(endDate));
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_down_log",
                "id,taskno,invoice_type,gov_status,invoice_enddate,download_errcode,apply_date",
                new QFilter[]{invoiceTypeFilter, dataTypeFilter, taxNoFilter, startFilter, endFilter},
                "invoice_enddate desc");
        if (!CollectionUtils.isEmpty(collection)) {
            // Only the newest record decides. With gov_status "7" the apply is retried and that
            // record's id is passed on; any other status makes the call do nothing.
            DynamicObject downLog = collection.get(0);
            String govStatus = downLog.getString("gov_status");
            //仅状态为7的记录重新申请
            if ("7".equals(govStatus)) {
                //申请发票接口
                applyInputOutDownInvoice(downLog.getLong("id"), null, invoiceType, dataType, orgId, taxNo, startDate, endDate);
            }
        } else {//未查询到记录，直接下载
            //申请发票接口
            applyInputOutDownInvoice(null, null, invoiceType, dataType, orgId, taxNo, startDate, endDate);
        }
    }

    @Override
    public JSONObject applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo, Date begin, Date end) {
        // initDynamicObject is not read while building the request. It is only passed on to
        // dealResult, and applyCurrentData passes null.
        JSONObject param = new JSONObject();
        //未勾选发票初始化申请：调用申请接口，type为：WGXSJCSHQDXZSQDKGX
        param.put("api_type", "WGXSJCSHQDXZSQDKGX");
        param.put("nsrsbh", taxNo);
        param.put("ywlx", "01");
        param.put("pzzl", "01");
        // pzzl starts as "01" and is replaced only for the customs and withholding codes; any
        // other code, including the empty entry, keeps "01".
        if (InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType)) {
            param.put("pzzl", "03");
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getAwsType().equals(invoiceType)) {
            param.put("pzzl", "05");
            // For withholding, the withholding-agent field kjywrsbh is set to the same tax number
            // as nsrsbh.
            param.put("kjywrsbh", taxNo);
        }
        // Only the month of begin is sent, formatted as yyyyMM; the end date does not appear in
        // the request.
        param.put("kpyf", DateUtils.format(begin, "yyyyMM"));
        JSONObject result = null;
        try {
            result = LqConvertUtil.invokeService(param, "DeductApiService");
        } catch (Exception e) {
            LOGGER.error("未勾选初始化申请失败" + taxNo, e);
            // A failed call becomes a failure object with code "0203", so the result logged and
            // returned below is never null.
            result = ResultContant.createJSONObject("0203", ResManager.loadKDString("未勾选初始化申请失败", "LqInputInvoiceInitApplyServiceImpl_0", "imc-rim-common"));
        }
        LOGGER.info("初始化申请返回{}-{}", taxNo, result);
        // On success the response's data.pclsh drives convertApplyResult. Its output replaces
        // result, goes to dealResult, and is returned.
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            String pclsh = data.getString("pclsh");
            //申请接口成功之后调用反馈下载发票
            result = convertApplyResult(pclsh, dataType, invoiceType, begin, end);
            dealResult(result, initDynamicObject, logId, orgId, taxNo);
        }
        return result;
    }
}
