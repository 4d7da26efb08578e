/*
 * Downloads invoice records from a remote invoice service and saves them locally, recording each
 * run in the rim_his_sync_log entity. In the history path, start hands an InvoiceHisDataSyncThread
 * to a one-off executor. sync takes a per-client distributed lock, loads or builds a log row, and
 * calls getData. getData fetches a token and requests pages until an empty page, an error, or the
 * "sync_his" switch being turned off. Each page goes to saveInvoice, which runs one callable per
 * invoice on a shared six-thread pool and drains the futures in batches through wait. setLogObject
 * then writes the outcome into the log. In the expense path, syncExpenseInfo resolves client
 * settings through getClient and gets a token. If no serials were passed, getSerialByExpense
 * supplies them from the expense. syncBySerials then fetches those invoices and saves them through
 * the same saveInvoice.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.ExpenseStatusEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;

public class InvoiceHisDataSyncService {

	private static Log LOGGER = LogFactory.getLog(InvoiceHisDataSyncService.class);
	/**
	 * Shared by every saveInvoice call in the process; wait drains submitted futures in groups
	 * sized to match its six threads.
	 */
	private static ThreadPool hisDataSaveThreadPool = ThreadPools.newFixedThreadPool("InvoiceHisDataSyncService", 6);

	public static final String KEY_ORG_ID = "org_id";
	public static final String KEY_DATA_START_DATE = "data_start_time";
	public static final String KEY_START_TIME = "start_time";
	public static final String KEY_END_TIME = "end_time";
	public static final String KEY_COUNT = "count";
	public static final String KEY_STATUS = "status";
	public static final String KEY_MSG = "message";
	public static final String KEY_CACHE = "rim_history_data";
	/**
	 * Values stored in the log's "status" field. sync only works on a preloaded log whose status
	 * is STATUS_WAITING, switches it to STATUS_SYNCING, and setLogObject ends it as success "1" or
	 * failure "0".
	 */
	public static final String STATUS_FAIL = "0";
	public static final String STATUS_SUCCESS = "1";
	public static final String STATUS_WAITING = "2";
	public static final String STATUS_SYNCING = "3";

	/**
	 * 需要同步
	 * 
	 * @return
	 */
	public static boolean needSync() {
		// Only the exact string "1" enables syncing. getData re-reads this before every page, so
		// turning the switch off mid-run stops the loop with code 8001.
		return "1".equals(RimConfigUtils.getConfig("sync_his"));
	}

	/**
	 * 启动历史数据同步
	 */
	public static void start() {
		if (needSync()) {
			// The thread is built with the caller's RequestContext so the background sync runs
			// under the same tenant and user.
			InvoiceHisDataSyncThread thread = new InvoiceHisDataSyncThread(RequestContext.get());
			ThreadPools.executeOnceIncludeRequestContext("InvoiceHisDataSyncService-start", thread);

		}
	}

	/**
	 * When logId names an existing log, the method returns at once unless that log is still
	 * waiting, so a log already running or finished is not processed twice. With no usable logId,
	 * getSyncLogObj finds or creates the log inside the lock.
	 */
	public static void sync(Long logId, Long orgId, String clientId, String startTime, String endTime,
			String syncType) {
		DynamicObject logObj = null;
		if (logId != null && logId > 0) {
			logObj = BusinessDataServiceHelper.loadSingle(logId, "rim_his_sync_log");
			if (logObj != null) {
				String status = logObj.getString("status");
				if (!STATUS_WAITING.equals(status)) {
					return;
				}
			}
		}

		// No enabled cloud configuration for this client means nothing to sync, and the method
		// returns without writing a log.
		Map<String, Object> config = getConfig(orgId, clientId);
		if (config == null) {
			return;
		}
		String clientSecret = (String) config.get("client_secret");
		String taxNo = (String) config.get("tax_no");
		String companyName = (String) config.get("company_name");
		// The lock key includes the client id, so syncs of different clients can overlap but two
		// of the same client cannot. tryLock does not wait: if another holder has it, the method
		// returns without syncing or touching the log.
		DLock lock = LockUtils.createDLockByMd5("InvoiceHisDataSyncService" + clientId, "downHisInvoice");
		if (lock.tryLock()) {
			try {
				if (logObj == null) {
					logObj = getSyncLogObj(orgId, clientId, syncType, startTime);
				} else {
					// Marks the preloaded log as syncing and saves it before the slow remote
					// calls, so the row shows the run in progress.
					logObj.set("status", STATUS_SYNCING);
					logObj.set("start_time", new Date());
					SaveServiceHelper.save(new DynamicObject[] { logObj });
				}
				// getData catches its own failures and reports them through "errcode", so the log
				// below is saved for both successful and failed runs.
				JSONObject getDataResult = getData(orgId, clientId, clientSecret, startTime, endTime);
				LOGGER.info("下载历史发票数据{},{}", clientId, getDataResult.toJSONString());
				logObj.set("org", orgId);
				logObj.set("tax_no", taxNo);
				logObj.set("company_name", companyName);
				logObj.set("clientid", clientId);
				logObj.set("data_date", startTime);
				logObj.set("sync_type", syncType);
				// setLogObject adds one to deal_times on top of the increment done in
				// getSyncLogObj. A log newly created there starts at 1 and is saved here with 2.
				setLogObject(getDataResult, logObj);
				SaveServiceHelper.save(new DynamicObject[] { logObj });
				// After a successful run, up to 100 other logs for the same org, client and data
				// date (when startTime is given) are also marked successful. This closes out rows
				// that were waiting on the same data.
				if (STATUS_SUCCESS.equals(logObj.getString("status"))) {
					QFilter orgFilter = new QFilter("org", "=", orgId);
					QFilter idFilter = new QFilter("id", "!=", logId);
					QFilter clientidFilter = new QFilter("clientid", "=", clientId);
					QFilter dataDateFilter = null;
					if (null != startTime) {
						dataDateFilter = new QFilter("data_date", "=", startTime);
					}

					List<Object> list = QueryServiceHelper.queryPrimaryKeys("rim_his_sync_log",
							new QFilter[] { orgFilter, clientidFilter, idFilter, dataDateFilter }, null, 100);
					if (!CollectionUtils.isEmpty(list)) {
						MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_his_sync_log");
						DynamicObject[] logList = BusinessDataServiceHelper.load(list.toArray(), mainEntityType);
						for (DynamicObject log : logList) {
							log.set("status", STATUS_SUCCESS);
							log.set("end_time", new Date());
						}
						SaveServiceHelper.save(logList);
					}

				}
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Copies getData's timing and counters into the log and sets status and message. deal_times is
	 * read through BigDecimalUtil.transDecimal before being incremented. Only errcode "0000"
	 * counts as success; any other code, including one from a caught exception such as "8008",
	 * gives status "0" with the code and description in the message.
	 */
	public static void setLogObject(JSONObject getDataResult, DynamicObject logObj) {
		int dealTimes = BigDecimalUtil.transDecimal(logObj.get("deal_times")).intValue();
		logObj.set("deal_times", dealTimes + 1);
		logObj.set("start_time", getDataResult.get("startTime"));
		logObj.set("end_time", getDataResult.get("endTime"));
		logObj.set("success", getDataResult.get("successCount"));
		logObj.set("page_no", getDataResult.get("pageNo"));
		String errorCode = getDataResult.getString("errcode");
		StringBuilder sb = new StringBuilder();
		if ("0000".equals(errorCode)) {
			logObj.set("status", STATUS_SUCCESS);
			sb.append(String.format(
					ResManager.loadKDString("成功：请求耗时ms：%1$s ,处理耗时ms：%2$s",
							"InvoiceHisDataSyncService_13", "imc-rim-common", new Object[0]),
					getDataResult.get("httpTime"), getDataResult.get("saveTime")));
		} else {
			logObj.set("status", "0");
			sb.append(String.format(
					ResManager.loadKDString("失败：%1$s，描述：%2$s， 请求耗时：%3$s",
							"InvoiceHisDataSyncService_1", "imc-rim-common", new Object[0]),
					getDataResult.getString("errcode"), getDataResult.getString("description"),
					getDataResult.get("httpTime")));
		}
		logObj.set("msg", sb.toString());
	}

	/**
	 * Matches on org, client, sync type, data date (when given) and appid "rim", asking for at
	 * most two keys and using the first. A new row gets appid "rim" and deal_times 1; an existing
	 * row has deal_times raised by one. Nothing is saved here; sync saves the row after filling in
	 * the remaining fields.
	 */
	private static DynamicObject getSyncLogObj(Long orgId, String clientId, String syncType, String dataDate) {
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter clientidFilter = new QFilter("clientid", "=", clientId);
		QFilter syncTypeFilter = new QFilter("sync_type", "=", syncType);
		QFilter appidFilter = new QFilter("appid", "=", "rim");
		QFilter dataDateFilter = null;
		if (null != dataDate) {
			dataDateFilter = new QFilter("data_date", "=", dataDate);
		}
		List<Object> pks = QueryServiceHelper.queryPrimaryKeys("rim_his_sync_log", new QFilter[] { orgFilter,
				clientidFilter, syncTypeFilter, dataDateFilter, appidFilter }, null, 2);
		DynamicObject obj = null;
		if (pks == null || pks.isEmpty()) {
			obj = BusinessDataServiceHelper.newDynamicObject("rim_his_sync_log");
			obj.set("appid", "rim");
			obj.set("deal_times", 1);
		} else {
			obj = BusinessDataServiceHelper.loadSingle(pks.get(0), "rim_his_sync_log");
			int times = obj.getInt("deal_times");
			obj.set("deal_times", times + 1);
		}
		return obj;
	}

	/**
	 * Returns a summary object rather than throwing. It holds startTime, the last page that was
	 * saved, errcode, description, total HTTP and save milliseconds, successCount and endTime.
	 */
	public static JSONObject getData(Long orgId, String clientId, String clientSecret, String startTime,
			String endTime) {
		JSONObject resultObject = new JSONObject();
		resultObject.put("startTime", new Date());

		int pageNo = 0;
		resultObject.put("pageNo", pageNo);
		String errorCode = "";
		String errorMsg = "";
		long httpTime = 0;
		long saveTime = 0;
		int successCount = 0;
		try {
			AwsFpyService service = AwsFpyService.newInstance("sync_his");
			String token = null;
			try {
				// A MsgException is rethrown as is so its own error code reaches the outer catch.
				// Any other token failure is wrapped with code "0001".
				token = service.getAccessToken(clientId, clientSecret);
			} catch (MsgException e) {
				throw e;
			} catch (Exception e) {
				throw new MsgException(e, "0001", ResManager.loadKDString("获取token失败",
						"InvoiceHisDataSyncService_3", "imc-rim-common", new Object[0]));
			}
			String url = service.getUrl("query_invoice", token);
			RequestContext request = RequestContext.get();
			JSONObject param = new JSONObject();
			param.put("erpTenantId", request.getTenantId());
			// Page size comes from the "synchis_pagesize" config, and values outside 1..500 fall
			// back to 300. For example, 0 or 1000 becomes 300, while 200 is kept.
			int pageSize = BigDecimalUtil.transDecimal(RimConfigUtils.getConfig("synchis_pagesize")).intValue();
			if (pageSize < 1 || pageSize > 500) {
				pageSize = 300;
			}
			param.put("pageSize", pageSize);

			// Time bounds are sent only when non-empty, so a null start and end ask for data with
			// no update-time limit.
			if (StringUtils.isNotEmpty(startTime)) {
				param.put("updateTimeStart", startTime);
			}
			if (StringUtils.isNotEmpty(endTime)) {
				param.put("updateTimeEnd", endTime);
			}
			while (true) {
				// Checked before each page so an operator can stop a long run. Pages already saved
				// stay saved, and the run ends with code 8001.
				if (!needSync()) {
					errorCode = "8001";
					errorMsg = ResManager.loadKDString("强制停止", "InvoiceHisDataSyncService_4", "imc-rim-common",
							new Object[0]);
					LOGGER.info("下载历史发票数据rim_config_synchis_stop开关打开，强制停止同步");
					break;
				}
				pageNo++;
				param.put("pageNo", pageNo);
				param.put("expenseInfo", "1");
				param.put("syncWcy", "1");
				// The request id is an MD5 of clientId, startTime and page number, so
				// re-requesting the same page of the same run sends the same id.
				param.put("requestId", MD5.md5Hex(clientId + startTime + pageNo));
				LOGGER.info("下载历史发票数据{},{},{}", clientId, param.toJSONString(), url);
				long start = System.currentTimeMillis();
				JSONObject result = service.postAppJson(url, param.toJSONString());
				// A null response is retried once. An exception from postAppJson is not retried
				// and ends the run through the outer catch.
				if (result == null) {
					result = service.postAppJson(url, param.toJSONString());
				}
				// Time spent on the retry is included, since start is taken before the first
				// attempt.
				httpTime += System.currentTimeMillis() - start;
				if (ResultContant.isSuccess(result)) {
					JSONArray data = result.getJSONArray("data");
					// An empty page is the only way the loop ends in success, so every run makes
					// at least one request past the last page of data.
					if (data == null || data.isEmpty()) {
						errorCode = "0000";
						break;
					}
					long startSave = System.currentTimeMillis();
					int size = data.size();
					LOGGER.info("下载历史发票数据" + clientId + "耗时1：" + (System.currentTimeMillis() - start) + "ms,pageNo" + pageNo
							+ ",size:" + size);
					// saveInvoice returns the number of invoices submitted, not the number
					// confirmed saved, because failed futures are ignored in wait.
					successCount += saveInvoice(orgId, request, data);

					saveTime += System.currentTimeMillis() - startSave;
					// Updated only after a page is saved, so a failed run records the last page
					// fully processed.
					resultObject.put("pageNo", pageNo);
					LOGGER.info("下载历史发票数据" + clientId + "耗时2：" + (System.currentTimeMillis() - start) + "ms,pageNo:" + pageNo);

				} else {

					// A null result here means both attempts returned null, reported as "8002".
					// Otherwise the server's own errcode and description are kept.
					if (result != null) {
						errorCode = result.getString("errcode");
						errorMsg = result.getString("description");
					} else {
						errorCode = "8002";
					}
					LOGGER.info("下载历史发票失败" + clientId + ",result:" + result);
					break;
				}
			}
		} catch (MsgException e) {
			errorCode = e.getErrorCode();
			errorMsg = e.getMessage();
		} catch (Exception e) {
			LOGGER.error("处理错误8008", e);
			errorCode = "8008";
			errorMsg = e.getMessage();
		}
		resultObject.put("errcode", errorCode);
		resultObject.put("description", errorMsg);
		resultObject.put("httpTime", httpTime);
		resultObject.put("saveTime", saveTime);
		resultObject.put("successCount", successCount);
		resultObject.put("endTime", new Date());
		return resultObject;
	}

	/**
	 * Tags each invoice with the org and with override "1" and overrideOrg "0" before submitting
	 * it. When a phone is given, the invoice is marked syncAll, saveExpenseFlag "0" is set,
	 * expenseArray is removed, and the phone is passed as userPhoneList.
	 */
	public static int saveInvoice(Long orgId, RequestContext request, JSONArray data, String phone) {

		List<Future<InvoiceSaveResult>> futureList = new ArrayList<>(8);
		int successCount = 0;
		for (int i = 0; i < data.size(); i++) {
			JSONObject invoice = data.getJSONObject(i);
			invoice.put(KEY_ORG_ID, orgId);
			// 覆盖已存在数据
			invoice.put("override", "1");
			invoice.put("overrideOrg", "0");

			if (StringUtils.isNotEmpty(phone)) {
				invoice.put("syncAll", "1");
				List<String> userPhoneList = new ArrayList<>(1);
				userPhoneList.add(phone);
				// 同步单个用户,不保存
				invoice.put("saveExpenseFlag", "0");
				invoice.remove("expenseArray");
				// 做手机号鉴权
				invoice.put("userPhoneList", userPhoneList);
			}

			InvoiceHisDataSaveCallable callable = new InvoiceHisDataSaveCallable(request, invoice);
			futureList.add(hisDataSaveThreadPool.submit(callable));
			// Called after every submit. For example, with 14 invoices the first drain happens at
			// i=6 and covers 7 futures, the next at i=12 covers 6, and the final call below drains
			// the last 1.
			wait(futureList, i);
			// Counted on submission, before the future's outcome is known.
			successCount++;
		}
		// Passing 6 satisfies wait's multiple-of-six test, forcing a drain of whatever is left. An
		// empty list is skipped.
		wait(futureList, 6);

		return successCount;
	}

	public static int saveInvoice(Long orgId, RequestContext request, JSONArray data) {

		return saveInvoice(orgId, request, data, null);
	}

	/**
	 * Drains only when index is positive and a multiple of 6. Each future is awaited in turn, and
	 * its expense data is merged into one map that deleteExpenseFinish receives once per batch. A
	 * future that throws is skipped without logging, so the rest of the batch still merges.
	 * Clearing the list starts the next batch empty.
	 */
	private static void wait(List<Future<InvoiceSaveResult>> futureList, int index) {
		if (index > 0 && index % 6 == 0 && !futureList.isEmpty()) {
			Map<String, Object> expenseMap = new HashMap<>(6);

			for (Future<InvoiceSaveResult> future : futureList) {
				try {
					InvoiceSaveResult result = future.get();
					InvoiceHisDataSaveCallable.megerExpenseInfo(result, expenseMap);
				} catch (Exception e) {
				}
			}
			InvoiceHisDataSaveCallable.deleteExpenseFinish(expenseMap);
			futureList.clear();
		}
	}

	/**
	 * Looks in the old configuration entity first and uses the new one only when the old has no
	 * enabled row for the client. The first matching row is taken. "org" is the caller's orgId
	 * rather than the configured org. Returns null when neither entity matches.
	 */
	public static Map<String, Object> getConfig(Long orgId, String clientId) {
		QFilter filter = new QFilter("client_id", "=", clientId);
		QFilter enableQFilter = new QFilter("enable", "=", true);
		// 取旧配置
		DynamicObjectCollection configResult = QueryServiceHelper.query("er_bd_kdinvoicecloudcfg",
				"id,org,taxregnum,firmname,client_id,client_secret,encrypt_key", new QFilter[] { filter, enableQFilter });
		if (!CollectionUtils.isEmpty(configResult)) {
			DynamicObject obj = configResult.get(0);
			Map<String, Object> client = new HashMap<>(8);
			client.put("org", orgId);
			client.put("tax_no", obj.get("taxregnum"));
			client.put("clientid", obj.get("client_id"));
			client.put("company_name", obj.get("firmname"));
			client.put("client_secret", obj.get("client_secret"));
			client.put("encrypt_key", obj.get("encrypt_key"));
			return client;
		}

		// 取新配置
		DynamicObjectCollection groupResult = QueryServiceHelper.query("er_bd_kdinvoicecloudcfgct",
				"client_id,client_secret,encrypt_key,createorg,taxregnum,firmname",
				new QFilter[] { filter, enableQFilter });
		if (!CollectionUtils.isEmpty(groupResult)) {
			DynamicObject obj = groupResult.get(0);
			Map<String, Object> client = new HashMap<>(8);
			client.put("org", orgId);
			client.put("tax_no", obj.get("taxregnum"));
			client.put("clientid", obj.get("client_id"));
			client.put("client_secret", obj.get("client_secret"));
			client.put("encrypt_key", obj.get("encrypt_key"));
			client.put("company_name", obj.get("firmname"));
			return client;
		}

		return null;
	}

	/**
	 * Lists every enabled client across both configuration entities, each once. The set starts
	 * with client ids whose rim_his_sync_config status is "0", so those clients are left out.
	 * Blank ids are skipped, and for an id present in both entities the old configuration wins.
	 */
	public static List<Map<String, Object>> queryClients() {

		Set<String> set = new HashSet<>(8);

		QFilter filter = new QFilter("status", "=", "0");
		DynamicObjectCollection collect = QueryServiceHelper.query("rim_his_sync_config", "clientid",
				new QFilter[] { filter });
		for (DynamicObject obj : collect) {
			set.add(obj.getString("clientid"));
		}
		boolean enable = true;
		QFilter enableQFilter = new QFilter("enable", "=", enable);
		// 取旧配置
		DynamicObjectCollection configResult = QueryServiceHelper.query("er_bd_kdinvoicecloudcfg",
				"id,org,taxregnum,firmname,client_id,client_secret,encrypt_key", new QFilter[] { enableQFilter });
		List<Map<String, Object>> clientList = new ArrayList<>(8);
		for (DynamicObject obj : configResult) {
			String clientId = obj.getString("client_id");
			if (clientId == null || "".equals(clientId.trim()) || !set.add(clientId)) {
				continue;
			}
			Map<String, Object> client = new HashMap<>(8);
			// Old configuration rows carry the org in "org"; rows of the new entity below use
			// "createorg".
			client.put("org", DynamicObjectUtil.getDynamicObjectLongValue(obj.get("org")));
			client.put("tax_no", obj.get("taxregnum"));
			client.put("clientid", obj.get("client_id"));
			client.put("company_name", obj.get("firmname"));
			client.put("client_secret", obj.get("client_secret"));
			client.put("encrypt_key", obj.get("encrypt_key"));
			clientList.add(client);
		}

		// 取新配置
		DynamicObjectCollection groupResult = QueryServiceHelper.query("er_bd_kdinvoicecloudcfgct",
				"client_id,client_secret,encrypt_key,createorg,taxregnum,firmname", new QFilter[] { enableQFilter });
		for (DynamicObject obj : groupResult) {
			String clientId = obj.getString("client_id");
			if (clientId == null || "".equals(clientId.trim()) || !set.add(clientId)) {
				continue;
			}
			Map<String, Object> client = new HashMap<>(8);
			client.put("org", DynamicObjectUtil.getDynamicObjectLongValue(obj.get("createorg")));
			client.put("tax_no", obj.get("taxregnum"));
			client.put("clientid", obj.get("client_id"));
			client.put("client_secret", obj.get("client_secret"));
			client.put("encrypt_key", obj.get("encrypt_key"));
			client.put("company_name", obj.get("firmname"));
			clientList.add(client);
		}

		return clientList;
	}

	// ====================================================================
	// ========通用同步=========

	private static Map<String, String> getClient(String clientId) {
		boolean enable = true;
		QFilter filter = new QFilter("client_id", "=", clientId);
		QFilter enableQFilter = new QFilter("enable", "=", enable);
		// 取旧配置
		DynamicObjectCollection configResult = QueryServiceHelper.query("er_bd_kdinvoicecloudcfg",
				"id,org,taxregnum,firmname,client_id,client_secret,encrypt_key",
				new QFilter[] { enableQFilter, filter });

		if (configResult != null && !configResult.isEmpty()) {
			Map<String, String> client = new HashMap<>(4);
			DynamicObject obj = configResult.get(0);
			client.put("clientId", String.valueOf(obj.get("client_id")));
			client.put("clientSecret", String.valueOf(obj.get("client_secret")));
			client.put("encryptKey", String.valueOf(obj.get("encrypt_key")));
			client.put("org", String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(obj.get("org"))));
			return client;
		}

		// 取新配置
		DynamicObjectCollection groupResult = QueryServiceHelper.query("er_bd_kdinvoicecloudcfgct",
				"client_id,client_secret,encrypt_key,createorg,taxregnum,firmname", new QFilter[] { enableQFilter,
						filter });
		if (groupResult != null && !groupResult.isEmpty()) {
			Map<String, String> client = new HashMap<>(4);
			DynamicObject obj = groupResult.get(0);
			client.put("clientId", String.valueOf(obj.get("client_id")));
			client.put("clientSecret", String.valueOf(obj.get("client_secret")));
			client.put("encryptKey", String.valueOf(obj.get("encrypt_key")));
			client.put("org", String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(obj.get("createorg"))));
			return client;
		}

		return null;
	}

	/**
	 * 通过报销单同步发票
	 *
	 * @param clientId
	 * @param expenseId
	 * @return
	 */
	public static int syncExpenseInfo(Long orgId, String clientId, String expenseId, JSONArray serialList) {

		// Needs a client id plus either an expense id or a non-empty serial list; otherwise it
		// throws 9999 "参数为空".
		if (StringUtils.isEmpty(clientId) || (StringUtils.isEmpty(expenseId) && (serialList == null || serialList.isEmpty()))) {
			throw new KDException(new ErrorCode("9999",
					ResManager.loadKDString("参数为空", "InvoiceHisDataSyncService_5", "imc-rim-common", new Object[0])));
		}
		Map<String, String> client = getClient(clientId);
		if (client == null) {
			throw new KDException(new ErrorCode("9999",
					ResManager.loadKDString("配置错误", "InvoiceHisDataSyncService_6", "imc-rim-common", new Object[0])));
		}
		// The org is resolved in order: the caller's value if positive, then the configured org,
		// then the current request's org.
		if (orgId == null || orgId < 1) {
			orgId = BigDecimalUtil.transDecimal(client.get("org")).longValue();
		}
		RequestContext context = RequestContext.get();
		if (orgId == null || orgId < 1) {
			orgId = context.getOrgId();
		}
		AwsFpyService service = AwsFpyService.newInstance("sync_his");
		String token = null;
		try {
			// Only an IOException is wrapped as 9999; other exceptions from the token call
			// propagate unchanged.
			token = service.getAccessToken(client.get("clientId"), client.get("clientSecret"));
		} catch (IOException e) {
			throw new KDException(e, new ErrorCode("9999",
					ResManager.loadKDString("获取token失败", "InvoiceHisDataSyncService_7", "imc-rim-common", new Object[0])));
		}
		// Passing serials skips the expense lookup, so covers, attachments and expense relations
		// are left untouched.
		if (serialList == null || serialList.isEmpty()) {
			serialList = getSerialByExpense(orgId, expenseId, context, service, token);
		}
		return syncBySerials(orgId, context, service, token, serialList);
	}

	/**
	 * 通过报销单查询进行同步，返回发票serialNo
	 *
	 * @param expenseId
	 */
	private static JSONArray getSerialByExpense(Long orgId, String expenseId, RequestContext context, AwsFpyService service,
			String token) {
		// Asks the service for the expense's invoices. On success it stores covers and
		// attachments, removes the existing aws expense relations for the expense, and returns the
		// invoice serial numbers. An expense with no invoices gets its header saved through
		// saveExpenseInfo, and an empty list is returned.
		JSONObject param = new JSONObject();
		param.put("expenseId", expenseId);
		String url = service.getUrl("msg_getInvoiceByExpense", token);
		JSONObject expenseInfo = null;
		try {
			expenseInfo = service.postAppJson(url, param.toJSONString());
		} catch (IOException e) {
			throw new KDException(e, new ErrorCode("9999", ResManager.loadKDString(
					"获取报销单信息失败", "InvoiceHisDataSyncService_8", "imc-rim-common", new Object[0])));
		}
		if (ResultContant.isSuccess(expenseInfo)) {
			JSONObject data = expenseInfo.getJSONObject("data");
			JSONArray array = data.getJSONArray("invoice");
			// An expenseId returned in the response replaces the caller's id for all the saving
			// and deleting below.
			String returnId = expenseInfo.getString("expenseId");
			if (StringUtils.isNotEmpty(returnId)) {
				expenseId = returnId;
			}
			// 影像保存
			saveCover(data, expenseId);
			// 附件保存
			saveAttachment(data, expenseId);

			if (StringUtils.isNotEmpty(expenseId)) {
				// The delete runs in its own new transaction, separate from any transaction the
				// caller holds, and the handle is closed by try-with-resources.
				try (TXHandle txHandle = TX.requiresNew()) {
					//删除原有数据
					LOGGER.info("按单同步公有云删除单据下的发票关系...");
					QFilter resourceFilet1 = new QFilter("resource", "=", "aws");
					QFilter resourceFilet2 = new QFilter("expense_id", "=", expenseId);
					DeleteServiceHelper.delete("rim_expense_relation", new QFilter[] { resourceFilet1, resourceFilet2 });
				}
			}


			JSONArray serialList = new JSONArray();
			if (!CollectionUtils.isEmpty(array)) {
				for (int i = 0; i < array.size(); i++) {
					JSONObject invoice = array.getJSONObject(i);
					serialList.add(invoice.getString("serialNo"));
				}
			} else {
				//保存报销单信息
				saveExpenseInfo(expenseInfo);
			}

			return serialList;
		} else if (expenseInfo != null && "1162".equals(expenseInfo.getString("errcode"))) {
			throw new KDBizException(new ErrorCode("9996",
					ResManager.loadKDString("发票不存在", "InvoiceHisDataSyncService_9", "imc-rim-common", new Object[0])));
		} else {
			throw new KDException(new ErrorCode("9999", ResManager.loadKDString(
					"查询报销单失败", "InvoiceHisDataSyncService_10", "imc-rim-common", new Object[0])));
		}
	}

	/**
	 * 保存报销单信息
	 *
	 * @param expenseInfo
	 */
	private static void saveExpenseInfo(JSONObject expenseInfo) {
		// Inserts a rim_expense row with resource "aws" only when none exists for this expense id;
		// an existing row is left unchanged. expenseId and expenseNum are both required. The
		// status defaults to the UNDER_REVIEW code when the response gives none.
		if (expenseInfo == null || expenseInfo.isEmpty()) {
			return;
		}
		String expenseId = expenseInfo.getString("expenseId");
		String expenseNum = expenseInfo.getString("expenseNum");
		if (StringUtils.isEmpty(expenseId) || StringUtils.isEmpty(expenseNum)) {
			LOGGER.info("同步公有云单据信息数据不完整..");
			return;
		}
		String expenseStatus = ExpenseStatusEnum.UNDER_REVIEW.getCode();
		if(StringUtils.isNotEmpty(expenseInfo.getString("status"))){
			expenseStatus = expenseInfo.getString("status");
		}

		QFilter resourceFilet = new QFilter("resource", "=", "aws");
		QFilter idfilter = new QFilter("expense_id", "=", expenseId);
		DynamicObject expenseObject = BusinessDataServiceHelper.loadSingle("rim_expense",
				MetadataUtil.getFields("rim_expense"), new QFilter[] { resourceFilet, idfilter });
		if (expenseObject == null) {
			expenseObject = BusinessDataServiceHelper.newDynamicObject("rim_expense");
			expenseObject.set("create_time", new Date());
			expenseObject.set("update_time", new Date());
			expenseObject.set("expense_num", expenseNum);
			expenseObject.set("expense_id", expenseId);
			expenseObject.set("status", expenseStatus);
			expenseObject.set("resource", "aws");
			SaveServiceHelper.save(new DynamicObject[] { expenseObject });
		}
	}

	/**
	 * 保存影像数据
	 *
	 * @param data
	 * @param expenseId
	 */
	private static void saveCover(JSONObject data, String expenseId) {
		// Each cover's file id is the MD5 of expenseId plus coverNo, so the same cover always maps
		// to the same id. Any exception, including a missing "cover" array, stops the remaining
		// covers and is only logged, so the expense sync continues.
		try {
			JSONArray array = data.getJSONArray("cover");
			for (int i = 0; i < array.size(); i++) {
				JSONObject cover = array.getJSONObject(i);
				cover.put("expenseId", expenseId);
				String fileId = MD5.md5Hex(expenseId + cover.getString("coverNo"));
				FileHandleService service = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_COV);
				service.insert(fileId, cover);
				// 配置直接下载影像
				String isSyncDownload = RimConfigUtils.getConfig("rim_config", "sync_download_aws_file");
				// When "sync_download_aws_file" is "1", the file is fetched right away through
				// downloadCurrentFileById.
				if ("1".equals(isSyncDownload)) {
					LOGGER.info("同步下载影像：{}", fileId);
					FileHandleService fileHandleService = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_COV);
					downloadCurrentFileById(fileHandleService, fileId);
				}
			}
		} catch (Exception e) {
			LOGGER.info("保存封面失败" + e.getMessage());
		}
	}

	/**
	 * 保存附件数据
	 *
	 * @param data
	 * @param expenseId
	 */
	private static void saveAttachment(JSONObject data, String expenseId) {
		try {

			// Removes all attachment relations for the expense before re-inserting, so the stored
			// set follows the latest response. Since this runs inside the try, a failure here is
			// also only logged.
			DeleteServiceHelper.delete("rim_attach_relation",
					new QFilter[] { new QFilter("expense_id", "=", expenseId) });

			JSONArray array = data.getJSONArray("attachment");
			for (int i = 0; i < array.size(); i++) {
				JSONObject attachment = array.getJSONObject(i);
				attachment.put("expenseId", expenseId);
				// Attachment file ids use the attachment's serialNo in place of coverNo, with the
				// same MD5 scheme as saveCover.
				String fileId = MD5.md5Hex(expenseId + attachment.getString("serialNo"));
				FileHandleService service = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_ATT);
				service.insert(fileId, attachment);
				// 配置直接下载附件
				String isSyncDownload = RimConfigUtils.getConfig("rim_config", "sync_download_aws_file");
				if ("1".equals(isSyncDownload)) {
					LOGGER.info("同步下载附件：{}", fileId);
					FileHandleService fileHandleService = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_ATT);
					downloadCurrentFileById(fileHandleService, fileId);
				}
			}
		} catch (Exception e) {
			LOGGER.info("保存附件失败" + e.getMessage());
		}
	}

	/**
	 * 按照主键下载
	 *
	 * @param fileHandleService
	 * @param fileId
	 */
	public static void downloadCurrentFileById(FileHandleService fileHandleService, String fileId) {
		// Loads the rim_invoice_file_aws row whose id is the given file id and hands it to the
		// service's doBusiness. A null service does nothing.
		if (fileHandleService != null) {

			QFilter filter = new QFilter("id", "=", fileId);
			DynamicObject currentObj = BusinessDataServiceHelper.loadSingle("rim_invoice_file_aws",
					new QFilter[] { filter });

			fileHandleService.doBusiness(currentObj);
		}
	}

	/**
	 * 同步发票数据
	 *
	 * @param context
	 * @param service
	 * @param token
	 * @param serialList
	 * @return
	 */
	private static int syncBySerials(Long orgId, RequestContext context, AwsFpyService service, String token,
			JSONArray serialList) {
		// Sends all serial numbers in a single request. A null or empty list returns 0 without any
		// call.
		if (serialList != null && !serialList.isEmpty()) {
			String syncUrl = service.getUrl("query_invoice", token);
			JSONObject param = new JSONObject();
			param.put("serialNo", serialList);
			param.put("syncWcy", "1");
			param.put("expenseInfo", "1");
			try {
				LOGGER.info("同步aws发票{},{}", syncUrl, param.toJSONString());
				JSONObject result = service.postAppJson(syncUrl, param.toJSONString());
				if (ResultContant.isSuccess(result)) {
					JSONArray invoiceData = result.getJSONArray("data");
					// The returned count is the size of the data the service sent back, which can
					// differ from the number of serials requested.
					saveInvoice(orgId, context, invoiceData);
					return invoiceData.size();
				} else {
					// A non-success reply throws 9999 "同步失败"; an IOException from the post is
					// wrapped as 9999 "下载发票数据失败".
					throw new KDException(new ErrorCode("9999", ResManager.loadKDString("同步失败",
							"InvoiceHisDataSyncService_11", "imc-rim-common", new Object[0])));
				}
			} catch (IOException e) {
				throw new KDException(e, new ErrorCode("9999", ResManager.loadKDString(
						"下载发票数据失败", "InvoiceHisDataSyncService_12", "imc-rim-common", new Object[0])));
			}

		}
		return 0;

	}



}
