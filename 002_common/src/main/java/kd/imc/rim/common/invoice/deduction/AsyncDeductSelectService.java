/*
 * Asynchronous deduction-selection result handling. querySelectResultByBatchNo loads the
 * rim_select_log rows for the given batch numbers that are in handle_status "3" and passes each
 * one to the subclass's querySelectResult. Shared helpers build a key-to-row map of a batch's
 * rim_select_account rows, mark those rows as failed from a failure array or as a whole batch, and
 * collect serial_no-to-status maps for the main invoices. The save helpers then restore those
 * statuses and save the log and account rows in one required transaction. A second pair of methods
 * writes tax_recorded fields onto rim_invoice and the type-specific invoice entity, then logs each
 * serial number from a separate task.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.helper.ThreadPoolsHelper;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * Subclasses supply querySelectResult; the other methods are shared steps they call to map, fail
 * and persist account rows.
 */
public abstract class AsyncDeductSelectService {

	private static Log LOGGER = LogFactory.getLog(AsyncDeductSelectService.class);


	/**
	 * Fields requested when loading rim_select_log rows; handle_status must stay listed because
	 * querySelectResultByBatchNo reads it back from the loaded rows.
	 */
	public static final String SELECT_FILEDS = "batch_no,tax_period,org,tax_no,total_num,success_num,fail_num,handle_status,create_time,"
			+ "update_time,bill_type,handle_num,description,task_no,async_flag,result_json,result_json_tag,operate_type,select_type,statistics_status,select_opera_type";

	/**
	 * Fields requested for rim_select_account rows; the key builders and failure helpers read
	 * invoice_code, invoice_no, invoice_date, electronic_no, serial_no, pre_authenticate_flag and
	 * select_status from this list.
	 */
	private static final String SELECT_ACCOUNT_FILEDS = "serial_no,invoice_type,invoice_code,invoice_no,handle_status,select_result,"
			+ "update_time,deduction_purpose,pre_authenticate_flag,"
			+ "select_status,invoice_date,not_deductible_type,"
			+ "total_tax_amount,effective_tax_amount,select_time,tax_period,description,org,invoice_amount,electronic_no,agric_partial_amount,agric_partial_taxamount,select_opera_type";

	/**
	 * 异步选择抵扣结果查询
	 */
	public void queryAsyncSelectResultByBatchNo(List<String> batchNoList) {
		// Runs on the shared query pool so the caller returns at once; the lambda holds the
		// caller's list, so that list should not be changed after the call.
		ThreadPoolsHelper.queryAsyncSelectResultThreadPool.execute(() -> {
			try {
				// Waits five seconds before querying; an interrupt only cuts the wait short, and
				// the query still runs afterwards.
				Thread.sleep(5000L);
			} catch (InterruptedException ignored) {
			}
			querySelectResultByBatchNo(batchNoList);
		});
	}

	public static DynamicObject[] getSelectLogObjects(QFilter[] qFilters){
		// Null or empty filters return null instead of loading the whole entity, so callers must
		// check for null.
		if (ObjectUtils.isEmpty(qFilters)){
			return null;
		}

		return BusinessDataServiceHelper.load("rim_select_log", SELECT_FILEDS, qFilters);
	}

	public void querySelectResultByBatchNo(List<String> batchNoList) {
		if (CollectionUtils.isEmpty(batchNoList)) {
			return;
		}
		QFilter batchNoFilter = new QFilter("batch_no", "in", batchNoList);
		// Only batches whose log is in handle_status "3" are picked up.
		QFilter handleStatusFilter = new QFilter("handle_status", "=", "3");

		DynamicObject[] logs = getSelectLogObjects(new QFilter[]{batchNoFilter, handleStatusFilter});
		if (!ObjectUtils.isEmpty(logs)){
			List<DynamicObject> list = new ArrayList<>(Arrays.asList(logs));
			// Checks the status again on the loaded rows, keeping only those still equal to "3".
			list.removeIf(log -> !"3".equals(log.getString("handle_status")));

			if (ObjectUtils.isEmpty(list)){
				return;
			}

			// Logs are handled one after another on this thread, so an exception from one subclass
			// call stops the remaining ones.
			for (DynamicObject log:list){
				querySelectResult(log);
			}
		}
	}

