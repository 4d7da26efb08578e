/*
 * Routes invoice-assistant open API calls by request method name to FpzsLocalService,
 * FpzsMainService or the cache, and wraps each outcome in an ApiResult. Most names go through
 * common, which finds a public FpzsLocalService method of the same name by reflection. It picks
 * the overload whose first parameter type name contains Map or List, and turns the request
 * parameter into a JSON object or array to match. A few names have dedicated handlers for
 * parameter conversion, org id injection or one-shot cache reads. Handlers that use
 * FpzsLocalService create a new instance per call, and the class keeps no fields of its own.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;
import kd.imc.rim.common.multitenant.service.impl.FpzsLocalService;
import kd.imc.rim.common.utils.CacheHelper;

/**
 * 平台调发票助手的统一入口
 */
public class FpzsServiceOpenApiImpl extends FpzsOpenApiService {

	/**
	 * Dispatches on the method name, and a name in no case falls out of the switch and returns
	 * null. Reflection failures from common become error code 0023 with the invalid-method
	 * message. These include InvocationTargetException, which wraps any exception thrown inside
	 * the invoked service method.
	 */
	@Override
	public ApiResult doBusiness(FpzsServiceOpenApiRequest request) {
		String method = request.getReqMethod();
		
		try {
			switch (method) {
			case "queryFile":
				return queryFile(request);
			case "queryInvoice":
			case "queryAttach":
			case "queryCover":
			case "queryInvoiceAndFile":
				// These query names pass a JSON object and need an FpzsLocalService overload whose
				// first parameter is a Map.
				return common(request, method, "Map");
			case "eventCode":
				return eventCode(request);
			case "saveVoucher":
			case "deleteVoucher":
			case "saveVoucherCover":
			case "editInvoice":
			case "check":
			case "checkNew":
			case "delete":
			case "deleteAttach":
			case "queryVerify":
				return common(request, method, "Map");
			case "saveBatch":
			case "deleteBatch":
				return batch(request);
			case "getFpzsPushData":
				return getFpzsPushData(request);
			case "deleteInvoice":
			case "signInvoice":
			case "unSignInvoice":
				// These three take a JSON array, so common must match an overload whose first
				// parameter is a List.
				return common(request, method, "List");
			case "recognitionCheck":
				return recognitionCheck(request);
			case "save":
				return save(request);
			}
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			ApiResult apiResult = new ApiResult();
			apiResult.setErrorCode("0023");
			apiResult.setMessage(ResManager.loadKDString("method参数不合法", "FpzsServiceOpenApiImpl_0", "imc-rim-common"));
			apiResult.setSuccess(false);
			return apiResult;
		}
		return null;
	}
	// 通用方法---start
	private ApiResult common(FpzsServiceOpenApiRequest request, String method, String methodType) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Object param = null;
		// methodType decides the JSON shape: Map yields a JSON object and any other value a JSON
		// array.
		if ("Map".equals(methodType)) {
			param = getJSONObject(request.getReqParam());
		} else {
			param = getJSONArray(request.getReqParam());
		}
		
		//获取FpzsLocalService类中的所有public方法(包括从父类继承的)  getDeclaredMethods只是本类
		Class<FpzsLocalService> clazz = FpzsLocalService.class;
		Method[] methods = clazz.getMethods() ;
		Method classMethod = null;
		
