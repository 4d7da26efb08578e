/*
 * Connects invoice deduction, download, entry-recording and agricultural-invoice work to the new
 * electronic tax platform. Each method turns caller JSON into a request body and sends it through
 * AwsFpyService. Synchronous calls put a "request_path" on the body and go through
 * allEPostAppJson, which wraps the post in RimRetryPostUtil.retryPost with the shared
 * COLLECT_ERRCODE set. Asynchronous calls post a message type with postAppJsonByTenant and get
 * back a batchNo, which the paired query method must later be given. Apply replies pass through
 * checkRepeatApply, which turns a batchNo already logged locally into a duplicate-task error.
 * Login and statistics or check-selection calls write the cached tax period (skssq) per tax
 * number, changing the period clears it, and many methods add keys to the JSON object the caller
 * passed in.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.RecordedConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DistinctUtl;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.RimRetryPostUtil;
import kd.imc.rim.common.utils.RpaConvertUtil;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 新电子税务局-接口实现
 */
public class NewEtaxDeductService extends DeductService {

	private static Log LOGGER = LogFactory.getLog(NewEtaxDeductService.class);
	private static Set<String> HEAD_INVOICE_TYPE = Sets.newHashSet("1", "2", "3", "4", "12", "15", "26", "27", "28");

	/**
	 * Values compared with the "synctype" request key. 03 is the default handed down by the
	 * three-argument queryHistoryStatistics, and 08 is passed to queryInvoicesByType for the extra
	 * drawback query in queryInvoices.
	 */
	private static final String SYNC_TYPE_03 = "03";
	private static final String SYNC_TYPE_04 = "04";
	private static final String SYNC_TYPE_08 = "08";
	private static final String SYNC_TYPE_09 = "09";

	/**
	 * Also used as the default for the "recorded_size_4" config lookup in the constructor, and as
	 * the fallback when that lookup gives zero or less.
	 */
	private static final int RECORDED_DEFAULT_SIZE = 500;// 发票入账-每批次最大数量
	// rpa申请参数
	private static Set<String> NOT_CUSTOM_FILEDS = Sets.newHashSet("invoiceType", "invoiceDate", "invoiceAmount", "effectiveTaxAmount", "totalTaxAmount");
	// rpa申请参数
	private static Set<String> CUSTOM_FILEDS = Sets.newHashSet("customDeclarationNo", "invoiceDate", "effectiveTaxAmount", "totalTaxAmount");
	// rpa申请参数
	private static Set<String> WITHHOLDING_FILEDS = Sets.newHashSet("voucherNo", "invoiceDate", "invoiceAmount","effectiveTaxAmount","totalTaxAmount");
	// 不可抵扣-原因枚举
	private static Set<String> NOT_DEDUCTIBLE_TYPE = Sets.newHashSet("1", "2", "3", "4", "5");
	// 发票入账-提交入账rpa必填字段
	private static Set<String> RECORDED_COMMIT_FILEDS = Sets.newHashSet("buyerTaxNo", "invoiceType", "invoiceNo", "invoiceDate", "invoiceAmount", "totalTaxAmount",
			"invoiceStatus", "invoiceRiskLevel", "nextEntryMarkStatus","salerName","salerTaxNo");
	// 发票入账-更新入账rpa必填字段
	private static Set<String> RECORDED_UPDATE_REVOKE_FILEDS = Sets.newHashSet("entryMarkStatus", "mxuuid", "rzuuid");

	/**
	 * Static, so every instance shares one set. It is handed as the error-code set to each
	 * RimRetryPostUtil.retryPost call in this class. Each constructor adds
	 * DeductionUtils.getEtaxRetryErrcodes() again, and because it is a HashSet the same codes are
	 * kept only once.
	 */
	protected static final Set<String> COLLECT_ERRCODE = new HashSet<>(8);

	/**
	 * orgId is an inherited field used by every post in this class. maxSizeRecorded comes from
	 * config: for example, a configured 200 stays 200, while 0 or -5 fall back to 500.
	 */
	public NewEtaxDeductService(Long orgId) {
		this.orgId = orgId;
		COLLECT_ERRCODE.addAll(DeductionUtils.getEtaxRetryErrcodes());
		int maxSize = InvoiceDownloadConstant.getPageSizeFromConfig(RECORDED_DEFAULT_SIZE, "recorded_size_4");
		if (maxSize <= 0) {
			maxSizeRecorded = RECORDED_DEFAULT_SIZE;
		} else {
			maxSizeRecorded = maxSize;
		}
	}

	@Override
	public JSONObject login(String taxNo) {
		JSONObject param = new JSONObject();
		param.put("taxNo", taxNo);
		return login(param);
	}

	@Override
	public JSONObject login(String taxNo, String operationKey, AbstractFormPlugin plugin) {
		JSONObject param = new JSONObject();
		param.put("taxNo", taxNo);
		param.put("fpdkType", "4");
		JSONObject loginResult = login(param);

		// Failures are returned unchanged, so no login page is opened for a parameter error or a
		// missing account.
		if (!ResultContant.isSuccess(loginResult)) {
			return loginResult;
		}

		JSONObject data = loginResult.getJSONObject("data");
		// When the inherited needOpenLoginPage check asks for it, the modal page is opened with a
		// close callback whose action id is "loginAfter" plus operationKey. The reply is then
		// rewritten to NEED_LOGIN so the caller stops and waits for that callback.
		if (needOpenLoginPage(data)) {
			data.put("taxNo", taxNo);
			data.put("account",param.getString("account"));
			showLoginPage(data, plugin, "loginAfter" + operationKey);

			loginResult.put("errcode", ErrorType.NEED_LOGIN.getCode());
			loginResult.put("description", ErrorType.NEED_LOGIN.getName());
		}
		return loginResult;
	}

	@Override
	public void showLoginPage(JSONObject param, AbstractFormPlugin plugin, String actionId) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bdm_tax_login");

		// 设置页面返回值
		String taxNo = param.getString("taxNo");
		showParameter.setCustomParam("taxNo", taxNo);
		String allEaccount =  param.getString("account");

