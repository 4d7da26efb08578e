/*
 * Sends a batch of agricultural-product invoices for handling through the service from
 * getDeductServiceImpl, which is a NewEtaxDeductService, and returns a summary map of errcode,
 * successNum, failNum, message and sync. The outcome is all-or-nothing here: on a success errcode
 * every invoice counts as a success and is marked status "3", and otherwise none do and the
 * service description becomes the failure message. Batch size is read from configuration but
 * capped at 500. Later results for the returned batch number are queried through
 * NewAsyncAgrichandleService.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.deduction.AgricInvoiceHandleService;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.CommonUtils;

/**
 * @ClassName: NewAgricInvoiceHandleService
 * @Description: 农产品处理接口实现类
 */

public class NewAgricInvoiceHandleService extends AgricInvoiceHandleService {

    private static Log LOGGER = LogFactory.getLog(NewAgricInvoiceHandleService.class);

    private static final int DEFAULT_SIZE = 500;

    public NewAgricInvoiceHandleService() {
        //默认500 最大500 可配置
        int size = InvoiceDownloadConstant.getPageSizeFromConfig(DEFAULT_SIZE, "agric_invoice_handle_size_4");
        // Clamps to 1..500: a configured 800 or 0 becomes 500, while 200 stays 200.
        selectSize = size > DEFAULT_SIZE || size <= 0 ? DEFAULT_SIZE : size;
    }

    @Override
    public Map<String, Object> selectedResult(DeductService deductService, JSONObject paramJson) {
        Map<String, Object> result = Maps.newHashMap();
        int successNum = 0;
        JSONArray invoices = paramJson.getJSONArray("invoices");
        // successNum ends as either 0 or the full count, so failNum is size on failure and 0 on
        // success.
        int size = invoices.size();
        StringBuilder message = new StringBuilder();

        JSONObject gxInvoicesRtn = deductService.agricInvoiceHandle(paramJson);
        JSONObject data = gxInvoicesRtn.getJSONObject("data");
        if (ErrorType.SUCCESS.getCode().equals(gxInvoicesRtn.get("errcode"))) {
            String batchNo = "";
            if (data != null) {
                batchNo = data.getString("batchNo");
            }
            result.put("batchNo", batchNo);
            // The response's account value is copied into paramJson before insertSelectAccount
            // receives paramJson.
            CommonUtils.copyData(paramJson, gxInvoicesRtn, "account");

            Map<String, String> serialNoStatusMap = new HashMap(8);
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                successNum++;
                serialNoStatusMap.put(invoice.getString("serialNo"), "3");

            }
            // Records the batch as handling under batchNo, which stays "" when the response has no
            // data object.
            insertSelectAccount(paramJson, ErrorType.STATUS_HANDLING.getCode(), batchNo, "8", "3");
            updateInvoiceSelecting(serialNoStatusMap);
        } else {
            setFailMessage(paramJson,String.format(
                    ResManager.loadKDString("农产品处理失败：%s", "LqAgricInvoiceHandleService_0", "imc-rim-common"),
                            gxInvoicesRtn.getString("description")),message);
        }
        result.put("errcode", gxInvoicesRtn.getString("errcode"));
        result.put("successNum", successNum);
        result.put("failNum", size - successNum);
        result.put("message", message.toString());
        result.put("sync", "0");
        return result;
    }

    @Override
    public void queryAsyncSelectResult(List<String> batchNoList) {
        // A null or empty list does nothing.
        if (!CollectionUtils.isEmpty(batchNoList)) {
            AsyncDeductSelectService asyncDeductSelectService = new NewAsyncAgrichandleService();
            asyncDeductSelectService.queryAsyncSelectResultByBatchNo(batchNoList);
        }

    }
    @Override
    public DeductService getDeductServiceImpl(Long orgId) {
        return new NewEtaxDeductService(orgId);
    }
}
