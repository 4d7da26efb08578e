/*
 * Submits invoice selection to the Bw channel and records the outcome. The constructor sets the
 * page size from configuration. selectedResult sends all invoices in one gxInvoices call. For each
 * returned entry it writes a select-account record for the matching invoices and collects task
 * numbers into a comma-joined batchNo. Every request is reported as asynchronous ("sync" "0").
 * queryAsyncSelectResult passes those batch numbers to a Bw async query service to fetch the final
 * outcomes.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;

/**
 * @Description:Bw的勾选服务实现
 */
public class BwDeductSelectService extends DeductSelectService {
    /**
     * Fallback page size, used when the "bw_select_size" setting is absent or not positive.
     */
    private static final int DEFAULT_SIZE = 100;
    /**
     * Takes the configured page size, but a zero or negative value falls back to 100. selectSize
     * therefore always ends up positive.
     */
    public BwDeductSelectService() {
        int size = InvoiceDownloadConstant.getPageSizeFromConfig(DEFAULT_SIZE, "bw_select_size");
        if (size <= 0) {
            size = DEFAULT_SIZE;
        }
        this.selectSize = size;
    }

    @Override
    public DeductService getDeductServiceImpl(Long orgId) {
        return new BwDeductService(orgId);
    }

    /**
     * This is all-or-nothing. A success errcode counts every invoice as a success, and any other
     * code counts every invoice as a failure. For example, 3 invoices with a failed call give
     * successNum 0 and failNum 3.
     */
    @Override
    public Map<String, Object> selectedResult(DeductService service, JSONObject paramJson) {
        Map<String, Object> result = Maps.newHashMap();
        int successNum = 0;
        int failNum = 0;
        JSONArray invoices = paramJson.getJSONArray("invoices");
        // Each request serial number is mapped to status "5". This map is used only on the success
        // path, to mark the invoices as being selected.
        Map<String, String> serialNoStatusMap = new HashMap<>(8);
        for(int i=0;i<invoices.size();i++){
            serialNoStatusMap.put(invoices.getJSONObject(i).getString("serialNo"),"5");
        }
        int size = invoices.size();
        paramJson.getString("billType");
        StringBuilder message = new StringBuilder();
        // One call carries the whole invoice list. Its data array holds one entry per processed
        // invoice, each with task_no and invoice_number.
        JSONObject gxInvoicesRtn = service.gxInvoices(paramJson);
        if (ErrorType.SUCCESS.getCode().equals(gxInvoicesRtn.get("errcode"))) {
            JSONArray data = gxInvoicesRtn.getJSONArray("data");
            StringBuilder batchNo = new StringBuilder();
            for (int i = 0; i < data.size(); i++) {
                JSONObject info = data.getJSONObject(i);
                String taskNo = info.getString("task_no");
                String invoiceNo = info.getString("invoice_number");
                // An entry with a task number gets handle status "3" and adds to batchNo. An entry
                // without one gets "2" and is left out of the batch.
                String handleStatus = "3";
                if(StringUtils.isEmpty(taskNo)){
                    handleStatus = "2";
                }else{
                    batchNo.append(taskNo).append(",");
                }
                // The request invoices are matched to the entry by invoice number, so duplicate
                // invoice numbers all land in the same record.
                JSONArray subInvoice = invoices.stream().filter(f->{
                    return ((JSONObject)f).getString("invoiceNo").equals(invoiceNo);
                }).collect(Collectors.toCollection(JSONArray::new));
                // paramJson's invoices is overwritten on each pass. The local invoices array still
                // holds the full list for later filtering and for size.
                paramJson.put("invoices", subInvoice);
                insertSelectAccount(paramJson, ErrorType.STATUS_HANDLING.getCode(),info.getString("task_no"), "2", handleStatus);
            }//勾选成功
            // Success is counted for the whole request, even for entries that returned no task
            // number.
            successNum = size;
            if(batchNo.length()>0){
                // 去掉末尾的逗号
                result.put("batchNo",batchNo.substring(0, batchNo.length()-1));
            }
            // The invoices are marked as selecting only after all select-account records have been
            // written.
            updateInvoiceSelecting(serialNoStatusMap);
        } else {
            // On failure no records are written. setFailMessage receives the untouched paramJson
            // along with the channel's description.
            failNum = size;
            setFailMessage(paramJson, String.format(ResManager.loadKDString("勾选失败:%s","BwDeductSelectService_0", "imc-rim-common"), gxInvoicesRtn.getString("description")), message);
        }
        // errcode is copied as returned, so callers see the channel's own code on both paths.
        result.put("errcode", gxInvoicesRtn.getString("errcode"));
        result.put("successNum", successNum);
        result.put("failNum", failNum);
        result.put("message", message.toString());
        result.put("sync", "0");//异步
        return result;
    }

    /**
     * Does nothing for a null or empty list. Otherwise it delegates the batch lookup to a new
     * BwAsyncDeductSelectService.
     */
    @Override
    public void queryAsyncSelectResult(List<String> batchNoList) {
        if(CollectionUtils.isEmpty(batchNoList)){
            return;
        }
        AsyncDeductSelectService asyncDeductSelectService = new BwAsyncDeductSelectService();
        asyncDeductSelectService.queryAsyncSelectResultByBatchNo(batchNoList);
    }
}