		// A caller-supplied account wins, and AwsFpyService.getAllEaccount is queried only when it
		// is empty.
		if(StringUtils.isEmpty(allEaccount)){
			AwsFpyService service = AwsFpyService.newInstance();
			allEaccount = service.getAllEaccount(taxNo);
			if(StringUtils.isEmpty(allEaccount)) {
				throw new MsgException(ErrorType.NEED_LOGIN.getCode(),
						String.format(
								ResManager.loadKDString("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置",
										"NewEtaxDeductService_0", "imc-rim-common",
										new Object[0]),
								taxNo));
			}
		}
		String checkAuth = RimConfigUtils.getConfig( "rim_deduction","e_tax_check_auth");
		// A null or empty config value both become "0". The "all_tjbb" lookups elsewhere only
		// replace null.
		checkAuth= Optional.ofNullable(checkAuth).filter(StringUtils::isNotEmpty).orElse("0");
		showParameter.setCustomParam("checkAuth",checkAuth);
		showParameter.setCustomParam("operationType", "2");
		showParameter.setCustomParam("loginWebUrls", param.getString("loginWebUrl"));
		showParameter.setCustomParam("longLinkName", param.getString("longLinkName"));
		showParameter.setCustomParam("account", allEaccount);

		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(plugin, actionId);
		showParameter.setCloseCallBack(closeCallBack);
		plugin.getView().showForm(showParameter);
	}


	@Override
	public void clearLoginState(String taxNo){
		CacheHelper.remove("e_down_login_" + taxNo);
	}

	@Override
	public JSONObject login(JSONObject param) {
		if (param == null) {
			return ResultContant.createJSONObject("0103", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
		}
		String taxNo = param.getString("taxNo");
		if (StringUtils.isEmpty(taxNo)) {
			return ResultContant.createJSONObject("0103", ResManager.loadKDString("税号不能为空", "NewEtaxDeductService_2", "imc-rim-common", new Object[0]));
		}
		// When CommonUtils.getUnitTestResult returns text for "Aws-"/"newtax_login", that text is
		// parsed and returned, and neither the account lookup nor the remote call runs.
		String unitTestResult = CommonUtils.getUnitTestResult("Aws-", "newtax_login");
		if (StringUtils.isNotEmpty(unitTestResult)) {
			return JSONObject.parseObject(unitTestResult);
		}
		String allEaccount =  param.getString("account");

		if(StringUtils.isEmpty(allEaccount)){
			AwsFpyService service = AwsFpyService.newInstance();
			allEaccount = service.getAllEaccount(taxNo);
		}

		if(StringUtils.isEmpty(allEaccount)){
			return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
					String.format(
							ResManager.loadKDString("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置",
									"NewEtaxDeductService_0", "imc-rim-common",
									new Object[0]),
							taxNo));
		}

		// This writes into the caller's object. The plugin overload of login reads "account" back
		// from it afterwards.
		param.put("account", allEaccount);
		String checkAuth = RimConfigUtils.getConfig( "rim_deduction","e_tax_check_auth");
		checkAuth= Optional.ofNullable(checkAuth).filter(StringUtils::isNotEmpty).orElse("0");
		param.put("checkAuth",checkAuth);
		param.put("operationType", "2");

		// The remote helper answers with a JSON string. A blank answer is reported as 0204, and
		// anything else is parsed as the result.
		String result = (String) DispatchServiceHelper.invokeBizService("imc", "bdm",
				"AllEInvoiceInputHelper", "checkLogin", new Object[] { param });
		LOGGER.info("登录结果:{},{}", taxNo, JSONObject.toJSONString(result));
		if (StringUtils.isBlank(result)) {
			return ResultContant.createJSONObject("0204", ResManager.loadKDString("登录失败", "NewEtaxDeductService_3", "imc-rim-common", new Object[0]));
		}
		JSONObject resultJson = JSONObject.parseObject(result);
		// A successful reply with data caches its skssq when one is present. A successful reply
		// without data has its errcode overwritten with FAIL.
		if (ResultContant.isSuccess(resultJson)) {
			JSONObject data = resultJson.getJSONObject("data");
			if (data != null) {
				if (StringUtils.isNotEmpty(data.getString("skssq"))) {
					DeductionConstant.cacheSkssq(taxNo, data.getString("skssq"));
				}

			} else {
				resultJson.put("errcode", ErrorType.FAIL.getCode());
				resultJson.put("description", ResManager.loadKDString("返回数据为空", "NewEtaxDeductService_4", "imc-rim-common", new Object[0]));
			}
		}
		// Checked a second time because the block above may have rewritten errcode, so the login
		// flag is cleared only for a reply that still counts as a success.
		if (ResultContant.isSuccess(resultJson)) {
			// 清除登陆标识
			clearLoginState(taxNo);
		}
		return resultJson;

	}

	@Override
	public JSONObject queryTaxperiod(String taxNo) {
		try {
			AwsFpyService service = AwsFpyService.newInstance();
			JSONObject param = new JSONObject();
			DeductionConstant.setUnittestFlag(param);
			param.put("request_path", "/fpdk/getSkssq");
			param.put("taxNo", taxNo);
			LOGGER.info("同步获取税期参数:{}", param);
			JSONObject resultJson = allEPostAppJson(service, orgId, taxNo, param);
			if (null == resultJson) {
				return ResultContant.createJSONObject("0202", ResManager.loadKDString("获取抵扣税期失败", "NewEtaxDeductService_5", "imc-rim-common", new Object[0]));
			}
			LOGGER.info("同步获取税期结果返回:{}-{}", taxNo, resultJson);
			return resultJson;
		} catch (Exception e) {
			LOGGER.error("同步获取税期失败:" + taxNo, e);
		}
		return null;
	}

	@Override
	public JSONObject changeTaxperiod(JSONObject bodyJson) {
		String taxNo = bodyJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		String taxPeriod = bodyJson.getString("taxPeriod");
		if (StringUtils.isBlank(taxPeriod)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),ResManager.loadKDString("变更后的所属期不能为空", "NewEtaxDeductService_6", "imc-rim-common", new Object[0]));
		}
		bodyJson.put("Bghskssq", taxPeriod);
		bodyJson.remove("taxPeriod");
		DeductionConstant.setUnittestFlag(bodyJson);
		bodyJson.put("request_path", "/fpdk/taxPeriod");
		AwsFpyService service = AwsFpyService.newInstance();
		JSONObject resultJson = allEPostAppJson(service, orgId, taxNo, bodyJson);
		if (null == resultJson) {
			return ResultContant.createJSONObject("0202", ResManager.loadKDString("变更税期失败", "NewEtaxDeductService_7", "imc-rim-common", new Object[0]));
		}
		// On success, the cached tax period under "rim_skssq" + taxNo is removed and the
		// statistics status cache for this tax number is set to an empty string.
		if (ResultContant.isSuccess(resultJson)) {
			// 清理抵扣税期
			CacheHelper.remove("rim_skssq" + taxNo);
			DeductionUtils.setStatisticsStatusCahche(taxNo, "");
		}
		LOGGER.info("变更税期结果返回:{}-{}", taxNo, resultJson);
		return resultJson;

	}

	@Override
	public JSONObject queryInvoices(JSONObject bodyJson) {
		String taxNo = bodyJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		DeductionConstant.setUnittestFlag(bodyJson);
		JSONObject searchOpt = bodyJson.getJSONObject("searchOpt");
		if (searchOpt == null) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
		}
		String asyncFlag = bodyJson.getString("asyncFlag");
		// The batchNo is derived from the tax number before the async check, so the async reply
		// and any later poll are keyed by it.
		String batchNo = UUID.getBatchNoByTaxNo(taxNo);
		if ("1".equals(asyncFlag)) {
			JSONObject resultJson = ResultContant.createSuccessJSONObject();
			return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, batchNo);
		}

		String dkType = bodyJson.getString("dkType");
		String billType = bodyJson.getString("billType");
		// Written into the caller's searchOpt, so the flag stays on the object after this call.
		searchOpt.put("filterByInvoiceDate", true);
		String invoiceType = searchOpt.getString("invoiceType");
		String authenticateFlags = searchOpt.getString("authenticateFlags");
		String syncType= bodyJson.getString("synctype");

		// The drawback query applies when dkType is not "1" and authenticateFlags is empty or
		// contains "1" or "2". For example, dkType "2" with flags "0,1" gives true, flags "0"
		// gives false, and dkType "1" always gives false.
		boolean queryDrawback = !"1".equals(dkType) && (StringUtils.isEmpty(authenticateFlags) || authenticateFlags.contains("1") || authenticateFlags.contains("2"));
		if (StringUtils.isNotEmpty(invoiceType)) {// 有指定发票类型的
			JSONObject result = queryInvoicesByType(bodyJson, invoiceType, syncType);
			if (!ResultContant.isSuccess(result)) {
				return result;
			}
			// A failed drawback query is dropped by addExtInvoice, so the main result is still
			// returned as a success.
			if ("04".equals(syncType) && queryDrawback && InputInvoiceTypeEnum.allowDrawbackType(invoiceType)) {// 追加查询退税发票
				JSONObject resultDrawback = queryInvoicesByType(bodyJson, invoiceType, SYNC_TYPE_08);
				addExtInvoice(result, resultDrawback);
			}
			
			if(result!=null && !CollectionUtils.isEmpty(result.getJSONArray("data"))){
				JSONArray dataArray = result.getJSONArray("data");
				// Duplicates are keyed on invoiceNo, jkshm, customDeclarationNo, invoiceCode and
				// invoiceType. The list is parsed back into a JSONArray and replaces "data" only
				// when it is not empty.
				List<JSONObject> invoiceList = DistinctUtl.getUniqueJsonObjects(dataArray.toJavaList(JSONObject.class), "invoiceNo","jkshm","customDeclarationNo","invoiceCode","invoiceType");
				if (!CollectionUtils.isEmpty(invoiceList)) {
					result.put("data", JSONObject.parseArray(invoiceList.toString()));
				}
			}
			
			return result;
		}

		// With no invoiceType, the main query covers the non-customs types and customs bills are
		// added below.
		JSONObject result = queryInvoicesByType(bodyJson, invoiceType, syncType);
		if (!ResultContant.isSuccess(result)) {
			return result;
		}
		if ("04".equals(syncType) && queryDrawback) {// 追加查询退税发票
			JSONObject resultDrawback = queryInvoicesByType(bodyJson, invoiceType, SYNC_TYPE_08);
			addExtInvoice(result, resultDrawback);
		}
		// A null billType also passes this test, so customs bills are queried unless the caller
		// sends exactly "0".
		if (!"0".equals(billType)) {
			invoiceType = "21";
			// This changes the caller's searchOpt: invoiceType becomes "21" and
			// customDeclarationNo is cleared, so reusing bodyJson after the call queries customs
			// bills.
			searchOpt.put("invoiceType", invoiceType);
			searchOpt.put("customDeclarationNo", "");
			bodyJson.put("searchOpt", searchOpt);

			// 追加查询海关缴款书，结果去重
			JSONObject resultHgjks = queryInvoicesByType(bodyJson, invoiceType, syncType);
			addExtInvoice(result, resultHgjks);
		}
		
		if(result!=null && !CollectionUtils.isEmpty(result.getJSONArray("data"))){
			JSONArray dataArray = result.getJSONArray("data");
			
			// This first pass keys only on invoiceNo, invoiceCode and invoiceType. The pass below
			// keys on the five fields that include jkshm and customDeclarationNo.
			List<JSONObject> invoiceList = DistinctUtl.getUniqueJsonObjects(dataArray.toJavaList(JSONObject.class), "invoiceNo","invoiceCode","invoiceType");
			result.put("data", invoiceList.toArray());
		}
		
		
		if(result!=null && !CollectionUtils.isEmpty(result.getJSONArray("data"))){
			JSONArray dataArray = result.getJSONArray("data");
			List<JSONObject> invoiceList = DistinctUtl.getUniqueJsonObjects(dataArray.toJavaList(JSONObject.class), "invoiceNo","jkshm","customDeclarationNo","invoiceCode","invoiceType");
			if (!CollectionUtils.isEmpty(invoiceList)) {
				result.put("data", JSONObject.parseArray(invoiceList.toString()));
			}
		}
		return result;
	}

	/**
	 * Appends the extra query's "data" to result's "data", creating the array when it is absent. A
	 * null result is ignored, and a failed extResult adds nothing without reporting an error.
	 */
	private void addExtInvoice(JSONObject result, JSONObject extResult) {
		if (result == null) {
			return;
		}
		// 合并扩展查询的发票
		if (ResultContant.isSuccess(extResult)) {
			JSONArray dataHg = extResult.getJSONArray("data");
			JSONArray data = result.getJSONArray("data");
			if (data == null) {
				data = new JSONArray();
			}
			if (!CollectionUtils.isEmpty(dataHg)) {
				data.addAll(dataHg);
			}
			result.put("data", data);
		}
	}

	// 单个类型的发票下载方式
	private JSONObject queryInvoicesByType(JSONObject bodyJson, String invoiceType, String syncType) {
		// 校验
		String taxNo = bodyJson.getString("taxNo");
		// Queries one kind of document, page by page. invoiceType "21" goes to the customs-bill
		// paths: sync 03 uses ygxCustomBill, sync 08 or 09 returns an empty success without any
		// call, and anything else uses customBill/query. Other types use queryInvoice, or
		// ygxInvoices for 03, tsgx for 08 and tsyt for 09.
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		DeductionConstant.setUnittestFlag(bodyJson);
		// A fresh requestId is set for every request, including each later page inside the loop.
		bodyJson.put("requestId", UUID.randomUUID());
		// A config value of "1" for "new_disable_cache" adds disableCache=true to the request; any
		// other value leaves the key unset.
		String disableCache = RimConfigUtils.getConfig("rim_deduction", "new_disable_cache");
		if ("1".equals(disableCache)) {
			bodyJson.put("disableCache", true);
		}
		// With notQueryPage "1", the caller's serialNo, dataFromIndex and dataIndex are used as
		// the cursor and only one page is fetched. Otherwise the cursor starts at "" / 0 / 0 and
		// the loop follows it itself. Any values the caller passed are overwritten in that case.
		boolean isNotQueryPage = "1".equals(bodyJson.getString("notQueryPage"));// 是否非分页查询
		String serialNo = "";
		int dataFromIndex = 0;
		int dataIndex = 0;
		if (isNotQueryPage) {
			if (StringUtils.isNotBlank(bodyJson.getString("serialNo"))) {
				serialNo = bodyJson.getString("serialNo");
			}
			if (StringUtils.isNotBlank(bodyJson.getString("dataFromIndex"))) {
				dataFromIndex = bodyJson.getInteger("dataFromIndex");
			}
			if (StringUtils.isNotBlank(bodyJson.getString("dataIndex"))) {
				dataIndex = bodyJson.getInteger("dataIndex");
			}
		}

		bodyJson.put("serialNo", serialNo);
		bodyJson.put("dataFromIndex", dataFromIndex);
		bodyJson.put("dataIndex", dataIndex);
		bodyJson.put("clientType", "4");
		bodyJson.put("versionNo", "");
		bodyJson.put("continueFlag", Boolean.TRUE);

		AwsFpyService service = AwsFpyService.newInstance();
		JSONArray invoices = new JSONArray();
		JSONObject resultJson = null;
		String requestPath = "/fpdk/queryInvoice";
		if ("21".equals(invoiceType)) {
			requestPath = "/fpdk/customBill/query";

			if ("03".equals(syncType)) {
				requestPath = "/fpdk/query/ygxCustomBill";
			} else if ("08".equals(syncType) || "09".equals(syncType)) {
				return ResultContant.createSuccessJSONObject(new JSONArray());
			}
		} else {

			if ("03".equals(syncType)) {
				requestPath = "/fpdk/query/ygxInvoices";
			} else if ("08".equals(syncType)) {
				requestPath = "/fpdk/tsgx/queryInvoices";
			} else if ("09".equals(syncType)) {
				requestPath = "/fpdk/tsyt/ygxInvoices";
			}
		}
		bodyJson.put("request_path", requestPath);
		// Each page's "data" is appended to invoices. Any endFlag other than the string "false",
		// null included, ends the loop with continueFlag false. Otherwise the next request uses
		// the returned serialNo, nextDataFromIndex and nextDataIndex. For example, endFlag "false"
		// then "true" means two requests and one merged list.
		while (true) {
			LOGGER.info("下载发票参数:{}", bodyJson);
			resultJson = allEPostAppJson(service, orgId, taxNo, bodyJson);
			// On failure the loop stops, and the invoices gathered from earlier pages are still
			// put under "data" of the failure result below. Callers must check errcode rather than
			// the size of "data".
			if (!ResultContant.isSuccess(resultJson)) {
				if (resultJson == null) {
					resultJson = ResultContant.createJSONObject("0202", ResManager.loadKDString("下载失败", "NewEtaxDeductService_8", "imc-rim-common", new Object[0]));
				}
				break;
			}

			JSONArray invoiceArray = resultJson.getJSONArray("data");
			if (invoiceArray != null) {
				invoices.addAll(invoiceArray);
			}
			String endFlag = resultJson.getString("endFlag");
			if (!"false".equals(endFlag)) {
				resultJson.put("continueFlag", false);
				break;
			}
			resultJson.put("continueFlag", true);
			// In single-page mode the reply keeps continueFlag true and its cursor fields, so the
			// caller can send them back for the next page.
			if (isNotQueryPage) {
				break;
			} else {
				bodyJson.put("requestId", UUID.randomUUID());
				bodyJson.put("serialNo", resultJson.getString("serialNo"));
				bodyJson.put("dataFromIndex", resultJson.get("nextDataFromIndex"));
				bodyJson.put("dataIndex", resultJson.get("nextDataIndex"));
			}
		}
		if (null == resultJson) {
			resultJson = ResultContant.createJSONObject("0202", ResManager.loadKDString("获取发票失败", "NewEtaxDeductService_9", "imc-rim-common", new Object[0]));
		}
		// Customs bills get their declaration number copied into invoiceNo, so the invoiceNo key
		// used by the dedupe in queryInvoices holds it.
		if ("21".equals(invoiceType) && !CollectionUtils.isEmpty(invoices)) {
			for (int i = 0; i < invoices.size(); i++) {
				JSONObject obj = invoices.getJSONObject(i);
				obj.put("invoiceNo", obj.get("customDeclarationNo"));
			}
		}
		// Only sync types 03 and 09 with a specific non-customs type are filtered: entries whose
		// invoiceType differs from the requested one are removed. Each entry is serialized and
		// parsed again to read that field.
		boolean isFilter = !CollectionUtils.isEmpty(invoices) && ("03".equals(syncType) || "09".equals(syncType)) && StringUtils.isNotEmpty(invoiceType) && !"21".equals(invoiceType);
		if (isFilter) {
			// 按所选发票类型过滤返回的发票
			invoices.removeIf(s -> {
				JSONObject invoice = JSONObject.parseObject(JSONObject.toJSONString(s));
				return !(StringUtils.equals(invoiceType, invoice.getString("invoiceType")));
			});
		}

		resultJson.put("data", invoices);
		LOGGER.info("下载发票返回结果:{}-{}", taxNo, resultJson);
		LOGGER.info("下载发票返回结果:[{}]{},下载数量:{}", resultJson.get("errcode"), resultJson.get("description"), invoices.size());
		return resultJson;
	}

	

	@Override
	public JSONObject getStatisticTable(JSONObject bodyJson) {
		String taxNo = bodyJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		String requestId = DeductionConstant.getRequestId(bodyJson);
		bodyJson.put("requestId", requestId);
		bodyJson.put("request_path", "/fpdk/dkgx/dqtjcx");
		DeductionConstant.setUnittestFlag(bodyJson);
		String config = RimConfigUtils.getConfig("rim_deduction", "all_tjbb");
		// Only null becomes "1" here. An empty config string is sent as is, unlike the checkAuth
		// handling in login.
		String allTjbb = Optional.ofNullable(config).orElse("1");
		bodyJson.put("allTjbb", allTjbb);
		LOGGER.info("查询统计表参数:{}", bodyJson);
		AwsFpyService service = AwsFpyService.newInstance();
		JSONObject resultJson = allEPostAppJson(service, orgId, taxNo, bodyJson);
		if (null == resultJson) {
			return ResultContant.createJSONObject("0202", ResManager.loadKDString("获取统计表失败", "NewEtaxDeductService_10", "imc-rim-common", new Object[0]));
		}
		JSONObject data = resultJson.getJSONObject("data");
		if (data != null) {
			data.put("tjxx", data.get("tjInfoArr"));
			updateCacheTaxperiod(taxNo, resultJson);
		}
		LOGGER.info("查询统计表返回结果:{}-{}", taxNo, resultJson);
		return resultJson;
	}
	
	@Override
	public JSONObject createStatisticTable(JSONObject bodyJson) {
		if(ObjectUtils.isEmpty(bodyJson)) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
		}
		String taxNo = bodyJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		String requestId = DeductionConstant.getRequestId(bodyJson);
		bodyJson.put("requestId", requestId);
		bodyJson.put("request_path", "/fpdk/dkgx/scdktjbb");
		DeductionConstant.setUnittestFlag(bodyJson);
		String config = RimConfigUtils.getConfig("rim_deduction", "all_tjbb");
		String allTjbb = Optional.ofNullable(config).orElse("1");
		bodyJson.put("allTjbb", allTjbb);
		LOGGER.info("生成统计表参数:{}", bodyJson);
		// Computed before the async branch, so both the async reply and the synchronous reply get
		// a batchNo from setBatchNo2Result.
		String batchNo = UUID.getBatchNoByTaxNo(taxNo);
		String asyncFlag = bodyJson.getString("asyncFlag");
		if ("1".equals(asyncFlag)) {
			JSONObject resultJson = ResultContant.createSuccessJSONObject();
			return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, batchNo);
		}
		AwsFpyService service = AwsFpyService.newInstance();
		JSONObject resultJson = allEPostAppJson(service, orgId, taxNo, bodyJson);
		if (null == resultJson) {
			return ResultContant.createJSONObject("0202", ResManager.loadKDString("生成统计表失败,请重新查询统计表", "NewEtaxDeductService_11", "imc-rim-common",
					new Object[0]));
		}
		JSONObject data = resultJson.getJSONObject("data");
		if (data != null) {
			data.put("tjxx", data.get("tjInfoArr"));
			updateCacheTaxperiod(taxNo, resultJson);
		}
		LOGGER.info("生成统计表返回结果:{}-{}", taxNo, resultJson);
		return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, batchNo);
	}

	@Override
	public JSONObject cancelStatisticTable(JSONObject bodyJson) {
		if(ObjectUtils.isEmpty(bodyJson)) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
		}
		String taxNo = bodyJson.getString("taxNo");
		JSONObject resultJson = ResultContant.createSuccessJSONObject();
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		String requestId = DeductionConstant.getRequestId(bodyJson);
		bodyJson.put("requestId", requestId);
		bodyJson.put("request_path", "/fpdk/dkgx/qxdktjbb");
		DeductionConstant.setUnittestFlag(bodyJson);
		LOGGER.info("取消统计表参数:{}", bodyJson);
		String batchNo = UUID.getBatchNoByTaxNo(taxNo);
		String asyncFlag = bodyJson.getString("asyncFlag");
		if ("1".equals(asyncFlag)) {
			return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, batchNo);
		}
		AwsFpyService service = AwsFpyService.newInstance();
		resultJson = allEPostAppJson(service, orgId, taxNo, bodyJson);
		if (null == resultJson) {
			return ResultContant.createJSONObject("0202", ResManager.loadKDString("撤销统计表失败", "NewEtaxDeductService_12", "imc-rim-common", new Object[0]));
		}
		LOGGER.info("撤销统计表返回结果:{}-{}", taxNo, resultJson);
		return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, batchNo);
	}

	@Override
	public JSONObject confirmStatisticTable(JSONObject paramJson) {
		String taxNo = paramJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		JSONObject resultJson = ResultContant.createSuccessJSONObject();
		if (StringUtils.isBlank(paramJson)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		String requestId = DeductionConstant.getRequestId(paramJson);
		paramJson.put("requestId", requestId);
		paramJson.put("request_path", "/fpdk/dkgx/gxConfirm");
		DeductionConstant.setUnittestFlag(paramJson);
		LOGGER.info("确认签名参数:{}", paramJson);
		String batchNo = UUID.getBatchNoByTaxNo(taxNo);
		String asyncFlag = paramJson.getString("asyncFlag");
		if ("1".equals(asyncFlag)) {
			return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, batchNo);
		}
		AwsFpyService service = AwsFpyService.newInstance();
		resultJson = allEPostAppJson(service, orgId, taxNo, paramJson);
		if (null == resultJson) {
			return ResultContant.createJSONObject("0202", ResManager.loadKDString("确认统计表失败", "NewEtaxDeductService_13", "imc-rim-common", new Object[0]));
		}
		LOGGER.info("统计表确认签名返回结果{}-{}", taxNo, resultJson);
		// 确认签名，需要去更新内存的所属期
		updateCacheTaxperiod(taxNo, resultJson);
		return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, batchNo);
	}

	@Override
	public JSONObject gxInvoices(JSONObject bodyJson) {
		if (null == bodyJson) {
			return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
		}
		String taxNo = bodyJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		JSONArray invoices = bodyJson.getJSONArray("invoices");
		if (StringUtils.isBlank(invoices)) {
			return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
		}
		String requestId = DeductionConstant.getRequestId(bodyJson);
		bodyJson.put("requestId", requestId);
		DeductionConstant.setUnittestFlag(bodyJson);
		LOGGER.info("勾选发票请求参数:{}", bodyJson);

		String asyncFlag = bodyJson.getString("asyncFlag");
		if ("1".equals(asyncFlag)) {
			return gxInvoicesAsyn(bodyJson);
		}

		AwsFpyService service = AwsFpyService.newInstance();
		String requestPath = "/fpdk/dkgx/gxInvoices";
		String deductibleMode = bodyJson.getString("deductibleMode");
		// DeductionConstant.getDeductionPurpose maps deductibleMode to (authenticateFlag,
		// deductionPurpose). The left value must be numeric text, because Integer.parseInt below
		// throws on anything else, null included.
		Pair<String, String> deductionPurposePair = DeductionConstant.getDeductionPurpose(deductibleMode);
		String authenticateFlag = deductionPurposePair.getLeft();
		String deductionPurpose = deductionPurposePair.getRight();
		// Routing: purpose "2" goes to bdkgx and purpose "3" to tsgx. billType "1" goes to
		// customBill/dkgx, or customBill/bdkgx for purpose "2", and purpose "3" on billType "1" is
		// refused with 0201. billType "2" is refused as DKDJ_NONSUPPORT.
		if ("2".equals(deductionPurpose)) {
			requestPath = "/fpdk/bdkgx/gxInvoices";
		} else if ("3".equals(deductionPurpose)) {
			requestPath = "/fpdk/tsgx/gxInvoices";
		}
		String billType = bodyJson.getString("billType");
		if ("1".equals(billType)) {
			requestPath = "/fpdk/customBill/dkgx";
			if ("2".equals(deductionPurpose)) {
				requestPath = "/fpdk/customBill/bdkgx";
			} else if ("3".equals(deductionPurpose)) {
				return ResultContant.createJSONObject("0201", ResManager.loadKDString("RPA不支持海关缴款书退税勾选", "NewEtaxDeductService_14", "imc-rim-common", new Object[0]));
			}
		} else if ("2".equals(billType)) {
			return ResultContant.createJSONObject(ErrorType.DKDJ_NONSUPPORT);
		}
		bodyJson.put("authenticateFlag", Integer.parseInt(authenticateFlag));
		bodyJson.put("request_path", requestPath);
		JSONObject resultJson = allEPostAppJson(service, orgId, taxNo, bodyJson);
		if (null == resultJson) {
			return ResultContant.createJSONObject("0202", ResManager.loadKDString("勾选发票失败", "NewEtaxDeductService_15", "imc-rim-common", new Object[0]));
		}
		LOGGER.info("勾选发票返回结果:{}-{}", taxNo, resultJson);
		// A reply with errcode 91300 has its "data" removed before it is returned.
		if ("91300".equals(resultJson.getString("errcode"))) {
			resultJson.remove("data");
		}
		// For customs bills, both the success and fail lists get invoiceNo filled from
		// customDeclarationNo where it is empty.
		if ("1".equals(billType)) {
			JSONObject data = resultJson.getJSONObject("data");
			if (!ObjectUtils.isEmpty(data)) {
				// 处理rpa的返回值
				handleInvoiceNo(data.getJSONArray("success"));
				handleInvoiceNo(data.getJSONArray("fail"));
			}
		}
		if (!"3".equals(deductionPurpose)) {// 退税勾选不更新税期缓存
			updateCacheTaxperiod(taxNo, resultJson);
		}
		return resultJson;
	}

	@Override
	public JSONObject gxInvoicesAsyn(JSONObject paramJson) {
		if (StringUtils.isBlank(paramJson)) {
			return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
		}
		JSONArray invoices = paramJson.getJSONArray("invoices");
		if (org.apache.commons.collections.CollectionUtils.isEmpty(invoices)) {
			return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
		}
		String taxNo = paramJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		String deductibleMode = paramJson.getString("deductibleMode");
		Pair<String, String> deductionPurposePair = DeductionConstant.getDeductionPurpose(deductibleMode);
		String authenticateFlag = deductionPurposePair.getLeft();
		String deductionPurpose = deductionPurposePair.getRight();

		String billType = paramJson.getString("billType");
		List<JSONObject> invoiceList = new ArrayList<>(1);
		if ("2".equals(billType)) {
			for (int i = 0; i < invoices.size(); i++) {
				JSONObject jsonObject = invoices.getJSONObject(i);
				JSONObject jsonInvoiceParam = new JSONObject();
				String voucherNo = jsonObject.getString("voucherNo");// 入参必填字段
				if (checkHaveNullRpa(WITHHOLDING_FILEDS, jsonObject)) {
					continue;
				}
				// checkNotDeductReason can write notDeductibleType and notDeductibleText into
				// jsonInvoiceParam before the other fields are added.
				if (!checkNotDeductReason(deductibleMode, jsonObject, jsonInvoiceParam, voucherNo)) {
					continue;
				}
				jsonInvoiceParam.put("buyerTaxNo", taxNo);
				jsonInvoiceParam.put("invoiceDate", jsonObject.getString("invoiceDate"));
				jsonInvoiceParam.put("voucherNo", voucherNo);
				jsonInvoiceParam.put("invoiceAmount", jsonObject.getString("invoiceAmount"));
				jsonInvoiceParam.put("totalTaxAmount", jsonObject.getString("totalTaxAmount"));
				jsonInvoiceParam.put("effectiveTaxAmount", jsonObject.getString("effectiveTaxAmount"));
				jsonInvoiceParam.put("withholdingAgentIDNum", jsonObject.getString("withholdingAgentIDNum"));
				invoiceList.add(jsonInvoiceParam);
			}
		} else if ("1".equals(billType)) {
			for (int i = 0; i < invoices.size(); i++) {
				JSONObject jsonObject = invoices.getJSONObject(i);
				JSONObject jsonInvoiceParam = new JSONObject();
				String customDeclarationNo = jsonObject.getString("customDeclarationNo");
				if (checkHaveNullRpa(CUSTOM_FILEDS, jsonObject)) {
					continue;
				}
				if (!checkNotDeductReason(deductibleMode, jsonObject, jsonInvoiceParam, customDeclarationNo)) {
					continue;
				}
				jsonInvoiceParam.put("customDeclarationNo", customDeclarationNo);
				jsonInvoiceParam.put("invoiceDate", jsonObject.getString("invoiceDate"));
				jsonInvoiceParam.put("effectiveTaxAmount", jsonObject.getString("effectiveTaxAmount"));
				jsonInvoiceParam.put("totalTaxAmount", jsonObject.getString("totalTaxAmount"));
				invoiceList.add(jsonInvoiceParam);
			}
		} else {
			for (int i = 0; i < invoices.size(); i++) {
				JSONObject jsonObject = invoices.getJSONObject(i);
				JSONObject jsonInvoiceParam = new JSONObject();
				String invoiceCode = jsonObject.getString("invoiceCode");
				String invoiceNo = jsonObject.getString("invoiceNo");
				// 入参必填字段
				if (checkHaveNullRpa(NOT_CUSTOM_FILEDS, jsonObject)) {
					continue;
				}
				if (!checkNotDeductReason(deductibleMode, jsonObject, jsonInvoiceParam, CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo))) {
					continue;
				}
				jsonInvoiceParam.put("salerName", jsonObject.getString("salerName"));
				jsonInvoiceParam.put("salerTaxNo", jsonObject.getString("salerTaxNo"));
				// The required-field check only rules out null and blank, so invoiceType must also
				// be numeric text or Integer.valueOf throws.
				jsonInvoiceParam.put("invoiceType", Integer.valueOf(jsonObject.getString("invoiceType")));
				jsonInvoiceParam.put("invoiceCode", invoiceCode);
				jsonInvoiceParam.put("etaxInvoiceNo", jsonObject.getString("etaxInvoiceNo"));
				jsonInvoiceParam.put("invoiceNo", invoiceNo);
				jsonInvoiceParam.put("invoiceDate", jsonObject.getString("invoiceDate"));
				jsonInvoiceParam.put("invoiceAmount", jsonObject.getString("invoiceAmount"));
				jsonInvoiceParam.put("effectiveTaxAmount", jsonObject.getString("effectiveTaxAmount"));
				jsonInvoiceParam.put("totalTaxAmount", jsonObject.getString("totalTaxAmount"));
				invoiceList.add(jsonInvoiceParam);
			}
		}
		// Reached when every input document was skipped above; the reply is 0201 and nothing is
		// sent.
		if (org.apache.commons.collections.CollectionUtils.isEmpty(invoiceList)) {
			LOGGER.info("不存在满足条件调用rpa异步勾选的发票数据");
			return ResultContant.createJSONObject("0201",
					ResManager.loadKDString("不存在满足条件调用rpa异步勾选的发票数据", "NewEtaxDeductService_50", "imc-rim-common", new Object[0]));
		}

		LOGGER.info("rpa异步勾选提交，申请参数:{}", paramJson);

		AwsFpyService service = AwsFpyService.newInstance();
		// The account is looked up only after the document list is built, so parameter problems
		// are reported before account problems.
		String allEaccount = service.getAllEaccount(taxNo);
		if(StringUtils.isEmpty(allEaccount)){
			return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
					String.format(
							ResManager.loadKDString("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置",
									"NewEtaxDeductService_0", "imc-rim-common",
									new Object[0]),
							taxNo));
		}
		Map<String, Object> params = new HashMap<>(8);
		params.put("reqid", UUID.getReqid());
		params.put("taxNo", taxNo);
		JSONObject body = new JSONObject();
		body.put("account",allEaccount);
		body.put("authenticateFlag", Integer.valueOf(authenticateFlag));
		body.put("deductionPurpose", deductionPurpose);
		body.put("invoices", invoiceList);
		body.put("body_encrypt", "1");// 密文标识
		// billType "1" uses the customs message type, "2" uses the withholding one, and any other
		// value uses the general deduction apply message.
		String msgType = "msg_etax_duduct_apply";
		if ("1".equals(billType)) {
			msgType = "msg_etax_customs_duduct_apply";
		} else if ("2".equals(billType)) {
			msgType = "msg_etax_withholding_duduct_apply";
		}
		JSONObject resultJson = service.postAppJsonByTenant(msgType, orgId, body, params, taxNo, true);

		if (null == resultJson) {
			return ResultContant.createJSONObject("0202", ResManager.loadKDString("rpa异步勾选提交，请求失败", "NewEtaxDeductService_40", "imc-rim-common", new Object[0]));
		}
		LOGGER.info("rpa异步勾选提交，返回结果:{}-{}", taxNo, resultJson);
		// Uses downType "1", so the returned batchNo is checked against rim_select_log.
		checkRepeatApply(resultJson, "1");
		return resultJson;
	}

	@Override
	public JSONObject gxInvoicesQuery(JSONObject bodyJson) {
		String taxNo = bodyJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		String batchNo = bodyJson.getString("batchNo");
		if (StringUtils.isBlank(batchNo)) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
		}
		String billType = bodyJson.getString("billType");
		if (StringUtils.isBlank(billType)) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
		}
		LOGGER.info("开始查询rpa异步勾选结果-申请参数:批次号{}，税号，{}，billType：{}", batchNo, taxNo, billType);
		Map<String, Object> params = new HashMap<>(8);
		params.put("taxNo", taxNo);
		params.put("reqid", UUID.getReqid());
		JSONObject body = new JSONObject();
		body.put("batchNo", batchNo);
		body.put("body_encrypt", "1");// 密文标识
		AwsFpyService service = AwsFpyService.newInstance();

		String msgType = "msg_etax_duduct_query";
		if ("1".equals(billType)) {
			msgType = "msg_etax_customs_duduct_query";
		} else if ("2".equals(billType)) {
			msgType = "msg_etax_withholding_duduct_query";
		}
		JSONObject resultJson = service.postAppJsonByTenant(msgType, orgId, body, params, taxNo, true);

		if (null == resultJson) {
			return ResultContant.createJSONObject(ErrorType.ETAX_HANDLING_1.getCode(), ResManager.loadKDString("查询rpa异步勾选结果，请求失败", "NewEtaxDeductService_41", "imc-rim-common",
					new Object[0]));
		}
		if (resultJson != null) {
			JSONObject data = resultJson.getJSONObject("data");
			if (!ObjectUtils.isEmpty(data)) {
				JSONArray success = data.getJSONArray("success");
				// The batch-level taxPeriod is written into success entries that lack their own.
				// For withholding documents, both the success and fail lists are then remapped by
				// handleSalerTaxNo.
				handleTaxPeriod(success, data.getString("taxPeriod"));
				if ("2".equals(billType)) {
					// 处理rpa的返回值
					JSONArray fail = data.getJSONArray("fail");
					handleSalerTaxNo(success);
					handleSalerTaxNo(fail);
				}
			}
		}
		LOGGER.info("查询rpa异步勾选结果，发票类型：{}， 返回结果:{}-{}", billType, taxNo, resultJson);
		return resultJson;
	}

	/**
	 * Overwrites invoiceCode and invoiceNo on every entry with whatever withholdingAgentIDNum and
	 * voucherNo hold, null included. getDownInvoiceHeadResult instead copies them only when they
	 * are not blank.
	 */
	private void handleSalerTaxNo(JSONArray invoices) {
		// 代扣代缴凭证：扣缴义务人识别号写入发票代码，凭证号写入发票号码
		if (!CollectionUtils.isEmpty(invoices)) {
			for (int i = 0; i < invoices.size(); i++) {
				JSONObject invoice = invoices.getJSONObject(i);
				if (invoice != null) {
					String withholdingAgentIDNum = invoice.getString("withholdingAgentIDNum");
					invoice.put("invoiceCode", withholdingAgentIDNum);
					String voucherNo = invoice.getString("voucherNo");
					invoice.put("invoiceNo", voucherNo);
				}
			}
		}
	}




	/**
	 * Does nothing when the list is empty or the batch period is blank. For example, with batch
	 * period P, an entry with no taxPeriod gets P, while an entry that already has one keeps it.
	 */
	private void handleTaxPeriod(JSONArray invoices, String taxPeriod) {
		if (!CollectionUtils.isEmpty(invoices) && StringUtils.isNotBlank(taxPeriod)) {
			for (int i = 0; i < invoices.size(); i++) {
				JSONObject invoice = invoices.getJSONObject(i);
				if (invoice != null) {
					String taxPeriod1 = invoice.getString("taxPeriod");
					if(!StringUtils.isNotBlank(taxPeriod1)){
						invoice.put("taxPeriod",taxPeriod);
					}
				}
			}
		}
	}

	/**
	 * Only fills invoiceNo when it is empty; entries that already have an invoice number keep it.
	 */
	private void handleInvoiceNo(JSONArray invoices) {
		if (!CollectionUtils.isEmpty(invoices)) {
			for (int i = 0; i < invoices.size(); i++) {
				JSONObject invoice = invoices.getJSONObject(i);
				if (invoice != null) {
					String invoiceNo = invoice.getString("invoiceNo");
					if (StringUtils.isEmpty(invoiceNo)) {
						invoice.put("invoiceNo", invoice.getString("customDeclarationNo"));
					}
				}
			}
		}
	}

	@Override
	public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, String invoiceType) {
		return queryHistoryStatistics(taxNo, taxPeriod, invoiceType, SYNC_TYPE_03);
	}

	@Override
	public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, String invoiceType, String synctype) {
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		JSONObject bodyJson = new JSONObject();
		bodyJson.put("taxNo", taxNo);
		bodyJson.put("synccondition", taxPeriod);
		bodyJson.put("currentOrgId", 0);
		bodyJson.put("jksbz", 1);
		bodyJson.put("synctype", synctype);
		JSONObject searchOpt = new JSONObject();
		Date startTime = DateUtils.stringToDate(taxPeriod, "yyyy-MM");
		searchOpt.put("invoiceType", invoiceType);
		searchOpt.put("taxPeriod", DateUtils.format(startTime, "yyyyMM"));
		bodyJson.put("searchOpt", searchOpt);
		return queryInvoices(bodyJson);
	}

	@Override
	public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, boolean queryStatistics) {
		JSONObject resultJson = null;
		if (queryStatistics) {
			resultJson = queryHistoryStatisticsTable(taxNo, taxPeriod);
			if (!ResultContant.isSuccess(resultJson)) {
				return resultJson;
			}
		}
		JSONObject invoiceResult = queryHistoryStatistics(taxNo, taxPeriod);
		if (!ResultContant.isSuccess(invoiceResult)) {
			return invoiceResult;
		}
		if (resultJson != null && invoiceResult != null) {
			JSONObject data = resultJson.getJSONObject("data");
			if (data == null) {
				return invoiceResult;
			}
			// "tjxx" is preferred, and "tjInfoArr" is used when "tjxx" is missing or empty.
			JSONArray statistics = data.getJSONArray("tjxx");
			if (CollectionUtils.isEmpty(statistics)) {
				statistics = data.getJSONArray("tjInfoArr");
			}
			invoiceResult.put("tjxx", statistics);// 统计表
			invoiceResult.put("tjInfoArr", statistics);// 统计表
			invoiceResult.put("tjInfo", data.get("tjInfo"));
		}
		return invoiceResult;

	}

	@Override
	public JSONObject queryHistoryStatisticsTable(String taxNo, String taxPeriod) {
		JSONObject param = new JSONObject();
		param.put("taxNo", taxNo);
		param.put("request_path", "/fpdk/dkgx/wqtjcx");
		param.put("taxPeriod", taxPeriod.replace("-", ""));
		String config = RimConfigUtils.getConfig("rim_deduction", "all_tjbb");
		String allTjbb = Optional.ofNullable(config).orElse("1");
		param.put("allTjbb", allTjbb);
		LOGGER.info("查询历史统计表参数{}", param);
		AwsFpyService service = AwsFpyService.newInstance();
		JSONObject resultJson = allEPostAppJson(service, orgId, taxNo, param);
		if (null == resultJson) {
			return ResultContant.createJSONObject("0202", ResManager.loadKDString("查询历史统计表失败", "NewEtaxDeductService_16", "imc-rim-common", new Object[0]));
		}
		LOGGER.info("查询历史统计表返回结果{}-{}", taxNo, resultJson);
		return resultJson;
	}

	@Override
	public JSONObject applyFullInvoice(JSONObject paramJson) {
		String taxNo = paramJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject("0201",
					ResManager.loadKDString("请确认当前企业税号软证书配置是否正确", "NewEtaxDeductService_17", "imc-rim-common", new Object[0]));
		}

		LOGGER.info("申请下载进销项发票参数:{}", paramJson);
		AwsFpyService service = AwsFpyService.newInstance();
		String account = service.getAllEaccount(taxNo);
		if(StringUtils.isEmpty(account)){
			return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
					String.format(
							ResManager.loadKDString("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置",
									"NewEtaxDeductService_0", "imc-rim-common",
									new Object[0]),
							taxNo));
		}
		paramJson.put("account", account);
		Map<String, Object> params = new HashMap<>(8);
		params.put("taxNo", taxNo);
		params.put("reqid", UUID.getReqid());
		String msgType = "new_etax_invoice_full_apply";
		if ("1".equals(paramJson.getString("billType"))) {
			msgType = "new_etax_customs_full_apply";
		}
		JSONObject body = new JSONObject();
		body.putAll(paramJson);
		// 清理申请时不需要的参数
		body.remove("billType");
		body.remove("startTime");
		body.remove("endTime");
		body.remove("syncType");
		body.remove("serialNo");
		body.remove("traceId");
		body.remove("logId");
		body.remove("invoiceType");
		//获取重试次数
		String msgTypeStr = msgType;
		// Retry count and sleep come from config on each call, with defaults of 3 attempts and
		// 3000 ms.
		int retryTime = InvoiceDownloadConstant.getPageSizeFromConfig(3, "all_e_retry_times");
		int sleepTime = InvoiceDownloadConstant.getPageSizeFromConfig(3000, "all_e_sleep_times");//重试间隔默认休眠3s
		JSONObject resultJson = RimRetryPostUtil.retryPost(() -> service.postAppJsonByTenant(msgTypeStr, orgId, body, params, taxNo, true),
				COLLECT_ERRCODE,retryTime, sleepTime);
		if (null == resultJson) {
			return ResultContant.createJSONObject("0202", ResManager.loadKDString("获取全量发票失败", "NewEtaxDeductService_19", "imc-rim-common", new Object[0]));
		}
		resultJson.put("account", account);
		LOGGER.info("申请下载进销项发票返回结果:{}-{}", taxNo, resultJson);
		checkRepeatApply(resultJson, "2");
		return resultJson;

	}

	@Override
	public JSONObject downFullInvoice(JSONObject paramJson) {

		// 1.查询参数校验
		String taxNo = paramJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject("0201",
					ResManager.loadKDString("请确认当前企业税号软证书配置是否正确", "NewEtaxDeductService_17", "imc-rim-common", new Object[0]));
		}
		String batchNo = paramJson.getString("batchNo");
		if (StringUtils.isBlank(batchNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
					ResManager.loadKDString("批次号不能为空", "NewEtaxDeductService_23", "imc-rim-common", new Object[0]));
		}
		paramJson.put("requestId", UUID.randomUUID());
		LOGGER.info("下载进销项发票参数-异步:{}", paramJson);
		String billType = paramJson.getString("billType");
		Map<String, Object> params = new HashMap<>(8);
		params.put("taxNo", taxNo);
		params.put("reqid", UUID.getReqid());
		AwsFpyService service = AwsFpyService.newInstance();
		int retryTime = InvoiceDownloadConstant.getPageSizeFromConfig(3, "all_e_retry_times");
		int sleepTime = InvoiceDownloadConstant.getPageSizeFromConfig(3000, "all_e_sleep_times");//重试间隔默认休眠3s
		String msgType = "new_etax_invoice_full_query";
		if ("1".equals(billType)) {
			msgType = "new_etax_customs_full_query";
		}
		String msgTypeFinal = msgType;
		JSONObject resultJson = RimRetryPostUtil.retryPost(() ->  service.postAppJsonByTenant(msgTypeFinal, orgId, paramJson, params, taxNo, true)
				, COLLECT_ERRCODE, retryTime, sleepTime);
		if (null == resultJson) {
			return ResultContant.createJSONObject(ErrorType.ETAX_HANDLING_1.getCode(), ResManager.loadKDString("获取全量发票失败", "NewEtaxDeductService_19", "imc-rim-common", new Object[0]));
		}
		if (StringUtils.isNotBlank(resultJson.getJSONArray("data"))) {
			JSONArray invoiceArray = resultJson.getJSONArray("data");
			if (StringUtils.isNotBlank(invoiceArray)) {
				// Each row with a businessType gets a specialTypeMark from
				// RpaConvertUtil.convertSpecialTypeMark, and the businessType key is then removed.
				for(int i= 0; i < invoiceArray.size(); i++){
					JSONObject invoice = invoiceArray.getJSONObject(i);
					if(invoice != null && StringUtils.isNotBlank(invoice.getString("businessType") )){
						invoice.put("specialTypeMark",RpaConvertUtil.convertSpecialTypeMark(invoice.getString("businessType")));
						invoice.remove("businessType");
					}
				}
				
			}
		}
		 
		LOGGER.info("新电子平台全量发票下载结果返回-异步:{}-{}", taxNo, resultJson);
		return resultJson;

	}
	/**
	 * Runs the full-invoice query synchronously through "/fpdk/queryFullInvoices", or
	 * "/fpdk/customBill/queryFull" when searchOpt.invoiceType is the HGJKS aws type. When config
	 * "newetax_cut_flag" is "1" and the date span is at least "newetax_cut_days" (default 20), the
	 * range is split by DateUtils.cutTimeRange and each part is posted in turn.
	 */
	public JSONObject downFullInvoiceSync(JSONObject bodyParam) {
		// 1.查询参数校验
		String taxNo = bodyParam.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject("0201",
					ResManager.loadKDString("请确认当前企业税号软证书配置是否正确", "NewEtaxDeductService_17", "imc-rim-common", new Object[0]));
		}
		boolean isCut = "1".equals(RimConfigUtils.getConfig( "rim_deduction", "newetax_cut_flag"));
		
		AwsFpyService service = AwsFpyService.newInstance();
		bodyParam.put("request_path", "/fpdk/queryFullInvoices");
		bodyParam.put("requestId", UUID.randomUUID());
		JSONObject searchOpt = bodyParam.getJSONObject("searchOpt");
		if (ObjectUtils.isEmpty(searchOpt)) {
			return ResultContant.createJSONObject("0201",
					ResManager.loadKDString("查询参数不能为空", "NewEtaxDeductService_18", "imc-rim-common", new Object[0]));
		}
		Date startDate = searchOpt.getDate("startTime");
		Date endDate = searchOpt.getDate("endTime");
		String invoiceType = searchOpt.getString("invoiceType");
		// 判断海关缴款专用
		if (InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType)) {
			bodyParam.put("request_path", "/fpdk/customBill/queryFull");
		}
		int maxDays = InvoiceDownloadConstant.getPageSizeFromConfig(20, "newetax_cut_days");
		int cutNum = InvoiceDownloadConstant.getPageSizeFromConfig(3, "newetax_cut_num");
		// cutNum (default 3) is capped at maxDays. For example, a configured cutNum of 30 with
		// maxDays 20 becomes 20.
		if(cutNum > maxDays) {
			cutNum = maxDays;
		}
		long between = DateUtils.daysBetween(endDate, startDate);
		JSONObject resultJson = null;
		if( isCut && between >= maxDays) {
			JSONArray invoices = new JSONArray();
			Map<Date, Date> dateDateMap = DateUtils.cutTimeRange(startDate, endDate, cutNum);
			// Each part overwrites startTime and endTime in the caller's searchOpt, so after the
			// call it holds the last part's range. A failed part stops the loop, and that failure
			// result is returned carrying the invoices from the earlier parts.
			for(Map.Entry<Date,Date> dateDateEntry: dateDateMap.entrySet() ) {
				bodyParam.put("requestId", UUID.randomUUID());
				searchOpt.put("startTime", DateUtils.format(dateDateEntry.getKey()));
				searchOpt.put("endTime", DateUtils.format(dateDateEntry.getValue()));
				bodyParam.put("searchOpt", searchOpt);
				resultJson = allEPostAppJson(service, orgId, taxNo, bodyParam);
				LOGGER.info("新电子平台全量发票下载结果返回:{}-{}", taxNo, resultJson);
				if (ResultContant.isSuccess(resultJson)) {
					JSONArray invoiceArray = resultJson.getJSONArray("data");
					if (!CollectionUtils.isEmpty(invoiceArray)) {
						invoices.addAll(invoiceArray);
					}
				}else {
					break;
				}
			}
			if (resultJson != null) {
				resultJson.put("data", invoices);
			}
			
		}else {
			resultJson = allEPostAppJson(service, orgId, taxNo, bodyParam);
			LOGGER.info("新电子平台全量发票下载结果返回:{}-{}", taxNo, resultJson);
		}
		if (null == resultJson) {
			return ResultContant.createJSONObject("0202", ResManager.loadKDString("获取全量发票失败", "NewEtaxDeductService_19", "imc-rim-common", new Object[0]));
		}
		return resultJson;
	}
	
	
	@Override
	public JSONObject getDrawbackStatisticTable(JSONObject paramJson) {
		String taxNo = paramJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		String requestId = DeductionConstant.getRequestId(paramJson);
		paramJson.put("requestId", requestId);
		paramJson.put("isComfirm", "2");
		paramJson.put("request_path", "/fpdk/tsgx/querytsytb");
		paramJson.put("taxPeriod", DateUtils.format(new Date(), "yyyyMM"));
		DeductionConstant.setUnittestFlag(paramJson);
		LOGGER.info("查询退税统计表参数:{}", paramJson);
		AwsFpyService service = AwsFpyService.newInstance();
		JSONObject resultJson = allEPostAppJson(service, orgId, taxNo, paramJson);
		if (null == resultJson) {
			return ResultContant.createJSONObject("0202", ResManager.loadKDString("获取退税统计表失败", "NewEtaxDeductService_20", "imc-rim-common", new Object[0]));
		}
		LOGGER.info("查询退税统计表返回结果:{}-{}", taxNo, resultJson);
		return resultJson;
	}

	
	
	@Override
	public JSONObject drawbackStatisticConfirm(JSONObject paramJson) {
		String taxNo = paramJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		String requestId = DeductionConstant.getRequestId(paramJson);
		paramJson.put("requestId", requestId);
		paramJson.put("request_path", "/fpdk/tsgx/tsytComfirm");
		DeductionConstant.setUnittestFlag(paramJson);
		LOGGER.info("确认退税统计表参数:{}", paramJson);
		AwsFpyService service = AwsFpyService.newInstance();
		JSONObject resultJson = allEPostAppJson(service, orgId, taxNo, paramJson);
		if (null == resultJson) {
			return ResultContant.createJSONObject("0202", ResManager.loadKDString("确认退税统计表失败", "NewEtaxDeductService_21", "imc-rim-common", new Object[0]));
		}
		LOGGER.info("确认退税统计表返回结果:{}-{}", taxNo, resultJson);
		return resultJson;
	}

	@Override
	public JSONObject applyInvoiceFile(JSONObject paramJson) {
		String taxNo = paramJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		JSONArray invoices = paramJson.getJSONArray("invoices");
		if (StringUtils.isBlank(invoices)) {
			return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
		}
		String eleAccount = paramJson.getString("account");
		LOGGER.info("文件下载申请参数:{}", paramJson);
		Map<String, Object> params = new HashMap<>(8);
		params.put("taxNo", taxNo);
		params.put("reqid", UUID.getReqid());

		AwsFpyService service = AwsFpyService.newInstance();
		JSONObject body = new JSONObject();
		body.putAll(paramJson);
		body.remove("taxNo");
		JSONObject resultJson = null;
		boolean isLqFlag = "1".equals(paramJson.getString("lqFlag"));
		String flag = ImcConfigUtil.getValue("rim_config", "ele_file_token_lq");
		if(isLqFlag || StringUtils.equals("1", flag)){
			resultJson = service.postAppJsonByTenantNew("new_etax_ele_filedown_apply", orgId, body, params, taxNo, true);
		}else{
			if(StringUtils.isBlank(eleAccount)){
				eleAccount = service.getAllEaccount(taxNo);
				if(StringUtils.isEmpty(eleAccount)){
					return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
							String.format(
									ResManager.loadKDString("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置",
											"NewEtaxDeductService_0", "imc-rim-common",
											new Object[0]),
									taxNo));
				}
				body.put("account", eleAccount);
			}
			resultJson = service.postAppJsonByTenant("new_etax_ele_filedown_apply", orgId, body, params, taxNo, true);
		}
		if (null == resultJson) {
			return ResultContant.createJSONObject("0202", ResManager.loadKDString("文件下载申请失败", "NewEtaxDeductService_22", "imc-rim-common", new Object[0]));
		}
		if (StringUtils.isNotBlank(eleAccount)) {
			resultJson.put("account", eleAccount);
		}
		LOGGER.info("申请文件下载返回结果:{}-{}", taxNo, resultJson);
		// Uses downType "2", so the batchNo is checked against rim_down_log.
		checkRepeatApply(resultJson, "2");
		return resultJson;
	}

	@Override
	public JSONObject downInvoiceFile(JSONObject paramJson) {
		String taxNo = paramJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		String batchNo = paramJson.getString("batchNo");
		if (StringUtils.isBlank(batchNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
					ResManager.loadKDString("批次号不能为空", "NewEtaxDeductService_23", "imc-rim-common", new Object[0]));
		}
		LOGGER.info("文件下载参数:{}", paramJson);

		Map<String, Object> params = new HashMap<>(8);
		params.put("taxNo", taxNo);
		params.put("reqid", UUID.getReqid());

		AwsFpyService service = AwsFpyService.newInstance();
		JSONObject resultJson = null;
		String flag = ImcConfigUtil.getValue("rim_config", "ele_file_token_old");
		String dkType = DeductionConstant.getDkType(taxNo);
		String lqTaxNoStr = ImcConfigUtil.getValue("rim_deduction", "leqi_taxno_down_ele_file");
		boolean isLqTaxno = "5".equals(dkType) || (StringUtils.isNotBlank(lqTaxNoStr) && lqTaxNoStr.contains(taxNo));
		if(isLqTaxno || StringUtils.equals("1", flag)){
			resultJson = service.postAppJsonByTenantNew("new_etax_ele_filedown_query", orgId, paramJson, params, taxNo, true);
		}else{
			resultJson = service.postAppJsonByTenant("new_etax_ele_filedown_query", orgId, paramJson, params, taxNo, true);
		}
		if (null == resultJson) {
			return ResultContant.createJSONObject(ErrorType.ETAX_HANDLING_1.getCode(), ResManager.loadKDString("文件下载失败", "NewEtaxDeductService_24", "imc-rim-common", new Object[0]));
		}

		LOGGER.info("文件下载返回结果:{}-{}", taxNo, resultJson);
		return resultJson;
	}

	/**
	 * Acts only on a successful reply with data and a non-empty tax number. The period is read
	 * from data under "taxPeriod" or "skssq" through CommonUtils.getJsonValue, and it is cached
	 * only when DeductionConstant.updateSkssq(taxNo) returns true.
	 */
	private void updateCacheTaxperiod(String taxNo, JSONObject reslut) {
		// 1 更新获取抵扣成功的所属期到缓存
		if (ResultContant.isSuccess(reslut) && !StringUtils.isEmpty(taxNo)) {
			JSONObject data = reslut.getJSONObject("data");
			if (data == null) {
				return;
			}
			// 更新到缓存
			String skssq = CommonUtils.getJsonValue(data, String.class, true, "taxPeriod", "skssq");
			if (StringUtils.isNotEmpty(skssq) && DeductionConstant.updateSkssq(taxNo)) {
				DeductionConstant.cacheSkssq(taxNo, skssq);
			}
		}
	}

	@Override
	public JSONObject recordedCommit(JSONObject paramJson) {
		LOGGER.info("rpa-发票入账申请，初始参数:{}", paramJson);
		if (StringUtils.isBlank(paramJson)) {
			return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
		}
		String operateType = paramJson.getString("operateType");
		if (StringUtils.isBlank(operateType)) {
			return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
		}
		String taxNo = paramJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		String nextEntryMarkStatus = paramJson.getString("nextEntryMarkStatus");
		if (StringUtils.isBlank(nextEntryMarkStatus)) {
			return ResultContant.createJSONObject("0201", ResManager.loadKDString("入账状态不能为空", "NewEtaxDeductService_25", "imc-rim-common", new Object[0]));
		}

		JSONArray invoices = paramJson.getJSONArray("invoices");
		if (StringUtils.isBlank(invoices)) {
			return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
		}
		JSONArray convertInvoices = new JSONArray(invoices.size());
		for (int i = 0; i < invoices.size(); i++) {
			convertInvoices.add(createRecordedInvoiceParam(invoices.getJSONObject(i)));
		}
		Map<String, Object> params = new HashMap<>(8);
		params.put("taxNo", taxNo);
		params.put("reqid", UUID.getReqid());
		AwsFpyService service = AwsFpyService.newInstance();
		String allEaccount = service.getAllEaccount(taxNo);
		if(StringUtils.isEmpty(allEaccount)) {
			return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
					String.format(
							ResManager.loadKDString("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置",
									"NewEtaxDeductService_0", "imc-rim-common",
									new Object[0]),
							taxNo));
		}
		JSONObject body = new JSONObject();
		body.put("account", allEaccount);
		body.put("nextEntryMarkStatus", nextEntryMarkStatus);
		body.put("invoices", convertInvoices);
		LOGGER.info("rpa-发票入账申请，请求头：{}， body参数:{}", params, body);

		String msgType = "msg_new_fprz_recorded_commit";
		if ("recorded_update".equals(operateType) || "recorded_revoke".equals(operateType)) {
			msgType = "msg_new_fprz_recorded_update";
		}
		JSONObject resultJson = service.postAppJsonByTenant(msgType, orgId, body, params, taxNo, true);

		if (null == resultJson) {
			return ResultContant.createJSONObject("0202", ResManager.loadKDString("发票入账状态提交，请求失败", "NewEtaxDeductService_26", "imc-rim-common", new Object[0]));
		}
		LOGGER.info("发票入账状态提交，返回结果:{}-{}", taxNo, resultJson);
		// Uses downType "1", so the batchNo is checked against rim_select_log.
		checkRepeatApply(resultJson, "1");
		return resultJson;
	}

	@Override
	public JSONObject queryRecordedCommitResult(JSONObject param) {
		String taxNo = param.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		String batchNo = param.getString("batchNo");
		if (StringUtils.isBlank(batchNo)) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
		}
		String operateType = param.getString("operateType");
		LOGGER.info("开始查询发票入账提交/调整结果-申请参数:批次号{}，税号，{}，操作类型：{}", batchNo, taxNo, operateType);
		Map<String, Object> params = new HashMap<>(8);
		params.put("taxNo", taxNo);
		params.put("reqid", UUID.getReqid());
		JSONObject body = new JSONObject();
		body.put("batchNo", batchNo);
		AwsFpyService service = AwsFpyService.newInstance();

		String msgType = "msg_new_fprz_recorded_commit_query";
		if ("06".equals(operateType)) {
			msgType = "msg_new_fprz_recorded_update_query";
		}
		JSONObject resultJson = service.postAppJsonByTenant(msgType, orgId, body, params, taxNo, true);

		if (null == resultJson) {
			return ResultContant.createJSONObject(ErrorType.ETAX_HANDLING_1.getCode(),
					ResManager.loadKDString("查询发票入账提交结果，请求失败", "NewEtaxDeductService_27", "imc-rim-common", new Object[0]));
		}
		LOGGER.info("查询发票入账提交结果，操作类型：{}， 返回结果:{}-{}", operateType, taxNo, resultJson);
		return resultJson;
	}

	@Override
	public JSONObject checkRecordedInvoiceParam(JSONObject param, String operateType) {
		String nextEntryMarkStatus = param.getString("nextEntryMarkStatus");
		String dateRegError = param.getString("dateRegError");
		String invoiceNo = param.getString("invoiceNo");
		String etaxInvoiceNo = param.getString("etaxInvoiceNo");
		String taxRecordedTime = param.getString("taxRecordedTime");
		Integer awsInvoiceType = param.getInteger("invoiceType");
		String codeGroup = CommonUtils.getInvoiceCodeNoGroup(param.getString("invoiceCode"), invoiceNo);
		// A null invoiceType is treated as "0" before mapping, so it fails the VAT check instead
		// of throwing.
		if (!InputInvoiceTypeEnum.isVatType(
				InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType != null ? String.valueOf(awsInvoiceType) : "0"))) {
			return ResultContant.createJSONObject("0202",
					String.format(
							ResManager.loadKDString("发票：%1$s，该发票类型不支持入账操作，当前只支持增值税发票入账", "NewEtaxDeductService_51",
									"imc-rim-common", new Object[0]),
							codeGroup));
		}
		if ("1".equals(dateRegError)) {
			return ResultContant.createJSONObject("0202",
					String.format(
							ResManager.loadKDString("发票：%1$s，日期格式错误，请对照需求文档检查", "NewEtaxDeductService_52",
									"imc-rim-common", new Object[0]),
							codeGroup));
		}
		String preTaxRecordedStatus = param.getString("preTaxRecordedStatus");
		if ("11".equals(preTaxRecordedStatus)) {
			return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString("发票：%1$s，入账处理中的发票不能发起入账申请", "RecordedConstant_9", "imc-rim-common", new Object[0]), codeGroup));
		}
		// 入账状态必填
		if (kd.imc.rim.common.utils.StringUtils.isBlank(nextEntryMarkStatus)) {
			return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString("发票：%1$s，税局入账用途不能为空", "RecordedConstant_2", "imc-rim-common", new Object[0]), codeGroup));
		}
		// 入账用途为02或03时入账时间必填
		if (("02".equals(nextEntryMarkStatus) || "03".equals(nextEntryMarkStatus)) && StringUtils.isBlank(taxRecordedTime)) {
			return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString("发票：%1$s，新电子税局平台，税局入账时间不能为空", "RecordedConstant_3", "imc-rim-common", new Object[0]), codeGroup));
		}
		// 入账时间不能小于开票日期
		if (StringUtils.isNotBlank(taxRecordedTime) && (kd.imc.rim.common.utils.StringUtils.isNotBlank(param.getString("invoiceDate")))) {
			Date invoiceDate = DateUtils.stringToDate(param.getString("invoiceDate"), "yyyy-MM-dd HH:mm:ss");
			Date taxRecordedTimeDate = DateUtils.stringToDate(taxRecordedTime, "yyyy-MM-dd");
			if (null != invoiceDate && DateUtils.compare(taxRecordedTimeDate, DateUtils.trunc(invoiceDate)) < 0) {
				return ResultContant.createJSONObject("0202",
						String.format(ResManager.loadKDString("发票：%1$s，发票的入账时间小于开票日期", "RecordedConstant_10", "imc-rim-common", new Object[0]), codeGroup));
			}

			// 入账时间不能大于当前时间
			Date now = new Date();
			if (taxRecordedTimeDate.compareTo(DateUtils.trunc(now)) > 0) {
				return ResultContant.createJSONObject("0202",
						String.format(ResManager.loadKDString("发票：%1$s的税局入账时间大于当前日期", "RecordedConstant_13", "imc-rim-common", new Object[0]), codeGroup));
			}
		}

		// 必传字段的空校验
		if (checkHaveNullRpa(RECORDED_COMMIT_FILEDS, param)) {
			return ResultContant.createJSONObject("0202", String.format(
					ResManager.loadKDString(
							"新电子税务平台，发票%1$s 入账所需字段不完整，请前往“发票归集管理-进项发票关键要素同步”手工下载后重试。", "RecordedConstant_7",
							"imc-rim-common", new Object[0]),
					codeGroup));
		}
		// Update and revoke also need the existing entryMarkStatus, mxuuid and rzuuid that the
		// platform issued for the earlier recording.
		if (("recorded_update".equals(operateType) || "recorded_revoke".equals(operateType))
				&& checkHaveNullRpa(RECORDED_UPDATE_REVOKE_FILEDS, param)) {
			return ResultContant.createJSONObject("0202", String.format(
					ResManager.loadKDString("新电子税务平台，发票%1$s 入账更新或入账撤销所需字段不完整。", "RecordedConstant_8", "imc-rim-common", new Object[0]),
					codeGroup));
		}

		// 发票号码位数校验
		JSONObject checkResult = RecordedConstant.checkEleNo(invoiceNo, etaxInvoiceNo, awsInvoiceType, codeGroup);
		if (checkResult != null) {
			return checkResult;
		}
		return ResultContant.createSuccessJSONObject();
	}

	@Override
	public JSONObject createRecordedInvoiceParam(JSONObject param) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("buyerTaxNo", param.getString("buyerTaxNo"));
		jsonObject.put("salerName", param.getString("salerName"));
		jsonObject.put("salerTaxNo", param.getString("salerTaxNo"));
		jsonObject.put("invoiceType", param.getInteger("invoiceType"));
		jsonObject.put("invoiceCode", param.getString("invoiceCode"));
		jsonObject.put("etaxInvoiceNo", param.getString("etaxInvoiceNo"));
		jsonObject.put("invoiceNo", param.getString("invoiceNo"));
		jsonObject.put("invoiceDate", param.getString("invoiceDate"));
		jsonObject.put("invoiceAmount", param.getString("invoiceAmount"));
		jsonObject.put("totalTaxAmount", param.getString("totalTaxAmount"));
		jsonObject.put("invoiceStatus", param.getInteger("invoiceStatus"));
		jsonObject.put("invoiceRiskLevel", param.getString("invoiceRiskLevel"));
		jsonObject.put("entryMarkDate", param.getString("taxRecordedTime"));
		if (StringUtils.isNotBlank(param.getString("entryMarkStatus"))) {
			jsonObject.put("entryMarkStatus", param.getString("entryMarkStatus"));
		}
		if (StringUtils.isNotBlank(param.getString("mxuuid"))) {
			jsonObject.put("mxuuid", param.getString("mxuuid"));
		}
		if (StringUtils.isNotBlank(param.getString("rzuuid"))) {
			jsonObject.put("rzuuid", param.getString("rzuuid"));
		}
		return jsonObject;
	}

	// 判断不可抵扣原因
	private boolean checkNotDeductReason(String deductibleMode, JSONObject jsonObject, JSONObject jsonInvoiceParam, String invoiceNo) {
		// 这两种勾选模式需要填写不可抵扣原因
		if ("4".equals(deductibleMode) || "-4".equals(deductibleMode)) {
			// Only modes "4" and "-4" need a reason: notDeductibleType must be one of "1".."5".
			// Type "5" also gets notDeductibleText, or "其他" when blank, and the type is written as
			// an integer. A false return makes the caller skip the invoice, and every other mode
			// returns true without adding anything.
			String notDeductibleType = jsonObject.getString("notDeductibleType");
			if (StringUtils.isBlank(notDeductibleType)) {
				return false;
			}
			if (!NOT_DEDUCTIBLE_TYPE.contains(notDeductibleType)) {
				return false;
			}
			if ("5".equals(notDeductibleType)) {
				if (StringUtils.isBlank(jsonObject.getString("notDeductibleText"))) {
					jsonInvoiceParam.put("notDeductibleText", "其他");
				} else {
					jsonInvoiceParam.put("notDeductibleText", jsonObject.getString("notDeductibleText"));
				}
			}
			jsonInvoiceParam.put("notDeductibleType", Integer.valueOf(notDeductibleType));
		}
		return true;
	}
	
	/**
	 * Returns true at the first field that is missing, null, or a String that is blank. Non-String
	 * values count as present, so {"invoiceAmount": 0} passes while {"invoiceDate": "  "} fails.
	 */
	private static boolean checkHaveNullRpa(Set<String> fields, JSONObject data) {
		for (String field : fields) {
			Object value = data.get(field);
			if (Objects.isNull(value)) {
				return true;
			} else if (value instanceof String && org.apache.commons.lang.StringUtils.isBlank((String) value)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public JSONObject applyDownAgricInvoice(JSONObject paramJson) {
		String taxNo = paramJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		Map<String, Object> params = new HashMap<>(8);
		params.put("taxNo", taxNo);
		params.put("reqid", UUID.getReqid());

		AwsFpyService service = AwsFpyService.newInstance();
		
		String allEaccount = service.getAllEaccount(taxNo);
		if(StringUtils.isEmpty(allEaccount)){
			return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
					String.format(
							ResManager.loadKDString("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置",
									"NewEtaxDeductService_0", "imc-rim-common",
									new Object[0]),taxNo));
		}
		paramJson.put("account",allEaccount);
		JSONObject resultJson = service.postAppJsonByTenant("msg_new_agric_invoice_down_apply", orgId, paramJson, params, taxNo, true);
		if (resultJson == null) {
			resultJson = ResultContant.createJSONObject("2002", ResManager.loadKDString("农产品发票申请下载请求失败，请稍后再试", "NewEtaxDeductService_28", "imc-rim-common", new Object[0]));
		}
		resultJson.put("account",allEaccount);
		LOGGER.info("申请待处理农产品发票返回结果:{},{}", taxNo, resultJson);
		checkRepeatApply(resultJson, "2");
		return resultJson;
	}

	@Override
	public JSONObject downAgricInvoice(JSONObject paramJson) {
		String taxNo = paramJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		String batchNo = paramJson.getString("batchNo");
		if (StringUtils.isBlank(batchNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
					ResManager.loadKDString("批次号不能为空", "NewEtaxDeductService_23", "imc-rim-common", new Object[0]));
		}
		Map<String, Object> params = new HashMap<>(8);
		params.put("taxNo", taxNo);
		params.put("reqid", UUID.getReqid());

		AwsFpyService service = AwsFpyService.newInstance();
		JSONObject resultJson = service.postAppJsonByTenant("msg_new_agric_invoice_down_query", orgId, paramJson, params, taxNo, true);
		if (resultJson == null) {
			resultJson = ResultContant.createJSONObject(ErrorType.ETAX_HANDLING_1.getCode(), ResManager.loadKDString("农产品发票查询请求失败，请稍后再试", "NewEtaxDeductService_29", "imc-rim-common", new Object[0]));
		}
		LOGGER.info("下载待处理农产品发票返回结果:{},{}", taxNo, resultJson);
		return resultJson;
	}

	@Override
	public JSONObject getDownInvoiceHeadResult(JSONObject paramJson) {
		LOGGER.info("提取rpa-表头异步下载结果，初始入参, {}", paramJson);
		if (StringUtils.isBlank(paramJson)) {
			return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
		}
		// 校验
		String batchNo = paramJson.getString("batchNo");
		if (StringUtils.isBlank(batchNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
					ResManager.loadKDString("批次号不能为空", "NewEtaxDeductService_23", "imc-rim-common", new Object[0]));
		}
		String taxNo = paramJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		JSONObject searchOpt = paramJson.getJSONObject("searchOpt");
		if (searchOpt == null) {
			return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
		}
		DeductionConstant.setUnittestFlag(paramJson);

		JSONObject body = new JSONObject();
		String msgType = "msg_new_header_down_unconfirmed_query";
		String billType = paramJson.getString("billType");
		String deductFlag = searchOpt.getString("deductFlag");
		if ("0".equals(billType)) {
			if ("2".equals(deductFlag)) {
				msgType = "msg_new_header_down_confirmed_query";
			}
		} else if ("1".equals(billType)) {
			msgType = "msg_new_customs_header_down_unconfirmed_query";
			if ("2".equals(deductFlag)) {
				msgType = "msg_new_customs_header_down_confirmed_query";
			}
		} else if ("2".equals(billType)) {
			msgType = "msg_new_withholding_header_unconfirmed_query";
			if ("2".equals(deductFlag)) {
				msgType = "msg_new_withholding_header_confirmed_query";
			}
		} else {
			return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
		}
		Map<String, Object> params = new HashMap<>(8);
		params.put("reqid", UUID.getReqid());
		params.put("taxNo", taxNo);
		body.put("batchNo", batchNo);
		body.put("pageSize", paramJson.getInteger("pageSize"));
		body.put("currentPage", paramJson.getInteger("currentPage"));
		LOGGER.info("提取rpa-表头异步下载结果，组装后body入参, {}", body);
		AwsFpyService service = AwsFpyService.newInstance();
		String msgTypeFinal = msgType;
		int retryTime = InvoiceDownloadConstant.getPageSizeFromConfig(3, "all_e_retry_times");
		int sleepTime = InvoiceDownloadConstant.getPageSizeFromConfig(3000, "all_e_sleep_times");//重试间隔默认休眠3s
		JSONObject resultJson = RimRetryPostUtil.retryPost(() -> service.postAppJsonByTenant(msgTypeFinal, orgId, body, params, taxNo, true),
				COLLECT_ERRCODE,retryTime, sleepTime);

		if (null == resultJson) {

			resultJson = ResultContant.createJSONObject(ErrorType.ETAX_HANDLING_1.getCode(), ResManager.loadKDString("获取发票失败", "NewEtaxDeductService_9", "imc-rim-common", new Object[0]));
		}
		// A null reply was replaced above with an error JSON that has no data, so size is 0 there
		// and the row loop is skipped.
		int size = StringUtils.isNotBlank(resultJson.getJSONArray("data")) ? resultJson.getJSONArray("data").size() : 0;
		if(size > 0) {
			JSONArray invoiceArray = resultJson.getJSONArray("data");
			if (StringUtils.isNotBlank(invoiceArray)) {
				for(int i= 0; i < invoiceArray.size(); i++){
					JSONObject invoice = invoiceArray.getJSONObject(i);
					if(invoice != null){
						// 代扣代缴，代扣代缴没有发票类型和 销售方名称。需先处理
						if ("2".equals(billType)) {
							if (StringUtils.isBlank(invoice.getString("invoiceType"))) {
								invoice.put("invoiceType", InputInvoiceTypeEnum.WITHHOLDING.getAwsType());
							}
							if (StringUtils.isNotBlank(invoice.getString("voucherNo"))) {
								invoice.put("invoiceNo", invoice.getString("voucherNo"));
							}
							if (StringUtils.isNotBlank(invoice.getString("withholdingAgentName"))) {
								invoice.put("salerName",invoice.getString("withholdingAgentName"));
							}
							if (StringUtils.isNotBlank(invoice.getString("withholdingAgentIDNum"))) {
								invoice.put("salerTaxNo", invoice.getString("withholdingAgentIDNum"));
								invoice.put("invoiceCode", invoice.getString("withholdingAgentIDNum"));
							}
						}
						// 特殊票种处理
						if (StringUtils.isNotBlank(invoice.getString("businessType") )) {
							invoice.put("specialTypeMark",RpaConvertUtil.convertSpecialTypeMark(invoice.getString("businessType")));
							invoice.remove("businessType");
						}
					}
				}
			}
		}
		LOGGER.info("提取rpa-表头异步下载结果,下载发票返回结果:{}-{}", taxNo, resultJson);
		LOGGER.info("提取rpa-表头异步下载结果,下载发票返回结果:[{}]{},下载数量:{}", resultJson.get("errcode"), resultJson.get("description"), size);
		return resultJson;
	}
	
	@Override
	public JSONObject downInvoiceHeadApply(JSONObject paramJson) {
		paramJson.put("rpadownAsyn", "1");
		LOGGER.info("rpa-表头异步下载申请，初始入参, {}", paramJson);
		if (StringUtils.isBlank(paramJson)) {
			return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
		}
		// 校验
		String taxNo = paramJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		JSONObject searchOpt = paramJson.getJSONObject("searchOpt");
		if (searchOpt == null) {
			return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
		}
		AwsFpyService service = AwsFpyService.newInstance();
		
		String allEaccount = service.getAllEaccount(taxNo);
		if(StringUtils.isEmpty(allEaccount)){
			return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
					String.format(
							ResManager.loadKDString("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置",
									"NewEtaxDeductService_0", "imc-rim-common",
									new Object[0]),taxNo));
		}
		Map<String, Object> params = new HashMap<>(8);
		params.put("reqid", UUID.getReqid());
		params.put("taxNo", taxNo);
		JSONObject body = new JSONObject();
		// searchOpt处理
		String invoiceStatus = searchOpt.getString("invoiceStatus");
		if (StringUtils.isBlank(invoiceStatus)) {
			// A blank invoice status is sent as -1, and the same "-1" default is used below for a
			// blank deductionPurpose and, when billType is "0", a blank invoiceType.
			invoiceStatus = "-1";
		}
		String invoiceType = searchOpt.getString("invoiceType");
		String deductFlag = searchOpt.getString("deductFlag");
		String deductionPurpose = searchOpt.getString("deductionPurpose");
		String taxPeriod = searchOpt.getString("taxPeriod");
		String startTime = searchOpt.getString("startTime");
		String endTime = searchOpt.getString("endTime");
		Set<String> invoiceTypeSet = new HashSet<>(1);
		Set<String> deductionPurposeSet = new HashSet<>(1);
		deductionPurposeSet.add(StringUtils.isNotBlank(deductionPurpose) ? deductionPurpose : "-1");
		String msgType = "msg_new_header_down_unconfirmed";
		String billType = paramJson.getString("billType");
		if ("0".equals(billType)) {
			invoiceTypeSet.add(StringUtils.isNotBlank(invoiceType) ? invoiceType : "-1");
			// For example, a blank invoiceType is sent as [-1] and "1" as [1]. The value must be
			// numeric text.
			body.put("invoiceTypes", invoiceTypeSet.stream().map(t-> Integer.valueOf(t)).collect(Collectors.toSet()));
			if ("2".equals(deductFlag)) {
				msgType = "msg_new_header_down_confirmed";
				body.put("taxPeriod", taxPeriod);
				body.put("deductionPurpose", deductionPurposeSet);
			} else {
				body.put("checkStatus", Integer.valueOf(deductFlag));
				// deductFlag "0" sends a startDate/endDate range, and for billType "0" also
				// invoiceStatus and multInvoiceStatus. Flag "1" sends the deductionPurpose set,
				// and other values send checkStatus alone.
				if ("0".equals(deductFlag)) {
					body.put("startDate", startTime);
					body.put("endDate", endTime);
					body.put("invoiceStatus", Integer.valueOf(invoiceStatus));
					body.put("multInvoiceStatus", searchOpt.getString("multInvoiceStatus"));
				} else if ("1".equals(deductFlag)) {
					body.put("deductionPurpose", deductionPurposeSet);
				}
			}
		} else if ("1".equals(billType)) {
			msgType = "msg_new_customs_header_down_unconfirmed";
			if ("2".equals(deductFlag)) {
				msgType = "msg_new_customs_header_down_confirmed";
				body.put("taxPeriod", taxPeriod);
				body.put("deductionPurpose", deductionPurposeSet);
			} else {
				body.put("checkStatus", Integer.valueOf(deductFlag));
				if ("0".equals(deductFlag)) {
					body.put("startDate", startTime);
					body.put("endDate", endTime);
				} else if ("1".equals(deductFlag)) {
					body.put("deductionPurpose", deductionPurposeSet);
				}
			}
		} else if ("2".equals(billType)) {
			msgType = "msg_new_withholding_header_unconfirmed";
			if ("2".equals(deductFlag)) {
				msgType = "msg_new_withholding_header_confirmed";
				body.put("taxPeriod", taxPeriod);
				body.put("deductionPurpose", deductionPurposeSet);
				// The body is already filled when this check runs. Any purpose other than "-1" or
				// "1" returns 0201 without posting.
				if (!(deductionPurposeSet.contains("-1") || deductionPurposeSet.contains("1"))) {
					//提示不支持
					return ResultContant.createJSONObject("0201", ResManager.loadKDString("新电子税局的代扣代缴完税凭证已抵扣下载，暂时只支持下载抵扣用途为抵扣的数据", "NewEtaxDeductService_54", "imc-rim-common", new Object[0]));
				}
			} else {
				body.put("checkStatus", Integer.valueOf(deductFlag));
				if ("0".equals(deductFlag)) {
					body.put("startDate", startTime);
					body.put("endDate", endTime);
				} else if ("1".equals(deductFlag)) {
					body.put("deductionPurpose", deductionPurposeSet);
				}
			}
		} else {
			return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
		}
		body.put("account",allEaccount);
		LOGGER.info("rpa-表头异步下载申请，组装后body入参, {}", body);
		JSONObject resultJson = service.postAppJsonByTenant(msgType, orgId, body, params, taxNo, true);
		if (null == resultJson) {
			return ResultContant.createJSONObject("0202", ResManager.loadKDString("rpa-表头异步下载提交，请求失败", "NewEtaxDeductService_43", "imc-rim-common", new Object[0]));
		}
		resultJson.put("account",allEaccount);
		LOGGER.info("rpa-表头异步下载申请，返回结果:{}-{}", taxNo, resultJson);
		// Uses downType "2", so the batchNo is checked against rim_down_log.
		checkRepeatApply(resultJson, "2");
		return resultJson;
	}

	@Override
	public JSONObject discardTasks(JSONObject bodyJson) {
		String taxNo = bodyJson.getString("taxNo");
		List<String> batchNos = (List<String>) bodyJson.get("batchNos");
		if (null == bodyJson) {
			return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
		}
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		if (CollectionUtils.isEmpty(batchNos)) {
			return ResultContant.createJSONObject("0201", ResManager.loadKDString("作废操作，批次号不能为空", "NewEtaxDeductService_55", "imc-rim-common", new Object[0]));
		}
		Set<String> newBatchNoSet = batchNos.stream().collect(Collectors.toSet());
		LOGGER.info("作废任务请求参数:{}", bodyJson);
		Map<String, Object> params = new HashMap<>(8);
		params.put("reqid", UUID.getReqid());
		params.put("taxNo", taxNo);
		JSONObject body = new JSONObject();
		body.put("batchNos", newBatchNoSet);
		AwsFpyService service = AwsFpyService.newInstance();
		String msgType = "new_etax_discard_tasks";
		JSONObject resultJson = service.postAppJsonByTenant(msgType, orgId, body, params, taxNo, true);
		if (null == resultJson) {
			return ResultContant.createJSONObject("0202", ResManager.loadKDString("rpa废弃任务，请求失败", "NewEtaxDeductService_44", "imc-rim-common", new Object[0]));
		}
		LOGGER.info("作废任务，返回结果:{}-{}", taxNo, resultJson);
		return resultJson;
	}

	/**
	 * 上传农产品
	 *
	 * @param param
	 * @return
	 */
	@Override
	public JSONObject agricInvoiceHandle(JSONObject param) {
		// Uploads agricultural invoices for processing. Each caller invoice is changed in place:
		// processingStatus comes from agricHandleStatus (default "0"), processType from the mapped
		// deductibleMode, and the risk level is converted. Mode "15" also copies
		// agricPartialAmount into farmProductAmount. farmProductType is "2" for modes "16" and
		// "17" and "1" otherwise.
		String taxNo = param.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		JSONArray invoices = param.getJSONArray("invoices");
		if (CollectionUtils.isEmpty(invoices)) {
			return ResultContant.createJSONObject("0202", ResManager.loadKDString("参数错误", "LqDeductService_27", "imc-rim-common", new Object[0]));
		}
		AwsFpyService service = AwsFpyService.newInstance();
		JSONObject newParam = new JSONObject();
		String allEaccount = service.getAllEaccount(taxNo);
		if(StringUtils.isEmpty(allEaccount)){
			return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
					String.format(
							ResManager.loadKDString("税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置",
									"NewEtaxDeductService_0", "imc-rim-common",
									new Object[0]),taxNo));
		}
		newParam.put("taxNo", taxNo);
		newParam.put("account", allEaccount);
		String deductibleMode = param.getString("deductibleMode");
		String processType = DeductionUtils.convertAgricPrehandleType(deductibleMode);
		String farmProductType = "1";
		if ("16".equals(deductibleMode) || "17".equals(deductibleMode)) {
			farmProductType = "2";
		}
		newParam.put("farmProductType", farmProductType);
		JSONArray newInvoices = new JSONArray();
		for (int i = 0; i < invoices.size(); i++) {
			JSONObject invoice = invoices.getJSONObject(i);
			String processingStatus = invoice.getString("agricHandleStatus");
			if (StringUtils.isEmpty(processingStatus)) {
				processingStatus = "0";
			}
			invoice.put("processingStatus", processingStatus);
			invoice.put("processType", processType);
			invoice.put("invoiceRiskLevel", DeductionUtils.convertInvoiceRiskLevelToAws(invoice.getString("invoiceRiskLevel")));
			if ("15".equals(deductibleMode)) {
				invoice.put("farmProductAmount", invoice.get("agricPartialAmount"));// 农产品部分
			}
		}
		// The caller's own invoices array is placed in the request, so it keeps the fields added
		// above.
		newParam.put("invoices", invoices);

		Map<String, Object> params = new HashMap<>(8);
		params.put("taxNo", taxNo);
		params.put("reqid", UUID.getReqid());
		JSONObject result = service.postAppJsonByTenant("msg_new_agric_invoice_handle_apply", orgId, newParam, params, taxNo, true);
		LOGGER.info("RPA-批量上传农产品处理返回结果：{}-{}", taxNo, result);
		if (result == null) {
			result = ResultContant.createJSONObject(ErrorType.FAIL);
		}
		// Uses downType "1", so the batchNo is checked against rim_select_log. A null reply has
		// already become a FAIL JSON.
		checkRepeatApply(result, "1");
		return result;
	}

	@Override
	public JSONObject agricInvoiceHandleQuery(JSONObject paramJson) {
		String taxNo = paramJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		String batchNo = paramJson.getString("batchNo");
		if (StringUtils.isBlank(batchNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
					ResManager.loadKDString("批次号不能为空", "NewEtaxDeductService_23", "imc-rim-common", new Object[0]));
		}
		Map<String, Object> params = new HashMap<>(8);
		params.put("taxNo", taxNo);
		params.put("reqid", UUID.getReqid());

		AwsFpyService service = AwsFpyService.newInstance();
		JSONObject resultJson = service.postAppJsonByTenant("msg_new_agric_invoice_handle_query", orgId, paramJson, params, taxNo, true);
		if (resultJson == null) {
			resultJson = ResultContant.createJSONObject(ErrorType.ETAX_HANDLING_1.getCode(), ResManager.loadKDString("农产品发票查询请求失败，请稍后再试", "NewEtaxDeductService_29", "imc-rim-common", new Object[0]));
		}
		LOGGER.info("处理农产品发票返回结果:{},{}", taxNo, resultJson);
		return resultJson;
	}
	
	
	/**
	 * Every synchronous request_path call in this class goes through here. The retry count
	 * (default 3) and sleep (default 3000 ms) are read from config on each call and passed, with
	 * COLLECT_ERRCODE, to RimRetryPostUtil.retryPost.
	 */
	public JSONObject allEPostAppJson(AwsFpyService service, Long orgId, String taxNo, JSONObject bodyJson) {
		int retryTime = InvoiceDownloadConstant.getPageSizeFromConfig(3, "all_e_retry_times");
		int sleepTime = InvoiceDownloadConstant.getPageSizeFromConfig(3000, "all_e_sleep_times");//重试间隔默认休眠3s
		return RimRetryPostUtil.retryPost(() -> service.allEPostAppJson(orgId, taxNo, bodyJson), COLLECT_ERRCODE, retryTime, sleepTime);
	}

	/**
	 * downType "2" looks the reply's batchNo up as "taskno" in rim_down_log, and "1" looks it up
	 * as "batch_no" in rim_select_log. A match removes "data" and rewrites errcode and description
	 * to DUPLICATE_TASK. Any other downType, or a reply without a batchNo, is left unchanged.
	 */
	public void checkRepeatApply(JSONObject result, String downType) {
		if (result == null || StringUtils.isBlank(downType)) {
			return;
		}
		JSONObject data = result.getJSONObject("data");
		if (data == null) {
			return;
		}
		String batchNo = data.getString("batchNo");
		if (StringUtils.isBlank(batchNo)) {
			return;
		}
		boolean exists = false;
		if (StringUtils.equals("2", downType)) {
			QFilter batchNoFilterLog = new QFilter("taskno", "=", batchNo);
			exists = QueryServiceHelper.exists("rim_down_log", new QFilter[] { batchNoFilterLog });
		}
		if (StringUtils.equals("1", downType)) {
			QFilter batchNoFilterLog = new QFilter("batch_no", "=", batchNo);
			exists = QueryServiceHelper.exists("rim_select_log", new QFilter[] { batchNoFilterLog });
		}
		if (exists) {
			result.remove("data");
			result.put("errcode", ErrorType.DUPLICATE_TASK.getCode());
			String msg = String.format(ResManager.loadKDString("任务号：%1$s,相同的任务重复请求过于频繁，请3分钟后再重试",
					"NewEtaxDeductService_56", "imc-rim-common", new Object[0]), batchNo);
			result.put("description", msg);
		}

	}

	@Override
	public JSONObject batchTaskHandleQuery(JSONObject paramJson) {
		String taxNo = paramJson.getString("taxNo");
		if (StringUtils.isBlank(taxNo)) {
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
		}
		List<String> batchNos= (List<String>)paramJson.get("batchNos");
		if(org.apache.commons.collections.CollectionUtils.isEmpty(batchNos)){
			return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
					ResManager.loadKDString("批次号不能为空", "NewEtaxDeductService_23", "imc-rim-common", new Object[0]));
		}
		JSONObject body = new JSONObject();
		Set<String> newBatchNoSet = batchNos.stream().collect(Collectors.toSet());
		Map<String, Object> params = new HashMap<>(8);
		params.put("taxNo", taxNo);
		params.put("reqid", UUID.getReqid());
		body.put("batchNos",newBatchNoSet);
		LOGGER.info("批量查询进项异步任务状态任务请求参数:{}", paramJson);
		AwsFpyService service = AwsFpyService.newInstance();
		JSONObject resultJson = service.postAppJsonByTenant("batch_query_input_async_task", orgId, body, params, taxNo, true);
		if (resultJson == null) {
			resultJson = ResultContant.createJSONObject("2002", ResManager.loadKDString("批量查询进项异步任务状态请求失败，请稍后再试", "NewEtaxDeductService_30", "imc-rim-common", new Object[0]));
		}
		LOGGER.info("批量查询进项异步任务返回结果:{},{}", taxNo, resultJson);
		return resultJson;
	}
}
