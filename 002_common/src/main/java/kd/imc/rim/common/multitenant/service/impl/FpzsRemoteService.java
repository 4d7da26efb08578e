/*
 * Remote implementation of the AbstractFpzsService operations. Most overrides forward their
 * argument to the method of the same name on the FpzsServiceOpenApiImpl open API through
 * MultiTenantService.doPost. The private doPost wrapper puts the raw reply under "data" in a
 * success JSON, or turns a KDBizException into an error JSON, so callers get a result map instead
 * of that exception. save first adds the org number, attachment records with remote file addresses
 * and botp links, then clears the attachment and pushed-invoice caches after a "0000" reply.
 * recognitionCheck validates its input and replaces the file address with a remote one before
 * posting with the org id.
 */
package kd.imc.rim.common.multitenant.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.multitenant.service.AbstractFpzsService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.UUID;

public class FpzsRemoteService extends AbstractFpzsService {

    private static final Log logger = LogFactory.getLog(FpzsRemoteService.class);

    /**
     * Name of the remote service that both doPost overloads target.
     */
    public static final String SERVICE = "FpzsServiceOpenApiImpl";

    private JSONObject doPost(String method, Object param) {
        // Passes zero for both org and user id; recognitionCheck is the only caller that supplies
        // an org id.
        return doPost(method, param, Long.valueOf(0), Long.valueOf(0));
    }

    private JSONObject doPost(String method, Object param, Long orgId, Long userId) {
        try {
            MultiTenantService service = new MultiTenantService();
            Object data = service.doPost(SERVICE, method, param, orgId, userId);
            // A success wrapper is built for any reply, so a null reply still comes back as
            // success with null data.
            JSONObject result = ResultContant.createSuccessJSONObject();
            result.put("data", data);
            return result;
        } catch (KDBizException e) {
            return ResultContant.createJSONObject(e);
        }
    }

    /**
     * Mutates the caller's map. The id under orgIdKey is converted through BigDecimalUtil and,
     * when it is positive and MultiTenantService finds a number for it, that number is stored
     * under "orgNumber". A null map or a non-positive id leaves the map unchanged.
     */
    private void setOrgNumber(Map<String, Object> param, String orgIdKey) {
        if (param != null) {
            Long orgId = BigDecimalUtil.transDecimal(param.get(orgIdKey)).longValue();
            if (orgId > 0L) {
                MultiTenantService service = new MultiTenantService();
                String orgNumber = service.getOrgNumber(orgId);
                if (orgNumber != null) {
                    param.put("orgNumber", orgNumber);
                }

            }
        }
    }

    @Override
    public Map<String, Object> billCreate(Map<String, Object> param) {
        return null;
    }

    @Override
    public Map<String, Object> billUpdate(Map<String, Object> param) {
        return null;
    }

    @Override
    public Map<String, Object> statusUpdate(Map<String, Object> param) {
        return null;
    }

    @Override
    public Map<String, Object> save(Map<String, Object> param) {
        setOrgNumber(param, "orgId");
        //需要查询影像
        String json = SerializationUtils.toJsonString(param);
        JSONObject jsonObj = JSONObject.parseObject(json);
        //影像地址本地 改为 远端影像地址
        AttachQueryService attachQueryService = new AttachQueryService();
        JSONArray invoiceAttachObj = attachQueryService.queryFpzsAttach(jsonObj.getString("billId"), jsonObj.getString("entityId"), jsonObj.getString("resource"), false);
        if (invoiceAttachObj != null) {
            //替换attachUrl、snapshotUrl
            for (int i = 0; i < invoiceAttachObj.size(); i++) {
                JSONObject obj = invoiceAttachObj.getJSONObject(i);
                setRemoteUrl(obj);
            }
            param.put("attachData", invoiceAttachObj);
        }

        //增加查询botp
        ExpenseService service = new ExpenseService();
        // The botp links are put under "botpBillList" on every save, whatever the lookup returns.
        List<Map<String, String>> botp = service.loadBillLinkBySubTenant(jsonObj.getString("entityId"), jsonObj.getString("billId"));
        param.put("botpBillList", botp);

        Map<String, Object> result = doPost("save", param);
        // Cache entries are removed only after a reply whose errcode is "0000"; after a failed
        // save they remain.
        if (result != null && "0000".equals(result.get("errcode"))) {
            //清理影像缓存
            attachQueryService.cacheFpzsAttach(jsonObj.getString("billId"), jsonObj.getString("entityId"), jsonObj.getString("resource"), null);
            //清理掉缓存key对应的发票信息
            FpzsMainService.cacheFpzsPushInvoices(jsonObj.getString("billId"), jsonObj.getString("entityId"), jsonObj.getString("resource"), null);
        }
        return result;
    }

