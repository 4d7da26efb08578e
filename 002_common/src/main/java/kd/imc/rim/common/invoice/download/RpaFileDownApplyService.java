/*
 * Builds and submits tax-bureau file download applications for invoices that are already on
 * record, then records each accepted batch. replenishApplyData reads invoices by number and keeps
 * only electronic ones that have no downloaded file yet, a real invoice date, a buyer tax number
 * and the "4" deduction type. It groups them by buyer tax number. applyTaxFile then splits each
 * group by invoice type and, when needed, into size-limited batches, sends each batch through
 * NewEtaxDeductService and counts the successes. For every successful response, dealData saves a
 * download log row plus one account row per invoice, linked by a generated batch number.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.download.impl.InOutputInvoiceDownServiceImpl;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 税局文件下载申请逻辑
 */
public class RpaFileDownApplyService {

	/**
	 * Returns buyer tax number to the JSON request entries for that buyer; an empty or null
	 * invoice list gives an empty map without querying. taxNo is used only to look up the city
	 * code, not to filter invoices.
	 */
	public Map<String, JSONArray> replenishApplyData(String taxNo, List<String> invoiceNoList, Long invoiceTypeParam) {

		Map<String, JSONArray> applyFiles = new HashMap<>(8);
		if (CollectionUtils.isEmpty(invoiceNoList)) {
			return applyFiles;
		}
		QFilter invoiceNoFilter = new QFilter("invoice_no", "in", invoiceNoList);
		QFilter invoiceTypeFilter = null;
		// A non-positive invoiceTypeParam leaves the type filter null, so only the invoice-number
		// filter narrows the query.
		if (invoiceTypeParam > 0) {
			invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceTypeParam);
		}
		DynamicObjectCollection collection = QueryServiceHelper.query(
				"rim_invoice",
				"id,invoice_code,invoice_no,invoice_date,buyer_tax_no,invoice_type,serial_no,buyer_name,saler_tax_no,saler_name,total_amount",
				new QFilter[]{invoiceNoFilter, invoiceTypeFilter});

		// All serial numbers are checked in one call, so the loop needs only a set lookup per
		// invoice.
		Object[] serialNos = collection.stream().map(s -> s.getString("serial_no")).toArray();
		Set<String> downloadedTaxFileNos = InvoiceDownHelper.getDownloadedTaxFileNos(serialNos);

		// Looked up once from the taxNo argument, so every entry gets the same cityCode whatever
		// its buyer.
		String taxCity = AllEleAuthUtil.getTaxCity(taxNo);

		for (DynamicObject invoice : collection) {
			Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue((invoice.get("invoice_type")));
			String invoiceCode = invoice.getString("invoice_code");
			String invoiceNo = invoice.getString("invoice_no");
			String buyerTaxNo = invoice.getString("buyer_tax_no");
			String serialNo = invoice.getString("serial_no");
			Date invoiceDate = invoice.getDate("invoice_date");
			String buyerName = invoice.getString("buyer_name");
			String salerTaxNo = invoice.getString("saler_tax_no");
			String salerName = invoice.getString("saler_name");
			String totalAmount = DynamicObjectUtil.fieldToString(invoice.get("total_amount"));
			String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
			// Checks run in this order and each failure skips the invoice: a file already
			// downloaded for its serial number, a type other than the four electronic types, a
			// null or zero-time invoice date, then an empty buyer tax number.
			if (downloadedTaxFileNos.contains(serialNo)) {
				String.format(ResManager.loadKDString("发票：%1$s已经下载了税局文件，请勿重复申请。",
						"DownTaxFileOperateService_7", "imc-rim-formplugin"), codeGroup);
			} else if (!InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) &&
					!InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
				//只处理电子发票
			} else if (invoiceDate != null && !DateUtils.isTimeZero(invoiceDate)) {
				//必须取到购方税号，才能组装进入数据
				if (!StringUtils.isEmpty(buyerTaxNo)) {
					// Only buyers whose deduction type is "4" are included; any other value skips
					// the invoice through continue.
					String dkType = DeductionConstant.getDkType(buyerTaxNo);
					//4:支持rpa申请文件的接口策略
					if (!"4".equals(dkType)) {
						continue;
					}
					// A new array is created for a buyer's first invoice and stored back at the
					// put below; later invoices append to the stored array.
					JSONArray invoices = applyFiles.getOrDefault(buyerTaxNo, new JSONArray());
					JSONObject json = new JSONObject();

					// 发票号码
					json.put("invoiceNo", invoiceNo);
					// 发票类型
					json.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));
					//需要下载的文件类型，-1：所有文件
					Set<Integer> fileTypeSet = new HashSet<>(1);
					fileTypeSet.add(-1);
					json.put("fileTypes", fileTypeSet);
					// Sent as text with seconds precision, e.g. 2024-03-05 00:00:00 for a
					// date-only value.
					json.put("invoiceDate", DateUtils.format(invoiceDate, "yyyy-MM-dd HH:mm:ss"));

