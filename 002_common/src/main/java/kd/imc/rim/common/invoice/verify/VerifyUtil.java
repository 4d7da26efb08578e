/*
 * Verifies stored invoices and updates their status after verification. The verifyBy* entry points
 * load invoice rows through the query* methods, and queryDetail joins each main record with its
 * detail, file and voucher records. verify flattens each record set into one map and runs the
 * configured rule items against it. It returns one JSON result per invoice, carrying the most
 * severe warning level found. isPersonInvoice and isTaxBlackListInvoice add flags that the rules
 * read. The updateDataStatus, updateInvoiceDelStatus and updateBatchDataStatus overloads all end
 * in updateBatchInvoiceDelStatus, which sets records to not deleted and restores the original-copy
 * state saved before verification.
 */
package kd.imc.rim.common.invoice.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.dto.VerifyItem;
import kd.imc.rim.common.invoice.verify.dto.VerifyQFilter;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.CurrencyUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.compress.utils.Lists;

/**
 * Only static helpers; the only shared state is the logger and the compiled patterns, so callers
 * need no instance and no call order.
 */
public class VerifyUtil {

    private static Log logger = LogFactory.getLog(VerifyUtil.class);
    
    /**
     * 任意位置
     */
    public static final Pattern ANY_POSITION = Pattern.compile(".*(公司|中心|地质局|事务所|协会|有限合伙|医院|公安局|集团|超市|厂（|厂\\(|企业（|企业\\(|（有限|\\(有限).*");
    /**
     * 以...结尾
     */
    public static final Pattern END_WITH = Pattern.compile(
            ".*(海鲜城|宾馆|机场|经销处|支队|小学|中学|大学|代理|组织|机关|幼儿园|办事处|学校|办公室|家具城|养殖场|商场|西饼屋|药房|工作室|球馆|公园|军事代表室|部队|海关|餐厅|面馆|包子铺|试验室|报社)$");
    /**
     * 以...结尾, 且字符长度大于5时使用
     */
    public static final Pattern END_WITH_LESS_5 = Pattern.compile(".*(厂|店|部|局|会|所|院|行|站|社)$");
    /**
     * 手机号码
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^1([358][0-9]|4[579]|66|7[0135678]|9[89])[0-9]{8}$");
    /**
     * 18位或15位身份证号码
     */
    private static final Pattern IDENTITY_NO_PATTERN = Pattern.compile("(^[1-9]\\d{5}(18|19|([23]\\d))\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$)|(^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{2}[0-9Xx]$)");

	/**
	 * 根据单据的主键id进行验真
	 * 
	 * @param convertFlag 为true时对结果进行格式转换
	 */
	public static JSONArray verifyByMainIds(Map<String, Object> param, List<Long> idList, List<Long> uncheckIdList, boolean convertFlag) {
		// Saved and unverified invoices are loaded into one list, with unverified ones after saved
		// ones. When both id lists are empty the query returns null, and verify turns that into an
		// empty array.
		List<Map<String, DynamicObject>> dataList = queryInvoiceDynamicObjectByMainIds(idList, uncheckIdList);
		return verify(param, dataList, convertFlag);
	}
	
	/**
	 * 根据单据的主键id进行验真
	 * 
	 * @param convertFlag 为true时对结果进行格式转换
	 */
	public static JSONArray verifyByMainIds(Map<String, Object> param, List<Long> idList, boolean convertFlag) {
		// Loads only rim_invoice records; ids with no stored record are simply absent from the
		// result.
		List<Map<String, DynamicObject>> dataList = queryInvoiceDynamicObjectByMainIds(idList);
		return verify(param, dataList, convertFlag);
	}

	/**
	 * 根据单据的唯一标识进行验真
	 */
	public static JSONArray verifyBySerialNos(Map<String, Object> param, List<String> serialList, boolean convertFlag) {
		// Loads through the overload that reads file data from the cache first; the verified array
		// is then passed with param to VerifyService.verifySequenceNo.
		List<Map<String, DynamicObject>> dataList = queryInvoiceDynamicObjectBySerialNos(serialList);
		JSONArray result = verify(param, dataList, convertFlag);
		return VerifyService.verifySequenceNo(param, result);
	}

