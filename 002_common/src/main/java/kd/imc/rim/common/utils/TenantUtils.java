/*
 * Resolves organizations, tax numbers, tax organizations and enterprise settings by querying
 * platform forms such as bos_org, bdm_org, bdm_enterprise_baseinfo and bastax_taxorg. Most paths
 * run through getCompanyNameAndTaxNoByOrgId, which maps an org id to its own tax info or to that
 * of its deepest taxed ancestor and caches the result. Tax-org, address and subtree lookups are
 * built on that mapping. The only shared state is the cache key prefix and timeout. Many lookups
 * return 0L, an empty string, an empty map or null when nothing matches, and several log and
 * swallow query exceptions instead of throwing.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.compress.utils.Lists;

public class TenantUtils {

	private static final Log logger = LogFactory.getLog(TenantUtils.class);
	
	/**
	 * Tenant number handed out by both getTenantNo overloads; it is a single space, not an empty
	 * string.
	 */
	public static final String DEF_TENANT_NO = " ";
	
	
	/**
	 * Prefix of the per-org cache key; the org id is appended directly, so org 12 uses
	 * "cache_org_taxinfo12".
	 */
	private static String cache_org_taxinfo = "cache_org_taxinfo";
	
	/**
	 * Timeout passed to CacheHelper.put for cached org tax info, 5 * 60 = 300.
	 */
	private static int cache_time_out = 5 * 60;
	
	
	/**
	 * Ignores orgId and always returns DEF_TENANT_NO.
	 */
	public static final String getTenantNo(Long orgId){
		return DEF_TENANT_NO;
	}
	
	public static final String getTenantNo(){
		return DEF_TENANT_NO;
	}
	
	/**
	 * 根据组织编码或者税号获取组织
	 */
	public static final Long getOrgByNumberOrTaxNo(String orgNumber,String taxNo) {
		logger.info("根据组织编码或者税号获取组织{},{}",orgNumber,taxNo);
		Long orgId = 0L;
		// The org-number path runs first, and its exceptions are swallowed so that a failed query
		// still falls through to the tax-number path.
		if (!StringUtils.isEmpty(orgNumber)) {
			try {
				QFilter filter = new QFilter("number", "=", orgNumber);
				// Fetches at most two keys and uses the first, so a duplicated org number resolves
				// to whichever key comes back first.
				List<Object> org = QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter[] { filter }, null, 2);
				if (!CollectionUtils.isEmpty(org)) {
					return (Long) org.get(0);
				} else {
					logger.info("组织编码{}不存在", orgNumber);
				}
			} catch (Exception e) {
				logger.info("组织编码{}查询组织失败:{}", orgNumber,e.getMessage());
			}
		}
		// Unlike the number lookup, the tax-number path has no try block, so query failures here
		// reach the caller.
		if(!StringUtils.isEmpty(taxNo)){
			QFilter filter = new QFilter("number", "=", taxNo);
			DynamicObject baseinfo = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "id,org_id",
				new QFilter[] { filter });
		if(!ObjectUtils.isEmpty(baseinfo)){
			
			// A directly linked org_id wins; a value of 0 or less means no link and leads to the
			// main-org fallback.
			orgId = BigDecimalUtil.transDecimal(baseinfo.get("org_id")).longValue();
			if (orgId > 0) {
				return orgId;
			}
			
			// 未直接关联组织时，取该企业的主组织
			QFilter filterOrg = new QFilter("epinfo", "=", baseinfo.get("id"));
			filterOrg = filterOrg.and("enterprisemainorg", "=", "1");
			DynamicObject orgObject = BusinessDataServiceHelper.loadSingleFromCache("bdm_org", "id",
					filterOrg.toArray());
			if(!ObjectUtils.isEmpty(orgObject)){
				orgId = BigDecimalUtil.transDecimal(orgObject.get("id")).longValue();
				if (orgId > 0) {
					return orgId;
				}
			}
		}
			// Logged whenever the tax-number path ends without a result, including when the
			// enterprise exists but neither a linked org nor a main org is found.
			logger.info("税号没有对应组织:{}",taxNo);
		}
		// 0L is the "not found" value for both lookup paths.
		return 0L;
	}

	/**
	 * 根据外部组织获取组织
	 */
	public static final Long getOrgByThirdOrgNo(String thirdOrg) {
		try {
					if (!StringUtils.isEmpty(thirdOrg)) {
				QFilter idFilter = new QFilter("third_org_no", "=", thirdOrg);
				DynamicObject thirdOrgObject = QueryServiceHelper.queryOne("bdm_third_org",
						"id,third_org_no,org_no,orgid", new QFilter[] { idFilter });
				// A mapping row may carry the org id itself or only an org number; the id is
				// preferred, and the number is resolved through bos_org as in
				// getOrgByNumberOrTaxNo.
				if (null != thirdOrgObject) {
					Long orgid = thirdOrgObject.getLong("orgid");
					if(orgid!=null && orgid>0)
					{
						return orgid;
					}
					String orgNumber = thirdOrgObject.getString("org_no");
					   QFilter filter = new QFilter("number", "=", orgNumber);
					    List<Object> org = QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter[] { filter }, null, 2);
					    if (!CollectionUtils.isEmpty(org))
					    {
					      return (Long) org.get(0);
					    }
					    logger.info("组织编码{}不存在", orgNumber);
				}
			}
		} catch (Exception e) {
			logger.info("外部组织编码{}查询组织失败:{}", thirdOrg,e.getMessage());
		}
		// Reached on a blank input, a missing mapping, an unknown org number or any exception.
		return 0L;

	}

	/**
	 * 是否使用新的税务组织
	 */
	public static final Boolean useNewTaxOrg() {
		// Looks up bos_org_biz rows whose fnumber is "40" and reports whether the cache load
		// returned a map at all.
		QFilter f1 = new QFilter("fnumber", "=", "40");
		Map<Object, DynamicObject> orgBizMap = BusinessDataServiceHelper.loadFromCache("bos_org_biz", "id,fnumber,fname",
				new QFilter[] { f1 }, null);
		return orgBizMap != null;
	}
	
	/**
	 * 获取该组织的唯一税务组织
	 */
	public static final Long getTaxOrgId(Long orgId,String buyerTaxNo) {
		// The buyer's tax number is tried first; a match there overrides the org's own tax number.
		if(StringUtils.isNotEmpty(buyerTaxNo)) {
			Long org=getTaxOrgIdByTaxNo(buyerTaxNo);
			if(org>0) {
				return org;
			}	
		}
		
		String orgTaxNo=getTaxNoByOrgId(orgId);
		// Falls back to the org's tax number, but skips it when it equals the buyer tax number,
		// because that lookup has already returned 0. For example, with buyerTaxNo "A" unmatched
		// and the org's number "B", the result is the tax org of "B".
		if(orgTaxNo!=null && !orgTaxNo.equals(buyerTaxNo)) {
			return getTaxOrgIdByTaxNo(orgTaxNo);
		}			
		
		return 0L;
	}
	
	public static final Long getTaxOrgId(Long orgId) {		
		// Returns 0L when the org has no resolvable tax number.
		String orgTaxNo=getTaxNoByOrgId(orgId);
		if(StringUtils.isNotEmpty(orgTaxNo)) {
			return getTaxOrgIdByTaxNo(orgTaxNo);
		}			
		return 0L;
	}
	
	public static final Long getTaxOrgIdByTaxNo(String taxNo) {
		Long orgId = 0L;
		try {
			if (StringUtils.isNotEmpty(taxNo)) {
				// Checks that the bastax_taxorg form is defined before querying it, so the lookup
				// degrades to 0L instead of failing on an environment without that form.
				if(MetadataUtil.exists("bastax_taxorg")) {
					QFilter filter = new QFilter("unifiedsocialcode", "=", taxNo);
					DynamicObject list = QueryServiceHelper.queryOne("bastax_taxorg", "org", new QFilter[] { filter });
					if (list != null) {
						orgId = DynamicObjectUtil.getDynamicObjectLongValue(list.get("org"));
					}
					logger.info("获取税务组织{}税号{}", orgId, taxNo);
				}else {
					logger.info("获取税务组织失败:bastax_taxorg不存在," + taxNo);
				}
			}
			return orgId;
		} catch (Exception e) {
			logger.error("获取税务组织失败:" + taxNo, e);
		}
		return orgId;
	}
	
	public static final String getTaxNoByTaxOrgId(Long taxOrgId) {
		try {
			// A null id, a missing row or any exception all give an empty string rather than null.
			if(null==taxOrgId) {
				return "";
			}
			QFilter filter = new QFilter("org", "=", taxOrgId);
			DynamicObject list = QueryServiceHelper.queryOne("bastax_taxorg", "unifiedsocialcode",
					new QFilter[] { filter });
			if(list==null) {
				return "";
			}
			return list.getString("unifiedsocialcode");
		} catch (Exception e) {
		}
		return "";
	}
	
	/**
	 * Returns an empty map on a null id, a missing tax org or an error; otherwise the map holds
	 * taxNo and name but no dkType.
	 */
	public static Map<String, String> getCompanyNameAndTaxNoByTaxOrgId(Long taxOrgId){
		Map<String, String> map = new HashMap<>(4);
		try {
			if (null != taxOrgId) {
				QFilter filter = new QFilter("org", "=", taxOrgId);
				DynamicObject list = QueryServiceHelper.queryOne("bastax_taxorg", "taxpayer,unifiedsocialcode", new QFilter[] { filter });
				if(null !=list){
					map.put("taxNo", list.getString("unifiedsocialcode"));
					map.put("name", list.getString("taxpayer"));
				}
			}
		} catch (Exception e) {
		}
		return map;
	}

	public static final String getTaxNoByOrgId(Long orgId) {
		// Returns null for a null id; a known org without tax info also yields null, because the
		// map then has no taxNo key.
		if (null == orgId) {
			return null;
		}
		Map<String, String> map = getCompanyNameAndTaxNoByOrgId(orgId);
		String taxNo = map.get("taxNo");
		logger.info("获取组织{}税号{}", orgId, taxNo);
		return taxNo;
	}

	public static Map<String, String> getCompanyNameAndTaxNoByOrgId(Long orgId) {
		Map<String, String> map = new HashMap<>(4);
		// A cache hit returns taxNo, name and dkType straight from the stored JSON without
		// touching the database.
		String str = CacheHelper.get(cache_org_taxinfo + orgId);
		if (StringUtils.isNotEmpty(str)) {
			JSONObject json = JSONObject.parseObject(str);
			map.put("taxNo", json.getString("taxNo"));
			map.put("name", json.getString("name"));
			map.put("dkType", json.getString("dkType"));
			return map;
		}
		QFilter filter = new QFilter("id", "=", orgId);
		DynamicObjectCollection collection = QueryServiceHelper.query("bdm_org",
				"id,longnumber,epinfo.name as name,epinfo.number as tax_no,epinfo.authtype as authtype",
				new QFilter[] { filter });
		if (CollectionUtils.isEmpty(collection)) {
		} else {
			DynamicObject obj = collection.get(0);
			String taxNo = obj.getString("tax_no");
			if (StringUtils.isNotEmpty(taxNo)) {
				map.put("taxNo", taxNo);
				map.put("name", obj.getString("name"));
				map.put("dkType", obj.getString("authtype"));
			} else {
				// 本组织无税号时，取上级组织中层级最深且有税号的组织
				String longnumber = obj.getString("longnumber");
				// The ancestor search treats each dot-separated segment of longnumber as an org
				// id. A longnumber without a dot has no ancestors, so the map stays empty.
				if (StringUtils.isNotEmpty(longnumber) && longnumber.indexOf('.') != -1) {
					String[] orgs = longnumber.split("\\.");
					Long[] longNumbers = new Long[orgs.length];
					int i = 0;
					for (String org : orgs) {
						longNumbers[i++] = Long.parseLong(org);
					}
					QFilter filter2 = new QFilter("id", "in", longNumbers);
					DynamicObjectCollection collection2 = QueryServiceHelper.query("bdm_org",
							"id,longnumber,epinfo.name as name,epinfo.number as tax_no,epinfo.authtype as authtype", new QFilter[] { filter2 },
							"longnumber");
					int longNumberLength = 0;
					taxNo = "";
					String taxName= "";
					String dkType = "";
					// Keeps the taxed row with the longest longnumber, which is the deepest
					// ancestor. For "1.5.9", if org 1 ("1") and org 5 ("1.5") both have tax
					// numbers, org 5 wins because 3 > 1.
					for (DynamicObject obj2 : collection2) {
						String taxNo2 = obj2.getString("tax_no");
						int leng = obj2.getString("longnumber").length();
						if (taxNo2 != null && leng > longNumberLength) {
							longNumberLength = leng;
							taxNo = taxNo2;
							taxName = obj2.getString("name");
							dkType = obj2.getString("authtype");
						}
					}
					map.put("taxNo", taxNo);
					map.put("name", taxName);
					map.put("dkType", dkType);

				}
			}
		}
		// Only complete results are cached, so orgs without a tax number or name are queried again
		// on every call.
		if (StringUtils.isNotEmpty(map.get("taxNo")) && StringUtils.isNotEmpty(map.get("name"))) {
			CacheHelper.put(cache_org_taxinfo + orgId, SerializationUtils.toJsonString(map), cache_time_out);
		}
		return map;
	}

	/**
	 * Returns the org's own tax info followed by its whole subtree in depth-first order, each
	 * entry keyed by orgId, taxNo and name.
	 */
	public static final List<Map<String, String>> queryChildOrgList(Long orgId) {
		List<Map<String, String>> resultList = new ArrayList<>(16);
		Map<String, String> map = getCompanyNameAndTaxNoByOrgId(orgId);
		// The root entry is tagged with orgId before the subtree is appended, so every entry in
		// the list carries one.
		map.put("orgId", orgId + "");
		if (!CollectionUtils.isEmpty(map)) {
			resultList.add(map);
			child(orgId, map, resultList);
		}
		return resultList;
	}

	/**
	 * Finds the enterprise whose number equals taxNo, expands the subtree of every bdm_org row
	 * linked to that enterprise, and keeps only entries whose effective tax number equals taxNo.
	 */
	public static final List<Map<String, String>> queryChildOrgList(String taxNo) {
		QFilter filter = new QFilter("number", "=", taxNo);
		DynamicObject baseinfo = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "id,org_id",
				new QFilter[] { filter });
		if(ObjectUtils.isEmpty(baseinfo)) {
			return Lists.newArrayList();
		}
		QFilter filterOrg = new QFilter("epinfo", "=", baseinfo.get("id"));
		DynamicObjectCollection orgObjects = QueryServiceHelper.query("bdm_org",
				"id", filterOrg.toArray());
		if (CollectionUtils.isEmpty(orgObjects)) {
			return Lists.newArrayList();
		}
		List<Map<String, String>> orgMap = new ArrayList<>(8);
		for (DynamicObject object : orgObjects) {
			orgMap.addAll(queryChildOrgList(object.getLong("id")));
		}
		// Removes descendants that have their own different tax number. Inherited entries survive
		// because child copies the parent's taxNo onto them.
		if(!CollectionUtils.isEmpty(orgMap) && StringUtils.isNotEmpty(taxNo)) {
			orgMap.removeIf(map -> !StringUtils.equals(map.get("taxNo"),taxNo));
		}
		
		// 按 orgId 去重，保留先出现的记录
		return orgMap.stream().collect(Collectors.collectingAndThen(Collectors.toMap(map -> map.get("orgId"),
				Function.identity(),
				(oldVal , newVal) -> oldVal) , map -> new ArrayList<Map<String , String>>(map.values())));
	}
	
	public static final List<Long> queryChildOrgIdList(String taxNo) {
		List<Map<String, String>> orgMap = queryChildOrgList(taxNo);
		if (CollectionUtils.isEmpty(orgMap)) {
			return Lists.newArrayList();
		}
		// Converts the orgId strings to Long, dropping blank ids and repeats.
		return orgMap.stream()
				.map(s -> s.get("orgId"))
				.filter(StringUtils::isNotEmpty)
				.map(Long::parseLong).distinct()
				.collect(Collectors.toList());
	}

	public static final List<Map<String, String>> queryChildOrgList(Long orgId ,Long taxOrgId) {
		List<Map<String, String>> orgMap = queryChildOrgList(orgId);
		// If the tax org has no tax number, for example because taxOrgId is null, the subtree is
		// returned unfiltered.
		String taxNo=getTaxNoByTaxOrgId(taxOrgId);
		if(!CollectionUtils.isEmpty(orgMap) && StringUtils.isNotEmpty(taxNo)) {
			orgMap.removeIf(map -> !StringUtils.equals(map.get("taxNo"),taxNo));
		}
		
		return orgMap;
	}
	
	
	// 递归收集下级组织，无税号的下级沿用上级的税号和名称
	private static void child(Long parentId ,Map<String, String> parentTaxInfo, List<Map<String, String>> resultList) {
		// Children are ordered by longnumber, and each child's map becomes the parent info for its
		// own children. This carries an inherited tax number down through any number of untaxed
		// levels. Child entries have no dkType.
		QFilter filter = new QFilter("parent", "=", String.valueOf(parentId));
		DynamicObjectCollection collection = QueryServiceHelper.query("bdm_org",
				"id,longnumber,epinfo.name as name,epinfo.number as tax_no", new QFilter[] { filter }, "longnumber");
		if (CollectionUtils.isEmpty(collection)) {
		} else {
			for (DynamicObject obj : collection) {
				Map<String, String> map = new HashMap<>(4);
				Long orgId = obj.getLong("id");
				map.put("orgId", orgId + "");
				String taxNo = obj.getString("tax_no");
				if (StringUtils.isNotEmpty(taxNo)) {
					map.put("taxNo", taxNo);
					map.put("name", obj.getString("name"));
				}else {
					map.put("taxNo", parentTaxInfo.get("taxNo"));
					map.put("name", parentTaxInfo.get("name"));
				}
				resultList.add(map);
				child(orgId, map, resultList);
			}

		}
	}
	
	
	public static Map<String, String> getTaxInfo(String taxNo) {
		if (StringUtils.isNotEmpty(taxNo)) {
			try {
				QFilter filter = new QFilter("number", "=", taxNo);
				// Looks up the enterprise through the cache by tax number and returns null when it
				// is missing or when an exception occurs.
				DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("bdm_enterprise_baseinfo",
						"number,authtype,taxusername,taxpassword,company_property", new QFilter[] { filter });
				if(obj==null) {
					return null;
				}
				Map<String, String> result = new HashMap<String, String>(4);
				result.put("taxNo", obj.getString("number"));
				result.put("dkType", obj.getString("authtype"));
				// The raw stored value is put first and then replaced by the decoded user name
				// when it is non-empty, while passWord is added only when a stored password
				// exists.
				result.put("userName", obj.getString("taxusername"));
				String taxusername = obj.getString("taxusername");
				String taxpassword = obj.getString("taxpassword");
				if (StringUtils.isNotEmpty(taxusername)) {
					String userName = EncrypterFactory.getEncrypter().decode(taxusername);
					result.put("userName", userName);
				}
				if (StringUtils.isNotEmpty(taxpassword)) {
					String passwd = EncrypterFactory.getEncrypter().decode(taxpassword);
					result.put("passWord", passwd);
				}
				return result;
			} catch (Exception e) {
				logger.info("获取企业信息失败:" + taxNo + e.getMessage());
			}

		}
		return null;
	}
	
	
	public static String getCheckTypeByTaxNo(String taxNo) {
		logger.info("getCheckTypeByTaxNo:{}",taxNo);
		// Returns "1" for a blank tax number, a missing enterprise, an empty check_type or a query
		// failure.
		if (StringUtils.isNotEmpty(taxNo)) {
			try {
				QFilter filter = new QFilter("number", "=", taxNo);
				DynamicObject obj = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "check_type", new QFilter[] { filter });
				if (obj == null) {
					return "1";
				}
				String checkType = obj.getString("check_type");
				if (!StringUtils.isEmpty(checkType)) {
					return checkType;
				}
				return "1";
			} catch (Exception e) {
				logger.info("获取企业信息失败:" + taxNo + e.getMessage());
			}
		}
		return "1";
	}
	
	public static String getCompanyNameByTaxNo(String taxNo) {
		if (StringUtils.isNotEmpty(taxNo)) {
			try {
				QFilter filter = new QFilter("number", "=", taxNo);
				DynamicObject obj = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "number,name",
						new QFilter[] { filter });
				// Returns an empty string both when the enterprise is missing and after an error.
				if(obj==null) {
					return "";
				}				
				return obj.getString("name");
			} catch (Exception e) {
				logger.info("获取企业信息失败:" + taxNo + e.getMessage());
			}
		}
		return "";
	}
	
	public static DynamicObjectCollection getAllAddrPhoneAccoutByOrgId(long orgId) {
		// A tax number that cannot be resolved arrives here as null and is passed on unchanged
		// into the taxno filter.
		return getAllAddrPhoneAccoutByTaxNo(getTaxNoByOrgId(orgId));
	}
	
	public static DynamicObjectCollection getAllAddrPhoneAccoutByTaxNo(String taxNo) {
		QFilter addrFilter = new QFilter("taxno", "=", taxNo);
		String fields = "id,taxno,invoiceaddr,openuserbank,ischeck";
		// Rows are sorted by ischeck in descending order.
		return QueryServiceHelper.query("sim_invoice_setting", fields, addrFilter.toArray(), " ischeck desc");
	}
	
	public static Map<String, String> getDefaultAddrPhoneAccoutByOrgId(long orgId) {
		return getDefaultAddrPhoneAccoutByTaxNo(getTaxNoByOrgId(orgId));
	}
	
	/**
	 * Returns the invoice address and bank account of the first row whose ischeck is "1", or null
	 * when no row has that value.
	 */
	public static Map<String, String> getDefaultAddrPhoneAccoutByTaxNo(String taxNo) {	
		DynamicObjectCollection allAddrPhoneAccoutByTaxNo = getAllAddrPhoneAccoutByTaxNo(taxNo);
		for(DynamicObject dynamicObject : allAddrPhoneAccoutByTaxNo) {
			String ischeck = dynamicObject.getString("ischeck");
			if(StringUtils.equals(ischeck,"1")) {
				Map<String, String> map = Maps.newHashMapWithExpectedSize(2);
				map.put("invoiceaddr", dynamicObject.getString("invoiceaddr"));
				map.put("openuserbank", dynamicObject.getString("openuserbank"));
				return map;
			}
		}
		return null;
	}
	
	/**
	 * 根据用户名称查找用户id
	 */
	public static Long getUserId(String name) {
		if (StringUtils.isNotEmpty(name)) {
			QFilter nameFilter = new QFilter("name", "=", name);
			DynamicObject  receiverObj = BusinessDataServiceHelper.loadSingleFromCache("bos_user",
					"id",
					nameFilter.toArray());
			if(receiverObj !=null){
				Long userId = receiverObj.getLong("id");
				// The result is 0L for a blank name, an unknown user or a non-positive id.
				if(!ObjectUtils.isEmpty(userId)&& userId>0 ) {
					return userId;
				}
			}
		}
		return 0L;
	}

	/**
	 * 判断是否小规模
	 */
	public static boolean isSmallScaleTaxpayer(String taxNo) {
		if (StringUtils.isNotEmpty(taxNo)) {
			try {
				QFilter filter = new QFilter("number", "=", taxNo);
				DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("bdm_enterprise_baseinfo",
						"number,authtype,taxusername,taxpassword,company_property", new QFilter[] { filter });
				if(obj==null) {
					return false;
				}
				// True only when company_property is exactly "2"; a missing enterprise or a lookup
				// error gives false.
				return "2".equals(obj.getString("company_property"));
			} catch (Exception e) {
				logger.info("获取企业信息失败:" + taxNo + e.getMessage());
			}

		}
		return false;
	}
	
}
