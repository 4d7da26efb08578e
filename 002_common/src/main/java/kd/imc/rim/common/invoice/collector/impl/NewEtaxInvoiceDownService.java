/*
 * Prepares invoice download requests for one deduction channel and hands them to a DeductService.
 * It first gives the JSON request a default billType and then rewrites its nested searchOpt
 * filters according to deductFlag. doDown runs a query through the service that the factory
 * returns for code "4". invokeDownInvoice submits one header-download request per bill type
 * through NewEtaxDeductService and writes a download log for each successful submission. Both
 * methods change the caller's param and searchOpt objects in place.
 */
package kd.imc.rim.common.invoice.collector.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceHeaderDownService;
import kd.imc.rim.common.invoice.collector.InvoiceMainInfoDownService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;

public class NewEtaxInvoiceDownService extends InvoiceMainInfoDownService {

    private static Log LOGGER = LogFactory.getLog(NewEtaxInvoiceDownService.class);


    /**
     * Stores the organization id in the inherited field; both download paths pass it to the deduct
     * service they create.
     */
    public NewEtaxInvoiceDownService(Long orgId) {
        this.orgId = orgId;
    }

    @Override
    public DeductService getDeductServiceImpl(Long orgId) {

        // The factory code is fixed, so only the organization varies between calls.
        return DeductServiceFactory.newInstanceForDeduct("4", orgId);
    }


    @Override
    public JSONObject doDown(JSONObject param) {

        DeductService deductService = getDeductServiceImpl(orgId);

        // A missing billType defaults to "0" and is written back so the deduct service sees it
        // too.
        String billType = param.getString("billType");
        if (StringUtils.isEmpty(billType)) {
            billType = "0";
            param.put("billType", billType);
        }
        // searchOpt must be present: if it is missing, getJSONObject yields null and the next line
        // throws NullPointerException.
        JSONObject searchOpt = param.getJSONObject("searchOpt");
        String deductFlag = searchOpt.getString("deductFlag");
        // taxPeriod is read before clear() runs below, so it can be put back as a yyyyMM string
        // after every other filter is removed.
        Date taxPeriod = searchOpt.getDate("taxPeriod");
        //拉取勾选、统计数据，查询条件不能传开票日期、发票状态
        if ("1".equals(deductFlag) || "2".equals(deductFlag)) {
            // Starts as "03" for both flags; deductFlag "2" later overwrites it with "09".
            param.put("synctype", "03");
            searchOpt.clear();
            if (taxPeriod != null) {
                searchOpt.put("taxPeriod", DateUtils.format(taxPeriod, "yyyyMM"));
            }
            if ("1".equals(billType)) {
                searchOpt.put("invoiceType", InputInvoiceTypeEnum.HGJKS.getAwsType());
            }
            if ("2".equals(deductFlag)) {
                param.put("synctype", "09");
            }
        } else if ("0".equals(deductFlag)) {
            // For deductFlag "0" the caller's filters are kept, except that taxPeriod is dropped
            // and authenticateFlags is forced to "0". Any other deductFlag, including null, leaves
            // searchOpt as it is.
            searchOpt.remove("taxPeriod");
            //默认查询未认证
            searchOpt.put("authenticateFlags", "0");
            if ("1".equals(billType) ||
                    InputInvoiceTypeEnum.HGJKS.getAwsType().equals(searchOpt.getString("invoiceType"))) {
                // For the HGJKS bill type the invoice number is also sent as the declaration
                // number.
                searchOpt.put("customDeclarationNo", searchOpt.getString("invoiceNo"));
            }
        }
        return deductService.queryInvoices(param);
    }

