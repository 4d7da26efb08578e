/*
 * Reads and updates deduction state on input invoices, which live as one main row in rim_invoice
 * plus a detail row in an entity picked per invoice type by InputInvoiceTypeEnum.getEntity. The
 * update methods share one pattern. They load the main rows by serial number, group serial numbers
 * by invoice type id and change fields on each main row. Then, inside one TX.required transaction,
 * they load each type's detail rows, apply the same changes, save them, save the main rows, and
 * mark rollback and rethrow on any Throwable. Select, transfer and agricultural handling updates
 * also call informEkService so extension hooks see the outcome, and operation logs go through
 * InvoiceLog, mostly on a separate pooled task. Two fixed pools of six threads run batched
 * authenticate-flag updates and the saves of downloaded invoices.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.model.InvoiceSelect;
import kd.imc.rim.common.ek.service.InvoiceSelectService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 收票服务-操作服务
 */
public class DeductInvoiceOperateService {

	private static Log LOGGER = LogFactory.getLog(DeductInvoiceOperateService.class);
	/**
	 * Key read from the rim_deduction config; a value of "1" makes the cancel modes (-1, -4, -2)
	 * in updateBatchSelectedInvoice copy pre_authenticate_flag from the latest select account
	 * record.
	 */
	private static final String RESET_READYSELECT_KEY = "reset_readyselect";

	/**
	 * Thread count of checkThreadPool, also passed to CommonUtils.futureWait in
	 * asyncSaveDownInvoice together with the running task index.
	 */
	private final static int CHECKTHREADPOOL_SIZE = 6;
	/**
	 * Shared by all instances and callers; runs one DeductionTableSaveTask per downloaded invoice.
	 */
	private static ThreadPool checkThreadPool = ThreadPools.newFixedThreadPool("Down_invoice_check_thread", CHECKTHREADPOOL_SIZE);

	/**
	 * Thread count of authenticateThreadPool, passed to CommonUtils.futureWait in
	 * updateAuthenticateFlag.
	 */
	private final static int AUTHENTICATETHREADPOOL_SIZE = 6;
	/**
	 * Shared by all instances; runs one UpdateAuthenticateFlagTask per page of invoice ids.
	 */
	private static ThreadPool authenticateThreadPool = ThreadPools.newFixedThreadPool("upate_authenticate_thread", AUTHENTICATETHREADPOOL_SIZE);

	/**
	 * 查询增值税发票数据
	 * 
	 * @param qFilters
	 * 
	 * @param mainFields
	 * @return
	 */
	public List<Map<String, Object>> queryVatDeductInvoiceData(QFilter[] qFilters, String mainFields) {
		// Returns an empty list, never null, when the query finds nothing; otherwise one map per
		// row, in query order.
		List<Map<String, Object>> invoiceList = new ArrayList<>();
		DynamicObjectCollection mainCollection = queryDeductMainInvoiceData(qFilters, mainFields);
		if (!CollectionUtils.isEmpty(mainCollection)) {
			for (DynamicObject object : mainCollection) {
				Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(object);
				invoiceList.add(map);
			}
		}
		return invoiceList;
	}

	/**
	 * 查询抵扣主发票数据
	 * 
	 * @param qFilters
	 * @param mainFields
	 * @return
	 */
	public DynamicObjectCollection queryDeductMainInvoiceData(QFilter[] qFilters, String mainFields) {
		// Plain query on rim_invoice with only the columns listed in mainFields; the filters are
		// passed through unchanged.
		DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", mainFields, qFilters);
		return collection;
	}

