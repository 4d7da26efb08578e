/*
 * Submits invoice header download applications through NewEtaxDeductService and, when one is
 * accepted, saves a download-log record describing it. Both public entry points, for selected and
 * unselected invoices, funnel into applyTable. applyTable builds a request of taxNo, billType and
 * a searchOpt filter, calls downInvoiceHeadApply, and on success hands a log parameter to
 * insertDownLog. Agricultural downloads take a separate path through a deduct service chosen by
 * the tax number's dkType. The orgId given at construction is used by applyTable and
 * insertDownLog, while downAgricInvoice uses its own orgId argument.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.download.impl.HeaderInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.InOutputInvoiceDownServiceImpl;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;

public class InvoiceHeaderDownService {
    private Long orgId;

    public InvoiceHeaderDownService(Long orgId){
        this.orgId=orgId;
    }

    private static Log LOGGER = LogFactory.getLog(InvoiceHeaderDownService.class);

    /**
     * 已选发票头表下载
     * @param billType 1-进项票   2-销项票
     */
    public void applySelectedTable(String taxNo,String billType,String deductFlag, String taxPeriod) {
        // Passes empty start, end and status, so invoiceStatus becomes "-1". The time range is
        // sent only when deductFlag is neither "1" nor "2", and then as empty strings.
        applyTable(taxNo, billType, deductFlag, taxPeriod, "", "", "");
    }

    /**
     * 未选发票头表下载
     * @param billType  1-进项票   2-销项票
     */
    public void applyUnSelectTable(String taxNo,String billType,String startTime,String endTime, String invoiceStatus) {
        // Fixes deductFlag at "0" and an empty tax period, so applyTable takes its default branch:
        // syncType "8" with startTime and endTime in the filter.
        applyTable(taxNo, billType, "0", "", startTime, endTime, invoiceStatus);
    }

    /**
     * 主要逻辑
     */
    public void applyTable(String taxNo,String billType,String deductFlag, String taxPeriod,String startTime,String endTime,String invoiceStatus){
        NewEtaxDeductService newEtaxDeductService = new NewEtaxDeductService(orgId);
        JSONObject paramJson = new JSONObject();
        paramJson.put("taxNo", taxNo);
        paramJson.put("billType",billType);
        JSONObject searchOpt = new JSONObject();
        searchOpt.put("deductFlag",deductFlag);
        searchOpt.put("invoiceType","-1");
        // A blank status sends invoiceStatus "-1". A comma-separated value such as "1,2" goes
        // under multInvoiceStatus instead, and a single value goes under invoiceStatus.
        if(StringUtils.isBlank(invoiceStatus)){
            searchOpt.put("invoiceStatus","-1");
        }else if(invoiceStatus.contains(",")){
            searchOpt.put("multInvoiceStatus",invoiceStatus);
        }else {
            searchOpt.put("invoiceStatus",invoiceStatus);
        }

        searchOpt.put("deductionPurpose", "-1");
        // deductFlag picks both the filter fields and the syncType recorded in the log. "2" gives
        // "10" plus taxPeriod, "1" gives "9" with no date fields, and anything else gives "8" plus
        // the start and end times.
        String syncType="8";
        if("2".equals(deductFlag)){
            syncType="10";
            searchOpt.put("taxPeriod",taxPeriod);
        }else if("1".equals(deductFlag)){
            syncType="9";
        }else{
            searchOpt.put("startTime",startTime);
            searchOpt.put("endTime",endTime);
        }
        // For billType "1" the "-1" invoiceType set above is replaced by the HGJKS aws type, which
        // insertDownLog later maps to the log's invoice type.
        if("1".equals(billType)){
            searchOpt.put("invoiceType", InputInvoiceTypeEnum.HGJKS.getAwsType());
        }
        paramJson.put("searchOpt", searchOpt);
        JSONObject resultObject = newEtaxDeductService.downInvoiceHeadApply(paramJson);
        // A null result and an unsuccessful one both skip the log and are only written to the info
        // log.
        if(resultObject!=null && ResultContant.isSuccess(resultObject)){
            JSONObject logParam = new JSONObject();
            logParam.put("searchOpt", searchOpt);
            logParam.put("rpadownAsyn",paramJson.getString("rpadownAsyn"));
            logParam.put("billType",billType);
            logParam.put("taxNo",taxNo);
            // A task number is generated here, but insertDownLog prefers a taskNo found in the
            // response data over it.
            logParam.put("taskNo",UUID.getBatchNo(""));
            logParam.put("syncType",syncType);
            insertDownLog(logParam,resultObject);
        } else {
            LOGGER.info("rpa异步表头下载申请失败, 税号-{}, 返回值-{}",taxNo,resultObject);
        }
    }

    /**
     * 插入下载日志表
     */
    public void insertDownLog(JSONObject param,JSONObject result){
        // Saves nothing unless the result is successful and carries non-empty data.
        if(ResultContant.isSuccess(result) && !ObjectUtils.isEmpty(result.get("data"))){
            JSONObject data=result.getJSONObject("data");
            String asyncFlag = param.getString("asyncFlag");
            String taxNo = param.getString("taxNo");
            String dkType = DeductionConstant.getDkType(taxNo);
            boolean isDeductionGov4 = "4".equals(dkType);
            int totalNum=0;
            JSONObject searchOpt = param.getJSONObject("searchOpt");
            InvoiceDownService downService = new HeaderInvoiceDownServiceImpl();
            String awsInvoiceType = searchOpt.getString("invoiceType");
            // syncType falls back to "1" when the caller gives none. taskNo comes from the
            // response data first, then from the parameter, and otherwise is generated with the
            // "DOWN" prefix.
            String syncType=StringUtils.isNotBlank(param.getString("syncType"))?param.getString("syncType"):"1";
            String taskNo=StringUtils.isNotEmpty(data.getString("taskNo"))?data.getString("taskNo"):
                    StringUtils.isNotEmpty(param.getString("taskNo"))?param.getString("taskNo"):UUID.getBatchNo("DOWN");
            String batchNo=data.getString("batchNo");
            DynamicObject downLogObj = downService.getDownLogDynamicObject(taskNo,batchNo,orgId,taxNo,totalNum,syncType,InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType));
            // aws_invoice_type is set only for a real filter: non-blank, not "-1", and mapping to
            // a positive invoice type.
            if(StringUtils.isNotBlank(awsInvoiceType) && !StringUtils.equals("-1",awsInvoiceType) && InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType)>0){
                downLogObj.set("aws_invoice_type",awsInvoiceType);
            }
            // When taxPeriod is present it supplies the date range, accepted as epoch milliseconds
            // (Long), yyyyMM text or a Date. The end date is derived from the start by
            // DateUtils.getLastDateOfMonthZero. A taxPeriod of any other type leaves both dates
            // null. Without taxPeriod, startTime and endTime are parsed from searchOpt.
            Object taxPeriod = searchOpt.get("taxPeriod");
            Date startTime = null;
            Date endTime = null;
            if (taxPeriod != null) {
                if (taxPeriod instanceof Long) {
                    startTime = new Date((Long) taxPeriod);
                }
                if (taxPeriod instanceof String) {
                    startTime = DateUtils.stringToDate(taxPeriod.toString(), "yyyyMM");
                }
                if (taxPeriod instanceof Date) {
                    startTime = (Date) taxPeriod;
                }
                if (startTime != null) {
                    endTime = DateUtils.getLastDateOfMonthZero(startTime);
                }
            } else {
                startTime = searchOpt.getDate("startTime");
                endTime = searchOpt.getDate("endTime");
            }
            downLogObj.set("invoice_startdate", startTime);
            downLogObj.set("invoice_enddate", endTime);
            downLogObj.set("json_tag",param.toJSONString());
            downLogObj.set("gov_status","6");
            String account = result.getString("account");
            if(StringUtils.isNotBlank(account)){
                downLogObj.set("account",account);
            }
            SaveServiceHelper.save(new DynamicObject[]{downLogObj});
        }else {
            LOGGER.info("异步表头下载，申请失败，{}",result);
        }
    }

    /**
     * 下载农产品发票
     */
    public JSONObject downAgricInvoice(String taxNo, Long orgId, JSONObject param) {
        // The deduct service implementation is chosen by the dkType configured for the tax number.
        // Its result is returned to the caller whether or not it succeeded.
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
        JSONObject result = deductService.applyDownAgricInvoice(param);
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            String taskNo = data.getString("batchNo");
            InvoiceDownService downService = new InOutputInvoiceDownServiceImpl();
            String applyBatchNo = UUID.getBatchNo("DOWN");
            // The freshly generated DOWN batch number is passed first and the batchNo returned by
            // the service second, with a zero count, empty syncType and invoice type 0.
            DynamicObject downLog = downService.getDownLogDynamicObject(applyBatchNo, taskNo, orgId, taxNo, 0, "", 0L);
            downLog.set("gov_status", "6");
            downLog.set("download_errcode", "0");
            downLog.set("inout", "9");
            downLog.set("apply_step", 1);
            // The date range comes from startDate and endDate in the request parameter, not from
            // the response.
            downLog.set("invoice_startdate", param.getDate("startDate"));
            downLog.set("invoice_enddate", param.getDate("endDate"));
            downLog.set("json_tag", param.toJSONString());
            String account = result.getString("account");
            if (StringUtils.isNotBlank(account)) {
                downLog.set("account", account);
            }
            SaveServiceHelper.save(new DynamicObject[]{downLog});
        }
        return result;
    }
}
