/*
 * Lists the result codes of the invoice upload flow, one per stage that can fail (split,
 * recognise, check, save) plus overall success, general failure and program error. Each constant
 * pairs a code string with a multi-language text. The static helpers turn a constant into a JSON
 * reply with "errcode" and "description" keys. These are the same keys ResultContant reads, so
 * ResultContant.isSuccess accepts getSuccessResult output because SUCCESS uses "0000".
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.model.MultiLangEnumBridge;

public enum InvoiceUploadErrorType {
	/**
	 * The code "0000" must stay equal to ResultContant.success, or success replies built here stop
	 * passing ResultContant.isSuccess.
	 */
	SUCCESS("0000",new MultiLangEnumBridge("识别查验成功", "InvoiceUploadErrorType_0", "imc-rim-common")), 
	FAIL("9999",new MultiLangEnumBridge("未识别出发票", "InvoiceUploadErrorType_1", "imc-rim-common")),
	BASEERROR("3001",new MultiLangEnumBridge("程序错误", "InvoiceUploadErrorType_2", "imc-rim-common")),
	SPLITERROR("3002",new MultiLangEnumBridge("文件切割失败", "InvoiceUploadErrorType_3", "imc-rim-common")),
	RECOGNITIONERROR("3003",new MultiLangEnumBridge("识别程序错误", "InvoiceUploadErrorType_4", "imc-rim-common")),
	CHECKERROR("3004",new MultiLangEnumBridge("查验程序错误", "InvoiceUploadErrorType_5", "imc-rim-common")),
	SAVEERROR("3005",new MultiLangEnumBridge("发票入库失败", "InvoiceUploadErrorType_6", "imc-rim-common")),
 	;
	
	/**
	 * code is not final and setCode can change it. Enum constants exist once per class loader, so
	 * a change is seen by every later call to the matching get...Result helper.
	 */
	private String code;
	private MultiLangEnumBridge bridge;

	private InvoiceUploadErrorType(String code, MultiLangEnumBridge bridge) {
		this.code = code;
		this.bridge = bridge;
	}

	/**
	 * Only the success reply carries "data" and "attach", holding whatever arrays the caller
	 * passes, null included. The error helpers return just the two keys.
	 */
	public static JSONObject getSuccessResult(JSONArray invoiceData,JSONArray attachData) {
		JSONObject result = new JSONObject();
		result.put("errcode", InvoiceUploadErrorType.SUCCESS.code);
		result.put("description", InvoiceUploadErrorType.SUCCESS.getName());
		result.put("data", invoiceData);
		result.put("attach", attachData);
		return result;
	}
	/**
	 * getCode() and the direct .code reads in the other helpers return the same field, so they
	 * behave the same.
	 */
	public static JSONObject getFailResult() {
		JSONObject result = new JSONObject();
		result.put("errcode", InvoiceUploadErrorType.FAIL.getCode());
		result.put("description", InvoiceUploadErrorType.FAIL.getName());
		return result;
	}
	
	public static JSONObject getBaseErrorResult() {
		JSONObject result = new JSONObject();
		result.put("errcode", InvoiceUploadErrorType.BASEERROR.code);
		result.put("description", InvoiceUploadErrorType.BASEERROR.getName());
		return result;
	}
	
	public static JSONObject getSplitErrorResult() {
		JSONObject result = new JSONObject();
		result.put("errcode", InvoiceUploadErrorType.SPLITERROR.code);
		result.put("description", InvoiceUploadErrorType.SPLITERROR.getName());
		return result;
	}
	
	public static JSONObject getSaveErrorResult() {
		JSONObject result = new JSONObject();
		result.put("errcode", InvoiceUploadErrorType.SAVEERROR.code);
		result.put("description", InvoiceUploadErrorType.SAVEERROR.getName());
		return result;
	}
	
	public static JSONObject getRecognitionErrorResult() {
		JSONObject result = new JSONObject();
		result.put("errcode", InvoiceUploadErrorType.RECOGNITIONERROR.code);
		result.put("description", InvoiceUploadErrorType.RECOGNITIONERROR.getName());
		return result;
	}
	
	public static JSONObject getCheckErrorResult() {
		JSONObject result = new JSONObject();
		result.put("errcode", InvoiceUploadErrorType.CHECKERROR.code);
		result.put("description", InvoiceUploadErrorType.CHECKERROR.getName());
		return result;
	}
	
	/**
	 * Accepts any code and text, so a caller can report codes outside this enum, for example
	 * getErrorResult("3006", msg), with no check against these constants.
	 */
	public static JSONObject getErrorResult(String code,String desc) {
		JSONObject result = new JSONObject();
		result.put("errcode", code);
		result.put("description", desc);
		return result;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * The text is fetched from the bridge on every call rather than stored on the constant, so
	 * each reply takes the text current at call time.
	 */
	public String getName() {
		return this.bridge.loadKDString();
	}
}
