/*
 * Builds and reads the common JSON reply shape, with keys "errcode", "description" and optional
 * "data". Each createJSONObject overload fills the reply from a different source: plain values, a
 * KDException's error code, an ErrorType, or an ApiResult. isSuccess is the matching reader. It
 * treats a reply as successful only when errcode is the string "0000", which is the code the
 * success builders write.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.sdk.annotation.SdkDeprecated;

public class ResultContant {

	/**
	 * code key
	 */
	public static final String CODE = "errcode";
	/**
	 * 描述信息key
	 */
	public static final String DESCRIPTION = "description";

	/**
	 * 返回JSON数据的key
	 */
	public static final String DATA = "data";
	/**
	 * 成功code
	 */
	public final static String success = "0000";

	public static Boolean isSuccess(JSONObject result) {
		// A null reply counts as failure. getString turns a numeric errcode of 0 into "0", not
		// "0000", so only the four-character string passes.
		return ((null != result) && success.equals(result.getString(CODE))) ? true : false;
	}

	public static JSONObject createJSONObject(String errorCode, String desc) {
		JSONObject result = new JSONObject();
		result.put(CODE, errorCode);
		result.put(DESCRIPTION, desc);
		return result;
	}

	public static JSONObject createJSONObject(String errorCode, String desc, Object data) {
		JSONObject result = new JSONObject();
		result.put(CODE, errorCode);
		result.put(DESCRIPTION, desc);
		result.put(DATA, data);
		return result;
	}

	/**
	 * 根据异常的错误码构建返回结果
	 * @param e KDException
	 */
	public static JSONObject createJSONObject(KDException e) {
		JSONObject result = new JSONObject();
		// The code and message come from the exception's ErrorCode object, not from the
		// exception's own message.
		ErrorCode errocode = e.getErrorCode();
		result.put(CODE, errocode.getCode());
		result.put(DESCRIPTION, errocode.getMessage());
		return result;
	}

	public static JSONObject createJSONObject(ErrorType errorType) {
		JSONObject result = new JSONObject();
		result.put(CODE, errorType.getCode());
		result.put(DESCRIPTION, errorType.getName());
		return result;
	}

	@SdkDeprecated
	public static JSONObject createSuccessJSONObject() {
		JSONObject result = new JSONObject();
		// The literal "0000" equals success, so isSuccess returns true for replies from both
		// success builders.
		result.put(CODE, "0000");
		result.put(DESCRIPTION,
				ResManager.loadKDString("请求成功", "ResultContant_0", "imc-rim-common", new Object[0]));
		return result;
	}

	public static JSONObject createSuccessJSONObject(Object data) {
		JSONObject result = new JSONObject();
		result.put(CODE, "0000");
		result.put(DESCRIPTION,
				ResManager.loadKDString("请求成功", "ResultContant_0", "imc-rim-common", new Object[0]));
		result.put(DATA, data);
		return result;
	}

	/**
	 * The ApiResult's error code is copied unchanged, so isSuccess is true only if that code reads
	 * back as "0000".
	 */
	public static JSONObject createJSONObject(ApiResult apiResult) {
		JSONObject result = new JSONObject();
		result.put(CODE, apiResult.getErrorCode());
		result.put(DESCRIPTION, apiResult.getMessage());
		result.put(DATA, apiResult.getData());
		return result;
	}
}
