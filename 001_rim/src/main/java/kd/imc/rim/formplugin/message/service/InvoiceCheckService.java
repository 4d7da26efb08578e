/*
 * Checks a single invoice and, if the check succeeds, saves the returned invoice data and answers
 * with that invoice as read back by FpzsService. The request object is turned into JSON, the
 * required fields are validated, and the organization and tax number are resolved. The check
 * channel is allowed only when neither the tax number's check type nor the configured check
 * implementation rules it out. On success the checked invoice JSON gets the org, status, collect
 * type, resource and owner-relation flags before InvoiceSaveService stores it. The serial number
 * from that save then drives either a plain query or a query with verification, and every failure
 * surfaces as a MsgException carrying a check error code.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.fpzs.FpzsService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 接口,查验接口：查验通过后保存发票并返回发票信息
 */
public class InvoiceCheckService  extends AbstractMessageServie {
    /**
     * Implementation class name compared with the configured rim_recog_check cimpl value; when
     * they match, the request goes to the final else branch and is rejected.
     */
    private static final String LQCHECKSERIVCESTR="kd.imc.rim.common.invoice.checknew.impl.LqCheckService";//乐企查验的实现类
    @Override
    public ApiResult doBusiness(Object reqObject) {

        // Round-tripping reqObject through JSON lets every field be read by name, whatever type
        // the caller passed in.
        String json = SerializationUtils.toJsonString(reqObject);
        JSONObject jsonObj = JSONObject.parseObject(json);
        String invoiceCode = jsonObj.getString("invoiceCode");
        String invoiceNo = jsonObj.getString("invoiceNo");
        String invoiceDate = jsonObj.getString("invoiceDate");
        String checkCode = jsonObj.getString("checkCode");
        String invoiceAmount = jsonObj.getString("invoiceAmount");
        String resource = jsonObj.getString("resource");

        if(StringUtils.isEmpty(invoiceNo)) {
        	throw new MsgException(ErrorType.PARAM_NULL.getCode(), "invoiceNo" + ErrorType.PARAM_NULL.getName());
        }
        // A 20-character invoiceNo marks an electronic invoice, which needs no invoiceCode; such a
        // number skips the code check here and later forces the type to "26".
        boolean isElectricInvoice = invoiceNo.length() == 20;
        if(!isElectricInvoice) {
        	// 非电票才验证发票代码
        	if(StringUtils.isEmpty(invoiceCode)) {
                throw new MsgException(ErrorType.PARAM_NULL.getCode(), "invoiceCode" + ErrorType.PARAM_NULL.getName());
            }
        }

        if(StringUtils.isEmpty(invoiceDate)) {
        	throw new MsgException(ErrorType.PARAM_NULL.getCode(), "invoiceDate" + ErrorType.PARAM_NULL.getName());
        }
        // Strips dashes so that a date written as yyyy-MM-dd reaches the check as yyyyMMdd.
        if(invoiceDate.indexOf('-') > 0) {
        	invoiceDate = invoiceDate.replace("-", "");
        }
        // The amount is optional, but a value that is present must parse as a BigDecimal or the
        // request fails with PARAM_ERROR.
        if(!StringUtils.isEmpty(invoiceAmount)){
            try{
                new BigDecimal(invoiceAmount);
            }catch(Exception e){
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "invoiceAmount" + ErrorType.PARAM_ERROR.getName());
            }
        }

        ApiResult result = new ApiResult();
        // The org is looked up by orgNumber or taxNo, and a non-positive id falls back to the
        // current request's org. The tax number used from then on comes from whichever org was
        // chosen, not from the request's taxNo.
        Long orgId = TenantUtils.getOrgByNumberOrTaxNo(jsonObj.getString("orgNumber"),jsonObj.getString("taxNo"));
        if(orgId<=0L){
            orgId = RequestContext.get().getOrgId();
        }
        String taxNo= TenantUtils.getTaxNoByOrgId(orgId);//通过组织查

