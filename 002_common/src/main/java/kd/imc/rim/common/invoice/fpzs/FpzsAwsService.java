/*
 * Pulls invoices from a remote invoice cloud by serial number and saves them locally.
 * syncInvoiceFromAws gets an access token for the organization and posts all serial numbers in one
 * query_invoice request. For each returned invoice it picks an InvoiceSaveService by type, maps
 * the fields to the entity's keys, merges in the caller's business parameters and the
 * organization, and saves the invoice as checked or unchecked. Results are keyed by serial number
 * in response order. The JSON overload only unpacks its arguments.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票云（aws）上的发票同步到本地：按发票云流水号查询发票并保存，用于微信卡包等推送的发票
 */
public class FpzsAwsService {

    private static final Log logger = LogFactory.getLog(FpzsAwsService.class);

    /**
     * 按发票云流水号同步发票
     *
     * @param orgId         发票归属组织
     * @param awsSerialNos  发票云流水号
     * @param businessParam 采集参数（来源、采集方式、采集人等），写入每张发票
     * @return 发票云流水号 -> 保存结果
     */
    public Map<String, InvoiceSaveResult> syncInvoiceFromAws(Long orgId, List<String> awsSerialNos, JSONObject businessParam)
            throws IOException {
        Map<String, InvoiceSaveResult> resultMap = new LinkedHashMap<>(awsSerialNos.size());
        // An empty list returns the empty map before a token is requested or any request is sent.
        if (awsSerialNos.isEmpty()) {
            return resultMap;
        }
        AwsFpyService service = AwsFpyService.newInstance();
        String token = service.getAccessToken(orgId);
        String url = service.getUrl("query_invoice", token);
        JSONObject param = new JSONObject();
        param.put("serialNo", awsSerialNos);
        param.put("syncWcy", "1");
        JSONObject result = service.postAppJson(url, param.toJSONString());
        if (!ResultContant.isSuccess(result)) {
            // A failed response is thrown as MsgException. A null response uses "9999" and an
            // empty message, because there is no body to read errcode or description from.
            throw new MsgException(result == null ? "9999" : result.getString("errcode"),
                    result == null ? "" : result.getString("description"));
        }
        JSONArray data = result.getJSONArray("data");
        if (data == null) {
            return resultMap;
        }
        for (int i = 0; i < data.size(); i++) {
            JSONObject invoice = data.getJSONObject(i);
            String awsSerialNo = invoice.getString("serialNo");
            InvoiceSaveService saveService = InvoiceSaveService.newInstance(invoice.getString("invoiceType"));
            // Invoice types with no save service are logged and skipped, so they get no entry in
            // the result map.
            if (saveService == null) {
                logger.info("发票云发票类型不支持:{}", invoice.getString("invoiceType"));
                continue;
            }
            Long invoiceType = saveService.getInvoiceType();
            String checkStatus = invoice.getString("checkStatus");
            // An invoice counts as checked when its type needs no check, or when checkStatus is
            // "1". For example, a type that needs checking with checkStatus "0" goes through
            // saveUncheckInvoice with its resource value.
            boolean checked = !InputInvoiceTypeEnum.needCheck(invoiceType) || "1".equals(checkStatus);
            Class<?> entityClazz = InputInvoiceTypeEnum.getClazzByCode(invoiceType);
            if (entityClazz != null) {
                // Cloud data uses the check result's keys for checked invoices and the recognition
                // keys otherwise.
                invoice.putAll(ConvertFieldUtil.convert(entityClazz, invoice,
                        InputInvoiceTypeEnum.needCheck(invoiceType) && checked ? ConvertFieldUtil.CHECK : ConvertFieldUtil.RECOGNITION));
            }
            if (businessParam != null) {
                // putIfAbsent lets values already present in the cloud invoice win over the
                // business parameters. org_id, awsSerialNo and invoiceType are then written
                // unconditionally and override both.
                for (Map.Entry<String, Object> entry : businessParam.entrySet()) {
                    invoice.putIfAbsent(entry.getKey(), entry.getValue());
                }
            }
            invoice.put("org_id", orgId);
            invoice.put("awsSerialNo", awsSerialNo);
            invoice.put("invoiceType", invoiceType);
            InvoiceSaveResult saveResult = checked ? saveService.save(invoice)
                    : saveService.saveUncheckInvoice(invoice, invoice.getString("resource"));
            // When the cloud record has no serialNo, the key falls back to the serial number
            // reported by the save result.
            resultMap.put(StringUtils.defaultString(awsSerialNo, saveResult.getSerialNo()), saveResult);
        }
        return resultMap;
    }

    /**
     * 同上，参数以 JSON 给出（orgId、awsSerialNos、businessParam），供测试页按 JSON 调用
     */
    public Map<String, InvoiceSaveResult> syncInvoiceFromAws(JSONObject param) throws IOException {
        JSONArray serialNos = param.getJSONArray("awsSerialNos");
        // A missing awsSerialNos array becomes an empty list, and the main method answers that
        // with an empty map.
        return syncInvoiceFromAws(param.getLong("orgId"), serialNos == null ? new ArrayList<>() : serialNos.toJavaList(String.class),
                param.getJSONObject("businessParam"));
    }
}
