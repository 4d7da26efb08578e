/*
 * Submits invoices to the tax side for bookkeeping, either as a first submission or as an
 * adjustment. The channel service for the tax number's deduction type checks each invoice.
 * TaxRecordedOperateService then splits the checked invoices into batches, submits them and
 * collects one entry per batch in resultList. Each successful batch is recorded through
 * RecordedConstant and reported with its batch number and size. Invoices that fail the check or
 * belong to a failed batch share one fail list, and the call fails when no batch succeeds.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.RecordedConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.message.service.RimApiHelper;
import kd.imc.rim.formplugin.recorded.TaxRecordedOperateService;

/**
 * 报文发票入账：校验每张发票的入账参数，通过校验的发票分批提交税局入账(提交或调整)，
 * 提交成功的批次记录入账日志；返回每批的批次号及未通过校验、提交失败的发票
 */
public class RecordedInvoiceService extends AbstractFpdkService {
    private static Log LOGGER = LogFactory.getLog(RecordedInvoiceService.class);

    /**
     * These are the only operation values accepted; commit is used when the request gives none.
     */
    private static final String OPERATE_COMMIT = "recorded_commit";
    private static final String OPERATE_UPDATE = "recorded_update";

    public RecordedInvoiceService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqObject) {
        String taxNo = reqObject.getString("taxNo");
        String operateType = reqObject.getString("operateType");
        if (StringUtils.isEmpty(operateType)) {
            operateType = OPERATE_COMMIT;
        }
        checkValue(operateType, "operateType", new String[]{OPERATE_COMMIT, OPERATE_UPDATE});
        JSONArray invoices = reqObject.getJSONArray("invoices");
        if (invoices == null || invoices.isEmpty()) {
            return ApiResult.fail(ResManager.loadKDString("发票信息不能为空", "RecordedInvoiceService_0", "imc-rim-formplugin", new Object[0]),
                    ErrorType.PARAM_ERROR.getCode());
        }
        String dkType = DeductionConstant.getDkType(taxNo);
        // A null service means the channel cannot handle bookkeeping; this is reported before any
        // invoice is checked.
        DeductService deductService = DeductServiceFactory.newInstanceForRecordedHandle(dkType);
        if (deductService == null) {
            return ApiResult.fail(ResManager.loadKDString("该组织的收票通道不支持税局入账操作", "RecordedInvoiceService_3", "imc-rim-formplugin", new Object[0]),
                    ErrorType.PARAM_ERROR.getCode());
        }
        JSONArray fail = new JSONArray();
        List<JSONObject> checkedList = new ArrayList<>(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // Each invoice is checked on its own, so one bad invoice moves only itself to the fail
            // list.
            JSONObject checkResult = deductService.checkRecordedInvoiceParam(invoice, operateType);
            if (ResultContant.isSuccess(checkResult)) {
                checkedList.add(invoice);
            } else {
                fail.add(createFail(invoice, checkResult));
            }
        }
        JSONObject data = new JSONObject();
        data.put("fail", fail);
        if (checkedList.isEmpty()) {
            return RimApiHelper.convertApiResult(ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("没有通过校验的入账发票", "RecordedInvoiceService_1", "imc-rim-formplugin", new Object[0]), data));
        }
        // One task number is created for the whole request and returned together with the batches.
        String taskNo = UUID.randomUUID();
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("operateType", operateType);
        param.put("orgId", reqObject.getLong("orgId"));
        param.put("dktype", dkType);
        param.put("taskNo", taskNo);
        // The next entry mark status is taken from the first checked invoice and sent for the
        // whole submission; values on later invoices are not read here.
        param.put("nextEntryMarkStatus", checkedList.get(0).getString("nextEntryMarkStatus"));
        // api "1": every batch comes back in the result list with the tax side's answer.
        param.put("api", "1");
        List<JSONObject> resultList = new ArrayList<>(8);
        // Each entry added to resultList holds a batch's invoices under INVOICES and the tax
        // side's answer under result, as the loop below reads them.
        new TaxRecordedOperateService(operateType, null).invokeRecordSplit(deductService, checkedList, param, 0, 0,
                new StringBuilder(), resultList);
        RecordedConstant recordedConstant = new RecordedConstant();
        JSONArray batches = new JSONArray();
        for (JSONObject paramSplit : resultList) {
            JSONObject result = paramSplit.getJSONObject("result");
            List<JSONObject> list = paramSplit.getJSONArray(TaxRecordedOperateService.INVOICES).toJavaList(JSONObject.class);
            LOGGER.info("接口入账提交结果{}:{}", taxNo, result);
            if (ResultContant.isSuccess(result)) {
                // Only successful batches are recorded through RecordedConstant; each invoice of a
                // failed batch goes to the fail list with that batch's error.
                recordedConstant.dealInvoiceSuccess(paramSplit, operateType);
                JSONObject batch = new JSONObject();
                // The batch number comes from the submit result; it is the batchNo the bookkeeping
                // result query takes.
                batch.put("batchNo", getFiledKey(result, "batchNo"));
                batch.put("count", list.size());
                batches.add(batch);
            } else {
                for (JSONObject invoice : list) {
                    fail.add(createFail(invoice, result));
                }
            }
        }
        data.put("taskNo", taskNo);
        data.put("batches", batches);
        // Example: with two batches of which one fails, the call still succeeds, returning one
        // batch and listing the failed batch's invoices in fail. FAIL is returned only when every
        // batch fails.
        if (batches.isEmpty()) {
            return RimApiHelper.convertApiResult(ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("发票入账提交失败", "RecordedInvoiceService_2", "imc-rim-formplugin", new Object[0]), data));
        }
        return RimApiHelper.convertApiResult(ResultContant.createSuccessJSONObject(data));
    }

    /**
     * Copies the request's identifying fields together with the error code and description from
     * the check result or the batch result.
     */
    private JSONObject createFail(JSONObject invoice, JSONObject result) {
        JSONObject failInvoice = new JSONObject();
        failInvoice.put("invoiceCode", invoice.get("invoiceCode"));
        failInvoice.put("invoiceNo", invoice.get("invoiceNo"));
        failInvoice.put("etaxInvoiceNo", invoice.get("etaxInvoiceNo"));
        failInvoice.put("errcode", result.getString("errcode"));
        failInvoice.put("description", result.getString("description"));
        return failInvoice;
    }
}
