/*
 * Checks an invoice through the imc/bdm "CheckApiService.send" business service, or reuses a
 * stored result unless force_check is "1". convertParam builds the request JSON. A successful
 * response carries cyjgxx, a Base64-encoded gzip JSON payload. Once decoded, getLqFpzt sets its
 * status through a second call, ConvertFieldUtil.mixLqPartField aligns its fields, and checkCache
 * verifies it when it came from the store. Fresh responses are saved, and the payload is converted
 * with "hwxx" as the items key. Any exception after the null check is logged, and the partly
 * filled result is returned.
 */
package kd.imc.rim.common.invoice.checknew.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.checknew.CheckService;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.LqConvertUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.file.utils.CompressHelper;

/**
 * @Description 乐企
 *
 */
public class LqCheckService implements CheckService {
	
	private static Log logger = LogFactory.getLog(LqCheckService.class);
	
	@Override
	public CheckResult checkInvoice(CheckParam checkParam) {
		CheckResult finalResult = new CheckResult();
		// Marks the result as coming from this channel, whatever the outcome.
		finalResult.setLeqi(true);
		Map<String, Object> extMap = checkParam.getExtMap();

		// When extMap carries no tax number, the tax number of the current request organisation
		// from RequestContext is used.
		String taxNo = (String) extMap.get("taxNo");
		if (StringUtils.isEmpty(taxNo)) {
			long orgId = RequestContext.get().getOrgId();
			taxNo = TenantUtils.getTaxNoByOrgId(orgId);
		}
		if (StringUtils.isEmpty(taxNo)) {
			finalResult.setErrcode("3301");
			finalResult.setDescription(ResManager.loadKDString("当前用户所在的组织未配置税号,请在发票云-基础资料-企业管理中配置", "LqCheckService_0", "imc-rim-common", new Object[0]));
			return finalResult;
		}
		// The request JSON is built before the check code is trimmed, so jym carries the full
		// code. The trimming below changes checkParam itself, which the caller then sees and which
		// the cache lookup and compare use.
		JSONObject lqCheckParam = convertParam(taxNo, checkParam);
		String checkCode = checkParam.getCheckCode();
		if (StringUtils.isNotEmpty(checkCode) && checkCode.length() > 6) {
			checkParam.setCheckCode(checkCode.substring(checkCode.length() - 6));
		}
		JSONObject result;
		boolean cache = true;
		String forceCheck = ImcConfigUtil.getValue("rim_recog_check","force_check","0");
		logger.info("强制查验配置项是否打开：{}",forceCheck);
		result = "1".equals(forceCheck) ? null : getReultFormDb(checkParam, "LqCheckService");
		if (result == null) {
			cache = false;
			result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "bdm", "CheckApiService", "send",
					new Object[]{
							lqCheckParam});
		}
		
		logger.info("乐企查验接口返回结果：" + result);
		// A null response is reported as "9999", with "null" put into the failure message.
		if (result == null) {
			finalResult.setErrcode("9999");
			finalResult.setDescription(String.format(ResManager.loadKDString("查验失败%1$s", "AwsCheckService_0", "imc-rim-common", new Object[0]), "null"));
			return finalResult;
		}
		
