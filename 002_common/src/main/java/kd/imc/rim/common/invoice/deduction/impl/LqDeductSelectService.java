/*
 * Submits a batch of invoices for deduction selection through an LqDeductService and sums up the
 * outcome in a map of errcode, successNum, failNum, message and sync. When billType is "2", any
 * invoice missing a withholding field is rejected locally with a message and never sent, and if
 * none remain the method returns errcode "0002" without calling the service. Otherwise the
 * remaining invoices replace paramJson's invoices list and gxInvoices is called. On a success
 * errcode the batch is recorded as handling, and invoices without a selectResult are marked status
 * "5". Failures listed in the response's data.fail go to handlePartialFail, and final results are
 * fetched later by batch number through LqAsyncDeductSelectService.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * @ClassName: LqDeductSelectService
 * @Description: 勾选接口实现类
 */

public class LqDeductSelectService extends DeductSelectService {

    private static Log LOGGER = LogFactory.getLog(LqDeductSelectService.class);

    /**
     * Fallback batch size, used when the lq_select_size setting yields zero or a negative number.
     */
    private static final int DEFAULT_SIZE = 1000;

    /**
     * Fields that must be present and non-blank before a withholding voucher (billType "2") is
     * sent.
     */
    private static Set<String> WITHHOLDING_FILEDS = Sets.newHashSet("voucherNo", "invoiceDate", "withholdingAgentIDNum");

    public LqDeductSelectService() {
        // A configured 300 gives selectSize 300, while 0 or -5 falls back to 1000; there is no
        // upper cap here.
        int size = InvoiceDownloadConstant.getPageSizeFromConfig(DEFAULT_SIZE, "lq_select_size");
        selectSize = size > 0 ? size : DEFAULT_SIZE;
    }

    public DeductService getDeductServiceImpl(Long orgId) {
        return new LqDeductService(orgId);
    }

    @Override
    public Map<String,Object> selectedResult(DeductService deductService, JSONObject paramJson) {
        Map<String,Object> result = Maps.newHashMap();
        int successNum = 0;
        int failNum = 0;
        JSONArray invoices = paramJson.getJSONArray("invoices");
        // Taken from the original array, so the final failNum = size - successNum counts both
        // locally rejected and service-rejected invoices; e.g. 10 invoices, 2 rejected locally and
        // 7 succeeding gives failNum 3.
        int size = invoices.size();
        StringBuilder message = new StringBuilder();
        String billType = paramJson.getString("billType");
        List<JSONObject> invoiceOriginList = new ArrayList<>(size);
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject jsonObject = invoices.getJSONObject(i);
            // 乐企发票勾选，如果扣税凭证类型是代扣代缴，但是代扣相关字段为空，则不出发乐企勾选
            if("2".equals(billType) && checkHaveNullLQ(WITHHOLDING_FILEDS, jsonObject)){
                String voucherNo = jsonObject.getString("voucherNo");
                message.append(String.format(ResManager.loadKDString("发票%1$s 勾选所需字段不完整，请前往“发票归集管理-进项发票关键要素同步”手工下载后重试。",
                        "NewEtaxDeductSelectService_1", "imc-rim-common"), voucherNo))
                        .append(ViewUtil.LINE_SEPARATOR);
                failNum += 1;
            }else{
                invoiceOriginList.add(jsonObject);
            }
        }

        // Early exit: successNum is 0 and failNum equals the local rejection count, so no service
        // call or account record is made.
        if(CollectionUtils.isEmpty(invoiceOriginList)){
            LOGGER.info("所有发票的必填性校验失败，不进行调用乐企");
            result.put("errcode", "0002");
            result.put("successNum", successNum);
            result.put("failNum", failNum);
            result.put("message", message.toString());
            result.put("sync", "0");
            return result;
        }

        // Only invoices that passed the check are sent and recorded; the local invoices variable
        // still holds the full original array.
        paramJson.put("invoices",invoiceOriginList);
        JSONObject gxInvoicesRtn = deductService.gxInvoices(paramJson);
        JSONObject data = gxInvoicesRtn.getJSONObject("data");
        JSONArray fail = new JSONArray();
        if(data != null){
            fail = data.getJSONArray("fail");
        }

        // errcode can be success while data.fail still lists rejected invoices, so this branch
        // runs both the partial-fail handling and the success bookkeeping.
        if(ErrorType.SUCCESS.getCode().equals(gxInvoicesRtn.get("errcode"))){
            String batchNo = "";
            if(data != null){
                batchNo = data.getString("batchNo");
            }
            result.put("batchNo",batchNo);
            if(!CollectionUtils.isEmpty(fail)){
                handlePartialFail(fail,invoices, message, getTitle(), billType);
            }
            // paramJson now holds only the filtered invoices, so the account record covers just
            // those that were sent.
            insertSelectAccount(paramJson, ErrorType.STATUS_HANDLING.getCode(), batchNo,"2","3");

            Map<String, String> serialNoStatusMap = new HashMap(8);
            for (int i = 0; i < invoiceOriginList.size(); i++) {
                JSONObject invoice1 = invoiceOriginList.get(i);
                // An invoice with a non-blank selectResult is not counted as a success and gets no
                // status "5" entry.
                if(!StringUtils.isBlank(invoice1.getString("selectResult"))){
                    continue;
                }
                successNum++;
                serialNoStatusMap.put(invoice1.getString("serialNo"), "5");

            }
            updateInvoiceSelecting(serialNoStatusMap);
        }else {
            if(!CollectionUtils.isEmpty(fail)){
                handlePartialFail(fail,invoices, message, getTitle(), billType);
            }else{
                // With no per-invoice failures, the service's description becomes the failure
                // message for the request's invoices through setFailMessage.
                setFailMessage(paramJson,String.format(ResManager
                                .loadKDString("勾选失败:%s", "LqDeductSelectService_0", "imc-rim-common"),
                                        gxInvoicesRtn.getString("description")),message);
            }
        }
        result.put("errcode", gxInvoicesRtn.getString("errcode"));
        result.put("successNum", successNum);
        result.put("failNum", size - successNum);
        result.put("message", message.toString());
        result.put("sync", "0");
        return result;
    }

    // true if any of the given fields is missing or blank
    private static boolean checkHaveNullLQ(Set<String> fields, JSONObject data) {
        // Non-string values such as numbers count as present, whatever their value.
        for (String field : fields) {
            Object value = data.get(field);
            if (Objects.isNull(value)) {
                return true;
            }
            if (value instanceof String && org.apache.commons.lang.StringUtils.isBlank((String) value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void queryAsyncSelectResult(List<String> batchNoList) {
        // A null or empty list does nothing.
        if(!CollectionUtils.isEmpty(batchNoList)) {
            AsyncDeductSelectService asyncDeductSelectService = new LqAsyncDeductSelectService();
            asyncDeductSelectService.queryAsyncSelectResultByBatchNo(batchNoList);
        }
    }
}
