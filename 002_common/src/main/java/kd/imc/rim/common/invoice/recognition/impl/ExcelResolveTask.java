/*
 * Turns one worksheet into a JSON object of row maps for import. Cell 0 of row 0 holds a
 * '#'-separated header whose second and third parts become the table name and sheet id. Row 2
 * supplies the field names, and data starts at row index 4. Each cell is read as text by
 * getStringValueFromCell. Known fields then have their Chinese or English labels mapped to codes,
 * and org numbers are resolved to org ids. A row that fails keeps the values it already has and
 * gets error markers, so the rest of the sheet is still parsed.
 */
package kd.imc.rim.common.invoice.recognition.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.SpecialTypeMarkEnum;
import kd.imc.rim.common.utils.DeductionUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Implementing Callable lets callers submit one task per sheet to an executor and collect each
 * sheet's JSONObject from the returned Future.
 */
public class ExcelResolveTask implements	Callable<JSONObject> {
	private static Log logger = LogFactory.getLog(ExcelResolveTask.class);

	/**
	 * The sheet read by call. It is set by the constructor or setSheet and must be non-null before
	 * call runs.
	 */
	private Sheet sheet;

	public ExcelResolveTask(Sheet sheet) {
		this.sheet = sheet;
	}

	/**
	 * Expects rows 0 and 2 to exist. Returns sheetName, sheetId, table and data, where data holds
	 * one map per non-null row from index 4 on. Throws a plain Exception when the header has fewer
	 * than three '#' parts.
	 */
	@Override
	public JSONObject call() throws Exception {
		// The last row index plus one keeps every row inside the loop bound below, even when the
		// sheet has gaps.
		int sheetRows = sheet.getLastRowNum() + 1;

		String sheetName = sheet.getSheetName();
		// Sized to the row count because data rows add at most one map each.
		List<Map<String, Object>> excelEntities = new ArrayList<>(sheetRows);

		Row tableRow = sheet.getRow(0);
		// A missing header cell comes back as an empty string, not null, so it splits into one
		// part and ends up in the else branch.
		String entityNameStr = getStringValueFromCell(tableRow.getCell(0));
		// 解析EXCEL表名异常，则抛出异常
		if (entityNameStr != null && entityNameStr.split("#").length >= 3) {
			// For a header like "x#invoice#S1", the table is "invoice" and the sheet id is "S1".
			// Any parts after the third are ignored.
			String entityName = entityNameStr.split("#")[1].trim();
			String sheetId = entityNameStr.split("#")[2].trim();

			// 行索引从0开始，字段名称在第三行
			int lastCellNum;
			Row filedNameRow = sheet.getRow(2);
			// 字段名称行的列数，先取出来，避免在循环中重复取值
			lastCellNum = filedNameRow.getLastCellNum();
			// 存入字段名称的列表
			List<String> fieldNameList = new ArrayList<String>(lastCellNum);
			String fieldName = null;
			// One entry is kept per column, blanks included, so index j in the data loop lines up
			// with column j of each data row.
			for (int i = 0; i < lastCellNum; i++) {
				fieldName = getStringValueFromCell(filedNameRow.getCell(i));
				fieldNameList.add(fieldName);
			}

			// 数据从第五行开始，行索引从0开始
			for (int i = 4; i < sheetRows; i++) {
				// A fresh map per row, so values never leak between rows.
				Map<String, Object> filedValueMap = new HashMap<>(lastCellNum);
				Row filedValueRow = sheet.getRow(i);
				// getRow returns null for rows that were never written, and those rows are skipped
				// without adding an entry to data.
				if (ObjectUtils.isEmpty(filedValueRow)) {
					continue;
				}
				// The try wraps the whole row. An exception in any field, including the
				// KDBizException thrown for an unknown label, stops that row's remaining fields.
				// Values already put stay in the map, and the row is still added with error
				// markers.
				try {
					for (int j = 0; j < lastCellNum; j++) {// 获取每个字段的值
						String filedName = fieldNameList.get(j);
						// 字段名不能为空
						if (!StringUtils.isBlank(filedName)) {
							// The trimmed name is used for matching below and for the error
							// message. fieldName keeps the last name reached, so the catch block
							// can report which field failed.
							fieldName = filedName.trim();
							String fieldValue = getStringValueFromCell(filedValueRow.getCell(j));
							// 去除字段值两边的空格
							if (StringUtils.isNotBlank(fieldValue)) {
								fieldValue = fieldValue.trim();
							}

							if (("time".equals(fieldName) || "time_get_on".equals(fieldName)
									|| "time_get_off".equals(fieldName))) {
								// When the cell is missing, the value stays as the empty string
								// returned for a null cell.
								if (filedValueRow.getCell(j) != null) {
									// For these time columns the cell text is taken untrimmed and
									// as the sheet shows it, so a date or time cell keeps its time
									// of day instead of becoming MM/dd/yyyy.
									fieldValue = new DataFormatter().formatCellValue(filedValueRow.getCell(j));
								}
							}
							// 校验码取后6位
							if ("check_code".equals(fieldName)) {
								// For example, "1234567890" keeps only its last six characters,
								// "567890". Shorter values are left as they are.
								if (fieldValue.length() > 6) {
									fieldValue = fieldValue.substring(fieldValue.length() - 6);
								}
							}

							if ("expense_status".equals(fieldName)) {
								// The value is never null here because the cell reader and
								// DataFormatter both return strings. An empty value passes through
								// unchanged, and any label not listed throws.
								switch (fieldValue) {
									case "未报销":
									case "Unreimbursed":
										fieldValue = "1";
										break;
									case "审核中":
									case "In Review":
										fieldValue = "30";
										break;
									case "已报销":
									case "Reimbursed":
										fieldValue = "60";
										break;
									case "已入账":
									case "Posted":
										fieldValue = "65";
										break;
									case "":
										break;
									default:
										throw new KDBizException(ResManager.loadKDString("报销状态未按指定格式填入", "ExcelResolveTask_1", "imc-rim-common"));
								}
							}

							// 勾选状态
							if ("authenticate_flag".equals(fieldName)) {
								// Same pattern as the expense status: a Chinese or English label
								// becomes a numeric code, blank stays blank, and anything else
								// throws.
								switch (fieldValue) {
									case "未勾选":
									case "Not Pre-checked":
										fieldValue = "0";
										break;
									case "预抵扣":
									case "Pre-deduction":
										fieldValue = "4";
										break;
									case "勾选":
									case "Select":
										fieldValue = "1";
										break;
									case "勾选认证":
									case "Check Authentication":
										fieldValue = "2";
										break;
									case "扫描认证":
									case "Scanning Authentication":
										fieldValue = "3";
										break;
									case "":
										break;
									default:
										throw new KDBizException(ResManager.loadKDString("勾选状态未按指定格式填入", "ExcelResolveTask_2", "imc-rim-common"));
								}
							}
							// 发票状态
							if ("invoice_status".equals(fieldName)) {
								// Codes 5 and 6 have no label here, so they can't be produced from
								// the sheet.
								switch (fieldValue) {
									case "正常":
									case "Normal":
										fieldValue = "0";
										break;
									case "失控":
									case "Out of Control":
										fieldValue = "1";
										break;
									case "作废":
									case "Voided":
										fieldValue = "2";
										break;
									case "红冲":
									case "Reversal":
										fieldValue = "3";
										break;
									case "异常":
									case "Exception":
										fieldValue = "4";
										break;
									case "部分红冲":
									case "Partial Reversal":
										fieldValue = "7";
										break;
									case "全额红冲":
									case "All Reversal":
										fieldValue = "8";
										break;
									case "":
										break;
									default:
										throw new KDBizException(ResManager.loadKDString("发票状态未按指定格式填入", "ExcelResolveTask_3", "imc-rim-common"));
								}
							}

							// 抵扣用途
							if ("deduction_purpose".equals(fieldName)) {
								switch (fieldValue) {
									case "抵扣":
									case "Deductible":
										fieldValue = "1";
										break;
									case "不抵扣":
									case "Non-deductible":
										fieldValue = "2";
										break;
									case "":
										break;
									default:
										throw new KDBizException(ResManager.loadKDString("抵扣用途未按指定格式填入", "ExcelResolveTask_4", "imc-rim-common"));
								}
							}

							// 不抵扣原因
							if ("not_deductible_type".equals(fieldName)) {
								switch (fieldValue) {
									case "用于非应税项目":
									case "For Non-taxable Project":
										fieldValue = "1";
										break;
									case "用于免税项目":
									case "For Tax-Free Project":
										fieldValue = "2";
										break;
									case "用于集体福利或者个人消费":
									case "For Company Welfare and Personal Consumption":
										fieldValue = "3";
										break;
									case "遭受非正常损失":
									case "Suffering Abnormal Losses":
										fieldValue = "4";
										break;
									case "其他":
									case "Other":
										fieldValue = "5";
										break;
									case "":
										break;
									default:
										throw new KDBizException(ResManager.loadKDString("不抵扣原因未按指定格式填入", "ExcelResolveTask_5", "imc-rim-common"));
								}
							}

							// 特定业务类型，只识别中文名称
							if ("special_type_mark".equals(fieldName)) {
								// Codes come from SpecialTypeMarkEnum rather than literals, so
								// they follow whatever that enum defines.
								switch (fieldValue) {
									case "成品油发票":
										fieldValue = SpecialTypeMarkEnum.REFINED_OIL.getCode();
										break;
									case "稀土发票":
										fieldValue = SpecialTypeMarkEnum.RARE_EARTH_ELEMENTS.getCode();
										break;
									case "机动车发票":
										fieldValue = SpecialTypeMarkEnum.MOTOR_VEHICLE.getCode();
										break;
									case "农产品收购发票":
										fieldValue = SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode();
										break;
									case "石脑油发票":
										fieldValue = SpecialTypeMarkEnum.NAPHTHA.getCode();
										break;
									case "卷烟发票":
										fieldValue = SpecialTypeMarkEnum.CIGARETTE.getCode();
										break;
									case "建筑服务发票":
										fieldValue = SpecialTypeMarkEnum.CONSTRUCTION_SERVICE.getCode();
										break;
									case "货物运输服务发票":
										fieldValue = SpecialTypeMarkEnum.FREIGHT_SERVICE.getCode();
										break;
									case "不动产销售服务发票":
										fieldValue = SpecialTypeMarkEnum.REAL_ESTATE_SALES_SERVICE.getCode();
										break;
									case "不动产经营租赁服务":
										fieldValue = SpecialTypeMarkEnum.REAL_ESTATE_MANAGEMENT_LEASING_SERVICE.getCode();
										break;
									case "代收车船税发票":
										fieldValue = SpecialTypeMarkEnum.VEHICLE_AND_VESSEL_TAX_COLLECTION.getCode();
										break;
									case "旅客运输服务发票":
										fieldValue = SpecialTypeMarkEnum.PASSENGER_TRANSPORTATION_SERVICE.getCode();
										break;
									case "自产农产品销售发票":
										fieldValue = SpecialTypeMarkEnum.SELFPRODUCED_AGRICULTURAL_PRODUCTS_SALES.getCode();
										break;
									case "通行费发票":
										fieldValue = SpecialTypeMarkEnum.TOLL_FEE.getCode();
										break;
									case "医疗服务（住院）发票":
										fieldValue = SpecialTypeMarkEnum.INPATIENT_MEDICAL_SERVICE.getCode();
										break;
									case "医疗服务（门诊）发票":
										fieldValue = SpecialTypeMarkEnum.OUTPATIENT_MEDICAL_SERVICE.getCode();
										break;
									case "拖拉机和联合收割机发票":
										fieldValue = SpecialTypeMarkEnum.TRACTOR_AND_COMBINE_HARVESTER.getCode();
										break;
									case "二手车发票":
										fieldValue = SpecialTypeMarkEnum.USERED_CAR.getCode();
										break;
									case "光伏收购发票":
										fieldValue = SpecialTypeMarkEnum.PHOTOVOLTAIC_ACQUISITION.getCode();
										break;
									case "出口发票":
										fieldValue = SpecialTypeMarkEnum.EXPORT.getCode();
										break;
									case "农产品发票":
										fieldValue = SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS.getCode();
										break;
									case "稀土矿产品发票":
										fieldValue = SpecialTypeMarkEnum.RARE_EARTH_MINERAL_PRODUCTS.getCode();
										break;
									case "稀土产成品发票":
										fieldValue = SpecialTypeMarkEnum.RARE_EARTH_PRODUCTS.getCode();
										break;
									case "":
										break;
									default:
										throw new KDBizException(ResManager.loadKDString("特定业务类型未按指定格式填入", "ExcelResolveTask_10", "imc-rim-common"));
								}
							}

							// 是否可抵扣 不可抵扣/可抵扣
							if ("deduction_flag".equals(fieldName)) {
								// "Deductible" also appears under deduction_purpose. Each switch
								// is reached only for its own field name, so the label maps
								// separately in each.
								switch (fieldValue) {
									case "不可抵扣":
									case "Nondeductible":
										fieldValue = "0";
										break;
									case "可抵扣":
									case "Deductible":
										fieldValue = "1";
										break;
									case "":
										break;
									default:
										throw new KDBizException(ResManager.loadKDString("是否可抵扣未按指定格式填入", "ExcelResolveTask_6", "imc-rim-common"));
								}
							}

							// 旅客运输抵扣状态
							if ("transport_deduction".equals(fieldName)) {
								switch (fieldValue) {
									case "预抵扣":
									case "Pre-deduction":
										fieldValue = "2";
										break;
									case "已抵扣":
									case "Deducted":
										fieldValue = "1";
										break;
									case "未抵扣":
									case "Not Deducted":
										fieldValue = "0";
										break;
									case "":
										break;
									default:
										throw new KDBizException(ResManager.loadKDString("旅客运输抵扣状态未按指定格式填入", "ExcelResolveTask_7", "imc-rim-common"));
								}
							}

							// 是否签收
							if ("original_state".equals(fieldName)) {
								switch (fieldValue) {
									case "已签收":
									case "Acknowledged":
										fieldValue = "1";
										break;
									case "未签收":
									case "Not Signed":
										fieldValue = "0";
										break;
									case "":
										break;
									default:
										throw new KDBizException(ResManager.loadKDString("是否签收未按指定格式填入", "ExcelResolveTask_8", "imc-rim-common"));
								}
							}

							// 组织编码转换为组织id
							if ("org.number".equals(fieldName)) {
								// The lookup runs twice and stores the same id, or null when no
								// org matches, under both keys. The raw number is still saved
								// under "org.number" further down.
								filedValueMap.put("org", getOrgId(fieldValue));
								filedValueMap.put("org_id", getOrgId(fieldValue));
							}
							if ("tax_org.number".equals(fieldName)) {
								filedValueMap.put("tax_org", getOrgId(fieldValue));
							}

							// 航空运输电子客票行程单费用处理
							if (("airport_construction_fee".equals(fieldName) || "fuel_surcharge".equals(fieldName)
									|| "insurance_premium".equals(fieldName)) && ObjectUtils.isEmpty(fieldValue)) {
								fieldValue = BigDecimal.ZERO.toString();
							}

							// 发票来源枚举值转换
							if ("invoice_source".equals(fieldName)) {
								// The mapping is done by DeductionUtils. The value placed in the
								// map is whatever it returns.
								fieldValue = DeductionUtils.convertInvoiceSource(fieldValue);
							}

							// 发票风险等级枚举值转换
							if ("invoice_risk_level".equals(fieldName)) {
								fieldValue = DeductionUtils.convertInvoiceRiskLevel(fieldValue);
							}

							// 按原字段名保存字段值
							filedValueMap.put(filedName, fieldValue);
						}
					}
				} catch (Exception e) {
					// i + 1 turns the zero-based index into the row number the spreadsheet shows.
					// For example, i = 4 is logged as row 5.
					logger.error("ExcelResolveTask-解析" + (i + 1) + "行，参数名为：" + fieldName + "的字段出错{}", e);
					filedValueMap.put("isResolveError", Boolean.TRUE);
					filedValueMap.put("resolveErrorMsg", String.format(ResManager.loadKDString("解析字段%1$s出错，请检查该字段格式是否正确", "ExcelResolveTask_9",
							"imc-rim-common", new Object[0]), fieldName));
				}
				// Set on every row, including rows that failed, after the field loop. It would
				// overwrite a header column with the same name.
				filedValueMap.put("collect_type", "10");
				excelEntities.add(filedValueMap);
			}
			JSONObject sheetDataJson = new JSONObject();
			sheetDataJson.put("sheetName", sheetName);
			sheetDataJson.put("sheetId", sheetId);
			sheetDataJson.put("table", entityName);
			// Serializing and parsing back turns the HashMaps into fastjson JSONObjects inside a
			// JSONArray.
			sheetDataJson.put("data", JSONArray.parseArray(JSONObject.toJSONString(excelEntities)));
			return sheetDataJson;
		} else {
			// Reached when the header has fewer than three '#' parts, including when cell 0 of row
			// 0 is empty.
			throw new Exception(ResManager.loadKDString("解析excel异常：第一行表名解析失败", "ExcelResolveTask_0", "imc-rim-common", new Object[0]));
		}
	}

