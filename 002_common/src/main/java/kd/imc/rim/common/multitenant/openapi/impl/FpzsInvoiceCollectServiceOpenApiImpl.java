/*
 * Open-API adapter that dispatches nine method names to handlers of the same shape. Each handler
 * checks that the request parameter is a Map, casts values out by key, calls a new
 * FpzsInvoiceCollectService and wraps the result in ApiResult.success. An unknown name or a
 * non-map parameter returns ApiResult.fail with localized text. Exceptions from the casts or the
 * service are not caught here, so they propagate to the caller.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.invoice.fpzs.FpzsInvoiceCollectService;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;

public class FpzsInvoiceCollectServiceOpenApiImpl extends FpzsOpenApiService {

	@Override
	public ApiResult doBusiness(FpzsServiceOpenApiRequest request) {
		String method = request.getReqMethod();
		// A null method name makes the string switch throw NullPointerException instead of
		// reaching default.
		switch (method) {
			case "queryInvoiceDynamicObjectBySerialNo":
				return queryInvoiceDynamicObjectBySerialNo(request);
			case "exsitAttachExpenseRelation":
				return exsitAttachExpenseRelation(request);
			case "loadMainInvoice":
				return loadMainInvoice(request);
			case "queryMainInvoice":
				return queryMainInvoice(request);
			case "queryAirInvoice":
				return queryAirInvoice(request);
			case "queryAirEleInvoice":
				return queryAirEleInvoice(request);
			case "insertModifyHisInfo":
				return insertModifyHisInfo(request);
			case "createImage":
				return createImage(request);
			case "getFileBySerial":
				return getFileBySerial(request);
			default:
				// The localized failure template receives the requested method name at %s.
				return ApiResult.fail(String.format(ResManager.loadKDString("未匹配到方法:%s", "FpzsOpenApiService_0", "imc-rim-common", new Object[0]), request.getReqMethod()));
		}
	}

	public ApiResult queryInvoiceDynamicObjectBySerialNo(FpzsServiceOpenApiRequest request) {
		Object obj = request.getReqParam();
		if (!(obj instanceof Map)) {
			return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1", "imc-rim-common", new Object[0]));
		}
		// The cast is unchecked: a serialNo that is not a String throws ClassCastException, and a
		// missing one is passed on as null.
		Map<String, Object> reqParams = (Map) obj;
		String serialNo = (String)reqParams.get("serialNo");
		// The service's nested map is returned unchanged as the success payload.
		Map<String, Map<String, Object>> result =  new FpzsInvoiceCollectService().queryInvoiceDynamicObjectBySerialNo(serialNo);
		return ApiResult.success(result);
	}

	public ApiResult exsitAttachExpenseRelation(FpzsServiceOpenApiRequest request) {
		Object obj = request.getReqParam();
		if (!(obj instanceof Map)) {
			return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1", "imc-rim-common", new Object[0]));
		}
		Map<String, Object> reqParams = (Map) obj;
		String serialNo = (String)reqParams.get("serialNo");
		// The boxed Boolean is wrapped as it is, so a null from the service would reach the caller
		// as null data.
		Boolean result = new FpzsInvoiceCollectService().exsitAttachExpenseRelation(serialNo);
		return ApiResult.success(result);
	}

	public ApiResult loadMainInvoice(FpzsServiceOpenApiRequest request) {
		Object obj = request.getReqParam();
		if (!(obj instanceof Map)) {
			return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1", "imc-rim-common", new Object[0]));
		}
		Map<String, Object> reqParams = (Map) obj;
		String serialNo = (String)reqParams.get("serialNo");
		// A missing serialNo reaches the service as null; this method does not test for it.
		Map<String, Object> result = new FpzsInvoiceCollectService().loadMainInvoice(serialNo);
		return ApiResult.success(result);
	}

	public ApiResult queryMainInvoice(FpzsServiceOpenApiRequest request) {
		Object obj = request.getReqParam();
		if (!(obj instanceof Map)) {
			return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1", "imc-rim-common", new Object[0]));
		}
		Map<String, Object> reqParams = (Map) obj;
		// invoiceType must arrive as a Long; an Integer under this key fails the cast with
		// ClassCastException.
		Long invoiceType = (Long)reqParams.get("invoiceType");
		String invoiceCode = (String)reqParams.get("invoiceCode");
		String invoiceNo = (String)reqParams.get("invoiceNo");
		Map<String, Object> result =  new FpzsInvoiceCollectService().queryMainInvoice(invoiceType,invoiceCode,invoiceNo);
		return ApiResult.success(result);
	}

	public ApiResult queryAirInvoice(FpzsServiceOpenApiRequest request) {
		Object obj = request.getReqParam();
		if (!(obj instanceof Map)) {
			return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1", "imc-rim-common", new Object[0]));
		}
		Map<String, Object> reqParams = (Map) obj;
		String serialNo = (String)reqParams.get("serialNo");
		// Same shape as the serial-number handlers above, calling the service's queryAirInvoice.
		Map<String, Object> result = new FpzsInvoiceCollectService().queryAirInvoice(serialNo);
		return ApiResult.success(result);
	}

	public ApiResult queryAirEleInvoice(FpzsServiceOpenApiRequest request) {
		Object obj = request.getReqParam();
		if (!(obj instanceof Map)) {
			return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1", "imc-rim-common", new Object[0]));
		}
		Map<String, Object> reqParams = (Map) obj;
		String serialNo = (String)reqParams.get("serialNo");
		// Mirrors queryAirInvoice but calls queryAirEleInvoice.
		Map<String, Object> result =  new FpzsInvoiceCollectService().queryAirEleInvoice(serialNo);
		return ApiResult.success(result);
	}

	public ApiResult insertModifyHisInfo(FpzsServiceOpenApiRequest request) {
		Object obj = request.getReqParam();
		if (!(obj instanceof Map)) {
			return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1", "imc-rim-common", new Object[0]));
		}
		Map<String, Object> reqParams = (Map) obj;
		// Both snapshots must be fastjson JSONObject instances; a plain Map of another class under
		// these keys fails the cast.
		JSONObject beforeInvoiceInfo = (JSONObject)reqParams.get("beforeInvoiceInfo");
		JSONObject afterInvoiceInfo = (JSONObject)reqParams.get("afterInvoiceInfo");
		String finalSerialNo = (String)reqParams.get("finalSerialNo");
		new FpzsInvoiceCollectService().insertModifyHisInfo(beforeInvoiceInfo,afterInvoiceInfo,finalSerialNo);
		// The service call returns nothing, so the success result carries null data.
		return ApiResult.success(null);
	}

	public ApiResult createImage(FpzsServiceOpenApiRequest request) {
		Object obj = request.getReqParam();
		if (!(obj instanceof Map)) {
			return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1", "imc-rim-common", new Object[0]));
		}
		Map<String, Object> reqParams = (Map) obj;
		// The invoice value arrives as a String and is passed to the service without being parsed
		// here.
		String invoice = (String)reqParams.get("invoice");
		JSONObject result = new FpzsInvoiceCollectService().createImage(invoice);
		return ApiResult.success(result);
	}

	public ApiResult getFileBySerial(FpzsServiceOpenApiRequest request) {
		Object obj = request.getReqParam();
		if (!(obj instanceof Map)) {
			return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1", "imc-rim-common", new Object[0]));
		}
		Map<String, Object> reqParams = (Map) obj;
		String serialNo = (String)reqParams.get("serialNo");
		// The JSONObject from the service becomes the success payload unchanged.
		JSONObject result = new FpzsInvoiceCollectService().getFileBySerial(serialNo);
		return ApiResult.success(result);
	}

}
