/*
 * Handles the version-2 bill status update call. The request is serialized, logged and parsed, and
 * an absent or empty body is rejected. The body is then tagged with the statusUpdate operate
 * method and built into an expense DTO. The expense service applies the new status first. After
 * that, the status decides whether the image side receives a delete push or a save push.
 */
package kd.imc.rim.formplugin.message.service.v2;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.BussinSysBillStatusEnum;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.fpzs.FpzsCommonService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.multitenant.service.AbstractFpzsService;
import kd.imc.rim.formplugin.message.service.AbstractMessageServie;

/**
 * 接口V2,单据状态更新：按系统单据状态更新单据状态，单据入账时同步凭证，单据删除时删除单据关系
 */
public class StatusUpdateService extends AbstractMessageServie {
    private static Log LOGGER = LogFactory.getLog(StatusUpdateService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("单据状态更新接口请求参数：{}", json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        // An unparseable-to-null or empty body fails here with PARAM_NULL, so no DTO is built and
        // nothing is pushed.
        if (jsonObj == null || jsonObj.isEmpty()) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        // The operate method names the expense log entry written while the bill is read.
        jsonObj.put("rim_operate_method", "statusUpdate");
        // 校验必填字段并组装单据
        ExpenseDTO dto = FpzsCommonService.getApiExpenseDTO(jsonObj);
        // The status is stored before the push, so a failure here throws out of doBusiness and
        // neither push branch runs.
        new ExpenseService().statusUpdate(dto);
        // A deleted bill is removed on the image side as well; any other status updates it.
        if (BussinSysBillStatusEnum.BILL_DELETED.getCode().equals(dto.getBussinSysBillStatus())) {
            AbstractFpzsService.newInstance().pushBdsByDelete(dto);
        } else {
            AbstractFpzsService.newInstance().pushBdsBySave(dto);
        }
        // The success result is returned only when both the status update and the push return
        // without throwing.
        return successResult();
    }
}