	public abstract void querySelectResult(DynamicObject selectLog);
        
    protected void recoverMainInvoiceStatus(Map<String, String> serialNoStatusMap) {
		recoverMainInvoiceStatus(serialNoStatusMap, "");
	}

	/**
	 * A null or empty map does nothing; otherwise the whole map goes to
	 * DeductInvoiceOperateService with "0" and the select operation type.
	 */
	protected void recoverMainInvoiceStatus(Map<String, String> serialNoStatusMap, String selectOperaType) {
		if (!CollectionUtils.isEmpty(serialNoStatusMap)) {
			LOGGER.info("恢复勾选中状态:{}", serialNoStatusMap);
			DeductInvoiceOperateService operateService = new DeductInvoiceOperateService();
			operateService.updateMainInvoiceSelecting(serialNoStatusMap, "0", selectOperaType);
		}
	}

	protected Map<String, DynamicObject> getSelectAccount(String batchNo) {
		return getSelectAccount(batchNo,"");
	}

	/**
	 * Keys each account row of the batch by getBillNo so that response entries can be matched back
	 * to it; if two rows share a key, only the last one stays in the map.
	 */
	protected Map<String, DynamicObject> getSelectAccount(String batchNo,String billType) {

		QFilter batchNoFilter = new QFilter("batch_no", "=", batchNo);

		DynamicObject[] selectAccounts = BusinessDataServiceHelper.load("rim_select_account", SELECT_ACCOUNT_FILEDS, batchNoFilter.toArray());

		Map<String, DynamicObject> selectAccountMap = new HashMap<>(selectAccounts.length);
		for (DynamicObject selectAccount : selectAccounts) {
			String billNo = getBillNo(selectAccount.getString("invoice_code"), selectAccount.getString("invoice_no"),
					billType, selectAccount.getDate("invoice_date"));
			selectAccountMap.put(billNo, selectAccount);
		}
		return selectAccountMap;
	}

	protected String getBillNo(String invoiceCode, String invoiceNo) {
		return getBillNo(invoiceCode, invoiceNo,"",null);
	}

