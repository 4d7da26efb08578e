/*
 * Turns stored invoice records into JSON result objects for query responses, with one subclass per
 * group of invoice kinds chosen by a factory. The static newInstance methods map an invoice type
 * code to a converter and attach the custom and extension field lists read from the
 * rim_invoice_convert configuration. The instance then fills a JSONObject through setMainField,
 * setFileField, setDetailField and a custom-field pass that only fills keys still empty. The
 * resource, orgType, cusFields and extFields values held on the instance steer these steps, so
 * they must be set before convert is called. Static helpers merge maps, mask strings, build a
 * compact main-info object and copy deduction data.
 */
package kd.imc.rim.common.invoice.query.convert;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.invoice.query.convert.impl.AirConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.AirEleConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.CustomConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.ElectricConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.FinancialConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.GeneralConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.MotorConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.MotorEleConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.OrdinaryConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.OtherConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.OverSeaConverService;
import kd.imc.rim.common.invoice.query.convert.impl.QuotaConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.SpecialConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TaxProofConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TaxiConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TollConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TrainConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TrainEleConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TrainRefundConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TransportProofConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.UsedCarConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.UsedCarEleConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.WithHoldConvertService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CurrencyUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票查询转换
 */
public class InvoiceConvertService {

	private static Log logger = LogFactory.getLog(InvoiceConvertService.class);

	/**
	 * 查询来源
	 */
	protected String resource;

	/***
	 * 发票种类
	 */
	protected Long invoiceType;
	/**
	 * 组织编码类型：1 取第三方组织编码，其他取组织编码
	 */
	protected String orgType;

	/**
	 * Comma-separated list of sourceKey:resultKey pairs from configuration; setCustomField reads
	 * each source key from the record map and writes it under the result key.
	 */
	protected String cusFields;
	/**
	 * 扩展字段
	 */
	protected String extFields;

	/**
	 * Builds the converter through the one-argument factory, then stores the query source and,
	 * when the cus_fields entry is non-empty, the custom field list. A null or unmapped type
	 * returns null and nothing is configured.
	 */
	public static InvoiceConvertService newInstance(Long invoiceType, String resource) {
		InvoiceConvertService invoiceConvertService = newInstance(invoiceType);
		if (invoiceConvertService != null) {
			invoiceConvertService.setResource(resource);
			String cusFields = RimConfigUtils.getConfig("rim_invoice_convert", "cus_fields");
			if (StringUtils.isNotEmpty(cusFields)) {
				invoiceConvertService.setCusFields(cusFields);
			}
		}
		return invoiceConvertService;
	}

