/*
 * Receives a unified message web API call: it reads messageType, messageId and data from the
 * parameter map, gets a handler from AbstractMessageServie.newInstance and returns that handler's
 * ApiResult. Failures are turned into an ApiResult instead of being thrown. setSuccess then
 * derives the success flag and a default message from whether the error code is "0000". The static
 * message helpers are shared with MessageReceiveV2Plugin.
 */
package kd.imc.rim.formplugin.message;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.formplugin.message.service.AbstractMessageServie;

import org.apache.commons.lang3.StringUtils;

/**
 * 统一消息WebApi处理
 */
public class MessageReceivePlugin implements IBillWebApiPlugin {

    private static Log LOGGER = LogFactory.getLog(MessageReceivePlugin.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setErrorCode("0000");
        // Concatenation turns a missing key into the text "null", so newInstance gets a string
        // that matches no case and the else branch reports a parameter error.
        String msgType = params.get("messageType")+"";
        String msgId = params.get("messageId")+"";
        Object reqData = params.get("data");
        LOGGER.info("msgType:{}-{}", msgType, msgId);
        AbstractMessageServie service = AbstractMessageServie.newInstance(msgType);
        if (null != service) {
            try {
                ApiResult busiResult = service.doBusiness(reqData);
                // The handler's own result is normalised too, so a handler that set success true
                // but returned a code other than "0000" is still reported as unsuccessful.
                setSuccess(busiResult);
                return busiResult;
            } catch (MsgException e) {
                LOGGER.info("msgType:{}-{},", msgType, msgId, e);
                result.setErrorCode(e.getErrorCode());
                result.setMessage(e.getMessage());
                result.setData(e.getData());
            } catch (Exception e) {
                LOGGER.error(msgId+"-error", e);
                result.setErrorCode(ErrorType.FAIL.getCode());
                result.setData(e);
            }
        } else {
            result.setErrorCode(ErrorType.PARAM_ERROR.getCode());
            result.setMessage(ResManager.loadKDString("msgType参数错误","MessageReceivePlugin_0",
                    "imc-rim-formplugin",new Object[0]));
        }
        setSuccess(result);
        return result;
    }

    private void setSuccess(ApiResult result) {
        // Success is recomputed from the code alone: code "0000" gives true and always replaces
        // the message with the success text, while any other code keeps its message or falls back
        // to the error text.
        result.setSuccess("0000".equals(result.getErrorCode()));
        if ("0000".equals(result.getErrorCode())) {
            result.setMessage(getSuccessMsg());
        } else if (StringUtils.isEmpty(result.getMessage())) {
            result.setMessage(getErrorMsg());
        }
    }

    public static String getSuccessMsg() {
        return ResManager.loadKDString("成功","MessageReceivePlugin_1",
                "imc-rim-formplugin",new Object[0]);
    }

    /**
     * Embeds the current request's trace id so that a failed call can be matched to server logs.
     */
    public static String getErrorMsg() {
        return String.format(ResManager.loadKDString("处理失败,请求id:%1$s","MessageReceivePlugin_2",
                "imc-rim-formplugin",new Object[0]), RequestContext.get().getTraceId());
    }
}
