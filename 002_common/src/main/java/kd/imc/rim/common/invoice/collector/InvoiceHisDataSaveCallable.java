/*
 * Saves one historical invoice received as JSON on a worker thread, then links it to expense and
 * voucher records and to users and attachments. call() normalizes the JSON and may skip invoices
 * that have no expense or voucher link. Otherwise it converts fields by invoice type, saves
 * through InvoiceSaveService, rewrites the relation rows, picks an organization, and sets amounts
 * and the deduction flag on the main record and its type-specific record. Expense heads gathered
 * during the run go into the instance's expenseMap, which is returned as the result's ext object.
 * The static megerExpenseInfo and deleteExpenseFinish let a caller merge those maps from many
 * callables, then write the heads to rim_expense and delete the ones no longer linked.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Each instance wraps one invoice JSON object and changes it in place during call(). The per-call
 * expense state in expenseMap is replaced at the start of every call.
 */
public class InvoiceHisDataSaveCallable implements Callable<InvoiceSaveResult>{

	private static final Log logger = LogFactory.getLog(InvoiceHisDataSaveCallable.class);
	/**
	 * Key in expenseMap for the Set of expense ids whose relation rows deleteExpenseRelation
	 * removed.
	 */
	private static final String DELETE_EXPENSE_ID = "deleteExpenseIdList";
	/**
	 * Key in expenseMap for a Map from expense id to the head JSON built by cacheHead.
	 */
	private static final String EXPENSE_INFO = "expenseInfo";
	
	private RequestContext rc;
    private JSONObject invoiceJson;
    /**
     * Filled by deleteExpenseRelation and cacheHead. It reaches the caller only through
     * setExtObject on the fully saved path; every skip or failure returns null instead.
     */
    private Map<String, Object> expenseMap;

    public InvoiceHisDataSaveCallable(RequestContext rc, JSONObject invoiceJson) {
        this.rc = rc;
        this.invoiceJson = invoiceJson;
    }

    @Override
    public InvoiceSaveResult call() throws Exception {
        // Makes the submitting thread's request context current on this worker thread, so the
        // service helpers called below run in that context.
        RequestContext.copyAndSet(rc);
        try {
        	String syncFlag = invoiceJson.getString("syncAll");
        	//保存报销信息，默认为保存报销信息
        	boolean saveExpenseFlag = !"0".equals(invoiceJson.getString("saveExpenseFlag"));
        	// Syncing is forced when the payload says "1", otherwise the synchis_all config
        	// decides. When it is off, invoices with neither expense nor voucher links are not
        	// stored.
        	boolean syncAll = "1".equals(syncFlag) ? true:"1".equals(RimConfigUtils.getConfig("synchis_all"));;
        	expenseMap = new HashMap<String, Object>(2);
        	invoiceJson.put("needUserRelation", "0");
        	invoiceJson.put(InvoiceSaveConstant.INVOICE_SAVE_FROM, InvoiceSaveConstant.INVOICE_SAVE_FROM_VALUE);
        	String awsSerialNo = invoiceJson.getString("serialNo");
        	String invoiceType = invoiceJson.getString("invoiceType");
        	
        	JSONArray expenseArray = invoiceJson.getJSONArray("expenseArray");
        	JSONArray userPhoneList = invoiceJson.getJSONArray("userPhoneList");
        	// Replaces the JSON's phone list with masked numbers and drops empty entries. The
        	// local userPhoneList still points to the original array, and that unmasked array is
        	// what dealRelationAndAttach later receives.
        	if(!CollectionUtils.isEmpty(userPhoneList)) {
        		JSONArray userPhoneNewList = new JSONArray(userPhoneList.size());
	        	for(int i = 0;i < userPhoneList.size(); i++) {
	        		String phoneNumber = userPhoneList.getString(i);
	        		if(StringUtils.isNotEmpty(phoneNumber)) {
	        			userPhoneNewList.add(InvoiceHisDataSyncRelationService.desensitizationPhone(phoneNumber));
	        		}
	        	}
	        	invoiceJson.put("userPhoneList",userPhoneNewList);
        	}
        	//同步影像
        	syncImage(expenseArray);
        	JSONArray vouchArray = invoiceJson.getJSONArray("vouchArray");
        	//只保存用的发票
			if (!syncAll && "11".equals(invoiceType) && CollectionUtils.isEmpty(expenseArray) && CollectionUtils.isEmpty(vouchArray)) {
				String serialNo = invoiceJson.getString("serialNo");
				if (StringUtils.isNotEmpty(serialNo)) {
					saveExpenseAndVouch(saveExpenseFlag, serialNo, expenseArray, vouchArray);
				}
				logger.info("其他发票未用不入库{}", awsSerialNo);
				return null;
			}
			// Downloading stays on unless the down_invoice_file config is exactly "0".
			boolean downFile = !"0".equals(RimConfigUtils.getConfig("down_invoice_file"));
			if (downFile) {
				invoiceJson.put("insertAwsFile", "1");
			}
			//未用发票不入库
        	if (!syncAll && CollectionUtils.isEmpty(expenseArray) && CollectionUtils.isEmpty(vouchArray)) {
        		
        		String serialNo = invoiceJson.getString("serialNo");
        		if (StringUtils.isNotEmpty(serialNo)) {
					saveExpenseAndVouch(saveExpenseFlag, serialNo, expenseArray, vouchArray);
        		}
				logger.info("未用发票不入库{}", awsSerialNo);
				return null;
			}
			
			// The service is chosen by the incoming type. Its own getInvoiceType then overwrites
			// the JSON's invoiceType, so every later type check uses the service's code.
			InvoiceSaveService saveService = InvoiceSaveService.newInstance(invoiceType);
			if ("1".equals(RimConfigUtils.getConfig("his_deduct"))) {
				invoiceJson.put("allowDeduction","1");
				//标记其他HIS来源
				invoiceJson.put("awsHisFlag","1");
			}
			// Returns 0 when starrySkyOrgId is absent or cannot be resolved. A positive id goes to
			// the save service as org_id.
			Long awsOrgId = getOrgBySkyOrgId();
			if(awsOrgId > 0L) {
				invoiceJson.put("org_id",awsOrgId);
			}
			String checkStatus = invoiceJson.getString("checkStatus");
			invoiceJson.put("invoiceType", saveService.getInvoiceType());
			Date trainTime = null;
			String departureTime = "";
			// The departure time is captured before conversion and written back after putAll, so
			// the converted fields cannot replace it.
			if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceJson.getLong("invoiceType"))) {
				departureTime = invoiceJson.getString("departureTime");
			}
			Long xhInvoiceType = invoiceJson.getLong("invoiceType");
			// A type with no mapped class skips field conversion entirely.
			Class<?> entityClazz = InputInvoiceTypeEnum.getClazzByCode(xhInvoiceType);
			if (entityClazz != null ) {
				JSONObject covertObj;
				// Conversion mode "2" is used only when the type needs checking and checkStatus is
				// "1". Every other case uses "1".
				if (InputInvoiceTypeEnum.needCheck(xhInvoiceType) && "1".equals(checkStatus)) {
					covertObj = ConvertFieldUtil.convert(entityClazz, invoiceJson, "2");
				}else {
					covertObj = ConvertFieldUtil.convert(entityClazz, invoiceJson, "1");
				}
				// Converted keys are merged over the payload; keys the conversion does not produce
				// keep their original values.
				invoiceJson.putAll(covertObj);
				if (trainTime != null) {
					invoiceJson.put("trainTime", trainTime);
				}
				if (StringUtils.isNotEmpty(departureTime)) {
					invoiceJson.put("departureTime", departureTime);
				}
			}
			
