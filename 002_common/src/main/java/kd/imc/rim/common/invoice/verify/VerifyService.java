/*
 * Runs configurable compliance checks on invoices used in expense claims and renders the findings
 * as plain and HTML messages. getVerfifyConfig picks the best-scoring rule record for the org and
 * bill type and merges its settings with blacklist and sensitive-word lists. getVerifyItem turns
 * that config, the caller parameters and the invoice map into VerifyItem filter lists, and compare
 * evaluates each item to produce a VerifyResultDto or null. verifySequenceNo finds invoices with
 * adjacent numbers in the same batch and in the database, and queryExpenseInfo totals how much of
 * each invoice other bills already use. All methods are static; name, tax number and address
 * normalisers keep both sides of each comparison cleaned the same way.
 */
package kd.imc.rim.common.invoice.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.html.HtmlEscapers;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.constant.VerifyConstant;
import kd.imc.rim.common.invoice.verify.dto.VerifyItem;
import kd.imc.rim.common.invoice.verify.dto.VerifyQFilter;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.service.InvoiceCollectEditService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DBUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.ScriptUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Stateless: every entry point takes its config, parameter and invoice maps as arguments and keeps
 * nothing between calls.
 */
public class VerifyService {

	/**
	 * Shared logger for evaluated script expressions, rule selection, sequence-query counts and
	 * former-name lookup failures.
	 */
	private static Log LOGGER = LogFactory.getLog(VerifyService.class);

	/**
	 * Evaluates one rule item against an invoice and returns a result DTO when the rule fires, or
	 * null when it passes. A single filter is compared directly; black_list items OR their
	 * filters; any other multi-filter item is rendered as a boolean expression of true/false
	 * literals, brackets, && and ||, and handed to ScriptUtils.eval. A result of "true" means the
	 * invoice breaks the rule and a message is built.
	 */
	public static VerifyResultDto compare(VerifyItem item, Map<String, Object> param,
			Map<String, Object> invoiceMap) {
		List<VerifyQFilter> filterList = item.getFilterList();
		StringBuilder resutSb = new StringBuilder();

		String result = "false";
		Object invoiceValue = null;
		Object compareValue = null;
		// The rule config is reloaded on each call, so each call runs the same database reads as
		// getVerfifyConfig.
		JSONObject config = getVerfifyConfig(param);
		String ignore_special_char = config.getString("ignore_special_char") == null ? "" : config.getString("ignore_special_char");
		// ignore_special_char is a comma-separated list of normalisation option codes; empty
		// entries are dropped, so "1,,3" becomes ["1","3"].
		List<String> ignoreSpecialChar = Arrays.stream(ignore_special_char.split(",")).filter(f -> !"".equals(f)).collect(Collectors.toList());
		if (filterList.size() == 1) {
			VerifyQFilter filter = filterList.get(0);
			// Only this single-filter path passes the ignore options, so names read from the
			// invoice are normalised the way the configured options say.
			invoiceValue = getInvoiceValue(filter.getFilterName(), invoiceMap, filter.getProperty(), ignoreSpecialChar);
			compareValue = filter.getValue();
			if ("word_like".equals(filter.getCp())) {
				// For word_like the compare value is replaced by the words actually found, so the
				// message names only matches; goods names [tea, wine] against sensitive words
				// [wine, gun] yield (true, "wine").
				Pair<Boolean, String> pair = compareLike(invoiceValue, compareValue);
				result = pair.getLeft().toString();
				compareValue = pair.getRight();
			} else {
				result = compare(invoiceValue, filter.getCp(), compareValue, invoiceMap).toString();
			}
		} else if ("black_list".equals(item.getConfigType())) {
			// Each blacklist filter (saler name, saler tax number) is checked on its own and any
			// single hit flags the invoice.
			List<String> compareResult = new ArrayList<>(filterList.size());
			Object invoiceValueSalerName = invoiceMap.get("saler_name");
			for (VerifyQFilter filter : filterList) {
				invoiceValue = getInvoiceValue(filter.getFilterName(), invoiceMap, filter.getProperty());
				compareValue = filter.getValue();
				compareResult.add(compare(invoiceValue, filter.getCp(), compareValue, invoiceMap).toString());
			}
			result = "false";
			if (compareResult.contains("true")) {
				result = "true";
				// After the loop invoiceValue holds the value of the last filter read, so the
				// message shows the saler name followed by that value.
				invoiceValue = invoiceValueSalerName + " " + invoiceValue;
			}

		} else {
			// Builds an expression such as "(true&&false)||true" from each filter's brackets, its
			// compare result and its logic code.
			for (VerifyQFilter filter : filterList) {
				if (StringUtils.isNotEmpty(filter.getLeftBracket())) {
					resutSb.append(filter.getLeftBracket());
				}
				invoiceValue = getInvoiceValue(filter.getFilterName(), invoiceMap, filter.getProperty());
				compareValue = filter.getValue();
				resutSb.append(compare(invoiceValue, filter.getCp(), compareValue, invoiceMap));

				if (StringUtils.isNotEmpty(filter.getRightBracket())) {
					resutSb.append(filter.getRightBracket());
				}
				// Logic "0" joins the next condition with AND and "1" with OR; any other value
				// adds no operator.
				if ("0".equals(filter.getLogic())) {
					resutSb.append("&&");
				}
				if ("1".equals(filter.getLogic())) {
					resutSb.append("||");
				}
			}

			String resutlStr = resutSb.toString();
			// The last filter may still carry a logic code, which leaves a trailing two-character
			// operator that would make the expression invalid, so it is cut off.
			if (resutlStr.endsWith("&&") || resutlStr.endsWith("||")) {
				resutlStr = resutlStr.substring(0, resutlStr.length() - 2);
			}

			// A malformed expression or an evaluation error is logged and counted as a pass, so a
			// broken custom rule never flags an invoice.
			try {

				LOGGER.info("compare_scriptEngine:" + resutlStr);
				result = ScriptUtils.eval(resutlStr).toString();
			} catch (Exception e) {
				LOGGER.error("compare异常:" + resutlStr + e);
				result = "false";
			}
		}

		// secondCompare may turn a pass into a hit for the combined buyer name and tax number
		// check when a former company name is involved.
		result = secondCompare(result, item, invoiceMap);

		// File-type and key-field comparison items have no filters; getVerifyItem only creates
		// them when they already apply, so they are always reported.
		if ("filetype_config".equals(item.getConfigType())|| "e_rec_check_compare".equals(item.getConfigType())) {
			result = "true";
		}
		if ("true".equals(result)) {

			VerifyResultDto dto = new VerifyResultDto(item.getConfigType(), item.getConfig());
			dto.setKey(item.getKey());
			// When the caller supplies originalBuyerName, the message shows it instead of the
			// normalised names used for matching.
			if ("buyer_name".equals(item.getConfigType()) && StringUtils.isNotBlank(param.get("originalBuyerName"))) {
				compareValue = param.get("originalBuyerName");
			}
			// dealCompareValue removes former names from the list shown as the expected value, so
			// the message lists only current names.
			setMsg(dto, invoiceValue, dealCompareValue(item, compareValue), invoiceMap);
			if ("repeat_expense".equals(item.getConfigType())) {

				// A repeat-expense hit is only reported when the invoice map carries the bills
				// that use it; with no bill list the item is dropped even though the available
				// amount was zero.
				Boolean flag = queryExpenseNum(param, invoiceMap, dto);

				if (!flag) {

					return null;

				}

			} else if ("custom_config".equals(item.getConfigType())||"filetype_config".equals(item.getConfigType())||"e_rec_check_compare".equals(item.getConfigType())) {
				dto.setName(item.getName());
				dto.setMsg(item.getMsg());
			}

			return dto;

		}

		return null;
	}

	/**
	 * Applies only to the combined buyer name and tax number check. When the invoice's
	 * "name-taxno" key is one of the buyer's former names and the invoice date is later than the
	 * date stored for that name, the check fires. Missing data, a key that is a list rather than
	 * one string, or any exception keeps the first result.
	 */
	private static String secondCompare(String firstResult, VerifyItem item, Map<String, Object> invoiceMap) {
		if ("buyer_name_and_tax_no".equals(item.getConfigType())) {
			try {
				Object nameKey = getInvoiceValue("buyer_name_and_tax_no", invoiceMap, "");
				if (item.getExtParam() == null || nameKey == null) {
					return firstResult;
				}
				Map<String, Date> usedNameMap = (Map<String, Date>) item.getExtParam();

				Object invoiceDate = invoiceMap.get("invoice_date");
				Date date = usedNameMap.get(nameKey);
				if (date == null || invoiceDate == null) {
					return firstResult;
				}
				// For example, a former name stored with day 100 and an invoice dated day 120
				// gives a negative compareTo, so the result becomes "true".
				if (date.compareTo((Date) invoiceDate) < 0) {
					return "true";
				} else {
					return firstResult;
				}
			} catch (Exception e) {
				return firstResult;
			}
		}
		return firstResult;
	}

	/**
	 * For the combined buyer check the compare value is the list of accepted "name-taxno" strings
	 * including former names; the copy returned here keeps only entries absent from the
	 * former-name map, leaving current names for display.
	 */
	private static Object dealCompareValue(VerifyItem item, Object compareValue) {
		if (item.getExtParam() != null && "buyer_name_and_tax_no".equals(item.getConfigType())) {
			List<String> newList = new ArrayList<>(8);
			List<String> nameList = (List<String>) compareValue;
			Map<String, Date> usedNameMap = (Map<String, Date>) item.getExtParam();
			for (String name : nameList) {
				if (!usedNameMap.containsKey(name)) {
					newList.add(name);
				}
			}
			return newList;
		}
		return compareValue;
	}

	/**
	 * Indexes the batch by trimmed serial number, runs the map-based sequence check, then writes
	 * each result back at its original index. Invoices sharing a serial number collapse into one
	 * map entry, so the later one overwrites the earlier and both positions receive the same
	 * object.
	 */
	public static JSONArray verifySequenceNo(Map<String, Object> customParam, JSONArray dataJson) {
		JSONObject invoiceMap = new JSONObject(dataJson.size());
		for (int i = 0; i < dataJson.size(); i++) {
			JSONObject invoice = dataJson.getJSONObject(i);
			String serialNo = StringUtils
					.trimToEmpty(verifySequenceNoGetValue(invoice, "serialNo", "serial_no"));
			invoiceMap.put(serialNo, invoice);

		}

		// The map-based variant edits the invoice objects in place and returns the same map, so
		// looking them up again by serial number yields the updated objects.
		invoiceMap = verifySequenceNo(customParam, invoiceMap);
		for (int i = 0; i < dataJson.size(); i++) {
			JSONObject invoice = dataJson.getJSONObject(i);
			String serialNo = StringUtils
					.trimToEmpty(verifySequenceNoGetValue(invoice, "serialNo", "serial_no"));
			dataJson.set(i, invoiceMap.get(serialNo));

		}

		return dataJson;
	}

	/**
	 * Reads the camelCase key and falls back to the snake_case key when the value is empty or the
	 * literal text "null". Invoice types longer than two characters are converted with
	 * InputInvoiceTypeEnum.getAwsType, so numeric and short type codes end up in the same short
	 * form.
	 */
	private static String verifySequenceNoGetValue(JSONObject invoice, String key1, String key2) {
		String val = invoice.getString(key1);
		if (StringUtils.isEmpty(val) || "null".equals(val)) {
			val = invoice.getString(key2);
		}
		if (!StringUtils.isEmpty(val) && val.length() > 2 && "invoiceType".equals(key1)) {
			return InputInvoiceTypeEnum.getAwsType(val);
		} else {
			return val;
		}
	}

	/**
	 * Flags invoices whose numbers sit next to each other. Candidates are collected from the
	 * batch; pass "1" matches neighbours in the same batch, pass "2" matches neighbours already in
	 * the database, and setVerifySequenceNoResultMsg then rewrites each invoice's verifyResult,
	 * errorLevel and messages. Returns early, unchanged, when there is no config or the check is
	 * off.
	 */
	public static JSONObject verifySequenceNo(Map<String, Object> customParam, JSONObject dataJson) {
		JSONObject config = getVerfifyConfig(customParam);
		if (config == null) {
			return dataJson;
		}
		// sequence_type holds a comma-wrapped list of invoice type codes; sequence_no is the
		// severity level, and "3" or an empty value disables the check.
		String configValue = config.getString("sequence_no");
		String seqinvoiceType = config.getString("sequence_type");
		if (!StringUtils.isNotEmpty(seqinvoiceType) || !StringUtils.isNotEmpty(configValue)
				|| "3".equals(configValue)) {
			// 不校验
			return dataJson;
		}
		// sequence_size is how many neighbouring numbers on each side count as sequential; it
		// defaults to one.
		Integer seqinvoiceSize = config.getInteger("sequence_size");
		if (seqinvoiceSize == null) {
			seqinvoiceSize = 1;
		}
		Iterator<String> it = dataJson.keySet().iterator();
		List<Map<String, Object>> existInvoiceList = new ArrayList<>(dataJson.size());
		List<Map<String, Object>> afterFirstCheckInvoiceList = new ArrayList<>(dataJson.size());
		Map<String, String> existMap = new HashMap<>(dataJson.size());
		while (it.hasNext()) {
			String serialNo = it.next();
			JSONObject invoice = dataJson.getJSONObject(serialNo);
			// Invoices marked notInDB are left out of both passes and of the message step.
			if ("1".equals(invoice.getString("notInDB"))) {
				continue;
			}
			String invoiceCode = StringUtils
					.trimToEmpty(verifySequenceNoGetValue(invoice, "invoiceCode", "invoice_code"));
			String invoiceNo = verifySequenceNoGetValue(invoice, "invoiceNo", "invoice_no");
			String invoiceType = verifySequenceNoGetValue(invoice, "invoiceType", "invoice_type");
			// 校验发票连号类型
			if (seqinvoiceType.indexOf(String.format(",%s,", invoiceType)) < 0) {
				continue;
			}
			Map<String, Object> invoiceInfo = new HashMap<>(8);
			// The key is type, code and number run together; it must match the key built in
			// setVerifySequenceNoResult and the keys of the map from querySequenceNo.
			String invoiceKey = invoiceType + invoiceCode + invoiceNo; // 发票唯一key
			invoiceInfo.put("invoiceCode", invoiceCode);
			invoiceInfo.put("invoiceNo", invoiceNo);
			invoiceInfo.put("invoiceType", invoiceType);
			invoiceInfo.put("invoiceKey", invoiceKey);
			invoiceInfo.put("serialNo", serialNo);
			// With invoice number "00000123" and size 2 this yields 00000121, 00000122, 00000124
			// and 00000125, padded to the original width.
			List<String> list = getSequenceNoList(invoiceNo, seqinvoiceSize);
			if (list == null || list.isEmpty()) {
				// 没有可比对的连号时不处理
				continue;
			}
			invoiceInfo.put("seqNoList", list);
			existInvoiceList.add(invoiceInfo);
			// existMap lets pass "1" find which batch invoice, by serial number, owns a
			// neighbouring key.
			existMap.put(invoiceKey, serialNo);
		}
		// 进行实际的连号查询
		Map<String, List<String>> queryInvoiceMap = new HashMap<>(dataJson.size());
		Map<String, List<Map<String, String>>> seqInvoiceMap = new HashMap<>(dataJson.size());
		// 先校验不用重新查数据库的连号发票
		for (Map<String, Object> map : existInvoiceList) {
			// Pass "1" records neighbours that are in this batch; the numbers are also grouped by
			// "type|code" so pass "2" can query each group with one OR clause.
			setVerifySequenceNoResult(map, configValue, existMap, dataJson, seqInvoiceMap, "1");
			List<String> seqNolist = (List<String>) map.get("seqNoList");
			String code = map.get("invoiceType").toString() + '|' + map.get("invoiceCode");
			List<String> list = queryInvoiceMap.get(code);
			if (list == null) {
				list = new ArrayList<>(seqNolist.size());
			}
			list.addAll(seqNolist);
			queryInvoiceMap.put(code, list);
			// Every candidate goes on to the database pass, including those already matched in the
			// batch.
			afterFirstCheckInvoiceList.add(map);
		}

		if (!afterFirstCheckInvoiceList.isEmpty()) {
			// 查询数据库连号发票详情
			Map<String, String> invocieMap = querySequenceNo(queryInvoiceMap);

			for (Map<String, Object> map : afterFirstCheckInvoiceList) {
				// Database matches are tagged "2"; setVerifySequenceNoResultMsg only reports them
				// when another bill actually uses that invoice.
				setVerifySequenceNoResult(map, configValue, invocieMap, dataJson, seqInvoiceMap, "2");
			}
		}
		// 最后设置相关提示
		setVerifySequenceNoResultMsg(customParam, dataJson, seqInvoiceMap, configValue);
		return dataJson;

	}

