/*
 * Verifies one invoice held in an unchecked-invoice record and writes the outcome back. call()
 * reads the record's fields and fills in the org and buyer tax number when they are missing. It
 * sends a CheckParam to SimplyCheckService, then works inside one transaction. On success it
 * merges fields kept on the record into the verified invoice JSON, saves it through an
 * InvoiceSaveService, and deletes or marks the record. On failure it stores the error and raises
 * the retry count, and any throwable rolls the transaction back and returns code 0002.
 */
package kd.imc.rim.common.invoice.check;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * ClassName:UnCheckListCheckTask
 * Description:单个发票查验任务
 */

public class UnCheckListCheckTask implements Callable<JSONObject> {

	private static final Log LOGGER = LogFactory.getLog(UnCheckListCheckTask.class);

	private RequestContext ctx;

	/**
	 * The record being verified; the failure and kept-record paths set fields on this same
	 * instance and save it.
	 */
	private DynamicObject unCheckObject;

	public UnCheckListCheckTask(RequestContext ctx, DynamicObject unCheckObject) {
		this.ctx = ctx;
		this.unCheckObject = unCheckObject;
	}

	@Override
	public JSONObject call() throws Exception {
		if (null == unCheckObject) {
			return ResultContant.createJSONObject("0001", ResManager.loadKDString("数据为空", "UnCheckListCheckTask_0", "imc-rim-common"));
		}
		JSONObject result = new JSONObject();
		String invoiceCode = unCheckObject.getString("invoice_code");
		String invoiceNo = unCheckObject.getString("invoice_no");
		String serialNo = unCheckObject.getString("serial_no");
		Date invoiceDate = unCheckObject.getDate("invoice_date");
		Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(unCheckObject.get("invoice_type"));
		BigDecimal invoiceAmount = unCheckObject.getBigDecimal("invoice_amount");
		BigDecimal totalAmount = unCheckObject.getBigDecimal("total_amount");
		String checkCode = unCheckObject.getString("check_code");
		String collectType = unCheckObject.getString("collect_type");
		String userId = RequestContext.get().getUserId();
		Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(unCheckObject.get("org"));
		// An org value of 0 means the record carries no org, so the current request's org is used
		// instead.
		if (orgId == 0) {
			orgId = RequestContext.get().getOrgId();
		}
		String taxNo = unCheckObject.getString("buyer_tax_no");
		// Runs after the org fallback, so a missing buyer tax number is looked up from whichever
		// org was chosen.
		if (StringUtils.isEmpty(taxNo)) {
			taxNo = TenantUtils.getTaxNoByOrgId(orgId);
		}
		LOGGER.info("发票号码：{} 发票代码：{} 调用查验接口.....", invoiceNo, invoiceCode);

		// For invoice types flagged by needReplaceAmountType, the total amount is sent to the
		// check in place of the pre-tax amount.
		if (InputInvoiceTypeEnum.needReplaceAmountType(invoiceType)) {
			invoiceAmount = totalAmount;
		}
		CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoiceType, invoiceDate, invoiceAmount, checkCode, null);
		// 附加企业tax_no, orgId
		Map<String, Object> extMap = Maps.newHashMap();
		extMap.put("orgId", orgId);
		extMap.put("taxNo", taxNo);
		extMap.put("eid", RequestContext.get().getUserId());
		checkParam.setExtMap(extMap);
		CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);
		LOGGER.info("发票号码：{} 发票代码：{} 查验结果 :{}", invoiceNo, invoiceCode, checkResult);
		// Starting from an empty code means a null check result takes the failure branch, storing
		// "[]" as check_result, and the returned JSON then has no errcode.
		String errorCode = "";
		String description = "";
		if (checkResult != null) {
			errorCode = checkResult.getErrcode();
			description = checkResult.getDescription();
			result.put("errcode", errorCode);
			result.put("description", description);
		}
		Object pk = unCheckObject.getPkValue();
		// The saves, the delete and the helper calls below all run in this transaction, so a
		// rollback undoes them together.
		TXHandle h = TX.required();
		try {
			if ("0000".equals(errorCode)) {
				Object invoiceEntity = checkResult.getData();
				// Serializing and reparsing turns whatever object the check returned into a
				// JSONObject whose fields can be overwritten.
				String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
				JSONObject invoiceJson = JSON.parseObject(invoiceCheckStr);
				String checkStatus = invoiceJson.getString("checkStatus");
				// A check result without checkStatus is treated as checked, status "1".
				if (kd.bos.dataentity.utils.StringUtils.isEmpty(checkStatus)) {
					invoiceJson.put("checkStatus", "1");
				}
				// 查验接口返回结果更新数据
				ConvertFieldUtil.getStandardInvoice(invoiceJson);

				invoiceJson.put("authenticateFlag", unCheckObject.get("authenticate_flag"));
				invoiceJson.put("authenticateTime", unCheckObject.get("authenticate_time"));
				invoiceJson.put("selectTime", unCheckObject.get("select_time"));

				String taxPeriod = null;
				if (null != unCheckObject.getDate("tax_period")) {
					// The tax period is passed on as year and month in six digits, or null when
					// the record has none.
					taxPeriod = DateUtils.format(unCheckObject.getDate("tax_period"), "yyyyMM");
				}
				invoiceJson.put("taxPeriod", taxPeriod);
				invoiceJson.put("deductionPurpose", unCheckObject.get("deduction_purpose"));
				invoiceJson.put("notDeductibleType", unCheckObject.get("not_deductible_type"));
				invoiceJson.put("effectiveTaxAmount", unCheckObject.get("effective_tax_amount"));

				invoiceJson.put("manageStatus", unCheckObject.get("manage_status"));
				invoiceJson.put("companySeal", unCheckObject.get("company_seal"));
				// 设置来源
				invoiceJson.put("resource", unCheckObject.get("resource"));
				// The record's own invoice date replaces the checked one unless
				// DateUtils.isTimeZero reports it.
				if (invoiceDate != null && !DateUtils.isTimeZero(invoiceDate)) {
					// 设置发票日期
					invoiceJson.put("invoiceDate", invoiceDate);
				}

				// 查验表设置来源方式
				invoiceJson.put("collect_type", collectType);
				// 仅pc手动挂靠的操作设置用户
				if (CollectTypeEnum.PC_SHUIPAN.getCode().equals(collectType)) {
					invoiceJson.put("rim_user", getRimUser(userId));
				}
				//查验接口默认全部可分配
				invoiceJson.put("allowDeduction", "1");
				// The save service is chosen by the invoiceType in the checked data; when none
				// exists nothing is saved, yet the record is still deleted or marked and data is
				// still returned.
				InvoiceSaveService service = InvoiceSaveService.newInstance(invoiceJson.getString("invoiceType"));
				if (service != null) {
					//数电飞机票，如果没返回不含税金额,也就是可能是0.0000
					try {
						// Example: with a checked total of 1100 and tax of 100, and a record
						// amount of 0, the invoice amount becomes 1000; a nonzero record amount is
						// used as is. Errors here are only logged, so the save goes on.
						if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) && BigDecimalUtil.transDecimal(invoiceJson.get("invoiceAmount")).compareTo(BigDecimal.ZERO) == 0) {
							BigDecimal invoiceAmountDown = BigDecimalUtil.transDecimal(unCheckObject.get("invoice_amount"));
							//未查验表不含税金额不等于0，直接赋值
							if (BigDecimalUtil.ZERO.compareTo(invoiceAmountDown) != 0) {
								invoiceJson.put("invoiceAmount", invoiceAmountDown);
							} else {
								//未查验表不含税金额为0的情况下，根据价税合计减去税额
								BigDecimal totalAmountCheck = invoiceJson.getBigDecimal("totalAmount");
								// Tax is read from the taxAmount key or the totalTaxAmount key.
								BigDecimal taxAmountCheck = CommonUtils.getJsonValue(invoiceJson, BigDecimal.class, "taxAmount", "totalTaxAmount");
								//不含税金额
								BigDecimal invoiceAmountCheck = totalAmountCheck.subtract(taxAmountCheck);
								invoiceJson.put("invoiceAmount", invoiceAmountCheck);
							}
						}
					} catch (Exception e) {
						LOGGER.error("数电飞机票，设置不含税金额报错, 发票号码：" + invoiceJson.getString("invoiceNo"), e);
					}

					//数电赋值销方名称、销方税号
					if (String.valueOf(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode()).equals(invoiceJson.getString("invoiceType"))
							|| String.valueOf(InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode()).equals(invoiceJson.getString("invoiceType"))) {
						// Seller name and tax number from the record fill in only values the check
						// left empty, and only for the two electronic invoice types above.
						if (StringUtils.isEmpty(invoiceJson.getString("salerName")) && StringUtils.isNotEmpty(unCheckObject.getString("saler_name")))
							invoiceJson.put("salerName", unCheckObject.getString("saler_name"));
						if (StringUtils.isEmpty(invoiceJson.getString("salerTaxNo")) && StringUtils.isNotEmpty(unCheckObject.getString("saler_tax_no")))
							invoiceJson.put("salerTaxNo", unCheckObject.getString("saler_tax_no"));
					}

					invoiceJson.put("override", "0");
					invoiceJson.put("org_id", orgId);
					// The detail tag is a JSON text with a "file" part holding document URLs and a
					// "detail" part holding flags.
					String invoice_detail_tag = unCheckObject.getString("invoice_detail_tag");
					if (StringUtils.isNotEmpty(invoice_detail_tag)) {
						JSONObject detailFile = JSONObject.parseObject(invoice_detail_tag);
						JSONObject fileObjectJson = detailFile.getJSONObject("file");
						JSONObject invoiceDetail = detailFile.getJSONObject("detail");
						//审核原始发票标识，在这里兜底一下
						if (invoiceDetail != null) {
							String originalState = invoiceDetail.getString("original_state");
							// Only an original_state of "1" is copied; any other value leaves the
							// checked data untouched.
							if ("1".equals(originalState)) {
								invoiceJson.put("originalState", originalState);
							}
						}
						invoiceJson.put("snapshotUrl", fileObjectJson.getString("snapshot_url"));
						invoiceJson.put("imageUrl", fileObjectJson.getString("image_url"));
						invoiceJson.put("pdfUrl", fileObjectJson.getString("pdf_url"));
						invoiceJson.put("ofdUrl", fileObjectJson.getString("ofd_url"));
					}

					// User relation is off for a 税盘 source. Otherwise it stays on only when the
					// org's is_collectowner parameter is set and collectowner_config hits value
					// "3". In that case the old serial number is passed along and
					// notSetUserRelationIfExist decides for invoices that already exist.
					if ("税盘".equals(unCheckObject.get("resource"))) {
						// 税盘不需要做用户关联
						invoiceJson.put("needUserRelation", "0");
					} else {
						// 企业参数打开时按配置决定是否关联个人
						boolean isCollectOwner = SysParamUtil.getSysParamByOrgId(orgId, "is_collectowner");
						if (isCollectOwner) {
							boolean isHit = SysParamUtil.isHitValue(orgId, "collectowner_config", "3");
							if (!isHit) {
								invoiceJson.put("needUserRelation", "0");
							} else {
								invoiceJson.put("oldSerialNo", serialNo);
								// 已存在时不设置用户关联
								InvoiceSaveService.notSetUserRelationIfExist(invoiceJson);
							}
						} else {
							// 默认不做用户关联
							invoiceJson.put("needUserRelation", "0");
						}
					}
					// After saving, invoices flagged as sale-list invoices also get their
					// attachment relations handled.
					service.save(invoiceJson);
					String isSaleListInvoice = invoiceJson.getString("isSaleListInvoice");
					if ("1".equals(isSaleListInvoice)) {
						RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
						recognitionCheckHelper.dealInvoiceAttachRelation(invoiceJson);
					}

				}
				result.put("data", invoiceJson);


				String expense_status = unCheckObject.getString("expense_status");
				// The record is deleted when expense_status is empty or "1"; any other status
				// keeps it and marks it checked with the success code.
				if (pk != null && (StringUtils.isEmpty(expense_status) || "1".equals(expense_status))) {
					//查验成功以后 删除查验对象
					DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_invoice_uncheck"), new Object[]{pk});
				} else {
					//更新为查验成功
					unCheckObject.set("check_status", "1");
					unCheckObject.set("check_time", new Date());
					unCheckObject.set("check_result", result.getString("errcode"));
					unCheckObject.set("update_time", new Date());
					SaveServiceHelper.save(new DynamicObject[]{unCheckObject});
					LOGGER.info(invoiceCode + "_" + invoiceNo + "发票查验成功更新未查验表状态..");
				}

			} else {
				// A failed check keeps the record, stores "[code]description" and adds one to
				// check_times, so repeated attempts can be counted.
				unCheckObject.set("check_time", new Date());
				unCheckObject.set("check_result", String.format("[%s]%s", errorCode, description));
				unCheckObject.set("update_time", new Date());
				unCheckObject.set("check_times", unCheckObject.getInt("check_times") + 1);
				SaveServiceHelper.save(new DynamicObject[]{unCheckObject});
				LOGGER.info(invoiceCode + "_" + invoiceNo + "发票查验不成功更新未查验表状态.." + unCheckObject.get("resource"));
			}
		} catch (Throwable e) {
			// Any error, including one from a save or delete, discards all writes of this task and
			// returns code 0002 with the error message instead of the partly filled result.
			h.markRollback();
			LOGGER.info("发票查验失败：{}-{},{}", invoiceCode, invoiceNo, e.getMessage());
			return ResultContant.createJSONObject("0002", String.format(ResManager.loadKDString("查验失败：%1$s", "UnCheckListCheckTask_1", "imc-rim-common"), e.getMessage()));
		} finally {
			// Closing the handle ends the transaction on every path, including the early return in
			// the catch block.
			if (h != null) {
				h.close();
			}
		}

		return result;
	}

	/**
	 * Turns the request user id into the rim_user value; an empty id gives 0, and a non-numeric id
	 * throws, which rolls back the whole check.
	 */
	private Long getRimUser(String userId) {
		if (StringUtils.isEmpty(userId)) {
			return 0L;
		}
		return Long.parseLong(userId);
	}

}