					// 购方企业名称
					json.put("buyerName", buyerName);
					// 购方企业税号
					json.put("buyerTaxNo", buyerTaxNo);

					json.put("salerTaxNo", salerTaxNo);
					json.put("salerName", salerName);
					json.put("totalAmount", totalAmount);
					// 税号所在城市
					json.put("cityCode", taxCity);
					invoices.add(json);
					applyFiles.put(buyerTaxNo, invoices);
				}
			}
		}
		return applyFiles;
	}

	/**
	 * Returns errcode "0000" and successNum, the count of invoices in accepted batches; if nothing
	 * was accepted, errcode becomes PARAM_ERROR's code. Failure descriptions from the service are
	 * copied into description. An empty map returns PARAM_NULL at once.
	 */
	public JSONObject applyTaxFile(Map<String, JSONArray> applyFiles, Date minInvoiceDate, Date maxInvoiceDate, int reapplyTimes) {
		if (ObjectUtils.isEmpty(applyFiles)) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
		}
		JSONObject result = new JSONObject();
		result.put("errcode", "0000");
		// Holds configured tax numbers for the "5" channel; the check below uses String.contains,
		// so a match anywhere in the configured text counts.
		String lqTaxNoStr = ImcConfigUtil.getValue("rim_deduction", "leqi_taxno_down_ele_file");
		int successNum = 0;
		// Largest number of invoices per request, read through the rpa_max_size_down_ele_file
		// config key with 1000 passed alongside it.
		int maxApplySize = InvoiceDownloadConstant.getPageSizeFromConfig(1000, "rpa_max_size_down_ele_file");
		for (Map.Entry<String, JSONArray> entry : applyFiles.entrySet()) {
			String taxNo = entry.getKey();
			// Each buyer tax number gets its own organization and deduction service, so requests
			// never mix buyers.
			Long orgId = TenantUtils.getOrgByNumberOrTaxNo(null, taxNo);
			DeductService deductService = new NewEtaxDeductService(orgId);
			String dkType = DeductionConstant.getDkType(taxNo);
			//dkType为5或税号在配置中时，标记为乐企税号
			boolean isLqTaxno = "5".equals(dkType) || (StringUtils.isNotBlank(lqTaxNoStr) && lqTaxNoStr.contains(taxNo));

			JSONArray allInvoices = entry.getValue();
			// Groups by the AWS invoice type code set in replenishApplyData; entries with an empty
			// type are dropped and never applied for.
			Map<String, List<JSONObject>> listMap = allInvoices.toJavaList(JSONObject.class).stream().filter(s -> StringUtils.isNotEmpty(s.getString("invoiceType"))).collect(Collectors.groupingBy(s -> s.getString("invoiceType")));

			for (Map.Entry<String, List<JSONObject>> listEntry : listMap.entrySet()) {
				String invoiceType = listEntry.getKey();
				List<JSONObject> invoices = listEntry.getValue();
				JSONObject param = new JSONObject();
				// These keys are copied into every split batch, so they must be set before the
				// size check.
				param.put("dataType", "1");
				param.put("snapshotMark", Boolean.TRUE);
				param.put("taxNo", taxNo);
				if (isLqTaxno) {
					param.put("lqFlag", "1");
				}

				// 超过单次上限时分批申请
				if (invoices.size() > maxApplySize) {
					// With a limit of 1000, a group of 2500 takes this path because 2500 > 1000,
					// and each sub-list becomes a separate request.
					List<List<JSONObject>> lists = ListUtils.splitList(invoices, maxApplySize);
					for (List<JSONObject> list : lists) {
						JSONObject paramSplit = new JSONObject();
						paramSplit.putAll(param);
						paramSplit.put("invoices", list);
						JSONObject resultReturn = deductService.applyInvoiceFile(paramSplit);
						// These fields are added after the request is sent, so they are not in the
						// payload at call time; dealData reads them to fill the log and account
						// rows.
						paramSplit.put("minInvoiceDate", minInvoiceDate);
						paramSplit.put("maxInvoiceDate", maxInvoiceDate);
						//发票类型，取自发票台账
						paramSplit.put("invoiceType", invoiceType);
						paramSplit.put("orgId", orgId);
						paramSplit.put("reapplyTimes", reapplyTimes);
						if (ResultContant.isSuccess(resultReturn)) {//申请成功
							successNum += list.size();
							dealData(resultReturn, paramSplit);
						} else {
							if (null != resultReturn) {
								// Each failure appends its message to the collected text and then
								// prefixes this tax number, e.g. "A" then "B" gives taxNo："AB".
								String totalMsg = result.getString("description");
								String msg = resultReturn.getString("description");
								if (StringUtils.isNotBlank(msg)) {
									StringBuilder resultMessage = new StringBuilder();
									totalMsg = StringUtils.isNotBlank(totalMsg) ? totalMsg + msg : msg;
									resultMessage.append(taxNo).append("：").append(totalMsg).append(ViewUtil.LINE_SEPARATOR);
									result.put("description", resultMessage.toString());
								}
							}
						}
					}
				} else {
					// 提交税局申请
					param.put("invoices", invoices);
					JSONObject resultReturn = deductService.applyInvoiceFile(param);
					param.put("minInvoiceDate", minInvoiceDate);
					param.put("maxInvoiceDate", maxInvoiceDate);
					param.put("invoiceType", invoiceType);
					param.put("orgId", orgId);
					param.put("reapplyTimes", reapplyTimes);
					if (ResultContant.isSuccess(resultReturn)) {//申请成功
						successNum += invoices.size();
						dealData(resultReturn, param);
					} else {
						if (null != resultReturn) {
							String msg = resultReturn.getString("description");
							if (StringUtils.isNotBlank(msg)) {
								// Here a failure message replaces any earlier description rather
								// than adding to it.
								result.put("description", msg);
							}
						}
					}
				}
			}
		}
		result.put("successNum", successNum);
		if (successNum == 0) {
			result.put("errcode", ErrorType.PARAM_ERROR.getCode());
		}
		return result;
	}


	/**
	 * Turns a successful apply response into saved records; the returned object is not used by
	 * applyTaxFile. It reads taxNo, invoiceType, orgId, invoices and the date range from param, so
	 * those keys must already be set.
	 */
	private JSONObject dealData(JSONObject result, JSONObject param) {
		if (null == result) {
			return ResultContant.createJSONObject("0202", ResManager.loadKDString("文件下载申请失败", "NewEtaxDeductService_22", "imc-rim-common"));
		}
		String taxNo = param.getString("taxNo");
		String invoiceType = param.getString("invoiceType");
		Long orgId = param.getLong("orgId");
		List<JSONObject> invoices = (List<JSONObject>) param.getObject("invoices", List.class);
		Date minInvoiceDate = param.getDate("minInvoiceDate");
		Date maxInvoiceDate = param.getDate("maxInvoiceDate");

		if (!ResultContant.isSuccess(result)) {
			return ResultContant.createJSONObject(result.getString("errcode"), String.format(ResManager.loadKDString("税号[%1$s]申请下载税局文件失败:%2$s",
					"DownTaxFileOperateService_9", "imc-rim-formplugin"), taxNo, result.getString("description")));
		}
		if (ResultContant.isSuccess(result)) {
			JSONObject data = result.getJSONObject("data");
			// A missing or empty batchNo saves nothing, although the response counts as success.
			String taskNo = data.getString("batchNo");
			if (StringUtils.isNotEmpty(taskNo)) {
				Long orgId2 = TenantUtils.getOrgByNumberOrTaxNo(null, taxNo);
				// Falls back to the organization passed in param when the lookup gives a
				// non-positive id.
				if (orgId2 <= 0) {
					orgId2 = orgId;
				}
				InvoiceDownService downService = new InOutputInvoiceDownServiceImpl();
				// This generated number links the log row to every account row saved below; the
				// bureau's batchNo is kept separately as the task number.
				String applyBatchNo = UUID.getBatchNo("DOWN");
				DynamicObject fileLog = downService.getDownLogDynamicObject(applyBatchNo, taskNo, orgId2, taxNo, 0, "",
						InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType));

				// Null range bounds leave the log's date fields as getDownLogDynamicObject set
				// them.
				if (minInvoiceDate != null) {
					fileLog.set("invoice_startdate", minInvoiceDate);
				}
				if (maxInvoiceDate != null) {
					fileLog.set("invoice_enddate", maxInvoiceDate);
				}

				//发票类型，取自发票台账
				fileLog.set("aws_invoice_type", invoiceType);
				fileLog.set("gov_status", "6");
				fileLog.set("download_errcode", "0");
				fileLog.set("inout", "7");
				fileLog.set("apply_step", 1);

				try {
					// reapplyTimes is stored in json_tag only when positive, so first applications
					// keep json_tag unchanged.
					int reapplyTimes = param.getIntValue("reapplyTimes");
					if (reapplyTimes > 0) {
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("reapplyTimes", reapplyTimes);
						fileLog.set("json_tag", jsonObject.toJSONString());
					}
				} catch (Exception e) {
				}

				String accountApp = result.getString("account");
				if (StringUtils.isNotBlank(accountApp)) {
					fileLog.set("account", accountApp);
				}

				// The log row is saved before the account rows; the account rows are then saved
				// together in one call.
				SaveServiceHelper.save(new DynamicObject[]{fileLog});
				// 批量保存，减少io次数
				List<DynamicObject> syncAccountList = new ArrayList<>(invoices.size());
				for (JSONObject invoice : invoices) {
					// Uses the same "7" as the log's inout field and the same org and batch
					// number, so each row matches its log.
					DynamicObject account = downService.getAccountDynamicObject(invoice, applyBatchNo, "", "7", null, orgId2);
					syncAccountList.add(account);
				}
				SaveServiceHelper.save(syncAccountList.toArray(new DynamicObject[0]));
			}
		}

		return result;
	}
}