	/**
	 * 校验
	 * 
	 * @param convertFlag 为true时对结果进行格式转换
	 */
	private static JSONArray verify(Map<String, Object> param, List<Map<String, DynamicObject>> dataList, boolean convertFlag) {
		JSONArray resultArray = new JSONArray();
		// Returning early avoids the config lookup and the expense query when there is nothing to
		// verify.
		if (dataList == null || dataList.isEmpty()) {
			return resultArray;
		}
		// The verify config comes from param; a missing "resource" entry becomes the text "null"
		// through String.valueOf.
		JSONObject config = VerifyService.getVerfifyConfig(param);
		String resource = String.valueOf(param.get("resource"));
		// Expense info is fetched once for all invoices and looked up by serial number inside the
		// loop.
		Map<String, Map<String, Object>> expenseInfoMap = queryExpenseInfo(param, dataList);
		
		// Snapshots the buyer names as originalBuyerName before any rule runs, as a new array
		// object rather than a reference to the entry in param.
		if (param.get("buyer_name") instanceof JSONArray) {
			param.put("originalBuyerName", ((JSONArray) param.get("buyer_name")).clone());
        }
        // A fastjson JSONArray is also a List, so for one this branch runs too and replaces the
        // clone with a fresh JSONArray copy.
        if (param.get("buyer_name") instanceof List) {
            param.put("originalBuyerName", new JSONArray(new ArrayList((List) param.get("buyer_name"))));
        }

		for (Map<String, DynamicObject> map : dataList) {
			DynamicObject mainObj = map.get("main");
			String serialNo = mainObj.getString("serial_no");
			Long invoiceType = null;
			// invoice_type may hold a reference object or a plain id; if reading it as an object
			// fails, the value is read as a long instead.
			try{
				DynamicObject invoiceTypeObj = mainObj.getDynamicObject("invoice_type");
				invoiceType = invoiceTypeObj.getLong("id");
             }catch (Exception e){
            	 invoiceType = mainObj.getLong("invoice_type");
             }
			//转换成map进行验真
			Map<String,Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj); 
			//明细、文件同理
			Map<String,Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(map.get("file"));
			Map<String,Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(map.get("detail"));
			Map<String,Object> xbrlMap = DynamicObjectUtil.dynamicObjectToMap(map.get("xbrl"));
			InvoiceConvertService.putAll(mainMap, fileMap);
			InvoiceConvertService.putAll(mainMap, bodyMap);
			InvoiceConvertService.putAll(mainMap, xbrlMap);
			
			//按明细信息更新航空票据金额
			InvoiceConvertService.updateAirInvocieAmount(invoiceType, mainMap, bodyMap);
			
			//增加个人发票标识
			mainMap.put("personFlag", VerifyUtil.isPersonInvoice(mainMap));
			//增加是否在税务黑名单
			mainMap.put("tax_blacklist", VerifyUtil.isTaxBlackListInvoice(mainMap));
			//配置使用
			mainMap.put("id",mainObj.getLong("id"));
			// Rule items are chosen from mainMap, so personFlag, tax_blacklist and id must already
			// be set on it before this call.
			List<VerifyItem> list = VerifyService.getVerifyItem(config, param, mainMap);
			JSONObject result = null;
			// With convertFlag the map goes through the type-specific converter and mainId is
			// added; otherwise the result is a raw copy of mainMap taken at this point.
			if (convertFlag) {
                InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType, resource);
                result = convertService.convert(mainMap);
                result.put("mainId", mainObj.getLong("id"));
			} else {
				result = new JSONObject();
				result.putAll(mainMap);
			}
			
