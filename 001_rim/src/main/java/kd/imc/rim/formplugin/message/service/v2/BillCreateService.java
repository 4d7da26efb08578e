/*
 * Creates a business bill with its invoice and attachment links from an API request. The request
 * is logged and must not be empty. It is tagged with the billCreate operate method and has its
 * organisation and bill user filled in. It is then turned into an ExpenseDTO, which is created and
 * then pushed by save, in that order. Checks in this class throw MsgException rather than
 * returning a failed result, and a success carries no data.
 */
package kd.imc.rim.formplugin.message.service.v2;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.fpzs.FpzsCommonService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.multitenant.service.AbstractFpzsService;
import kd.imc.rim.formplugin.message.service.AbstractMessageServie;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 接口V2,单据创建：业务系统单据与发票、附件关系的创建，按系统单据状态决定单据状态
 */
public class BillCreateService extends AbstractMessageServie {
    private static Log LOGGER = LogFactory.getLog(BillCreateService.class);

    @Override
    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        LOGGER.info("单据创建接口请求参数：{}", json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        if (jsonObj == null || jsonObj.isEmpty()) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        // The operate method names the expense log entry written while the bill is read.
        jsonObj.put("rim_operate_method", "billCreate");
        // This runs before the DTO is built, so the filled orgId, billUser and userName are in the
        // JSON that getApiExpenseDTO reads.
        setOrgAndUser(jsonObj);
        // 校验必填字段并组装单据
        ExpenseDTO dto = FpzsCommonService.getApiExpenseDTO(jsonObj);
        new ExpenseService().billCreate(dto);
        // The push runs only after billCreate returns, so an exception during creation means
        // nothing is pushed.
        AbstractFpzsService.newInstance().pushBdsBySave(dto);
        return successResult();
    }

    /**
     * 按组织编码取组织，按用户类型取制单人；用户不存在时报错
     */
    private void setOrgAndUser(JSONObject jsonObj) {
        // An orgId sent in the request wins; orgNumber is looked up only when orgId is absent.
        if (jsonObj.getLong("orgId") == null) {
            jsonObj.put("orgId", getOrgIdByNumber(jsonObj.getString("orgNumber")));
        }
        String userId = jsonObj.getString("userId");
        String userType = jsonObj.getString("userType");
        // The user lookup needs both userId and userType; if either is missing, billUser and
        // userName are not set here.
        if (StringUtils.isNotEmpty(userType) && StringUtils.isNotEmpty(userId)) {
            Pair<String, String> userInfo = FpzsMainService.getUser(userId, userType);
            if (userInfo == null) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("用户%1$s不存在。", "BillCreateService_3", "imc-rim-formplugin",
                                new Object[0]), userId));
            }
            jsonObj.put("billUser", userInfo.getLeft());
            jsonObj.put("userName", userInfo.getRight());
        }
    }
}
