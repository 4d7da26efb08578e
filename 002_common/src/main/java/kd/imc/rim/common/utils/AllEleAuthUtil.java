/*
 * Finds a company's account for the electronic invoice platform from its tax number, and the code
 * of its main tax bureau. Account lookups read bdm_einvoice_account records, whose entry rows are
 * screened by isInputAccount. The first qualifying row of a record supplies the account, together
 * with the record's tax number and city name. getAllEaccount checks a string cache before loading
 * the record. getInputAccounts applies the same rule to many tax numbers at once. getTaxCity
 * follows the company's base info to its tax city record.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 授权相关的功能
 */
public class AllEleAuthUtil {

    private static Log LOGGER = LogFactory.getLog(AllEleAuthUtil.class);
    /**
     * Cache key prefix, combined with the tax number to form the key.
     */
    private static final String ACCOUNT_CACHE = "rim_aws_fpy_account:";
    private static final String BDM_EINVOICE = "bdm_einvoice_account";
    /**
     * Header and entry-row fields loaded for each account record, which is enough for
     * isInputAccount and the returned JSON.
     */
    private static final String BDM_FIELDS = "taxno,cityname,entryentity.isdefault,entryentity.accounttype," +
            "entryentity.isenable,entryentity.defaultbusiness,entryentity.account";

    /**
     * 根据税号获取全电平台账号
     */
    public static String getAllEaccount(String taxNo) {
        // This method only reads the cache and does not write it. A cached non-empty value is
        // returned as is.
        String cacheKey = ACCOUNT_CACHE + taxNo;
        String account = CacheHelper.get(cacheKey);
        if (StringUtils.isNotEmpty(account)) {
            return account;
        }
        JSONObject accountAndCity = getAllEaccountAndCity(taxNo);
        if (accountAndCity != null) {
            return accountAndCity.getString("account");
        }
        // Returns an empty string, not null, when no qualifying account is found.
        return "";
    }

    /**
     * 根据税号获取全电平台账号和城市
     */
    public static JSONObject getAllEaccountAndCity(String taxNo) {
        if (StringUtils.isEmpty(taxNo)) {
            return null;
        }
        QFilter qFilter = new QFilter("taxno", QCP.equals, taxNo);
        // Loads through the platform's cache, so a recently changed record may not show up at
        // once.
        DynamicObject accountObj = BusinessDataServiceHelper.loadSingleFromCache(BDM_EINVOICE, BDM_FIELDS, qFilter.toArray());
        if (accountObj == null) {
            return null;
        }
        DynamicObjectCollection items = accountObj.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(items)) {
            return null;
        }
        JSONObject account = null;
        // Only the first qualifying row in entry order is used, and later qualifying rows are
        // ignored.
        for (DynamicObject item : items) {
            if (!isInputAccount(item)) {
                continue;
            }
            account = new JSONObject();
            account.put("taxNo", accountObj.getString("taxno"));
            account.put("city", accountObj.getString("cityname"));
            account.put("account", item.getString("account"));
            break;
        }
        LOGGER.info("获取全电账号结果:{},{}", taxNo, account);
        return account;
    }

    /**
     * 根据税号获取进项的全电平台账号
     */
    public static List<JSONObject> getInputAccounts(List<String> taxNos) {
        // Always returns a list, never null. It is empty when the input is empty or nothing
        // matches.
        List<JSONObject> accounts = new ArrayList<>(8);
        if (CollectionUtils.isEmpty(taxNos)) {
            return accounts;
        }
        QFilter qFilter = new QFilter("taxno", QCP.in, taxNos);
        DynamicObject[] accountObjs = BusinessDataServiceHelper.load(BDM_EINVOICE, BDM_FIELDS, qFilter.toArray());
        if (ObjectUtils.isEmpty(accountObjs)) {
            return accounts;
        }
        // Adds at most one JSON per record. A record with no qualifying row adds nothing, so the
        // result can be shorter than taxNos.
        for (DynamicObject accountObj : accountObjs) {
            DynamicObjectCollection items = accountObj.getDynamicObjectCollection("entryentity");
            if (!CollectionUtils.isEmpty(items)) {
                for (DynamicObject item : items) {
                    if (isInputAccount(item)) {
                        JSONObject json = new JSONObject();
                        json.put("taxNo", accountObj.getString("taxno"));
                        json.put("city", accountObj.getString("cityname"));
                        json.put("account", item.getString("account"));
                        accounts.add(json);
                        break;
                    }
                }
            }
        }
        return accounts;
    }

    /**
     * A row qualifies only with a non-empty account, isenable and isdefault both "1", and
     * defaultbusiness and accounttype each "2" or "3". For example, enable 1, default 1, business
     * 3, type 1 fails on the type.
     */
    private static boolean isInputAccount(DynamicObject item) {
        if (item == null || StringUtils.isEmpty(item.getString("account"))) {
            return false;
        }
        String isEnable = item.getString("isenable");
        String isDefault = item.getString("isdefault");
        String defaultBusiness = item.getString("defaultbusiness");
        String accountType = item.getString("accounttype");
        if ("1".equals(isEnable) && "1".equals(isDefault)) {
            boolean inputBusiness = "2".equals(defaultBusiness) || "3".equals(defaultBusiness);
            boolean inputAuth = "2".equals(accountType) || "3".equals(accountType);
            return inputBusiness && inputAuth;
        }
        return false;
    }


    /**
     * 获取企业的主税务局编码
     */
    public static String getTaxCity(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return "";
        }

        QFilter filter = new QFilter("number", QCP.equals, taxNo);
        DynamicObject baseinfo = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "id,tax_city", new QFilter[]{filter});
        if (baseinfo == null) {
            return "";
        }
        // Turns the referenced tax city into its id; any value of 0 or less is treated as no city
        // set.
        long taxCityId = DynamicObjectUtil.getDynamicObjectLongValue(baseinfo.get("tax_city"));
        if (taxCityId <= 0) {
            return "";
        }
        QFilter idFilter = new QFilter("id", QCP.equals, taxCityId);
        DynamicObject cityInfo = QueryServiceHelper.queryOne("bdm_tax_city_info", "id,number,status", new QFilter[]{idFilter});
        if (cityInfo == null) {
            return "";
        }
        return cityInfo.getString("number");
    }

}
