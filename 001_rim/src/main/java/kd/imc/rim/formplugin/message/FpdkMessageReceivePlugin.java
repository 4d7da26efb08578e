/*
 * Receives deduction messages over the web API. The message type picks a service through
 * AbstractFpdkService.newInstance, and its doBusiness result is returned after setSuccess settles
 * the flag and the message. A MsgException carries its own code, message and data into the reply.
 * Any other exception gives the FAIL code, and an unknown type gives PARAM_ERROR.
 */
package kd.imc.rim.formplugin.message;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.formplugin.message.service.fpdk.AbstractFpdkService;

import org.apache.commons.lang3.StringUtils;

/**
 * 抵扣报文WebApi处理: the same request shape as MessageReceivePlugin (messageType, messageId, data),
 * answered by the deduction service that AbstractFpdkService.newInstance picks for the type.
 */
public class FpdkMessageReceivePlugin implements IBillWebApiPlugin {

    private static Log LOGGER = LogFactory.getLog(FpdkMessageReceivePlugin.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = new ApiResult();
        // The + "" turns a missing parameter into the text null instead of throwing.
        String msgType = params.get("messageType") + "";
        String msgId = params.get("messageId") + "";
        LOGGER.info("fpdk msgType:{}-{}", msgType, msgId);
        AbstractFpdkService service = AbstractFpdkService.newInstance(msgType);
        if (null != service) {
            try {
                ApiResult busiResult = service.doBusiness(params.get("data"));
                // Success depends only on error code 0000; on success, the service's message is
                // replaced by the shared success text.
                setSuccess(busiResult);
                return busiResult;
            } catch (MsgException e) {
                LOGGER.info("fpdk msgType:{}-{},", msgType, msgId, e);
                result.setErrorCode(e.getErrorCode());
                result.setMessage(e.getMessage());
                result.setData(e.getData());
            } catch (Exception e) {
                LOGGER.error(msgId + "-error", e);
                result.setErrorCode(ErrorType.FAIL.getCode());
                result.setData(e);
            }
        } else {
            result.setErrorCode(ErrorType.PARAM_ERROR.getCode());
            result.setMessage(ResManager.loadKDString("msgType参数错误", "MessageReceivePlugin_0",
                    "imc-rim-formplugin", new Object[0]));
        }
        setSuccess(result);
        return result;
    }

    /**
     * A failed result keeps any message already set and gets the shared error text only when its
     * message is empty, so a MsgException's message survives.
     */
    private void setSuccess(ApiResult result) {
        result.setSuccess("0000".equals(result.getErrorCode()));
        if ("0000".equals(result.getErrorCode())) {
            result.setMessage(MessageReceivePlugin.getSuccessMsg());
        } else if (StringUtils.isEmpty(result.getMessage())) {
            result.setMessage(MessageReceivePlugin.getErrorMsg());
        }
    }
}
