/*
 * Handles a download log for dkType 5 by paging the API_TYPE service through LqConvertUtil, with
 * the log's taskno as the batch id. Each page is converted by LqConvertUtil.getPeriodInvoices and
 * LqDeductService.convertPeriodInvoice, then appended to temporary storage with
 * insertInputOutDataToTmp. A distributed lock on the log id stops two runs on one log. The log
 * ends 8/3 when any row was stored and 9/4 when none was. A non-processing error sets 7/7.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.LqDeductService;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.LqConvertUtil;

/**
 * 乐企未勾选发票初始化下载：按初始化申请返回的批次流水号分页取未勾选发票清单，写入下载台账
 */
public class LqInputInvoiceInitDownServiceImpl extends InvoiceDownService {

    private static final Log LOGGER = LogFactory.getLog(LqInputInvoiceInitDownServiceImpl.class);

    private static final String API_TYPE = "WGXSJCSHQDXZSQDKGXFK";

    public LqInputInvoiceInitDownServiceImpl() {
        dkType = "5";
    }

    @Override
    public JSONObject invoiceDown(DynamicObject downLog, RequestContext requestContext, Long orgId, String taxNo) {
        // A switched-off channel returns FAIL, not NEED_LOGIN, so InvoiceDownServiceTask carries
        // on with later logs.
        if (checkOffFlag(dkType, taxNo)) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("下载已配置关闭,请重新配置", "LqInputInvoiceInitDownServiceImpl_0", "imc-rim-common"));
        }
        String pclsh = downLog.getString("taskno");
        // Without a taskno the log is neither changed nor saved.
        if (StringUtils.isEmpty(pclsh)) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("批次号为空", "LqInputInvoiceInitDownServiceImpl_1", "imc-rim-common"));
        }
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("invoice_type"));
        // Any type other than HGJKS or WITHHOLDING, including none, is queried as 01.
        String pzzl = "01";
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            pzzl = "03";
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            pzzl = "05";
        }
        String inout = downLog.getString("inout");
        JSONObject result = null;
        String lockKey = "rim.lqinitCollectinvoicedata-" + downLog.get("id");
        try (DLock lock = LockUtils.createDLockByMd5(lockKey, "LqInputInvoiceInitDownServiceImpl.lock")) {
            // tryLock returns at once, so a second worker on the same log gets FAIL instead of
            // waiting.
            if (!lock.tryLock()) {
                return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                        ResManager.loadKDString("该批次正在下载中，请稍后再试。", "LqInputInvoiceInitDownServiceImpl_2", "imc-rim-common"));
            }
            int pageNo = 1;
            int totalNum = 0;
            // pageCount starts at 1 so the first page is always requested, and each reply then
            // resets it. A zys of 3 fetches pages 1 to 3, while a zys of 0 or missing data ends
            // after page 1.
            int pageCount = 1;
            while (pageNo <= pageCount) {
                JSONObject param = new JSONObject();
                param.put("api_type", API_TYPE);
                param.put("nsrsbh", taxNo);
                param.put("pclsh", pclsh);
                param.put("pzzl", pzzl);
                param.put("pageno", pageNo);
                result = LqConvertUtil.invokeService(param, LqConvertUtil.SERVICE_NAME_DEDUCT);
                // A failure on any page returns at once. Rows from earlier pages stay in storage,
                // and the log is saved with the error description.
                if (!ResultContant.isSuccess(result)) {
                    // 处理中的批次保持待下载状态，其他错误记为失败
                    if (result == null || !ErrorType.STATUS_HANDLING.getCode().equals(result.getString("errcode"))) {
                        downLog.set("gov_status", "7");
                        downLog.set("download_errcode", "7");
                    }
                    setDescription(downLog, result);
                    SaveServiceHelper.save(new DynamicObject[]{downLog});
                    return result;
                }
                JSONObject data = result.getJSONObject("data");
                pageCount = data == null ? 0 : data.getIntValue("zys");
                JSONArray items = LqConvertUtil.getPeriodInvoices(invoiceType, data);
                JSONArray invoices = LqDeductService.convertPeriodInvoice(items, invoiceType);
                if (!invoices.isEmpty()) {
                    JSONObject dataJson = new JSONObject();
                    dataJson.put("data", invoices);
                    // totalNum goes in as the running count and is read back from total_num
                    // afterwards. The final status therefore depends on what the insert wrote to
                    // that field.
                    insertInputOutDataToTmp(downLog, dataJson, inout, totalNum, "5", "6");
                    totalNum = downLog.getInt("total_num");
                }
                pageNo++;
            }
            // totalNum only changes on pages that had converted rows, so three empty pages end as
            // 9/4.
            if (totalNum > 0) {
                downLog.set("gov_status", "8");
                downLog.set("download_errcode", "3");
            } else {
                downLog.set("gov_status", "9");
                downLog.set("download_errcode", "4");
            }
            // A success clears any description left by an earlier failed or still-processing
            // attempt.
            setDescription(downLog, (String) null);
            SaveServiceHelper.save(new DynamicObject[]{downLog});
            LOGGER.info("乐企未勾选初始化下载完成:{}-{},{}", taxNo, pclsh, totalNum);
        } catch (Exception e) {
            LOGGER.error("乐企未勾选初始化下载失败:" + pclsh, e);
            // The FAIL result carries the exception message, and the log is saved with the same
            // text.
            result = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), e.getMessage());
            setDescription(downLog, e.getMessage());
            SaveServiceHelper.save(new DynamicObject[]{downLog});
        }
        // On success this is the raw reply of the last page, not a count of stored rows.
        return result;
    }
}