			InvoiceSaveResult saveResult = null;
			// Types that need checking but are not yet checked go through the unchecked save path
			// with an empty second argument.
			if(!"1".equals(checkStatus) && InputInvoiceTypeEnum.needCheck(saveService.getInvoiceType())) {
				saveResult = saveService.saveUncheckInvoice(invoiceJson,"");
			}else {
				saveResult = saveService.save(invoiceJson);
			}
			String entryAmount = invoiceJson.getString("entryAmount");
			String outputReason = invoiceJson.getString("outputReason");
			String outputAmount = invoiceJson.getString("outputAmount");
			// Relations are keyed by the serial number the save produced, which may differ from
			// the incoming awsSerialNo.
			String serialNo = saveResult.getSerialNo();
			//处理报销和凭证关系

			Long org1 = saveExpenseAndVouch(saveExpenseFlag, serialNo, expenseArray, vouchArray);
			Object mainId = saveResult.getMainId();
			// Loads the main rim_invoice header so the values below can be written to it.
			DynamicObject dynamicObject =  BusinessDataServiceHelper.loadHead(
						mainId, EntityMetadataCache.getDataEntityType("rim_invoice"));
			//不可抵扣原因
			dynamicObject.set("output_reason", outputReason);
			dynamicObject.set("entry_amount", BigDecimalUtil.transDecimal(entryAmount));
			dynamicObject.set("output_amount", BigDecimalUtil.transDecimal(outputAmount));
			//抵扣标记
			Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
			// A computed flag of "1" is forced to "0" when the payload's canBeDeduction is "0".
			// Either way the field is set.
			String deduction_flag = DeductionConstant.getDeductionFlag(invoiceJson, orgId);
			
			if ( deduction_flag.equals("1") && "0".equals(invoiceJson.getString("canBeDeduction"))) {
				deduction_flag = "0";
				dynamicObject.set("deduction_flag", deduction_flag);
			}else {
				dynamicObject.set("deduction_flag", deduction_flag);
			}
			//处理组织单独设置
			if(awsOrgId <= 1L) {
				if(org1 < 1L) {
					org1 = getOrgByClientId(expenseArray);
				}
				if(org1 > 0L) {
					dynamicObject.set("org", org1);
				}
			} else {
				org1 = 0L;
			}
			//保存核心主表
			SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
			//同步组织和抵扣标记到子表
			if(!StringUtils.isEmpty(saveResult.getInvoiceEntity()) && (org1 > 0L || !StringUtils.isEmpty(deduction_flag)) ) {
				DynamicObject invoiceDynamicObject =  BusinessDataServiceHelper.loadHead(
						saveResult.getInvoiceId(), EntityMetadataCache.getDataEntityType(saveResult.getInvoiceEntity()));
				if(org1 > 0L) {
					invoiceDynamicObject.set("org", org1);
					// The tax organization is resolved only for types that do not need checking.
					// It goes on both records, and the main record's copy is persisted by the
					// second save below.
					if (!InputInvoiceTypeEnum.needCheck(saveResult.getInvoiceType())) {
						Long taxOrg = TenantUtils.getTaxOrgId(org1);
						invoiceDynamicObject.set("tax_org", taxOrg);
						dynamicObject.set("tax_org", taxOrg);
					}
				}
				if(!StringUtils.isEmpty(deduction_flag)) {
					invoiceDynamicObject.set("deduction_flag", deduction_flag);
				}
				SaveServiceHelper.save(new DynamicObject[]{invoiceDynamicObject});
			}
					