	/**
	 * Gathers the serial numbers of database neighbours (tag "2") and looks up their expense
	 * relations in used statuses. Returns serial number to a comma-joined list of expense numbers,
	 * de-duplicated in first-seen order; relations belonging to the current bill are skipped so an
	 * invoice is not reported against its own bill.
	 */
	private static Map<String, String> querySerialExpense(Map<String, List<Map<String, String>>> seqInvoiceMap,
			Map<String, Object> customParam) {
		List<String> seqNoList = new ArrayList<>(seqInvoiceMap.size());
		for (Entry<String, List<Map<String, String>>> entry : seqInvoiceMap.entrySet()) {
			List<Map<String, String>> mapList = entry.getValue();
			for (Map<String, String> map : mapList) {
				if ("2".equals(map.get("seqType"))) {
					seqNoList.add(map.get("serialNo"));
				}
			}
		}
		Map<String, String> resultMap = new HashMap<>(seqNoList.size());
		if (!seqNoList.isEmpty()) {
			QFilter filter = new QFilter("serial_no", "in", seqNoList);
			QFilter statusfilter = new QFilter("status", "in", ExpenseConstant.getUsedStatus());
			DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation",
					"expense_num,expense_id,status,serial_no,reimbursingid,resource", new QFilter[] {filter, statusfilter});
			// A missing billId becomes the text "null" here, which matches no real id, so no
			// relation is skipped on that account.
			String billId = String.valueOf(customParam.get("billId"));
			if (!CollectionUtils.isEmpty(collection)) {
				Map<String, LinkedHashSet<String>> expenseMap = new HashMap<>(collection.size());

				for (DynamicObject expense : collection) {
					String serialNo = expense.getString("serial_no");
					LinkedHashSet<String> list = expenseMap.get(serialNo);
					if (list == null) {
						list = new LinkedHashSet<>(4);
					}
					String expenseId = expense.getString("expense_id");
					String reimbursingid = expense.getString("reimbursingid");
					String resource = expense.getString("resource");
					// By Java precedence this reads (resource is "aws" and reimbursingid is the
					// bill) or expense_id is the bill; either case skips the row.
					if ("aws".equals(resource) && billId.equals(reimbursingid)
							|| billId.equals(expenseId)) {
						continue;
					}
					list.add(expense.getString("expense_num"));
					// A serial number gets an entry only once it has at least one relation left
					// after the skips.
					expenseMap.put(serialNo, list);
				}
				for (Entry<String, LinkedHashSet<String>> entry : expenseMap.entrySet()) {
					resultMap.put(entry.getKey(), String.join(",", entry.getValue()));
				}
			}

		}
		return resultMap;
	}

	/**
	 * For each serial number works out the amount already used by other bills and the amount still
	 * available, plus the list of those bills. With no billId no relation is queried and every
	 * invoice is treated as fully available. The result feeds the repeat_expense check, whose
	 * filter fires on availableAmount equal to 0.
	 */
	public static Map<String, Map<String, Object>> queryExpenseInfo(List<String> serialNoList,
			Map<String, BigDecimal> invoiceTotalMap, Map<String, Object> param) {

		Map<String, Map<String, Object>> expenseMap = new HashMap<>(serialNoList.size());

		if (serialNoList == null || serialNoList.isEmpty()) {
			return expenseMap;
		}
		
		String billId = StringUtils.trimToEmpty((String) param.get("billId"));
		if(StringUtils.isBlank(billId)) {
			getCalCulateResult(serialNoList, invoiceTotalMap, expenseMap);
			return expenseMap;
		}

		QFilter filter = new QFilter("serial_no", "in", serialNoList);
		QFilter statusfilter = new QFilter("status", "in", ExpenseConstant.getUsedStatus());
		// Rows come newest first, so each expenseBillList is ordered from the latest relation
		// back.
		DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation",
				"expense_num,expense_id,status,entityid,expense_amount,serial_no,reimbursingid,resource,use_type,groupid", new QFilter[] {filter, statusfilter}, "id desc");
		
		Set<String> expenseIdSet = new HashSet<>(8);
		collection.forEach(expense -> expenseIdSet.add(expense.getString("expense_id")));
		
		// Creator names for all bills are fetched in one batch, keyed by expense id followed by
		// expense number.
		Map<String, Map<String, String>> userMap = queryExpenseUser(expenseIdSet);
		
		// Bills listed in relevanceExpenseId are excluded like the current bill; entries are
		// compared by their toString form and null entries are ignored.
		List<Object> relevanceExpenseId = (List<Object>) param.get("relevanceExpenseId");
		Set<String> ignoreExpenseSet = new HashSet<>(8);		
		if(relevanceExpenseId != null) {
			relevanceExpenseId.forEach(t -> {
				if(t != null) {
					ignoreExpenseSet.add(t.toString());
				}			
			});
		}

		for (DynamicObject expense : collection) {
			String expenseId = expense.getString("expense_id");
			String expenseNum = expense.getString("expense_num");
			String reimbursingid = expense.getString("reimbursingid");

			String resource = expense.getString("resource");
			if( ("aws".equals(resource) && StringUtils.equals(billId, reimbursingid))
					||billId.equals(expenseId) || ignoreExpenseSet.contains(expenseId)) {
				continue;
			}
			String serialNo = expense.getString("serial_no");

			Map<String, Object> map = expenseMap.get(serialNo);

			if (map == null) {
				map = new HashMap<>(4);
			}
			List<Map<String, Object>> billList = (List<Map<String, Object>>) map.get("expenseBillList");
			if (billList == null) {
				billList = new ArrayList<>(2);
			}
			// Each remaining relation row is copied into the bill list, with a masked creator name
			// when one was found.
			Map<String, Object> expenseRelationMap = DynamicObjectUtil.dynamicObject2Map(expense);
			Map<String, String> userInfo = userMap.get(expenseId+expenseNum);
			if(userInfo!=null) {
				expenseRelationMap.put("showUserName", userInfo.get("showUserName"));
			}	
			billList.add(expenseRelationMap);
			map.put("expenseBillList", billList);
			BigDecimal expenseAmount = expense.getBigDecimal("expense_amount");
			BigDecimal totalAmount = invoiceTotalMap.get(serialNo);
			BigDecimal totalUsedAmount = (BigDecimal) map.get("usedAmount");
			if (totalUsedAmount == null) {
				totalUsedAmount = BigDecimal.ZERO;
			}
			if (totalAmount == null) {
				totalAmount = BigDecimal.ZERO;
			}

			// use_type 1 adds this row's amount to the running used total; any other use_type sets
			// the used total to the whole invoice amount. With a total of 100, two type-1 rows of
			// 30 and 50 leave used 80 and available 20, while one row of another type leaves used
			// 100 and available 0.
			if (1 == expense.getInt("use_type")) {
				totalUsedAmount = totalUsedAmount.add(expenseAmount);
			} else {
				totalUsedAmount = totalAmount;
			}

			// Magnitudes are compared so negative invoice totals follow the same rule; when the
			// used magnitude exceeds the total, both figures are written as zero, which makes
			// availableAmount equal 0.
			if (totalAmount.abs().compareTo(totalUsedAmount.abs()) >= 0) {
				map.put("usedAmount", totalUsedAmount);
				map.put("availableAmount", totalAmount.subtract(totalUsedAmount));
			} else {
				map.put("usedAmount", BigDecimal.ZERO);
				map.put("availableAmount", BigDecimal.ZERO);
			}
			expenseMap.put(serialNo, map);
		}
		// Serial numbers with no remaining relations still need default figures so the repeat
		// check has an amount to read.
		getCalCulateResult(serialNoList, invoiceTotalMap, expenseMap);
		return expenseMap;
	}

	/**
	 * Adds an entry only for serial numbers still missing from the map, with nothing used and the
	 * full invoice total available; that total is null when the totals map lacks the serial
	 * number.
	 */
	private static void getCalCulateResult(List<String> serialNoList, Map<String, BigDecimal> invoiceTotalMap,
			Map<String, Map<String, Object>> expenseMap) {
		for (String serialNo : serialNoList) {
			Map<String, Object> map = expenseMap.get(serialNo);
			if (map == null) {
				map = new HashMap<>(4);
				BigDecimal totalAmount = invoiceTotalMap.get(serialNo);
				map.put("usedAmount", BigDecimal.ZERO);
				map.put("availableAmount", totalAmount);
				expenseMap.put(serialNo, map);
			}
		}
	}

	/**
	 * Resolves a display name for the creator of each expense bill, keyed by expense id followed
	 * by expense number. creator_name on the bill wins, then the user-service name, else empty
	 * strings; the display form is masked unless show_all_name is "1".
	 */
	private static Map<String, Map<String, String>> queryExpenseUser(Set<String> expenseIdSet){
		Map<String, Map<String, String>> expenseUserMap = new HashMap<>(expenseIdSet.size());
		if(expenseIdSet.size()<1) {
			return expenseUserMap;
		}

		String showAllName = ImcConfigUtil.getValue("rim_config", "show_all_name");

		QFilter expenseIdFilte = new QFilter("expense_id", "in", expenseIdSet);
		DynamicObjectCollection expenseInfoCollect = QueryServiceHelper.query("rim_expense",
				"expense_id,expense_num,creator_id,creator_name", new QFilter[] { expenseIdFilte});
		
		// Blank creator ids are skipped here; the ids are parsed as longs for the user-service
		// lookup.
		List<Long> creatorIds = expenseInfoCollect.stream().filter(v-> StringUtils.isNotBlank(v.getString("creator_id")))
				.map(v-> Long.parseLong(v.getString("creator_id"))).collect(Collectors.toList());

		List<Map<String, Object>> creatorUserInfoList = UserServiceHelper.get(creatorIds);
		Map<Long, OrmLocaleValue> userIdNameMap = null;
		if(!CollectionUtils.isEmpty(creatorUserInfoList)) {
			// The map is keyed by user id so each bill's creator can be found without another
			// query.
			userIdNameMap = creatorUserInfoList.stream().collect(Collectors.toMap(v-> (Long)v.get("id"), v-> (OrmLocaleValue)v.get("name")));
		} else {
			userIdNameMap = new HashMap<>(1);
		}

		for (DynamicObject obj : expenseInfoCollect) {
			Map<String, String> expenseMap = new HashMap<>();
			String expenseId = obj.getString("expense_id");
			String expenseNum = obj.getString("expense_num");
			String creatorName = obj.getString("creator_name");
			String creator_id = obj.getString("creator_id");
			// The creator id is converted through BigDecimalUtil so it matches the Long keys of
			// userIdNameMap.
			Long userId = BigDecimalUtil.transDecimal(creator_id).longValue();
			expenseMap.put("userId", userId.toString());
			OrmLocaleValue val = userIdNameMap.get(userId);
			if(StringUtils.isNotBlank(creatorName)) {
				String expenseUserName = getExpenseUser(showAllName, creatorName);
				expenseMap.put("userName", creatorName);
				expenseMap.put("showUserName", expenseUserName);
			}else if(val != null) {
				String expenseUserName = getExpenseUser(showAllName, val.getLocaleValue());
				expenseMap.put("userName", val.getLocaleValue());
				expenseMap.put("showUserName", expenseUserName);
			}else {
				expenseMap.put("userName", "");
				expenseMap.put("showUserName", "");
			}
			expenseUserMap.put(expenseId+expenseNum, expenseMap);
		}
		
		return expenseUserMap;
	}

	/**
	 * Builds raw SQL against t_rim_invoice for non-deleted invoices (fdelete '1') in the listed
	 * expense statuses, ORing one clause per "type|code" group with its numbers in an IN list.
	 * Groups are sent in batches, and each row found is keyed by short type code, trimmed code and
	 * number, pointing to its serial number.
	 */
	private static Map<String, String> querySequenceNo(Map<String, List<String>> queryInvoiceMap) {
		long start = System.currentTimeMillis();
		// 查询发票
		Map<String, String> invocieMap = new HashMap<>(16);
		String selectSql = "select fserial_no,finvoice_code,finvoice_no,finvoice_type from "
				+ "t_rim_invoice where fdelete='1' and fexpense_status in('30','60','65','70') and (";
		StringBuilder whereSql = new StringBuilder();
		whereSql.append(selectSql);
		int i = 0,dbTimes = 0;
		for (Entry<String, List<String>> entry : queryInvoiceMap.entrySet()) {

			// The group key is split at its first '|', so the part before it is the short type
			// code and the rest is the invoice code.
			int splitIndex = entry.getKey().indexOf('|');
			String invoiceTypeAws = entry.getKey().substring(0, splitIndex);

			Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceTypeAws);
			String invoiceCode = entry.getKey().substring(splitIndex + 1);
			if (i > 0) {
				whereSql.append(" or ");
			}
			whereSql.append(" ( finvoice_type=").append(invoiceType);
			// An empty code is written as a single space inside the quotes, and each single quote
			// in a code is doubled so the SQL string literal stays intact.
			whereSql.append(" and finvoice_code='").append(StringUtils.isEmpty(invoiceCode) ? ' ' : invoiceCode.replace("'", "''")).append("'");
			whereSql.append(" and finvoice_no in(").append(DBUtils.getSqlCondition(entry.getValue())).append("))");

			// The counter adds invoice numbers, not groups; groups of 20 and 15 numbers give 35,
			// which passes 30 and sends both in one query before starting a new statement.
			i += entry.getValue().size();
			// 避免发票多行造成报错
			if (i > 30) {
				// This closes the bracket opened at the end of selectSql ahead of the OR list.
				whereSql.append(')');

				List<Map<String, Object>> queryList = DBUtils.query(whereSql.toString());

				for (Map<String, Object> invoice : queryList) {
					invocieMap.put(InputInvoiceTypeEnum.getAwsType(invoice.get("FINVOICE_TYPE"))
							+ StringUtils.trimToEmpty((String) invoice.get("FINVOICE_CODE")) + invoice.get("FINVOICE_NO"),
							(String) invoice.get("FSERIAL_NO"));
				}
				i = 0;
				whereSql = new StringBuilder();
				whereSql.append(selectSql);
				dbTimes++;
			}
		}
		// Sends whatever groups are left after the last full batch; when every group was already
		// sent the counter is 0 and no further query runs.
		if (i > 0) {
			whereSql.append(')');
			List<Map<String, Object>> queryList = DBUtils.query(whereSql.toString());

			for (Map<String, Object> invoice : queryList) {
				invocieMap.put(InputInvoiceTypeEnum.getAwsType(invoice.get("FINVOICE_TYPE"))
						+ StringUtils.trimToEmpty((String) invoice.get("FINVOICE_CODE")) + invoice.get("FINVOICE_NO"),
						(String) invoice.get("FSERIAL_NO"));
			}
			dbTimes++;
		}
		LOGGER.info("连号判断查询次数{},耗时{}", dbTimes, System.currentTimeMillis() - start);
		return invocieMap;
	}

	/**
	 * For each neighbouring number of one invoice, looks up the key type+code+number in the given
	 * map (batch map or database map) and records each hit with its serial number, number and pass
	 * tag under this invoice's serial number. Returns whether any neighbour was found.
	 */
	private static boolean setVerifySequenceNoResult(Map<String, Object> invoiceInfo, String configValue,
			Map<String, String> existMap, JSONObject dataJson, Map<String, List<Map<String, String>>> seqInvoiceMap,
			String seqType) {
		List<String> seqNolist = (List<String>) invoiceInfo.get("seqNoList");
		boolean isSeq = false;
		String serialNo = (String) invoiceInfo.get("serialNo");
		List<Map<String, String>> seqList = new ArrayList<>(seqNolist.size());
		for (String no : seqNolist) {
			String invoiceCode = invoiceInfo.get("invoiceCode").toString();
			// Neighbours share the invoice's own type and code; only the number changes.
			String sqno = existMap.get(invoiceInfo.get("invoiceType").toString() + invoiceCode + no);
			if (sqno != null) {
				Map<String, String> map = new HashMap<>();
				map.put("serialNo", sqno);
				map.put("invoiceCode", invoiceCode);
				map.put("invoiceNo", no);
				map.put("seqType", seqType);
				seqList.add(map);
				isSeq = true;
			}
		}

		if (!seqList.isEmpty()) {
			// A list left by pass "1" is extended so both passes' hits stay together under one
			// serial number.
			List<Map<String, String>> exist = seqInvoiceMap.get(serialNo);
			if (exist != null) {
				exist.addAll(seqList);
				seqInvoiceMap.put(serialNo, exist);
			} else {
				seqInvoiceMap.put(serialNo, seqList);
			}
		}

		return isSeq;
	}

	/**
	 * Rebuilds the sequence_no result of each invoice. Same-batch hits are listed by number, and
	 * database hits appear only when another bill uses them, numbered with that bill's expense
	 * numbers. When nothing qualifies the old sequence_no entry is removed. The invoice's
	 * errorLevel is then recomputed from all remaining results and both message forms are
	 * regenerated.
	 */
	private static void setVerifySequenceNoResultMsg(Map<String, Object> customParam, JSONObject dataJson,
			Map<String, List<Map<String, String>>> seqInvoiceMap, String configValue) {
		Map<String, String> expenseMap = querySerialExpense(seqInvoiceMap, customParam);
		Iterator<String> it = dataJson.keySet().iterator();
		while (it.hasNext()) {
			String serialNo = it.next();
			JSONObject invoice = dataJson.getJSONObject(serialNo);
			if ("1".equals(invoice.getString("notInDB"))) {
				continue;
			}
			// With no results the level defaults to "3".
			String level = invoice.getString("errorLevel");
			if (StringUtils.isEmpty(level)) {
				level = "3";
			}
			JSONArray array = invoice.getJSONArray("verifyResult");
			// index stays -1 when the invoice has no existing sequence_no entry.
			int index = -1;
			if (!CollectionUtils.isEmpty(array)) {

				for (int i = 0; i < array.size(); i++) {
					JSONObject verifyResult = array.getJSONObject(i);
					if ("sequence_no".equals(verifyResult.getString("configType"))) {
						index = i;
						break;
					}
				}
			}
			List<Map<String, String>> seqList = seqInvoiceMap.get(serialNo);
			boolean isseq = false;
			if (seqList != null) {
				VerifyResultDto dto = new VerifyResultDto("sequence_no", configValue, "sequenceNum");
				// setMsg fills in the default sequence_no name and key; the message is replaced
				// below once the details are known.
				setMsg(dto, null, null, new HashMap<>(1));
				StringBuilder msg1 = new StringBuilder();
				StringBuilder msg2 = new StringBuilder();
				List<JSONObject> array1 = new ArrayList<>(4);
				int idx = 0;
				for (Map<String, String> map : seqList) {
					// Same-batch numbers are collected into one line of invoice numbers.
					if ("1".equals(map.get("seqType"))) {
						if (msg1.length() < 1) {
							msg1.append(ResManager.loadKDString("本单内存在连号发票：  ","VerifyService_0",
									"imc-rim-common",new Object[0]))
									.append(map.get("invoiceNo"));
						} else {
							msg1.append(',').append(map.get("invoiceNo"));
						}
						isseq = true;
					}
					if ("2".equals(map.get("seqType"))) {

						String expenseNo = expenseMap.get(map.get("serialNo"));
						// A database neighbour that no other bill uses is not reported.
						if (StringUtils.isEmpty(expenseNo)) {
							// 未被其他单据使用不提示
							continue;
						}
						// The heading for other-bill matches is added once, before the first
						// numbered entry.
						if (array1.size() == 0) {
							JSONObject json = new JSONObject();
							json.put("msg", ResManager.loadKDString("其他单据存在连号发票：","VerifyService_1",
									"imc-rim-common",new Object[0]));
							array1.add(json);
							msg2.append(ResManager.loadKDString("其他单据存在连号发票：","VerifyService_1",
									"imc-rim-common",new Object[0]));
						}
						JSONObject json = new JSONObject();
						StringBuilder mm = new StringBuilder();
						Object[] os = new Object[3];
						// Each entry is formatted with its running index, the neighbouring invoice
						// number and the expense numbers of the bills using it.
						String s = ResManager.loadKDString(" %1$s.发票%2$s,单据(%3$s)","VerifyService_54",
								"imc-rim-common",new Object[0]);
						idx++;
						os[0] = idx;
						os[1] = map.get("invoiceNo");
						os[2] = expenseNo;
						String msg = String.format(s, os);
						mm.append(msg);
						msg2.append(mm);
						json.put("msg", mm.toString());
						array1.add(json);
						isseq = true;
					}
				}
				// The same-batch line is put at the front of the HTML item list only when it is
				// longer than ten characters.
				if (msg1.length() > 10) {
					JSONObject json = new JSONObject();
					json.put("msg", msg1.toString());
					array1.add(0, json);
				}
				if (isseq) {
					String mmsg = String.format(ResManager.loadKDString("发票连号,%1$s%2$s","VerifyService_55",
							"imc-rim-common",new Object[0]), msg1.toString(), msg2.toString());
					dto.setMsg(mmsg);
					dto.setHtmlMsg(getResultHtmlByJsonItem(array1));
					array.set(index, dto);
				} else if (index > -1) {
					array.remove(index);
				}
			} else if (index > -1) {
				array.remove(index);
			}

			if (!CollectionUtils.isEmpty(array)) {
				// The lowest level code among the remaining results wins; results with levels "2"
				// and "1" give "1". getResultHtmlByJson renders "0" as the blocking error heading,
				// "1" as a moderate warning and "2" as a light reminder.
				level = "3";
				for (int i = 0; i < array.size(); i++) {
					JSONObject verifyResult = array.getJSONObject(i);
					String config = verifyResult.getString("config");
					if (Integer.parseInt(config) < Integer.parseInt(level)) {
						level = config;
					}
				}
			}

			invoice.put("errorLevel", level);
			invoice.put("verifyResult", array);
			invoice.put("validateMessage", getResultMsg(array));
			invoice.put("validateMessage_html", getResultMsgHtml(array));
		}
	}

	/**
	 * Loads the chosen rim_verify record and merges its base_config JSON, then adds every
	 * blacklist name and tax number, every sensitive word, and the custom and file-type rule tags.
	 * Each key of the result becomes a candidate check in getVerifyItem. With no matching record,
	 * four checks default to level "0".
	 */
	public static JSONObject getVerfifyConfig(Map<String, Object> param) {
		Object id = getConfigId(param);
		JSONObject config = new JSONObject();
		if (id != null) {
			DynamicObject configObject = BusinessDataServiceHelper.loadSingle(id, "rim_verify");
			String base_config = configObject.getString("base_config");
			if (StringUtils.isNotEmpty(base_config)) {
				JSONObject json = JSONObject.parseObject(base_config);
				config.putAll(json);
			}

			// Blacklist and sensitive-word tables are read in full, with no filter.
			DynamicObjectCollection blackList = QueryServiceHelper.query("bdm_blacklist_config", "number,name",
					new QFilter[] {});

			if (!CollectionUtils.isEmpty(blackList)) {
				List<String> blackListWords = new ArrayList<>(blackList.size());
				List<String> blackListTaxnos = new ArrayList<>(blackList.size());

				for (DynamicObject blackListObj : blackList) {
					// Blacklist names go through the same normaliser that getInvoiceValue applies
					// to saler names for black_list, so both sides match character for character.
					blackListWords.add(trimBlackListSpecialSymbol(blackListObj.getString("name")));
					blackListTaxnos.add(blackListObj.getString("number"));
				}
				config.put("black_list_value", blackListWords);
				config.put("black_list_taxno", blackListTaxnos);
			}

			DynamicObjectCollection sensitiveWordsList = QueryServiceHelper.query("bdm_sensitive_wordlist", "name",
					new QFilter[] {});

			if (!CollectionUtils.isEmpty(sensitiveWordsList)) {
				List<String> sensitiveWords = new ArrayList<>(sensitiveWordsList.size());

				for (DynamicObject sensitiveWord : sensitiveWordsList) {
					sensitiveWords.add(sensitiveWord.getString("name"));
				}

				config.put("sensitive_word_value", sensitiveWords);
			}

			String customConfig = configObject.getString("custom_config_tag");
			if (StringUtils.isNotEmpty(customConfig)) {
				config.put("custom_config", customConfig);
			}
			String fileTypeConfig = configObject.getString("filetype_config_tag");
			if (StringUtils.isNotEmpty(fileTypeConfig)) {
				config.put("filetype_config", fileTypeConfig);
			}
		} else {
			// Without a rule record only the repeat-expense, buyer name, buyer tax number and
			// check-status checks are configured.
			config.put("repeat_expense", "0");
			config.put("buyer_name", "0");
			config.put("buyer_tax_no", "0");
			config.put("check_status", "0");
		}

		return config;

	}

	private static Object getConfigId(Map<String, Object> param) {
		// Candidate records are enabled (status "1") and are either public (scope "1") or have an
		// org entry for the current org.
		QFilter filter = new QFilter("scope", "=", "1");
		QFilter statusfilter = new QFilter("status", "=", "1");
		// A positive orgId in the parameters wins; otherwise the request context's org is used.
		BigDecimal bigDecimal = BigDecimalUtil.transDecimal(param.get("orgId"));
		Long orgId = null;
		if (bigDecimal.compareTo(BigDecimal.ZERO) > 0) {
			orgId = bigDecimal.longValue();
		} else {
			orgId = RequestContext.get().getOrgId();
		}
		filter = filter.or(new QFilter("org_entry.org", "=", orgId));
		DynamicObjectCollection collection = QueryServiceHelper.query("rim_verify",
				"id,scope,org_entry.org as org,bill_type", new QFilter[] {statusfilter, filter});
		Object id = null;

		if (!CollectionUtils.isEmpty(collection)) {

			// The bill type is wrapped in commas so the match is on whole entries; bill type "B1"
			// matches ",A,B1," but not ",B12,". A missing bill type becomes ",null,".
			String paramBillType = "," + param.get("billType") + ",";
			Integer level = 0;
			for (DynamicObject obj : collection) {
				String configBillType = null;
				if (StringUtils.isEmpty(obj.getString("bill_type"))) {
					configBillType = "";
				} else {
					configBillType = "," + obj.getString("bill_type") + ",";
				}
				String scope = obj.getString("scope");
				Integer templevel = getLevel(scope, configBillType, paramBillType, orgId,
						DynamicObjectUtil.getDynamicObjectLongValue(obj.get("org")));
				// Only a strictly higher score replaces the pick, so among equal scores the
				// earliest row wins.
				if (templevel > level) {
					id = obj.get("id");
					level = templevel;
				}
			}
			if (id == null) {
				// When every row scores 0 the first row returned is used.
				id = collection.get(0).get("id");
			}
		}
		LOGGER.info("获取合规性校验规则组织:{},单据类型:{},规则:{}", orgId, param.get("billType"), id);
		return id;
	}

	private static Integer getLevel(String scope, String configBillType, String paramBillType, Object configOrg,
			Object paramOrg) {
		if ("1".equals(scope)) {// 公共的组织
			if (StringUtils.isEmpty(configBillType)) {
				return 13;
			} else {// 存在单据类型
				if (StringUtils.isNotEmpty(paramBillType) && configBillType.indexOf(paramBillType) >= 0) {
					return 15;
				} else {
					return 10;
				}

			}

		} else {// 个别组织
			if (paramOrg.equals(configOrg)) {// 组织相同
				if (StringUtils.isEmpty(configBillType)) {
					return 23;
				} else {// 存在单据类型
					if (StringUtils.isNotEmpty(paramBillType) && configBillType.indexOf(paramBillType) >= 0) {
						return 25;
					} else {
						return 9;
					}

				}

			} else {
				return 1;
			}

		}

	}

	public static List<VerifyItem> getVerifyItem(JSONObject config, Map<String, Object> param,
			Map<String, Object> invoiceMap) {
		List<VerifyItem> list = new ArrayList<>(16);
		Set<String> keySet = config.keySet();
		Iterator<String> it = keySet.iterator();
		// invoice_type must already be a Long in the invoice map, because of this cast.
		Long invoiceType = (Long) invoiceMap.get("invoice_type");
		Date currentDate = new Date();
		boolean isMulNameAndTax = false;
		boolean isMulSalerNameAndTax = false;
		Map<String, Date> usedNameMap = null;
		String name_invoice_type = config.getString("name_invoice_type") == null ? "" : config.getString("name_invoice_type");
		String taxno_invoice_type = config.getString("taxno_invoice_type") == null ? "" : config.getString("taxno_invoice_type");
		String ignore_special_char = config.getString("ignore_special_char") == null ? "" : config.getString("ignore_special_char");
		// Per-type lists of invoice types for the buyer name and tax number checks; when both are
		// empty, defaultFlag decides instead.
		List<String> nameInvoiceType = Arrays.stream(name_invoice_type.split(",")).filter(f -> !"".equals(f)).collect(Collectors.toList());
		List<String> ignoreSpecialChar = Arrays.stream(ignore_special_char.split(",")).filter(f -> !"".equals(f)).collect(Collectors.toList());
		List<String> taxnoInvoiceType = Arrays.stream(taxno_invoice_type.split(",")).filter(f -> !"".equals(f)).collect(Collectors.toList());
		// By default the buyer checks run for types that need checking, except used-car, air
		// electronic and train electronic invoices.
		boolean defaultFlag = InputInvoiceTypeEnum.needCheck(invoiceType)
				&& !InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)
				&& !InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
				&& !InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType);

		//使用默认规则还是单独配置
		boolean typeFlag = nameInvoiceType.size() == 0 && taxnoInvoiceType.size() == 0 ?
				defaultFlag :
				nameInvoiceType.contains(InputInvoiceTypeEnum.getAwsType(invoiceType)) ||
						taxnoInvoiceType.contains(InputInvoiceTypeEnum.getAwsType(invoiceType));
		// Config keys are visited in the JSONObject's key order, and that order decides which of a
		// paired check's keys builds the combined item.
		while (it.hasNext()) {

			String verifyType = it.next();
			String configValue = config.getString(verifyType);
			VerifyItem item = new VerifyItem(verifyType, configValue);
			// 检查购方名称与税号
			if ("buyer_name".equals(verifyType) || "buyer_tax_no".equals(verifyType)) {
				// Buyer checks run only for invoices known not to be personal (personFlag false)
				// whose type is in scope.
				Boolean personFlag = (Boolean) invoiceMap.get("personFlag");
				if (personFlag != null && !personFlag && typeFlag && !isMulNameAndTax)
				{

					List<Object> buyerName = changeToList(param.get("buyer_name"), ignoreSpecialChar);
					List<Object> buyerTaxNo = changeToList(param.get("buyer_tax_no"));
					if (usedNameMap == null) {
						// Former names are queried once per call and reused by both buyer keys.
						usedNameMap = queryUsedName(buyerTaxNo, buyerName, ignoreSpecialChar);
					}
					// Several buyer names or tax numbers, or any former name, switch to one
					// combined "name-taxno" check, because a separate name check cannot tell which
					// name belongs with which tax number.
					if(buyerName.size() > 1 || buyerTaxNo.size() > 1) {
						isMulNameAndTax = true;
					}

					if (!usedNameMap.isEmpty()) {
						isMulNameAndTax = true;
					}

					// Once combined mode is on, the second buyer key skips this block, ends up
					// with no filters and is dropped at the end, so only one combined item is
					// reported.
					if (!isMulNameAndTax) {
						if ("buyer_name".equals(verifyType)) {// 单独校验买方名称
							if ((nameInvoiceType.size() == 0 && defaultFlag) ||
									nameInvoiceType.contains(InputInvoiceTypeEnum.getAwsType(invoiceType))) {
								VerifyQFilter filter = new VerifyQFilter("buyer_name", CompareTypeEnum.NOTIN.getId(),
										trimCompanyName(param.get("buyer_name"), ignoreSpecialChar));
								filter.setFilterName("buyer_name");
								item.addFilter(filter);
							}

						} else if ("buyer_tax_no".equals(verifyType)) {
							if ((taxnoInvoiceType.size() == 0 && defaultFlag) ||
									taxnoInvoiceType.contains(InputInvoiceTypeEnum.getAwsType(invoiceType))) {
								VerifyQFilter filter = new VerifyQFilter("buyer_tax_no", CompareTypeEnum.NOTIN.getId(),
										trimCompanyName(param.get("buyer_tax_no")));
								filter.setFilterName("buyer_tax_no");
								item.addFilter(filter);
							}
						}

					} else {
						// Accepted values pair the i-th name with the i-th tax number, such as
						// "A-T1", and former-name keys are added on top.
						List<String> buyerNameAndTaxNoList = concatNameAndTaxNo(trimCompanyName(param.get("buyer_name"), ignoreSpecialChar) , trimCompanyName(param.get("buyer_tax_no"))
								);
						for(Entry<String, Date> entry : usedNameMap.entrySet()) {
							buyerNameAndTaxNoList.add(entry.getKey());
						}
						item.setConfigType("buyer_name_and_tax_no");
					    String configBuyerTaxNoLevel = config.getString("buyer_tax_no");
					    String configBuyerNameLevel = config.getString("buyer_name");
					    // The combined item takes the most severe of the two configured levels,
					    // meaning the first of "0" to "3" that either one equals; name "2" and tax
					    // number "1" give "1".
					    List<String> levelList = Lists.newArrayList("0", "1", "2","3");
					    for (String level : levelList) {
					        if (StringUtils.equals(configBuyerTaxNoLevel, level) || StringUtils.equals(configBuyerNameLevel, level)) {
					            item.setConfig(level);
					            break;
					        }
					    }

						VerifyQFilter filter = new VerifyQFilter("buyer_name_and_tax_no", CompareTypeEnum.NOTIN.getId(),
								buyerNameAndTaxNoList);
						filter.setFilterName("buyer_name_and_tax_no");
						item.addFilter(filter);
						// The former-name map is handed to secondCompare and dealCompareValue
						// through the item.
						item.setExtParam(usedNameMap);

					}

				}

			}
			// Status checks apply only to invoice types that need checking; for other types only
			// the manual-modification check is built.
			if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
				if ("check_status".equals(verifyType)) {
					// Fires when check_status is outside the success statuses.
					item.addFilter(new VerifyQFilter("check_status", CompareTypeEnum.NOTIN.getId(), CheckContant.getSuccessStatus()));
				} else if ("invalid_invoice".equals(verifyType)) {
					item.addFilter(new VerifyQFilter("invoice_status", CompareTypeEnum.EQUAL.getId(), "2"));
				} else if ("red_invoice".equals(verifyType)) {
					item.addFilter(new VerifyQFilter("invoice_status", CompareTypeEnum.IN.getId(),
							new String[] { "3", "8", "7", "6"}));
				} else if ("black_list".equals(verifyType)) {

					// Two IN filters; compare ORs them, so either a listed saler name or a listed
					// tax number is a hit. Only the name filter has a filter name, so only the
					// name is normalised the same way as the blacklist.
					VerifyQFilter blackListName = new VerifyQFilter("saler_name", CompareTypeEnum.IN.getId(),
							config.get("black_list_value"));
					blackListName.setFilterName("saler_name");

					item.addFilter(blackListName);
					item.addFilter(new VerifyQFilter("saler_tax_no", CompareTypeEnum.IN.getId(),
							config.get("black_list_taxno")));

				} else if ("tax_blacklist".equals(verifyType)) {
					// The filter is added only when the invoice carries a tax-blacklist note, and
					// it fires whenever that value is present; setMsg uses the value as the
					// message.
					String taxBlackList = (String) invoiceMap.get("tax_blacklist");
					if (StringUtils.isNotBlank(taxBlackList)) {
						item.addFilter(new VerifyQFilter("tax_blacklist", CompareTypeEnum.ISNOTNULL.getId(), "1"));
					}
				} else if ("original_state".equals(verifyType)) {// 区块链发票及云南区块链发票不校验
					// Blockchain invoices, identified by code and number, are exempt from the
					// original-file check.
					String invoiceCode = (String) invoiceMap.get("invoice_code");
					String invoiceNo = (String) invoiceMap.get("invoice_no");
					boolean isBlockChainType = InvoiceConvertUtils.isBlockChainType(invoiceCode, invoiceNo);
					boolean isYunnanChainType = InvoiceConvertUtils.isYunNanBlockchain(invoiceCode, invoiceNo);
					if (InputInvoiceTypeEnum.isCheckOriginalFile(invoiceType)) {
						if (!isBlockChainType && !isYunnanChainType) {
							item.addFilter(new VerifyQFilter("original_state", CompareTypeEnum.NOTEQUAL.getId(), "1"));
						}
					} else if (InputInvoiceTypeEnum.isEleByAwsType(InputInvoiceTypeEnum.getAwsType(invoiceType))) {
						// Electronic types outside the original-file set skip the rest of this key
						// entirely, so no item is added for them.
						continue;
					}
				} else if ("sensitive_word".equals(verifyType)) {
					// The sensitive-word filter is the only word_like user; it goes through
					// compare's single-filter path, which reports the matched words.
					item.addFilter(new VerifyQFilter("items.goods_name", "word_like", config.get("sensitive_word_value")));
				} else if("saler_name".equals(verifyType) || "saler_tax_no".equals(verifyType)) {
					// Saler checks mirror the buyer ones but ignore personFlag and the per-type
					// lists, and have no former-name lookup.
					if(!InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)
							&& !InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
							&& !InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
						if(!isMulSalerNameAndTax) {
							List<Object> salerName = changeToList(param.get("saler_name"));
							List<Object> salerTaxNo = changeToList(param.get("saler_tax_no"));
							if(salerName.size() > 1 || salerTaxNo.size() > 1) {
								isMulSalerNameAndTax = true;
							}
							if(!isMulSalerNameAndTax) {
								if("saler_name".equals(verifyType)) {
									VerifyQFilter filter = new VerifyQFilter("saler_name", CompareTypeEnum.NOTIN.getId(),
											trimCompanyName(param.get("saler_name"), ignoreSpecialChar));
									filter.setFilterName("saler_name");
									item.addFilter(filter);
								} else if("saler_tax_no".equals(verifyType)) {
									VerifyQFilter filter = new VerifyQFilter("saler_tax_no", CompareTypeEnum.NOTIN.getId(),
											trimCompanyName(param.get("saler_tax_no")));
									filter.setFilterName("saler_tax_no");
									item.addFilter(filter);
								}

							} else {
								// The combined saler list uses the normaliser without ignore
								// options for both the name and the tax number.
								List<String> salerNameAndTaxNoList = concatNameAndTaxNo(trimCompanyName(param.get("saler_name")), trimCompanyName(param.get("saler_tax_no")));
								item.setConfigType("saler_name_and_tax_no");
								String configSalerTaxNoLevel = config.getString("saler_tax_no");
								String configSalerNameLevel = config.getString("saler_name");
								List<String> levelList = Lists.newArrayList("0", "1", "2","3");
								for (String level : levelList) {
									if (StringUtils.equals(configSalerTaxNoLevel, level) || StringUtils.equals(configSalerNameLevel, level)) {
										item.setConfig(level);
										break;
									}
								}

								VerifyQFilter filter = new VerifyQFilter("saler_name_and_tax_no", CompareTypeEnum.NOTIN.getId(),
										salerNameAndTaxNoList);
								filter.setFilterName("saler_name_and_tax_no");
								item.addFilter(filter);
							}
						}

					}
				}

			} else {
				if ("modify_invoice".equals(verifyType)) {
					item.addFilter(new VerifyQFilter("is_revise", CompareTypeEnum.EQUAL.getId(), "1"));
				}
			}

			// Special-VAT invoices compare the buyer bank account and address/phone with the
			// enterprise defaults, found by tax number when given, otherwise by org.
			if (InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
					|| InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)) {
				String taxNo = (String) param.get("taxNo");
				long orgId = 0L;
				Object orgIdObj = param.get("orgId");
				// orgId may arrive as a non-blank String or a non-zero Long; anything else falls
				// back to the request context's org.
				if ((orgIdObj instanceof String) && orgIdObj != null && StringUtils.isNotBlank(orgIdObj.toString())) {
					orgId = Long.parseLong(orgIdObj.toString());
				} else if ((orgIdObj instanceof Long) && orgIdObj != null && (Long) orgIdObj != 0L) {
					orgId = ((Long) orgIdObj).longValue();
				} else {
					orgId = RequestContext.get().getOrgId();
				}
				if ("buyer_account".equals(verifyType)) {
					Map<String, String> addrPhoneAccout;
					if (StringUtils.isNotBlank(taxNo)) {
						addrPhoneAccout = TenantUtils.getDefaultAddrPhoneAccoutByTaxNo(taxNo);
					} else {
						addrPhoneAccout = TenantUtils.getDefaultAddrPhoneAccoutByOrgId(orgId);
					}
					String openuserbank;
					// With no stored defaults the expected value is empty, which replaceSpace
					// turns into null, and compare returns false for a null compare value, so the
					// check cannot fire.
					if (addrPhoneAccout != null) {
						openuserbank = addrPhoneAccout.get("openuserbank");
					} else {
						openuserbank = "";
					}
					// NOTIN against a single string is a plain inequality of the normalised texts.
					VerifyQFilter filter = new VerifyQFilter("buyer_account", CompareTypeEnum.NOTIN.getId(), replaceSpace(openuserbank));
					filter.setFilterName("buyer_account");
					item.addFilter(filter);
				} else if ("buyer_address_phone".equals(verifyType)) {
					Map<String, String> addrPhoneAccout;
					if (StringUtils.isNotBlank(taxNo)) {
						addrPhoneAccout = TenantUtils.getDefaultAddrPhoneAccoutByTaxNo(taxNo);
					} else {
						addrPhoneAccout = TenantUtils.getDefaultAddrPhoneAccoutByOrgId(orgId);
					}

					String invoiceaddr;
					if (addrPhoneAccout != null)
						invoiceaddr = addrPhoneAccout.get("invoiceaddr");
					else
						invoiceaddr = "";
					VerifyQFilter filter = new VerifyQFilter("buyer_address_phone", CompareTypeEnum.NOTIN.getId(),
							replaceSpace(invoiceaddr));
					filter.setFilterName("buyer_address_phone");
					item.addFilter(filter);
				}
			}

			if ("person_invoice".equals(verifyType)) {// 是否为个人
				// Fires when personFlag equals Boolean.TRUE.
				item.addFilter(new VerifyQFilter("personFlag", CompareTypeEnum.EQUAL.getId(), Boolean.TRUE));
			}

			// 盖章校验
			if ("company_seal".equals(verifyType)) {
				// Only invoice types that carry a company seal are checked; the item fires when
				// company_seal is "0".
				if (InvoiceConvertUtils.isCompanySealInvoice(invoiceType)) {
					item.addFilter(new VerifyQFilter("company_seal", CompareTypeEnum.EQUAL.getId(), "0"));
				}
			}

			// 重复报销
			if ("repeat_expense".equals(verifyType)) { // 校验可用金额是否为零

				// Fires when the availableAmount put into the invoice map from queryExpenseInfo's
				// figures equals zero.
				item.addFilter(new VerifyQFilter("availableAmount", CompareTypeEnum.EQUAL.getId(), 0L));

			}

			if ("continuous_no".equals(verifyType)) {
				item.addFilter(new VerifyQFilter("continuous_no", CompareTypeEnum.EQUAL.getId(), "1"));
			}

			if ("deadline_date".equals(verifyType) || "expense_next_year".equals(verifyType)
					|| "next_year_month".equals(verifyType)) {
				// All three date checks use expense_deadline as their level, and any check whose
				// level does not need checking adds no filter.
				String deadLine = config.getString("expense_deadline");
				Date invoiceDate = (Date) invoiceMap.get("invoice_date");
				Date expenseDate = (Date) param.get("expenseDate");
				// Without an expense date the current time is used.
				if (expenseDate == null) {
					expenseDate = new Date();
				}
				if (invoiceDate != null && VerifyConstant.needVerify(deadLine)) {
					if (!InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
						item.setConfig(deadLine);
						BigDecimal date = BigDecimalUtil.transDecimal(config.getString("deadline_date"));
						// lastDate is the expense date moved back by the configured number of
						// days; with expense day 100 and a 30-day limit it is day 70, so an
						// invoice dated day 60 fires.
						Date lastDate = DateUtils.addDay(expenseDate, 0 - date.intValue());// 费用发生日期前配置的天数
						// The deadline filter is added only when now is after lastDate.
						if ("deadline_date".equals(verifyType) && currentDate.compareTo(lastDate) > 0) {

							item.addFilter(
									new VerifyQFilter("invoice_date", CompareTypeEnum.LESSOREQUAL.getId(), lastDate));

						} else if ("expense_next_year".equals(verifyType)) {
							String nextYear = config.getString("expense_next_year");
							Date firstDate = DateUtils.getFirstDateOfYear(expenseDate);
							// With expense_next_year "0", an invoice dated before the first day of
							// the expense year fires.
							if ("0".equals(nextYear)) {
								VerifyQFilter filter = new VerifyQFilter("invoice_date", CompareTypeEnum.LESS.getId(),
										firstDate);
								item.addFilter(filter);
							}

						} else if ("next_year_month".equals(verifyType)) {
							String nextYear = config.getString("expense_next_year");
							int newYearMon = BigDecimalUtil.transDecimal(config.getString("next_year_month")).intValue();

							// With expense_next_year "1", an invoice from an earlier year may be
							// claimed until a set number of months into the following year.
							if ("1".equals(nextYear)) {
								try {
									// Both variables hold four-digit years taken from the
									// formatted dates.
									int invoiceMonth = BigDecimalUtil
											.transDecimal(DateUtils.format(invoiceDate, "yyyy")).intValue();
									int expenseMonth = BigDecimalUtil
											.transDecimal(DateUtils.format(expenseDate, "yyyy")).intValue();

									if (invoiceMonth < expenseMonth) {

										// For an invoice from year Y and a limit of 3 months the
										// end is the first day of the fourth month of Y+1; an
										// expense date on or after that adds a filter that any
										// later date satisfies, so the check fires.
										Date endExpneseDate = DateUtils.addMonth(
												DateUtils.getFirstDateOfYear(invoiceDate), 12 + newYearMon);
										if (endExpneseDate.compareTo(expenseDate) <= 0) {
											item.addFilter(new VerifyQFilter("invoice_date",
													CompareTypeEnum.GREATEROREQUAL.getId(),
													DateUtils.stringToDate("1970-01-01")));
										}

									}
								} catch (Exception e) {
								}
							}
						}
					}

				}

			}

			if ("custom_config".equals(verifyType)) {
				// Each custom rule in the JSON array becomes its own item, keyed verify_ext_ plus
				// its array index; rules with an empty condition or a level that needs no check
				// are skipped.
				JSONArray custArray = JSONArray.parseArray(configValue);
				for (int i = 0; i < custArray.size(); i++) {
					JSONObject custom = custArray.getJSONObject(i);
					String level = custom.getString("custom_level");
					String customConfig = custom.getString("custom_config");
					if (StringUtils.isNotEmpty(customConfig) && VerifyConstant.needVerify(level)) {
						VerifyItem custItem = new VerifyItem(verifyType, level);
						custItem.setName(custom.getString("custom_name"));
						custItem.setMsg(custom.getString("custom_name"));
						custItem.setKey("verify_ext_" + i);
						String customInvoiceType = custom.getString("custom_invoice_type");
						// Listed invoice types become a leading IN filter joined with AND, so the
						// rule applies only to those types; codes whose mapped id is not positive
						// are left out.
						if (StringUtils.isNotEmpty(customInvoiceType)) {
							List<Long> invoiceTypeList = new ArrayList<>(8);
							String[] strs = customInvoiceType.split(",");
							for (String str : strs) {
								Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(str);
								if (type > 0) {
									invoiceTypeList.add(type);
								}
							}
							if (!invoiceTypeList.isEmpty()) {
								VerifyQFilter filter = new VerifyQFilter("invoice_type", CompareTypeEnum.IN.getId(),
										invoiceTypeList);
								filter.setLogic("0");
								custItem.addFilter(filter);
							}

						}
						// The stored condition is a serialized FilterCondition whose rows become
						// the item's remaining filters.
						FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(customConfig,
								FilterCondition.class);
						List<SimpleFilterRow> listFilterRow = filterCondition.getFilterRow();
						int size = listFilterRow.size();
						int index = 0;
						for (SimpleFilterRow row : listFilterRow) {
							String fieldName = row.getFieldName();

							// 按发票类型转换字段，不适用的字段置空
							if ("tax_recorded_status".equals(fieldName) && !Arrays
									.asList(InputInvoiceTypeEnum.getTaxRecordedTypes())
									.contains(invoiceType)) {

								// A field that does not apply to this invoice type is blanked, so
								// the row reads no invoice field.
								fieldName = "";
							}

							if("authenticate_flag".equals(fieldName)) {
								// The deduction flag is read from transport_deduction on transport
								// invoices and blanked on types outside the deduction list.
								if (Arrays.asList(InputInvoiceTypeEnum.getTransportTypes()).contains(invoiceType)) {
									fieldName = "transport_deduction";
								} else if (!Arrays.asList(InputInvoiceTypeEnum.getDeductionTypes()).contains(invoiceType)) {
									fieldName = "";
								}
							}
							
							// Seat fields have different names per ticket type; other types get a
							// blank field.
							if("seat_grade".equals(fieldName)) {
								fieldName = getTrainSeatGradeByInvoiceType(invoiceType);
							} else if("seat_grade_name".equals(fieldName)) {
								fieldName = getAirSeatGradeNameByInvoiceType(invoiceType);
							}


							index++;
							VerifyQFilter rowFilter = new VerifyQFilter();

							// An extra bracket wraps all rows, so together with the type filter
							// the expression reads like "true&&(false||true)".
							if (index == 1) {
								rowFilter.setLeftBracket(StringUtils.trimToEmpty(row.getLeftBracket()) + "(");
							} else {
								rowFilter.setLeftBracket(row.getLeftBracket());
							}

							if (index == size) {
								rowFilter.setRightBracket(StringUtils.trimToEmpty(row.getRightBracket()) + ")");
							} else {
								rowFilter.setRightBracket(row.getRightBracket());
							}

							rowFilter.setLogic(row.getLogic());

							List<FilterValue> filterValueList = row.getValue();

							if (filterValueList != null) {
								List<Object> filterValues = new ArrayList<>(filterValueList.size());

								for (FilterValue value : filterValueList) {
									// For transport_deduction only the values "0", "1" and "2" are
									// kept.
									if ("transport_deduction".equals(fieldName)) {
										if ("0".equals(value.getValue()) || "1".equals(value.getValue())
												|| "2".equals(value.getValue())) {
											filterValues.add(value.getValue());
										}
									} else {

										filterValues.add(value.getValue());
									}

								}

								// A row left with no values has its field blanked.
								if (filterValues.isEmpty()) {
									fieldName = "";
								}
								rowFilter.setValue(filterValues);
							}

							rowFilter.setProperty(fieldName);
							rowFilter.setCp(row.getCompareType());
							custItem.addFilter(rowFilter);
						}

						list.add(custItem);
					}
				}

			} else if("filetype_config".equals(verifyType)){
				// A file-type rule yields an item only when its level is not "3", the invoice type
				// is listed and the current file type is listed; the item has no filters and
				// compare always reports it.
				JSONArray fileTypeConfigArray = JSONArray.parseArray(configValue);
				String thisTimeFileType = getThisTimeFileType(invoiceMap);
				for (int i = 0; i < fileTypeConfigArray.size(); i++) {
					JSONObject fileTypeConfig = fileTypeConfigArray.getJSONObject(i);
					String invoiceTypeConfig = fileTypeConfig.getString("file_invoice_type");

					String fileCustomLevel = fileTypeConfig.getString("file_custom_level");

					if("3".equals(fileCustomLevel)){
						// 关闭使用这一条规则,未设置无意义
						continue;
					}

					if(StringUtils.isEmpty(invoiceTypeConfig)) {
						//未设置无意义
						continue;
					}
					String[] type0 = invoiceTypeConfig.split(",");
					String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
					if(!Arrays.asList(type0).contains(awsType)){
						//当次发票不在所需范围内,跳过
						continue;
					}
					String fileType = fileTypeConfig.getString("file_type");

					if(StringUtils.isNotEmpty(fileType)){
						String[] type1 = fileType.split(",");
						List<String> collect = Arrays.stream(type1).filter(f -> !"".equals(f)).collect(Collectors.toList());
						// getThisTimeFileType returns lowercase types plus the markers "image" and
						// "null", so configured file types are expected in those forms.
						if(!collect.contains(thisTimeFileType.toLowerCase())){
							//当次发票文件类型不在所需范围内,跳过
							continue;
						}
					}else {
						// 未设置无意义
						continue;
					}
					VerifyItem fileItem = new VerifyItem(verifyType, fileCustomLevel);
					fileItem.setName(fileTypeConfig.getString("file_custom_name"));
					fileItem.setMsg(fileTypeConfig.getString("file_custom_name"));
					fileItem.setKey("verify_filetype_" + i);
					list.add(fileItem);
				}


			} else if ("e_rec_check_compare".equals(verifyType)
					&& (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
					|| InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType))) {
				// Applies only to electronic ordinary and special invoices; it is skipped when the
				// invoice has no stored comparison result or the level is "3".
				String level = config.getString("e_rec_check_compare");

				String compareResult = getThisTimeCompareResult(invoiceMap);

				if(StringUtils.isEmpty(compareResult)) {
					//未比对结果无意义
					continue;
				}
				if("3".equals(level)){
					// 关闭使用这一条规则,未设置无意义
					continue;
				}

				VerifyItem fileItem = new VerifyItem(verifyType, level);
				fileItem.setName(ResManager.loadKDString("数电专普发票票面关键信息比对","VerifyService_73",
						"imc-rim-common",new Object[0]));
				fileItem.setMsg(String.format(ResManager.loadKDString("对比发票文件识别解析结果和税局查验结果疑似不一致，请关注发票文件是否异常，不一致字段:[%1$s]","VerifyService_74",
						"imc-rim-common",new Object[0]), compareResult));
				fileItem.setKey("e_rec_check_compare");
				list.add(fileItem);

			} else {
				// Every other item is kept only when its level needs checking and it has filters
				// or a message.
				if (VerifyConstant.needVerify(item.getConfig())
						&& (!item.getFilterList().isEmpty() || !StringUtils.isEmpty(item.getMsg()))) {
					list.add(item);
				}
			}
		}
		return list;

	}

	/**
	 * Maps the generic seat name field to the field used by each air ticket type; other types get
	 * a blank name.
	 */
	private static String getAirSeatGradeNameByInvoiceType(Long invoiceType) {
		if(InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
			return "seatgrade_name";
		} else if(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)){
			return "seat_grade_name";
		} else {
			return "";
		}
	}

	/**
	 * Maps the generic seat field to the train ticket field; other types get a blank name.
	 */
	private static String getTrainSeatGradeByInvoiceType(Long invoiceType) {
		if(InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
			return "seat_level";
		} else if(InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
			return "seat_grade";
		} else {
			return "";
		}
	}

	/**
	 * Returns null when check_status is "2"; otherwise the stored comparison result from ext_info,
	 * or an empty string when ext_info is missing, unparsable or lacks it.
	 */
	private static String getThisTimeCompareResult(Map<String, Object> invoiceMap) {
		String checkStatus = (String) invoiceMap.get("check_status");
		String compareResult = "";
		if ("2".equals(checkStatus)) {
			return null;
		}
		Object ext_info = invoiceMap.get("ext_info");
		if(ext_info!=null) {
			JSONObject extObject = null;
			try {
				extObject = JSONObject.parseObject(ext_info.toString());
			} catch (Exception e) {
			}
			if(extObject != null){
				compareResult = extObject.getString(InvoiceSaveConstant.EXT_EINVOICE_COMPARE_RESULT);
			}
		}
		return compareResult;

	}

	/**
	 * With check_status "2" the file type comes from invoice_detail_tag; otherwise, or when that
	 * is empty, from ext_info. Images are reported as "image", and spreadsheets or an unknown type
	 * as the text "null", so a file-type rule can list "null" to target them.
	 */
	private static String getThisTimeFileType(Map<String, Object> invoiceMap) {
		String checkStatus = (String) invoiceMap.get("check_status");
		String thisTimeFileType = "";
		if ("2".equals(checkStatus)) {
			Object uncheckTag = invoiceMap.get("invoice_detail_tag");
			if (uncheckTag != null) {
				JSONObject tagObject = JSONObject.parseObject(uncheckTag + "");
				thisTimeFileType = tagObject.getString("fileType");
			}
		}
		if(StringUtils.isEmpty(thisTimeFileType)) {
			Object ext_info = invoiceMap.get("ext_info");
			if(ext_info!=null) {
				JSONObject extObject = null;
				try {
					extObject = JSONObject.parseObject(ext_info.toString());
				} catch (Exception e) {
				}
				if(extObject != null){
					thisTimeFileType = extObject.getString(InvoiceSaveConstant.EXT_FILETYPE_NOW);
				}
			}
		}
		boolean isExcel= (thisTimeFileType+"").equalsIgnoreCase("xls")||(thisTimeFileType+"").equalsIgnoreCase("xlsx");
		if (FileUtils.isImage(thisTimeFileType)) {
			thisTimeFileType = "image";
		} else if (isExcel||StringUtils.isEmpty(thisTimeFileType)){
			thisTimeFileType = "null";
		}
		return thisTimeFileType;
	}

	/**
	 * Fills in the key, name, plain message and HTML message for each rule type. Values put into
	 * the HTML pass through escapeHtml; unknown types get a null message, and the name falls back
	 * to the message at the end.
	 */
	private static void setMsg(VerifyResultDto dto, Object invoiceValue, Object compareValue,
			Map<String, Object> invoice) {
		String byz = ResManager.loadKDString("不一致","VerifyService_5",
				"imc-rim-common",new Object[0]);
		if ("check_status".equals(dto.getConfigType())) {
			dto.setKey("checkStatus");
			dto.setMsg(ResManager.loadKDString("查验不通过","VerifyService_6",
					"imc-rim-common",new Object[0]));
			dto.setName(ResManager.loadKDString("查验不通过","VerifyService_6",
					"imc-rim-common",new Object[0]));
			// The check result text, when present, is expanded by getCheckResult into a code with
			// its description.
			Object check_result = invoice.get("check_result");
			if (null != check_result) {
				String msg = getCheckResult(check_result.toString());
				if (StringUtils.isNotEmpty(msg)) {
					dto.setMsg(msg);
				}
			}

		} else if ("repeat_expense".equals(dto.getConfigType())) {
			dto.setMsg(ResManager.loadKDString("重复报销","VerifyService_7",
					"imc-rim-common",new Object[0]));
			dto.setName(ResManager.loadKDString("被其他单据在用或已用","VerifyService_8",
					"imc-rim-common",new Object[0]));
			dto.setKey("repeat");

		} else if ("original_state".equals(dto.getConfigType())) {
			// sign_type "1" picks the message about a non-native file format; any other value
			// picks the message about a missing valid electronic signature.
			String signType = RimConfigUtils.getConfig("rim_recog_check", "sign_type");
			if("1".equals(signType)){
				dto.setMsg(ResManager.loadKDString("所上传发票非源文件，文件非原生格式，请联系开票方确认","VerifyService_79",
						"imc-rim-common",new Object[0]));
			} else{
				dto.setMsg(ResManager.loadKDString("所上传发票非源文件，文件中无有效电子签章，请联系开票方确认","VerifyService_80",
						"imc-rim-common",new Object[0]));
			}
			dto.setKey("withoutFile");

		} else if ("invalid_invoice".equals(dto.getConfigType())) {
			dto.setMsg(ResManager.loadKDString("发票已作废","VerifyService_10",
					"imc-rim-common",new Object[0]));
			dto.setKey("invalidInvoice");
		} else if ("red_invoice".equals(dto.getConfigType())) {
			dto.setMsg(ResManager.loadKDString("发票已红冲","VerifyService_11",
					"imc-rim-common",new Object[0]));
			dto.setKey("redInvoice");
		} else if ("modify_invoice".equals(dto.getConfigType())) {
			String serial_no = (String) invoice.get("serial_no");
			LOGGER.info("VerifyService serialNo:" + serial_no);
			StringBuilder sbhtml = new StringBuilder();
			StringBuilder sb = new StringBuilder();
			QFilter qFilter = new QFilter("serial_no", "=", serial_no);
			// Earlier values are read from rim_verify_modify_his by serial number; with no history
			// only a generic line is shown.
			DynamicObjectCollection modifyInfoCollect = QueryServiceHelper.query("rim_verify_modify_his",
					"modify_key,modify_name, before_value", new QFilter[] { qFilter });
			if (CollectionUtils.isEmpty(modifyInfoCollect)) {
				sbhtml.append("<div style=\"margin-left: 23px; margin-bottom: 6px;\">");
				sbhtml.append(ResManager.loadKDString("存在手工修改记录","VerifyService_12",
						"imc-rim-common",new Object[0]));
				sbhtml.append("</div>");
				sb.append(ResManager.loadKDString("存在手工修改记录","VerifyService_12",
						"imc-rim-common",new Object[0]));
			} else {
				String ms = ResManager.loadKDString("存在手工修改记录,原识别信息为：","VerifyService_13",
						"imc-rim-common",new Object[0]);
				sbhtml.append("<div style=\"margin-left: 23px; margin-bottom: 6px;\">");
				sbhtml.append(ms);
				sbhtml.append("</div>");

				sb.append(ms).append("\n");
			}

			int i = 1;
			String entityName = InputInvoiceTypeEnum.getEntity(BigDecimalUtil.transDecimal(invoice.get("invoice_type")).longValue());
			Map<String, String> fieldMap = InvoiceCollectEditService.getFieldMap(entityName);
			for (DynamicObject object : modifyInfoCollect) {
				// The display name is mapped from the modify key through the entity's field map,
				// falling back to the stored name; rows whose name is still empty are skipped.
				String modifyName = InvoiceCollectEditService.getModifyName(object.getString("modify_key"), fieldMap);
				if (StringUtils.isEmpty(modifyName)) {
					modifyName = object.getString("modify_name");
				}
				if (StringUtils.isEmpty(modifyName)) {
					continue;
				}
				sbhtml.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
				sbhtml.append("<p style=\"margin-left: 3px;\"><span>").append(i).append(". ").append(escapeHtml(modifyName));
				sbhtml.append(": ").append(escapeHtml(object.get("before_value"))).append("</span></p>");
				sbhtml.append("</div>");

				// The plain message uses the stored modify_name, while the HTML above uses the
				// mapped name.
				sb.append(i).append(". ").append(object.getString("modify_name")).append(": ").append(object.get("before_value"))
						.append('\n');
				i++;
			}

			dto.setHtmlMsg(sbhtml.toString());

			dto.setMsg(sb.toString());
			dto.setKey("change");

		} else if ("buyer_name".equals(dto.getConfigType())) {
			dto.setName(ResManager.loadKDString("发票购方抬头与企业名称不一致","VerifyService_14",
					"imc-rim-common",new Object[0]));
			// The plain message quotes the buyer name as stored on the invoice, not the normalised
			// value used in matching.
			dto.setMsg(String.format(ResManager.loadKDString("发票购方抬头[%1$s]与企业名称[%2$s]  不一致","VerifyService_15",
					"imc-rim-common",new Object[0]), invoice.get("buyer_name"),
					join(compareValue, "|")));

			StringBuilder sb = new StringBuilder();
			String name1 = ResManager.loadKDString("发票购方抬头:","VerifyService_16",
					"imc-rim-common",new Object[0]);
			String name2 = ResManager.loadKDString("企业名称:","VerifyService_17",
					"imc-rim-common",new Object[0]);
			sb.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
			sb.append("<p style=\"margin-left: 3px;\">");
			sb.append(name1).append(" <span>").append(escapeHtml(invoice.get("buyer_name"))).append("</span></p>");
			sb.append("<p style=\"margin-left: 3px;\">");
			// The HTML shows at most five expected values followed by a suffix, while the plain
			// message lists all of them.
			sb.append(name2).append(" <span>").append(escapeHtml(joinLimitSize(compareValue, "|", 5)))
					.append("</span>");
			sb.append("<span style=\"color: rgb(255, 0, 0); font-weight: bold; margin-left: 10px;\">");
			sb.append(byz);
			sb.append("</span></p>");
			sb.append("</div>");

			dto.setKey("verifyBuyerName");
			dto.setHtmlMsg(sb.toString());

		} else if ("buyer_tax_no".equals(dto.getConfigType())) {
			dto.setName(ResManager.loadKDString("发票购方税号与企业税号不一致","VerifyService_18",
					"imc-rim-common",new Object[0]));
			dto.setMsg(String.format(ResManager.loadKDString("发票购方税号[%1$s]与企业税号[%2$s]  不一致","VerifyService_19",
					"imc-rim-common",new Object[0]), invoiceValue, join(compareValue, "|")));

			StringBuilder sb = new StringBuilder();
			String taxNoMsg1 = ResManager.loadKDString("发票购方税号:","VerifyService_20",
					"imc-rim-common",new Object[0]);
			String taxNoMsg2 = ResManager.loadKDString("企业税号:","VerifyService_21",
					"imc-rim-common",new Object[0]);
			sb.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
			sb.append("<p style=\"margin-left: 3px;\">");
			sb.append(taxNoMsg1);
			sb.append(" <span>").append(escapeHtml(invoiceValue)).append("</span></p>");
			sb.append("<p style=\"margin-left: 3px;\">");
			sb.append(taxNoMsg2);
			sb.append(" <span>").append(escapeHtml(joinLimitSize(compareValue, "|", 5)))
					.append("</span>");
			sb.append("<span style=\"color: rgb(255, 0, 0); font-weight: bold; margin-left: 10px;\">");
			sb.append(byz);
			sb.append("</span></p>");
			sb.append("</div>");

			dto.setKey("verifyBuyerTaxNo");
			dto.setHtmlMsg(sb.toString());

		} else if ("buyer_name_and_tax_no".equals(dto.getConfigType())) {
			dto.setName(ResManager.loadKDString("发票购方抬头税号与企业名称税号不一致","VerifyService_22",
					"imc-rim-common",new Object[0]));
			dto.setMsg(String.format(
					ResManager.loadKDString("发票购方抬头税号[%1$s]与企业名称税号[%2$s]  不一致","VerifyService_23",
							"imc-rim-common",new Object[0]),
					invoiceValue, join(compareValue, "|")));

			StringBuilder sb = new StringBuilder();
			String name1 = ResManager.loadKDString("发票购方抬头税号:","VerifyService_24",
					"imc-rim-common",new Object[0]);
			String name2 = ResManager.loadKDString("企业名称税号:","VerifyService_25",
					"imc-rim-common",new Object[0]);
			sb.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
			sb.append("<p style=\"margin-left: 3px;\">");
			sb.append(name1).append("<span>").append(escapeHtml(invoiceValue)).append("</span></p>");
			sb.append("<p style=\"margin-left: 3px;\">");
			sb.append(name2).append(" <span>").append(escapeHtml(joinLimitSize(compareValue, "|", 5)))
					.append("</span>");
			sb.append("<span style=\"color: rgb(255, 0, 0); font-weight: bold; margin-left: 10px;\">");
			sb.append(byz);
			sb.append("</span></p>");
			sb.append("</div>");

			// The combined buyer check reuses the buyer-name key, so both report under one key.
			dto.setKey("verifyBuyerName");
			dto.setHtmlMsg(sb.toString());

		} else if ("saler_name".equals(dto.getConfigType())) {
			dto.setName(ResManager.loadKDString("发票销方抬头与供应商名称不一致","VerifyService_61",
					"imc-rim-common",new Object[0]));
			dto.setMsg(String.format(ResManager.loadKDString("发票销方抬头[%1$s]与供应商名称[%2$s]  不一致","VerifyService_62",
					"imc-rim-common",new Object[0]), invoiceValue, join(compareValue, "|")));

			StringBuilder sb = new StringBuilder();
			String name1 = ResManager.loadKDString("发票销方抬头:","VerifyService_63",
					"imc-rim-common",new Object[0]);
			String name2 = ResManager.loadKDString("供应商名称:","VerifyService_64",
					"imc-rim-common",new Object[0]);
			sb.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
			sb.append("<p style=\"margin-left: 3px;\">");
			sb.append(name1).append(" <span>").append(escapeHtml(invoiceValue)).append("</span></p>");
			sb.append("<p style=\"margin-left: 3px;\">");
			sb.append(name2).append(" <span>").append(escapeHtml(joinLimitSize(compareValue, "|", 5)))
					.append("</span>");
			sb.append("<span style=\"color: rgb(255, 0, 0); font-weight: bold; margin-left: 10px;\">");
			sb.append(byz);
			sb.append("</span></p>");
			sb.append("</div>");

			dto.setKey("verifySalerName");
			dto.setHtmlMsg(sb.toString());

		} else if ("saler_tax_no".equals(dto.getConfigType())) {
			dto.setName(ResManager.loadKDString("发票销方税号与供应商税号不一致","VerifyService_65",
					"imc-rim-common",new Object[0]));
			dto.setMsg(String.format(ResManager.loadKDString("发票销方税号[%1$s]与供应商税号[%2$s]  不一致","VerifyService_66",
					"imc-rim-common",new Object[0]), invoiceValue, join(compareValue, "|")));

			StringBuilder sb = new StringBuilder();
			String taxNoMsg1 = ResManager.loadKDString("发票销方税号:","VerifyService_67",
					"imc-rim-common",new Object[0]);
			String taxNoMsg2 = ResManager.loadKDString("供应商税号:","VerifyService_68",
					"imc-rim-common",new Object[0]);
			sb.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
			sb.append("<p style=\"margin-left: 3px;\">");
			sb.append(taxNoMsg1);
			sb.append(" <span>").append(escapeHtml(invoiceValue)).append("</span></p>");
			sb.append("<p style=\"margin-left: 3px;\">");
			sb.append(taxNoMsg2);
			sb.append(" <span>").append(escapeHtml(joinLimitSize(compareValue, "|", 5)))
					.append("</span>");
			sb.append("<span style=\"color: rgb(255, 0, 0); font-weight: bold; margin-left: 10px;\">");
			sb.append(byz);
			sb.append("</span></p>");
			sb.append("</div>");

			dto.setKey("verifySalerTaxNo");
			dto.setHtmlMsg(sb.toString());

		} else if ("saler_name_and_tax_no".equals(dto.getConfigType())) {
			dto.setName(ResManager.loadKDString("发票销方名称税号与供应商名称税号不一致","VerifyService_69",
					"imc-rim-common",new Object[0]));
			dto.setMsg(String.format(
					ResManager.loadKDString("发票销方名称税号[%1$s]与供应商名称税号[%2$s]  不一致","VerifyService_70",
							"imc-rim-common",new Object[0]),
					invoiceValue, join(compareValue, "|")));

			StringBuilder sb = new StringBuilder();
			String name1 = ResManager.loadKDString("发票销方名称税号:","VerifyService_71",
					"imc-rim-common",new Object[0]);
			String name2 = ResManager.loadKDString("供应商名称税号:","VerifyService_72",
					"imc-rim-common",new Object[0]);
			sb.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
			sb.append("<p style=\"margin-left: 3px;\">");
			sb.append(name1).append("<span>").append(escapeHtml(invoiceValue)).append("</span></p>");
			sb.append("<p style=\"margin-left: 3px;\">");
			sb.append(name2).append(" <span>").append(escapeHtml(joinLimitSize(compareValue, "|", 5)))
					.append("</span>");
			sb.append("<span style=\"color: rgb(255, 0, 0); font-weight: bold; margin-left: 10px;\">");
			sb.append(byz);
			sb.append("</span></p>");
			sb.append("</div>");

			// The combined saler check reuses the saler-name key, as does black_list.
			dto.setKey("verifySalerName");
			dto.setHtmlMsg(sb.toString());

		} else if ("buyer_address_phone".equals(dto.getConfigType())) {
			dto.setName(ResManager.loadKDString("发票地址电话与企业地址电话不一致","VerifyService_26",
					"imc-rim-common",new Object[0]));
			dto.setMsg(String.format(
					ResManager.loadKDString("发票的地址电话[%1$s]与当前企业的地址电话[%2$s]  不一致","VerifyService_27",
							"imc-rim-common",new Object[0]),
					invoiceValue, compareValue));

			StringBuilder sb = new StringBuilder();
			String name1 = ResManager.loadKDString("发票地址电话:","VerifyService_28",
					"imc-rim-common",new Object[0]);
			String name2 = ResManager.loadKDString("企业地址电话:","VerifyService_29",
					"imc-rim-common",new Object[0]);
			sb.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
			sb.append("<p style=\"margin-left: 3px;\">");
			sb.append(name1);
			sb.append("<span>").append(escapeHtml(invoiceValue)).append("</span></p>");
			sb.append("<p style=\"margin-left: 3px;\">");
			sb.append(name2);
			sb.append("<span>").append(escapeHtml(compareValue)).append("</span>");
			sb.append("<span style=\"color: rgb(255, 0, 0); font-weight: bold; margin-left: 10px;\">");
			sb.append(byz);
			sb.append("</span></p>");
			sb.append("</div>");

			dto.setKey("verifyBuyerAddressPhone");
			dto.setHtmlMsg(sb.toString());

		} else if ("buyer_account".equals(dto.getConfigType())) {
			dto.setName(ResManager.loadKDString("发票开户行账号与企业开户行账号不一致","VerifyService_30",
					"imc-rim-common",new Object[0]));
			dto.setMsg(String.format(
					ResManager.loadKDString("发票开户行账号[%1$s]与企业开户行账号[%2$s]  不一致","VerifyService_31",
							"imc-rim-common",new Object[0]),
					invoiceValue, compareValue));

			StringBuilder sb = new StringBuilder();
			String name1 = ResManager.loadKDString("发票开户行账号:","VerifyService_32",
					"imc-rim-common",new Object[0]);
			String name2 = ResManager.loadKDString("企业开户行账号:","VerifyService_33",
					"imc-rim-common",new Object[0]);
			sb.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
			sb.append("<p style=\"margin-left: 3px;\">");
			sb.append(name1);
			sb.append("<span>").append(escapeHtml(invoiceValue)).append("</span></p>");
			sb.append("<p style=\"margin-left: 3px;\">");
			sb.append(name2);
			sb.append("<span>").append(escapeHtml(compareValue)).append("</span>");
			sb.append("<span style=\"color: rgb(255, 0, 0); font-weight: bold; margin-left: 10px;\">");
			sb.append(byz);
			sb.append("</span></p>");
			sb.append("</div>");

			dto.setKey("verifyBuyerAccount");
			dto.setHtmlMsg(sb.toString());

		} else if ("black_list".equals(dto.getConfigType())) {
			dto.setMsg(String.format(
					ResManager.loadKDString("销方名称或销方税号：%1$s在企业黑名单中","VerifyService_77",
							"imc-rim-common",new Object[0]),
					invoiceValue));
			dto.setName(ResManager.loadKDString("销方名称或销方税号在黑名单","VerifyService_78",
					"imc-rim-common",new Object[0]));
			dto.setKey("verifySalerName");

		} else if ("tax_blacklist".equals(dto.getConfigType())) {
			// invoiceValue here is the tax-blacklist note taken from the invoice.
			dto.setMsg(invoiceValue + "");
			dto.setName(ResManager.loadKDString("销方名称在税局涉税黑名单","VerifyService_36",
					"imc-rim-common",new Object[0]));
			dto.setKey("verifyCompanyBlacklist");

		} else if ("sensitive_word".equals(dto.getConfigType())) {
			dto.setMsg(String.format(ResManager.loadKDString("包含敏感词[%1$s]","VerifyService_37",
					"imc-rim-common",new Object[0]), compareValue));
			dto.setName(ResManager.loadKDString("含敏感词发票","VerifyService_38",
					"imc-rim-common",new Object[0]));
			dto.setKey("verifyKey");

		} else if ("person_invoice".equals(dto.getConfigType())) {
			dto.setMsg(ResManager.loadKDString("个人抬头的发票","VerifyService_39",
					"imc-rim-common",new Object[0]));
			dto.setKey("personInvoice");

		} else if ("deadline_date".equals(dto.getConfigType())) {
			dto.setMsg(ResManager.loadKDString("超过企业设置的报销期限","VerifyService_40",
					"imc-rim-common",new Object[0]));
			dto.setKey("filterSalerName");

		} else if ("expense_next_year".equals(dto.getConfigType())) {
			dto.setMsg(ResManager.loadKDString("跨年报销","VerifyService_41",
					"imc-rim-common",new Object[0]));
			dto.setKey("expenseTwoYear");

		} else if ("next_year_month".equals(dto.getConfigType())) {
			dto.setMsg(ResManager.loadKDString("超过企业设置的报销跨年期限","VerifyService_42",
					"imc-rim-common",new Object[0]));
			dto.setKey("twoYearMon");

		} else if ("company_seal".equals(dto.getConfigType())) {
			dto.setMsg(ResManager.loadKDString("无印章发票","VerifyService_43",
					"imc-rim-common",new Object[0]));
			dto.setKey("withoutSeal");

		} else if ("continuous_no".equals(dto.getConfigType())) {
			dto.setMsg(ResManager.loadKDString("发票疑似串号，发票打印号码与票面发票号码不一致","VerifyService_44",
					"imc-rim-common",new Object[0]));
			dto.setKey("errorNumber");

		} else if ("sequence_no".equals(dto.getConfigType())) {
			dto.setMsg(ResManager.loadKDString("发票连号","VerifyService_45",
					"imc-rim-common",new Object[0]));
			dto.setName(ResManager.loadKDString("发票连号","VerifyService_45",
					"imc-rim-common",new Object[0]));
			dto.setKey("sequenceNum");

		} else {
			dto.setMsg(null);
		}

		// Types that set only a message, such as invalid or red invoices, use it as their name
		// too.
		if (dto.getName() == null && dto.getMsg() != null) {
			dto.setName(dto.getMsg());
		}

	}

	/**
	 * Evaluates one comparison operator by its type id. It returns FALSE for unknown ids, for null
	 * operands, and when a date operator gets a value that is not a Date. List invoice values,
	 * such as per-item fields, are handled by the equality, membership and prefix/suffix
	 * operators.
	 */
	public static Boolean compare(Object invoiceValue, String cp, Object compareValue, Map<String, Object> invoiceMap) {
		if (CompareTypeEnum.EQUAL.getId().equals(cp)) { // =
			// Scalar operators use only the first compare value, so for [a, b] only a counts.
			Object value = getFirst(compareValue);
			if (null == invoiceValue || null == value) {
				return Boolean.FALSE;
			}
			// With per-item values, EQUAL holds when any item equals the value.
			if (invoiceValue instanceof List) {
				List<Object> list = (List) invoiceValue;
				return list.contains(value);
			}
			Integer result = comare(invoiceValue, value);
			return result != null && result == 0;
		} else if (CompareTypeEnum.NOTEQUAL.getId().equals(cp)) {
			Object value = getFirst(compareValue);
			if (null == invoiceValue || null == value) {
				return Boolean.FALSE;
			}
			if (invoiceValue instanceof List) {
				List<Object> list = (List) invoiceValue;
				return !list.contains(value);
			}
			Integer result = comare(invoiceValue, value);
			return result != null && result != 0;
		} else if (CompareTypeEnum.IN.getId().equals(cp)) {
			// IN is true when the invoice value equals any array or list entry, when two lists
			// share any element, or when a scalar compare value has the same text.
			if (null == invoiceValue || compareValue == null) {
				return Boolean.FALSE;
			}
			if (compareValue.getClass().isArray()) {
				Object[] array = (Object[]) compareValue;
				for (Object obj : array) {
					if (obj.equals(invoiceValue)) {
						return Boolean.TRUE;
					}
				}
			} else if (compareValue instanceof List) {

				List<Object> list = (List) compareValue;
				if (!(invoiceValue instanceof List)) {
					return list.contains(invoiceValue);
				}

				List<Object> invoicelist = (List) invoiceValue;
				for (Object obj1 : list) {
					for (Object obj2 : invoicelist) {
						if (obj1.equals(obj2)) {
							return Boolean.TRUE;
						}
					}
				}

			} else {

				return invoiceValue.toString().equals(compareValue.toString());
			}

		} else if (CompareTypeEnum.NOTIN.getId().equals(cp)) {
			if (null == invoiceValue || compareValue == null) {
				return Boolean.FALSE;
			}
			// NOTIN against an array is true unless some element equals the invoice value.
			if (compareValue.getClass().isArray()) {
				Object[] array = (Object[]) compareValue;
				for (Object obj : array) {
					if (obj.equals(invoiceValue)) {
						return Boolean.FALSE;
					}
				}
				return Boolean.TRUE;

			} else if (compareValue instanceof List) {

				List<Object> list = (List) compareValue;
				// With per-item values, NOTIN is true as soon as one item is missing from the
				// list; items [a, b] against [a] give true, and when every item is present it
				// falls through to FALSE.
				if (!(invoiceValue instanceof List)) {
					return !list.contains(invoiceValue);
				}

				List<Object> invoicelist = (List) invoiceValue;
				for (Object obj : invoicelist) {
					if (!list.contains(obj)) {
						return Boolean.TRUE;
					}
				}

			} else {
				return !invoiceValue.toString().equals(compareValue.toString());
			}

		} else if (CompareTypeEnum.BETWEEN.getId().equals(cp)) { // 之间
			if (null == invoiceValue || compareValue == null) {
				return Boolean.FALSE;

			}

			Object startValue = null;
			Object endValue = null;
			if (compareValue.getClass().isArray()) {
				Object[] array = (Object[]) compareValue;
				// BETWEEN takes the bounds from positions 0 and 1 and is inclusive at both ends.
				startValue = getCollectionValue(array, 0);
				endValue = getCollectionValue(array, 1);

			} else if (compareValue instanceof List) {
				List<Object> list = (List) compareValue;
				startValue = getCollectionValue(list, 0);
				endValue = getCollectionValue(list, 1);
			}

			compare(invoiceValue, CompareTypeEnum.GREATEROREQUAL.getId(), startValue, invoiceMap);
			compare(invoiceValue, CompareTypeEnum.LESSOREQUAL.getId(), endValue, invoiceMap);

			return compare(invoiceValue, CompareTypeEnum.GREATEROREQUAL.getId(), startValue, invoiceMap)
					&& compare(invoiceValue, CompareTypeEnum.LESSOREQUAL.getId(), endValue, invoiceMap);

		} else if (CompareTypeEnum.ISNULL.getId().equals(cp) // ==null
				) {
			// ISNULL treats an empty text form as null as well.
			return (null == invoiceValue || "".equals(invoiceValue.toString()));

		} else if (CompareTypeEnum.ISNOTNULL.getId().equals(cp)) { // !=null
			return (null != invoiceValue && !"".equals(invoiceValue.toString()));

		} else if (CompareTypeEnum.LIKE.getId().equals(cp)) { // like
			return compareLike(invoiceValue, compareValue).getLeft();

		} else if (CompareTypeEnum.NOTLIKE.getId().equals(cp)) { // notlike
			// NOTLIKE checks only the first compare value as a substring.
			Object value = getFirst(compareValue);
			if (null == invoiceValue || null == value) {
				return Boolean.FALSE;
			}

			return invoiceValue.toString().indexOf(value.toString()) == -1;

		} else if (CompareTypeEnum.LEFTLIKE.getId().equals(cp)) { // 左匹配
			Object value = getFirst(compareValue);
			if (null == invoiceValue || null == value) {
				return Boolean.FALSE;
			}
			// LEFTLIKE with per-item values is true when any item starts with the value.
			if (invoiceValue instanceof List) {
				List<Object> invoicelist = (List) invoiceValue;

				for (Object obj1 : invoicelist) {
					if (String.valueOf(obj1).startsWith(value.toString())) {
						return Boolean.TRUE;
					}
				}

			}

			return invoiceValue.toString().startsWith(value.toString());

		} else if (CompareTypeEnum.RIGHTLIKE.getId().equals(cp)) { // 右匹配
			Object value = getFirst(compareValue);
			if (null == invoiceValue || null == value) {
				return Boolean.FALSE;
			}
			if (invoiceValue instanceof List) {
				List<Object> invoicelist = (List) invoiceValue;

				for (Object obj1 : invoicelist) {
					if (String.valueOf(obj1).endsWith(value.toString())) {
						return Boolean.TRUE;
					}
				}

			}
			return invoiceValue.toString().endsWith(value.toString());

		} else if (CompareTypeEnum.GREATER.getId().equals(cp)) { // >
			Object value = getFirst(compareValue);
			if (null == invoiceValue || null == value) {
				return Boolean.FALSE;
			}

			Integer result = comare(invoiceValue, value);
			return result != null && result > 0;

		} else if (CompareTypeEnum.LESS.getId().equals(cp)) { // <
			Object value = getFirst(compareValue);
			if (null == invoiceValue || null == value) {
				return Boolean.FALSE;
			}

			Integer result = comare(invoiceValue, value);
			return result != null && result < 0;

		} else if (CompareTypeEnum.GREATEROREQUAL.getId().equals(cp)) {
			Object value = getFirst(compareValue);
			if (null == invoiceValue || null == value) {
				return Boolean.FALSE;
			}

			Integer result = comare(invoiceValue, value);
			return result != null && result >= 0;

		} else if (CompareTypeEnum.LESSOREQUAL.getId().equals(cp)) { // <=
			Object value = getFirst(compareValue);
			if (null == invoiceValue || null == value) {
				return Boolean.FALSE;
			}

			Integer result = comare(invoiceValue, value);
			return result != null && result <= 0;

		} else if (CompareTypeEnum.TODAY.getId().equals(cp)) { // 今天
			// Same-day test by comparing formatted dates, so the time of day is ignored.
			if (invoiceValue instanceof Date) {
				Date date = (Date) invoiceValue;

				return DateUtils.format(new Date()).equals(DateUtils.format(date));
			}

		} else if (CompareTypeEnum.YESTERDAY.getId().equals(cp)) { // 昨天
			if (invoiceValue instanceof Date) {
				Date date = (Date) invoiceValue;

				Date date2 = DateUtils.addDay(new Date(), -1);

				return DateUtils.format(date2).equals(DateUtils.format(date));
			}

		} else if (CompareTypeEnum.THISWEEK.getId().equals(cp)) { // 本周
			if (invoiceValue instanceof Date) {
				Date date = (Date) invoiceValue;

				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date());
				// DAY_OF_WEEK is 1 on Sunday, so moving back week-1 days lands on this week's
				// Sunday; on a Wednesday (4) that is three days back, and the range runs seven
				// days from there.
				int week = calendar.get(Calendar.DAY_OF_WEEK);
				calendar.add(Calendar.DAY_OF_MONTH, 1 - week);
				Date start = DateUtils.trunc(calendar.getTime());

				calendar.add(Calendar.DAY_OF_MONTH, 7);
				Date end = DateUtils.trunc(calendar.getTime());

				return date.compareTo(start) >= 0 && date.compareTo(end) < 0;
			}

		} else if (CompareTypeEnum.LASTWEEK.getId().equals(cp)) { // 上周
			if (invoiceValue instanceof Date) {
				Date date = (Date) invoiceValue;

				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date());
				int week = calendar.get(Calendar.DAY_OF_WEEK);
				// Moving back 6+week days lands on the previous week's Sunday; from a Wednesday
				// that is ten days back.
				calendar.add(Calendar.DAY_OF_MONTH, -6 - week);
				Date start = DateUtils.trunc(calendar.getTime());

				calendar.add(Calendar.DAY_OF_MONTH, 7);
				Date end = DateUtils.trunc(calendar.getTime());

				return date.compareTo(start) >= 0 && date.compareTo(end) < 0;
			}

		} else if (CompareTypeEnum.THISMONTH.getId().equals(cp)) {// 本月
			if (invoiceValue instanceof Date) {
				Date date = (Date) invoiceValue;

				// This month runs from its first date to its last date, inclusive at both ends.
				Date start = DateUtils.getFirstDateOfMonth(new Date());
				Date end = DateUtils.getLastDateOfMonth(start);

				return date.compareTo(start) >= 0 && date.compareTo(end) <= 0;
			}

		} else if (CompareTypeEnum.LASTMONTH.getId().equals(cp)) {// 上个月
			if (invoiceValue instanceof Date) {
				Date date = (Date) invoiceValue;

				Date firstDate = DateUtils.getFirstDateOfMonth(new Date());
				Date start = DateUtils.getFirstDateOfMonth(DateUtils.addDay(firstDate, -1));
				Date end = DateUtils.getLastDateOfMonth(start);

				return date.compareTo(start) >= 0 && date.compareTo(end) <= 0;
			}

		} else if (CompareTypeEnum.LASTTHREEMONTH.getId().equals(cp)) {// 近三个月
			if (invoiceValue instanceof Date) {
				Date date = (Date) invoiceValue;

				Date end = new Date();
				// The last three months run from the same moment three months ago up to now.
				Date start = DateUtils.addMonth(end, -3);
				return date.compareTo(start) >= 0 && date.compareTo(end) <= 0;
			}

		} else if (CompareTypeEnum.THISQUARTER.getId().equals(cp)
				|| CompareTypeEnum.LASTQUARTER.getId().equals(cp)
				|| CompareTypeEnum.NEXTQUARTER.getId().equals(cp)) {// 本季度 上季度 下季度
			if (invoiceValue instanceof Date) {
				Date date = (Date) invoiceValue;

				// Quarter ranges are built from the first day of the current quarter.
				Date quarter = getQuarter();
				if (CompareTypeEnum.THISQUARTER.getId().equals(cp)) {

					Date end = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(quarter, 3));

					return date.compareTo(quarter) >= 0 && date.compareTo(end) < 0;

				} else if (CompareTypeEnum.NEXTQUARTER.getId().equals(cp)) {
					Date start = DateUtils.addMonth(quarter, 3);
					Date end = DateUtils.addMonth(start, 3);
					return date.compareTo(start) >= 0 && date.compareTo(end) < 0;

				} else {
					Date start = DateUtils.addMonth(quarter, -3);
					return date.compareTo(start) >= 0 && date.compareTo(quarter) < 0;
				}

			}

		} else if (CompareTypeEnum.THISYEAR.getId().equals(cp)) {// 本年
			if (invoiceValue instanceof Date) {
				Date date = (Date) invoiceValue;

				Date start = (DateUtils.getFirstDateOfYear(new Date()));
				Date end = DateUtils.getFirstDateOfYear(DateUtils.addYear(start, 1));

				return date.compareTo(start) >= 0 && date.compareTo(end) < 0;
			}

		} else if (CompareTypeEnum.LASTYEAR.getId().equals(cp)) {// 上年
			if (invoiceValue instanceof Date) {
				Date date = (Date) invoiceValue;

				Date end = (DateUtils.getFirstDateOfYear(new Date()));
				Date start = DateUtils.getFirstDateOfYear(DateUtils.addYear(end, -1));

				return date.compareTo(start) >= 0 && date.compareTo(end) < 0;
			}

		} else if (CompareTypeEnum.TOMORROW.getId().equals(cp)) {// 明天
			if (invoiceValue instanceof Date) {
				Date date = (Date) invoiceValue;

				Date start = DateUtils.trunc(DateUtils.addDay(new Date(), 1));
				Date end = DateUtils.addDay(start, 1);

				return date.compareTo(start) >= 0 && date.compareTo(end) < 0;
			}

		} else if (CompareTypeEnum.NEXTWEEK.getId().equals(cp)) {// 下周
			if (invoiceValue instanceof Date) {
				Date date = (Date) invoiceValue;

				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date());
				int week = calendar.get(Calendar.DAY_OF_WEEK);
				calendar.add(Calendar.DAY_OF_MONTH, 8 - week);
				Date start = DateUtils.trunc(calendar.getTime());

				calendar.add(Calendar.DAY_OF_MONTH, 7);
				Date end = DateUtils.trunc(calendar.getTime());

				return date.compareTo(start) >= 0 && date.compareTo(end) < 0;
			}

		} else if (CompareTypeEnum.NEXTMONTH.getId().equals(cp)) {// 下个月
			if (invoiceValue instanceof Date) {
				Date date = (Date) invoiceValue;
				Date start = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), 1));
				Date end = DateUtils.addMonth(start, 1);
				return date.compareTo(start) >= 0 && date.compareTo(end) < 0;
			}

		} else if ("26".equals(cp)) {// 未来三个月
			// Runs from now (inclusive) to the same moment three months ahead (exclusive).
			if (invoiceValue instanceof Date) {
				Date date = (Date) invoiceValue;

				Date start = new Date();
				Date end = DateUtils.addMonth(start, 3);

				return date.compareTo(start) >= 0 && date.compareTo(end) < 0;
			}

		} else if (CompareTypeEnum.NEXTYEAR.getId().equals(cp)) {// 下年
			if (invoiceValue instanceof Date) {
				Date date = (Date) invoiceValue;

				Date start = DateUtils.getFirstDateOfYear(DateUtils.addYear(new Date(), 1));
				Date end = DateUtils.getFirstDateOfYear(DateUtils.addYear(start, 1));

				return date.compareTo(start) >= 0 && date.compareTo(end) < 0;
			}

		} else if (CompareTypeEnum.TODAYBEFORE.getId().equals(cp)
				|| CompareTypeEnum.LESSTHANOREQUALTODAY.getId().equals(cp)) {// 今天之前
			if (invoiceValue instanceof Date) {
				Date date = (Date) invoiceValue;
				// Both operators mean before the start of tomorrow, so today counts.
				Date end = DateUtils.trunc(DateUtils.addDay(new Date(), 1));

				return date.compareTo(end) < 0;
			}

		} else if (CompareTypeEnum.TODAYAFTER.getId().equals(cp)
				|| CompareTypeEnum.MORETHANOREQUALTODAY.getId().equals(cp)) {// 今天之后
			if (invoiceValue instanceof Date) {
				Date date = (Date) invoiceValue;
				Date start = DateUtils.trunc(new Date());

				return date.compareTo(start) >= 0;
			}

		} else if ("newYearMonth".equals(cp)) { // 跨年报销月份限制
			// The deadline is the first day of the year after the invoice date plus the configured
			// months; the check holds once now is past it.
			if (invoiceValue instanceof Date) {
				Date date = (Date) invoiceValue;
				Date endDate = DateUtils.getFirstDateOfYear(DateUtils.addYear(date, 1));
				int mon = BigDecimalUtil.transDecimal(compareValue).intValue();
				endDate = DateUtils.addMonth(endDate, mon);
				return new Date().compareTo(endDate) > 0;
			}

		} else if (CompareTypeEnum.FIELDEQUAL.getId().equals(cp)) {
			// The compare value names another invoice field, whose value becomes the right-hand
			// side.
			Object field = getFirst(compareValue);
			if (field == null) {
				return Boolean.FALSE;
			}
			Object compareValue2 = invoiceMap.get(field.toString());

			return compare(invoiceValue, CompareTypeEnum.EQUAL.getId(), compareValue2, invoiceMap);

		} else if (CompareTypeEnum.FIELDNOTEQUAL.getId().equals(cp)) {
			Object field = getFirst(compareValue);
			if (field == null) {
				return Boolean.FALSE;
			}
			Object compareValue2 = invoiceMap.get(field.toString());
			return compare(invoiceValue, CompareTypeEnum.NOTEQUAL.getId(), compareValue2, invoiceMap);
		} else if (CompareTypeEnum.FIELDGREATER.getId().equals(cp)) {
			Object field = getFirst(compareValue);
			if (field == null) {
				return Boolean.FALSE;
			}
			Object compareValue2 = invoiceMap.get(field.toString());
			return compare(invoiceValue, CompareTypeEnum.GREATER.getId(), compareValue2, invoiceMap);
		} else if (CompareTypeEnum.FIELDGREATEROREQUAL.getId().equals(cp)) {
			Object field = getFirst(compareValue);
			if (field == null) {
				return Boolean.FALSE;
			}
			Object compareValue2 = invoiceMap.get(field.toString());
			return compare(invoiceValue, CompareTypeEnum.GREATEROREQUAL.getId(), compareValue2, invoiceMap);
		} else if (CompareTypeEnum.CHECKBOXEQUAL.getId().equals(cp)) { // =
			return compare(invoiceValue, CompareTypeEnum.EQUAL.getId(), compareValue, invoiceMap);
		} else if (CompareTypeEnum.CHECKBOXNOTEQUAL.getId().equals(cp)) {
			return compare(invoiceValue, CompareTypeEnum.NOTEQUAL.getId(), compareValue, invoiceMap);
		} else if (CompareTypeEnum.CHECKBOXIN.getId().equals(cp)) {// in
			return compare(invoiceValue, CompareTypeEnum.IN.getId(), compareValue, invoiceMap);
		} else if (CompareTypeEnum.CHECKBOXNOTIN.getId().equals(cp)) {
			return compare(invoiceValue, CompareTypeEnum.NOTIN.getId(), compareValue, invoiceMap);
		} else if (CompareTypeEnum.COMBOBOXISNULL.getId().equals(cp)) { // ==null
			return compare(invoiceValue, CompareTypeEnum.ISNULL.getId(), compareValue, invoiceMap);
		} else if (CompareTypeEnum.COMBOBOXISNOTNULL.getId().equals(cp)) { // !=null
			return compare(invoiceValue, CompareTypeEnum.ISNOTNULL.getId(), compareValue, invoiceMap);
		}

		return Boolean.FALSE;

	}

	/**
	 * Tests each candidate as a substring of the invoice value's text and returns whether any
	 * matched plus the matches joined by commas. A list invoice value is matched through its
	 * toString form. Because the null check uses the first candidate, an empty candidate list
	 * returns false with an empty text.
	 */
	private static Pair<Boolean, String> compareLike(Object invoiceValue, Object compareValue) {

		Object value = getFirst(compareValue);
		if (null == invoiceValue || null == value) {
			return Pair.of(Boolean.FALSE, "");
		}

		if (compareValue.getClass().isArray()) {
			Object[] array = (Object[]) compareValue;
			StringBuilder sb = new StringBuilder();
			for (Object obj : array) {
				if (invoiceValue.toString().indexOf(obj.toString()) >= 0) {

					if (sb.length() > 0) {
						sb.append(',');
					}
					sb.append(obj.toString());
				}
			}
			return Pair.of(sb.length() > 0, sb.toString());

		} else if (compareValue instanceof List) {

			List<Object> list = (List) compareValue;
			StringBuilder sb = new StringBuilder();
			for (Object obj : list) {
				if (invoiceValue.toString().indexOf(obj.toString()) >= 0) {

					if (sb.length() > 0) {
						sb.append(',');
					}
					sb.append(obj.toString());
				}
			}
			return Pair.of(sb.length() > 0, sb.toString());
		}

		// A scalar candidate is reported as itself when it matches.
		return Pair.of(invoiceValue.toString().indexOf(value.toString()) > -1, value.toString());

	}

	/**
	 * Calendar months are zero-based, so May (4) maps to month 3 (April), and the first day of
	 * that month is returned.
	 */
	private static Date getQuarter() {
		Calendar calendar = Calendar.getInstance();
		int month = calendar.get(Calendar.MONTH);
		if (month <= 2) {
			calendar.set(Calendar.MONTH, 0);

		} else if (month <= 5) {
			calendar.set(Calendar.MONTH, 3);
		} else if (month <= 8) {
			calendar.set(Calendar.MONTH, 6);

		} else {
			calendar.set(Calendar.MONTH, 9);
		}

		return DateUtils.getFirstDateOfMonth(calendar.getTime());

	}

	/**
	 * @return >0 value 大于value 2 , =0相等，小于0 value1小于 value2 ,null 两个类型不匹配
	 */
	private static Integer comare(Object value1, Object value2) {
		// Numeric types, or two all-digit strings, compare as BigDecimal, so "10" against "9"
		// gives a positive result; a Date compares with a Date or a parsable date string; anything
		// else compares as text, so "A10" sorts before "A9".
		if (value1 == null || value2 == null) {
			return null;
		}

		if (isNumberType(value1)) { // 数据类型 无论字符还是数字
			return BigDecimalUtil.transDecimal(value1).compareTo(BigDecimalUtil.transDecimal(value2));
		} else {

			if (StringUtils.isNumeric(value1.toString()) && StringUtils.isNumeric(value2.toString())) {

				return BigDecimalUtil.transDecimal(value1).compareTo(BigDecimalUtil.transDecimal(value2));
			}

			if (value1 instanceof Date) {
				Date invoiceDate = (Date) value1;
				Date date = null;
				if (value2 instanceof Date) {
					return invoiceDate.compareTo((Date) value2);
				} else {

					try {
						date = DateUtils.stringToDate(value2.toString());
						return invoiceDate.compareTo(date);
					} catch (RuntimeException e) {
						return null;
					}
				}

			} else {
				return value1.toString().compareTo(value2.toString());
			}

		}

	}

	private static Boolean isNumberType(Object value) {
		return (value instanceof Integer) || (value instanceof Long) || (value instanceof Double)
				|| (value instanceof Float) || (value instanceof BigDecimal);
	}

	/**
	 * An empty list or array yields null, which makes most operators return FALSE.
	 */
	private static Object getFirst(Object compareValue) {
		return getCollectionValue(compareValue, 0);
	}

	/**
	 * Reads the invoice value for a filter and normalises it the same way as the expected value.
	 * items., items$ and items_ prefixes are all six characters, so the rest names a field
	 * collected from every item row. Name and tax fields are normalised, saler names with the
	 * blacklist normaliser, original_state prefers prevOriginalState from ext_info, and
	 * invoice_date is cut to the start of its day.
	 */
	private static Object getInvoiceValue(String type, Map<String, Object> invoiceMap, String fieldId) {
		if (fieldId.startsWith("items.") || fieldId.startsWith("items$") || fieldId.startsWith("items_")) {
			List<Map<String, Object>> items = (List<Map<String, Object>>) invoiceMap.get("items");
			if (!CollectionUtils.isEmpty(items)) {
				List<Object> list = new ArrayList<>(items.size());
				String key = fieldId.substring(6, fieldId.length());
				for (int i = 0; i < items.size(); i++) {
					Map<String, Object> map = items.get(i);
					list.add(map.get(key));
				}
				return list;
			} else {
				return null;
			}
		} else if ("buyer_name".equals(type) || "buyer_tax_no".equals(type) || "saler_tax_no".equals(type)) {
			return trimCompanyNameOfInvoice(invoiceMap.get(fieldId));
		} else if ("buyer_account".equals(type) || "buyer_address_phone".equals(type)) {
			return replaceSpaceOfInvoice(invoiceMap.get(fieldId));
		} else if (StringUtils.equals("buyer_name_and_tax_no", type)) {
			return trimCompanyNameOrTaxNo(invoiceMap.get("buyer_name"), invoiceMap.get("buyer_tax_no"));
		} else if (StringUtils.equals("saler_name_and_tax_no", type)) {
			return trimCompanyNameOrTaxNo(invoiceMap.get("saler_name"), invoiceMap.get("saler_tax_no"));
		} else if ("saler_name".equals(type)) {
			return trimCompanyNameInvoice(invoiceMap.get(fieldId));
		} else if("original_state".equals(fieldId)) {
			try {
				Object extInfo = invoiceMap.get("ext_info");
				if(extInfo!= null) {
					JSONObject info = JSONObject.parseObject(extInfo+"");
					String prevOriginalState = info.getString("prevOriginalState");
					if(StringUtils.isNotEmpty(prevOriginalState)) {
						return prevOriginalState;
					}
				}
			} catch (Exception e) {
			}
		}else if("invoice_date".equals(fieldId)) {
			if(invoiceMap.get(fieldId) != null) {
				return DateUtils.getDayStart((Date)invoiceMap.get(fieldId));
			}
		}
		return invoiceMap.get(fieldId);
	}

	/**
	 * Variant for the single-filter path: names, including saler names, are normalised with the
	 * configured ignore options, the combined buyer key uses them for the name part, and
	 * invoice_date is returned as stored.
	 */
	private static Object getInvoiceValue(String type, Map<String, Object> invoiceMap, String fieldId, List<String> ignoreSpecialChar) {
		if (fieldId.startsWith("items.") || fieldId.startsWith("items$") || fieldId.startsWith("items_")) {
			List<Map<String, Object>> items = (List<Map<String, Object>>) invoiceMap.get("items");
			if (!CollectionUtils.isEmpty(items)) {
				List<Object> list = new ArrayList<>(items.size());
				String key = fieldId.substring(6, fieldId.length());
				for (int i = 0; i < items.size(); i++) {
					Map<String, Object> map = items.get(i);
					list.add(map.get(key));
				}
				return list;
			} else {
				return null;
			}
		} else if ("buyer_name".equals(type) || "buyer_tax_no".equals(type) || "saler_name".equals(type) || "saler_tax_no".equals(type)) {
			return trimCompanyNameOfInvoice(invoiceMap.get(fieldId), ignoreSpecialChar);
		} else if ("buyer_account".equals(type) || "buyer_address_phone".equals(type)) {
			return replaceSpaceOfInvoice(invoiceMap.get(fieldId));
		} else if (StringUtils.equals("buyer_name_and_tax_no", type)) {
			return trimCompanyNameOrTaxNo(invoiceMap.get("buyer_name"), invoiceMap.get("buyer_tax_no"), ignoreSpecialChar);
		} else if (StringUtils.equals("saler_name_and_tax_no", type)) {
			return trimCompanyNameOrTaxNo(invoiceMap.get("saler_name"), invoiceMap.get("saler_tax_no"));
		} else if("original_state".equals(fieldId)) {
			try {
				Object extInfo = invoiceMap.get("ext_info");
				if(extInfo!= null) {
					JSONObject info = JSONObject.parseObject(extInfo+"");
					String prevOriginalState = info.getString("prevOriginalState");
					if(StringUtils.isNotEmpty(prevOriginalState)) {
						return prevOriginalState;
					}
				}
			} catch (Exception e) {
			}
		}
		return invoiceMap.get(fieldId);
	}

	/**
	 * Builds the repeat-expense message, grouping the bill numbers (or ids when a number is
	 * missing) by the masked creator name, sorted within each group. Returns FALSE when no bills
	 * are listed, which makes compare drop the result.
	 */
	private static Boolean queryExpenseNum(Map<String, Object> param, Map<String, Object> invoiceInfo,
			VerifyResultDto item) {
		Boolean flag = Boolean.FALSE;
		List<Map<String, Object>> billList = (List<Map<String, Object>>) invoiceInfo.get("expenseBillList");
		if (billList != null && !billList.isEmpty()) {
			Map<String, Set<String>> billUserMap = new HashMap<>(4);
			for (Map<String, Object> billInfo : billList) {
				String expense_num = (String) billInfo.get("expense_num");
				String expense_id = (String) billInfo.get("expense_id");
				String userName = (String) billInfo.get("showUserName");
				Set<String> noSet = billUserMap.get(userName);
				if(noSet == null) {
					noSet = new TreeSet<String>();
				}
				if (StringUtils.isNotEmpty(expense_num)) {
					noSet.add(expense_num);
				} else {
					noSet.add(expense_id);
				}
				billUserMap.put(userName, noSet);
			}
			StringBuilder htmlMsg = new StringBuilder();
			StringBuilder msg = new StringBuilder();
		
			htmlMsg.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
			int index = 0;
			for(Entry<String, Set<String>> userInfo : billUserMap.entrySet()) {
				htmlMsg.append("<p style=\"margin-left: 3px;\"><span>");
				String expenUserInfo = null;
				if(StringUtils.isNotEmpty(userInfo.getKey())) {
					expenUserInfo = String.format(ResManager.loadKDString("发票无剩余可报账额度，已被单据[%1$s]使用,提单人为%2$s,请先联系提单人删除上述单据，如仍提示被占用，请联系管理员进行解绑","VerifyService_75",
							"imc-rim-common",new Object[0]), String.join(",", userInfo.getValue()), userInfo.getKey());
				} else {
					expenUserInfo = String.format(ResManager.loadKDString("发票无剩余可报账额度，已被单据[%1$s]使用,请先联系提单人删除上述单据，如仍提示被占用，请联系管理员进行解绑","VerifyService_76",
							"imc-rim-common",new Object[0]), String.join(",", userInfo.getValue()));
				}
				htmlMsg.append(escapeHtml(expenUserInfo));
				// Both forms separate user entries with a full-width semicolon, placed after all
				// but the last in HTML and before all but the first in the plain text.
				if (index < billUserMap.size() - 1) {
					htmlMsg.append("；");
				}
				htmlMsg.append("</span></p>");

				if(index > 0) {
					msg.append("；");
				}
				msg.append(expenUserInfo);
				index++;

			}
			htmlMsg.append("</div>");

			item.setHtmlMsg(htmlMsg.toString());

			flag = Boolean.TRUE;
			item.setMsg(msg.toString());
		}

		return flag;
	}

	/**
	 * With show_all_name "1" the name is shown in full. Otherwise any suffix from a bracket or dot
	 * is dropped, the first character is kept, the middle is starred and the last character kept:
	 * "ABCD" gives "A**D", and names of one or two characters give the first character and one
	 * star.
	 */
	private static String getExpenseUser(String showAllName, String userName) {
		StringBuilder sb = new StringBuilder();

		if(StringUtils.isNotEmpty(userName)) {
			if(StringUtils.equals(showAllName, "1")) {
				sb.append(userName);
			} else {
				String name = replaceNameExt(userName);
				String start = name.substring(0, 1);
				sb.append(start);
				if(name.length() <= 2) {
					sb.append("*");
				} else {
					int index = name.length()-2;
					for(int i = 0; i < index; i++) {
						sb.append("*");
					}

					String end = name.substring(name.length()-1, name.length());
					sb.append(end);
				}
			}
		}

		return sb.toString();
	}

	private static String replaceNameExt(String name) {
		// Removes everything from the first full-width or ASCII opening bracket, or dot, to the
		// end.
		return name.replaceAll("(\uff08|\\(|\\.).*", "");
	}

	private static String join(Object data, String str) {
		return joinLimitSize(data, str, -1);
	}

	/**
	 * A null value is escaped as the text "null".
	 */
	private static String escapeHtml(Object value) {
		return HtmlEscapers.htmlEscaper().escape(String.valueOf(value));
	}

	/**
	 * Joins array or list entries with the separator, up to maxSize entries when maxSize is not
	 * -1, adding a suffix when more exist. Any other value, including a single string, produces an
	 * empty string; seven entries with a limit of five show five plus the suffix.
	 */
	private static String joinLimitSize(Object data, String str, int maxSize) {
		if (data == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder();

		List<Object> list = Lists.newArrayList();
		if (data.getClass().isArray()) {
			Collections.addAll(list, (Object[]) data);
		} else if (data instanceof List) {
			list.addAll((List<Object>) data);
		}

		for (int i = 0; i < list.size()&&(i<maxSize || maxSize ==-1); i++) {
			if (sb.length() > 0) {
				sb.append(str);
			}
			sb.append(list.get(i));
		}
		if(maxSize!=-1 && list.size()>maxSize) {
			sb.append(ResManager.loadKDString("等......","VerifyService_49",
					"imc-rim-common",new Object[0]));
		}

		return sb.toString();
	}

	/**
	 * True when some invoice with the same type, trimmed code and one of the numbers is in a used
	 * expense status.
	 */
	public static Boolean isSequenceNo(Long invoiceType, String invoiceCode, List<String> noList) {
		if (CollectionUtils.isEmpty(noList)) {
			return Boolean.FALSE;
		}
		QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);
		QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(invoiceCode));
		QFilter invoiceNoFilter = new QFilter("invoice_no", "in", noList);
		QFilter expenseStausFilter = new QFilter("expense_status", "in", ExpenseConstant.getUsedStatus());
		DynamicObject mainObject = QueryServiceHelper.queryOne("rim_invoice", "id",
				new QFilter[] { invoiceTypeFilter, invoiceCodeFilter, invoiceNoFilter, expenseStausFilter });
		return mainObject != null;
	}

	/**
	 * Returns the numbers within count of invoiceNo on either side, zero-padded to its length,
	 * skipping itself and negatives. "0001" with count 2 gives "0000", "0002" and "0003", because
	 * -1 is dropped.
	 */
	public static List<String> getSequenceNoList(String invoiceNo, int count) {
		BigDecimal intvalue = BigDecimalUtil.transDecimal(invoiceNo);
		int start = 0 - count, end = count;// 按照配置的组数来加减

		List<String> list = new ArrayList<>(count * 2);

		if (count <= 0 || StringUtils.isEmpty(invoiceNo)) {
			return list; // 空
		}
		String format = "00000000000000000000000000000000";
		DecimalFormat decimalFormat = new DecimalFormat(format.substring(0, invoiceNo.length()));

		for (int i = start; i <= end; i++) {
			if (i == 0) {
				continue;
			}
			BigDecimal intvalue2 = intvalue.add(new BigDecimal(i));

			if (BigDecimal.ZERO.compareTo(intvalue2) > 0) {
				continue;
			}
			list.add(decimalFormat.format(intvalue2));
		}
		return list;
	}

	/**
	 * Joins the name of each result with a full-width comma; a null list or a result of one
	 * character or less reports the pass message.
	 */
	public static String getResultMsg(Object list) {
		if (list == null) {
			return ResManager.loadKDString("合规性校验通过","VerifyService_50",
					"imc-rim-common",new Object[0]);
		}
		String jsonStr = SerializationUtils.toJsonString(list);
		JSONArray resultList = JSONArray.parseArray(jsonStr);
		StringBuilder sb = new StringBuilder();
		int size = resultList.size();
		for (int i = 0; i < size; i++) {
			JSONObject obj = resultList.getJSONObject(i);
			if (i == size - 1) {
				sb.append(obj.getString("name"));
			} else {
				sb.append(obj.getString("name")).append('\uff0c');
			}
		}

		if (sb.length() <= 1) {
			return ResManager.loadKDString("合规性校验通过","VerifyService_50",
					"imc-rim-common",new Object[0]);
		}

		return sb.toString();
	}

	/**
	 * Groups results by level into a HashMap, so the order of the level sections is not fixed, and
	 * renders each section with its heading.
	 */
	public static String getResultMsgHtml(Object listObject) {
		if (null == listObject) {
			return "";
		}
		String jsonStr = SerializationUtils.toJsonString(listObject);
		JSONArray resultList = JSONArray.parseArray(jsonStr);
		StringBuilder sb = new StringBuilder();
		sb.append("<div class=\"content\" id=\"tipTxt0\">");

		Map<String, List<JSONObject>> typeMap = new HashMap<>(4);
		int size = resultList.size();
		for (int i = 0; i < size; i++) {
			JSONObject dto = resultList.getJSONObject(i);
			List<JSONObject> list = typeMap.get(dto.getString("config"));
			if (list == null) {
				list = new ArrayList<>(8);
			}
			list.add(dto);
			typeMap.put(dto.getString("config"), list);
		}

		for (Entry<String, List<JSONObject>> entry : typeMap.entrySet()) {
			sb.append(getResultHtmlByJson(entry.getKey(), entry.getValue()));
		}

		sb.append("</div> ");

		return sb.toString();
	}

	/**
	 * Levels "0", "1" and "2" get a heading with an icon; any other level lists its items without
	 * one.
	 */
	private static String getResultHtmlByJson(String level, List<JSONObject> list) {
		StringBuilder sb = new StringBuilder();
		if ("0".equals(level)) {
			sb.append(
					"<div class=\"subTitle\"> <img src=\"./kingdee/imc/datagrid/icons/forbid_icon.png\" width=\"16px\" height=\"16px\" />  ");
			sb.append(ResManager.loadKDString("错误提示（禁止导入）：","VerifyService_51",
					"imc-rim-common",new Object[0])).append("</div>");
		} else if ("1".equals(level)) {
			sb.append(
					"<div class=\"subTitle\"> <img src=\"./kingdee/imc/datagrid/icons/err_icon.png\" width=\"16px\" height=\"16px\" />  ");
			sb.append(ResManager.loadKDString("中度警示：","VerifyService_52",
					"imc-rim-common",new Object[0]));
			sb.append("</div>");
		} else if ("2".equals(level)) {
			sb.append(
					"<div class=\"subTitle\"> <img src=\"./kingdee/imc/datagrid/icons/waring_icon.png\" width=\"16px\" height=\"16px\" />  ");
			sb.append(ResManager.loadKDString("轻度提醒：","VerifyService_53",
					"imc-rim-common",new Object[0]));
			sb.append("</div>");
		}

		sb.append(getResultHtmlByJsonItem(list));

		return sb.toString();
	}

	/**
	 * Prebuilt HTML is used as is; otherwise the plain message is escaped and wrapped.
	 */
	private static String getResultHtmlByJsonItem(List<JSONObject> list) {

		StringBuilder sb = new StringBuilder();
		for (JSONObject dto : list) {
			if (StringUtils.isEmpty(dto.getString("htmlMsg"))) {
				sb.append("<div style=\"margin-left: 20px; margin-bottom: 6px;\">");
				sb.append("<p style=\"margin-left: 3px;\"><span>").append(escapeHtml(dto.getString("msg"))).append("</span></p>");
				sb.append("</div>");
			} else {
				sb.append(dto.getString("htmlMsg"));
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the element at the index for arrays and lists, or null when out of range; a
	 * non-collection value is returned whatever the index.
	 */
	private static Object getCollectionValue(Object compareValue, int index) {
		if (null == compareValue) {
			return null;
		}
		if (compareValue.getClass().isArray()) {
			Object[] array = (Object[]) compareValue;
			if (array.length > index) {
				return array[index];
			}
		} else if (compareValue instanceof List) {
			List<Object> list = (List) compareValue;
			if (list.size() > index) {
				return list.get(index);
			}
		} else {
			return compareValue;
		}

		return null;
	}

	/**
	 * Invoice-side normaliser: empty values become "" and strings are cleaned. Array and list
	 * elements are replaced in place, so the invoice map's own collection is changed; other types
	 * give null.
	 */
	private static Object trimCompanyNameOfInvoice(Object companyName) {
		if (ObjectUtils.isEmpty(companyName)) {
			return "";
		}

		if (companyName instanceof String) {
			// String类型 则直接返回字符串
			return trimSpecialSymbols(companyName.toString());
		}

		if (companyName.getClass().isArray()) {
			Object[] array = (Object[]) companyName;
			for (int i = 0; i < array.length; i++) {
				array[i] = trimSpecialSymbols(array[i].toString());
			}
			return array;
		}

		if (companyName instanceof List) {
			List list = (List) companyName;
			for (int i = 0; i < list.size(); i++) {
				list.set(i, trimSpecialSymbols(list.get(i)));
			}
			return list;
		}

		return null;
	}

	/**
	 * Same as trimCompanyNameOfInvoice but with the blacklist normaliser, keeping saler names
	 * comparable to stored blacklist names.
	 */
	private static Object trimCompanyNameInvoice(Object companyName) {
		if (ObjectUtils.isEmpty(companyName)) {
			return "";
		}

		if (companyName instanceof String) {
			// String类型 则直接返回字符串
			return trimBlackListSpecialSymbol(companyName.toString());
		}

		if (companyName.getClass().isArray()) {
			Object[] array = (Object[]) companyName;
			for (int i = 0; i < array.length; i++) {
				array[i] = trimBlackListSpecialSymbol(array[i].toString());
			}
			return array;
		}

		if (companyName instanceof List) {
			List list = (List) companyName;
			for (int i = 0; i < list.size(); i++) {
				list.set(i, trimBlackListSpecialSymbol(list.get(i)));
			}
			return list;
		}

		return null;
	}

	/**
	 * Invoice-side normaliser driven by the ignore options; collections are again changed in
	 * place.
	 */
	private static Object trimCompanyNameOfInvoice(Object companyName, List<String> options) {
		if (ObjectUtils.isEmpty(companyName)) {
			return "";
		}

		if (companyName instanceof String) {
			// String类型 则直接返回字符串
			return trimSpecialSymbols(options,companyName.toString());
		}

		if (companyName.getClass().isArray()) {
			Object[] array = (Object[]) companyName;
			for (int i = 0; i < array.length; i++) {
				array[i] = trimSpecialSymbols(options, array[i].toString());
			}
			return array;
		}

		if (companyName instanceof List) {
			List list = (List) companyName;
			for (int i = 0; i < list.size(); i++) {
				list.set(i, trimSpecialSymbols(options,list.get(i)));
			}
			return list;
		}

		return null;
	}

	/**
	 * Expected-value normaliser: empty input gives null rather than "", and compare treats a null
	 * compare value as no hit, so a missing company name never fires.
	 */
	private static Object trimCompanyName(Object companyName) {
		if (ObjectUtils.isEmpty(companyName)) {
			return null;
		}

		if (companyName instanceof String) {
			// String类型 则直接返回字符串
			return trimSpecialSymbols(companyName.toString());
		}

		if (companyName.getClass().isArray()) {
			Object[] array = (Object[]) companyName;
			for (int i = 0; i < array.length; i++) {
				array[i] = trimSpecialSymbols(array[i].toString());
			}
			return array;
		}

		if (companyName instanceof List) {
			List list = (List) companyName;
			for (int i = 0; i < list.size(); i++) {
				list.set(i, trimSpecialSymbols(list.get(i)));
			}
			return list;
		}

		return null;
	}

	/**
	 * Option-driven form of the expected-value normaliser.
	 */
	private static Object trimCompanyName(Object companyName, List<String> options) {
		if (ObjectUtils.isEmpty(companyName)) {
			return null;
		}

		if (companyName instanceof String) {
			// String类型 则直接返回字符串
			return trimSpecialSymbols(options, companyName.toString());
		}

		if (companyName.getClass().isArray()) {
			Object[] array = (Object[]) companyName;
			for (int i = 0; i < array.length; i++) {
				array[i] = trimSpecialSymbols(options, array[i].toString());
			}
			return array;
		}

		if (companyName instanceof List) {
			List list = (List) companyName;
			for (int i = 0; i < list.size(); i++) {
				list.set(i, trimSpecialSymbols(options, list.get(i)));
			}
			return list;
		}

		return null;
	}

	/**
	 * Takes the code between the first '[' and the first ']' and, when a description is known,
	 * returns "[code]description"; otherwise the text is returned unchanged.
	 */
	private static String getCheckResult(String checkResult) {
		if (checkResult != null) {
			int rightIndex = checkResult.indexOf(']');
			int leftIndex = checkResult.indexOf('[');
			if (leftIndex >= 0 && rightIndex > leftIndex) {
				String errorCode = checkResult.substring(leftIndex + 1, rightIndex);
				String checkDescription = CheckContant.getCheckResultDesc(errorCode);
				if (!StringUtils.isEmpty(checkDescription)) {
					return "[" + errorCode + "]" + checkDescription;
				}
			}
		}

		return checkResult;

	}

	/**
	 * Trims, maps full-width and small-form brackets to ASCII, removes zero-width and no-break
	 * spaces, strips leading and trailing runs of ideographic spaces, spaces, asterisks, pipes and
	 * slashes, then removes every remaining space; " A（B） " becomes "A(B)".
	 */
	public static String trimSpecialSymbols(Object companyName) {
		if(companyName == null) {
			return null;
		}
		String str = companyName.toString().trim();
		if (str.indexOf('\uff08') >= 0)
			str = str.replace('\uff08', '(');
		if (str.indexOf('\uff09') >= 0)
			str = str.replace('\uff09', ')');
		if (str.indexOf('\ufe59') >= 0)
			str = str.replace('\ufe59', '(');
		if (str.indexOf('\ufe5a') >= 0)
			str = str.replace('\ufe5a', ')');

		str = trimStringToEmpty(str).replace("\u00a0", "");
		return str.replaceAll("^[\u3000*| *| *|//*]*", "").replaceAll("[\u3000*| *| *|//*]*$", "")
				.replace(" ", "");
	}

	private static String trimStringToEmpty(String str) {
		if (str == null) {
			return "";
		} else {
			return str.trim().replace("\u200b", "").replace("\u00a0", ""); // 处理特殊字符
		}
	}

	/**
	 * Only trims, maps brackets to ASCII and replaces em dashes; inner spaces are kept.
	 */
	public static String trimBlackListSpecialSymbol(Object companyName) {
		if(companyName == null) {
			return null;
		}
		String input = companyName.toString();
		input = input.trim();

		// 处理可能的括号字符
		input = replaceBrackets(input);
		// 处理短横线字符
		input = replaceDashes(input);

		return input;
	}

	/**
	 * With no options this behaves like trimBlackListSpecialSymbol. Otherwise option "1" trims odd
	 * spaces, "2" maps brackets, "3" replaces dashes and "5" removes spaces; they always run in
	 * that order, whatever order they are listed in.
	 */
	public static String trimSpecialSymbols(List<String> options, Object companyName) {
		if(companyName == null) {
			return null;
		}
		String input = companyName.toString();
		if (options.isEmpty()) {
			input = input.trim();
			// 处理可能的括号字符
			input = replaceBrackets(input);
			// 处理短横线字符
			input = replaceDashes(input);
			return input;
		}

		if (options.contains("1")) {
			input = trimStringToEmpty(input);
		}

		if (options.contains("2")) {
			// 处理可能的括号字符
			input = replaceBrackets(input);
		}

		if (options.contains("3")) {
			// 处理短横线字符
			input = replaceDashes(input);
		}

		if (options.contains("5")) {
			// 处理空格
			input = input.trim();
			input = input.replace("\u200b", "").replace("\u00a0", "");
			input = input.replaceAll("^[\u3000*| *| *|//*]*", "").replaceAll("[\u3000*| *| *|//*]*$", "")
					.replace(" ", "");
		}


		return input;
	}

	private static String replaceBrackets(String str) {
		if (str.indexOf('\uff08') >= 0) str = str.replace('\uff08', '(');
		if (str.indexOf('\uff09') >= 0) str = str.replace('\uff09', ')');
		if (str.indexOf('\ufe59') >= 0) str = str.replace('\ufe59', '(');
		if (str.indexOf('\ufe5a') >= 0) str = str.replace('\ufe5a', ')');

		return str;
	}

	private static String replaceDashes(String input) {
		// A pair of em dashes becomes one hyphen and any single em dash becomes a hyphen, so
		// "A——B" becomes "A-B".
		return input.replaceAll("\u2014{2}", "-").replace("\u2014", "-");
	}

	/**
	 * Normalises the value and flattens a string, array or list into a new list; empty input gives
	 * an empty list.
	 */
	private static List<Object> changeToList(Object object) {
		Object trimObject = trimCompanyName(object);
		if (trimObject == null) {
			return new ArrayList<Object>();
		}

		List<Object> companyNameList = Lists.newArrayList();
		if (trimObject.getClass().isArray()) {
			Collections.addAll(companyNameList, (Object[]) trimObject);
		} else if (trimObject instanceof List) {
			companyNameList.addAll((List<Object>) trimObject);
		} else if (trimObject instanceof String) {
			companyNameList.add(trimObject);
		}
		return companyNameList;
	}

	private static List<Object> changeToList(Object object, List<String> options) {
		Object trimObject = trimCompanyName(object, options);
		if (trimObject == null) {
			return new ArrayList<Object>();
		}

		List<Object> companyNameList = Lists.newArrayList();
		if (trimObject.getClass().isArray()) {
			Collections.addAll(companyNameList, (Object[]) trimObject);
		} else if (trimObject instanceof List) {
			companyNameList.addAll((List<Object>) trimObject);
		} else if (trimObject instanceof String) {
			companyNameList.add(trimObject);
		}
		return companyNameList;
	}

	/**
	 * Builds "name-taxno" keys from the invoice; one key comes back as a string and several as a
	 * list, matching the shape of the expected list.
	 */
	private static Object trimCompanyNameOrTaxNo(Object companyName, Object taxNo) {
		if (ObjectUtils.isEmpty(companyName) && ObjectUtils.isEmpty(taxNo)) {
			return "";
		}

		List<String> nameAndTaxNoList = concatNameAndTaxNo(trimCompanyNameOfInvoice(companyName) , trimCompanyNameOfInvoice(taxNo));
		if (nameAndTaxNoList.isEmpty()) {
			return "";
		}
		if (nameAndTaxNoList.size() == 1) {
			return nameAndTaxNoList.get(0);
		} else {
			return nameAndTaxNoList;
		}
	}

	private static Object trimCompanyNameOrTaxNo(Object companyName, Object taxNo, List<String> ignoreSpecialChar) {
		if (ObjectUtils.isEmpty(companyName) && ObjectUtils.isEmpty(taxNo)) {
			return "";
		}

		List<String> nameAndTaxNoList = concatNameAndTaxNo(trimCompanyNameOfInvoice(companyName, ignoreSpecialChar), trimCompanyNameOfInvoice(taxNo));
		if (nameAndTaxNoList.isEmpty()) {
			return "";
		}
		if (nameAndTaxNoList.size() == 1) {
			return nameAndTaxNoList.get(0);
		} else {
			return nameAndTaxNoList;
		}
	}

	/**
	 * Pairs names and tax numbers by position with "-", padding the shorter side with nothing:
	 * names [A, B] with tax numbers [T1] give "A-T1" and "B-". Values that are not a string, array
	 * or list count as empty.
	 */
	private static List<String> concatNameAndTaxNo(Object companyName, Object taxNo) {
		List<Object> companyNameList = Lists.newArrayList();
		if (companyName != null && companyName.getClass().isArray()) {
			Collections.addAll(companyNameList, (Object[]) companyName);
		} else if (companyName instanceof List) {
			companyNameList.addAll((List<Object>) companyName);
		} else if (companyName instanceof String) {
			companyNameList.add(companyName);
		}

		List<Object> taxNoList = Lists.newArrayList();
		if (taxNo != null && taxNo.getClass().isArray()) {
			Collections.addAll(taxNoList, (Object[]) taxNo);
		} else if (taxNo instanceof List) {
			taxNoList.addAll((List<Object>) taxNo);
		} else if (taxNo instanceof String) {
			taxNoList.add(taxNo);
		}

		int size = companyNameList.size() > taxNoList.size() ? companyNameList.size() : taxNoList.size();
		List<String> nameAndTaxNoList = Lists.newArrayListWithExpectedSize(size);

		for (int i = 0; i < size; i++) {
			String nameAndTaxNo = "";
			if (i < companyNameList.size()) {
				nameAndTaxNo += companyNameList.get(i);
			}
			nameAndTaxNo += "-";
			if (i < taxNoList.size()) {
				nameAndTaxNo += taxNoList.get(i);
			}

			nameAndTaxNoList.add(nameAndTaxNo);
		}
		return nameAndTaxNoList;
	}

	/**
	 * Blank input gives null; otherwise the text is normalised and characters matched by the
	 * pattern, including ideographic and ASCII spaces, are removed.
	 */
	private static String replaceSpace(String key) {
		if (StringUtils.isBlank(key)) {
			return null;
		}
		String result = trimSpecialSymbols(key);
		if (result != null) {
			return result.replaceAll("[\u3000*| *| *|//s*]*", "");
		}
		return null;
	}

	/**
	 * Invoice-side form: blank input gives "" instead of null.
	 */
	private static String replaceSpaceOfInvoice(Object key) {
		if (StringUtils.isBlank(key)) {
			return "";
		}
		String result = trimSpecialSymbols(key);
		if (result != null) {
			return result.replaceAll("[\u3000*| *| *|//s*]*", "");
		}
		return "";

	}

	/**
	 * Finds former names of the enterprises with the given tax numbers, keyed "name-taxno" with
	 * their stored date, skipping pairs that equal a current name and tax number. Lookup failures
	 * are logged and return what was gathered so far.
	 */
	private static Map<String, Date> queryUsedName(List<Object> taxNoList, List<Object> buyerNameList) {
		Map<String, Date> namemap = new HashMap<>(8);

		if (taxNoList == null || taxNoList.isEmpty()) {
			return namemap;
		}
		try {
			QFilter filter = new QFilter("number", "in", taxNoList);
			DynamicObjectCollection collect = QueryServiceHelper.query("bdm_enterprise_baseinfo",
					"number,usednameentry.used_name as used_name,usednameentry.used_name_date as used_name_date", filter.toArray());
			List<String> buyerNameAndTaxNoList = concatNameAndTaxNo(trimCompanyName(buyerNameList) , trimCompanyName(taxNoList)
					);
			for (DynamicObject obj : collect) {
				String used_name = obj.getString("used_name");
				if (!StringUtils.isEmpty(used_name)) {
					String number = obj.getString("number");
					String taxNo = (String)trimCompanyName(number);
					String name = (String)trimCompanyName(used_name);
					String nameAndTaxNo = name + '-' + taxNo;
					if(!buyerNameAndTaxNoList.contains(nameAndTaxNo)) {
						namemap.put(nameAndTaxNo, obj.getDate("used_name_date"));
					}
				}
			}
		} catch (Exception e) {
			LOGGER.info("获取曾用名失败" + e.getMessage());
		}

		return namemap;
	}

	/**
	 * Same lookup, with names normalised using the ignore options so the keys match the
	 * option-normalised invoice values.
	 */
	private static Map<String, Date> queryUsedName(List<Object> taxNoList, List<Object> buyerNameList,
		List<String> options) {
		Map<String, Date> namemap = new HashMap<>(8);

		if (taxNoList == null || taxNoList.isEmpty()) {
			return namemap;
		}
		try {
			QFilter filter = new QFilter("number", "in", taxNoList);
			DynamicObjectCollection collect = QueryServiceHelper.query("bdm_enterprise_baseinfo",
				"number,usednameentry.used_name as used_name,usednameentry.used_name_date as used_name_date", filter.toArray());
			List<String> buyerNameAndTaxNoList = concatNameAndTaxNo(trimCompanyName(buyerNameList, options) , trimCompanyName(taxNoList));
			for (DynamicObject obj : collect) {
				String used_name = obj.getString("used_name");
				if (!StringUtils.isEmpty(used_name)) {
					String number = obj.getString("number");
					String taxNo = (String)trimCompanyName(number);
					String name = (String)trimCompanyName(used_name, options);
					String nameAndTaxNo = name + '-' + taxNo;
					if(!buyerNameAndTaxNoList.contains(nameAndTaxNo)) {
						namemap.put(nameAndTaxNo, obj.getDate("used_name_date"));
					}
				}
			}
		} catch (Exception e) {
			LOGGER.info("获取曾用名失败" + e.getMessage());
		}

		return namemap;
	}

	/**
	 * Copies companyInfo and flattens it into parallel buyer tax number and name lists. Entries
	 * whose tax number joins several values with "=" are split, with names paired by position:
	 * "T1=T2" with name "A" gives tax numbers [T1, T2] and names [A, ""].
	 */
	public static void convertBuyerInfo(JSONObject sourceJson, JSONObject tagJson) {
		if (sourceJson == null || tagJson == null) {
			return;
		}
		JSONArray companyInfo = sourceJson.getJSONArray("companyInfo");
		tagJson.put("companyInfo", companyInfo);
		if (companyInfo != null) {

			List<String> taxList = new ArrayList<>(companyInfo.size());
			List<String> nameList = new ArrayList<>(companyInfo.size());
			for (int i = 0; i < companyInfo.size(); i++) {
				JSONObject info = companyInfo.getJSONObject(i);

				String taxNo = info.getString("taxNo");

				if (taxNo != null && taxNo.indexOf('=') > 0) {
					String[] nos = taxNo.split("=");
					String[] names = null;
					String name = info.getString("name");
					if (name != null) {
						names = name.split("=");
					}

					for (int j = 0; j < nos.length; j++) {
						taxList.add(nos[j]);
						if (names != null && names.length > j) {
							nameList.add(names[j]);
						} else {
							nameList.add("");
						}
					}

				} else {
					taxList.add(info.getString("taxNo"));
					nameList.add(info.getString("name"));
				}

			}
			tagJson.put("buyer_tax_no", taxList);
			tagJson.put("buyer_name", nameList);
		}

	}

	/**
	 * Copies salerInfo and flattens it into parallel saler tax number and name lists, one entry
	 * per element with no splitting.
	 */
	public static void convertSalerInfo(JSONObject sourceJson, JSONObject tagJson) {
		if (sourceJson == null || tagJson == null) {
			return;
		}
		JSONArray salerInfo = sourceJson.getJSONArray("salerInfo");
		tagJson.put("salerInfo", salerInfo);
		if (salerInfo != null) {
			List<String> taxList = new ArrayList<>(salerInfo.size());
			List<String> nameList = new ArrayList<>(salerInfo.size());
			for (int i = 0; i < salerInfo.size(); i++) {
				JSONObject info = salerInfo.getJSONObject(i);
				taxList.add(info.getString("taxNo"));
				nameList.add(info.getString("name"));
			}
			tagJson.put("saler_tax_no", taxList);
			tagJson.put("saler_name", nameList);
		}

	}



}