    @Override
    public Map<String, Object> saveBatch(List<Map<String, Object>> param) {
        return doPost("saveBatch", param);
    }

    @Override
    public Map<String, Object> deleteBatch(List<Map<String, Object>> param) {
        return doPost("deleteBatch", param);
    }

    /**
     * Builds remote file names from attachNo, falling back to a random id when it is empty. For
     * example, attachNo "A1" with fileExtension "pdf" gives "A1.pdf" for the attachment and
     * "A1.jpg" for the snapshot. Each URL is replaced only when getRemoteUrl returns a non-empty
     * value; otherwise the local one stays.
     */
    private void setRemoteUrl(JSONObject obj) {
        MultiTenantService service = new MultiTenantService();
        String attachNo = obj.getString("attachNo");
        if (StringUtils.isEmpty(attachNo)) {
            attachNo = UUID.randomUUIDZero();
        }
        String attachUrl = service.getRemoteUrl(obj.getString("attachUrl"), attachNo + "." + obj.getString("fileExtension"));
        String snapshotUrl = service.getRemoteUrl(obj.getString("snapshotUrl"), attachNo + ".jpg");
        if (StringUtils.isNotEmpty(attachUrl)) {
            obj.put("attachUrl", attachUrl);
        }
        if (StringUtils.isNotEmpty(snapshotUrl)) {
            obj.put("snapshotUrl", snapshotUrl);
        }
    }

    @Override
    public Map<String, Object> delete(Map<String, Object> param) {
        return doPost("delete", param);
    }

    @Override
    public Map<String, Object> deleteAttach(Map<String, Object> param) {
        return doPost("deleteAttach", param);
    }

    @Override
    public Map<String, Object> deleteInvoice(List<String> serialList) {
        return doPost("deleteInvoice", serialList);
    }

    @Override
    public Map<String, Object> query(List<String> param, String resource, String orgType) {
        // The three arguments are packed into one map because doPost sends a single parameter
        // object.
        Map<String, Object> paramObject = new HashMap<>(4);
        paramObject.put("param", param);
        paramObject.put("resource", resource);
        paramObject.put("orgType", orgType);
        return doPost("query", paramObject);
    }

    @Override
    public Map<String, Object> queryVerify(Map<String, Object> param) {
        return doPost("queryVerify", param);
    }

    @Override
    public Map<String, Object> check(Map<String, Object> param) {
        return doPost("check", param);
    }

    @Override
    public Map<String, Object> checkNew(Map<String, Object> param) {
        return doPost("checkNew", param);
    }

    @Override
    public Map<String, Object> saveVoucher(Map<String, Object> param) {
        return doPost("saveVoucher", param);
    }

    @Override
    public Map<String, Object> saveVoucherCover(Map<String, Object> param) {
        return doPost("saveVoucherCover", param);
    }

    @Override
    public Map<String, Object> queryInvoiceAndFile(Map<String, Object> param) {
        return doPost("queryInvoiceAndFile", param);
    }

    @Override
    public Map<String, Object> queryInvoice(Map<String, Object> param) {
        return doPost("queryInvoice", param);
    }

    @Override
    public Map<String, Object> queryAttach(Map<String, Object> param) {
        return doPost("queryAttach", param);
    }

    @Override
    public Map<String, Object> queryCover(Map<String, Object> param) {
        return doPost("queryCover", param);
    }