			// A second save of the main record is needed because tax_org may have been set on it
			// after the first save.
			SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
			// Runs after both saves so the mapping points at the serial number actually stored.
			saveSerialNo(awsSerialNo, saveResult);
			// Failures in user relations or attachments are logged only; the saved invoice is
			// still returned.
			try {
				dealRelationAndAttach(serialNo, mainId, userPhoneList);
			} catch (Exception e) {
				logger.info("处理发票关系和附件异常",e);
			}
			// Hands the collected expense heads and deleted ids to the caller for
			// megerExpenseInfo.
			saveResult.setExtObject(expenseMap);
			return saveResult;
		} catch (Throwable e) {
			logger.info("发票保存失败：{}",invoiceJson);
			logger.error("发票保存失败",e);
		}
        return null;
    }

	/**
	 * @description:保存用户关系，报销电话 星空用户id 、附件，去重
	 * @param serialNo
	 * @param mainId
	 * @param userPhoneList
	 */
	private void dealRelationAndAttach(String serialNo, Object mainId, JSONArray userPhoneList) {
		// Nothing is done without a main id and a non-blank serial number.
		if(null != mainId && StringUtils.isNotBlank(serialNo)){
			// The masked copy is built only for the log line. The raw list is what goes into
			// invoiceParam.
			if(!CollectionUtils.isEmpty(userPhoneList)) {
				JSONArray userPhoneNewList = new JSONArray(userPhoneList.size());
	        	for(int i = 0;i < userPhoneList.size(); i++) {
	        		String phoneNumber = userPhoneList.getString(i);
	        		if(StringUtils.isNotEmpty(phoneNumber)) {
	        			userPhoneNewList.add(InvoiceHisDataSyncRelationService.desensitizationPhone(phoneNumber));
	        		}
	        	}
	        	logger.info("userPhoneList: {}",userPhoneNewList.toString());
			}
			JSONObject invoiceParam = new JSONObject();
			invoiceParam.put("serialNo", serialNo);
			invoiceParam.put("mainId", mainId);
			invoiceParam.put("userPhoneList", userPhoneList);
			//保存关系
			InvoiceHisDataSyncRelationService relationService = new InvoiceHisDataSyncRelationService();
			//判断是否可以保存用户关系
			Pair<Boolean,List<Long>> pair = relationService.checkNeedSave(invoiceParam);
			// The phone list is removed after the check, so saveUserInvoiceRelation receives the
			// resolved userIds instead.
			invoiceParam.remove("userPhoneList");
			Long userId = 0L;
			if (pair.getLeft()) {
				List<Long> userIds = pair.getRight();
				// Relies on the right side being non-empty whenever the left is true. The first
				// user becomes the attachment owner; it is 0 when no relation was saved.
				userId = userIds.get(0);
				invoiceParam.put("userIds", userIds);
				relationService.saveUserInvoiceRelation(invoiceParam);
			}
			// Attachments are read from the shared invoice JSON, not from invoiceParam.
			JSONArray attachment = invoiceJson.getJSONArray("attachList");
			if (!CollectionUtils.isEmpty(attachment)) {
				logger.info("发票附件个数：{}", attachment.size());
				JSONObject attachParam = new JSONObject();
				attachParam.put("serialNo", serialNo);
				attachParam.put("attachment", attachment);
				attachParam.put("userId", userId);
				relationService.dealAwsAttachment(attachParam);
			}
			
		}
		
	}

	/**
	 * Resolves the org in three steps: bdm_third_org by third_org_no, then bos_org by number, then
	 * bos_org by numeric id. Example: "1001" matching neither code is tried as id 1001. Any
	 * exception is logged and 0 is returned.
	 */
	private Long getOrgBySkyOrgId() {
		Long awsOrgId = 0L;
		String starrySkyOrgId = invoiceJson.getString("starrySkyOrgId");
		if (!StringUtils.isEmpty(starrySkyOrgId)) {
			try {
				QFilter idFilter = new QFilter("third_org_no", "=", starrySkyOrgId);
				DynamicObject thirdOrg = QueryServiceHelper.queryOne("bdm_third_org", "id,third_org_no,org_no,orgid",
						new QFilter[] { idFilter });
				if (thirdOrg != null) {
					awsOrgId = thirdOrg.getLong("orgid");
				} else {
					idFilter = new QFilter("number", "=", starrySkyOrgId);
					DynamicObject[] org = BusinessDataServiceHelper.load("bos_org", "id, number, name",
							new QFilter[] { idFilter });
					if (org != null && org.length > 0) {
						awsOrgId = org[0].getLong("id");
					} else {
						// A value that parses to zero or less is not used as an id, and 0 is
						// returned.
						if (BigDecimal.ZERO.compareTo(BigDecimalUtil.transDecimal(starrySkyOrgId)) >= 0) {
							return awsOrgId;
						}
						idFilter = new QFilter("id", "=", BigDecimalUtil.transDecimal(starrySkyOrgId));
						org = BusinessDataServiceHelper.load("bos_org", "id, number, name",
								new QFilter[] { idFilter });
						if (org != null && org.length > 0) {
							awsOrgId = org[0].getLong("id");
						}
					}
				}
			} catch (Exception e) {
				logger.info("根据星空组织获取组织id失败");
			}
		}
		return awsOrgId;
	}
	//保存流水号关系
	private void saveSerialNo(String awsSerialNo, InvoiceSaveResult saveResult) {
		try {
			// A mapping is written only when an incoming serial exists and differs from the saved
			// one. Example: incoming "A" saved as "B" inserts A→B, or updates an existing row for
			// A that points elsewhere.
			if (!StringUtils.isEmpty(awsSerialNo) && !saveResult.getSerialNo().equals(awsSerialNo)) {
				QFilter filter = new QFilter("aws_serial_no", "=", awsSerialNo);
	    		DynamicObject obj = QueryServiceHelper.queryOne("rim_invoice_serial", "id,serial_no",
						new QFilter[] { filter });
	    		if (obj == null) {
					obj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_serial");
					obj.set("aws_serial_no", awsSerialNo);
					obj.set("serial_no", saveResult.getSerialNo());
					obj.set("create_time", new Date());
					SaveServiceHelper.save(new DynamicObject[] { obj });
				}else if(!saveResult.getSerialNo().equals(obj.getString("serial_no"))){
						obj = BusinessDataServiceHelper.loadSingle(obj.get("id"),"rim_invoice_serial");
						obj.set("aws_serial_no", awsSerialNo);
						obj.set("serial_no", saveResult.getSerialNo());
						obj.set("create_time", new Date());
						SaveServiceHelper.save(new DynamicObject[] { obj });
				}
			}
    		
		} catch (Exception e) {
			// Errors are only logged, so a failed mapping never fails the invoice save.
			logger.info("保存流水号关系报错{}-{},{}",
					awsSerialNo, saveResult, e.getMessage());

		}

	}

	//保存报销和凭证关系
	private Long saveExpenseAndVouch(boolean saveExpenseFlag, String serialNo, JSONArray expenseArray,
			JSONArray vouchArray) {
		// With saving off nothing is deleted or written, and 0 is returned.
		if(!saveExpenseFlag) {
			return 0L;
		}
		long start = System.currentTimeMillis();
		Long returnOrg = 0L;
		// Runs even when expenseArray is null, so a null array clears all existing expense links
		// for this serial number and records their ids in expenseMap.
		deleteExpenseRelation(serialNo,expenseArray);
		QFilter resourceFilet = new QFilter("resource", "=", "aws");
		if (expenseArray != null) {
			QFilter serialFilet = new QFilter("serial_no", "=", serialNo);
			//注意删除
			DeleteServiceHelper.delete("rim_expense_relation", new QFilter[] { serialFilet, resourceFilet });
			// Rows left for this serial number after the deletes are turned into
			// entityid_expense_id keys that seed the duplicate check below.
			DynamicObjectCollection collect =  QueryServiceHelper.query("rim_expense_relation", "expense_id,entityid,reimbursingid", new QFilter[] {serialFilet});
	    	Set<String> expenseIdSet = new HashSet<String>(8);
	    	if (!CollectionUtils.isEmpty(collect)) {
	    		for (DynamicObject obj : collect) {
					String entityid = obj.getString("entityid");
					if(!StringUtils.isEmpty(entityid)) {
						expenseIdSet.add(obj.getString("entityid") + "_" +obj.getString("expense_id"));
					}
				}
			}
			List<DynamicObject> list = new ArrayList<DynamicObject>(expenseArray.size());
			int expenseStatus = -1;
			Date minDate = DateUtils.addYear(new Date(), -30);
			Date minDefDate = DateUtils.addYear(new Date(), -30);
			for (int i = 0; i < expenseArray.size(); i++) {
				JSONObject json = expenseArray.getJSONObject(i);

				String status = json.getString("status");
				String expenseId = json.getString("expenseId");
				//跳过发票自身的关联及重复的报销单
				if(expenseId != null && expenseId.startsWith("rim_invoice")) {
					continue;
				}
				// Skips repeated ids in the array and any id equal to a key already collected from
				// the remaining rows.
				if(!expenseIdSet.add(expenseId)) {
					continue;
				}
				String expenseNum = json.getString("expenseNum");
				String reimbursingId = json.getString("reimbursingId");
				String entityId = ExpenseConstant.getExpenseEntityId(expenseId,null);
				
				// Entries other than ap_invoice and ap_finapbill are skipped when their status is
				// empty or "1".
				if (!("ap_invoice".equals(entityId)) && !("ap_finapbill".equals(entityId)) && (StringUtils.isEmpty(status) || "1".equals(status))) {
					continue;
				}
				DynamicObject obj = BusinessDataServiceHelper
						.newDynamicObject("rim_expense_relation");
				obj.set("serial_no", serialNo);
				obj.set("resource", "aws");
				obj.set("expense_num", expenseNum);
				obj.set("expense_id", expenseId);
				obj.set("status", status);
				obj.set("reimbursingid", reimbursingId);
				obj.set("deduction_flag", json.getString("canBeDeduction"));
				obj.set("deduction_amount", BigDecimalUtil.transDecimal(json.getString("entryAmount")));
				obj.set("output_amount", BigDecimalUtil.transDecimal(json.getString("outputAmount")));
				obj.set("output_reason", json.getString("outputReason"));
				
				// The two payable entities get fixed type codes "1" and "4"; every other entity
				// stores its entity id as the type.
				String expense_type = "";
				if("ap_invoice".equals(entityId)) {
					expense_type = "1";
				}
				else if("ap_finapbill".equals(entityId)) {
					expense_type = "4";
				}else {
					expense_type = entityId;
				}
				obj.set("expense_type", expense_type);
				obj.set("entityid", entityId);
				// A missing reimbursing id is derived from the expense id and entity.
				if(!StringUtils.isEmpty(entityId) && StringUtils.isEmpty(reimbursingId)) {
					reimbursingId = ExpenseConstant.getExpenseReimbursingid(expenseId,entityId);
					obj.set("reimbursingid", reimbursingId);
				}
				// An entry without createTime is stamped now but ranks with a date 30 years back,
				// so it loses ties against dated entries.
				Date expenseTime = null;
				if(StringUtils.isNotEmpty(json.getString("createTime"))) {
					expenseTime = json.getDate("createTime"); 
					obj.set("create_time", json.getDate("createTime"));	
				}else {
					obj.set("create_time", new Date());
					expenseTime = minDefDate;
				}
				
				// Picks the organization: higher status wins, and on equal status the later
				// createTime wins. Only an entry whose organization lookup is positive takes the
				// lead. Example: status 2 with org 10, then status 3 with no org, then status 3
				// with org 20 ends with 20.
				int curStatus = BigDecimalUtil.transDecimal(json.getString("status")).intValue();
				if (expenseStatus < curStatus) {
					Long org1 = getExpenseOrg(entityId, reimbursingId);
					// ap_invoice and ap_finapbill fall back to each other when the first lookup
					// finds no organization.
					if("ap_invoice".equals(entityId) && org1 < 1L) {
						org1 = getExpenseOrg("ap_finapbill", reimbursingId);
					}
					if("ap_finapbill".equals(entityId) && org1 < 1L) {
						org1 = getExpenseOrg("ap_invoice", reimbursingId);
					}
					if (org1 > 0L) {
						expenseStatus = curStatus;
						minDate = expenseTime;
						returnOrg = org1;
					}
				} else if (expenseStatus == curStatus && expenseTime.compareTo(minDate) > 0) {
					Long org1 = getExpenseOrg(entityId, reimbursingId);
					if("ap_invoice".equals(entityId) && org1 < 1L) {
						org1 = getExpenseOrg("ap_finapbill", reimbursingId);
					}
					if("ap_finapbill".equals(entityId) && org1 < 1L) {
						org1 = getExpenseOrg("ap_invoice", reimbursingId);
					}
					if (org1 > 0L) {
						expenseStatus = curStatus;
						minDate = expenseTime;
						returnOrg = org1;
					}
				}
				list.add(obj);
				// Caches the head with the organization chosen so far, so earlier entries may
				// carry a different organization than the final result.
				cacheHead(json,returnOrg,expense_type,entityId);
			}
			// All new relation rows are saved in one batch after the loop.
			SaveServiceHelper.save(list.toArray(new DynamicObject[0]));

		}
		
		// Existing voucher links of bill type "2" for this serial number are deleted whether or
		// not vouchArray is present, so a null array clears them.
		QFilter serialFilet1 = new QFilter("billid", "=", serialNo);
		QFilter serialFilet2 = new QFilter("bill_type", "=", "2");
		DeleteServiceHelper.delete("rim_vouch_relation", new QFilter[] { serialFilet1, serialFilet2, resourceFilet });
		if (vouchArray != null) {
			List<DynamicObject> list = new ArrayList<DynamicObject>(vouchArray.size());
			for (int i = 0; i < vouchArray.size(); i++) {
				JSONObject json = vouchArray.getJSONObject(i);
				DynamicObject obj = BusinessDataServiceHelper
						.newDynamicObject("rim_vouch_relation");
				obj.set("billid", serialNo);
				obj.set("bill_type", "2");
				obj.set("resource", "aws");
				// Values read from gl_voucher replace the payload's when the voucher exists.
				JSONObject vouchInfo  = getVouchInfo(json.getString("vouchId"));
				if(vouchInfo != null) {
					obj.set("vouchid", vouchInfo.getString("vouchId"));
					obj.set("vouch_no", vouchInfo.getString("vouchNo"));
					obj.set("account_date", vouchInfo.getDate("accountDate"));
					setAccountTime(obj, vouchInfo);
				}else {
					obj.set("vouchid", json.getString("vouchId"));
					obj.set("vouch_no", json.getString("vouchNo"));
					obj.set("account_date", json.getDate("accountDate"));
					setAccountTime(obj, json);
				}
				list.add(obj);
			}
			SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
			
		}
		ExpenseService expenseService = new ExpenseService();
		List<String> serialList = new ArrayList<String>(1);
		serialList.add(serialNo);
		// Refreshes the invoice main data for this single serial number after the links change.
		expenseService.updateInvoiceMain(serialList,null,  InvoiceSaveConstant.INVOICE_SAVE_FROM_VALUE);
		logger.info("处理报销信息耗时：{}",System.currentTimeMillis() - start);
		return returnOrg;
	}

	/**
	 * @description:设置记账日期
	 * @param obj
	 * @param vouchInfo
	 */
	private void setAccountTime(DynamicObject obj, JSONObject vouchInfo) {
		// Uses accountTime when it parses, otherwise accountDate. With neither, account_time is
		// set to null.
		if(obj == null || vouchInfo == null) return;
		String accountTimeStr = vouchInfo.getString("accountTime");
		Date accountTime = null;
		if(StringUtils.isNotEmpty(accountTimeStr)) {
			try {
				accountTime = vouchInfo.getDate("accountTime");
			} catch (Exception e) {
				// 解析失败时改用记账日期
			}
		}
		if(accountTime == null) {
			accountTime = vouchInfo.getDate("accountDate");
		}
		obj.set("account_time", accountTime);
	}

	/**
	 * @description:凭证详情
	 * @param vouchId
	 * @return
	 */
	private JSONObject getVouchInfo(String vouchId) {
		// An id that does not parse to a positive number returns null without querying.
		Long longId = BigDecimalUtil.transDecimal(vouchId).longValue();
		if(longId < 1L) {
			return null;
		}
		try {
			QFilter qFilter = new QFilter("id", "=", longId);
			DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", "id, billno, period.number, bizdate, bookeddate", new QFilter[]{qFilter});
			if (vouchers == null || vouchers.isEmpty()) {
				return null;
			}
			DynamicObject voucher = (DynamicObject) vouchers.get(0);

			String vouchNo = voucher.getString("billno");
			String period = voucher.getString("period.number");

			// 拼接凭证汇总信息
			JSONObject voucherInfo = new JSONObject();
			// Dates are stored as formatted strings and read back with getDate by the caller. No
			// accountTime is produced, so setAccountTime falls back to accountDate.
			voucherInfo.put("vouchId", longId);
			voucherInfo.put("vouchNo", vouchNo);
			voucherInfo.put("period", period);
			voucherInfo.put("accountDate", DateUtils.format(voucher.getDate("bookeddate")));
			voucherInfo.put("businessDate", DateUtils.format(voucher.getDate("bizdate")));
			return voucherInfo;
		}catch(Exception e) {
			logger.info("查询凭证详情失败{}", vouchId);
			return null;
		}
		
	}

	/**
	 * Ranks entries like saveExpenseAndVouch but looks the organization up by client id. Status
	 * and date take the lead before the lookup, so a higher-status entry without an organization
	 * still blocks lower ones.
	 */
	private Long getOrgByClientId(JSONArray expenseArray) {
		long start = System.currentTimeMillis();
		Long returnOrg = 0L;
		String finalClientId = null;
		if (expenseArray != null) {
			int expenseStatus = -1;
			Date minDate = DateUtils.addYear(new Date(), -30);
			Date minDefDate = DateUtils.addYear(new Date(), -30);
			Set<String> expenseIdSet = new HashSet<String>(8);
			for (int i = 0; i < expenseArray.size(); i++) {
				JSONObject json = expenseArray.getJSONObject(i);
				String expenseId = json.getString("expenseId");
				String clientId = json.getString("clientId");
				// Expense ids and client ids share one set, so an entry is skipped when either
				// value was already seen.
				if(!expenseIdSet.add(expenseId)) {
					continue;
				}
				if(!expenseIdSet.add(clientId)) {
					continue;
				}
				Date expenseTime = null;
				if(StringUtils.isNotEmpty(json.getString("createTime"))) {
					expenseTime = json.getDate("createTime");
				}else {
					expenseTime = minDefDate;
				}
				int curStatus = BigDecimalUtil.transDecimal(json.getString("status")).intValue();
				if (expenseStatus < curStatus) {
					expenseStatus = curStatus;
					minDate = expenseTime;
					Long org1 = queryOrg(clientId);
					if (org1 > 0L) {
						returnOrg = org1;
						finalClientId = clientId;
					}
				} else if (expenseStatus == curStatus && expenseTime.compareTo(minDate) > 0) {
					expenseStatus = curStatus;
					minDate = expenseTime;
					Long org1 = queryOrg(clientId);
					if (org1 > 0L) {
						returnOrg = org1;
						finalClientId = clientId;
					}
				}
			}

		}
		logger.info("处理getOrgByClientId：{}-{}-{}",finalClientId,returnOrg,System.currentTimeMillis()-start);
		return returnOrg;
	}

	/**
	 * Reads the enabled config for the client id from er_bd_kdinvoicecloudcfg, then
	 * er_bd_kdinvoicecloudcfgct. Returns 0 when neither has a row or a query fails.
	 */
	private Long queryOrg(String clientId) {
		try {
			QFilter enableQFilter1 = new QFilter("enable", "=", true);
			QFilter enableQFilter2 = new QFilter("client_id", "=", clientId);
			DynamicObject configResult = QueryServiceHelper.queryOne("er_bd_kdinvoicecloudcfg",
					"org", new QFilter[] { enableQFilter1, enableQFilter2 });
			if (configResult != null) {
				return BigDecimalUtil.transDecimal(configResult.get("org")).longValue();
			} else {
				DynamicObject groupResult = QueryServiceHelper.queryOne("er_bd_kdinvoicecloudcfgct",
						"org", new QFilter[] { enableQFilter1, enableQFilter2 });
				if(groupResult != null) {
					return BigDecimalUtil.transDecimal(groupResult.get("org")).longValue();
				}
			}
		} catch (Exception e) {
			logger.info("获取组织失败{},{}",clientId,e.getMessage());
		}
		return 0L;
	}

	/**
	 * Stores the head in CacheHelper under "expense_" plus the id, with 600 as the time argument.
	 * It is also staged in expenseMap, where a later entry with the same id overwrites an earlier
	 * one.
	 */
	private void cacheHead(JSONObject json, Long returnOrg,String expense_type,String entityId) {
		JSONObject expenseHead = new JSONObject();
		String expenseId = json.getString("expenseId");
		expenseHead.put("expense_num", json.getString("expenseNum"));
		expenseHead.put("expense_id", json.getString("expenseId"));
		expenseHead.put("expense_type", expense_type);
		expenseHead.put("status", json.getString("status"));
		expenseHead.put("resource", "aws");
		expenseHead.put("entityid", entityId);
		expenseHead.put("orgid", returnOrg);
		expenseHead.put("reimbursing_id", json.getString("reimbursingId"));
		if(StringUtils.isNotEmpty(json.getString("createTime"))) {
			Date tempTime = json.getDate("createTime");
		    expenseHead.put("create_time", DateUtils.format(tempTime,"yyyy-MM-dd HH:mm:ss"));
		}
		CacheHelper.put("expense_" + expenseId,expenseHead.toJSONString(),600);
		
		//暂存报销信息
		Map<String,JSONObject> map = (Map<String, JSONObject>) expenseMap.get(EXPENSE_INFO);
		if(map == null) {
			map = new HashMap<>(4);
		}
		map.put(json.getString("expenseId"), expenseHead);
		expenseMap.put(EXPENSE_INFO, map);
	}

	/**
	 * Returns 0 for an empty entity, a reimbursing id that is not positive, a missing row, or a
	 * failed query.
	 */
	private Long getExpenseOrg(String entityId, String reimbursingid) {
		Long pk = BigDecimalUtil.transDecimal(reimbursingid).longValue();
		if (StringUtils.isEmpty(entityId) || pk < 1) {
			return 0L;
		}
		try {
			QFilter filter = new QFilter("id", "=", pk);
			// The organization field depends on the entity: org for the two payable entities,
			// company for er_checkingpaybill, costcompany for all others.
			String orgField = "costcompany.id as org";
			if ("ap_finapbill".equals(entityId) || "ap_invoice".equals(entityId)) {
				orgField = "org.id as org";
			} else if ("er_checkingpaybill".equals(entityId)) {
				orgField = "company.id as org";
			} else {
				orgField = "costcompany.id as org";
			}
			DynamicObject obj = QueryServiceHelper.queryOne(entityId, orgField, new QFilter[] { filter });
			if (obj != null) {
				return obj.getLong("org");
			}
		} catch (Exception e) {
			return 0L;
		}
		return 0L;
	}

	//删除已有的报销关系，并记录被删除的报销单

	private void deleteExpenseRelation(String serialNo, JSONArray expenseArray) {

		// Deletes by primary key only the rows with this resource value. Their expense ids replace
		// any set stored earlier in this call.
		QFilter serialFilet = new QFilter("serial_no", "=", serialNo);
		QFilter resourceFilet = new QFilter("resource", "=", "aws");
		DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation", "id,expense_id",
				new QFilter[] { serialFilet, resourceFilet });
		
		if (!CollectionUtils.isEmpty(collection)) {
			Set<String> expenseIdSet = new HashSet<String>(collection.size());
			List<Object> ids = new ArrayList<Object>(collection.size());
			collection.forEach(obj ->{
				expenseIdSet.add(obj.getString("expense_id"));
				ids.add(obj.get("id"));
			});
			expenseMap.put(DELETE_EXPENSE_ID, expenseIdSet);
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_expense_relation"), ids.toArray());
		}
	}
	
	/**
	 * Merges one result's ext map into the caller's accumulator, growing its existing set and map
	 * in place. result must not be null.
	 */
	public static void megerExpenseInfo(InvoiceSaveResult result, Map<String, Object> expenseMap) {
		Map<String, Object> expenseMap1 = (Map<String, Object>)result.getExtObject();
		if(expenseMap1 != null) {
			Set<String> expenseIdSet = (Set<String>)expenseMap1.get(DELETE_EXPENSE_ID);
			Map<String, JSONObject> expenseInfo = (Map<String, JSONObject>)expenseMap1.get(EXPENSE_INFO);
			Set<String> allIdSet = (Set<String>)expenseMap.get(DELETE_EXPENSE_ID);
			Map<String, JSONObject> allInfo = (Map<String, JSONObject>)expenseMap.get(EXPENSE_INFO);
			if(expenseIdSet != null && !expenseIdSet.isEmpty()) {
				if(allIdSet == null) {
					allIdSet = new HashSet<>(2);
				}
				allIdSet.addAll(expenseIdSet);
				expenseMap.put(DELETE_EXPENSE_ID, allIdSet);
			}
			if(expenseInfo != null && !expenseInfo.isEmpty()) {
				if(allInfo == null) {
					allInfo = new HashMap<>(2);
				}
				allInfo.putAll(expenseInfo);
				expenseMap.put(EXPENSE_INFO, allInfo);
			}
		} 
	}
	/**
	 * @description: 保存暂存的报销信息，并删除已无关联关系的报销单
	 * @param: expenseMap
	 */
	public static void deleteExpenseFinish(Map<String, Object> expenseMap) {
		// Run after all results are merged. Each cached head is saved and its id removed from the
		// delete set, because it is still linked.
		if(expenseMap != null) {
			Map<String, JSONObject> expenseInfo = (Map<String, JSONObject>)expenseMap.get(EXPENSE_INFO);
			Set<String> expenseIdSet = (Set<String>)expenseMap.get(DELETE_EXPENSE_ID);
			if(expenseInfo != null && !expenseInfo.isEmpty()) {
				for (Map.Entry<String, JSONObject> entry : expenseInfo.entrySet()) {
					saveExpenseFormCache(entry.getKey(),entry.getValue());
					if(expenseIdSet != null) {
						expenseIdSet.remove(entry.getKey());
					}
				}
			}
			
			// Ids that still appear in any rim_expense_relation row with this resource are kept.
			// Only the rest are deleted from rim_expense.
			if(expenseIdSet != null && !expenseIdSet.isEmpty()) {
				QFilter idFilter = new QFilter("expense_id", "in", expenseIdSet);
				QFilter resourceFilter = new QFilter("resource", "=", "aws");
				DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation", "expense_id", new QFilter[] {resourceFilter,idFilter});
				for (DynamicObject object : collection) {
					String id = object.getString("expense_id");
					expenseIdSet.remove(id);
				}
				if(expenseIdSet.size() > 0) {
					idFilter = new QFilter("expense_id", "in", expenseIdSet);
					DeleteServiceHelper.delete("rim_expense", new QFilter[] {resourceFilter,idFilter});
				}
			}

		}
	}
	
	
	/**
	 * Keeps the first of up to five matching rows and deletes the other duplicates, then updates
	 * it; if none exist, a new row is created. A cached create_time overwrites the stored one.
	 */
	private static void saveExpenseFormCache(String expenseId,JSONObject bodyObject) {
		QFilter resourceFilet = new QFilter("resource", "=", "aws");
		QFilter idfilter = new QFilter("expense_id", "=", expenseId);
		List<Object> expenselist = QueryServiceHelper.queryPrimaryKeys("rim_expense", new QFilter[] { idfilter, resourceFilet }, "id", 5);
		DynamicObject expenseObject = null;
		if (!CollectionUtils.isEmpty(expenselist)) {
			Object pk = expenselist.get(0);
			if (expenselist.size() > 1) {
				QFilter pkfilter = new QFilter("id", "!=", pk);
				DeleteServiceHelper.delete("rim_expense", new QFilter[] { idfilter, pkfilter, resourceFilet });
			}
			expenseObject = BusinessDataServiceHelper
					.loadSingle(pk, "rim_expense");
			expenseObject.set("update_time", new Date());
		} else {
			expenseObject = BusinessDataServiceHelper
					.newDynamicObject("rim_expense");
			expenseObject.set("create_time", new Date());
			expenseObject.set("update_time", new Date());
		}
		expenseObject.set("expense_num", bodyObject.getString("expense_num"));
		expenseObject.set("expense_id", expenseId);
		expenseObject.set("expense_type", bodyObject.getString("expense_type"));
		expenseObject.set("status", bodyObject.getString("status"));
		expenseObject.set("resource", "aws");
		expenseObject.set("entityid", bodyObject.getString("entityid"));
		expenseObject.set("orgid", bodyObject.getLong("orgid"));
		expenseObject.set("reimbursing_id", bodyObject.getString("reimbursing_id"));
		String time = bodyObject.getString("create_time");
		if(StringUtils.isNotEmpty(time)) {
			expenseObject.set("create_time",DateUtils.stringToDate(time, "yyyy-MM-dd HH:mm:ss"));
		}
		SaveServiceHelper.save(new DynamicObject[] { expenseObject });
	}

	/**
	 * @description:同步影像信息
	 * @param expenseArray
	 */
	public void syncImage(JSONArray expenseArray) {
		// Does nothing unless the sync_image config is "1".
		if (CollectionUtils.isEmpty(expenseArray)) {
			return;
		}
		
		// 同步影像开关
		String sync = RimConfigUtils.getConfig("sync_image");
		if (!"1".equals(sync)) {
			logger.info("未开启同步影像配置");
			return;
		}

		if (expenseArray == null) {
			return;
		}
		for (int i = 0; i < expenseArray.size(); i++) {
			JSONObject json = expenseArray.getJSONObject(i);
			String expenseId = json.getString("expenseId");
			if (StringUtils.isEmpty(expenseId)) {
				continue;
			}
			//截取ID
			int lastIndex = expenseId.lastIndexOf("_");
			if(lastIndex != -1) {
				expenseId = expenseId.substring(lastIndex + 1);
			}
			// 根据billid查询影像信息
			String selectField = "billtype,imagenumber,billnumber,billid";
			DynamicObject billimagemaintain = BusinessDataServiceHelper.loadSingle("billimagemaintain", selectField,
					new QFilter[] { new QFilter("billid", "=", expenseId) });
			if (billimagemaintain == null) {
				logger.info("【影像同步】，未找到对应单据的影像编码：{}", json.toJSONString());
				continue;
			}
			JSONObject param = new JSONObject();
			param.put("fscanBillNo", billimagemaintain.getString("imagenumber"));
			param.put("fbillId", expenseId);
			param.put("fbillTypeCode", billimagemaintain.getString("billtype"));
			param.put("billNo", billimagemaintain.getString("billnumber"));
			param.put("syncInvoice", "0");
			String reimbursingId = json.getString("expenseId");
			// The entity comes from the full expense id, while the stripped id serves as the
			// primary key for the organization lookup.
			String entityId = ExpenseConstant.getExpenseEntityId(reimbursingId,null);
			Long org = getExpenseOrg(entityId, expenseId);
			if("ap_invoice".equals(entityId) && org < 1L) {
				org = getExpenseOrg("ap_finapbill", expenseId);
			}
			if("ap_finapbill".equals(entityId) && org < 1L) {
				org = getExpenseOrg("ap_invoice", expenseId);
			}
			if(org > 0L) {
				param.put("orgId", org);
			}
			logger.info("【影像同步】：{}", param);
			// Exceptions from this call are not caught here and end the enclosing call() with
			// null.
			DispatchServiceHelper.invokeBizService("imc", "bds", "YXZSService", "syncInvoice",
					new Object[] { param });
		}
	}
}
