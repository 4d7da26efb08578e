/*
 * Checks an invoice through the Aisino "jx.invoiceCheck" call, or reuses a result stored earlier
 * by getReultFormDb unless the force_check setting is "1". checkInvoice builds the request map
 * from CheckParam and sends it. The error code goes through getFinalErrcode. A stored result must
 * pass checkCache before it is used, while a fresh result is saved with saveReultToDb. The first
 * invoiceInfo in the response then has its tax rate, status, date and type normalised and is
 * converted into the entity set as CheckResult data.
 */
package kd.imc.rim.common.invoice.checknew.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.CheckService;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.utils.AisinoService;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.UUID;

/**
 * @Description 航信
 *
 */
public class HangxinCheckService implements CheckService {
	private static Log logger = LogFactory.getLog(HangxinCheckService.class);
	
	@Override
	public CheckResult checkInvoice(CheckParam checkParam) {
		CheckResult checkResult = new CheckResult();
		Map<String, Object> extMap = checkParam.getExtMap();
		Long orgId = (Long) extMap.get("orgId");
		String taxNo = (String) extMap.get("taxNo");
		// The configured check tax number takes precedence; the organisation's taxNo from extMap
		// is used only when that setting is empty.
		String check_tax_no = ImcConfigUtil.getValue("rim_deduction", "aisino_tax_no");
		if (StringUtils.isEmpty(check_tax_no)) {
			check_tax_no = taxNo;
		}
		if (StringUtils.isEmpty(check_tax_no)) {
			checkResult.setErrcode("3301");
			checkResult.setDescription(ResManager.loadKDString("当前用户所在的组织未配置税号,请在发票云-基础资料-企业管理中配置", "HangxinCheckService_0", "imc-rim-common", new Object[0]));
			return checkResult;
		}

		// A missing invoice code is stored back into checkParam as "", so fpdm is sent as an empty
		// string and the blank test below sees it.
		if (StringUtils.isEmpty(checkParam.getInvoiceCode())) {
			checkParam.setInvoiceCode("");
		}
		Long invoiceType = checkParam.getInvoiceType();
		String invoiceNo = checkParam.getInvoiceNo();
		String invoiceCode = checkParam.getInvoiceCode();
		// No invoice code plus a 20-character number sets allElectricFlag, which changes the
		// request type, the amount fallback and the mapped type later on.
		boolean allElectricFlag = StringUtils.isBlank(invoiceCode) && !StringUtils.isEmpty(invoiceNo) && invoiceNo.length() == 20;
		AisinoService aisinoService = AisinoService.newInstance();
		// 查验请求参数
		Map<String, Object> postMap = Maps.newLinkedHashMap();
		postMap.put("fpdm", invoiceCode);
		postMap.put("fphm", invoiceNo);
		String holytaxType = HolytaxInvoiceTypeEnum.getHolytaxType(invoiceType);
		// For flagged invoices the request type becomes the SPECIAL_ELECTRON code, unless the
		// mapped type is the train or air electronic type.
		if (allElectricFlag && !HolytaxInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(holytaxType)
				&& !HolytaxInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(holytaxType)) {
			holytaxType = HolytaxInvoiceTypeEnum.SPECIAL_ELECTRON.getCode();
		}
		postMap.put("fplx", holytaxType);
		postMap.put("kprq", checkParam.getInvoiceDate());

		BigDecimal invoiceMoney = checkParam.getInvoiceMoney();
		if (invoiceMoney != null) {
			// setScale(2) without a rounding mode only pads: 10.5 becomes 10.50, but an amount
			// with three non-zero decimals throws ArithmeticException.
			postMap.put("je", invoiceMoney.setScale(2));
		} else if (allElectricFlag && checkParam.getTotalAmount() != null) {
			postMap.put("je", checkParam.getTotalAmount().setScale(2));
		}
		String checkCode = checkParam.getCheckCode();
		// Only the last six characters are sent. For example, a 20-character check code ending in
		// "123456" is sent as "123456".
		if (StringUtils.isNotEmpty(checkCode) && checkCode.length() > 6) {
			checkCode = checkCode.substring(checkCode.length() - 6);
		}
		postMap.put("jym", checkCode);
		logger.info("调用航信查验接口参数：" + postMap);
		long startTime = System.currentTimeMillis();

		boolean cache = true;
		String forceCheck = ImcConfigUtil.getValue("rim_recog_check", "force_check", "0");
		logger.info("强制查验配置项是否打开：{}", forceCheck);
		// With force_check set to "1" the stored result is never read, so the service is always
		// called.
		JSONObject result = "1".equals(forceCheck) ? null : getReultFormDb(checkParam, "HangxinCheckService");
		if (result == null) {
			cache = false;
			result = aisinoService.postAppJson("jx.invoiceCheck", orgId, check_tax_no, postMap);
		}
		logger.info("苍穹航信查验耗时：{}，缓存:{},返回结果：{}", System.currentTimeMillis() - startTime, cache, result);
		// When the service returns null, the caller gets an empty CheckResult with no error code
		// or description.
		if (result == null) {
			return checkResult;
		}

		// The raw errcode is kept except in the same-day "0009" case handled by getFinalErrcode.
		String errCode = getFinalErrcode(checkParam.getInvoiceDate(), result.getString("errcode"));
		checkResult.setErrcode(errCode);
		checkResult.setDescription(result.getString("description"));
		JSONObject checkInvoiceInfo = result.getJSONObject("data");
		if (checkInvoiceInfo == null) {
			return checkResult;
		}
		JSONArray invoiceList = checkInvoiceInfo.getJSONArray("invoiceList");

		// Only the first invoiceList entry is read.
		JSONObject invoiceInfo = invoiceList.getJSONObject(0).getJSONObject("invoiceInfo");
		// A stored result is trusted only if its date, amount and check code, compared through
		// compareParam, match the request. Otherwise error 1005 is returned.
		if (cache) {
			boolean flag = checkCache(checkParam, invoiceInfo);
			if (!flag) {
				checkResult.setErrcode("1005");
				checkResult.setDescription(ResManager.loadKDString("发票不规范，请检查必填字段是否正确", "HangxinCheckService_1", "imc-rim-common", new Object[0]));
				return checkResult;
			}
		}
		// Only results fetched from the service are saved, so a result taken from the store is not
		// written back.
		if (!cache) {
			saveReultToDb(checkParam, result, "HangxinCheckService");
		}

		// 税率%转为小数
		String taxRate = invoiceInfo.getString("taxRate");
		// "13%" becomes the decimal 0.13. A rate without "%" is left as the returned string.
		if (StringUtils.isNotEmpty(taxRate) && taxRate.contains("%")) {
			taxRate = taxRate.replace("%", "");
			invoiceInfo.put("taxRate", new BigDecimal(taxRate).divide(new BigDecimal("100")));
		}

		// "Y" maps to status "2", and "N" or an empty mark maps to "0". Any other mark is copied
		// into invoiceStatus unchanged.
		String cancellationMark = invoiceInfo.getString("cancellationMark");
		invoiceInfo.put("invoiceStatus", "0");
		if ("Y".equals(cancellationMark)) {
			invoiceInfo.put("invoiceStatus", "2");
		} else if (StringUtils.isNotEmpty(cancellationMark) && !"N".equals(cancellationMark)) {
			invoiceInfo.put("invoiceStatus", cancellationMark);
		}

		invoiceInfo.put("serialNo", UUID.randomUUID());
		String invoiceDate = invoiceInfo.getString("invoiceDate");
		try {
			// Removing hyphens lets both yyyy-MM-dd and yyyyMMdd parse. The result is stored as
			// java.sql.Date. On a parse error the original string stays in place.
			Date date = new SimpleDateFormat("yyyyMMdd").parse(invoiceDate.replaceAll("-", ""));
			String invoiceDateStr = new SimpleDateFormat("yyyy-MM-dd").format(date);
			invoiceInfo.put("invoiceDate", java.sql.Date.valueOf(invoiceDateStr));
		} catch (ParseException e) {
			logger.info("航信查验中日期转换错误：{}", e.getMessage());
		}

		String holytaxInvoiceType = invoiceInfo.getString("invoiceType");
		Long mappedInvoiceType = HolytaxInvoiceTypeEnum.getInvoiceTypeByHolytaxType(holytaxInvoiceType);
		// For flagged invoices, the ordinary and special electron types are replaced by
		// ELECTRIC_ORDINARY and ELECTRIC_SPECIAL.
		if (allElectricFlag) {
			if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(mappedInvoiceType)) {
				mappedInvoiceType = InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode();
			}
			if (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(mappedInvoiceType)) {
				mappedInvoiceType = InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode();
			}
		}
		invoiceInfo.put("invoiceType", mappedInvoiceType);

