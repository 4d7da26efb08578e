/*
 * Collects stateless static helpers used around invoice handling: reading typed values out of JSON
 * maps, comparing two invoices for duplication, masking strings and URL tokens for logs, resolving
 * organisation subtrees and custom error codes through the platform query services, and batching
 * future results. Most methods return null, false or an empty list on missing input instead of
 * throwing. The one stateful routine, deleteCache, works on the shared cache list
 * rim_cache_list_keys under a distributed lock. It removes the per-page list caches of pages whose
 * view is gone and requeues pages that are still open.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.compress.utils.Lists;

public class CommonUtils {

    private static Log LOGGER = LogFactory.getLog(CommonUtils.class);

    /**
     * 需要随页面失效而删除的缓存key前缀
     * listsinvoice_ 发票列表
     * listscaner_ 扫描发票列表
     * lists_his_invoice_ 历史记录列表
     * lists_his_attach_ 历史记录列表
     */
    private static String[] DELETE_CACHE_KEYS = new String[] {"listsinvoice_", "listscaner_",
            "lists_his_invoice_", "lists_his_attach_"};


    /**
     * JSONObject类型校验
     */
    public static <T> T getJsonValue(Map<String, Object> param, Class<T> clazz, String... fieldKeys) {
        // Passes notBlank as false, so an empty String value is returned as soon as it is
        // non-null.
        return getJsonValue(param, clazz, false, fieldKeys);
    }

    /**
     * JSONObject类型校验
     */
    public static <T> T getJsonValue(Map<String, Object> param, Class<T> clazz, boolean notBlank, String... fieldKeys) {
        // Keys are tried in order and the first value that casts to a non-null T wins; for example
        // with keys pdfurl and pdfUrl, a missing pdfurl falls through to pdfUrl. Returns null when
        // no key yields a value.
        for (String fieldKey : fieldKeys) {
            Object obj = param.get(fieldKey);
            T value = TypeUtils.castToJavaBean(obj, clazz);
            if (value == null) {
                continue;
            }

            // The blank check applies only when T is String: with notBlank a blank string moves on
            // to the next key, while for any other type a non-null cast result is returned at
            // once.
            if (notBlank && String.class.equals(clazz)) {
                if (StringUtils.isNotBlank((String) value)) {
                    return value;
                }
            } else {
                return value;
            }
        }

        return null;
    }

    /**
     * getMultiValues
     * 
     * @param multiValue 多值，如110,118,119
     * @return 按","切分后的单值
     */
    public static List<String> getMultiValues(String multiValue) {
        List<String> values = new ArrayList<String>();

        // Null or empty input gives an empty list, and empty pieces are dropped, so "110,,118"
        // yields [110, 118].
        if (StringUtils.isNotEmpty(multiValue)) {
            String[] splits = multiValue.split(",");
            for (String split : splits) {
                if (StringUtils.isNotEmpty(split)) {
                    values.add(split);
                }
            }
        }

        return values;
    }

    /**
     * 根据组织ID获取所有下级组织ID
     * 
     * @param orgId 组织ID
     * @param isContainOwn 是否包含自己
     * @return 所有下级组织ID的List
     */
    public static List<Long> getChildrenOrgIds(long orgId, boolean isContainOwn) {
        // Delegates without permission filtering; the primitive orgId is boxed for the overload.
        return getChildrenOrgIds(orgId, isContainOwn, false);
    }

    /**
     * 获取下级组织ID
     *
     * @param orgId 组织ID
     * @param isContainOwn 是否包含自己
     * @param isFilterPermission 是否按当前用户权限过滤
     * @return 下级组织ID列表
     */
    public static List<Long> getChildrenOrgIds(Long orgId, boolean isContainOwn, boolean isFilterPermission) {
        // 获取组织ID对应的Long Number
        DynamicObject obj =
                QueryServiceHelper.queryOne("bdm_org", "longnumber", new QFilter("id", "=", orgId).toArray());
        // When the organisation is not found, the result is an unmodifiable single-element list
        // holding orgId or a new empty list, and no permission filter is applied.
        if (obj == null) {
            if (isContainOwn) {
                return Collections.singletonList(orgId);
            }
            return new ArrayList<>();
        }

        // 找到下级组织的Long Number
        QFilter orgFilter = new QFilter("longnumber", "like", obj.getString("longnumber") + ".%");
        // The like pattern longnumber + ".%" matches every organisation whose long number starts
        // with this one's followed by a dot, so descendants at all depths are loaded but the
        // organisation itself is not.
        DynamicObject[] objs = BusinessDataServiceHelper.load("bdm_org", "id", orgFilter.toArray());
        List<Long> orgIds = Stream.of(objs).map(o -> o.getLong("id")).collect(Collectors.toList());

        // 是否追加自身组织
        if (isContainOwn) {
            // The own ID is appended after the descendants, so it comes last in the list.
            orgIds.add(orgId);
        }

        // 是否过滤权限
        if (isFilterPermission) {
            // Filtering uses the current request's user; retainAll then keeps only the IDs that
            // are also among that user's permitted organisations, in their original order.
            Long userId = Long.parseLong(RequestContext.get().getUserId());
            HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(userId);
            List<Long> hasPermOrgIds = userHasPermOrgs.getHasPermOrgs();

            orgIds.retainAll(hasPermOrgIds);
        }

        return orgIds;
    }

    /**
     * 返回发票代码+发票号码
     * 
     * @param invoiceCode 发票代码
     * @param invoiceNo 发票号码
     * @return 发票代码不为空：发票代码-发票号码，否则：发票号码
     */
    public static String getInvoiceCodeNoGroup(String invoiceCode, String invoiceNo) {
        // Code and number are joined with a hyphen, e.g. A1 and 0001 give A1-0001; a null or empty
        // code returns the number alone, which may itself be null.
        if (StringUtils.isNotEmpty(invoiceCode)) {
            return invoiceCode + "-" + invoiceNo;
        }
        return invoiceNo;
    }


    /**
     * 字符串数据脱敏，保留首尾部分字符，中间替换为**** <br>
     *
     * @param value 原文字符串
     * @return String : 脱敏后的字符串
     */
    public static Object encrypt(Object value) {
        // Only String values longer than four characters are masked; anything else, including
        // null, is returned unchanged.
        if (value instanceof String) {
            String str = (String) value;
            int length = str.length();
            if (length > 4) {
                // The kept length is a third of the string, capped at four: length 8 gives avg 2,
                // so abcdefgh becomes ab****gh; length 5 gives avg 1, so abcde becomes a****e;
                // length 20 keeps four characters on each side. The masked middle becomes four
                // asterisks whatever its length.
                int avg = (length / 3);
                if (avg > 4) {
                    avg = 4;
                }
                if (avg > 0) {
                    return str.replaceAll("(.{" + (avg) + "}).{" + (str.length() - 2 * avg) + "}(.{" + avg + "})",
                            "$1****$2");
                }
            }
        }
        return value;
    }

    /**
     * 比较两张发票在数据中心的唯一性
     * 
     * @param result
     * @param param
     * @return
     */
    public static boolean compareInvoiceCodeNo(JSONObject result, JSONObject param) {
        return compareInvoiceCodeNo(result, param, "");
    }

    /**
     * 依据类型主要是发票还是报销单进行重复判断
     *
     * @param result
     * @param param
     * @param billType
     * @return
     */
    public static boolean compareInvoiceCodeNo(JSONObject result, JSONObject param, String billType) {
        if (result != null && param != null) {

            // The number falls back to customDeclarationNo when invoiceNo is absent, so customs
            // declarations compare by their declaration number.
            String invoiceNo1 = CommonUtils.getJsonValue(result, String.class, "invoiceNo",
                    "customDeclarationNo");
            String invoiceNo2 = CommonUtils.getJsonValue(param, String.class, "invoiceNo",
                    "customDeclarationNo");
            String invoiceDate1 = DateUtils.format(result.getDate("invoiceDate"));
            String invoiceDate2 = DateUtils.format(param.getDate("invoiceDate"));

            // Codes are trimmed to empty, so a missing code and an empty code count as equal.
            String invoiceCode1 =
                    StringUtils.trimToEmpty(result.getString("invoiceCode"));
            String invoiceCode2 = StringUtils.trimToEmpty(param.getString("invoiceCode"));

            // etaxInvoiceNo is read only from param and is used only by the default rule: code and
            // number both equal, or the result's number equal to param's etaxInvoiceNo, since &&
            // binds tighter than ||.
            String etaxInvoiceNo2 = param.getString("etaxInvoiceNo");

            // With billType 2 the invoice date must match too, compared as DateUtils-formatted
            // strings, and the etaxInvoiceNo rule is not used.
            if ("2".equals(billType)) {
                // 发票代码、发票号码、开票日期均相等就返回true
                return Objects.equals(invoiceCode1, invoiceCode2) && Objects.equals(invoiceNo1, invoiceNo2)
                        && Objects.equals(invoiceDate1, invoiceDate2);
            }

            // 发票代码和发票号码相等，或发票号码与全电发票号码相等，就返回true
            return Objects.equals(invoiceCode1, invoiceCode2) && Objects.equals(invoiceNo1, invoiceNo2)
                    || Objects.equals(invoiceNo1, etaxInvoiceNo2);
        }
        return false;
    }


    /**
     * @param prefix 前缀
     * @param cacheKey 唯一编号
     * @return 单元测试存储结果
     */
    public static String getUnitTestResult(String prefix, String cacheKey) {
        // No request parameters are passed on to the unit-test service.
        return getUnitTestResult(prefix, cacheKey, null);
    }

    /**
     * @param prefix 前缀
     * @param cacheKey 唯一编号
     * @param param 请求参数
     * @return 单元测试存储结果
     */
    public static String getUnitTestResult(String prefix, String cacheKey, Map<String, Object> param) {
        // Outside unit-test mode, or with an empty prefix or key, the method returns null without
        // any lookup.
        boolean unitTest = RimConfigUtils.isUnitTest();

        if (unitTest && StringUtils.isNotEmpty(prefix) && StringUtils.isNotEmpty(cacheKey)) {

            // 单元测试返回
            try {
                // The service class is loaded by name at runtime, so this module compiles without
                // it; a new instance is created on each call.
                Class<?> clazz = Class.forName("kd.imc.rim.unittest.UnitTestResultService");
                Method classMethod = clazz.getDeclaredMethod("getUntilTestResult", String.class, String.class, Map.class);
                String result = (String) classMethod.invoke(clazz.newInstance(), prefix, cacheKey, param);
                return result;
            } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InvocationTargetException
                    | InstantiationException | IllegalAccessException e) {
                // 反射调用失败时从缓存读取
                String result = CacheHelper.get(prefix + cacheKey);
                // The cache key is prefix followed directly by cacheKey, with no separator; a
                // cache miss falls through to null.
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Replaces absent or null fields with an empty string in place; getString returns null for
     * both cases, so existing non-null values stay as they are, and empty key names are skipped.
     */
    public static void jsonNullToEmptyString(JSONObject param, String... fieldKeys) {
        if (param == null || ObjectUtils.isEmpty(fieldKeys)) {
            return;
        }

        for (String fieldKey : fieldKeys) {
            if (StringUtils.isNotEmpty(fieldKey) && param.getString(fieldKey) == null) {
                param.put(fieldKey, "");
            }
        }
    }

    /**
     * 是否未成功保存过发票
     *
     * @param invoice
     * @return
     */
    public static boolean isNotSaveInvoice(JSONObject invoice) {
        if (invoice == null) {
            return true;
        }

        String mainId = invoice.getString("mainId");
        String unCheckId = invoice.getString("unCheckId");

        // An invoice counts as saved once either mainId or unCheckId is non-empty; a null invoice
        // counts as not saved.
        return StringUtils.isEmpty(mainId) && StringUtils.isEmpty(unCheckId);
    }

    /**
     * 每满一批时等待已提交的任务完成并收集结果
     * 
     * @param futureList
     * @param maxSize
     * @param index
     */
    public static <T> List<T> futureWait(List<Future<T>> futureList, int maxSize, int index) {
        // Waits only when index is a multiple of maxSize: with maxSize 10 an index of 20 collects
        // but 15 returns an empty list, and an index of 0 also collects.
        if (CollectionUtils.isEmpty(futureList) || maxSize <= 0 || index % maxSize != 0) {
            return Lists.newArrayList();
        }

        List<T> result = new ArrayList<>(futureList.size());
        for (Future<T> future : futureList) {
            try {
                // get blocks until each task finishes; a task that fails or is interrupted is
                // skipped, so the result can hold fewer items than there were futures.
                result.add(future.get());
            } catch (Exception ignore) {
                // ignore
            }
        }
        // The caller's list is emptied so the next batch starts fresh; the results keep submission
        // order.
        futureList.clear();

        return result;
    }

    /**
     * 临时文件存储时间
     * 
     * @return
     */
    public static int getTempFileMaxTimeout() {
        String configTimeout = System.getProperty("tempfile.max.timeout");
        // Defaults to 24 * 3600 = 86400; a non-numeric system property is logged and the default
        // is kept.
        int timeout = 24 * 3600;
        if (StringUtils.isNotEmpty(configTimeout)) {
            try {
                timeout = Integer.parseInt(configTimeout);
            } catch (Exception ex) {
                LOGGER.error("Config for [tempfile.max.timeout] has a error value: " + configTimeout);
            }
        }
        return timeout;
    }

    /**
     * Copies each named field from resourceJson into tagJon, skipping empty key names and values
     * that ObjectUtils.isEmpty treats as empty; in those cases the target keeps its existing value
     * rather than being overwritten.
     */
    public static void copyData(JSONObject tagJon, JSONObject resourceJson, String... fieldKeys) {
        if (tagJon == null || resourceJson == null || fieldKeys == null) {
            return;
        }

        for (String fieldKey : fieldKeys) {
            if (StringUtils.isEmpty(fieldKey)) {
                continue;
            }

            Object value2 = resourceJson.get(fieldKey);

            if (ObjectUtils.isEmpty(value2)) {
                continue;
            }

            tagJon.put(fieldKey, value2);
        }

    }

    /**
     * 判断错误码是否匹配错误码列表中的其中一项
     *
     * @param json
     * @param matchValues
     * @return
     */
    public static boolean isMatchErrcodes(JSONObject json, String... matchValues) {
        return isMatchMultiValues(json, "errcode", matchValues);
    }

    /**
     * 判断JSON字段是否匹配多个匹配值的其中一项
     *
     * @param json
     * @param queryKey
     * @param matchValues
     * @return
     */
    public static boolean isMatchMultiValues(JSONObject json, String queryKey, String... matchValues) {
        if (json == null || matchValues == null || StringUtils.isEmpty(queryKey)) {
            return false;
        }

        // The field is read as a string, so a numeric errcode 0 matches the match value "0".
        return Arrays.asList(matchValues).contains(json.getString(queryKey));
    }


    /**
     * 获取自定义错误码
     * 
     * @param interfaceCode
     * @param errCode
     * @return
     */
    public static ErrorCode getCustomErrorCode(String interfaceCode, String errCode) {
        // Both codes must be non-blank, and a rim_error_code row must match on both interface and
        // out_code; otherwise the result is null.
        if (StringUtils.isNotBlank(interfaceCode) && StringUtils.isNotBlank(errCode)) {
            // 查询自定义错误码
            QFilter filter1 = new QFilter("interface", "=", interfaceCode);
            QFilter filter2 = new QFilter("out_code", "=", errCode);
            DynamicObject obj = QueryServiceHelper.queryOne("rim_error_code", "rim_code,rim_desc",
                    new QFilter[] {filter1, filter2});
            if (obj != null) {
                // The platform ErrorCode is built from the stored rim_code and rim_desc, replacing
                // the external code.
                return new ErrorCode(obj.getString("rim_code"), obj.getString("rim_desc"));
            }
        }
        return null;
    }

    /**
     * 删除缓存
     *
     * @param count 数量
     */
    public static void deleteCache(int count) {
        LOGGER.info("开始删除临时缓存");

        // The distributed lock lets only one node clean at a time; if tryLock fails the method
        // does no work, and try-with-resources closes the lock.
        try (DLock dLock = DLock.create("commonutils_deletecache", "commonutils_deletecache")) {
            if (dLock.tryLock()) {
                try {
                    // A count of zero or less means up to 50000 pops.
                    if (count <= 0) {
                        count = 50000;
                    }

                    // 当前已经处理的数量
                    int index = 0;
                    IFormView formView = null;
                    // 列表结果数据key
                    String pageId = null;

                    // 历史处理记录
                    Set<String> handlePageIds = new HashSet<>(8);
                    // 未处理记录
                    Set<String> unHandlePageIds = new HashSet<>(8);

                    // index counts every pop, including live pages that get requeued, so count
                    // bounds the total work of one run.
                    while (index < count) {
                        index++;

                        // 从缓存列表取出页面ID
                        pageId = CacheHelper.rpop("rim_cache_list_keys");

                        // An empty list ends the run early.
                        if (StringUtils.isEmpty(pageId)) {
                            break;
                        }

                        // 判断页面可用
                        formView = SessionManager.getCurrent().getView(pageId);
                        // No view for the page ID in the current session means the page is gone;
                        // its four prefixed caches are removed the first time the ID is seen in
                        // this run, and later duplicates are dropped.
                        if (formView == null) {
                            // 未处理过
                            if (handlePageIds.add(pageId)) {
                                for (String deleteCacheKey : DELETE_CACHE_KEYS) {
                                    CacheHelper.remove(deleteCacheKey + pageId);
                                }
                            }
                        } else {
                            // 未处理过
                            if (unHandlePageIds.add(pageId)) {
                                // A live page is pushed back to the left end while pops come from
                                // the right, so it is checked again later; it is requeued only
                                // once per run, which keeps the loop from cycling on the same open
                                // pages.
                                CacheHelper.lpush("rim_cache_list_keys", pageId);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure stops the run and is logged; the lock is still released by the
                    // surrounding try-with-resources.
                    LOGGER.error("开始删除临时缓存", e);
                }
            }
        }
    }

    /**
     * 加载单个实体
     * 
     * @Param [entityName, filters]
     * @Return kd.bos.dataentity.entity.DynamicObject
     */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        // Looks up only the ID first, then loads the full business object by that ID, so the
        // result is a complete entity rather than a query row; no match returns null.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName, "id", filters);
        if (dynamicObject == null) {
            return dynamicObject;
        } else {
            return BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), entityName);
        }
    }

    public static boolean dynamicObjectContainsProperty(DynamicObject dynamicObject, String propertyName) {
        if (dynamicObject == null) {
            return false;
        }
        // Checks the object's type metadata, so a declared property counts even when its value is
        // null.
        IDataEntityProperty dp = (IDataEntityProperty) dynamicObject.getDynamicObjectType().getProperties().get(propertyName);
        return (dp != null);
    }

    /**
     * 获取导入差异发票许可差异 
     * 
     * @return
     */
    public static BigDecimal getImportItemBalance() {
        // Defaults to 0.06 when the import_item_balance config is empty or is not a valid decimal.
        BigDecimal maxAmount = new BigDecimal("0.06");
        String amountValue = RimConfigUtils.getConfig("import_item_balance");
        if (StringUtils.isNotEmpty(amountValue)) {
            try {
                maxAmount = new BigDecimal(amountValue);
            } catch (Exception e) {
                maxAmount =  new BigDecimal("0.06");
            }
        }
        return maxAmount;
    }

    /**
     * 获取发票PDF地址
     *
     * @param invoice
     * @return
     */
    public static String getPdfUrl(JSONObject invoice) {
        // 优先取小写key
        return CommonUtils.getJsonValue(invoice, String.class, true, "pdfurl",
                "pdfUrl");
    }

    /**
     * 提取URL中的token
     *
     * @param url
     * @return
     */
    public static String extractUrlToken(String url) {
        return extractUrlToken(url, "access_token");
    }

    /**
     * 提取URL中的token
     *
     * @param url
     * @param findKey
     * @return
     */
    public static String extractUrlToken(String url, String findKey) {
        if (url == null || StringUtils.isEmpty(url) || StringUtils.isEmpty(findKey)) {
            return null;
        }

        // 定义正则表达式
        String regex = String.format("%s=([^&]*)", findKey);

        // 编译正则表达式
        Pattern pattern = Pattern.compile(regex);

        // 创建匹配器
        Matcher matcher = pattern.matcher(url);

        // 查找匹配的字符串并返回
        if (matcher.find()) {
            // Returns the value of the first occurrence up to the next & or the end, e.g.
            // access_token=abc&x=1 gives abc; an empty value gives an empty string.
            return matcher.group(1);
        }

        return null;
    }

    /**
     * 隐藏敏感的token值
     *
     * @param requestUrl
     * @return
     */
    public static String getUrlLog(String requestUrl) {
        // Removes the token pair together with its trailing & first, then without it, so
        // /p?access_token=abc&x=1 becomes /p?x=1 and /p?x=1&access_token=abc becomes /p?x=1&; URLs
        // without a token come back unchanged.
        if (StringUtils.isNotBlank(requestUrl) && StringUtils.contains(requestUrl, "access_token" + "=")) {
            String token = extractUrlToken(requestUrl);
            if (StringUtils.isNotBlank(token)) {
                requestUrl = StringUtils.replace(requestUrl, "access_token" + "=" + token + "&", "")
                        .replace("access_token" + "=" + token, "");
            }
        }

        return requestUrl;
    }

}
