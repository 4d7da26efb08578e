/*
 * Serves invoice image queries by method name; each one delegates to FpzsViewInvoiceService and
 * wraps its answer in a successful ApiResult. Every handler first checks that the request
 * parameter is a Map and fails with a parameter error otherwise. It then reads its string keys and
 * passes them on unchanged, so a missing key arrives downstream as null.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.invoice.fpzs.FpzsViewInvoiceService;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 发票影像查询服务
 */
public class FpzsViewInvoiceServiceOpenApiImpl extends FpzsOpenApiService {

	@Override
	public ApiResult doBusiness(FpzsServiceOpenApiRequest request) {
		// An unknown method name yields a failure whose message is formatted with that name.
		switch (request.getReqMethod()) {
			case "existInvoiceUrl":
				return existInvoiceUrl(request);
			case "getInvoiceUrlCount":
				return getInvoiceUrlCount(request);
			case "getInvoiceDynamicObject":
				return getInvoiceDynamicObject(request);
			default:
				return ApiResult.fail(
						String.format(ResManager.loadKDString("未匹配到方法:%s", "FpzsOpenApiService_0", "imc-rim-common"),
								request.getReqMethod()));
		}
	}

	/**
	 * 判断ofd-pdf路径是否存在
	 */
	public ApiResult existInvoiceUrl(FpzsServiceOpenApiRequest request) {
			Object obj = request.getReqParam();
			if (!(obj instanceof Map)) {
				return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1", "imc-rim-common"));
			}
			// Values are cast to String, so a non-string ofdUrl or pdfUrl throws
			// ClassCastException out of this method instead of returning a failure.
			Map<String, Object> reqParams = (Map<String, Object>) obj;
			String ofdUrl = (String) reqParams.get("ofdUrl");
			String pdfUrl = (String) reqParams.get("pdfUrl");

			FpzsViewInvoiceService viewInvoiceService = new FpzsViewInvoiceService();
			// The boolean from the service becomes the data of the success result.
			boolean result = viewInvoiceService.existInvoiceUrl(ofdUrl, pdfUrl);
			return ApiResult.success(result);
	}

	/**
	 * 统计ofd-pdf数量
	 */
	public ApiResult getInvoiceUrlCount(FpzsServiceOpenApiRequest request) {
			Object obj = request.getReqParam();
			if (!(obj instanceof Map)) {
				return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1", "imc-rim-common"));
			}
			// The same two URL keys as in existInvoiceUrl are read, with the same String casts.
			Map<String, Object> reqParams = (Map<String, Object>) obj;
			String ofdUrl = (String) reqParams.get("ofdUrl");
			String pdfUrl = (String) reqParams.get("pdfUrl");

			FpzsViewInvoiceService viewInvoiceService = new FpzsViewInvoiceService();
			// The count is returned as an int in the success result.
			int result = viewInvoiceService.getInvoiceUrlCount(ofdUrl, pdfUrl);
			return ApiResult.success(result);
	}

	/**
	 * 根据实体、流水号和查询字段获取发票动态数据包
	 */
	public ApiResult getInvoiceDynamicObject(FpzsServiceOpenApiRequest request) {

			Object obj = request.getReqParam();
			if (!(obj instanceof Map)) {
				return ApiResult.fail(ResManager.loadKDString("参数错误！", "FpzsOpenApiService_1", "imc-rim-common"));
			}
			Map<String, Object> reqParams = (Map<String, Object>) obj;
			String entity = (String) reqParams.get("entity");
			String serialNo = (String) reqParams.get("serialNo");
			String selectProperties = (String) reqParams.get("selectProperties");

			FpzsViewInvoiceService viewInvoiceService = new FpzsViewInvoiceService();
			// entity is used both to load the record and to serialise it to a string for the
			// response.
			DynamicObject result = viewInvoiceService.getInvoiceDynamicObject(entity, serialNo, selectProperties);
			return ApiResult.success(DynamicObjectUtil.dynamicObjectToString(result, entity));
	}

}
