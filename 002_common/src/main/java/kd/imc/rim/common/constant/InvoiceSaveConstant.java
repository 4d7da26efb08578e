/*
 * Collects the key names for flags kept in an invoice's ext_info JSON text, JSON keys and values
 * for the save request, and the options used when a duplicate invoice is found. isMatchFromExtInfo
 * reads the ext_info field of an invoice DynamicObject and reports whether a given key, such as
 * EXT_DEDUCTION_FLAG, holds "1".
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public class InvoiceSaveConstant {

	// 扩展字段：是否勾选标识
	public static String EXT_DEDUCTION_FLAG = "DF";
	// 扩展字段：票面是否勾选标识
	public static String EXT_BILL_DEDUCTION_FLAG = "BILL_DF";
	// 扩展字段：修改时是否勾选标识
	public static String EXT_MODIFY_DEDUCTION_FLAG = "MODIFY_DF";
	// 扩展字段：原发票是否勾选标识
	public static String EXT_ORIGINAL_DEDUCTION_FLAG = "ORIGINAL_DF";
	// 扩展字段：替换时原发票勾选金额
	public static String EXT_ORIGINAL_DEDUCTION_TAX_AMOUNT = "ORIGINAL_DF_TAX_AMOUNT";
	// 扩展字段：是否自动勾选标识
	public static String EXT_AUTO_GX_FLAG = "AUTO_GX";
	// 扩展字段：是否自动入账标识
	public static String EXT_AUTO_RZ_FLAG = "AUTO_RZ";

	// 扩展字段:农产品抵扣
	public static String EXT_AGRIC_DOWN_FLAG = "ADF";
	// 扩展字段:发票来源
	public static String EXT_INVOICE_RESOURCE = "IR";

	// 字段：是否勾选标识
	public static String FIELD_DEDUCTION_FLAG = "deduction_flag";

	// 发票重复时选项
	public static String REPLACEORG_OVERRIDE = "0";
	/**
	 * The three duplicate-invoice options are the strings "0", "1" and "2", so callers must
	 * compare them as strings, not as numbers.
	 */
	public static String REPLACEORG_BUYERTAX = "1";
	public static String REPLACEORG_INTERCEPT = "2";

	// JSON KEY : 录入来源
	public static String INVOICE_SAVE_FROM = "invoiceSaveFrom";
	// 录入来源：历史数据
	public static String INVOICE_SAVE_FROM_VALUE = "hisData";

	// JSON KEY : 操作人
	public static String OPERATE_USER_ID = "operate_user";

	// 扩展字段：当前文件类型
	public static String EXT_FILETYPE_NOW = "FILE_TYPE";

	/**
	 * 以下与保存相关
	 **/
	// 一致性对比结果
	public static String EXT_EINVOICE_COMPARE_RESULT = "EINVOICE_COMPARE_RESULT";
	// 保存方式：普通保存
	public static String SAVE_METHOD_SAVE = "save";
	// 保存方式：保存无需检查
	public static String SAVE_METHOD_SAVEUNCHECK = "saveUcheck";

	// JSON KEY : 保存方式
	public static String PARAM_SAVE_METHOD = "saveMethod";
	// JSON KEY : 发票唯一键
	public static String PARAM_INVOICE_UNIQUE_KEY = "invoiceUniqueKey";
	// 是否在扩展字段找到该名称的值，且内容为 1
	public static boolean isMatchFromExtInfo(DynamicObject mainObj, String matchKey) {
		// A null object or an empty key gives false without reading anything.
		if (null != mainObj && !StringUtils.isEmpty(matchKey)) {
			String extInfo = mainObj.getString("ext_info");
			JSONObject extObject = null;
			if (!StringUtils.isEmpty(extInfo)) {
				try {
					extObject = JSONObject.parseObject(extInfo);
				} catch (Exception e) {
					// Text that is not valid JSON is treated as an empty object, so the method
					// returns false rather than throwing.
					extObject = new JSONObject();
				}
			} else {
				// A missing or empty ext_info counts as "not set", which is the same answer as a
				// flag holding any value other than "1".
				return false;
			}
			// getString turns a numeric 1 into "1", so both {"DF":"1"} and {"DF":1} match for key
			// "DF". {"DF":"0"}, {"DF":"true"} or a missing key give false.
			boolean isMach = "1".equals(extObject.getString(matchKey));
			return isMach;
		}
		return false;
	}

}
