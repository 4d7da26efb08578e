/*
 * Converts service result maps into ApiResult objects. Success is decided only by whether the code
 * entry, taken as text, equals ResultContant.success. The description becomes the message, and the
 * data entry is copied as it is. Failure messages can be prefixed with an operation name through
 * getFailMessage.
 */
package kd.imc.rim.formplugin.message.service;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;

import org.apache.commons.lang3.StringUtils;

/**
 * 将服务返回的{errcode, description, data}报文转换为接口返回的ApiResult
 */
public class RimApiHelper {

    /**
     * 转换结果报文，errcode为"0000"时为成功
     */
    public static ApiResult convertApiResult(Map<String, Object> result) {
        return convertApiResult(result, null);
    }

    /**
     * 转换结果报文，失败时描述前加上操作名称
     *
     * @param result      服务返回报文
     * @param operateName 操作名称，为空时不加
     */
    public static ApiResult convertApiResult(Map<String, Object> result, String operateName) {
        ApiResult apiResult = new ApiResult();
        // A missing result is reported as a failure rather than as an empty success.
        if (result == null) {
            apiResult.setSuccess(false);
            apiResult.setErrorCode(ErrorType.FAIL.getCode());
            apiResult.setMessage(getFailMessage(operateName, ErrorType.FAIL.getName()));
            return apiResult;
        }
        Object code = result.get(ResultContant.CODE);
        // A missing code is replaced by the FAIL code before the success comparison.
        String errorCode = code == null ? ErrorType.FAIL.getCode() : String.valueOf(code);
        Object desc = result.get(ResultContant.DESCRIPTION);
        String message = desc == null ? null : String.valueOf(desc);
        // String.valueOf lets a numeric code match as well, as long as its text equals the success
        // constant.
        boolean success = ResultContant.success.equals(errorCode);
        apiResult.setSuccess(success);
        apiResult.setErrorCode(errorCode);
        if (success) {
            // A successful result with an empty description gets the SUCCESS name as its message.
            apiResult.setMessage(StringUtils.isEmpty(message) ? ErrorType.SUCCESS.getName() : message);
        } else {
            apiResult.setMessage(getFailMessage(operateName, message));
        }
        // Data is copied for failures as well as successes.
        apiResult.setData(result.get(ResultContant.DATA));
        return apiResult;
    }

    /**
     * With no operation name the raw message, which may be null, is returned; with a name but no
     * message the text is the name plus a failure suffix; otherwise the name and the message are
     * joined.
     */
    private static String getFailMessage(String operateName, String message) {
        if (StringUtils.isEmpty(operateName)) {
            return message;
        }
        if (StringUtils.isEmpty(message)) {
            return String.format(ResManager.loadKDString("%1$s失败", "RimApiHelper_0", "imc-rim-formplugin", new Object[0]), operateName);
        }
        return String.format(ResManager.loadKDString("%1$s失败：%2$s", "RimApiHelper_1", "imc-rim-formplugin", new Object[0]), operateName, message);
    }
}
