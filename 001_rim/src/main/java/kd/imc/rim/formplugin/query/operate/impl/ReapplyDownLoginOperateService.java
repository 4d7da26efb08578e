/*
 * Retries failed invoice download-log entries, grouped by tax number, from a form page. operate
 * reads a JSON map from the page cache: each tax-number key holds a "data" array of log rows.
 * Channel "4" entries log in through NewEtaxDeductService first, unless configuration skips login.
 * Channel "5" entries under the select_reapply_login type go straight to reapply. reapply locks
 * each log row by batch number and dispatches on its inout value to a full, header, file or
 * agricultural retry, and every outcome is written through setCacheTip to
 * setOperationResult2Cache. Handled tax numbers leave the cache, and showResult runs with the
 * title once the cache is empty.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceHeaderDownService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.invoice.download.RpaFileDownApplyService;
import kd.imc.rim.common.invoice.download.impl.NewEtaxInputOutInvoiceApplyServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxTaxperiodInvoiceDownServiceImpl;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * 同步日志重新申请下载的登录操作
 */
public class ReapplyDownLoginOperateService extends DeductionLoginOperateService {

	private static Log LOGGER = LogFactory.getLog(ReapplyDownLoginOperateService.class);

	/**
	 * The type passed to the base class decides later whether channel "5" entries are retried
	 * directly (only for select_reapply_login) and is handed on to the login page.
	 */
	public ReapplyDownLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
		super(type, currentOrgId, plugin);
	}

	public ReapplyDownLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin,
			Consumer<String> consumer) {
		super(type, currentOrgId, plugin, consumer);
	}

	/**
	 * Goes through the cached tax numbers in one pass and sorts each into a reject, an immediate
	 * retry, a login-then-retry or a stop to open a login page.
	 */
	@Override
	public void operate() {
		// deduct_tax_no holds a JSON object keyed by tax number whose values carry a "data" array
		// of download-log rows; deduct_title is only passed to showResult at the end.
		String cache = plugin.getPageCache().get("deduct_tax_no");
		String title = plugin.getPageCache().get("deduct_title");
		if (StringUtils.isEmpty(cache)) {
			plugin.getView().showTipNotification(ResManager.loadKDString("数据错误,缓存为空", "DeductionLoginOperateService_0",
					"imc-rim-formplugin"));
			return;
		}
		JSONObject cacheJson = JSONObject.parseObject(cache);
		// A cache that parses to an empty object gets the same tip as a missing one, since there
		// is nothing to retry.
		if (ObjectUtils.isEmpty(cacheJson)) {
			plugin.getView().showTipNotification(ResManager.loadKDString("数据错误,缓存为空", "DeductionLoginOperateService_0",
					"imc-rim-formplugin"));
			return;
		}
		// When rim_download/not_login_reapply is "1", channel "4" entries skip the login check and
		// are retried directly.
		String notLoginReapply = ImcConfigUtil.getValue("rim_download", "not_login_reapply");
		// Collects every tax number settled in this pass. They are removed only after the loop, so
		// the map is never changed while its entrySet is being iterated.
		List<String> list = new ArrayList<>(cacheJson.size());
		LOGGER.info("登录检测税号:{}", cacheJson.keySet());
		for (Map.Entry<String, Object> entry : cacheJson.entrySet()) {
			String taxNo = entry.getKey();
			JSONObject configObj = cacheJson.getJSONObject(taxNo);
			// configObj is read before the blank check, so a blank key still reports its rows:
			// each row in "data" is counted as a failure with zero successes.
			if (StringUtils.isBlank(taxNo)) {
				list.add(taxNo);
				JSONArray jsonArray = configObj.getJSONArray("data");
				setCacheTip(taxNo,
						ResManager.loadKDString("税号为空", "DownLogListPlugin_14", "imc-rim-formplugin"),
						jsonArray, 0);
				continue;
			}
			// The channel type picks the path: "4" logs in, "5" retries only for
			// select_reapply_login, and every other non-blank value falls through to the
			// unsupported tip below.
			String dkType = DeductionConstant.getDkType(taxNo);
			LOGGER.info("{}收票通道:{}", taxNo, dkType);
			if (StringUtils.isBlank(dkType)) {
				list.add(taxNo);
				JSONArray jsonArray = configObj.getJSONArray("data");
				setCacheTip(taxNo,
						ResManager.loadKDString("收票通道为空", "DownLogListPlugin_17", "imc-rim-formplugin"),
						jsonArray, 0);
				continue;
			}
			if ("4".equals(dkType)) {
				if (StringUtils.equals("1", notLoginReapply)) {
					afterLoginDoOperation(dkType, taxNo, configObj, null);
					list.add(taxNo);
					continue;
				}
				// A true result means a login page was opened and the trimmed cache has already
				// been saved, so operate stops here and neither removes entries nor calls
				// showResult.
				boolean isBreak = loginEleClient(cacheJson, list, taxNo, configObj, dkType);
				if (isBreak) {
					return;
				}
				continue;
			}
			if ("select_reapply_login".equals(type)) {
				if ("5".equals(dkType)) {
					afterLoginDoOperation(dkType, taxNo, configObj, null);

					list.add(taxNo);
					continue;
				}
			}
			// Reached by any channel other than "4", and by "5" when the type is not
			// select_reapply_login; every row of the entry is reported as failed.
			list.add(taxNo);
			JSONArray jsonArray = configObj.getJSONArray("data");
			setCacheTip(taxNo,
					ResManager.loadKDString("收票通道非新电子平台，暂不支持重试操作", "DownLogListPlugin_16",
							"imc-rim-formplugin"),
					jsonArray, 0);
		}
		for (String tt : list) {
			cacheJson.remove(tt);
		}
		// showResult fires only when every tax number was settled. For example, two channel "5"
		// entries under select_reapply_login both land in list, both are removed, and the title is
		// shown.
		if (cacheJson.isEmpty()) {
			showResult.accept(title);
		}
	}

	/**
	 * Logs in with an org id of 0 and returns true only when a login page had to be opened. A
	 * login that succeeds without a page retries at once, and a failed login reports every row
	 * with the login description.
	 */
	@Override
	public boolean loginEleClient(JSONObject cacheJson, List<String> list, String taxNo, JSONObject configObj,
			String dkType) {
		NewEtaxDeductService service = new NewEtaxDeductService(0L);
		JSONObject loginResult = service.login(taxNo);
		// data stays null when there is no login result; it is used only on the success path.
		JSONObject data = loginResult == null ? null : loginResult.getJSONObject("data");
		if (ResultContant.isSuccess(loginResult)) {
			if (service.needOpenLoginPage(data)) {
				data.put("taxNo", taxNo);

				service.showLoginPage(data, plugin, type);

				plugin.getPageCache().put("loginTaxNo", taxNo);
				// Dropping the tax numbers already settled before saving leaves the stored cache
				// holding this tax number and those not yet reached, so a later pass resumes from
				// here.
				for (String tt : list) {
					cacheJson.remove(tt);
				}
				plugin.getPageCache().put("deduct_tax_no", cacheJson.toJSONString());
				return true;
			}
			afterLoginDoOperation(dkType, taxNo, configObj, null);

			list.add(taxNo);
		} else {
			// A missing login result is replaced with the generic login-failure code and
			// description, so setCacheTip still gets a message.
			if (loginResult == null) {
				loginResult = new JSONObject();
				loginResult.put("errcode", ErrorType.ALl_E_LOGIN_FAIL.getCode());
				loginResult.put("description", ErrorType.ALl_E_LOGIN_FAIL.getName());
			}
			list.add(taxNo);
			StringBuilder message = new StringBuilder();
			JSONArray donwLogArr = configObj.getJSONArray("data");
			setCacheTip(taxNo, loginResult.getString("description"), donwLogArr, 0);
		}
		return false;
	}

	/**
	 * 登录后的操作
	 */
	@Override
	public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
		JSONArray donwLogArr = configObj.getJSONArray("data");
		String notSelectLoginFail = RimConfigUtils.getConfig("not_reapply_down_fail");
		if (StringUtils.isNotEmpty(failMsg) && "1".equals(notSelectLoginFail)) {
			setCacheTip(taxNo, failMsg, donwLogArr, 0);
			return;
		}
		reapply(taxNo, donwLogArr);
	}

	/**
	 * 将操作结果提示写入缓存
	 */
	public void setCacheTip(String taxNo, String messageParam, JSONArray downLogArr, int successNum) {
		// The result starts from a success template; the real outcome is carried by successNum,
		// failNum and the optional message.
		JSONObject resultParam = ResultContant.createSuccessJSONObject();
		StringBuilder message = new StringBuilder();
		// A blank message adds no "message" key at all. This is the case for dealData's success
		// call, which passes "" and no rows.
		if (StringUtils.isNotBlank(messageParam)) {
			if (CollectionUtils.isNotEmpty(downLogArr)) {
				// Writes one line per row. Two rows with batch numbers A and B give two lines,
				// each naming its batch, the tax number and the same message.
				for (int i = 0; i < downLogArr.size(); i++) {
					JSONObject downLog = downLogArr.getJSONObject(i);
					String batchNo = downLog.getString("batch_no");
					message.append(String.format(
							ResManager.loadKDString("批次号：%1$s，税号：%2$s，%3$s",
									"ReapplyDownLoginOperateService_0", "imc-rim-formplugin"),
							batchNo, taxNo, messageParam)).append(ViewUtil.LINE_SEPARATOR);
				}
			} else {
				message.append(messageParam);
				message.append(ViewUtil.LINE_SEPARATOR);
			}
			resultParam.put("message", message.toString());
		}
		resultParam.put("successNum", successNum);
		// failNum is the number of rows passed in, or 0 for a null or empty array. A success call
		// with null rows therefore gives successNum 1 and failNum 0.
		resultParam.put("failNum", CollectionUtils.isNotEmpty(downLogArr) ? downLogArr.size() : 0);
		this.setOperationResult2Cache(resultParam);
	}

	public void reapply(String taxNo, JSONArray donwLogArr) {
		// An empty row array returns without writing any result, so such a tax number adds neither
		// a success nor a failure.
		if (CollectionUtils.isEmpty(donwLogArr)) {
			LOGGER.info("同步日志信息为空");
			return;
		}
		// The ids are collected into a set, so duplicate rows in the cache are queried and retried
		// only once.
		Set<Object> idSet = donwLogArr.toJavaList(JSONObject.class).stream().map(t -> t.get("id")).collect(Collectors.toSet());
		QFilter filter = new QFilter("id", "in", idSet);
		// The selected columns are the fields the retry paths read; org.id is aliased to org for
		// the DynamicObjectUtil lookups.
		DynamicObjectCollection logList = QueryServiceHelper.query("rim_down_log",
				"id,gov_status,tax_no,inout,taskno,batch_no,invoice_type,sync_type,org.id as org,requestid,invoice_startdate,invoice_enddate,aws_invoice_type,json_tag",
				new QFilter[] { filter });
		JSONObject result;
		for (DynamicObject dynamicObject : logList) {
			String status = dynamicObject.getString("gov_status");
			String batchNo = dynamicObject.getString("batch_no");
			String inout = dynamicObject.getString("inout");
			String dkType = DeductionConstant.getDkType(taxNo);
			long id = dynamicObject.getLong("id");
			String key = "rim.ReapplyDownLoginOperateService-" + batchNo;
			// The lock is keyed by batch number and uses tryLock, which does not wait. A row whose
			// batch is locked elsewhere is skipped and writes no result.
			try(DLock lock = DLock.create(key, "ReapplyDownLoginOperateService.lock")){
				if (lock.tryLock()) {
					try {
						// inout "1" and "2" go to the full input/output reapply by log id, "3" to
						// the header retry, "7" to the file retry and "9" to the agricultural
						// retry. Any other value gets a 0201 result naming the supported kinds.
						if ("1".equals(inout) || "2".equals(inout)) {
							InputOutInvoiceApplyService applyService = new NewEtaxInputOutInvoiceApplyServiceImpl();
							result = applyService.reapply(id);
							dealData(dynamicObject, taxNo, result);
						} else if ("3".equals(inout)) { // 进已抵扣异步重试
							result = reapplyHeadDown(dynamicObject);
							dealData(dynamicObject, taxNo, result);
						} else if ("7".equals(inout)) {// 下载文件重试
							result = reapplyEleFile(dynamicObject);
							dealData(dynamicObject, taxNo, result);
						} else if ("9".equals(inout)) {// 农产品重试
							result = reapplyAgricInvoice(dynamicObject);
							dealData(dynamicObject, taxNo, result);
						} else {
							LOGGER.info("税号：{}，id: {}, 下载类型不支持: {}", taxNo, id, inout);
							result = ResultContant.createJSONObject("0201",
									ResManager.loadKDString("当前只支持进、销项全量；进项要素、数电文件和农产品下载",
											"DownLogListPlugin_18", "imc-rim-formplugin"));
							dealData(dynamicObject, taxNo, result);
						}
					} catch (Exception e1) {
						LOGGER.error("同步日志重试失败:" + batchNo, e1);
						JSONArray jsonArray = new JSONArray(1);
						jsonArray.add(DynamicObjectUtil.dynamicObject2Map(dynamicObject));
						setCacheTip(taxNo, e1.getMessage(), jsonArray, 0);
					} finally {
						// Unlocking in finally releases the batch lock even when the retry throws.
						lock.unlock();
					}
				}
			}
		}
	}

	/**
	 * Turns a retry result into a cache entry: success counts one with no rows, and failure counts
	 * this one row. A null result fails with an empty description, so no message is written.
	 */
	private void dealData(DynamicObject dynamicObject, String taxNo, JSONObject result) {
		if (ResultContant.isSuccess(result)) {
			setCacheTip(taxNo, "", null, 1);
		} else {
			JSONArray jsonArray = new JSONArray(1);
			jsonArray.add(DynamicObjectUtil.dynamicObject2Map(dynamicObject));
			String description = "";
			if (result != null) {
				description = result.getString("description");
			}
			setCacheTip(taxNo, description, jsonArray, 0);
		}
	}

	/**
	 * Chooses between a synchronous and an asynchronous header retry from the rpadownAsyn flag
	 * stored in json_tag.
	 */
	private JSONObject reapplyHeadDown(DynamicObject dynamicObject) {
		JSONObject success = ResultContant.createSuccessJSONObject();
		String taxNo = dynamicObject.getString("tax_no");
		Date invoiceStartdate = dynamicObject.getDate("invoice_startdate");
		Date invoiceEnddate = dynamicObject.getDate("invoice_enddate");
		Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type"));
		Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
		String jsonTag = dynamicObject.getString("json_tag");
		String syncType = dynamicObject.getString("sync_type");
		String dkType = DeductionConstant.getDkType(taxNo);
		long id = dynamicObject.getLong("id");

		JSONObject jsonParam = null;
		boolean synFlg = true;
		try {
			// An unparsable json_tag returns 0201 at once. A json_tag that yields null leaves
			// synFlg true, so it takes the synchronous branch.
			jsonParam = JSON.parseObject(jsonTag);

			if (jsonParam != null) {
				synFlg = !StringUtils.equals("1", jsonParam.getString("rpadownAsyn"));
			}
		} catch (Exception e) {
			LOGGER.info("税号：{}，id: {},表头下载，json解析失败, {}", taxNo, id, jsonTag);
			return ResultContant.createJSONObject("0201",
					ResManager.loadKDString("进项要素重试，解析数据异常", "ReapplyDownLoginOperateService_1", "imc-rim-formplugin"));
		}

		// Synchronous retry writes no new request: the stored log is reloaded by id, its
		// gov_status is set to "6" and saved, and success is returned.
		if (synFlg) {
			DynamicObject dynamicObjectDB = BusinessDataServiceHelper.loadSingle(id, "rim_down_log");
			if (dynamicObjectDB != null) {
				dynamicObjectDB.set("gov_status", "6");
				SaveServiceHelper.save(new DynamicObject[]{dynamicObjectDB});
			}
			return success;
		}

		if (jsonParam == null) {
			LOGGER.info("税号：{}，id: {},表头下载，json解析失败, {}", taxNo, id, jsonTag);
			return ResultContant.createJSONObject("0201",
					ResManager.loadKDString("进项要素重试，解析数据异常", "ReapplyDownLoginOperateService_1", "imc-rim-formplugin"));
		}

		NewEtaxTaxperiodInvoiceDownServiceImpl downServiceImpl = new NewEtaxTaxperiodInvoiceDownServiceImpl();
		NewEtaxDeductService newEtaxDeductService = new NewEtaxDeductService(orgId);
		// The apply request is built entirely from the stored json_tag parameters, for the log's
		// own org.
		JSONObject resultObject = newEtaxDeductService.downInvoiceHeadApply(jsonParam);
		// 申请成功后用新的任务号写入一条下载日志
		if (resultObject == null || !ResultContant.isSuccess(resultObject)) {
			LOGGER.info("rpa重新申请-已勾选或已抵扣异步表头下载申请失败, 税号-{}, id-{}, 返回值-{}", taxNo, id, resultObject);
			return resultObject;
		}

		// After a successful apply, a new download log is inserted under a fresh "DOWN" task
		// number. It copies searchOpt, rpadownAsyn and billType from json_tag along with the tax
		// number and sync type, and uses the apply result.
		InvoiceHeaderDownService invoiceHeaderDownService = new InvoiceHeaderDownService(orgId);
		JSONObject logParam = new JSONObject();
		logParam.put("searchOpt", jsonParam.getJSONObject("searchOpt"));
		logParam.put("rpadownAsyn", jsonParam.getString("rpadownAsyn"));
		logParam.put("billType", jsonParam.getString("billType"));
		logParam.put("taxNo", taxNo);
		logParam.put("taskNo", UUID.getBatchNo("DOWN"));
		logParam.put("syncType", syncType);
		invoiceHeaderDownService.insertDownLog(logParam, resultObject);

		return resultObject;
	}

	//重试农产品发票下载
	private JSONObject reapplyAgricInvoice(DynamicObject dynamicObject) {
		String batchNo = dynamicObject.getString("batch_no");
		String taxNo = dynamicObject.getString("tax_no");
		Date invoiceStartdate = dynamicObject.getDate("invoice_startdate");
		Date invoiceEnddate = dynamicObject.getDate("invoice_enddate");
		Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type"));
		Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
		String jsonTag = dynamicObject.getString("json_tag");
		String dkType = DeductionConstant.getDkType(taxNo);
		long id = dynamicObject.getLong("id");

		// Only channel "4" supports agricultural downloads; other channels get 0201 before
		// json_tag is read.
		if (!"4".equals(dkType)) {
			LOGGER.info("税号：{}，id: {},农产品下载只有新电子税务通道支持", taxNo, id);
			return ResultContant.createJSONObject("0201", ResManager.loadKDString("收票通道非新电子平台，暂不支持重试操作", "DownLogListPlugin_16", "imc-rim-formplugin"));
		}

		JSONObject object = null;
		try {
			object = JSON.parseObject(jsonTag);
		} catch (Exception e) {
			LOGGER.info("税号：{}，id: {},农产品下载，json解析失败, {}", taxNo, id, jsonTag);
			return ResultContant.createJSONObject("0201", ResManager.loadKDString("农产品下载重试，解析数据异常", "ReapplyDownLoginOperateService_9", "imc-rim-formplugin"));
		}
		// Both a parse error and a null parse result return the same 0201 message.
		if (object == null) {
			LOGGER.info("税号：{}，id: {},农产品下载，jsonTag数据有误, {}", taxNo, id, jsonTag);
			return ResultContant.createJSONObject("0201", ResManager.loadKDString("农产品下载重试，解析数据异常", "ReapplyDownLoginOperateService_9", "imc-rim-formplugin"));
		}

		String farmProductType = object.getString("farmProductType");
		String invoiceStatus = object.getString("invoiceStatus");
		String processingStatusOld = object.getString("processingStatus");

		// The request reuses the stored product type, invoice status and processing status and
		// sends the log's start and end dates formatted by DateUtils.
		JSONObject param = new JSONObject();
		param.put("taxNo", taxNo);
		param.put("farmProductType", farmProductType);
		param.put("invoiceStatus", invoiceStatus);
		param.put("processingStatus", processingStatusOld);
		param.put("startDate", DateUtils.format(invoiceStartdate));
		param.put("endDate", DateUtils.format(invoiceEnddate));

		InvoiceHeaderDownService invoiceHeaderDownService = new InvoiceHeaderDownService(orgId);
		JSONObject result = invoiceHeaderDownService.downAgricInvoice(taxNo,orgId,param);
		return result;
	}

	//重新申请文件下载
	private JSONObject reapplyEleFile(DynamicObject dynamicObject) {
		String taxNo = dynamicObject.getString("tax_no");
		String batchNo = dynamicObject.getString("batch_no");
		String inout = dynamicObject.getString("inout");
		Date invoiceStartdate = dynamicObject.getDate("invoice_startdate");
		Date invoiceEnddate = dynamicObject.getDate("invoice_enddate");
		Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type"));
		String awsInvoiceType = dynamicObject.getString("aws_invoice_type");
		Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
		long id = dynamicObject.getLong("id");
		String dkType = DeductionConstant.getDkType(taxNo);

		// File retries exist only for channel "4"; any other channel returns 0201 without
		// querying.
		if (!"4".equals(dkType)) {
			LOGGER.info("税号：{}，id: {}, 进项发票下载文件只有新电子税务通道支持: {}", taxNo, id, inout);
			return ResultContant.createJSONObject("0201", ResManager.loadKDString("收票通道非新电子平台，暂不支持重试操作", "DownLogListPlugin_16", "imc-rim-formplugin"));
		}

		// 查询申请出来的数电文件信息
		QFilter batchNoFilter = new QFilter("batch_no", "=", batchNo);
		QFilter invoiceTypeFilter = null;
		if (invoiceType > 0) {
			invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);
		}
		QFilter dataTypeFilter = new QFilter("data_type_tb", "=", "7");
		// Ledger rows are matched on batch number and data_type_tb "7", and on invoice type only
		// when the log carries a positive type.
		DynamicObjectCollection downAccountCollection = QueryServiceHelper.query("rim_down_account", "id, batch_no, invoice_no, serial_no", new QFilter[]{batchNoFilter, dataTypeFilter, invoiceTypeFilter});
		List<String> invoiceNoList = new ArrayList<>(16);
		JSONObject result = null;
		RpaFileDownApplyService rpaFileDownApplyService;
		Map<String, JSONArray> applyFiles;
		if (CollectionUtils.isEmpty(downAccountCollection)) {
			// 不存在台账，根据日期查询重新申请
			LOGGER.info("税号：{}，id: {}, 进项发票下载文件-不存在台账: {}", taxNo, id, inout);

			// Without ledger rows the dates are the only way to find invoices, so both must be
			// present.
			if (invoiceStartdate == null || invoiceEnddate == null) {
				LOGGER.info("税号：{}，id: {}, 台账为空且不存在起止日期，不进行下载: {}", taxNo, id, inout);
				return ResultContant.createJSONObject("0201", ResManager.loadKDString("台账为空且不存在起止日期", "ReapplyDownLoginOperateService_3", "imc-rim-formplugin"));
			}

			if (invoiceType > 0 && !InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
				LOGGER.info("税号：{}，id: {}, 票种不支持下载数电文件", taxNo, id);
				return ResultContant.createJSONObject("0201", ResManager.loadKDString("该票种不支持下载数电文件", "ReapplyDownLoginOperateService_5", "imc-rim-formplugin"));
			}
			// Pool filters: buyer tax number equals the log's tax number, the invoice type
			// matches, the invoice date is in range and delete equals "1".
			List<QFilter> filters = Lists.newArrayList();
			filters.add(new QFilter("buyer_tax_no", "=", taxNo));
			if (invoiceType > 0) {
				if (!InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
					LOGGER.info("税号：{}，id: {}, 票种不支持下载数电文件", taxNo, id);
					return ResultContant.createJSONObject("0201", ResManager.loadKDString("该票种不支持下载数电文件", "ReapplyDownLoginOperateService_5", "imc-rim-formplugin"));
				}
				filters.add(new QFilter("invoice_type", "=", invoiceType));
			} else {
				// With no positive invoice type, the types come from aws_invoice_type mapped
				// through InputInvoiceTypeEnum, keeping only e-invoice types. If none survive,
				// every e-invoice type from getEleInvoice is used.
				Set<Long> invoiceTypeSet = new HashSet<>(1);
				if (StringUtils.isNotBlank(awsInvoiceType)) {
					List<String> awsTypeList = CommonUtils.getMultiValues(awsInvoiceType);
					if (!CollectionUtils.isEmpty(awsTypeList)) {
						for (String awsType : awsTypeList) {
							Long invoiceT = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
							if (InputInvoiceTypeEnum.isEleInvoice(invoiceT)) {
								invoiceTypeSet.add(invoiceT);
							}
						}
					}
				}
				filters.add(new QFilter("invoice_type", "in", !CollectionUtils.isEmpty(invoiceTypeSet) ? invoiceTypeSet.toArray() : InputInvoiceTypeEnum.getEleInvoice()));
			}
			filters.add(new QFilter("invoice_date", ">=", invoiceStartdate));
			if (invoiceEnddate != null) {
				// The upper bound is the start of the day after the end date and is exclusive, so
				// invoices on the end day itself are included.
				filters.add(new QFilter("invoice_date", "<", DateUtils.trunc(DateUtils.addDay(invoiceEnddate, 1))));
			}
			filters.add(new QFilter("delete", "=", "1"));
			// 发票主表分页查询，查询发票号码来申请数电文件
			int maxNum = InvoiceDownloadConstant.getPageSizeFromConfig(500, "reapply_max_num_down_file");
			DynamicObjectCollection eleInvoiceCollection = getInvoiceData(filters, null, maxNum);
			if (CollectionUtils.isEmpty(eleInvoiceCollection)) {
				LOGGER.info("税号：{}，id: {}, 发票主表无数据", taxNo, id);
				return ResultContant.createJSONObject("0201", ResManager.loadKDString("全票池不存在对应的发票数据", "ReapplyDownLoginOperateService_6", "imc-rim-formplugin"));
			}
			rpaFileDownApplyService = new RpaFileDownApplyService();
			int i = 0;
			int maxCount = InvoiceDownloadConstant.getPageSizeFromConfig(20, "reapply_max_num_down_file");
			// Each page's invoice numbers are added before the limit check. With the default limit
			// of 20, the 21st page is still collected before the loop breaks.
			while (!CollectionUtils.isEmpty(eleInvoiceCollection)) {
				i++;
				invoiceNoList.addAll(eleInvoiceCollection.stream().filter(t -> StringUtils.isNotBlank(t.getString("invoice_no"))).map(t -> t.getString("invoice_no")).collect(Collectors.toList()));
				if (i > maxCount) {
					LOGGER.info("税号：{}，id: {},重新申请文件下载，达到最大循环次数20次", taxNo, id);
					break;
				}
				// Paging is keyed on createtime. A page is treated as possibly followed by more
				// only when it is full and its last row has a createtime. For example, with maxNum
				// 500, a page of 500 rows triggers the next query for rows after the last row by
				// createtime and id. A page of 320 rows ends the loop.
				if (eleInvoiceCollection.size() == maxNum && eleInvoiceCollection.get(eleInvoiceCollection.size()-1).getDate("createtime") != null) {
					DynamicObject lastRow = eleInvoiceCollection.get(eleInvoiceCollection.size()-1);
					Date createTime = lastRow.getDate("createtime");
					List<QFilter> pageFilters = new ArrayList<>(filters);
					QFilter sameTimeFilter = new QFilter("createtime", "=", createTime).and(new QFilter("id", ">", lastRow.getLong("id")));
					pageFilters.add(new QFilter("createtime", ">", createTime).or(sameTimeFilter));
					eleInvoiceCollection = getInvoiceData(pageFilters, null, maxNum);
				} else {
					break;
				}
			}

			if (CollectionUtils.isEmpty(invoiceNoList)) {
				LOGGER.info("税号：{}，id: {}, 发票号码为空", taxNo, id);
				return ResultContant.createJSONObject("0201", ResManager.loadKDString("发票号码为空", "ReapplyDownLoginOperateService_7", "imc-rim-formplugin"));
			}
			if (!CollectionUtils.isEmpty(invoiceNoList)) {
				LOGGER.info("税号：{}，id: {}, 发票号码为空", taxNo, id);
				// Applications are sent in groups once the number count exceeds
				// max_size_down_ele_file (default 1000); for example, 2500 numbers are split by
				// ListUtils.splitList with that size.
				int maxApplySize = InvoiceDownloadConstant.getPageSizeFromConfig(1000, "max_size_down_ele_file");
				if (invoiceNoList.size() > maxApplySize) {
					List<List<String>> lists = ListUtils.splitList(invoiceNoList, maxApplySize);
					for (List<String> list : lists) {
						applyFiles = rpaFileDownApplyService.replenishApplyData(taxNo, list, invoiceType);
						if (MapUtils.isNotEmpty(applyFiles)) {
							// Each group overwrites result, so the returned value is that of the
							// last group that produced apply data.
							result = rpaFileDownApplyService.applyTaxFile(applyFiles, invoiceStartdate, invoiceEnddate,0);
						} else {
							LOGGER.info("税号：{}，id: {},重新申请文件下载，组装参数为空，不申请", taxNo, id);
							// An empty group sets the failure result only if no earlier group
							// succeeded, so one successful group keeps the overall result a
							// success.
							if (!ResultContant.isSuccess(result)) {
								result = ResultContant.createJSONObject("0201", ResManager.loadKDString("数电文件已下载或业务逻辑校验失败", "ReapplyDownLoginOperateService_8", "imc-rim-formplugin"));
							}
						}
					}
				} else {
					applyFiles = rpaFileDownApplyService.replenishApplyData(taxNo, invoiceNoList, invoiceType);
					if (MapUtils.isNotEmpty(applyFiles)) {
						result = rpaFileDownApplyService.applyTaxFile(applyFiles, invoiceStartdate, invoiceEnddate,0);
					} else {
						LOGGER.info("税号：{}，id: {},重新申请文件下载，组装参数为空，不申请", taxNo, id);
						if (!ResultContant.isSuccess(result)) {
							result = ResultContant.createJSONObject("0201", ResManager.loadKDString("数电文件已下载或业务逻辑校验失败", "ReapplyDownLoginOperateService_8", "imc-rim-formplugin"));
						}
					}
				}
			}
			return result;
		} else { // 存在台账，根据台账找到发票号码
			// 获取发票号码
			invoiceNoList = downAccountCollection.stream().filter(t -> StringUtils.isNotBlank(t.getString("invoice_no")))
					.map(t -> t.getString("invoice_no")).collect(Collectors.toList());
			if (CollectionUtils.isEmpty(invoiceNoList)) {
				LOGGER.info("税号：{}，id: {}, 发票号码为空", taxNo, id);
				return ResultContant.createJSONObject("0201", ResManager.loadKDString("发票号码为空", "ReapplyDownLoginOperateService_7", "imc-rim-formplugin"));
			}

			rpaFileDownApplyService = new RpaFileDownApplyService();
			applyFiles = rpaFileDownApplyService.replenishApplyData(taxNo, invoiceNoList, invoiceType);
			// An empty apply map means replenishApplyData found nothing to request, which is
			// reported as already downloaded or failing validation.
			if (MapUtils.isNotEmpty(applyFiles)) {
				result = rpaFileDownApplyService.applyTaxFile(applyFiles, invoiceStartdate, invoiceEnddate,0);
				return result;
			}

			LOGGER.info("税号：{}，id: {},重新申请文件下载，组装参数为空，不申请", taxNo, id);
			return ResultContant.createJSONObject("0201", ResManager.loadKDString("数电文件已下载或业务逻辑校验失败", "ReapplyDownLoginOperateService_8", "imc-rim-formplugin"));
		}
	}

	/**
	 * 获取发票信息
	 */
	private DynamicObjectCollection getInvoiceData(List<QFilter> filters, Date createTime, int maxNum) {
		if (CollectionUtils.isEmpty(filters)) {
			return new DynamicObjectCollection();
		}
		// Works on a copy, so adding the createtime filter never changes the caller's list.
		List<QFilter> newfilters = new ArrayList<>(filters.size());
		newfilters.addAll(filters);
		if (createTime != null) {
			newfilters.add(new QFilter("createtime", ">", createTime));
		}
		LOGGER.info("rpa文件下载重试, 查询条件：" + newfilters.toString());
		// The createtime then id ordering makes the keyset paging in reapplyEleFile continue from
		// the last row: rows with the same createtime are told apart by a larger id, so none are
		// skipped or repeated.
		DynamicObjectCollection eleInvoiceCollection = QueryServiceHelper.query("rim_invoice",
				"id, invoice_no, serial_no, createtime", newfilters.toArray(new QFilter[newfilters.size()]), "createtime asc, id asc", maxNum);
		return eleInvoiceCollection;
	}
}
