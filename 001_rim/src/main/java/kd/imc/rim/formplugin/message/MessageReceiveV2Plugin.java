/*
 * Serves the V2 business endpoint message/service: it resolves a handler from the request's
 * messageType, runs it with the request data and copies the ApiResult's code, message and data
 * into a CustomApiResult. Exceptions are mapped to results instead of propagating. A MsgException
 * keeps its code, message and data, a KDException uses its ErrorCode when one is present, and
 * anything else gets the generic failure code. createResult sets status true only for code "0000",
 * and setMsg fills an empty message from MessageReceivePlugin's shared texts.
 */
package kd.imc.rim.formplugin.message;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.model.openapi.MessageApiV2Request;
import kd.imc.rim.formplugin.message.service.AbstractMessageServie;

import org.apache.commons.lang3.StringUtils;

/**
 * <pre>
 * 收票管理WebApi V2 处理
 * </pre>
 */
@ApiController(value = "imc", desc = "收票管理")
@ApiMapping(value = "message")
public class MessageReceiveV2Plugin implements Serializable {
    private final static Log logger = LogFactory.getLog(MessageReceiveV2Plugin.class);

    private static final long serialVersionUID = 1L;

    @ApiPostMapping(value = "/service", desc = "收票管理业务接口V2.0")
    public CustomApiResult<@ApiResponseBody("返回参数") Object> service(@ApiRequestBody("入参") MessageApiV2Request request) {
        // The start time is used only for the elapsed-time log written on the handler path.
        long start = System.currentTimeMillis();
        try {
            logger.info("收票管理业务接口V2.0请求:{},{}", request.getMessageType(), request.getMessageId());
            // A null messageType makes the switch inside newInstance throw NullPointerException,
            // which lands in the generic Exception branch and returns FAIL rather than the
            // parameter error.
            AbstractMessageServie service = AbstractMessageServie.newInstance(request.getMessageType());
            if (null != service) {
                ApiResult busiResult = service.doBusiness(request.getData());
                // The handler's success flag is ignored here; status is derived only from its
                // error code inside createResult.
                CustomApiResult<Object> result = createResult(busiResult.getErrorCode(), busiResult.getMessage(), busiResult.getData());
                logger.info("收票管理业务接口V2.0:{}-{},耗时{}", request.getMessageType(), request.getMessageId(), System.currentTimeMillis() - start);
                return result;
            } else {
                return createResult(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("msgType参数错误", "MessageReceivePlugin_0",
                        "imc-rim-formplugin", new Object[0]), null);
            }
        } catch (MsgException e) {
            return createResult(e.getErrorCode(), e.getMessage(), e.getData());
        } catch (KDException e) {
            // A platform exception carrying an ErrorCode reports that code and message; its data
            // is dropped.
            ErrorCode error = e.getErrorCode();
            if (error != null) {
                return createResult(error.getCode(), error.getMessage(), null);
            }
            // With no ErrorCode there is no message either, so setMsg supplies the error text with
            // the trace id.
            return createResult(ErrorType.FAIL.getCode(), null, null);
        } catch (Exception e) {
            logger.error("收票管理业务接口V2.0请求出错", e);
            return createResult(ErrorType.FAIL.getCode(), null, null);
        }
    }

    private CustomApiResult<Object> createResult(String errorCode, String msg, Object data) {
        CustomApiResult<Object> result = new CustomApiResult<>();
        result.setStatus("0000".equals(errorCode));
        result.setErrorCode(errorCode);
        result.setMessage(msg);
        result.setData(data);
        // Must run after the fields are set, because it reads the code and message that were just
        // stored.
        setMsg(result);
        return result;
    }

    private void setMsg(CustomApiResult<Object> result) {
        // An existing message is kept even on success; only an empty or null one is replaced,
        // unlike setSuccess in the V1 plugin.
        if (StringUtils.isEmpty(result.getMessage())) {
            if ("0000".equals(result.getErrorCode())) {
                result.setMessage(MessageReceivePlugin.getSuccessMsg());
            } else {
                result.setMessage(MessageReceivePlugin.getErrorMsg());
            }
        }
    }
}