	/**
	 * With billType "2" the key also carries the formatted invoice date, so the same code and
	 * number on two dates give two keys. Any other billType, including empty, uses code and number
	 * alone, so the map and the lookups must use the same billType.
	 */
	protected String getBillNo(String invoiceCode, String invoiceNo,String billType,Date invoiceDate) {
		if ("2".equals(billType)){
			return CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo) + DateUtils.format(invoiceDate);
		}
		return CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
	}

	/**
	 * Fallback lookup that scans the map values comparing electronic_no; it returns null for an
	 * empty map, a blank number or no match.
	 */
	protected DynamicObject getAccountByElectronicNo(Map<String, DynamicObject> selectAccountMap, String electronicNo) {
		if (!ObjectUtils.isEmpty(selectAccountMap) && !StringUtils.isEmpty(electronicNo)) {
			for (DynamicObject dynamicObject : selectAccountMap.values()) {
				if (StringUtils.equals(electronicNo, dynamicObject.getString("electronic_no"))) {
					return dynamicObject;
				}
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * Marks the account row of each failure entry with handle_status "1", the truncated
	 * description and the entryResult value, and records its serial number and flag for restoring.
	 * Entries that match no row, by key or by electronic number, are skipped.
	 */
	public Map<String, String> getFailRecordedAccount(JSONArray failArray, Map<String, DynamicObject> selectAccountMap,
				List<DynamicObject> updateAccountList, String description, String billType) {
			Map<String, String> serialNoStatusMap = Maps.newHashMap();
			if (!CollectionUtils.isEmpty(failArray)) {
				for (int i = 0; i < failArray.size(); i++) {
					JSONObject fail = failArray.getJSONObject(i);
					String mapKey = getBillNo(fail.getString("invoiceCode"), fail.getString("invoiceNo"), billType, fail.getDate("invoiceDate"));
					DynamicObject updateAccount = selectAccountMap.get(mapKey);
					if (updateAccount == null) {
						// When the code-number key finds nothing, the response's invoiceNo is
						// tried as an electronic number.
						updateAccount = getAccountByElectronicNo(selectAccountMap, fail.getString("invoiceNo"));
					}
					if (updateAccount == null) {
						continue;
					}
					updateAccount.set("handle_status", "1");
					updateAccount.set("description", subDescription(fail.getString("description")));
					updateAccount.set("select_result", fail.getString("entryResult"));
					updateAccount.set("update_time", new Date());
					// The queued object is the same one held in the map, so a later save persists
					// these changes.
					updateAccountList.add(updateAccount);

					setFailInvoiceRecorded(serialNoStatusMap, updateAccount);
				}
			} else if (updateAccountList.isEmpty()) {
				// 勾选异常直接整批次失败
				for (Map.Entry<String, DynamicObject> entry : selectAccountMap.entrySet()) {
					// Only reached when the failure array is empty and nothing has been queued
					// yet; every row of the batch then fails with select_result "31" and the
					// caller's description.
					DynamicObject failAccount = entry.getValue();
					failAccount.set("handle_status", "1");
					failAccount.set("select_result", "31");
					failAccount.set("description", description);
					failAccount.set("update_time", new Date());
					updateAccountList.add(failAccount);

					setFailInvoiceRecorded(serialNoStatusMap, failAccount);
				}
			}
			return serialNoStatusMap;
		}

		/**
		 * Fails every row of the batch with select_result "43" and collects flags by the
		 * recorded-status rule in setFailInvoiceRecorded.
		 */
		public Map<String, String> getRecordAccountDiscardTask(Map<String, DynamicObject> selectAccountMap,
				List<DynamicObject> updateAccountList, String description) {
			Map<String, String> serialNoStatusMap = Maps.newHashMap();
			for (Map.Entry<String, DynamicObject> entry : selectAccountMap.entrySet()) {
				DynamicObject failAccount = entry.getValue();
				failAccount.set("handle_status", "1");
				failAccount.set("select_result", "43");
				failAccount.set("description", description);
				failAccount.set("update_time", new Date());
				updateAccountList.add(failAccount);

				// 勾选异常还原原来的已勾选状态
				setFailInvoiceRecorded(serialNoStatusMap, failAccount);
			}

			return serialNoStatusMap;
		}

		/**
		 * Rows without serial_no are left out; an empty pre_authenticate_flag becomes "01", so a
		 * row with serial S1 and no flag gives S1 -> "01". When a serial number repeats, the last
		 * value wins.
		 */
		private void setFailInvoiceRecorded(Map<String, String> serialNoStatusMap, DynamicObject failAccount) {
			if (StringUtils.isNotEmpty(failAccount.getString("serial_no"))) {
				String preAuthenticateFlag = failAccount.getString("pre_authenticate_flag");
				if (StringUtils.isEmpty(preAuthenticateFlag)) {
					preAuthenticateFlag = "01";
				}
				serialNoStatusMap.put(failAccount.getString("serial_no"), preAuthenticateFlag);
			}
		}

		/**
		 * Restores the statuses, then saves the log, then the account rows, all in one required
		 * transaction; any error is logged, marked for rollback and rethrown to the caller.
		 */
		protected void save(DynamicObject selectLog, List<DynamicObject> updateAccountList,
				Map<String, String> serialNoStatusMap) {
			try (TXHandle h = TX.required()) {
				try {
					recoverMainInvoiceStatus(serialNoStatusMap);
					SaveServiceHelper.save(new DynamicObject[] { selectLog });
					SaveServiceHelper.save(updateAccountList.toArray(new DynamicObject[updateAccountList.size()]));

				} catch (Throwable e) {
					LOGGER.error("勾选日志/台账失败", e);
					h.markRollback();
					throw e;
				}
			}
		}

		/**
		 * Same as getRecordAccountDiscardTask, except that flags come from setFailInvoiceStatus,
		 * which derives them from select_status when they are missing.
		 */
		public Map<String, String> getSelectAccountDiscardTask(Map<String, DynamicObject> selectAccountMap,
				List<DynamicObject> updateAccountList, String description) {
			Map<String, String> serialNoStatusMap = Maps.newHashMap();
			for (Map.Entry<String, DynamicObject> entry : selectAccountMap.entrySet()) {
				DynamicObject failAccount = entry.getValue();
				failAccount.set("handle_status", "1");
				failAccount.set("select_result", "43");
				failAccount.set("description", description);
				failAccount.set("update_time", new Date());
				updateAccountList.add(failAccount);

				// 勾选异常还原原来的已勾选状态
				setFailInvoiceStatus(serialNoStatusMap, failAccount);
			}

			return serialNoStatusMap;
		}

		/**
		 * Counterpart of getFailRecordedAccount for selection results: the row takes the
		 * response's selectResult and the text from getSelectMsg, not entryResult and the raw
		 * description.
		 */
		public Map<String, String> getFailStatusMap(JSONArray failArray, Map<String, DynamicObject> selectAccountMap,
				List<DynamicObject> updateAccountList, String description, String billType) {
			Map<String, String> serialNoStatusMap = Maps.newHashMap();
			if (!CollectionUtils.isEmpty(failArray)) {
				for (int i = 0; i < failArray.size(); i++) {
					JSONObject fail = failArray.getJSONObject(i);
					String mapKey = getBillNo(fail.getString("invoiceCode"), fail.getString("invoiceNo"), billType, fail.getDate("invoiceDate"));
					DynamicObject updateAccount = selectAccountMap.get(mapKey);
					if (updateAccount == null) {
						updateAccount = getAccountByElectronicNo(selectAccountMap, fail.getString("invoiceNo"));
					}
					if (updateAccount == null) {
						continue;
					}
					String selectResult = fail.getString("selectResult");
					// Any selectResult beginning with "8-" is stored as plain "8", so "8-12"
					// becomes "8"; other values, null included, are stored as given.
					if (StringUtils.isNotEmpty(selectResult) && selectResult.startsWith("8-")) {
						selectResult = "8";
					}
					updateAccount.set("handle_status", "1");
					updateAccount.set("select_result", selectResult);
					updateAccount.set("description", getSelectMsg(fail));
					updateAccount.set("update_time", new Date());
					updateAccountList.add(updateAccount);

					setFailInvoiceStatus(serialNoStatusMap, updateAccount);
				}
			} else if (updateAccountList.isEmpty()) {
				// 勾选异常直接整批次失败
				for (Map.Entry<String, DynamicObject> entry : selectAccountMap.entrySet()) {
					// Same whole-batch failure as in getFailRecordedAccount, but the flags follow
					// setFailInvoiceStatus.
					DynamicObject failAccount = entry.getValue();
					failAccount.set("handle_status", "1");
					failAccount.set("select_result", "31");
					failAccount.set("description", description);
					failAccount.set("update_time", new Date());
					updateAccountList.add(failAccount);

					setFailInvoiceStatus(serialNoStatusMap, failAccount);
				}
			}
			return serialNoStatusMap;
		}

			public void updateMainSaveLog(Map<String, String> serialNoStatusMap, DynamicObject selectLog, List<DynamicObject> updateAccountList) {
				updateMainSaveLog(serialNoStatusMap,selectLog,updateAccountList,"");
			}

			/**
			 * Unlike save, this stamps the log's update_time and passes the select operation type
			 * on to the status restore; the transaction and rollback handling are the same.
			 */
			public void updateMainSaveLog(Map<String, String> serialNoStatusMap, DynamicObject selectLog, List<DynamicObject> updateAccountList, String selectOperaType) {
				try (TXHandle h = TX.required()) {
					try {
						recoverMainInvoiceStatus(serialNoStatusMap, selectOperaType);
						selectLog.set("update_time", new Date());
						SaveServiceHelper.save(new DynamicObject[] { selectLog });
						SaveServiceHelper.save(updateAccountList.toArray(new DynamicObject[updateAccountList.size()]));

					} catch (Throwable e) {
						LOGGER.error("勾选日志/台账失败", e);
						h.markRollback();
						throw e;
					}
				}
			}

		/**
		 * Cuts non-blank text to its first 100 characters; null, blank or shorter text is returned
		 * unchanged.
		 */
		protected String subDescription(String description) {
			if (StringUtils.isNotBlank(description) && description.length() > 100) {
				description = description.substring(0, 100);
			}
			return description;
		}

		/**
		 * Returns null here; subclasses that perform a selection override it.
		 */
		protected JSONObject doSelect(Long orgId, JSONObject param) {
			return null;
		}

		/**
		 * Uses the response's description, falling back to the display name of the selectResult
		 * combo item on rim_select_account, and caps the text at 100 characters; a null entry
		 * gives an empty string.
		 */
		protected String getSelectMsg(JSONObject fail) {
			if (fail == null) {
				return "";
			}
			String msg = fail.getString("description");
			if (StringUtils.isEmpty(msg)) {
				msg = kd.imc.rim.common.utils.MetadataUtil.getComboItemName("rim_select_account", "select_result", fail.getString("selectResult"));
			}
			if (StringUtils.isNotBlank(msg) && msg.length() > 100) {
				msg = msg.substring(0, 100);
			}
			return msg;
		}

	public void saveAccountRecorded(Map<String, String> serialNoStatusMap, DynamicObject selectLog, List<DynamicObject> updateAccountList){
		saveAccountRecorded(serialNoStatusMap,selectLog,updateAccountList,"");
	}

	/**
	 * Same order and rollback as save, but restores the recorded status through
	 * recoverMainInvoiceRecordedStatus.
	 */
	public void saveAccountRecorded(Map<String, String> serialNoStatusMap, DynamicObject selectLog, List<DynamicObject> updateAccountList, String selectOperaType) {
		try (TXHandle h = TX.required()) {
			try {
				recoverMainInvoiceRecordedStatus(serialNoStatusMap, selectOperaType);
				SaveServiceHelper.save(new DynamicObject[]{selectLog});
				SaveServiceHelper.save(updateAccountList.toArray(new DynamicObject[updateAccountList.size()]));

			} catch (Throwable e) {
				LOGGER.error("勾选日志/台账失败", e);
				h.markRollback();
				throw e;
			}
		}
	}

	/**
	 * Sets this tenant's rim_invoice rows that are in tax_recorded_status "11" and whose serial
	 * number is in the map back to the mapped status, defaulting to "01", then does the same on
	 * each invoice type's own entity.
	 */
	private void recoverMainInvoiceRecordedStatus(Map<String, String> serialNoStatusMap, String selectOperaType) {
		if (!CollectionUtils.isEmpty(serialNoStatusMap)) {
			LOGGER.info("入账申请失败：回滚入账状态:{}", serialNoStatusMap);
			QFilter invoiceFilter = new QFilter("serial_no", "in", serialNoStatusMap.keySet());
			String tenantNo = TenantUtils.getTenantNo();
			QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
			QFilter taxRecordedStatusFilter = new QFilter("tax_recorded_status", "in", "11");
			DynamicObject[] mainDynamicObjects = BusinessDataServiceHelper.load("rim_invoice", MetadataUtil.getFields("rim_invoice"),
					new QFilter[] { invoiceFilter, taxRecordedStatusFilter, tenantFilter });
			if (mainDynamicObjects == null || mainDynamicObjects.length == 0) {
				LOGGER.info("不存在需要回滚入账状态的发票数据");
				return;
			}
			// 更新台账
			if (mainDynamicObjects != null && mainDynamicObjects.length > 0) {
				// Groups serial numbers by invoice_type_id so that each type's entity is loaded
				// only once; for example, invoices a, b and c of types 1, 1 and 2 give {1=[a,b],
				// 2=[c]}.
				Map<Long, List<String>> typeMap = new HashMap<>(8);
				for (DynamicObject mainDynamicObject : mainDynamicObjects) {
					String serialNo = mainDynamicObject.getString("serial_no");
					Long typeId = mainDynamicObject.getLong("invoice_type_id");
					List<String> list = typeMap.getOrDefault(typeId, new ArrayList<>(8));
					list.add(serialNo);
					typeMap.put(typeId, list);

					mainDynamicObject.set("tax_recorded_status", serialNoStatusMap.getOrDefault(mainDynamicObject.getString("serial_no"), "01"));
					mainDynamicObject.set("modifytime", new Date());
					//自动入账的数据需要将是否自动入账扩展字段置为true
					if ("2".equals(selectOperaType)) {
						InvoiceSaveService.setExtInfo(mainDynamicObject, InvoiceSaveConstant.EXT_AUTO_RZ_FLAG, "1");
					}
				}
				// Type entities are saved first and the main rows last, in one transaction that is
				// rolled back and rethrown on error; the main rows were already changed in memory
				// before it opened.
				try (TXHandle h = TX.required()) {
					try {
						for (Map.Entry<Long, List<String>> entry : typeMap.entrySet()) {
							if (ObjectUtils.isEmpty(entry)) {
								continue;
							}
							String entity = InputInvoiceTypeEnum.getEntity(entry.getKey());
							DynamicObject[] invoiceList = InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, entry.getValue());
							if (ArrayUtils.isEmpty(invoiceList)) {
								continue;
							}
							for (DynamicObject bodyDynamicObject : invoiceList) {
								bodyDynamicObject.set("tax_recorded_status", serialNoStatusMap.getOrDefault(bodyDynamicObject.getString("serial_no"), "01"));
								bodyDynamicObject.set("modifytime", new Date());
							}
							SaveServiceHelper.save(invoiceList);
						}
						SaveServiceHelper.save(mainDynamicObjects);
						// The per-invoice log runs as a separate task carrying the request
						// context, and is submitted only after both saves have returned.
						ThreadPools.executeOnceIncludeRequestContext("AsyncDeductSelectService.saveRecordedInvoiceLog1", () -> saveLogRecordedFail(serialNoStatusMap));
					} catch (Throwable e) {
						h.markRollback();
						throw e;
					}
				}
			}
		}
	}

	/**
	 * Writes one tax_recorded log entry per serial number, holding the restored status and the
	 * current trace id.
	 */
	private void saveLogRecordedFail(Map<String, String> serialNoStatusMap) {
		if (!CollectionUtils.isEmpty(serialNoStatusMap)) {
			for (String serialNo : serialNoStatusMap.keySet()) {
				JSONObject info = new JSONObject();
				info.put("opeateType", ResManager.loadKDString("恢复入账处理中的入账状态", "AsyncDeductSelectService_0", "imc-rim-common", new Object[0]));
				info.put("tax_recorded_status", serialNoStatusMap.getOrDefault(serialNo, "01"));
				info.put("traceId", RequestContext.get().getTraceId());
				InvoiceLog.insert("tax_recorded", serialNo, info.toJSONString());
			}
		}
	}

	/**
	 * Applies a successful recording result: each JSON entry is matched by serial_no to this
	 * tenant's rim_invoice row and its type-entity row, and setRecordedInfo copies status,
	 * purpose, time and period onto both.
	 */
	public void updateSuccessRecordedInfo(List<JSONObject> updateInvoiceList) {
		LOGGER.info("入账申请成功，更新入账参数:" + updateInvoiceList);
		if (null != updateInvoiceList && updateInvoiceList.size() > 0) {
			// If two entries share a serial_no, the first one is kept.
			Map<String, JSONObject> serialNoMap = updateInvoiceList.stream().collect(Collectors.toMap(t -> t.getString("serial_no"), t -> t, (k1, k2) -> k1));
			QFilter invoiceFilter = new QFilter("serial_no", "in", serialNoMap.keySet());
			String tenantNo = TenantUtils.getTenantNo();
			QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
			DynamicObject[] mainDynamicObjects = BusinessDataServiceHelper.load("rim_invoice", MetadataUtil.getFields("rim_invoice"),
					new QFilter[] { invoiceFilter, tenantFilter });
			if (mainDynamicObjects == null || mainDynamicObjects.length == 0) {
				LOGGER.info("不存在需要更新税局入账的发票数据");
				return;
			}
			// 更新台账
			if (mainDynamicObjects != null && mainDynamicObjects.length > 0) {
				Map<Long, List<String>> typeMap = new HashMap<>(8);
				for (DynamicObject mainDynamicObject : mainDynamicObjects) {
					String serialNo = mainDynamicObject.getString("serial_no");
					Long typeId = mainDynamicObject.getLong("invoice_type_id");
					List<String> list = typeMap.getOrDefault(typeId, new ArrayList<>(8));
					list.add(serialNo);
					typeMap.put(typeId, list);

					JSONObject jsonObject = serialNoMap.get(mainDynamicObject.getString("serial_no"));
					setRecordedInfo(mainDynamicObject, jsonObject);

				}
				try (TXHandle h = TX.required()) {
					try {
						for (Map.Entry<Long, List<String>> entry : typeMap.entrySet()) {
							if (ObjectUtils.isEmpty(entry)) {
								continue;
							}
							String entity = InputInvoiceTypeEnum.getEntity(entry.getKey());
							DynamicObject[] invoiceList = InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, entry.getValue());
							if (ArrayUtils.isEmpty(invoiceList)) {
								continue;
							}
							for (DynamicObject bodyDynamicObject : invoiceList) {
								JSONObject jsonObject = serialNoMap.get(bodyDynamicObject.getString("serial_no"));
								setRecordedInfo(bodyDynamicObject, jsonObject);
								String recordedMxUuid = bodyDynamicObject.getString("recorded_mxuuid");
								String recordedRzUuid = bodyDynamicObject.getString("recorded_rzuuid");

								// 回填mxuuid和rzuuid
								if ((StringUtils.isBlank(recordedMxUuid) && StringUtils.isNotBlank(jsonObject.getString("mxuuid"))) ||
										StringUtils.isBlank(recordedRzUuid) && StringUtils.isNotBlank(jsonObject.getString("rzuuid"))) {
									// Fills both uuids from the response when either stored uuid
									// is blank and the response carries that one; otherwise the
									// stored values are kept.
									bodyDynamicObject.set("recorded_mxuuid", jsonObject.getString("mxuuid"));
									bodyDynamicObject.set("recorded_rzuuid", jsonObject.getString("rzuuid"));
								}
							}
							SaveServiceHelper.save(invoiceList);
						}
						// Main rows are saved last, inside the same transaction as the type
						// entities.
						SaveServiceHelper.save(mainDynamicObjects);
						ThreadPools.executeOnceIncludeRequestContext("AsyncDeductSelectService.saveRecordedInvoiceLog2", () -> saveLogRecordedSuccess(serialNoMap));
					} catch (Throwable e) {
						h.markRollback();
						throw e;
					}
				}
			}
		}
	}

	/**
	 * Logs one tax_recorded entry per serial number with the status and select_time from that
	 * serial's JSON entry; the trace id is read once and used for all entries.
	 */
	private void saveLogRecordedSuccess(Map<String, JSONObject> serialNoStatusMap) {
		if (!CollectionUtils.isEmpty(serialNoStatusMap)) {
			String traceId = RequestContext.get().getTraceId();
			for (Map.Entry<String, JSONObject> entry : serialNoStatusMap.entrySet()) {
				JSONObject info = new JSONObject();
				String serialNo = entry.getKey();
				JSONObject example = entry.getValue();
				info.put("opeateType", ResManager.loadKDString("入账成功，更新入账状态", "AsyncDeductSelectService_1", "imc-rim-common", new Object[0]));
				info.put("tax_recorded_status", example.getString("tax_recorded_status"));
				info.put("select_time", example.getDate("select_time"));
				info.put("traceId", traceId);
				InvoiceLog.insert("tax_recorded", serialNo, info.toJSONString());
			}
		}
	}

	/**
	 * Status and purpose both take tax_recorded_status. dktype "4" sets the time from select_time;
	 * dktype "5" sets the period from select_time and the time from lqTaxRecordedTime, parsed as
	 * yyyyMMdd, when present. Status "06" then clears purpose, time and period, overriding
	 * whatever dktype set.
	 */
	private void setRecordedInfo(DynamicObject mainDynamicObject, JSONObject jsonObject) {
		String dktype = jsonObject.getString("dktype");
		String taxRecordedStatus = jsonObject.getString("tax_recorded_status");
		mainDynamicObject.set("tax_recorded_status", taxRecordedStatus);
		mainDynamicObject.set("tax_recorded_purpose", taxRecordedStatus);

		if ("4".equals(dktype)) {
			mainDynamicObject.set("tax_recorded_time", jsonObject.getDate("select_time"));
		}

		if ("5".equals(dktype)) {
			mainDynamicObject.set("tax_recorded_period", jsonObject.getDate("select_time"));
			if (StringUtils.isNotBlank(jsonObject.getString("lqTaxRecordedTime"))) {
				mainDynamicObject.set("tax_recorded_time", DateUtils.stringToDate(jsonObject.getString("lqTaxRecordedTime"), "yyyyMMdd"));
			}
		}
		if ("06".equals(taxRecordedStatus)) {
			mainDynamicObject.set("tax_recorded_purpose", "");
			mainDynamicObject.set("tax_recorded_time", null);
			mainDynamicObject.set("tax_recorded_period", null);
		}
		mainDynamicObject.set("modifytime", new Date());
	}

	/**
	 * The default only writes an info log; subclasses whose channel supports this override it.
	 */
	public void queryRecordedCommitResult(DynamicObject selectLog) {
		LOGGER.info("该组织的收票通道暂不支持税局入账操作");
	}

	/**
	 * Empty default; subclasses that build per-invoice update data override it.
	 */
	public void setUpdateInvoiceData(JSONObject example, DynamicObject updateAccount, JSONObject successJson, String deductibleMode) {

	}

	/**
	 * Hands the batch update of selected invoices to DeductInvoiceOperateService.
	 */
	public void updateInvoiceData(String taxNo, JSONArray updateInvoiceArray, String deductibleMode) {
		DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
		deductInvoiceOperateService.updateBatchSelectedInvoice(updateInvoiceArray, deductibleMode, taxNo);
	}

	/**
	 * A missing or "5" flag is replaced from select_status: "1" gives "0", and anything else gives
	 * "1". For example, serial S1 with no flag and select_status "1" maps to "0". Rows without
	 * serial_no are skipped.
	 */
	public void setFailInvoiceStatus(Map<String, String> serialNoStatusMap, DynamicObject failAccount) {
		if (StringUtils.isNotEmpty(failAccount.getString("serial_no"))) {
			String preAuthenticateFlag = failAccount.getString("pre_authenticate_flag");
			if (StringUtils.isEmpty(preAuthenticateFlag) || "5".equals(preAuthenticateFlag)) {

				preAuthenticateFlag = "1".equals(failAccount.getString("select_status")) ? "0" : "1";
			}
			serialNoStatusMap.put(failAccount.getString("serial_no"), preAuthenticateFlag);
		}
	}
}