    @Override
    public Map<String, Object> deleteVoucher(Map<String, Object> param) {
        return doPost("deleteVoucher", param);
    }

    @Override
    public List<Map<String, String>> queryFile(List<String> serialList) {
        // Unwraps the "data" array and copies each element into a string map through getString, so
        // {"size": 12} becomes {"size": "12"}. Returns null when the reply holds no such array.
        JSONObject reuslt = doPost("queryFile", serialList);
        JSONArray array = reuslt.getJSONArray("data");
        if (array != null) {
            List<Map<String, String>> list = new ArrayList<>(array.size());
            for (int i = 0; i < array.size(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Map<String, String> map = new HashMap<>(obj.size());
                for (Map.Entry<String, Object> entry : obj.entrySet()) {
                    map.put(entry.getKey(), obj.getString(entry.getKey()));
                }
                list.add(map);
            }
            return list;
        }
        return null;
    }

    @Override
    public Map<String, Object> signInvoice(List<String> serialNos) {
        return doPost("signInvoice", serialNos);
    }

    @Override
    public Map<String, Object> unSignInvoice(List<String> serialNos) {
        return doPost("unSignInvoice", serialNos);
    }

    @Override
    public Map<String, Object> dapVoucherWriteBack(Map<String, Object> param) {
        return doPost("dapVoucherWriteBack", param);
    }

    @Override
    public Map<String, Object> recognitionCheck(Map<String, Object> param) {
        // Checks run in order: empty param, blank fileDownUrl, blank fileType, then org id. The
        // first failure returns its error result without any remote call.
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        String paramStr = SerializationUtils.toJsonString(param);
        // The full parameter set is logged as JSON before any validation of the address or type.
        logger.info("【发票助手微服务】recognitionCheck-param:" + paramStr);
        JSONObject paramJson = JSONObject.parseObject(paramStr);
        String fileDownUrl = paramJson.getString("fileDownUrl");
        String fileType = paramJson.getString("fileType");
        MultiTenantService service = new MultiTenantService();
        if(StringUtils.isBlank(fileDownUrl)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ResManager.loadKDString("文件地址为空", "FpzsService_10", "imc-rim-common"));
        }
        if (StringUtils.isBlank(fileType)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ResManager.loadKDString("文件类型为空", "FpzsService_11", "imc-rim-common"));
        }
        Long orgId = paramJson.getLong("orgId");
        // A missing or zero orgId ends in the organization-empty error; only a non-zero id reaches
        // the remote call.
        if(orgId != null && orgId != 0L) {
            // The remote file name is the MD5 hex of the download address plus the converted file
            // type, so the same address and type give the same name. The new address is put into
            // the caller's param rather than paramJson, because param is what gets posted.
            String remoteUrl  = service.getRemoteUrl(fileDownUrl, MD5.md5Hex(fileDownUrl) + "."+ FileUtils.convertFileType(fileType));
            param.put("fileDownUrl", remoteUrl);
            return doPost("recognitionCheck", param, orgId, 0L);
        } else {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ResManager.loadKDString("发票归属组织为空", "FpzsService_13", "imc-rim-common"));
        }
    }

    @Override
    public Map<String, Object> editInvoice(Map<String, Object> param) {
        return doPost("editInvoice", param);
    }

    /**
     * 申请下载发票数据
     */
    @Override
    public Map<String, Object> outInvoiceApply(Map<String, Object> param) {
        return doPost("outInvoiceApply", param);
    }

    /**
     * 获取发票数据下载结果
     */
    @Override
    public Map<String, Object> outInvoiceDownloadResult(Map<String, Object> param) {
        return doPost("outInvoiceDownloadResult", param);
    }

    /**
     * 停止发票数据下载
     */
    @Override
    public Map<String, Object> stopInvoiceDownload(Map<String, Object> param) {
        return doPost("stopInvoiceDownload", param);
    }

    /**
     * 同步aws历史单据数据
     */
    @Override
    public Map<String, Object> syncAwsHisBillData(Map<String, Object> param) {
        return doPost("syncAwsHisBillData", param);
    }

}