			//可用金额
			Map<String, Object> expenseInfo = expenseInfoMap.get(serialNo);
			mainMap.put("availableAmount", expenseInfo.get("availableAmount"));
			mainMap.put("expenseBillList", expenseInfo.get("expenseBillList"));
			result.put("availableAmount", DynamicObjectUtil.fieldToString(expenseInfo.get("availableAmount")));
			List<VerifyResultDto> resultList = new ArrayList<VerifyResultDto>(8);
			// Levels are numeric strings, where a smaller number is more severe; "3" is the
			// starting value when no item reports. For example, items reporting "2" and then "1"
			// leave level at "1".
			String level = "3";
			for (VerifyItem item : list) {
				//1、对自定义配置规则进行空值漏验处理
				if("custom_config".equals(item.getConfigType())){
					//1.1排除发票票种和空属性后没有条件则跳过
					List<VerifyQFilter> filterList = item.getFilterList();
					// A custom rule whose filters are all on invoice_type or have no property has
					// nothing to test, so it is skipped rather than compared.
					List<VerifyQFilter> collect = filterList.stream().filter(f-> !"invoice_type".equals(f.getProperty())).filter(e -> !StringUtils.isEmpty(e.getProperty())).collect(Collectors.toList());
					if(collect.isEmpty()){
						continue;
					}
					item.setFilterList(filterList);
				}
				// 2、执行配置验真
				VerifyResultDto dto = VerifyService.compare(item, param, mainMap);
				if (dto != null) {
					resultList.add(dto);
					//告警级别取最高危险级别返回
					if (Integer.parseInt(dto.getConfig()) < Integer.parseInt(level)) {
						level = dto.getConfig();
					}
				}
			}
			// The level, the messages in plain and HTML form, the item results and invoice_info
			// are attached to each invoice's result.
			result.put("errorLevel", level);
			result.put("validateMessage", VerifyService.getResultMsg(resultList));
			result.put("verifyResult", resultList);
			result.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
			result.put("invoice_info", mainMap.get("invoice_info"));
			resultArray.add(result);
		}
		return resultArray;
	}

	/**
	 * 查询发票的可用金额等报销信息
	 */
	private static Map<String, Map<String, Object>> queryExpenseInfo(Map<String, Object> param,
			List<Map<String, DynamicObject>> dataList) {
		// Collects serial numbers and each invoice's total keyed by serial number; the service
		// looks up available amounts against these totals.
		List<String> serialNoList = new ArrayList<>(dataList.size());
		Map<String, BigDecimal> invoiceTotalMap = new HashMap<>(dataList.size());
		dataList.forEach(map -> {
			DynamicObject mainObj = map.get("main");
			serialNoList.add(mainObj.getString("serial_no"));
			invoiceTotalMap.put(mainObj.getString("serial_no"), mainObj.getBigDecimal("total_amount"));
			// 如果是外币发票，精度需要处理
			Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainObj.get("invoice_type"));
			// For invoice types that carry a currency, the total is reformatted to that currency's
			// amount precision before it is stored.
			if (InputInvoiceTypeEnum.containCurrencyId(invoiceType)) {
			    Object currencyIdObj = null;
			    // Some entities have no currencyid field; the exception is ignored and a null
			    // currency value is passed on.
			    try {
                     currencyIdObj = mainObj.get("currencyid");
                } catch (Exception e) {
                    // 取不到币别字段时忽略
                }
				long currencyId = DynamicObjectUtil.getDynamicObjectLongValue(currencyIdObj);
				int precision = CurrencyUtils.getAmtPrecision(currencyId);
				String format = CurrencyUtils.getFormatByPrecision(precision);
				String totalAmountStr = DynamicObjectUtil.fieldToString(mainObj.getBigDecimal("total_amount"), format);
				invoiceTotalMap.put(mainObj.getString("serial_no"), BigDecimalUtil.transDecimal(totalAmountStr));
			}
		});
		Map<String, Map<String, Object>> expenseInfoMap = VerifyService.queryExpenseInfo(serialNoList, invoiceTotalMap, param);
		return expenseInfoMap;
	}

	/**
	 * @param idList 发票 SerialNo [list]
	 * @return
     *  key main detail file xbrl
	 */
	public static List<Map<String, DynamicObject>> queryInvoiceDynamicObjectBySerialNos(List<String> idList, boolean fileCache) {
		// Loads every rim_invoice field; results follow the order the records load in, not the
		// order of idList.
		QFilter serialFilter = new QFilter("serial_no", "in", idList);
		String mainFields = MetadataUtil.getFields("rim_invoice");
		DynamicObject[] mainCollection = BusinessDataServiceHelper.load("rim_invoice", mainFields, new QFilter[] {serialFilter});
		
		List<Map<String, DynamicObject>> invoiceList = queryDetail(idList, serialFilter, mainCollection, fileCache);
		return invoiceList;
	}

	/**
	 * Keeps the older signature and always reads file data from the cache first.
	 */
	@SdkDeprecated
	public static List<Map<String, DynamicObject>> queryInvoiceDynamicObjectBySerialNos(List<String> idList) {
		return queryInvoiceDynamicObjectBySerialNos(idList, true);
	}
	
	/**
	 * Returns converted invoice data for the given saved and unverified ids without running any
	 * rule, wrapped in a success object under "data".
	 */
	public static Map<String, Object> noVerify(List<Long> mainIdList, List<Long> uncheckIdList, String resource) {
		List<Map<String, DynamicObject>> list = queryInvoiceDynamicObjectByMainIds(mainIdList, uncheckIdList);
		logger.info("openservice noVerify list:{}", list);
		JSONArray data = new JSONArray();

		for (Map<String, DynamicObject> map : list) {
			DynamicObject mainObj = map.get("main");
            // Same fallback as in verify: invoice_type is read as a reference object first and as
            // a plain id if that fails.
            Long invoiceType = null;
            try{
                DynamicObject invoiceTypeObj = mainObj.getDynamicObject("invoice_type");
                invoiceType = invoiceTypeObj.getLong("id");
            }catch (Exception e){
                invoiceType = mainObj.getLong("invoice_type");
            }
			// The resource is set after the converter is created because this overload of
			// newInstance takes only the type.
			InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
			convertService.setResource(resource);
			Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj); 
			Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(map.get("file"));
			Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(map.get("detail"));
			Map<String, Object> xbrlMap = DynamicObjectUtil.dynamicObjectToMap(map.get("xbrl"));
			InvoiceConvertService.putAll(mainMap, fileMap);
			InvoiceConvertService.putAll(mainMap, bodyMap);
			InvoiceConvertService.putAll(mainMap, xbrlMap);
			
			
			JSONObject json = convertService.convert(mainMap);
			data.add(json);
		}
		Map<String, Object> result = ResultContant.createSuccessJSONObject();
		result.put("data", data);
		return result;
	}
	
	/**
	 * 根据唯一标识查询发票相关信息
	 */
	public static Map<String, DynamicObject> queryInvoiceDynamicObjectBySerialNo(String serialNo) {
		// 查询主表
		QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
		// Unlike the batch loaders, this is a plain query with no unverified-table fallback, no
		// file cache and no voucher lookup, and it reads fewer file fields.
		String mainFields = MetadataUtil.getFields("rim_invoice");
		DynamicObject mainInvoice = QueryServiceHelper.queryOne("rim_invoice", mainFields, new QFilter[] { serialFilter });
		// 定义放数据的map
		Map<String, DynamicObject> mainDetailMap = new HashMap<>(2);
		// An unknown serial number yields an empty map, not null.
		if (mainInvoice == null) {
			return mainDetailMap;
		}
		// The flat query row holds invoice_type as an id, so it is read directly as a long.
		Long invoiceType = mainInvoice.getLong("invoice_type");
		String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
		String tenantNo = TenantUtils.getTenantNo();
		// 查询明细表
		DynamicObject[] detail = InvoiceQueryService.loadBySerialNo(entity, tenantNo, new String[] { serialNo });
		DynamicObject detailInvoice = null;
		// Only the first detail record and the first file row are kept.
		if (detail != null && detail.length > 0) {
			detailInvoice = detail[0];
		}
		mainDetailMap.put("main", mainInvoice);
		mainDetailMap.put("detail", detailInvoice);
		// 查询文件集合
		DynamicObjectCollection fileCollection = QueryServiceHelper.query("rim_invoice_file",
				"serial_no,file_hash,original_type,original_filename,pdf_url,ofd_url,image_url,snapshot_url,icon_url,rotation_angle,region,pixel", new QFilter[] { serialFilter });
		if (!CollectionUtils.isEmpty(fileCollection)) {
			mainDetailMap.put("file", fileCollection.get(0));
		}
		return mainDetailMap;

	}
	
	/**
	 * 根据主表id查询已保存发票和未查验发票 的集合
	 */
	public static List<Map<String, DynamicObject>> queryInvoiceDynamicObjectByMainIds(List<Long> idList, List<Long> uncheckIdList) {
		// Stays null unless idList is non-empty; if both lists are empty the method returns null.
		List<Map<String, DynamicObject>> invoiceList = null;
		if (!CollectionUtils.isEmpty(idList)) {
			QFilter idFilter = new QFilter("id", "in", idList);
			String mainFields = MetadataUtil.getFields("rim_invoice");
			DynamicObject[] mainCollection = BusinessDataServiceHelper.load("rim_invoice", mainFields, new QFilter[] { idFilter });
			// Serial numbers come from the records that actually loaded, so ids with no record
			// drop out of the detail queries.
			List<String> serialNoList = Arrays.asList(mainCollection).stream().map(s -> s.getString("serial_no"))
					.collect(Collectors.toList());

			QFilter serialFilter = new QFilter("serial_no", "in", serialNoList);
			invoiceList = queryDetail(serialNoList, serialFilter, mainCollection, true);
		} 
		if (!CollectionUtils.isEmpty(uncheckIdList)) {
			QFilter idFilter = new QFilter("id", "in", uncheckIdList);
			String uncheckMainFields = MetadataUtil.getFields("rim_invoice_uncheck");
			DynamicObject[] mainCollection = BusinessDataServiceHelper.load("rim_invoice_uncheck", uncheckMainFields,
					new QFilter[] { idFilter });
			// 查询未查验发票详情的数据
			List<Map<String, DynamicObject>> uncheckinvoiceList = queryUncheckDetail(mainCollection);
			// With no saved invoices the unverified list is returned directly; otherwise it is
			// appended after the saved ones.
			if (invoiceList == null) {
				return uncheckinvoiceList;
			}
			invoiceList.addAll(uncheckinvoiceList);
		}
		return invoiceList;
	}
	
	/**
	 * 查询未查验发票详情的数据
	 */
	private static List<Map<String, DynamicObject>> queryUncheckDetail(DynamicObject[] mainCollection) {
		// One map per unverified record, in load order.
		List<Map<String, DynamicObject>> invoiceList = new ArrayList<>(mainCollection.length);
		for (DynamicObject object : mainCollection) {
			// 查询未查验发票详情的数据
			Map<String, DynamicObject> uncheckDetail = getUncheckDetail(object);
			invoiceList.add(uncheckDetail);
		}
		return invoiceList;
	}

    /**
     * Rebuilds detail and file records for an unverified invoice from the JSON in
     * invoice_detail_tag, which holds "detail" and "file" objects. The detail entity is chosen by
     * invoice type. Any failure is only logged, and the map then holds just "main", so callers
     * always get a non-null map.
     */
    public static  Map<String, DynamicObject> getUncheckDetail(DynamicObject object){
        Map<String, DynamicObject> map = new HashMap<>(4);
        map.put("main", object);
        try{
            String detalJson = object.getString("invoice_detail_tag");
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(object.get("invoice_type"));
            if (StringUtils.isNotEmpty(detalJson)) {
                String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
                JSONObject detailFile = JSONObject.parseObject(detalJson);
                JSONObject invoiceDetailJson = detailFile.getJSONObject("detail");
                JSONObject fileObjectJson = detailFile.getJSONObject("file");
                DynamicObject invoiceObject = BusinessDataServiceHelper.newDynamicObject(entity);
                DynamicObject fileObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
                map.put("detail" , DynamicObjectUtil.jsonToDynamicObject(invoiceDetailJson, invoiceObject));
                map.put("file" , DynamicObjectUtil.jsonToDynamicObject(fileObjectJson, fileObject));
            }
        }catch (Exception e){
            logger.info("未查验发票明细test" + e);
        }
	    return map;
    }
	
	/**
	 * 根据主表id查询发票集合
	 */
	public static List<Map<String, DynamicObject>> queryInvoiceDynamicObjectByMainIds(List<Long> idList) {
		// No empty check here, unlike the two-list overload.
		QFilter idFilter = new QFilter("id", "in", idList);
		String mainFields = MetadataUtil.getFields("rim_invoice");
		DynamicObject[] mainCollection = BusinessDataServiceHelper.load("rim_invoice", mainFields, new QFilter[] { idFilter });
		List<String> serialNoList = Arrays.asList(mainCollection).stream().map(s -> s.getString("serial_no"))
				.collect(Collectors.toList());
		QFilter serialFilter = new QFilter("serial_no", "in", serialNoList);
		List<Map<String, DynamicObject>> invoiceList = queryDetail(serialNoList, serialFilter, mainCollection, true);
		return invoiceList;
	}
	
	private static List<Map<String, DynamicObject>> queryDetail(List<String> serialNoList, QFilter serialFilter,
			DynamicObject[] mainCollection, boolean fileCache) {
		// Groups serial numbers by detail entity so each entity is loaded once. Unverified detail
		// then replaces stored detail where needed, and cached file data takes precedence over
		// file rows. The result holds one map per main record, in load order, with keys main,
		// detail, file and xbrl; absent parts are null.
		List<Map<String, DynamicObject>> invoiceList = new ArrayList<>(mainCollection.length);

		Map<String, List<String>> typeSerialMap = Maps.newHashMapWithExpectedSize(mainCollection.length);
		List<String> unchekNoList = new ArrayList<>(8);
        List<String> mainSerialNos = Lists.newArrayList();
		for (DynamicObject obj : mainCollection) {
		    // invoice_type must load as a reference object here, because its id selects the detail
		    // entity.
		    DynamicObject invoiceTypeObj = obj.getDynamicObject("invoice_type");
			String entity = InputInvoiceTypeEnum.getEntity(invoiceTypeObj.getLong("id"));
			List<String> list = typeSerialMap.get(entity);
			if (list == null) {
				list = new ArrayList<>(8);
			}
			String checkStatus = obj.getString("check_status");
			String serialNo = obj.getString("serial_no");
			mainSerialNos.add(serialNo);
			// Types that need checking but whose check_status is not "1" have their detail taken
			// from the unverified table below.
			if (InputInvoiceTypeEnum.needCheck(invoiceTypeObj.getLong("id")) && !"1".equals(checkStatus)) {
				unchekNoList.add(serialNo);
			}
			list.add(obj.getString("serial_no"));
			typeSerialMap.put(entity, list);
		}
		String tenantNo = TenantUtils.getTenantNo();
		Map<String, DynamicObject> bodyMap = new HashMap<>(16);
		for (Map.Entry<String, List<String>> entry : typeSerialMap.entrySet()) {
			// One load per detail entity, with the entity's serial numbers as an array; results
			// are keyed by serial number.
			DynamicObject[] dynamics = InvoiceQueryService.loadBySerialNo(entry.getKey(), tenantNo,
					entry.getValue().toArray(new String[entry.getValue().size()]));
			if (dynamics != null) {
				for (DynamicObject obj : dynamics) {
					bodyMap.put(obj.getString("serial_no"), obj);
				}
			}
		}
		// Only serials flagged above are queried; a rebuilt detail replaces any stored detail in
		// bodyMap for the same serial.
		if (!unchekNoList.isEmpty()) {
			QFilter filter = new QFilter("serial_no", "in", unchekNoList);
			String uncheckFields = MetadataUtil.getFields("rim_invoice_uncheck");
			DynamicObject[] uncheckCollection = BusinessDataServiceHelper.load("rim_invoice_uncheck", uncheckFields,
					new QFilter[] { filter });
			// 查询未查验发票详情的数据
			if (uncheckCollection != null) {
				for (DynamicObject obj : uncheckCollection) {
					Map<String, DynamicObject> uncheckDetail = VerifyUtil.getUncheckDetail(obj);
					// Records without usable detail JSON keep whatever stored detail was found, if
					// any.
					if (uncheckDetail != null && uncheckDetail.get("detail") != null) {
						bodyMap.put(obj.getString("serial_no"), uncheckDetail.get("detail"));
					}
				}
			}
		}
		// This file query reads more URL fields than the single-serial lookup.
		DynamicObjectCollection fileCollection = QueryServiceHelper.query("rim_invoice_file",
				"serial_no,file_hash,original_type,original_filename,pdf_url,ofd_url,image_url,snapshot_url,xml_url,icon_url,rotation_angle,region,pixel"
                    + ",tax_pdf_url,tax_ofd_url,tax_xml_url", new QFilter[] { serialFilter });
		Map<String, DynamicObject> fileMap = new HashMap<String, DynamicObject>(fileCollection.size());
		// Cached file data is read only for the serials in serialNoList and only when fileCache is
		// set; it fills fileMap before the file rows are merged.
		if (serialNoList != null && fileCache) {
			for (String serialNo : serialNoList) {
				// The cache holds a JSON object per serial under the key "FileCache:" plus the
				// serial number; it is copied field by field into a new file record.
				String str = CacheHelper.get("FileCache:" + serialNo);
				if (StringUtils.isNotEmpty(str)) {
					JSONObject json = JSONObject.parseObject(str);
					DynamicObject fileObj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
					fileObj.set("serial_no", serialNo);
					fileObj.set("original_type", json.getString("original_type"));
					fileObj.set("original_filename", json.getString("original_filename"));
					fileObj.set("pdf_url", json.getString("pdf_url"));
					fileObj.set("ofd_url", json.getString("ofd_url"));
					fileObj.set("image_url", json.getString("image_url"));
					fileObj.set("snapshot_url", json.getString("snapshot_url"));
					fileObj.set("xml_url", json.getString("xml_url"));
					fileObj.set("icon_url", json.getString("icon_url"));
					fileObj.set("rotation_angle", json.getString("rotation_angle"));
					fileObj.set("region", json.getString("region"));
					fileObj.set("pixel", json.getString("pixel"));
                    fileObj.set("tax_pdf_url", json.getString("tax_pdf_url"));
                    fileObj.set("tax_ofd_url", json.getString("tax_ofd_url"));
                    fileObj.set("tax_xml_url", json.getString("tax_xml_url"));
					fileMap.put(serialNo, fileObj);
				}
			}
		}
        Map<String, DynamicObject> xbrlMaps = new HashMap<>(fileCollection.size());
        // Voucher rows supply the xbrl part; only the first row returned for each serial is kept.
        if (mainSerialNos.size() > 0) {
            DynamicObjectCollection voucherObjects = QueryServiceHelper.query("rim_invoice_voucher",
                    "xbrl_name, xbrl_url, xbrl_type, serial_no", new QFilter[] { new QFilter("serial_no", "in", mainSerialNos) });
            for (DynamicObject voucher : voucherObjects) {
                String serialNo = voucher.getString("serial_no");
                if (!xbrlMaps.containsKey(serialNo)) {
                    xbrlMaps.put(serialNo, voucher);
                }
            }
        }

		// File rows fill only serials without a cached entry, so cache data wins over stored rows.
		for (DynamicObject object : fileCollection) {
			String serialNo = object.getString("serial_no");
			if (!fileMap.containsKey(serialNo)) {
				fileMap.put(serialNo, object);
			}
		}

		// Every loaded main record gets a map, even if it has no detail, file or voucher.
		for (DynamicObject object : mainCollection) {
			String serialNo = object.getString("serial_no");
			Map<String, DynamicObject> map = new HashMap<>(4);
			map.put("main", object);
			map.put("detail", bodyMap.get(serialNo));
			map.put("file", fileMap.get(serialNo));
            map.put("xbrl", xbrlMaps.get(serialNo));
			invoiceList.add(map);
		}
		return invoiceList;
	}
	
    /**
     * 个人发票
     * 
     * @param invoiceMap 发票数据
     * @return 是 true 否 false
     */
    public static boolean isPersonInvoice(Map<String,Object> invoiceMap) {
        // invoice_type may be any numeric form and is converted through BigDecimal; the buyer
        // fields must be strings or null, or the cast fails.
        Long invoiceType = BigDecimalUtil.transDecimal(invoiceMap.get("invoice_type")).longValue();
        String buyerTaxNo = (String)invoiceMap.get("buyer_tax_no");
        String buyerName = (String)invoiceMap.get("buyer_name");
        return isPersonInvoice(invoiceType, buyerTaxNo, buyerName);
    }
    
    
    /**
     * 个人发票
     * 
     * @param invoiceType 发票类型
     * @param buyerTaxNo 购方税号
     * @param buyerName 购方名称
     * @return 是 true 否 false
     */
    public static boolean isPersonInvoice(Long invoiceType, String buyerTaxNo, String buyerName) {
        // Only types that need checking, other than used-car invoices, can be personal. A buyer
        // tax number that is neither an ID number nor a phone number means not personal. So does a
        // name matching an organisation pattern, where the short-suffix pattern applies only to
        // names longer than 5 characters. Everything else is personal, including both fields
        // blank. For example, a name containing 公司 gives false; a 4-character name ending in 店 is
        // not caught by the short-suffix rule.
        boolean result0 = false;
        boolean result1 = true;

        // 二手车发票不判断为个人发票
        if (InputInvoiceTypeEnum.needCheck(invoiceType)
                && !InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)) {

            if (StringUtils.isNotBlank(buyerTaxNo)
                    && !(IDENTITY_NO_PATTERN.matcher(buyerTaxNo).matches() || PHONE_PATTERN.matcher(buyerTaxNo).matches())) {
                return result0;
            }
            if (StringUtils.isNotBlank(buyerName)
                && (ANY_POSITION.matcher(buyerName).matches() || END_WITH.matcher(buyerName).matches()
                        || (buyerName.length() > 5 && END_WITH_LESS_5.matcher(buyerName).matches()))) {
                    return result0;
            }
            return result1;
        }
        return result0;
    }

    /**
     * Blank input gives false. Only lengths 15 to 20 pass, so an 18-character number gives true
     * and an 11-digit one gives false.
     */
    public static boolean isComapnyTaxNo(String buyerTaxNo) {
        if (!StringUtils.isBlank(buyerTaxNo)) {
            if (buyerTaxNo.length() < 15 || buyerTaxNo.length() > 20) {
                return false;
            }
            if (StringUtils.isNotBlank(buyerTaxNo) && PHONE_PATTERN.matcher(buyerTaxNo).matches()) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the blacklist message for the seller, or null when there is no seller number or no
     * matching entry. saler_id_no is used when saler_tax_no is empty.
     */
    public static String isTaxBlackListInvoice(Map<String, Object> invoiceMap) {
        String salerTaxNo = (String) invoiceMap.get("saler_tax_no");
        if (StringUtils.isEmpty(salerTaxNo)) {
            salerTaxNo = (String)invoiceMap.get("saler_id_no");
            if (StringUtils.isEmpty(salerTaxNo)) {
                return null;
            }
        }
        QFilter blackListFilter = new QFilter("tax_payer_no", "=", salerTaxNo);
        // Entries of black_list_type "4" are excluded from the lookup.
        QFilter blacklistTypeFilter = new QFilter("black_list_type", "!=", "4");
        DynamicObject blackListData = QueryServiceHelper.queryOne("rim_black_list_data", "case_detail, case_nature",
                new QFilter[] { blackListFilter, blacklistTypeFilter });
        if(!ObjectUtils.isEmpty(blackListData)) {
            return getFormatInfo(blackListData);
        }
        return null;
    }

    /**
     * With a case nature, the message uses it and the trimmed case detail. Otherwise a title and
     * content are cut out of the case detail at the two localized marker phrases. If no title
     * results, a generic message is used, with the content appended after a full-width colon when
     * present.
     */
    private static String getFormatInfo(DynamicObject blackListData) {
        String caseDetail = blackListData.getString("case_detail");
        String caseNature = blackListData.getString("case_nature");
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(caseNature)) {
            String msg = String.format(ResManager.loadKDString("销方为税局公示的涉[%1$s]违法失信纳税人:%2$s","VerifyUtil_0","imc-rim-common"),caseNature,StringUtils.trimToEmpty(caseDetail));
            sb.append(msg);
            return sb.toString();
        }

        String title = StringUtils.substringBefore(caseDetail, ResManager.loadKDString("经国家","VerifyUtil_1","imc-rim-common"));
        String content = StringUtils.substringAfterLast(caseDetail,ResManager.loadKDString("主要存在以下问题:","VerifyUtil_2","imc-rim-common"));
        if (StringUtils.isNotBlank(title)) {
            String msg = String.format(ResManager.loadKDString("销方为税局公示的涉[%1$s]违法失信纳税人:%2$s","VerifyUtil_0","imc-rim-common"),title,content);
            sb.append(msg);
        } else {
            sb.append(ResManager.loadKDString("销方为税局公示的涉违法失信纳税人","VerifyUtil_3","imc-rim-common"));
            if (StringUtils.isNotBlank(content)) {
                sb.append('：').append(content);
            }
        }
        return sb.toString();
    }
    
    /**
     * 核验成功,更新发票删除状态,所属人等信息
     */
    public static void updateDataStatus(String errorLevel, String serialNo, Long invoiceType,Boolean flag,boolean needUserRelation) {
    	// Defaults rimUser and userId to 0, so a user relation, if requested, falls back to the
    	// current request user.
    	updateDataStatus(errorLevel, serialNo, invoiceType,flag,0L,needUserRelation,0L);
    }
    
    public static void updateDataStatus(String errorLevel, String serialNo, Long invoiceType,Boolean flag,Long rimUser,boolean needUserRelation) {
    	updateDataStatus(errorLevel, serialNo, invoiceType,flag,rimUser,needUserRelation,0L);
    }
    
    public static void updateDataStatus(String errorLevel,String serialNo, Long invoiceType,Boolean flag,Long rimUser,boolean needUserRelation,Long userId) {
    	logger.info("updateDataStatus serialNo:{}, boolean flag:{},errorLevel:{}",serialNo,flag,errorLevel);
    	// Nothing is updated without a serial number and an invoice type, or when flag is false.
    	if(StringUtils.isEmpty(serialNo) || invoiceType == null ||!flag) {
    		return;
    	}
    	String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
    	// Updates are skipped only when the verify_save config is "0" and the error level is "0";
    	// any other combination restores the records.
    	boolean checkFlag = "0".equals(verifySaveFlag) && "0".equals(errorLevel);
    	if(!checkFlag) {
            // The same serial is restored in the type's detail entity, then in rim_invoice, then
            // in rim_invoice_uncheck.
            String entityName = InputInvoiceTypeEnum.getEntity(invoiceType);
            updateInvoiceDelStatus(serialNo, entityName,rimUser,needUserRelation,userId);
            updateInvoiceDelStatus(serialNo, "rim_invoice",rimUser,needUserRelation,userId);
        	updateInvoiceDelStatus(serialNo, "rim_invoice_uncheck",rimUser,needUserRelation,userId);
    	}
    }
    
    /**
     * 更新发票数据中的删除标识
     */
    public static void updateInvoiceDelStatus(String serialNo, String entityName,boolean needUserRelation) {
    	// Single-serial form with rimUser and userId both 0.
    	updateInvoiceDelStatus(serialNo, entityName,0L,needUserRelation,0L);
    }
    
    public static void updateInvoiceDelStatus(String serialNo, String entityName,Long rimUser,boolean needUserRelation) {
        List<String> serialList = Lists.newArrayList();
        serialList.add(serialNo);
        updateBatchInvoiceDelStatus(serialList,entityName,rimUser,needUserRelation,0L);
    }
    
    public static void updateInvoiceDelStatus(String serialNo, String entityName,Long rimUser,boolean needUserRelation,Long userId) {
        List<String> serialList = Lists.newArrayList();
        serialList.add(serialNo);
        updateBatchInvoiceDelStatus(serialList,entityName,rimUser,needUserRelation,userId);
    }

    /**
     * Each key is a type code that is mapped to an invoice type, and each value is a
     * comma-separated serial list; for example "A,B" yields serials A and B.
     */
    public static void updateBatchDataStatus(Map<String, StringBuilder> verifyMap, JSONObject orderedDataJson, boolean needUserRelation) {
        if (verifyMap == null) {
            return;
        }
        for (Map.Entry<String, StringBuilder> entry: verifyMap.entrySet()) {
            String invoiceType = entry.getKey();
            Long invoiceTypeByAwsType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
            StringBuilder serialBuilder = entry.getValue();
            List<String> serialList = Arrays.asList(serialBuilder.toString().split(","));
            // Restores the type's detail entity, rim_invoice and rim_invoice_uncheck in that
            // order, with no user or rim user given.
            updateBatchInvoiceDelStatus(serialList, InputInvoiceTypeEnum.getEntity(invoiceTypeByAwsType), 0L, needUserRelation, 0L);
    		updateBatchInvoiceDelStatus(serialList, "rim_invoice",0L,needUserRelation,0L);
    		updateBatchInvoiceDelStatus(serialList, "rim_invoice_uncheck",0L,needUserRelation,0L);
            // 回写更新后的状态信息
            DynamicObjectCollection updateResult = QueryServiceHelper.query("rim_invoice", "serial_no, delete, original_state, invoice_info", new QFilter[] {new QFilter("serial_no", "in", serialList)});
            for (DynamicObject invoice: updateResult) {
                String serialNo = invoice.getString("serial_no");
                JSONObject orderInfo = orderedDataJson.getJSONObject(serialNo);
                orderInfo.put("originalState", invoice.getString("original_state"));
                orderInfo.put("delete", invoice.getString("delete"));
                orderInfo.put("invoiceInfo", invoice.getString("invoice_info"));
                // invoice_info is written under both its camel-case and its underscore key.
                orderInfo.put("invoice_info", invoice.getString("invoice_info"));
            }
        }

    }
    
    /**
     * 批量更新发票数据中的删除标识
     * @param serialList 发票唯一标识
     * @param entity 实体名
     */
    private static void updateBatchInvoiceDelStatus(List<String> serialList, String entity,Long rimUser,boolean needUserRelation,Long userId) {
        // rim_invoice is loaded in full by id because ext_info, invoice_info, invoice_type and
        // org_id are used below; other entities load only id and delete.
        QFilter filter = new QFilter("serial_no", "in", serialList);
        DynamicObject[] invoiceCollection;
        if ("rim_invoice".equals(entity)) {
            DynamicObjectCollection collection = QueryServiceHelper.query(entity, "id", new QFilter[] {filter});
            if (ObjectUtils.isEmpty(collection)) {
                return;
            }
            Object[] ids = collection.stream().map(s -> s.get("id")).toArray();
            invoiceCollection = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity));
        } else {
            invoiceCollection = BusinessDataServiceHelper.load(entity, "id,delete", filter.toArray());
        }

        if (ObjectUtils.isEmpty(invoiceCollection)) {
            return;
        }
        for (DynamicObject invoiceObj: invoiceCollection) {
            String delete = invoiceObj.getString("delete");
            //已删除状态无需处理
            if ("3".equals(delete)) {
                continue;
            }
    		if("rim_invoice".equals(entity)) {
    			String extInfo = invoiceObj.getString("ext_info");
    			// 还原验真前的状态信息
    			try {
    			    // ext_info keeps the state from before verification. When prevOriginalState is
    			    // "1", the original state, its time and the receiver are put back. The stored
    			    // invoice_info marker changes from "or_0" to "or_1", and the source and file
    			    // records are updated where the flags apply. The temporary keys are removed
    			    // afterwards. Any failure is only logged, and the record is still saved.
    			    JSONObject info = JSONObject.parseObject(extInfo + "");
                    if ("1".equals(info.getString("prevOriginalState"))) {
                        Long receiver = info.getLong("prevReceiver");
                        invoiceObj.set("original_state", "1");
                        invoiceObj.set("original_time", new Date());
                        invoiceObj.set("receiver", receiver);
                        // 尝试更新源表的正本状态
                        try {
                            // Failures while updating the source entity are ignored, so the
                            // restore goes on.
                            DynamicObject invoiceTypeObj = invoiceObj.getDynamicObject("invoice_type");
                            Long invoiceType = invoiceTypeObj.getLong("id");
                            if (InputInvoiceTypeEnum.isCheckOriginalFile(invoiceType)) {
                                DynamicObject object = CommonUtils.loadSingle(InputInvoiceTypeEnum.getEntity(invoiceType),
                                        new QFilter[] {new QFilter("serial_no", "=", invoiceObj.getString("serial_no"))});
                                object.set("original_state", "1");
                                SaveServiceHelper.save(new DynamicObject[] {object});
                            }
                        }catch (Exception e){
                        }
                        // 替换对应的发票信息
                        String invoiceInfo = invoiceObj.getString("invoice_info");
                        if (StringUtils.isNotEmpty(invoiceInfo)) {
                            String replace = invoiceInfo.replace("or_0", "or_1");
                            invoiceObj.set("invoice_info", replace);
                        }
                        if ("true".equals(info.getString("isOriginal"))) {
                            DynamicObject fileObj = CommonUtils.loadSingle("rim_invoice_file", new QFilter[] {new QFilter("serial_no", "in", invoiceObj.getString("serial_no"))});
                            if (fileObj != null) {
                                fileObj.set("original_state", "1");
                                SaveServiceHelper.save(new DynamicObject[] {fileObj});
                            }
                        }
                    }
                    // 清理业务数据
                    info.remove("prevOriginalState");
                    info.remove("prevReceiver");
                    info.remove("isOriginal");
                    invoiceObj.set("ext_info", info.toJSONString());
                }catch (Exception e){
                    logger.info("合规性严格管控不入库还原数据出错：", e);
                }

                // userId is reassigned here, so once it is filled from the request context, later
                // records in the loop reuse that value. The setUserAndOrg call is followed by the
                // extension hook.
                if(needUserRelation){
                    InvoiceSaveService save = new InvoiceSaveService();
                    Long orgId = invoiceObj.getLong("org_id");
                    if(userId<=0L){
                        userId = Long.valueOf(RequestContext.get().getUserId());
                    }
                    save.setUserAndOrg(String.valueOf(userId),String.valueOf(orgId),rimUser,invoiceObj,true);
                    InvoiceSaveEkService ekService = EkServiceFactory.getInvoiceSaveEkService();
                    ekService.afterSetUserAndOrg(invoiceObj);
                }
    		}
    		//更新删除状态
            invoiceObj.set("delete", "1");
            SaveServiceHelper.save(new DynamicObject[] {invoiceObj});
    	}
    }
}