		String itemsKey = "detailList";
		Object entity = ConvertFieldUtil.convertCheckEntityByInvoiceType(mappedInvoiceType, invoiceInfo, itemsKey);

		checkResult.setData(entity);

		return checkResult;
	}

	/**
	 * Returns "1014" only when errcode is "0009" and the invoice date equals today's date, with
	 * both truncated to yyyy-MM-dd. Any other code, any other date, or an unparseable invoiceDate
	 * returns errcode unchanged.
	 */
	private String getFinalErrcode(String invoiceDate, String errcode) {
		SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date parseDay = simpleDateFormat.parse(invoiceDate);
			Date today = new Date();
			String todayStr = simpleDateFormat.format(today);
			Date nowDay = simpleDateFormat.parse(todayStr);
			if (!"0009".equals(errcode) || parseDay.compareTo(nowDay) != 0) {
				return errcode;
			}
		} catch (ParseException e) {
			return errcode;
		}
		return "1014";
	}

	/**
	 * Rebuilds a CheckParam from the stored invoiceInfo and compares it with the request. The
	 * amount field depends on the type: train electronic uses fare, used car and electric or air
	 * types use totalAmount (falling back to carPrice), and all others use invoiceAmount.
	 */
	private boolean checkCache(CheckParam checkParam, JSONObject invoiceInfo) {
		String checkCode = invoiceInfo.getString("checkCode");
		Date invoiceDate = invoiceInfo.getDate("invoiceDate");
		BigDecimal amount = BigDecimal.ZERO;
		boolean isUsedCar = InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(checkParam.getInvoiceType());
		boolean isElectric = InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(checkParam.getInvoiceType())
				|| InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(checkParam.getInvoiceType())
				|| InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(checkParam.getInvoiceType());
		if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(checkParam.getInvoiceType())) {
			amount = invoiceInfo.getBigDecimal("fare");
		} else if (isUsedCar || isElectric) {
			amount = invoiceInfo.getBigDecimal("totalAmount");
			if (amount == null) {
				amount = invoiceInfo.getBigDecimal("carPrice");
			}
		} else {
			amount = invoiceInfo.getBigDecimal("invoiceAmount");
		}
		CheckParam cacheParam = new CheckParam(checkParam.getInvoiceCode(), checkParam.getInvoiceNo(),
				checkParam.getInvoiceType(), invoiceDate, amount, checkCode, null);
		return compareParam(checkParam, cacheParam);
	}
}
