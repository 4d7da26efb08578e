/*
 * Handles the version-2 bill update call. The request object is serialized to JSON, logged and
 * parsed, and an absent or empty body is rejected before any work. The body is then tagged with
 * its operate method and, when needed, given an org id resolved from the org number. It is turned
 * into an expense DTO, stored through the expense service, and only then pushed to the image side
 * as a save.
 */
package kd.imc.rim.formplugin.message.service.v2;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.fpzs.FpzsCommonService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.multitenant.service.AbstractFpzsService;
import kd.imc.rim.formplugin.message.service.AbstractMessageServie;

/**
 * 接口V2,单据更新：按单据更新发票与附件关系(全量覆盖或增删)，单据状态由系统维护
 */
public class BillUpdateService extends AbstractMessageServie {
    private static Log LOGGER = LogFactory.getLog(BillUpdateService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("单据更新接口请求参数：{}", json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        // A null result from parsing and an empty object both stop here with the PARAM_NULL code
        // and message.
        if (jsonObj == null || jsonObj.isEmpty()) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        // The operate method names the expense log entry written while the bill is read.
        jsonObj.put("rim_operate_method", "billUpdate");
        // An org given by number is resolved here; without one the bill keeps the stored org.
        if (jsonObj.getLong("orgId") == null && jsonObj.getString("orgNumber") != null) {
            jsonObj.put("orgId", getOrgIdByNumber(jsonObj.getString("orgNumber")));
        }
        // 校验必填字段并组装单据
        ExpenseDTO dto = FpzsCommonService.getApiExpenseDTO(jsonObj);
        new ExpenseService().billUpdate(dto);
        // This runs only after billUpdate returns, so an exception from the update leaves nothing
        // pushed for this bill.
        AbstractFpzsService.newInstance().pushBdsBySave(dto);
        return successResult();
    }
}