		try {
			// errcode is copied first, so it survives every early return below unless a later
			// branch overwrites it.
			finalResult.setErrcode(result.getString("errcode"));
			
			JSONObject data  = result.getJSONObject("data");
			if (data == null) {
				finalResult.setDescription(String.format(ResManager.loadKDString("[乐企通道] 查验失败%1$s", "AwsCheckService_2", "imc-rim-common", new Object[0]), result.getString(
						"description")));
				return finalResult;
			}
			
			String code = data.getString("returncode");
			// Returncodes "01", "02" and "03" keep the outer errcode and give the
			// irregular-invoice message. Any other code other than "00" replaces errcode with the
			// returncode itself.
			if (!"00".equals(code)) {
				if ("01".equals(code) || "02".equals(code) || "03".equals(code)) {
					finalResult.setDescription(ResManager.loadKDString("发票不规范，请检查必填字段是否正确", "AwsCheckService_1", "imc-rim-common", new Object[0]));
					return finalResult;
				}
				finalResult.setErrcode(code);
				finalResult.setDescription(String.format(ResManager.loadKDString("[乐企通道] 查验失败%1$s", "AwsCheckService_2", "imc-rim-common", new Object[0]), result.getString("description")));
				return finalResult;
			}
			String cyjg = data.getString("cyjgxx");
			// With no cyjgxx, only the errcode is set; description and data stay empty.
			if (!StringUtils.isNotEmpty(cyjg)) {
				return finalResult;
			}
			JSONObject cyjgObj = JSONObject.parseObject(CompressHelper.decodeBase64AndGZip(cyjg));
			logger.info("乐企查验解密结果：{}", cyjgObj);
			// 获取发票状态
			getLqFpzt(lqCheckParam, cyjgObj);

			// 处理乐企报文不一致字段
			ConvertFieldUtil.mixLqPartField(cyjgObj, checkParam.getInvoiceType());
			// The comparison runs after mixLqPartField, so checkCache reads the aligned field
			// names.
			if (cache) {
				boolean isEqueal = checkCache(checkParam, cyjgObj);
				if (!isEqueal) {
					finalResult.setErrcode("1005");
					finalResult.setDescription(ResManager.loadKDString("发票不规范，请检查必填字段是否正确", "AwsCheckService_1", "imc-rim-common", new Object[0]));
					return finalResult;
				}
			}
			if (!cache) {
				saveReultToDb(checkParam, result, "LqCheckService");
			}

			String itemsKey = "hwxx";
			Object entity = ConvertFieldUtil.convertCheckEntityByInvoiceType(checkParam.getInvoiceType(), cyjgObj, itemsKey);
			finalResult.setDescription(data.getString("returnmsg"));
			finalResult.setData(entity);
		} catch (Exception e) {
			logger.info("乐企查验失败：{}", e);
		}
		return finalResult;
	}

	/**
	 * 获取发票状态
	 * @param lqCheckParam 发票查验请求体
	 * @param cyjgObj 查验结果
	 */
	private void getLqFpzt(JSONObject lqCheckParam, JSONObject cyjgObj) {
		// 发票状态0正常
		cyjgObj.put("invoiceStatus", "0");
		// Reuses the check request with api_type set to FPZTXXCX, which also leaves that key in
		// lqCheckParam. Status stays "0" when the call throws, is not a success, or has no data.
		try {
			lqCheckParam.put("api_type", "FPZTXXCX");
			JSONObject useResult = LqConvertUtil.invokeService(lqCheckParam);
			if (ResultContant.isSuccess(useResult)) {
				JSONObject data = useResult.getJSONObject("data");
				if (data != null) {
					// The status is derived from both fpzt and hzsdbs by LqConvertUtil.
					cyjgObj.put("invoiceStatus", LqConvertUtil.getInvoiceStatus(data.getString("fpzt"),
							data.getString("hzsdbs")));
				}
			}
		} catch (Exception e) {
			logger.info("乐企发票用途接口出错：", e);
		}
	}
	
	/**
	 * fplx comes from the invoice type. When an etax invoice number is present and an etax type
	 * mapping exists, that mapping replaces it.
	 */
	private JSONObject convertParam(String taxNo, CheckParam checkParam) {
		JSONObject lqCheckParam = new JSONObject();
		String etaxInvoiceNo = checkParam.getEtaxInvoiceNo();
		String lqInvoiceType = InputInvoiceTypeEnum.getLqInvoiceType(checkParam.getInvoiceType());
		if (StringUtils.isNotEmpty(etaxInvoiceNo)) {
			String lqEtaxInvoiceType = InputInvoiceTypeEnum.getLqEtaxInvoiceType(checkParam.getInvoiceType());
			if (StringUtils.isNotEmpty(lqEtaxInvoiceType)) {
				lqInvoiceType = lqEtaxInvoiceType;
			}
		}
		
		lqCheckParam.put("fplx", lqInvoiceType);
		lqCheckParam.put("fpdm", checkParam.getInvoiceCode());
		lqCheckParam.put("fphm", checkParam.getInvoiceNo());
		lqCheckParam.put("jym", checkParam.getCheckCode());
		// A 20-character invoice number sends the total amount as kpje. Every other number,
		// including a null one, sends the invoice money.
		if (checkParam.getInvoiceNo() != null && checkParam.getInvoiceNo().length() == 20) {
			lqCheckParam.put("kpje", checkParam.getTotalAmount());
		} else {
			lqCheckParam.put("kpje", checkParam.getInvoiceMoney());
		}
		lqCheckParam.put("kprq", checkParam.getInvoiceDate());
		lqCheckParam.put("nsrsbh", taxNo);
		
		return lqCheckParam;
	}
	
	/**
	 * Rebuilds a CheckParam from the decoded payload and compares it with the request. kprq keeps
	 * the first 10 characters of the returned date, so a returned kprq shorter than that throws.
	 * The check code is taken from checkParam rather than from the payload.
	 */
	private boolean checkCache(CheckParam checkParam, JSONObject invoiceInfo) {
		String invoiceDate = invoiceInfo.getString("kprq");
		String kprq = invoiceDate.substring(0, 10);
		BigDecimal amount = BigDecimal.ZERO;
		String checkCode = checkParam.getCheckCode();
		boolean isUsedCar = InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(checkParam.getInvoiceType());
		boolean isElectric = InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(checkParam.getInvoiceType())
				|| InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(checkParam.getInvoiceType())
				|| InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(checkParam.getInvoiceType())
				|| InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(checkParam.getInvoiceType());
		boolean isZzs = InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(checkParam.getInvoiceType())
				|| InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(checkParam.getInvoiceType())
				|| InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(checkParam.getInvoiceType())
				|| InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(checkParam.getInvoiceType())
				|| InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(checkParam.getInvoiceType())
				|| InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(checkParam.getInvoiceType());
		boolean isCar = InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(checkParam.getInvoiceType());
		// Amount source by type: used car uses cjhj; electric, train and air electronic use jshj;
		// paper, roll, electron and toll types use hjje, falling back to je when zero; motor uses
		// cjfy. Any other type compares a zero amount.
		if (isUsedCar) {
			amount = BigDecimalUtil.transDecimal(invoiceInfo.get("cjhj"));
		}
		if (isElectric) {
			amount = BigDecimalUtil.transDecimal(invoiceInfo.get("jshj"));
		}
		if (isZzs) {
			amount = BigDecimalUtil.transDecimal(invoiceInfo.get("hjje"));
			if (BigDecimal.ZERO.compareTo(amount) == 0) {
				amount = BigDecimalUtil.transDecimal(invoiceInfo.get("je"));
			}
		}
		if (isCar) {
			amount = BigDecimalUtil.transDecimal(invoiceInfo.get("cjfy"));
		}

		CheckParam cacheParam = new CheckParam(checkParam.getInvoiceCode(), checkParam.getInvoiceNo(),
				checkParam.getInvoiceType(), kprq, amount, checkCode, null);
		return compareParam(checkParam, cacheParam);
	}

	/**
	 * These three overrides only delegate to the CheckService defaults, with no change in
	 * behaviour.
	 */
	@Override
	public JSONObject getReultFormDb(CheckParam checkParam, String checkType) {
		return CheckService.super.getReultFormDb(checkParam, checkType);
	}

	@Override
	public void saveReultToDb(CheckParam checkParam, JSONObject result, String checkType) {
		CheckService.super.saveReultToDb(checkParam, result, checkType);
	}

	@Override
	public boolean compareParam(CheckParam checkParam, CheckParam checkResult) {
		return CheckService.super.compareParam(checkParam, checkResult);
	}

}