		for(Method meth : methods) {
			//按方法名匹配，再按第一个参数的类型名(Map或List)区分重载
			if (meth.getName().equals(method)) {
				int size = meth.getParameters().length;
				AnnotatedType type = meth.getParameters()[0].getAnnotatedType() ; // 获取参数类型
				// The test runs on the generic type name; for example,
				// java.util.Map<java.lang.String, java.lang.Object> contains Map at index 10, so
				// it passes. The first match in the array returned by getMethods is taken.
				if (type.getType().getTypeName().indexOf(methodType) > 0) {
					classMethod = meth;
					break;
				}
			}
		}
		// No public method has this name and parameter kind, so the code answers 0023 directly
		// instead of throwing.
		if (classMethod == null) {
			ApiResult apiResult = new ApiResult();
			apiResult.setErrorCode("0023");
			apiResult.setMessage(ResManager.loadKDString("method参数不合法", "FpzsServiceOpenApiImpl_0", "imc-rim-common"));
			apiResult.setSuccess(false);
			return apiResult;
		}
		// Invoked on a new instance; the return value is cast to Map without a check and handed to
		// createApiResult.
		Map<String, Object> result = (Map<String, Object>) classMethod.invoke(new FpzsLocalService(), param);
		return createApiResult(result);
	}
	// 通用方法---end
	
	private ApiResult queryFile(FpzsServiceOpenApiRequest request) {
		// Each array element is read with getString, so non-string elements reach queryFile in
		// their string form.
		JSONArray param = getJSONArray(request.getReqParam());
		List<String> paramList = new ArrayList<>(param.size());
		for(int i = 0; i < param.size(); i++) {
			paramList.add(param.getString(i));
		}
		
		FpzsLocalService localService = new FpzsLocalService();
		List<Map<String, String>> list = localService.queryFile(paramList);
		
		ApiResult apiResult = new ApiResult();
		// Success here is signalled only by error code 0000, with the file list as the data.
		apiResult.setErrorCode("0000");
		apiResult.setData(list);
		return apiResult;
	}
	
	private ApiResult save(FpzsServiceOpenApiRequest request) {
		FpzsLocalService localService = new FpzsLocalService();
		JSONObject jsonObject = getJSONObject(request.getReqParam());
		// setOrgId is applied with the key orgId before the payload reaches save.
		setOrgId(jsonObject,"orgId");
		Map<String, Object> result = localService.save(jsonObject);
		return createApiResult(result);
	}
	
	private ApiResult recognitionCheck(FpzsServiceOpenApiRequest request) {
		FpzsLocalService localService = new FpzsLocalService();
		JSONObject jsonObject = getJSONObject(request.getReqParam());
		// The caller's org id from the request replaces any orgId given in the parameter body.
		jsonObject.put("orgId",request.getReqOrgId());
		Map<String, Object> result = localService.recognitionCheck(jsonObject);
		return createApiResult(result);
	}
	
	
	/**
	 * 将接口返回结果放入到apiResult中
	 */
	private ApiResult createApiResult(Map<String, Object> result) {
		// Expects a non-null map whose errcode and description values are strings; data is passed
		// through as is.
		ApiResult apiResult = new ApiResult();
		apiResult.setErrorCode((String) result.get("errcode"));
		apiResult.setMessage((String) result.get("description"));
		apiResult.setData(result.get("data"));
		return apiResult;
	}
	
	private ApiResult  getFpzsPushData(FpzsServiceOpenApiRequest request) {
		// The key is rim_push: plus the parameter's string form; for example, a parameter abc
		// reads rim_push:abc.
		String cacheKey = "rim_push:" + request.getReqParam().toString();
		String dataJson = CacheHelper.get(cacheKey);
        // A non-empty entry is removed after reading, so pushed data is handed out once. Success
        // is reported even when nothing was found.
        if (StringUtils.isNotEmpty(dataJson)) {
            CacheHelper.remove(cacheKey);
        }
        return ApiResult.success(dataJson);
	}
	
	private ApiResult  eventCode(FpzsServiceOpenApiRequest request) {
		String eventCode = FpzsMainService.createEventCode(getJSONObject(request.getReqParam()));
        return ApiResult.success(eventCode);
		
	}
	
	private ApiResult batch(FpzsServiceOpenApiRequest request) {
		FpzsLocalService localService = new FpzsLocalService();
		Map<String, Object> result = null;
		List<Map<String, Object>> paramList = getListMap(getJSONArray(request.getReqParam()));
		// Only saveBatch and deleteBatch reach here from doBusiness; any other name falls through
		// to a success with null data.
		if("saveBatch".equals(request.getReqMethod())) {
			result = localService.saveBatch(paramList);
			return createApiResult(result);
		}
		if("deleteBatch".equals(request.getReqMethod())) {
			result = localService.deleteBatch(paramList);
			return createApiResult(result);
		}
		return ApiResult.success(null);
	}
	
	private List<Map<String, Object>> getListMap(JSONArray paramList){
		List<Map<String, Object>> list = new ArrayList<>(paramList.size());
			for (int i = 0; i < paramList.size(); i++) {
				// Each element must be a JSON object; fastjson's JSONObject is itself a
				// Map<String, Object>, so it is added to the list directly.
				list.add(paramList.getJSONObject(i));
			}
		return list;
	}
}