    /**
     * 同步发票，获取最新的发票信息
     */
    @Override
    public JSONObject invokeDownInvoice(JSONObject param) {
        String billType = param.getString("billType");
        String invoiceType = param.getString("invoiceType");
        if (StringUtils.isEmpty(billType)) {
            billType = "0";
            param.put("billType", billType);
        }
        JSONObject searchOpt = param.getJSONObject("searchOpt");
        //查询不传管理状态
        searchOpt.remove("manageStatus");
        String deductFlag = searchOpt.getString("deductFlag");
        Date taxPeriod = searchOpt.getDate("taxPeriod");
        // Flag "0" drops the period filters, while flags "1" and "2" drop the date range and
        // status and send taxPeriod as yyyyMM.
        if ("0".equals(deductFlag)) {
            searchOpt.remove("taxPeriod");
            searchOpt.remove("deductionPurpose");
        } else if ("1".equals(deductFlag) || "2".equals(deductFlag)) {
            searchOpt.remove("startTime");
            searchOpt.remove("endTime");
            //勾选和统计查询不能带开票状态
            searchOpt.remove("invoiceStatus");
            if (taxPeriod != null) {
                searchOpt.put("taxPeriod", DateUtils.format(taxPeriod, "yyyyMM"));
            }
        }
        List<String> billTypeList = new ArrayList<>(1);
        // billType "-1" with no specific invoiceType expands to three submissions (0, 1, 2). A
        // "-1" with a specific HGJKS or WITHHOLDING invoiceType falls through to the matching
        // branch, and anything else uses "0" alone.
        if ("-1".equals(billType)
                && (StringUtils.isBlank(invoiceType) || "-1".equals(invoiceType))) {
            billTypeList.add("0");
            billTypeList.add("1");
            billTypeList.add("2");
        } else if ("1".equals(billType) ||
                InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType)) {
            searchOpt.remove("invoiceStatus");
            billTypeList.add("1");
            searchOpt.put("invoiceType", InputInvoiceTypeEnum.HGJKS.getAwsType());
        } else if ("2".equals(billType) ||
                InputInvoiceTypeEnum.WITHHOLDING.getAwsType().equals(invoiceType)) {
            searchOpt.remove("invoiceStatus");
            billTypeList.add("2");
            searchOpt.put("invoiceType", InputInvoiceTypeEnum.WITHHOLDING.getAwsType());
        } else {
            billTypeList.add("0");
        }
        List<JSONObject> resultList = new ArrayList<>(1);
        JSONObject resultTotal = new JSONObject();
        // Unlike doDown, this path builds NewEtaxDeductService directly instead of asking the
        // factory.
        DeductService deductService = new NewEtaxDeductService(orgId);
        // The log sync type follows deductFlag: "8" by default, "9" for flag "1" and "10" for flag
        // "2".
        String syncType = "8";
        if ("1".equals(deductFlag)) {
            syncType = "9";
        }
        if ("2".equals(deductFlag)) {
            syncType = "10";
        }
        InvoiceHeaderDownService invoiceHeaderDownService = new InvoiceHeaderDownService(orgId);
        // param and searchOpt are shared across iterations. Bill type "0" runs first with the
        // caller's invoiceType, because the later iterations overwrite invoiceType and never
        // restore it.
        for (String billTypeParam : billTypeList) {
            param.put("billType", billTypeParam);
            if (StringUtils.equals("1", billTypeParam)) {
                searchOpt.put("invoiceType", InputInvoiceTypeEnum.HGJKS.getAwsType());
            }
            if (StringUtils.equals("2", billTypeParam)) {
                searchOpt.put("invoiceType", InputInvoiceTypeEnum.WITHHOLDING.getAwsType());
            }
            JSONObject resultObject = deductService.downInvoiceHeadApply(param);
            resultList.add(resultObject);
            // Only successful submissions are logged, each under its own DOWN batch number. When
            // several succeed, the errcode of the last one stays in resultTotal.
            if (ResultContant.isSuccess(resultObject)) {
                JSONObject logParam = new JSONObject();
                logParam.put("searchOpt", searchOpt);
                logParam.put("rpadownAsyn", param.getString("rpadownAsyn"));
                logParam.put("billType", billTypeParam);
                logParam.put("taxNo", param.getString("taxNo"));
                logParam.put("taskNo", UUID.getBatchNo("DOWN"));
                logParam.put("syncType", syncType);
                invoiceHeaderDownService.insertDownLog(logParam, resultObject);
                resultTotal.put("errcode", resultObject.getString("errcode"));
            }
        }
        //只要有一个票种提交任务成功，就当是成功提交
        if (!ResultContant.isSuccess(resultTotal)) {
            resultTotal.putAll((Map) resultList.stream()
                    .filter(t -> StringUtils.isNotBlank(t.getString("errcode"))).findFirst().get());
        }
        // Every response is returned in submission order, whatever the overall outcome.
        resultTotal.put("result", resultList);

        return resultTotal;
    }
}