	/**
	 * Queries bos_org for the id of the org whose number equals the given value. Returns null when
	 * no row matches, including for a blank number.
	 */
	public Object getOrgId(String number) {
		QFilter filter = new QFilter("number", "=", number);
		DynamicObject obj = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[] { filter });
		if (obj != null) {
			return obj.get("id");
		}
		return null;
	}

	/**
	 * Never returns null. STRING cells return their text untrimmed. Date-formatted numbers become
	 * MM/dd/yyyy, which drops the time of day. Other numbers return plain decimal text. BOOLEAN
	 * gives "true" or "false". FORMULA returns the formula text, not its result. BLANK, ERROR and
	 * a null cell give "".
	 */
	private static String getStringValueFromCell(Cell cell) {
		// SimpleDateFormat is not thread-safe. A local instance avoids sharing one across tasks
		// that run on different threads.
		SimpleDateFormat sFormat = new SimpleDateFormat("MM/dd/yyyy");
		String cellValue = "";
		if (cell == null)
			return cellValue;
		if (cell.getCellType() == CellType.STRING) {
			cellValue = cell.getStringCellValue();
		} else if (cell.getCellType() == CellType.NUMERIC) {
			if (DateUtil.isCellDateFormatted(cell)) {
				double d = cell.getNumericCellValue();
				Date date = DateUtil.getJavaDate(d);
				cellValue = sFormat.format(date);
			} else {
				// 使用BigDecimal避免精度丢失
				cellValue = new BigDecimal(String.valueOf(cell.getNumericCellValue())).stripTrailingZeros().toPlainString();
				return cellValue.trim();
			}
		} else if (cell.getCellType() == CellType.BLANK) {
			cellValue = "";
		} else if (cell.getCellType() == CellType.BOOLEAN) {
			cellValue = String.valueOf(cell.getBooleanCellValue());
		} else if (cell.getCellType() == CellType.ERROR) {
			cellValue = "";
		} else if (cell.getCellType() == CellType.FORMULA) {
			cellValue = cell.getCellFormula();
		}
		return cellValue;
	}

	/**
	 * 将double保留13位小数
	 */
	private static double roundTo13Decimals(double value) {
		// Scales by 10^13, rounds to a long and scales back. For example, 0.1 + 0.2 =
		// 0.30000000000000004 becomes 0.3.
		double scale = Math.pow(10, 13);
		// 最多保留13位小数
		return Math.round(value * scale) / scale;
	}

	public Sheet getSheet() {
		return sheet;
	}

	/**
	 * Replaces the sheet that the next call will parse.
	 */
	public void setSheet(Sheet sheet) {
		this.sheet = sheet;
	}
}
