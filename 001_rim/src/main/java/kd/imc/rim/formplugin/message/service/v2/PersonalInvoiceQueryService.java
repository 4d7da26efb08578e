/*
 * Answers an employee's invoice query. It first checks the paging, user and creation-time fields,
 * then asks InvoiceQueryService for the serial numbers that match the whole request object. The
 * matching invoice details come from FpzsService.query for the request's orgType. When queryAttach
 * is "1", each returned invoice is given its original-file attachments, found by serial number. An
 * empty match list gives code "0000" with an empty array, without calling FpzsService.
 */
package kd.imc.rim.formplugin.message.service.v2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.fpzs.FpzsService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.formplugin.message.service.AbstractMessageServie;

public class PersonalInvoiceQueryService extends AbstractMessageServie {
    private static Log LOGGER = LogFactory.getLog(PersonalInvoiceQueryService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {
        // The result is built here and not taken from successResult; its code and message come
        // from the FpzsService response, or are "0000" with no message when nothing matches.
        ApiResult result = new ApiResult();
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("员工发票查询接口-请求参数：{}：", json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        // The tag is added before the query because the whole jsonObj, tag included, is passed as
        // the query condition.
        jsonObj.put("rim_operate_method", "personalInvoiceQuery");
        // Must run before the query: a missing field throws a MsgException, so no lookup is made.
        checkParam(jsonObj);
        //包含查询条件的发票查询
        List<String> list = InvoiceQueryService.queryPersonalSerialByCondition(jsonObj);
        if(!CollectionUtils.isEmpty(list)) {
            FpzsService server = new FpzsService();
            // The second argument is null; from the returned map, "data" becomes the result data
            // and "errcode" and "description" become its code and message.
            Map<String,Object> map = server.query(list,null,jsonObj.getString("orgType"));
            //queryAttach为1时查询并返回发票原文件附件
            //默认不走附件查询逻辑
            if("1".equals(jsonObj.getString("queryAttach"))){
                // Attachments for all matched serial numbers are fetched in one call and keyed by
                // serial number; an invoice gets an "attachment" field only when its serialNo has
                // an entry.
                JSONArray data = (JSONArray) map.get("data");
                if(data != null && data.size() > 0){
                    AttachQueryService attachService = new AttachQueryService();
                    JSONObject attach = attachService.getAttachsByInvoiceSerialNo(list);
                    for(int i=0; i < data.size(); i++){
                        JSONObject invoice = data.getJSONObject(i);
                        Object attachInfo = attach.get(invoice.getString("serialNo"));
                        if(attachInfo != null){
                            invoice.put("attachment",attachInfo);
                        }
                    }
                }
                // In the attachment branch the data is set even when it is null or empty, the same
                // as in the plain branch.
                result.setData(data);
            }else{
                result.setData(map.get("data"));
            }
            result.setErrorCode((String)map.get("errcode"));
            result.setMessage((String)map.get("description"));
        }else{
            result.setErrorCode("0000");
            result.setData(new JSONArray());
        }
        return result;
    }

    /**
     * Only checks that the six fields are present and non-empty as strings; their format and
     * ranges are not checked here.
     */
    private void checkParam(JSONObject param){
        String pageNo = param.getString("pageNo");
        String pageSize = param.getString("pageSize");
        String userId = param.getString("userId");
        String resource = param.getString("resource");
        String createTimeStart = param.getString("createTimeStart");
        String createTimeEnd = param.getString("createTimeEnd");
        if(StringUtils.isEmpty(pageNo) || StringUtils.isEmpty(pageSize) || StringUtils.isEmpty(userId)
        || StringUtils.isEmpty(resource) || StringUtils.isEmpty(createTimeStart) || StringUtils.isEmpty(createTimeEnd)){
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("请求缺少必填参数,请检查【pageNo，pageSize，userId，resource，createTimeStart，createTimeEnd】",
                            "PersonalInvoiceQueryService_1", "imc-rim-formplugin"));
        }
    }

}