	/**
	 * 按发票种类创建转换服务，并适配扩展字段
	 */
	@SdkDeprecated
	public static InvoiceConvertService newInstance(Long invoiceType) {
		// A null type yields no converter rather than an exception, so callers must check the
		// returned value for null.
		if (invoiceType == null) {
			return null;
		}

		// The type is compared with enum codes in order, and several codes share one converter;
		// for example, paper, electronic and roll ordinary invoices all use
		// OrdinaryConvertService. A code not listed leaves this null. Only the electric converter
		// receives the type code in its constructor.
		InvoiceConvertService saveService = null;
		if (InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)) {
			saveService = new OrdinaryConvertService();
		} else if (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)) {
			saveService = new SpecialConvertService();
		} else if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
			saveService = new ElectricConvertService(invoiceType);
		} else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
			saveService = new AirConvertService();
		} else if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)) {
			saveService = new TollConvertService();
		} else if (InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
			saveService = new GeneralConvertService();
		} else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
			saveService = new TrainConvertService();
		} else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
			saveService = new TransportProofConvertService();
		} else if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
			saveService = new TaxiConvertService();
		} else if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)) {
			saveService = new QuotaConvertService();
		} else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
			saveService = new TaxProofConvertService();
		} else if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
			saveService = new OtherConvertService();
		} else if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)) {
			saveService = new MotorConvertService();
		} else if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)) {
			saveService = new UsedCarConvertService();
		} else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
			saveService = new CustomConvertService();
		} else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
			saveService = new TrainRefundConvertService();
		} else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
			saveService = new FinancialConvertService();
		} else if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(invoiceType)) {
			saveService = new OverSeaConverService();
		} else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
			saveService = new AirEleConvertService();
		} else if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
			saveService = new TrainEleConvertService();
		} else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
			saveService = new WithHoldConvertService();
		} else if (InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode().equals(invoiceType)) {
			saveService = new MotorEleConvertService();
		} else if (InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getCode().equals(invoiceType)) {
			saveService = new UsedCarEleConvertService();
		}

		// The extension field list is applied only when a converter exists and the configured
		// value is non-empty. Otherwise extFields stays unset and the extension pass in
		// setCustomField returns at once.
		if (saveService != null) {
			String extFields = RimConfigUtils.getConfig("rim_invoice_convert", "ext_fields");
			if (StringUtils.isNotEmpty(extFields)) {
				saveService.setExtFields(extFields);
			}
		}
		return saveService;
	}

	/**
	 * 主表、明细、附件对象转换为结果集
	 *
	 * @param mainObject
	 * @param bodyObject
	 * @param fileObject
	 * @return
	 */
	public JSONObject convert(DynamicObject mainObject, DynamicObject bodyObject, DynamicObject fileObject) {
		// Fills the result from the attachment, then the main record, then the detail. After each
		// standard step, the custom pass only fills keys that are still null or empty, so for a
		// configured key the earliest source that has a value wins.
		JSONObject result = new JSONObject();
		Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(fileObject);
		setFileField(result, fileMap);
		setCustomField(result, fileMap);
		Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObject);
		setMainField(result, mainMap);
		setCustomField(result, mainMap);
		Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(bodyObject);
		setDetailField(result, bodyMap);
		setCustomField(result, bodyMap);

		return result;
	}

	/**
	 * 发票结果集转化
	 *
	 * @param fileObject
	 * @return
	 */
	@SdkDeprecated
	public JSONObject convert(Map<String, Object> fileObject) {
		// Reads every part from one flat map in the order main, file, detail, xbrl. A key written
		// by two steps keeps the later value; for example, "area" from the source-area split in
		// setMainField is replaced by the file's area field.
		JSONObject result = new JSONObject();
		setMainField(result, fileObject);
		setFileField(result, fileObject);
		setDetailField(result, fileObject);
		setXbrlField(result, fileObject);

		// 调用方 返回数据 判断对方状态
		if ("4".equals(resource)) {
			// For resource "4", the authenticateFlag string in the result decides the check state.
			// A value of "1" or "2" gives checkFlag 2, with checkTime taken from selectTime. Any
			// other value gives checkFlag 1 and an empty checkTime.
			if (StringUtils.isNotEmpty(result.getString("authenticateFlag"))
					&& ("1".equals(result.getString("authenticateFlag")) || "2".equals(result.getString("authenticateFlag")))) {
				result.put("checkFlag", 2);
				result.put("checkTime", result.getString("selectTime"));
			} else {
				result.put("checkFlag", 1);
				result.put("checkTime", "");
			}

			// The flag is then turned into a number: "3" and "2" are kept with their time, and
			// anything else, including a missing flag, becomes 1 with an empty authenticateTime.
			// Example: "2" ends as checkFlag 2 and authenticateFlag 2.
			if (StringUtils.isNotEmpty(result.getString("authenticateFlag")) && "3".equals(result.getString("authenticateFlag"))) {
				result.put("authenticateFlag", 3);
				result.put("authenticateTime", result.getString("authenticateTime"));
			} else if (StringUtils.isNotEmpty(result.getString("authenticateFlag")) && "2".equals(result.getString("authenticateFlag"))) {
				result.put("authenticateFlag", 2);
				result.put("authenticateTime", result.getString("authenticateTime"));
			} else {
				result.put("authenticateFlag", 1);
				result.put("authenticateTime", "");
			}

		}
		// Runs after the resource rewrite, so a configured field only lands where the result key
		// is still null or an empty string, such as the empty checkTime.
		setCustomField(result, fileObject);

		// The extension service receives the raw map and the finished result last, so it sees
		// every value set above.
		EkServiceFactory.getInvoiceQueryEkService().convert(fileObject, result);

		return result;
	}

	/**
	 * @param result
	 * @param fileObject
	 */
	private void setXbrlField(JSONObject result, Map<String, Object> fileObject) {
		// Adds the three xbrl keys only when a map is given; each value is passed through
		// fieldToString.
		if (fileObject != null) {
			String xbrlName = DynamicObjectUtil.fieldToString(fileObject.get("xbrl_name"));
			result.put("xbrlName", xbrlName);
			result.put("xbrlUrl", DynamicObjectUtil.fieldToString(fileObject.get("xbrl_url")));
			result.put("xbrlType", DynamicObjectUtil.fieldToString(fileObject.get("xbrl_type")));
		}
	}

	/**
	 * map合并 map1中某key的值为空时取map2中的值，map2中的值为大于0的Long时覆盖map1中的值
	 * 
	 * @param map1
	 * @param map2
	 * @return
	 */
	@SdkDeprecated
	public static Map<String, Object> putAll(Map<String, Object> map1, Map<String, Object> map2) {
		// An empty map2 returns map1 unchanged. An empty map1 is replaced by a new HashMap copy of
		// map2, so callers must use the returned map. Otherwise map1 is changed in place: a key
		// whose map1 value is null or blank after trimming takes map2's value, and a present value
		// is replaced only by a positive Long. Example: map1 {a:"x"} and map2 {a:5L, b:"y"} give
		// {a:5L, b:"y"}, while map2 {a:0L} leaves "x".
		if (CollectionUtils.isEmpty(map2)) {
			return map1;
		} else if (CollectionUtils.isEmpty(map1)) {
			map1 = new HashMap<>(map2.size());
			map1.putAll(map2);
			return map1;
		}
		for (Map.Entry<String, Object> entry : map2.entrySet()) {
			Object value1 = map1.get(entry.getKey());
			Object value2 = entry.getValue();
			if (value1 == null || "".equals(value1.toString().trim())) {
				map1.put(entry.getKey(), entry.getValue());
			} else {
				if (value2 instanceof Long) {
					if ((Long) value2 > 0) {
						map1.put(entry.getKey(), entry.getValue());
					}
				}
			}
		}
		return map1;
	}

	/**
	 * 主表字段封装
	 *
	 * @param result
	 * @param fileObject
	 */
	public void setMainField(JSONObject result, Map<String, Object> fileObject) {
		result.put("invoiceStatus", fileObject.get("invoice_status"));
		// The type code goes through transDecimal and longValue, then drives the "1"/"0" needCheck
		// and isElectricInvoice flags. invoiceType is sent in its getAwsType form.
		Long invoiceType = BigDecimalUtil.transDecimal(fileObject.get("invoice_type")).longValue();
		result.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));
		if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
			result.put("needCheck", "1");
		} else {
			result.put("needCheck", "0");
		}
		if (InputInvoiceTypeEnum.isElectricInvoice(invoiceType)) {
			result.put("isElectricInvoice", "1");
		} else {
			result.put("isElectricInvoice", "0");
		}
		result.put("salelistSum", fileObject.get("salelist_sum"));
		// The raw value is cast to String, and salelistComplete is added only when non-empty, so
		// the key is absent otherwise.
		String salelist_complete = (String) fileObject.get("salelist_complete");
		if (StringUtils.isNotEmpty(salelist_complete)) {
			result.put("salelistComplete", salelist_complete);
		}
		result.put("serialNo", DynamicObjectUtil.fieldToString(fileObject.get("serial_no")));
		result.put("delete", DynamicObjectUtil.fieldToString(fileObject.get("delete")));
		result.put("specialTypeMark", fileObject.get("special_type_mark"));
		result.put("resource", DynamicObjectUtil.fieldToString(fileObject.get("resource")));

		// The same expense_status value is written under both expenseStatus and expendStatus.
		result.put("expenseStatus", DynamicObjectUtil.fieldToString(fileObject.get("expense_status")));
		result.put("expendStatus", DynamicObjectUtil.fieldToString(fileObject.get("expense_status")));

		result.put("billCreateTime", DynamicObjectUtil.fieldToString(fileObject.get("createtime"), "yyyy-MM-dd HH:mm:ss"));
		result.put("updateTime", DynamicObjectUtil.fieldToString(fileObject.get("modifytime"), "yyyy-MM-dd HH:mm:ss"));
		result.put("originalState", DynamicObjectUtil.fieldToString(fileObject.get("original_state")));
		// originalTime and the receiver details are added only when originalState is "1"; the
		// receiver id passes through transDecimal first.
		if ("1".equals(result.getString("originalState"))) {
			result.put("originalTime", DynamicObjectUtil.fieldToString(fileObject.get("original_time"), "yyyy-MM-dd HH:mm:ss"));
			setReceiverInfo(result, BigDecimalUtil.transDecimal(fileObject.get("receiver")).longValue());
		}

		// For electronic train and air tickets whose check_status is not "1", the route is read
		// again from rim_invoice by serial number. It is written back into the caller's map, so
		// both the sourceArea/destArea keys and the area split below use it.
		if ((InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(fileObject.get("invoice_type"))
				|| InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(fileObject.get("invoice_type")))
				&& !"1".equals(fileObject.get("check_status"))) {
			String serialNo = DynamicObjectUtil.fieldToString(fileObject.get("serial_no"));
			// 从发票主表补取出发地和目的地
			DynamicObject obj = QueryServiceHelper.queryOne("rim_invoice", "source_area, dest_area",
					new QFilter[] { new QFilter("serial_no", "=", serialNo) });
			if (obj != null) {
				fileObject.put("source_area", obj.get("source_area"));
				fileObject.put("dest_area", obj.get("dest_area"));
			}
		}
		result.put("sourceArea", DynamicObjectUtil.fieldToString(fileObject.get("source_area")));
		result.put("destArea", DynamicObjectUtil.fieldToString(fileObject.get("dest_area")));
		result.put("companySeal", DynamicObjectUtil.fieldToString(fileObject.get("company_seal")));

		// Adds orgNumber and, on the default path, orgName; the lookup depends on orgType.
		Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(fileObject.get("org_id"));
		setOrgNumberAndName(orgId, result);

		// 0否，1是
		String isRevise = DynamicObjectUtil.fieldToString(fileObject.get("is_revise"));
		// is_revise "1" sets isRevise and isModify to "1"; any other value sets both to "0". For
		// resource "4", only isRevise is shifted below.
		if ("1".equals(isRevise)) {
			result.put("isRevise", "1");
			result.put("isModify", "1");
		} else {
			result.put("isRevise", "0");
			result.put("isModify", "0");
		}

		/**
		 * 从扩展字段中读取发票来源
		 */
		setInfoFromExtInfo(result, fileObject);

		// 调用方 返回数据 判断对方状态
		if ("4".equals(resource)) {
			// For resource "4", isRevise moves up by one ("1" becomes "2", "0" becomes "1"), while
			// isModify keeps the 0/1 form.
			if ("1".equals(isRevise)) {
				result.put("isRevise", "2");
			} else {
				result.put("isRevise", "1");
			}
		}

		/*
		 * 处理出发地和目的地
		 */
		long invoice_type = DynamicObjectUtil.getDynamicObjectLongValue(fileObject.get("invoice_type"));
		// For checked types other than electronic air and train tickets, the source area's
		// province, city and area keys go flat into the result. For every other type, source and
		// destination become nested departurePosition and destinationPosition objects. Example:
		// "A_B_C" gives province A, city B, area C.
		if (InputInvoiceTypeEnum.needCheck(invoice_type) && !InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoice_type)
				&& !InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoice_type)) {
			JSONObject sourceObj = getAreaObject(fileObject, "source_area");
			if (sourceObj != null) {
				result.putAll(sourceObj);
			}
		} else {
			JSONObject sourceObj = getAreaObject(fileObject, "source_area");
			if (sourceObj != null) {
				result.put("departurePosition", sourceObj);
			}
			JSONObject destObj = getAreaObject(fileObject, "dest_area");
			if (destObj != null) {
				result.put("destinationPosition", destObj);
			}
		}
		// 最近勾选类型状态状态
		putTaxRecordStatus(result, fileObject);
		// Recorded status and purpose are copied raw and may be null, while the time and period
		// helpers below turn null into an empty string.
		putTaxRecordPurpose(result, fileObject);
		// 最近抵扣/退/撤销抵扣
		putTaxRecordTime(result, fileObject);
		// 最近抵扣所属期
		putTaxRecordPeriod(result, fileObject);

	}

	/**
	 * Does nothing for a null or non-positive id or a null result. When orgType is "1", a
	 * bdm_third_org row for the org supplies orgNumber from third_org_no and ends the method; with
	 * no row it falls through to the default. The default first tries the cached bos_org record
	 * (number plus localized name), then a direct query. Any exception is swallowed, leaving the
	 * keys already set.
	 */
	private void setOrgNumberAndName(Long orgId, JSONObject result) {
		if (orgId == null || orgId < 1 || result == null) {
			return;
		}
		try {
			if ("1".equals(orgType)) {
				QFilter filter = new QFilter("orgid", "=", orgId);
				DynamicObject obj = QueryServiceHelper.queryOne("bdm_third_org", "org_no,third_org_no", new QFilter[] { filter });
				if (obj != null) {
					result.put("orgNumber", obj.getString("third_org_no"));// 使用第三方组织编号
					return;
				}
			} // 默认
			QFilter filter = new QFilter("id", "=", orgId);
			// The filter built just above is used only by the direct query after a cache miss.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "number,name");
			if (dynamicObject != null) {
				result.put("orgNumber", dynamicObject.getString("number"));
				ILocaleString localeString = dynamicObject.getLocaleString("name");
				if (localeString != null) {
					result.put("orgName", localeString.getLocaleValue());
				}
				return;
			}
			dynamicObject = QueryServiceHelper.queryOne("bos_org", "number,name", new QFilter[] { filter });
			result.put("orgNumber", dynamicObject.getString("number"));
			result.put("orgName", dynamicObject.getString("name"));
		} catch (Exception e) {
		}

	}

	/**
	 * Uses the same lookup order as setOrgNumberAndName but returns only the number. It returns an
	 * empty string for a null id, an id below 1, an unknown org, or any exception.
	 */
	public String getOrgNumber(Long orgId) {
		if (orgId == null || orgId < 1)
			return "";
		try {
			if ("1".equals(orgType)) {
				QFilter filter = new QFilter("orgid", "=", orgId);
				DynamicObject obj = QueryServiceHelper.queryOne("bdm_third_org", "org_no,third_org_no", new QFilter[] { filter });
				if (obj != null) {
					return obj.getString("third_org_no");// 使用第三方组织编号
				}
			} // 默认
			QFilter filter = new QFilter("id", "=", orgId);
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "number");
			if (dynamicObject == null) {
				// 缓存中无组织数据 必须查库
				dynamicObject = QueryServiceHelper.queryOne("bos_org", "number", new QFilter[] { filter });
			}
			if (dynamicObject == null)
				return "";// 不存在的组织 返回空
			return dynamicObject.getString("number");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 获取出发地/目的地 格式 省_市_区，拆分为 province、city、area
	 * 
	 * @param invoiceObject
	 * @param key           source_area dest_area
	 */

	private JSONObject getAreaObject(Map<String, Object> invoiceObject, String key) {
		// Splits the value on "_" into at most three keys; parts after the third are dropped and
		// missing parts leave their keys absent. Example: "X_Y" gives province X and city Y. An
		// empty value returns null, and a value made only of underscores splits to an empty array,
		// so it also returns null.
		String areaStr = DynamicObjectUtil.fieldToString(invoiceObject.get(key));
		if (StringUtils.isEmpty(areaStr)) {
			return null;
		}
		String[] areas = areaStr.split("_");
		JSONObject obj = null;
		if (areas.length > 0) {
			obj = new JSONObject();
			obj.put("province", areas[0]);
			if (areas.length > 1) {
				obj.put("city", areas[1]);
			}
			if (areas.length > 2) {
				obj.put("area", areas[2]);
			}
		}
		return obj;
	}

	/**
	 * ext_info is parsed as JSON text, and a parse failure is ignored, so nothing is added.
	 * invoiceResource is set only when the EXT_INVOICE_RESOURCE entry is non-empty.
	 */
	private void setInfoFromExtInfo(JSONObject result, Map<String, Object> fileObject) {
		Object ext_info = fileObject.get("ext_info");
		if (ext_info != null) {
			JSONObject extObject = null;
			try {
				extObject = JSONObject.parseObject(ext_info.toString());
			} catch (Exception e) {
			}
			if (extObject != null) {
				String invoiceResource = extObject.getString(InvoiceSaveConstant.EXT_INVOICE_RESOURCE);
				if (StringUtils.isNotEmpty(invoiceResource)) {
					// 发票来源
					result.put("invoiceResource", invoiceResource);
				}
			}
		}

	}

	/**
	 * 明细表字段封装到result中 如果是其他币种 需要对金额字段进行格式化
	 *
	 * @param result
	 * @param fileObject
	 */
	public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
		// totalTaxAmount is first written in plain form. For types that carry a currency, it is
		// then rewritten with the format derived from that currency's amount precision.
		result.put("totalTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount")));

		// 含币种的发票按币种小数位数输出
		if (InputInvoiceTypeEnum.containCurrencyId(BigDecimalUtil.transDecimal(fileObject.get("invoice_type")).longValue())) {
			Long currencyId = BigDecimalUtil.transDecimal(fileObject.get("currencyid")).longValue();
			int precision = CurrencyUtils.getAmtPrecision(currencyId);
			String format = CurrencyUtils.getFormatByPrecision(precision);
			result.put("totalTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount"), format));
		}

		// personFlag is decided by VerifyUtil from the whole record map.
		result.put("personFlag", VerifyUtil.isPersonInvoice(fileObject));

	}

	/**
	 * 设置主附件字段的转换，根据主附件类型判断下载地址和文件后缀，默认后缀为jpg
	 * <p>
	 * type 值映射 1：pdf 2：图片 4：ofd 9或xml：xml
	 *
	 * @param result
	 * @param fileObject
	 */
	public void setFileField(JSONObject result, Map<String, Object> fileObject) {

		// A null map adds nothing, so no file keys appear in the result.
		if (fileObject == null) {
			return;
		}

		String type = DynamicObjectUtil.fieldToString(fileObject.get("original_type"));
		result.put("fileType", type);

		String pdfUrl = "";
		String original_filename = DynamicObjectUtil.fieldToString(fileObject.get("original_filename"));
		// The suffix defaults to ".jpg". Type "1" uses the PDF link and ".pdf". Type "4" uses the
		// OFD link and ".ofd", and also keeps the PDF link for pdfurl. Type "2" uses the image
		// link.
		String filepix = ".jpg";
		if ("1".equals(type)) {
			result.put("downloadUrl", fileObject.get("pdf_url"));
			pdfUrl = (String) fileObject.get("pdf_url");
			filepix = ".pdf";
		} else if ("4".equals(type)) {
			result.put("downloadUrl", fileObject.get("ofd_url"));
			result.put("ofdUrl", fileObject.get("ofd_url"));
			pdfUrl = (String) fileObject.get("pdf_url");
			filepix = ".ofd";
		} else if ("2".equals(type)) {
			result.put("downloadUrl", fileObject.get("image_url"));
		} else if ("9".equals(type) || "xml".equals(type)) {
			result.put("downloadUrl", fileObject.get("xml_url"));
		}

		// A blank original file name falls back to the serial number plus the chosen suffix.
		if (StringUtils.isBlank(original_filename)) {
			original_filename = DynamicObjectUtil.fieldToString(fileObject.get("serial_no")) + filepix;
		}

		// A name that does not end in the suffix has its last extension replaced, or the suffix
		// appended if there is no dot. With type "1", "scan.png" becomes "scan.pdf" and "scan"
		// becomes "scan.pdf".
		if (StringUtils.isNotBlank(original_filename) && !original_filename.endsWith(filepix)) {
			int pointIndex = original_filename.lastIndexOf(".");
			if (pointIndex != -1) {
				original_filename = original_filename.substring(0, pointIndex) + filepix;
			} else {
				original_filename = original_filename + filepix;
			}
		}

		result.put("originalFileName", original_filename);

		if (StringUtils.isNotBlank(pdfUrl)) {
			result.put("pdfurl", pdfUrl);
		}
		result.put("xmlUrl", DynamicObjectUtil.fieldToString(fileObject.get("xml_url")));
		result.put("imageUrl", DynamicObjectUtil.fieldToString(fileObject.get("image_url")));
		result.put("snapshotUrl", DynamicObjectUtil.fieldToString(fileObject.get("snapshot_url")));
		// An empty snapshotUrl falls back to imageUrl.
		if (StringUtils.isEmpty(result.getString("snapshotUrl"))) {
			result.put("snapshotUrl", result.getString("imageUrl"));
		}
		result.put("pixel", DynamicObjectUtil.fieldToString(fileObject.get("pixel")));
		result.put("area", DynamicObjectUtil.fieldToString(fileObject.get("area")));
		result.put("region", DynamicObjectUtil.fieldToString(fileObject.get("region")));
		result.put("taxPdfUrl", DynamicObjectUtil.fieldToString(fileObject.get("tax_pdf_url")));
		result.put("taxOfdUrl", DynamicObjectUtil.fieldToString(fileObject.get("tax_ofd_url")));
		result.put("taxXmlUrl", DynamicObjectUtil.fieldToString(fileObject.get("tax_xml_url")));
		result.put("rotationAngle", DynamicObjectUtil.fieldToString(fileObject.get("rotation_angle")));

		// 来源为4时返回原始图片地址
		if ("4".equals(resource)) {
			// Copies downloadUrl, which is absent when original_type matched none of the cases
			// above.
			result.put("originalGraphUrl", result.getString("downloadUrl"));
		}

	}

	/**
	 * 自定义转换字段 配置:cusName:cusCode
	 *
	 * @param result
	 * @param fileObject
	 */
	private void setCustomField(JSONObject result, Map<String, Object> fileObject) {
		// Runs the custom list, then the extension list, with the same fill-if-empty rule; a key
		// filled by the first list is kept by the second.
		setCustomField(result, fileObject, cusFields);
		/**
		 * 扩展字段
		 */
		setCustomField(result, fileObject, extFields);

	}

	private void setCustomField(JSONObject result, Map<String, Object> fileObject, String cusFields) {
		// Config "a:b,c:d" reads map key a into result key b and c into d. Entries without a colon
		// are skipped, and only the first two parts are used. A Date is formatted as yyyy-MM-dd
		// HH:mm:ss, and other values go through fieldToString. An existing non-empty result value
		// is kept.
		if (StringUtils.isEmpty(cusFields) || fileObject == null)
			return;
		String[] fields = cusFields.split(",");
		for (String fieldInfo : fields) {
			String[] field = fieldInfo.split(":");
			if (field.length > 1) {
				Object newVal = fileObject.get(field[0]);
				Object oldVal = result.get(field[1]);
				// 新值有效且旧值为空时赋值
				if (newVal != null && (oldVal == null || "".equals(oldVal.toString()))) {
					if (newVal instanceof Date) {
						result.put(field[1], DynamicObjectUtil.fieldToString(newVal, "yyyy-MM-dd HH:mm:ss"));
					} else {
						result.put(field[1], DynamicObjectUtil.fieldToString(newVal));
					}
				}
			}
		}
	}

	/**
	 * Masks the middle of a string. For lengths 5 to 12, length/3 characters are kept at each end
	 * and the middle is replaced by four asterisks: "126789088811" (12 characters, 4 kept at each
	 * end) gives "1267****8811". Longer strings keep the first length-12 characters, replace the
	 * next 8 with six asterisks and keep the last 4. Shorter strings and non-String values are
	 * returned unchanged.
	 */
	public static Object encrypt(Object value) {
		if (value instanceof String) {
			String str = (String) value;
			int length = str.length();
			if (length > 4 && length <= 12) {
				int avg = length / 3;
				if (avg > 0)
					return str.replaceAll("(.{" + avg + "}).{" + (str.length() - avg * 2) + "}(.{" + avg + "})", "$1****$2");
			} else if (length > 12) {
				return str.replaceAll("(.{" + (length - 12) + "}).{8}(.{4})", "$1******$2");
			}
		}
		return value;
	}

	/**
	 * Static, so no instance settings such as resource or orgType apply. invoice_amount is written
	 * as both invoiceAmount and invoiceMoney, and total_tax_amount as both taxAmount and
	 * totalTaxAmount. taxPeriod uses yyyyMM here.
	 */
	public static JSONObject convertInviceMainInfo(DynamicObject mainObject) {
		JSONObject result = new JSONObject();
		result.put("invoiceCode", DynamicObjectUtil.fieldToString(mainObject.get("invoice_code")));
		result.put("serialNo", DynamicObjectUtil.fieldToString(mainObject.get("serial_no")));
		result.put("invoiceNo", DynamicObjectUtil.fieldToString(mainObject.get("invoice_no")));
		result.put("invoiceDate", DynamicObjectUtil.fieldToString(mainObject.get("invoice_date"), "yyyy-MM-dd HH:mm:ss"));
		result.put("invoiceAmount", DynamicObjectUtil.fieldToString(mainObject.get("invoice_amount")));
		result.put("invoiceMoney", DynamicObjectUtil.fieldToString(mainObject.get("invoice_amount")));
		result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(mainObject.get("effective_tax_amount")));

		String total_tax_amount = DynamicObjectUtil.fieldToString(mainObject.get("total_tax_amount"));
		result.put("taxAmount", total_tax_amount);
		result.put("totalTaxAmount", total_tax_amount);
		result.put("salerName", DynamicObjectUtil.fieldToString(mainObject.get("saler_name")));
		result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(mainObject.get("buyer_tax_no")));
		result.put("buyerName", DynamicObjectUtil.fieldToString(mainObject.get("buyer_name")));
		Long invoiceTypeLong = DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("invoice_type"));
		result.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceTypeLong));
		result.put("invoiceStatus", DynamicObjectUtil.fieldToString(mainObject.get("invoice_status")));
		result.put("manageStatus", DynamicObjectUtil.fieldToString(mainObject.get("manage_status")));

		result.put("deductionPurpose", DynamicObjectUtil.fieldToString(mainObject.get("deduction_purpose")));
		result.put("taxPeriod", DynamicObjectUtil.fieldToString(mainObject.get("tax_period"), "yyyyMM"));
		result.put("selectTime", DynamicObjectUtil.fieldToString(mainObject.get("select_time")));
		result.put("notDeductibleType", DynamicObjectUtil.fieldToString(mainObject.get("not_deductible_type")));
		result.put("invoiceRiskLevel", DynamicObjectUtil.fieldToString(mainObject.get("invoice_risk_level")));
		result.put("invoiceSource", DynamicObjectUtil.fieldToString(mainObject.get("invoice_source")));

		String checkFlag = "0";
		String checkAuthenticateFlag = "0";
		String scanAuthenticateFlag = "0";
		String selectAuthenticateTime = "";
		String scanAuthenticateTime = "";

		String authenticateTime = DynamicObjectUtil.fieldToString(mainObject.get("authenticate_time"));
		String authenticateFlag = mainObject.getString("authenticate_flag");

		// Flag "1" sets only checkFlag. Flag "2" also sets checkAuthenticateFlag and copies the
		// time into selectAuthenticateTime. Flag "3" sets scanAuthenticateFlag and
		// scanAuthenticateTime. Any other value leaves all three flags "0" and both times empty,
		// while authenticateFlag itself is echoed as read.
		if ("1".equals(authenticateFlag)) {
			checkFlag = "1";
		} else if ("2".equals(authenticateFlag)) {
			checkFlag = "1";
			checkAuthenticateFlag = "1";
			selectAuthenticateTime = authenticateTime;
		} else if ("3".equals(authenticateFlag)) {
			checkFlag = "1";
			scanAuthenticateFlag = "1";
			scanAuthenticateTime = authenticateTime;
		}
		// totalAmount is added only for the HGJKS type.
		if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceTypeLong)) {
			result.put("totalAmount", DynamicObjectUtil.fieldToString(mainObject.get("total_amount")));
		}
		result.put("checkFlag", checkFlag);
		result.put("authenticateFlag", authenticateFlag);
		result.put("checkAuthenticateFlag", checkAuthenticateFlag);
		result.put("selectAuthenticateTime", selectAuthenticateTime);
		result.put("scanAuthenticateFlag", scanAuthenticateFlag);
		result.put("scanAuthenticateTime", scanAuthenticateTime);

		return result;
	}

	public static void main(String[] value) {
		System.out.print("ddd:" + encrypt("126789088811"));
	}

	public String getResource() {
		return resource;
	}

	@SdkDeprecated
	public void setResource(String resource) {
		this.resource = resource;
	}

	/**
	 * Upper bound for amounts read by getObject; a larger value is returned as zero.
	 */
	private static BigDecimal maxAmount = new BigDecimal("9999999999999.9999999999");

	@SuppressWarnings("unchecked")
	protected <T> T getObject(Map<String, Object> map, String fieldKey, Class<T> clazz) {
		if (BigDecimal.class.isAssignableFrom(clazz)) {
			try {
				BigDecimal big = BigDecimalUtil.transDecimal(map.get(fieldKey));
				if (big.compareTo(maxAmount) <= 0) {
					return (T) big;
				} else {
					return (T) BigDecimal.ZERO;
				}

			} catch (Exception e) {
				return (T) BigDecimal.ZERO;
			}
		} else if (Date.class.isAssignableFrom(clazz)) {
			try {
				return (T) DateUtils.getStandardDate((String) map.get(fieldKey));
			} catch (Exception e) {
				return null;
			}
		} else {
			return (T) map.get(fieldKey);
		}
	}

	/**
	 * 机票：主表不含税金额取原金额，金额取明细中的金额
	 *
	 * @param invoiceType 发票种类
	 * @param mainMap
	 * @param bodyMap
	 */
	@SdkDeprecated
	public static void updateAirInvocieAmount(Long invoiceType, Map<String, Object> mainMap, Map<String, Object> bodyMap) {
		// Acts only on AIR_INVOICE. It copies the main map's invoice_amount to exclude_tax_amount
		// before replacing invoice_amount with the detail's non-blank value. The order matters,
		// because copying after the replacement would lose the original amount. mainMap is changed
		// in place.
		if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
			if (!CollectionUtils.isEmpty(mainMap)) {
				mainMap.put("exclude_tax_amount", mainMap.get("invoice_amount"));
				if (!CollectionUtils.isEmpty(bodyMap)) {
					Object value = bodyMap.get("invoice_amount");
					if (value != null && !"".equals(value.toString().trim())) {
						mainMap.put("invoice_amount", value);
					}
				}
			}
		}
	}

	/**
	 * Sets proxyMark to "1" when salerName contains either Chinese marker, or when remark contains
	 * the agency marker; otherwise the key is left untouched. It must run after salerName and
	 * remark are already in the result.
	 */
	public void setProxyMark(JSONObject result) {
		if (StringUtils.isNotEmpty(result.getString("salerName"))
				&& (result.getString("salerName").contains("国家税务") || result.getString("salerName").contains("代开"))) {
			result.put("proxyMark", "1");
		}
		if (StringUtils.isNotEmpty(result.getString("remark")) && result.getString("remark").contains("代开")) {
			result.put("proxyMark", "1");
		}
	}

	public String getOrgType() {
		return orgType;
	}

	@SdkDeprecated
	public void setOrgType(String orgType) {
		this.orgType = orgType;
	}

	/**
	 * A null or non-positive id does nothing. The user comes from the bos_user cache, and its
	 * localized name and number are added. Any exception, such as a user without a name, is
	 * swallowed and leaves those keys unset.
	 */
	private void setReceiverInfo(JSONObject result, Long receiverId) {
		try {
			if (receiverId == null || receiverId <= 0) {
				return;
			}
			DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(receiverId, "bos_user");
			if (user != null) {
				result.put("receiver", user.getLocaleString("name").getLocaleValue());
				result.put("receiverNumber", user.getString("number"));
			}
		} catch (Exception e) {
		}

	}

	public void setCusFields(String cusFields) {
		this.cusFields = cusFields;
	}

	public void setExtFields(String extFields) {
		this.extFields = extFields;
	}

	private static void putTaxRecordStatus(JSONObject result, Map<String, Object> fileObject) {
		result.put("recordedStatus", fileObject.get("tax_recorded_status"));
	}

	private static void putTaxRecordPurpose(JSONObject result, Map<String, Object> fileObject) {
		result.put("recordedPurpose", fileObject.get("tax_recorded_purpose"));
	}

	/**
	 * 值为null时返回空字符串
	 * 
	 * @param result
	 * @param fileObject
	 */
	private static void putTaxRecordTime(JSONObject result, Map<String, Object> fileObject) {

		// A null time becomes an empty string, so recordedTime is always present.
		if (fileObject.get("tax_recorded_time") != null) {
			result.put("recordedTime", fileObject.get("tax_recorded_time"));
		} else {
			result.put("recordedTime", "");
		}
	}

	private static void putTaxRecordPeriod(JSONObject result, Map<String, Object> fileObject) {
		// A null period becomes an empty string, so recordedPeriod is always present.
		if (fileObject.get("tax_recorded_period") != null) {
			result.put("recordedPeriod", fileObject.get("tax_recorded_period"));
		} else {
			result.put("recordedPeriod", "");
		}

	}

	/**
	 * 设置抵扣相关信息
	 *
	 * @param result
	 * @param fileObject
	 */
	public static void setDeductionData(JSONObject result, Map<String, Object> fileObject) {
		// Static helper that copies deduction values as strings. taxPeriod is formatted as yyyy-MM
		// here, unlike the yyyyMM used in convertInviceMainInfo.
		result.put("authenticateFlag", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_flag")));
		result.put("authenticateTime", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_time")));

		result.put("deductionPurpose", DynamicObjectUtil.fieldToString(fileObject.get("deduction_purpose")));
		result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period"), "yyyy-MM"));
		result.put("selectTime", DynamicObjectUtil.fieldToString(fileObject.get("select_time")));
		result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("effective_tax_amount")));
		// notDeductibleType is added only when deductionPurpose is "2".
		if ("2".equals(result.getString("deductionPurpose"))) {
			result.put("notDeductibleType", DynamicObjectUtil.fieldToString(fileObject.get("not_deductible_type")));
		}
		String deduction_flag = DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag"));
		// An empty deduction_flag defaults to "0", so deductionFlag is always set.
		if (kd.bos.dataentity.utils.StringUtils.isEmpty(deduction_flag)) {
			deduction_flag = "0";
		}
		result.put("deductionFlag", deduction_flag);// 抵扣标记

	}

}
