/*
 * Validates a bill-sign request and, if it passes, hands the whole JSON to
 * InvoiceSignService.updateSignStatus, then maps its errcode, description and data into an
 * ApiResult. validate returns null when every check passes, or a failed ApiResult that doBusiness
 * returns unchanged.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.sign.InvoiceSignService;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc: 发票签收接口
 */
public class BillSignService extends AbstractMessageServie {
	private static final Log LOGGER = LogFactory.getLog(BillSignService.class);
	private static final String BILL_ID_REGEX = "^[a-zA-Z0-9_-]+$";
	/**
	 * File types accepted for an invoice row that carries a download URL.
	 */
	Set<String> FILE_TYPE_SET = new HashSet<>(Arrays.asList("4", "2", "1", "9"));

	@Override
	public ApiResult doBusiness(Object reqObject) {
		String json = SerializationUtils.toJsonString(reqObject);
		LOGGER.info("发票签收接口请求参数：" + json);

		JSONObject jsonObj = JSONObject.parseObject(json);

		// 参数校验
		ApiResult validateResult = validate(jsonObj);
		if (validateResult != null) {
			return validateResult;
		}

		JSONObject result = (JSONObject) new InvoiceSignService().updateSignStatus(jsonObj);

		ApiResult apiResult = new ApiResult();
		apiResult.setErrorCode(result.getString("errcode"));
		// Success is decided by ResultContant.isSuccess on the service result, separately from the
		// errcode copied above.
		apiResult.setSuccess(ResultContant.isSuccess(result));
		apiResult.setMessage(result.getString("description"));
		apiResult.setData(result.getJSONObject("data"));
		return apiResult;
	}

	/**
	 * Checks run in order and each failing check overwrites msg, so when several fail only the
	 * last message set is returned. For example, an over-long billId together with a bad signType
	 * yields the sign-type message. The error code stays PARAM_ERROR unless invoiceData is missing
	 * or empty.
	 */
	private ApiResult validate(JSONObject param) {
		JSONArray invoiceData = param.getJSONArray("invoiceData");
		String billId = param.getString("billId");
		String msg = "";
		String errorCode = ErrorType.PARAM_ERROR.getCode();
		// billId is optional; when it is given it must be at most 50 characters of letters,
		// digits, underscore or hyphen.
		if (StringUtils.isNotBlank(billId)
				&& (billId.length() > 50 || !Pattern.matches(BILL_ID_REGEX, billId))) { // 单据编号
			msg = ResManager.loadKDString(
					"单据编号格式不正确(请输入长度为不超过50位的数字或字母)。",
					"BillSignService_5",
					"imc-rim-formplugin",
					new Object[0]);
		}

		String bizSysCode = param.getString("bussinSysCode");
		if (StringUtils.isNotBlank(bizSysCode) && bizSysCode.length() > 20) { // 业务系统标识
			msg = ResManager.loadKDString(
					"对接系统数据来源标识格式不正确（请输入长度为不超过20位的数字或字母）。",
					"BillSignService_6",
					"imc-rim-formplugin",
					new Object[0]);
		}

		String resource = param.getString("resource");
		if (StringUtils.isNotBlank(resource) && resource.length() > 20) { // 来源系统
			msg = ResManager.loadKDString(
					"对接系统数据来源标识格式不正确（请输入长度为不超过20位的数字或字母）。",
					"BillSignService_6",
					"imc-rim-formplugin",
					new Object[0]);
		}

		// signType is required and must be exactly "01" or "02".
		String signType = param.getString("signType");
		if (StringUtils.isBlank(signType) // 签收类型
				|| (!StringUtils.equals(signType, "01") && !StringUtils.equals(signType, "02"))) {
			msg = ResManager.loadKDString(
					"签收类型参数非法。",
					"BillSignService_7",
					"imc-rim-formplugin",
					new Object[0]);
		}

		if (invoiceData == null || invoiceData.isEmpty()) { // 发票信息
			msg = ResManager.loadKDString(
					"发票信息不能为空。",
					"BillSignService_0",
					"imc-rim-formplugin",
					new Object[0]);
			errorCode = ErrorType.PARAM_NULL.getCode();
		}
		// A null invoiceData returns at once, before the row loop, with PARAM_NULL. An empty array
		// falls through, the loop runs zero times, and the same message is returned at the end.
		if (invoiceData == null) {
			return ApiResult.fail(msg, errorCode);
		}
		if (invoiceData.size() > 500) {
			msg = ResManager.loadKDString(
					"发票信息不能超过 500 行。",
					"BillSignService_1",
					"imc-rim-formplugin",
					new Object[0]);
		}

		// Only rows with a non-blank fileDownUrl need a fileType, and that type must be in
		// FILE_TYPE_SET; the first bad row stops the loop.
		for (int i = 0; i < invoiceData.size(); i++) {
			JSONObject invoice = invoiceData.getJSONObject(i);
			String fileDownloadUrl = invoice.getString("fileDownUrl");
			if (StringUtils.isNotBlank(fileDownloadUrl)) {
				if (fileDownloadUrl.isEmpty()) {
					msg = ResManager.loadKDString(
							"发票文件地址非法（苍穹文件服务器地址或可以直接打开的http地址）。",
							"BillSignService_10",
							"imc-rim-formplugin",
							new Object[0]);
					break;
				}
				String fileType = invoice.getString("fileType");
				if (StringUtils.isBlank(fileType)) {
					msg = ResManager.loadKDString(
							"文件类型不能为空。",
							"BillSignService_8",
							"imc-rim-formplugin",
							new Object[0]);
					break;
				}
				if (!FILE_TYPE_SET.contains(fileType)) {
					msg = ResManager.loadKDString(
							"文件类型非法（1-pdf，2-图片（png/jpg等），4-ofd）。",
							"BillSignService_9",
							"imc-rim-formplugin",
							new Object[0]);
					break;
				}
			}
		}

		if (StringUtils.isNotBlank(msg)) {
			return ApiResult.fail(msg, errorCode);
		}
		return null;
	}

}
