/*
 * Maps an external voucher payload onto the parameter shape FpzsService.saveVoucher takes and
 * returns its converted result. The request must carry a non-blank billId and a voucherInfo given
 * as an object or as a non-empty array; if either is missing the call fails with PARAM_ERROR.
 * Field names are normalised by preferring one spelling and falling back to another. The bill id
 * is wrapped into a one-element expenseIdArray, and serialNos is passed along only when it holds
 * entries.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.fpzs.FpzsService;
import kd.imc.rim.common.message.exception.MsgException;

import org.apache.commons.lang3.StringUtils;

/**
 * 接口,报销单凭证保存：把业务系统单据(billId)生成的凭证(voucherInfo)关联到单据及其发票
 */
public class ExpenseVoucherSaveService extends AbstractMessageServie {
    private static Log LOGGER = LogFactory.getLog(ExpenseVoucherSaveService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("报销单凭证保存接口请求参数：{}", json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        if (jsonObj == null || jsonObj.isEmpty()) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        String billId = jsonObj.getString("billId");
        if (StringUtils.isBlank(billId)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("单据id不能为空", "ExpenseVoucherSaveService_0", "imc-rim-formplugin", new Object[0]));
        }
        Object voucherData = jsonObj.get("voucherInfo");
        // Any other voucherInfo value, such as a string or an empty array, leaves voucher null and
        // is rejected below.
        JSONObject voucher = null;
        // voucherInfo may be one object or an array; only the first voucher of an array is used.
        if (voucherData instanceof JSONArray && !((JSONArray) voucherData).isEmpty()) {
            voucher = ((JSONArray) voucherData).getJSONObject(0);
        } else if (voucherData instanceof JSONObject) {
            voucher = (JSONObject) voucherData;
        }
        if (voucher == null) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("凭证信息不能为空", "ExpenseVoucherSaveService_1", "imc-rim-formplugin", new Object[0]));
        }
        // bussinSysCode takes precedence and resource is read only when it is blank, so
        // {bussinSysCode: " ", resource: "X"} yields X.
        String resource = StringUtils.isNotBlank(jsonObj.getString("bussinSysCode"))
                ? jsonObj.getString("bussinSysCode") : jsonObj.getString("resource");
        JSONObject voucherInfo = new JSONObject();
        // Each pair reads the first key and falls back to the second; for example {voucherNo: "",
        // vouchNo: "V1"} gives vouchNo V1, because an empty string counts as absent.
        voucherInfo.put("vouchId", getValue(voucher, "voucherId", "vouchId"));
        voucherInfo.put("vouchNo", getValue(voucher, "voucherNo", "vouchNo"));
        voucherInfo.put("resource", resource);
        // businessDate has only one accepted spelling, so it is copied directly.
        voucherInfo.put("businessDate", voucher.getString("businessDate"));
        voucherInfo.put("accountDate", getValue(voucher, "accountPeriod", "accountDate"));
        voucherInfo.put("accountTime", getValue(voucher, "bookDate", "accountTime"));

        JSONArray expenseIdArray = new JSONArray();
        expenseIdArray.add(billId);
        Map<String, Object> param = new HashMap<>(4);
        param.put("expenseIdArray", expenseIdArray);
        JSONArray serialNos = jsonObj.getJSONArray("serialNos");
        // An empty or missing serialNos keeps the serialNoArray key out of param altogether rather
        // than sending an empty array.
        if (serialNos != null && !serialNos.isEmpty()) {
            param.put("serialNoArray", serialNos);
        }
        param.put("voucherInfo", voucherInfo);
        Map<String, Object> result = new FpzsService().saveVoucher(param);
        return RimApiHelper.convertApiResult(result);
    }

    /**
     * Returns the value under key unless it is null or empty, and otherwise the value under
     * otherKey, which may itself be null; a blank but non-empty value such as a single space is
     * kept.
     */
    private String getValue(JSONObject json, String key, String otherKey) {
        String value = json.getString(key);
        return StringUtils.isNotEmpty(value) ? value : json.getString(otherKey);
    }
}