        String checkImplStr = RimConfigUtils.getConfig("rim_recog_check", "cimpl");
        String checkType = TenantUtils.getCheckTypeByTaxNo(taxNo);
        // Checking goes ahead only when the check type is not "2" and the configured
        // implementation differs from LQCHECKSERIVCESTR.
        if(!"2".equals(checkType) && !LQCHECKSERIVCESTR.equals(checkImplStr)) {
            //为2的时候表示暂不支持该业务
            String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
            if (isElectricInvoice) {
                // 通过电子票号判断, 为电票.
                invoiceType = "26";
            }
            // The type string derived from the code and number, or "26" for electronic invoices,
            // is mapped to the internal type id that CheckParam and the electronic-invoice test
            // below use.
            Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
            // Stays zero when the amount is absent, because new BigDecimal(null) throws and the
            // exception is swallowed; a present but invalid amount was already rejected above.
            BigDecimal checkAmount = BigDecimal.ZERO;
            try {
                checkAmount = new BigDecimal(invoiceAmount);
            } catch (Exception e) {
            }
            CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoice_type,
                    invoiceDate, checkAmount, checkCode, null);
            CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);

            // Only errcode "0000" leads to saving; any other non-null result throws with its own
            // errcode, and a null result throws with "0005".
            if (checkResult != null && "0000".equals(checkResult.getErrcode())) {
                Object invoiceEntity = checkResult.getData();
                String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                JSONObject invoice = JSON.parseObject(invoiceCheckStr);
                // orgId is non-positive only when the request context's org was non-positive as
                // well; in that case replaceOrg is set instead of org_id.
                if (orgId > 0) {
                    invoice.put("org_id", orgId);
                } else {
                    invoice.put("replaceOrg", "1");
                }
                invoice.put("checkStatus", "1");

                //根据不同的发票类型，从发票信息类里进行发票保存。将解析的发票信息保存到发票表中；
                InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(invoice.getString("invoiceType"));
                invoice.put("collect_type", CollectTypeEnum.MSG_SERVICE.getCode());
                if (StringUtils.isEmpty(resource)) {
                    resource = "第三方";
                }
                invoice.put("resource", resource);
                // needUserRelation is set to "0" when collect-owner is off or its config does not
                // hit "3". When it does hit, "0" is set only if a stored rim_invoice with the same
                // number already has collect_user_entry rows, so existing owners are kept.
                boolean isCollectOwner = SysParamUtil.getSysParamByOrgId(orgId, "is_collectowner");
                if (isCollectOwner) {
                    //已开启归集归属人
                    boolean isHit = SysParamUtil.isHitValue(orgId, "collectowner_config","3");
                    if (isHit) {
                        //发票信息已存在负责人，则不再覆盖负责人
                        QFilter qFilter = new QFilter("invoice_no", "=", invoiceNo);
                        QFilter qFilter1 = new QFilter("invoice_code", "=", invoiceCode);
                        if (InputInvoiceTypeEnum.isEleInvoice(invoice_type)) {
                            // For electronic types the code filter is dropped, so the stored
                            // invoice is matched by number alone.
                            qFilter1 = null;
                        }
                        DynamicObject mainDynamicObject = CommonUtils.loadSingle("rim_invoice", new QFilter[]{qFilter, qFilter1});
                        if (mainDynamicObject != null) {
                            DynamicObjectCollection userEntry = mainDynamicObject.getDynamicObjectCollection("collect_user_entry");
                            if (!CollectionUtils.isEmpty(userEntry)) {
                                invoice.put("needUserRelation", "0");
                            }
                        }
                    } else {
//                    rule=1--不改变发票归属；
                        invoice.put("needUserRelation", "0");
                    }
                } else {
//                    rule=0--不改变发票归属；
                    invoice.put("needUserRelation", "0");
                }
                // Saving has to come first, because its serial number is the key for the query
                // that builds the response.
                InvoiceSaveResult saveResult = invoiceSaveService.save(invoice);

                String isSaleListInvoice = invoice.getString("isSaleListInvoice");
                // Sale-list invoices also need their attachment relation handled after the save.
                if ("1".equals(isSaleListInvoice)) {
                    RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                    recognitionCheckHelper.dealInvoiceAttachRelation(invoice);
                }
                
                FpzsService server = new FpzsService();
                List<String> serailList = new ArrayList<>(8);
                serailList.add(saveResult.getSerialNo());
                Map<String,Object> queryResult = null;
                // With verifyFlag "1", the bill and party details from the request go to
                // queryVerify together with the serial number. Any other value runs a plain query.
                if("1".equals(jsonObj.getString("verifyFlag"))) {
                    Map<String, Object> param = new HashMap<>();
                    param.put("serialNos", serailList);
                    param.put("orgId", orgId);
                    param.put("billType",jsonObj.getString("billType"));
                    param.put("billId",jsonObj.getString("billId"));
                    param.put("salerInfo",jsonObj.getJSONArray("salerInfo"));
                    Object companyInfo= jsonObj.get("companyInfo");
                    // companyInfo is passed on only when it arrives as a JSON list.
                    if(companyInfo instanceof List){
                        param.put("companyInfo",jsonObj.getJSONArray("companyInfo"));
                    }
                    queryResult = server.queryVerify(param);
                }else {
                   queryResult = server.query(serailList);
                }

                // The response's code, message and data are copied straight from the query map's
                // errcode, description and data entries.
                result.setErrorCode(( String) queryResult.get("errcode"));
                result.setMessage(( String) queryResult.get("description"));
                result.setData(queryResult.get("data"));
            } else if(checkResult !=null){
                String errorCode = checkResult.getErrcode();
                throw new MsgException(errorCode, String.format(
                        ResManager.loadKDString("查验失败:%1$s", "InvoiceCheckService_0", "imc-rim-formplugin", new Object[0]),
                        CheckContant.getCheckResultDesc(errorCode)));
            }else{
                //查验失败
                throw new MsgException("0005", String.format(
                        ResManager.loadKDString("查验失败:%1$s", "InvoiceCheckService_0", "imc-rim-formplugin", new Object[0]),
                        CheckContant.getCheckResultDesc("0005")));
            }
        } else{
            // Raised whenever the channel test above fails, with code "0005".
            throw new MsgException("0005", String.format(
                    ResManager.loadKDString("查验接口暂不支持乐企通道", "InvoiceCheckService_1", "imc-rim-formplugin", new Object[0]),
                    CheckContant.getCheckResultDesc("0005")));
        }
        return result;
    }

}