	/**
	 * 获取非增值票信息
	 */
	public List<Map<String, Object>> queryNoVatDedectInvoiceData(QFilter[] qFilters, String mainFields) {
		// Each main row is merged with its type-specific detail row, so the result carries main
		// and detail fields in one map per invoice.
		List<Map<String, Object>> invoiceList = new ArrayList<>();
		DynamicObjectCollection mainCollection = queryDeductMainInvoiceData(qFilters, mainFields);
		if (!CollectionUtils.isEmpty(mainCollection)) {
			// 查询发票明细
			List<Map<String, DynamicObject>> details = queryDetail(mainCollection);
			// queryDetail keeps the order of mainCollection, so results follow the query order.
			for (Map<String, DynamicObject> map : details) {
				DynamicObject mainObj = map.get("main");
				Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj);
				Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(map.get("detail"));
				Map<String, Object> xbrlMap = DynamicObjectUtil.dynamicObjectToMap(map.get("xbrl"));
				InvoiceConvertService.putAll(mainMap, bodyMap);
				InvoiceConvertService.putAll(mainMap, xbrlMap);
				Long invoiceType = null;
				// invoice_type may come back as a reference object or as a plain id, depending on
				// the selected fields. If the reference read or its id lookup throws, the catch
				// reads the field as a long instead.
				try {
					DynamicObject invoiceTypeObj = mainObj.getDynamicObject("invoice_type");
					invoiceType = invoiceTypeObj.getLong("id");
				} catch (Exception e) {
					invoiceType = mainObj.getLong("invoice_type");
				}
				// The type id and the detail map are handed over together so amounts can be
				// adjusted per type before the merged map is kept.
				InvoiceConvertService.updateAirInvocieAmount(invoiceType, mainMap, bodyMap);
				invoiceList.add(mainMap);
			}
		}
		return invoiceList;
	}

	/**
	 * Groups serial numbers by detail entity name, loads each group with one call, indexes the
	 * loaded rows by serial_no, then pairs every main row with its detail row in input order. For
	 * example, three rows of types A, A and B cost two loads, one per entity. A main row whose
	 * detail was not loaded gets a null "detail" entry.
	 */
	private static List<Map<String, DynamicObject>> queryDetail(DynamicObjectCollection mainCollection) {

		List<Map<String, DynamicObject>> invoiceList = new ArrayList<>(mainCollection.size());

		Map<String, List<String>> typeSerialMap = new HashMap<>();

		for (DynamicObject obj : mainCollection) {
			Long invoiceType = obj.getLong("invoice_type");
			String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
			// getOrDefault hands back a fresh list for a new entity, so the put below is needed to
			// keep it in the map.
			List<String> list = typeSerialMap.getOrDefault(entity, new ArrayList<>());
			list.add(obj.getString("serial_no"));
			typeSerialMap.put(entity, list);
		}

		String tenantNo = TenantUtils.getTenantNo();

		Map<String, DynamicObject> bodyMap = new HashMap<>(16);

		for (Map.Entry<String, List<String>> entry : typeSerialMap.entrySet()) {

			// One query per detail entity, with all serial numbers of that entity at once.
			DynamicObject[] dynamics = InvoiceQueryService.loadBySerialNo(entry.getKey(), tenantNo,
					entry.getValue().toArray(new String[entry.getValue().size()]));
			if (dynamics != null) {
				for (DynamicObject obj : dynamics) {
					// If a serial number occurs twice among the loaded rows, the later row
					// replaces the earlier one.
					bodyMap.put(obj.getString("serial_no"), obj);
				}
			}
		}

		for (DynamicObject object : mainCollection) {
			String serialNo = object.getString("serial_no");
			Map<String, DynamicObject> map = new HashMap<>(4);
			map.put("main", object);
			// Holds null when no detail row exists for this serial number.
			map.put("detail", bodyMap.get(serialNo));
			invoiceList.add(map);
		}
		return invoiceList;
	}

	/**
	 * 更新发票勾选/预抵扣状态
	 * 
	 * @param updateSelectInvoiceArray
	 * @param deductibleMode
	 */
	@SdkDeprecated
	public void updateBatchSelectedInvoice(JSONArray updateSelectInvoiceArray, String deductibleMode) {
		// Passes a null tax number, so isSetHgjksTaxNo is always false and no buyer or dept tax
		// number is filled.
		updateBatchSelectedInvoice(updateSelectInvoiceArray, deductibleMode, null);
	}

	/**
	 * Applies select or cancel results to the main and detail rows of each listed invoice, in one
	 * transaction, then notifies the extension service and logs. Each input entry needs serial_no
	 * and an authenticate_flag. The optional fields, such as tax_period, operate_time,
	 * select_time, deduction_purpose and effective_tax_amount, are read by setUpdateSelectValus.
	 */
	public void updateBatchSelectedInvoice(JSONArray updateSelectInvoiceArray, String deductibleMode, String taxNo) {
		LOGGER.info("\u66f4\u65b0\u62b5\u6263\u52fe\u9009/\u9884\u62b5\u6263\u53c2\u6570:" + updateSelectInvoiceArray);

		// 抵扣结果为空，不处理
		if (!CollectionUtils.isEmpty(updateSelectInvoiceArray)) {
			Map<String, JSONObject> invoiceMap = new HashMap<>(8);
			List<String> serialNoList = new ArrayList<>(8);
			// 数据遍历
			for (int i = 0; i < updateSelectInvoiceArray.size(); i++) {
				JSONObject example = updateSelectInvoiceArray.getJSONObject(i);
				// The input JSON objects are changed in place: a blank deduction_purpose becomes 1
				// and a blank manage_status becomes 0 before any row is touched.
				if (StringUtils.isBlank(example.get("deduction_purpose"))) {
					example.put("deduction_purpose", 1);
				}
				if (StringUtils.isBlank(example.get("manage_status"))) {
					example.put("manage_status", 0);
				}
				String serialNo = example.getString("serial_no");
				serialNoList.add(serialNo);
				// With duplicate serial numbers the later entry wins in invoiceMap, while
				// serialNoList keeps every occurrence for the query and the extension
				// notification.
				invoiceMap.put(serialNo, example);
			}
			// 查询发票明细
			String tenantNo = TenantUtils.getTenantNo();
			// Only serial numbers found in rim_invoice for the current tenant are processed; input
			// entries with no stored invoice are skipped silently.
			DynamicObject[] mainDynamicObjects = InvoiceQueryService.loadAllBySerialNo("rim_invoice", tenantNo, serialNoList);
			InvoiceSaveService service = new InvoiceSaveService();
			String presetDeductionPurpose = "";
			Map<String, String> presetDeductionPurposeMap = new HashMap<>(8);
			String resetReadyselect = RimConfigUtils.getConfig("rim_deduction", RESET_READYSELECT_KEY);
			// A value of "1" turns off the operate_time check in setUpdateSelectValus, so older
			// results can overwrite newer ones.
			String compareOptimeConfig = ImcConfigUtil.getValue("rim_deduction", "not_compare_optime");
			if (mainDynamicObjects != null && mainDynamicObjects.length > 0) {
				Map<String, String> invoiceInfo = Maps.newHashMap();
				Map<Long, List<String>> typeMap = new HashMap<>(8);
				for (DynamicObject mainDynamicObject : mainDynamicObjects) {
					String serialNo = mainDynamicObject.getString("serial_no");
					Long typeId = mainDynamicObject.getLong("invoice_type_id");

					List<String> list = typeMap.getOrDefault(typeId, new ArrayList<>(8));
					list.add(serialNo);
					typeMap.put(typeId, list);

					// The input entry for this row; lookups work because the rows were loaded by
					// these same serial numbers.
					JSONObject example = invoiceMap.get(serialNo);
					// Kept per serial number, so the body-row pass below uses each invoice's own
					// preset purpose.
					presetDeductionPurpose = mainDynamicObject.getString("preset_deduction_purpose");
					presetDeductionPurposeMap.put(serialNo, presetDeductionPurpose);
					// Cancel modes only. The cancel type from the input is stored, and with the
					// reset config on, the latest select account flag is injected. If that flag is
					// "4", setUpdateSelectValus sets authenticate_flag to 4 and skips its other
					// updates.
					if ("-1".equals(deductibleMode) || "-4".equals(deductibleMode) || "-2".equals(deductibleMode)) {
						mainDynamicObject.set("cancel_select_type", example.getString("cancel_select_type"));
						if (StringUtils.equals("1", resetReadyselect)) {
							example.put("pre_authenticate_flag", getPreAuthenticateFlag(serialNo));
						}
					}
					// The main row is updated first. Its log entry in invoiceInfo is overwritten
					// by the detail pass below, because both use the serial number as key.
					setUpdateSelectValus(example, mainDynamicObject, presetDeductionPurpose, invoiceInfo, compareOptimeConfig);

					String authenticateFlag = example.getString("authenticate_flag");
					// For the HGJKS type, an empty stored buyer_tax_no is filled with the caller's
					// tax number, but only when the new flag is "0" or "1".
					if (InputInvoiceTypeEnum.HGJKS.getCode().equals(typeId) && isSetHgjksTaxNo(mainDynamicObject.getString("buyer_tax_no"), taxNo, authenticateFlag)) {
						mainDynamicObject.set("buyer_tax_no", taxNo);
					}
					// Main-row bookkeeping runs after all field changes, so it sees the final
					// authenticate state before the save.
					service.setMainInvoiceInfo(mainDynamicObject);
				}
				// Detail saves, the main save and the extension notification share one
				// transaction. A failure in any of them, including an extension hook, rolls back
				// every row of this call.
				try (TXHandle h = TX.required()) {
					try {
						for (Map.Entry<Long, List<String>> entry : typeMap.entrySet()) {
							if (ObjectUtils.isEmpty(entry)) {
								continue;
							}
							String entity = InputInvoiceTypeEnum.getEntity(entry.getKey());
							// Detail rows are loaded fresh for each type entity; a type with no
							// detail rows is skipped and only its main row is saved.
							DynamicObject[] invoiceList = InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, entry.getValue());
							if (ArrayUtils.isEmpty(invoiceList)) {
								continue;
							}
							for (DynamicObject bodyDynamicObject : invoiceList) {
								String serialNo = bodyDynamicObject.getString("serial_no");
								JSONObject example = invoiceMap.get(serialNo);
								// Each body row gets the preset purpose of its own main invoice.
								setUpdateSelectValus(example, bodyDynamicObject, presetDeductionPurposeMap.get(serialNo), invoiceInfo, compareOptimeConfig);

								// Detail rows of rim_inv_custom get the same empty tax number fill
								// as the main row, on their dept_tax_no field.
								if ("rim_inv_custom".equals(entity) && isSetHgjksTaxNo(bodyDynamicObject.getString("dept_tax_no"), taxNo, example.getString("authenticate_flag"))) {
									bodyDynamicObject.set("dept_tax_no", taxNo);
								}
							}
							SaveServiceHelper.save(invoiceList);
						}
						// Main rows are saved after all detail entities.
						SaveServiceHelper.save(mainDynamicObjects);

						// 回写二开
						informEkService(serialNoList, deductibleMode);
						// The log is written on a separate task that carries the request context.
						// It runs outside this transaction, so a later rollback does not remove
						// it.
						ThreadPools.executeOnceIncludeRequestContext("DeductInvoiceOperateService.saveInvoiceLog3",
								() -> InvoiceLog.insert("deduct_authenticate", invoiceInfo));
					} catch (Throwable e) {
						h.markRollback();
						throw e;
					}
				}
			}
		}
	}

	private boolean isSetHgjksTaxNo(String buyerTaxNo, String taxNo, String authenticateFlag) {
		// True only when the stored number is empty, a tax number was given and the flag is "0" or
		// "1". For example, stored "", taxNo given and flag "1" gives true; the same with flag "2"
		// gives false.
		return StringUtils.isEmpty(buyerTaxNo) && StringUtils.isNotEmpty(taxNo)
				&& ("0".equals(authenticateFlag) || "1".equals(authenticateFlag));
	}

	private String getPreAuthenticateFlag(String serialNo) {
		String preAuthenticateFlag = "";
		// Only records with select_result 1 and select_status 1 count; the newest by update_time
		// is taken, and an empty string comes back when none exists.
		QFilter selectAccountFilter = new QFilter("serial_no", "=", serialNo).and("select_result", "=", "1").and("select_status", "=", "1");
		DynamicObjectCollection querys = QueryServiceHelper.query("rim_select_account", "pre_authenticate_flag", selectAccountFilter.toArray(), "update_time desc", 1);
		if (!CollectionUtils.isEmpty(querys)) {
			preAuthenticateFlag = querys.get(0).getString("pre_authenticate_flag");
		}
		return preAuthenticateFlag;
	}

	/**
	 * Copies one input entry onto a main or detail row and records a log entry in invoiceInfo.
	 * Guards run in a fixed order, and the early returns leave the row unchanged except for
	 * modifytime and add no log entry. After the guards, flags other than "1" and "4" clear the
	 * selection fields, while "1" and "4" write the selection data.
	 */
	private void setUpdateSelectValus(JSONObject example, DynamicObject dynamicObject, String presetDeductionPurpose, Map<String, String> invoiceInfo, String compareOptimeConfig) {
		JSONObject info = new JSONObject();
		String serialNo = example.getString("serial_no");
		// Set before any guard, so even skipped rows get a new modify time when saved.
		dynamicObject.set("modifytime", new Date());
		String authenticateFlag = example.getString("authenticate_flag");
		info.put("traceId", RequestContext.get().getTraceId());
		// A select result without a tax period must not overwrite a row already in state 1, 2 or
		// 3.
		if ("1".equals(authenticateFlag) && StringUtils.isEmpty(example.getString("tax_period"))) {
			String preAuthenticate = dynamicObject.getString("authenticate_flag");
			if ("1".equals(preAuthenticate) || "2".equals(preAuthenticate) || "3".equals(preAuthenticate)) {
				return;
			}
		}
		info.put("authenticateFlag", authenticateFlag);
		String preAuthenticateFlag = example.getString("pre_authenticate_flag");
		// A preset flag of "4" is stored as the authenticate_flag directly and logged; the input's
		// own flag and the other fields are ignored.
		if (StringUtils.equals("4", preAuthenticateFlag)) {
			dynamicObject.set("authenticate_flag", preAuthenticateFlag);
			invoiceInfo.put(serialNo, info.toJSONString());
			return;
		}
		Date operateTime = example.getDate("operate_time");
		// Rejects results older than the last one applied. For example, stored 10:00 and input
		// 09:00 returns with no change; equal times pass, because compareTo is then 0. With the
		// config value "1", the check is skipped and tax_operatetime is left as it is.
		if (operateTime != null && !"1".equals(compareOptimeConfig)) {
			Date taxOperatetime = dynamicObject.getDate("tax_operatetime");
			if (taxOperatetime != null && operateTime.compareTo(taxOperatetime) < 0) {
				return;
			} else {
				dynamicObject.set("tax_operatetime", operateTime);
			}
		}
		dynamicObject.set("authenticate_flag", authenticateFlag);
		// Any flag other than "1" or "4" counts as unselected: selection time, tax period and
		// non-deductible type are cleared.
		if (!"1".equals(authenticateFlag) && !"4".equals(authenticateFlag)) {
			dynamicObject.set("select_time", null);
			dynamicObject.set("tax_period", null);
			dynamicObject.set("not_deductible_type", null);
			// An unselected invoice falls back to its stored preset purpose, or to an empty
			// purpose when there is none.
			if (StringUtils.isNotEmpty(presetDeductionPurpose)) {
				dynamicObject.set("deduction_purpose", presetDeductionPurpose);
			} else {
				// 确保不抵扣时，抵扣状态为空
				dynamicObject.set("deduction_purpose", "");
			}
		} else {
			// An absent select_time keeps the stored value instead of clearing it.
			if (example.getDate("select_time") != null) {
				dynamicObject.set("select_time", example.getDate("select_time"));
			}

			dynamicObject.set("manage_status", example.getString("manage_status"));
			// An effective tax amount from the input wins. Otherwise a stored zero is replaced by
			// total_tax_amount or tax_amount, looked up in that order through
			// CommonUtils.getJsonValue.
			if (StringUtils.isNotEmpty(example.getString("effective_tax_amount"))) {
				dynamicObject.set("effective_tax_amount", example.getString("effective_tax_amount"));
			} else {
				BigDecimal effective_tax_amount = dynamicObject.getBigDecimal("effective_tax_amount");
				// 有效税额为0时，取总税额或税额
				if (effective_tax_amount.compareTo(BigDecimal.ZERO) == 0) {
					Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(dynamicObject);
					dynamicObject.set("effective_tax_amount", CommonUtils.getJsonValue(map, BigDecimal.class, "total_tax_amount", "tax_amount"));
				}
			}
			String taxPeriod = example.getString("tax_period");
			if (StringUtils.isNotEmpty(taxPeriod)) {
				// The input period is a six-digit year and month and is stored as a date.
				dynamicObject.set("tax_period", DateUtils.stringToDate(taxPeriod, "yyyyMM"));
			}
			String deductionPurpose = example.getString("deduction_purpose");
			info.put("deductionPurpose", deductionPurpose);
			dynamicObject.set("deduction_purpose", deductionPurpose);
			// 获取不可抵扣类型
			String notDeductibleType = example.getString("not_deductible_type");
			// The non-deductible type is kept only for purpose "2"; for every other purpose it is
			// cleared, even if the input sends one.
			if ("2".equals(deductionPurpose)) {
				if (StringUtils.isNotEmpty(notDeductibleType)) {
					dynamicObject.set("not_deductible_type", notDeductibleType);
					info.put("notDeductibleType", notDeductibleType);
				}
			} else {
				// 确保可抵扣和不抵扣时，不可抵扣类型为空
				dynamicObject.set("not_deductible_type", null);
			}
		}
		// One log entry per serial number; a later call with the same serial number replaces it.
		invoiceInfo.put(serialNo, info.toJSONString());
	}

	/**
	 * 
	 * @param authenticateFlag
	 * @param taxNo
	 * @param taxPeriod
	 * @param deductionPurposes
	 */
	public void updateAuthenticateFlag(String authenticateFlag, String taxNo, Date taxPeriod, String[] deductionPurposes) {
		// Passes a null operate time into the task.
		updateAuthenticateFlag(authenticateFlag, taxNo, taxPeriod, null, deductionPurposes);
	}

	/**
	 * 
	 * @param authenticateFlag
	 * @param taxNo
	 * @param taxPeriod
	 * @param operateTime
	 * @param deductionPurposes
	 */
	public void updateAuthenticateFlag(String authenticateFlag, String taxNo, Date taxPeriod, Date operateTime, String[] deductionPurposes) {
		// Finds rim_invoice rows of the tenant for this buyer tax number, tax period and purposes
		// that are in the opposite state, and switches them in pages on authenticateThreadPool.
		// For example, target "2" picks rows now at "1"; any other target picks rows now at "2".
		QFilter filter1 = new QFilter("buyer_tax_no", "=", taxNo);
		QFilter filter2 = null;
		QFilter filter3 = new QFilter("tax_period", "=", taxPeriod);
		if ("2".equals(authenticateFlag)) {
			filter2 = new QFilter("authenticate_flag", "=", "1");
		} else {
			filter2 = new QFilter("authenticate_flag", "=", "2");
		}
		String tenantNo = TenantUtils.getTenantNo();
		QFilter filter_tenant = new QFilter("tenant_no", "=", tenantNo);
		// 根据抵扣目的筛选
		QFilter filter4 = new QFilter("deduction_purpose", "in", deductionPurposes);
		QFilter[] qFilters = new QFilter[] { filter_tenant, filter1, filter2, filter3, filter4 };

		DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id", qFilters);
		if (CollectionUtils.isEmpty(collection)) {
			return;
		}
		// Only ids are kept; each task loads and saves its own rows.
		List<Object> ids = collection.stream().map(s -> s.get("id")).collect(Collectors.toList());

		List<Future<Boolean>> futureList = new ArrayList<>(collection.size());
		int index = 1;
		long start = System.currentTimeMillis();
		LOGGER.info("\u7edf\u8ba1\u8868\u64cd\u4f5c\u66f4\u65b0\u53d1\u7968\u5f00\u59cb:{}", taxNo);
		// Page size comes from the rim_deduction config, with 150 as the default. For example, 400
		// ids at 150 give pages of 150, 150 and 100, so three tasks.
		int pageSize = RimConfigUtils.getPageSizeFromConfig(150, "rim_deduction", "update_authenticateflag_size");
		List<List<Object>> lists = ListUtils.splitList(ids, pageSize);
		// The query result is no longer needed once the ids are copied out.
		collection.clear();
		if (CollectionUtils.isEmpty(lists)) {
			return;
		}
		for (List<Object> idList : lists) {
			// The caller's RequestContext goes into each task, so it runs under the same tenant
			// and user.
			UpdateAuthenticateFlagTask updateTask = new UpdateAuthenticateFlagTask(RequestContext.get(), idList, authenticateFlag, operateTime);
			futureList.add(authenticateThreadPool.submit(updateTask));
			// futureWait is called after every submit with the pool size and the running index,
			// and once more after the loop with the index equal to the pool size.
			CommonUtils.futureWait(futureList, AUTHENTICATETHREADPOOL_SIZE, index);
			index++;
		}
		CommonUtils.futureWait(futureList, AUTHENTICATETHREADPOOL_SIZE, AUTHENTICATETHREADPOOL_SIZE);
		LOGGER.info("\u7edf\u8ba1\u8868\u64cd\u4f5c\u66f4\u65b0\u53d1\u7968\u7ed3\u675f:{},\u8017\u65f6:{}", taxNo, System.currentTimeMillis() - start);
	}

	/**
	 * 保存下载的发票
	 * 
	 * @param invoiceList 发票列表
	 * @param orgId       组织id
	 * @param userId      用户id
	 */
	public void saveDownInvoice(List<JSONObject> invoiceList, Long orgId, String userId) {
		// Passes an empty tax number, so the buyer name lookup at the start of
		// asyncSaveDownInvoice uses "".
		saveDownInvoice(invoiceList, orgId, userId, "");
	}

	/**
	 * 异步保存下载的发票
	 * 
	 * @param invoiceList 发票列表
	 * @param orgId       组织id
	 * @param userId      用户id
	 */
	public void asyncSaveDownInvoice(List<JSONObject> invoiceList, Long orgId, String userId) {
		asyncSaveDownInvoice(invoiceList, orgId, userId, "");
	}

	/**
	 * 保存下载的发票
	 * 
	 * @param invoiceList
	 * @param orgId
	 * @param userId
	 * @param taxNo       增值税纳税人识别号
	 */
	public void saveDownInvoice(List<JSONObject> invoiceList, Long orgId, String userId, String taxNo) {
		// Hands the whole list to a one-off background task with the request context and returns
		// at once; an empty list does nothing.
		if (!CollectionUtils.isEmpty(invoiceList)) {
			ThreadPools.executeOnceIncludeRequestContext("AsyncSaveInvoiceRun", () -> asyncSaveDownInvoice(invoiceList, orgId, userId, taxNo));
		}
	}

	/**
	 * 异步保存下载的发票
	 * 
	 * @param invoiceList
	 * @param orgId       组织id
	 * @param userId
	 * @param taxNo       增值税纳税人识别号
	 */
	public void asyncSaveDownInvoice(List<JSONObject> invoiceList, Long orgId, String userId, String taxNo) {
		LOGGER.info("\u7a0e\u76d8\u4e0b\u8f7d\u53d1\u7968\u6570\u91cf\uff1a" + invoiceList.size());

		String addFlag = RimConfigUtils.getConfig("rim_deduction", "add_buyer_info");
		// 设置默认的购方名称
		String companyName = TenantUtils.getCompanyNameByTaxNo(taxNo);

		long start = System.currentTimeMillis();

		List<Future<Boolean>> futureList = new ArrayList<>(invoiceList.size());
		int index = 1;
		for (JSONObject invoice : invoiceList) {
			// Each input JSON is changed in place: the org id and the org's tax number are added
			// before the collect and buyer info is set.
			invoice.put("org_id", orgId);
			invoice.put("taxNo", TenantUtils.getTaxNoByOrgId(orgId));

			DeductionUtils.setTaxDownCollectInfo(invoice);
			DeductionUtils.addBuyerInfo(invoice, taxNo, companyName, addFlag);

			// 导入类型，如果购方为空，使用组织税号
			if (CollectTypeEnum.TAX_EXCEL_IMPORT.getName().equals(invoice.getString("resource"))) {
				InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
				String buyerTaxNo = invoice.getString("buyerTaxNo");
				if (kd.imc.rim.common.utils.StringUtils.isEmpty(buyerTaxNo)) {
					String taxNoByOrgId = TenantUtils.getTaxNoByOrgId(orgId);
					// This reassigns the shared companyName. The branch runs only when add_buyer_info
					// is not "1" or taxNo is empty, and then addBuyerInfo above fills nothing for later
					// invoices, so none of them receives this name.
					companyName = TenantUtils.getCompanyNameByTaxNo(taxNoByOrgId);
					DeductionUtils.addBuyerInfo(invoice, taxNoByOrgId, companyName, "1");
				}
			}
			// Each invoice is saved by its own task on checkThreadPool, so invoices are saved in
			// parallel and may finish in any order.
			DeductionTableSaveTask saveTask = new DeductionTableSaveTask(RequestContext.get(), invoice, orgId, userId);
			futureList.add(checkThreadPool.submit(saveTask));
			CommonUtils.futureWait(futureList, CHECKTHREADPOOL_SIZE, index);
			index++;
		}
		// Final futureWait after the loop, with the index set to the pool size.
		CommonUtils.futureWait(futureList, CHECKTHREADPOOL_SIZE, CHECKTHREADPOOL_SIZE);
		LOGGER.info("\u7a0e\u76d8\u4e0b\u8f7d{}\u5f20\u53d1\u7968\u4fdd\u5b58\u8017\u65f6:{}", invoiceList.size(), (System.currentTimeMillis() - start));
	}

	/**
	 * 
	 * @param saveService
	 * @param invoiceType
	 * @param invoice
	 * @return
	 */
	public Pair<Boolean, String> isUpdateDownInvoice(InvoiceSaveService saveService, Long invoiceType, JSONObject invoice) {
		// Delegates to the static DeductionDownService method with the same arguments.
		return DeductionDownService.isUpdateDownInvoice(saveService, invoiceType, invoice);
	}

	/**
	 * 
	 * @param service
	 * @param invoiceJson
	 * @return
	 */
	public String handleTaxFullInvoice(InvoiceSaveService service, JSONObject invoiceJson) {
		// Delegates to the static DeductionDownService method with the same arguments.
		return DeductionDownService.handleTaxFullInvoice(service, invoiceJson);
	}

	/**
	 * 转型处理流水
	 * 
	 * @param serialNos         流水
	 * @param transportDeduction 处理结果
	 * @param taxPeriod         所属期
	 * @param deductibleMode    抵扣目的 6预转型 -6取消预转型
	 * @param selectOperaType   勾选操作类型
	 * @return
	 */
	@SdkDeprecated
	public JSONObject transportDeductBySerialNo(List<String> serialNos, String transportDeduction, Date taxPeriod, String deductibleMode, String selectOperaType) {
		// Creates a new batch number with the "DEDUCT" prefix and always saves the select account
		// records.
		return transportDeductBySerialNo(serialNos, transportDeduction, taxPeriod, deductibleMode, UUID.getBatchNo("DEDUCT"), selectOperaType, true);
	}

	/**
	 * 转型处理流水
	 * 
	 * @param serialNos          流水
	 * @param transportDeduction 处理结果
	 * @param taxPeriod          所属期
	 * @param deductibleMode     抵扣目的 6预转型 -6取消预转型
	 * @param selectOperaType    勾选操作类型
	 * @return
	 */
	public JSONObject transportDeductBySerialNo(List<String> serialNos, String transportDeduction, Date taxPeriod, String deductibleMode, String batchNo, String selectOperaType, boolean saveAccount) {
		JSONArray batchNoArr = new JSONArray();
		// The period is moved to the first day of its month, so the invoices and the account
		// records store the same month start.
		taxPeriod = DateUtils.getFirstDateOfMonth(taxPeriod);

		// The result is always a success object whose batchNoList holds batchNo, even when no
		// invoice matched the serial numbers.
		JSONObject result = ResultContant.createSuccessJSONObject();
		String tenantNo = TenantUtils.getTenantNo();
		InvoiceSaveService saveService = new InvoiceSaveService();
		DynamicObject[] mainDynamicObjects = InvoiceQueryService.loadAllBySerialNo("rim_invoice", tenantNo, serialNos);
		if (!ObjectUtils.isEmpty(mainDynamicObjects)) {
			Map<Long, List<String>> typeMap = new HashMap<>(8);
			Map<String, BigDecimal> taxAmountMap = new HashMap<>(8);
			for (DynamicObject mainDynamicObject : mainDynamicObjects) {
				String serialNo = mainDynamicObject.getString("serial_no");
				Long typeId = mainDynamicObject.getLong("invoice_type_id");
				List<String> list = typeMap.get(typeId);
				if (list == null) {
					list = new ArrayList<>(8);
				}
				list.add(serialNo);
				typeMap.put(typeId, list);
				BigDecimal taxAmount = mainDynamicObject.getBigDecimal("total_tax_amount");
				// The main row's total_tax_amount is kept per serial number and used as the
				// fallback effective tax amount for the detail rows below.
				taxAmountMap.put(serialNo, taxAmount);
				setTransportDeductValue(mainDynamicObject, transportDeduction, taxPeriod, taxAmount);
				// Main-row bookkeeping is skipped when the transfer result is "2".
				if (!"2".equals(transportDeduction)) {
					saveService.setMainInvoiceInfo(mainDynamicObject);
				}
				// Only cancelling a pre-transfer (-6) records the select operation type.
				if ("-6".equals(deductibleMode)) {
					mainDynamicObject.set("cancel_select_type", selectOperaType);
				}
			}
			try (TXHandle h = TX.required()) {
				try {
					// 发票主表更新
					SaveServiceHelper.save(mainDynamicObjects);
					for (Map.Entry<Long, List<String>> entry : typeMap.entrySet()) {
						String entity = InputInvoiceTypeEnum.getEntity(entry.getKey());
						DynamicObject[] invoiceList = InvoiceQueryService.loadBySerialNo(entity, tenantNo, entry.getValue());
						if (ArrayUtils.isEmpty(invoiceList)) {
							continue;
						}
						for (DynamicObject mainDynamicObject : invoiceList) {
							String serialNo = mainDynamicObject.getString("serial_no");
							// Detail rows get the same transfer values, with the main invoice's
							// tax amount as the fallback.
							setTransportDeductValue(mainDynamicObject, transportDeduction, taxPeriod, taxAmountMap.get(serialNo));
						}
						SaveServiceHelper.save(invoiceList);
					}
					// 通知EK服务
					informEkService(serialNos, deductibleMode);

					// 保存勾选统计记录
					if (saveAccount) {
						// The account records are saved asynchronously by SelectAccountService, so
						// they are not covered by this transaction's rollback.
						saveAccountLog(serialNos, taxPeriod, batchNo, deductibleMode, selectOperaType);
					}
					JSONObject info = new JSONObject();
					info.put("transportDeduction", transportDeduction);
					info.put("traceId", RequestContext.get().getTraceId());
					ThreadPools.executeOnceIncludeRequestContext("DeductInvoiceOperateService.saveInvoiceLog2",
							() -> InvoiceLog.insert("transport_deduction", serialNos, info.toJSONString()));
				} catch (Throwable e) {
					h.markRollback();
					throw e;
				}
			}
		}
		batchNoArr.add(batchNo);
		result.put("batchNoList", batchNoArr);
		return result;
	}

	private void saveAccountLog(List<String> serialNos, Date taxPeriod, String batchNo, String deductibleMode, String selectOperaType) {
		// Builds one account record per serial number and hands the array over with the
		// month-start period.
		JSONArray selectAccountList = getTransportAccount(serialNos, batchNo, deductibleMode, selectOperaType);
		SelectAccountService selectAccountService = new SelectAccountService();
		selectAccountService.asyncSaveSelectAccount(selectAccountList, taxPeriod);
	}

	public JSONArray getTransportAccount(List<String> serialNos, String batchNo, String deductibleMode, String selectOperaType) {
		// Each record stores deductibleMode as its deduction_purpose and fixed values:
		// select_status "0", select_result "1" and handle_status "1". A serial number with no
		// stored invoice still gets a record.
		JSONArray selectAccountList = new JSONArray();
		for (String serialNo : serialNos) {
			JSONObject account = new JSONObject();
			account.put("batch_no", batchNo);
			account.put("serial_no", serialNo);
			account.put("deduction_purpose", deductibleMode);
			account.put("select_status", "0");
			account.put("select_result", "1");
			account.put("select_opera_type", selectOperaType);
			account.put("handle_status", "1");
			selectAccountList.add(account);
		}
		return selectAccountList;
	}

	private void setTransportDeductValue(DynamicObject dynamicObject, String transportDeduction, Date taxPeriod, BigDecimal taxAmount) {
		// Any value other than "1" or "2" clears the authenticate time and tax period but still
		// stores the value.
		if (!"1".equals(transportDeduction) && !"2".equals(transportDeduction)) {
			dynamicObject.set("transport_deduction", transportDeduction);
			dynamicObject.set("authenticate_time", null);
			dynamicObject.set("tax_period", null);
			dynamicObject.set("modifytime", new Date());
		} else {
			dynamicObject.set("transport_deduction", transportDeduction);
			dynamicObject.set("authenticate_time", new Date());
			dynamicObject.set("tax_period", taxPeriod);
			// 有效税额为0时，取总税额
			BigDecimal effective_tax_amount = BigDecimalUtil.transDecimal(dynamicObject.getBigDecimal("effective_tax_amount"));
			if (effective_tax_amount.compareTo(BigDecimal.ZERO) == 0) {
				effective_tax_amount = taxAmount;
			}
			dynamicObject.set("effective_tax_amount", effective_tax_amount);
			dynamicObject.set("modifytime", new Date());
		}
	}

	/**
	 * 更新增值税发票选择状态,批量操作有效
	 * 
	 * @param serialNoStatusMap
	 */
	public void updateMainInvoiceSelecting(Map<String, String> serialNoStatusMap) {
		// operateType "1" updates rows whatever their current authenticate_flag.
		updateMainInvoiceSelecting(serialNoStatusMap, "1");
	}

	public void updateMainInvoiceSelecting(Map<String, String> serialNoStatusMap, String operateType) {
		// An empty selectOperaType leaves the auto-select marker unset.
		updateMainInvoiceSelecting(serialNoStatusMap, operateType, "");
	}

	/**
	 * 更新增值税发票选择状态,批量操作有效
	 * 
	 * @param serialNoStatusMap
	 * @param operateType       0 时只更新认证状态为5的发票
	 * @param selectOperaType   2 时记录自动勾选标识
	 */
	public void updateMainInvoiceSelecting(Map<String, String> serialNoStatusMap, String operateType, String selectOperaType) {
		// Sets authenticate_flag on main and detail rows from a map of serial number to flag, in
		// one transaction, then logs asynchronously. No extension notification is sent.
		if (!CollectionUtils.isEmpty(serialNoStatusMap)) {
			QFilter serialNoFilter = new QFilter("serial_no", "in", serialNoStatusMap.keySet());
			QFilter authenticateFilter = null;
			// The status-5 restriction is added only for operateType "0"; otherwise the filter
			// stays null.
			if ("0".equals(operateType)) {
				authenticateFilter = new QFilter("authenticate_flag", "=", "5");
			}
			String tenantNo = TenantUtils.getTenantNo();
			QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);

			// Ids are queried first and the full rows loaded afterwards, because the rows are
			// changed and saved.
			DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id",
					new QFilter[] { tenantFilter, serialNoFilter, authenticateFilter });
			DynamicObject[] mainDynamicObjects = null;
			if (!CollectionUtils.isEmpty(collection)) {
				Object[] idArray = collection.stream().map(s -> s.get("id")).toArray();
				mainDynamicObjects = BusinessDataServiceHelper.load(idArray, EntityMetadataCache.getDataEntityType("rim_invoice"));
			}
			InvoiceSaveService service = new InvoiceSaveService();
			if (mainDynamicObjects != null && mainDynamicObjects.length > 0) {
				Map<Long, List<String>> typeMap = new HashMap<>(8);
				for (DynamicObject mainDynamicObject : mainDynamicObjects) {
					String serialNo = mainDynamicObject.getString("serial_no");
					Long typeId = mainDynamicObject.getLong("invoice_type_id");

					List<String> list = typeMap.getOrDefault(typeId, new ArrayList<>(8));
					list.add(serialNo);
					typeMap.put(typeId, list);

					// A serial number missing from the map gets flag "0".
					mainDynamicObject.set("authenticate_flag", serialNoStatusMap.getOrDefault(mainDynamicObject.getString("serial_no"), "0"));
					mainDynamicObject.set("modifytime", new Date());
					service.setMainInvoiceInfo(mainDynamicObject);
					if ("2".equals(selectOperaType)) {
						// Auto-select (selectOperaType "2") is marked in the invoice's ext info.
						InvoiceSaveService.setExtInfo(mainDynamicObject, InvoiceSaveConstant.EXT_AUTO_GX_FLAG, "1");
					}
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
								// Detail rows take the same flag from the map, defaulting to "0".
								bodyDynamicObject.set("authenticate_flag", serialNoStatusMap.getOrDefault(bodyDynamicObject.getString("serial_no"), "0"));
								bodyDynamicObject.set("modifytime", new Date());
							}
							SaveServiceHelper.save(invoiceList);
						}
						// 发票主表
						SaveServiceHelper.save(mainDynamicObjects);
						// saveLog writes one record for each map key, including keys whose invoice
						// was excluded by the status filter.
						ThreadPools.executeOnceIncludeRequestContext("DeductInvoiceOperateService.saveInvoiceLog4", () -> saveLog(serialNoStatusMap));
					} catch (Throwable e) {
						h.markRollback();
						throw e;
					}
				}
			}
		}
	}

	private void saveLog(Map<String, String> serialNoStatusMap) {
		if (!CollectionUtils.isEmpty(serialNoStatusMap)) {
			for (String serialNo : serialNoStatusMap.keySet()) {
				JSONObject info = new JSONObject();
				// The operation text is a localized resource string looked up by key.
				info.put("opeateType", ResManager.loadKDString("\u6062\u590d\u52fe\u9009\u4e2d\u7684\u8ba4\u8bc1\u72b6\u6001", "DeductInvoiceOperateService_1", "imc-rim-common", new Object[0]));
				info.put("authenticateFlag", serialNoStatusMap.getOrDefault(serialNo, "0"));
				info.put("traceId", RequestContext.get().getTraceId());
				InvoiceLog.insert("deduct_authenticate", serialNo, info.toJSONString());
			}
		}
	}

	private void informEkService(List<String> serialNoList, String deductibleMode) {
		// Maps deductibleMode to one extension callback: 5 and -5 call afterPreSelected with
		// status 1 or 0; 1, 4, 2 and -1, -4, -2 call afterSelected with 1 or 0; 6 and -6 call
		// afterTransportSelected; 13 to 17 call afterAgricHanded with 1. Any other mode triggers
		// no callback.
		LOGGER.info("\u901a\u77e5\u4e8c\u5f00\u63a5\u53e3,\u64cd\u4f5c:{},\u6d41\u6c34\u53f7:{}", MetadataUtil.getComboItemName("rim_select_account", "deduction_purpose", deductibleMode), serialNoList);
		InvoiceSelectService invoiceSelectService = EkServiceFactory.getInvoiceSelectService();
		InvoiceSelect invoiceSelect = new InvoiceSelect();
		invoiceSelect.setSerialList(serialNoList);
		if ("5".equals(deductibleMode)) {// 预勾选
			invoiceSelect.setStatus("1");
			invoiceSelectService.afterPreSelected(invoiceSelect);
		} else if ("-5".equals(deductibleMode)) {// 取消预勾选
			invoiceSelect.setStatus("0");
			invoiceSelectService.afterPreSelected(invoiceSelect);
		} else if ("1".equals(deductibleMode) || "4".equals(deductibleMode) || "2".equals(deductibleMode)) {
			invoiceSelect.setStatus("1");
			invoiceSelectService.afterSelected(invoiceSelect);
		} else if ("-1".equals(deductibleMode) || "-4".equals(deductibleMode) || "-2".equals(deductibleMode)) {
			invoiceSelect.setStatus("0");
			invoiceSelectService.afterSelected(invoiceSelect);
		} else if ("6".equals(deductibleMode)) {// 转型
			invoiceSelect.setStatus("1");
			invoiceSelectService.afterTransportSelected(invoiceSelect);
		} else if ("-6".equals(deductibleMode)) {// 取消转型
			invoiceSelect.setStatus("0");
			invoiceSelectService.afterTransportSelected(invoiceSelect);
		} else if ("13".equals(deductibleMode) || "14".equals(deductibleMode) || "15".equals(deductibleMode) || "16".equals(deductibleMode) || "17".equals(deductibleMode)) {// 农产品处理
			invoiceSelect.setStatus("1");
			invoiceSelectService.afterAgricHanded(invoiceSelect);
		}
	}

	/**
	 * 更新增值税发票处理状态,批量操作有效
	 * 
	 * @param serialNoStatusMap
	 * @param status            0 时只更新处理状态为3的发票
	 */
	public void updateMainInvoiceHanding(Map<String, String> serialNoStatusMap, String status) {
		// Sets agric_handle_status on main and detail rows from a map of serial number to status,
		// in one transaction. Unlike the other updates, the log is written synchronously inside
		// the transaction, so it rolls back with the rows.
		if (!CollectionUtils.isEmpty(serialNoStatusMap)) {
			List<String> serialNos = new ArrayList<>(serialNoStatusMap.keySet());
			QFilter serialNoFilter = new QFilter("serial_no", "in", serialNos);
			QFilter handlestatusFilter = null;
			// Only status "0" restricts the update to rows whose current handling status is "3".
			if ("0".equals(status)) {
				handlestatusFilter = new QFilter("agric_handle_status", "=", "3");
			}
			String tenantNo = TenantUtils.getTenantNo();
			QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
			DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id", new QFilter[] { tenantFilter, serialNoFilter, handlestatusFilter });
			DynamicObject[] mainDynamicObjects = null;
			if (!CollectionUtils.isEmpty(collection)) {
				Object[] idArray = collection.stream().map(s -> s.get("id")).toArray();
				mainDynamicObjects = BusinessDataServiceHelper.load(idArray, EntityMetadataCache.getDataEntityType("rim_invoice"));
			}
			if (mainDynamicObjects != null && mainDynamicObjects.length > 0) {
				Map<Long, List<String>> typeMap = new HashMap<>(8);
				for (DynamicObject mainDynamicObject : mainDynamicObjects) {
					String serialNo = mainDynamicObject.getString("serial_no");
					Long typeId = mainDynamicObject.getLong("invoice_type_id");

					List<String> list = typeMap.getOrDefault(typeId, new ArrayList<>(8));
					list.add(serialNo);
					typeMap.put(typeId, list);
					// Status values are taken from the map as given, with no default.
					mainDynamicObject.set("agric_handle_status", serialNoStatusMap.get(serialNo));
					mainDynamicObject.set("modifytime", new Date());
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
								String serialNo = bodyDynamicObject.getString("serial_no");
								bodyDynamicObject.set("agric_handle_status", serialNoStatusMap.get(serialNo));
								bodyDynamicObject.set("modifytime", new Date());
							}
							SaveServiceHelper.save(invoiceList);
						}
						// 发票主表
						SaveServiceHelper.save(mainDynamicObjects);
						InvoiceLog.insert("agric_handle", serialNos, "status:" + status);
					} catch (Throwable e) {
						h.markRollback();
						throw e;
					}
				}
			}
		}
	}

	/**
	 * 更新农产品 处理/取消处理 抵扣类型：13、14、15、16、17
	 * 
	 * @param updateSelectInvoiceArray
	 * @param deductibleMode
	 * @param taxNo
	 */
	public void updateAgricHandleInvoice(JSONArray updateSelectInvoiceArray, String deductibleMode, String taxNo) {
		// Applies agricultural handling (modes 13 to 17) to the main and detail rows of each input
		// invoice, then notifies the extension service and logs. Unlike the select update, no
		// defaults are filled into the input entries.
		LOGGER.info("\u66f4\u65b0\u519c\u4ea7\u54c1\u5904\u7406\u53c2\u6570:{}-{}", taxNo, updateSelectInvoiceArray);
		if (!CollectionUtils.isEmpty(updateSelectInvoiceArray)) {
			Map<String, JSONObject> invoiceMap = new HashMap<>(8);
			List<String> serialNoList = new ArrayList<>(8);
			// 数据遍历
			for (int i = 0; i < updateSelectInvoiceArray.size(); i++) {
				JSONObject example = updateSelectInvoiceArray.getJSONObject(i);
				String serialNo = example.getString("serial_no");
				serialNoList.add(serialNo);
				invoiceMap.put(serialNo, example);
			}
			// 查询发票明细
			String tenantNo = TenantUtils.getTenantNo();
			DynamicObject[] mainDynamicObjects = InvoiceQueryService.loadAllBySerialNo("rim_invoice", tenantNo, serialNoList);
			if (mainDynamicObjects != null && mainDynamicObjects.length > 0) {
				Map<String, String> invoiceInfo = Maps.newHashMap();
				Map<Long, List<String>> typeMap = new HashMap<>(8);
				for (DynamicObject mainDynamicObject : mainDynamicObjects) {
					String serialNo = mainDynamicObject.getString("serial_no");
					Long typeId = mainDynamicObject.getLong("invoice_type_id");
					List<String> list = typeMap.getOrDefault(typeId, new ArrayList<>(8));
					list.add(serialNo);
					typeMap.put(typeId, list);
					JSONObject example = invoiceMap.get(serialNo);
					// Runs before the deduction flag default below, so the main row's flag is set
					// directly on the next lines.
					setUpdateAgricHandleValus(example, mainDynamicObject, deductibleMode, invoiceInfo);
					// 未设置转型标识时默认为1，并记录到扩展信息中
					String deductionFlag = InvoiceSaveService.getBillDeductionFlag(mainDynamicObject, CollectTypeEnum.PC_SHUIPAN.getCode());
					if (deductionFlag == null) {
						// The default "1" is also put into the input entry, so
						// setUpdateAgricHandleValus copies it to the detail rows in the
						// transaction below. This relies on the main loop running before the
						// detail loop.
						mainDynamicObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "1");
						example.put("deductionFlag", "1");
						InvoiceSaveService.setExtInfo(mainDynamicObject, InvoiceSaveConstant.EXT_DEDUCTION_FLAG, mainDynamicObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
					}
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
								String serialNo = bodyDynamicObject.getString("serial_no");
								JSONObject example = invoiceMap.get(serialNo);
								// Detail rows get the same handling values, including the
								// deduction flag added to the entry above.
								setUpdateAgricHandleValus(example, bodyDynamicObject, deductibleMode, invoiceInfo);
							}
							SaveServiceHelper.save(invoiceList);
						}
						SaveServiceHelper.save(mainDynamicObjects);

						// 回写二开
						informEkService(serialNoList, deductibleMode);
						// The log runs on a separate task and is not removed if the transaction
						// rolls back.
						ThreadPools.executeOnceIncludeRequestContext("DeductInvoiceOperateService.saveInvoiceLog3", () -> InvoiceLog.insert("agric_handle", invoiceInfo));
					} catch (Throwable e) {
						h.markRollback();
						throw e;
					}
				}
			}
		}
	}

	private void setUpdateAgricHandleValus(JSONObject example, DynamicObject dynamicObject, String deductibleMode, Map<String, String> invoiceInfo) {
		// Handling always sets agric_handle_status to "1"; the pre-handling type is derived from
		// the mode by DeductionUtils.convertAgricPrehandleType.
		JSONObject info = new JSONObject();
		String serialNo = example.getString("serial_no");
		dynamicObject.set("modifytime", new Date());
		info.put("agricHandleStatus", "1");
		String agricPrehandleType = DeductionUtils.convertAgricPrehandleType(deductibleMode);
		info.put("agricPrehandleType", agricPrehandleType);
		dynamicObject.set("agric_handle_status", "1");
		dynamicObject.set("agric_prehandletype", agricPrehandleType);
		// Partial amounts are copied from the input as given, so an absent key stores null.
		dynamicObject.set("agric_partial_amount", example.get("agric_partial_amount"));
		dynamicObject.set("agric_partial_taxamount", example.get("agric_partial_taxamount"));
		info.put("traceId", RequestContext.get().getTraceId());

		// An input effective tax amount overrides the stored one; there is no fallback when it is
		// absent.
		if (StringUtils.isNotEmpty(example.getString("effective_tax_amount"))) {
			dynamicObject.set("effective_tax_amount", example.getString("effective_tax_amount"));
		}
		String deductionPurpose = example.getString("deduction_purpose");
		info.put("deductionPurpose", deductionPurpose);
		dynamicObject.set("deduction_purpose", deductionPurpose);

		// Modes 13, 14 and 15 mark purchase_ticket "1"; modes 16 and 17, and any other mode, mark
		// "2".
		if ("13".equals(deductibleMode) || "14".equals(deductibleMode) || "15".equals(deductibleMode)) {
			dynamicObject.set("purchase_ticket", "1");
		} else {
			dynamicObject.set("purchase_ticket", "2");
		}
		String authenticateFlag = dynamicObject.getString("authenticate_flag");
		// An empty authenticate_flag becomes "0"; an existing value is never changed here.
		if (StringUtils.isEmpty(authenticateFlag)) {
			dynamicObject.set("authenticate_flag", "0");
		}
		String deductionFlag = example.getString("deductionFlag");
		// The deduction flag is written only when the input entry carries one.
		if (StringUtils.isNotEmpty(deductionFlag)) {
			dynamicObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, deductionFlag);
		}
		invoiceInfo.put(serialNo, info.toJSONString());
	}
}
