/*
 * Downloads invoices for dkType 3 through the jx.invoiceDownload call of AisinoService.
 * downLoadInvoices copies the request's searchOpt into the post map. The static query, which
 * AisinoHeaderInvoiceDownServiceImpl also uses, posts the map and treats no answer as
 * STATUS_TIMEOUT. It passes error replies through and converts each returned item with
 * convertInvoice into the field names the download code reads. The total count is returned as
 * totalElement next to the converted list.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.AisinoService;

/**
 * 航信(爱信诺)进销项下载：按开票日期分页调用航信发票下载接口
 */
public class AisinoInOutInvoiceDownServiceImpl extends ShuipanNewInOutInvoiceDownServiceImpl {

    private static Log LOGGER = LogFactory.getLog(AisinoInOutInvoiceDownServiceImpl.class);

    static final String METHOD_INVOICE_DOWNLOAD = "jx.invoiceDownload";

    public AisinoInOutInvoiceDownServiceImpl() {
        // The parent gets false and dkType is then set to 3, replacing the parent's value.
        super(false);
        dkType = "3";
    }

    @Override
    public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
        String taxNo = bodyParam.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        // Callers must supply searchOpt, because it is read without a null check.
        JSONObject searchOpt = bodyParam.getJSONObject("searchOpt");
        Map<String, Object> postMap = new LinkedHashMap<>(8);
        postMap.put("nsrsbh", taxNo);
        String awsType = searchOpt.getString("invoiceType");
        // An empty invoiceType is sent as an empty fplx. Otherwise the request type is mapped to
        // InputInvoiceTypeEnum first and then to the HolytaxInvoiceTypeEnum code.
        postMap.put("fplx", StringUtils.isEmpty(awsType) ? ""
                : HolytaxInvoiceTypeEnum.getHolytaxType(InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType)));
        postMap.put("sjlx", searchOpt.getString("dataType"));
        postMap.put("kprqq", searchOpt.getString("startTime"));
        postMap.put("kprqz", searchOpt.getString("endTime"));
        // getIntValue gives 0 when pageNo or pageSize is absent, and that 0 is sent as is.
        postMap.put("yh", searchOpt.getIntValue("pageNo"));
        postMap.put("mysl", searchOpt.getIntValue("pageSize"));
        return query(orgId, taxNo, postMap);
    }

    /**
     * 调用航信下载接口，答复的发票转换为下载发票格式，total 为总条数
     */
    public static JSONObject query(Long orgId, String taxNo, Map<String, Object> postMap) {
        JSONObject result = AisinoService.newInstance().postAppJson(METHOD_INVOICE_DOWNLOAD, orgId, taxNo, postMap);
        LOGGER.info("航信发票下载返回:{}-{}", taxNo, result);
        // A null reply becomes STATUS_TIMEOUT, so callers always get a result object.
        if (result == null) {
            return ResultContant.createJSONObject(ErrorType.STATUS_TIMEOUT.getCode(),
                    ResManager.loadKDString("航信发票下载无返回", "AisinoInOutInvoiceDownServiceImpl_0", "imc-rim-common"));
        }
        if (!ResultContant.isSuccess(result)) {
            // Error replies come back unchanged, so callers see the channel's own errcode.
            return result;
        }
        JSONObject data = result.getJSONObject("data");
        JSONArray invoices = new JSONArray();
        // total stays 0 when the reply has no data, which gives an empty success result.
        int total = 0;
        if (data != null) {
            total = data.getIntValue("total");
            JSONArray invoiceList = data.getJSONArray("invoiceList");
            if (!CollectionUtils.isEmpty(invoiceList)) {
                for (int i = 0; i < invoiceList.size(); i++) {
                    invoices.add(convertInvoice(invoiceList.getJSONObject(i)));
                }
            }
        }
        JSONObject downResult = ResultContant.createSuccessJSONObject(invoices);
        // Pagers compare their running count against totalElement; the header loop stops once it
        // reaches this value.
        downResult.put("totalElement", total);
        return downResult;
    }

    /**
     * Maps one reply item to the download field names. A null fpdm becomes an empty string, so
     * invoiceCode is never null. The amount fields are copied with get() and keep whatever JSON
     * type the reply used.
     */
    static JSONObject convertInvoice(JSONObject item) {
        JSONObject invoice = new JSONObject();
        invoice.put("invoiceType", HolytaxInvoiceTypeEnum.getAwsTypeByHolytaxType(item.getString("fplx")));
        invoice.put("invoiceCode", item.getString("fpdm") == null ? "" : item.getString("fpdm"));
        invoice.put("invoiceNo", item.getString("fphm"));
        invoice.put("invoiceDate", item.getString("kprq"));
        invoice.put("invoiceAmount", item.get("je"));
        invoice.put("totalTaxAmount", item.get("se"));
        invoice.put("totalAmount", item.get("jshj"));
        invoice.put("salerTaxNo", item.getString("xfsbh"));
        invoice.put("salerName", item.getString("xfmc"));
        invoice.put("buyerTaxNo", item.getString("gfsbh"));
        invoice.put("buyerName", item.getString("gfmc"));
        invoice.put("invoiceStatus", item.getString("fpzt"));
        invoice.put("checkFlag", item.getString("gxzt"));
        invoice.put("selectTime", item.getString("gxrq"));
        invoice.put("taxPeriod", item.getString("skssq"));
        invoice.put("effectiveTaxAmount", item.get("yxse"));
        return invoice;
    }
}
