/*
 * Open-API adapter that sends a request's method name to one of two handlers. Each handler checks
 * that the parameter is a Map, reads values by key and calls a new ExpenseRelationService
 * instance. The service's return value is wrapped with ApiResult.success. An unknown method name
 * or a non-map parameter returns ApiResult.fail with a localized message.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;

public class ExpenseRelationServiceOpenApiImpl extends FpzsOpenApiService {

	@Override
	public ApiResult doBusiness(FpzsServiceOpenApiRequest request) {
		String method = request.getReqMethod();
		// A null method name makes the string switch throw NullPointerException instead of
		// reaching default.
		switch (method) {
			case "queryExpenseMessage":
				return queryExpenseMessage(request);
			case "queryExpenseNumByExpenseId":
				return queryExpenseNumByExpenseId(request);
			default:
				// The localized template receives the requested method name at %s.
				return ApiResult.fail(String.format(ResManager.loadKDString("未匹配到方法:%s", "FpzsOpenApiService_0", "imc-rim-common", new Object[0]), request.getReqMethod()));
		}
	}

	public ApiResult queryExpenseMessage(FpzsServiceOpenApiRequest request) {
		Object obj = request.getReqParam();
		if (!(obj instanceof Map)) {
			return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1", "imc-rim-common", new Object[0]));
		}
		// The casts below are unchecked: a key holding another type throws ClassCastException,
		// while a missing key is passed on as null.
		Map<String, Object> reqParams = (Map) obj;
		String expenseId = (String)reqParams.get("expenseId");
		String resurce = (String)reqParams.get("resurce");
		String entityId = (String)reqParams.get("entityId");
		List<Object> serialList = (List)reqParams.get("serialList");
		List<Object> attachList = (List)reqParams.get("attachList");
		Map<String, Object> param = (Map)reqParams.get("param");
		String pageId = (String)reqParams.get("pageId");
		// attachList is read before param and pageId but is passed last, after pageId.
		JSONObject result =  new ExpenseRelationService().queryExpenseMessage(expenseId,resurce,entityId,serialList,param,pageId,attachList);
		return ApiResult.success(result);
	}

	public ApiResult queryExpenseNumByExpenseId(FpzsServiceOpenApiRequest request) {
		Object obj = request.getReqParam();
		if (!(obj instanceof Map)) {
			return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1", "imc-rim-common", new Object[0]));
		}
		Map<String, Object> reqParams = (Map) obj;
		String expenseId = (String)reqParams.get("expenseId");
		// The expense id is passed on as read; a missing key arrives at the service as null.
		String result =  new ExpenseRelationService().queryExpenseNumByExpenseId(expenseId);
		return ApiResult.success(result);
	}
}
