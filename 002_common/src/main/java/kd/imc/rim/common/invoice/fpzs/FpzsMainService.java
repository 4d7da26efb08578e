/*
 * Backs the invoice-assistant form pages with static helpers that share per-page caches keyed by
 * pageId. cacheInvoiceList merges uploaded, saved and already-cached invoices into one ordered
 * JSON cache under a distributed lock, and queues the batch when the lock cannot be taken.
 * updateInvoiceGrid turns that cache into HTML rows for an import control and an error control.
 * The cacheCustomParam and getViewCustomParam methods build page parameters, either from the
 * form's own parameters or from a cache entry written by createEventCode. getConfigObj,
 * showOperateFpzs and getPermissionResult pick a configuration by weight and fill operation entry
 * rows that the user is allowed to see.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.constant.VerifyConstant;
import kd.imc.rim.common.datagrid.Column;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.multitenant.service.AbstractFpzsPluginService;
import kd.imc.rim.common.service.InvoiceInfoLabelService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.service.RecognitionCheckService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.CurrencyUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConfigUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.PropertieUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.RimUserService;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票助手插件代码封装
 *
 */
public class FpzsMainService {
    private static Log logger = LogFactory.getLog(FpzsMainService.class);
    /**
     * Instance state used only through the constructor, getPlugin and setPlugin; every static
     * helper below takes its plugin or pageId as an argument instead.
     */
    private AbstractFormPlugin plugin;
    // 缓存发票列表
    private static String CACHE_INVOICE_DATA = "fpzsinvoicecache";
    /**
     * Prefix joined with pageId to form the attachment-list cache key, just as the invoice prefix
     * above is for the merged invoice JSON; both entries are written with an expiry of 3600.
     */
    private static String CACHE_ATTACH_DATA = "fpzsattachcache";

    // 存放发票图片类型
    private static Map<String, ValueMapItem> imgMap = null;
    // 缓存自定义参数
    public static final String CAHCE_CUSTOM_PARAM = "fpzs_param_cache";

    /**
     * Separate page-cache key so the view parameters from cacheViewCustomParam can sit next to the
     * assistant parameters in the same page cache without overwriting them.
     */
    public static final String CAHCE_VIEW_CUSTOM_PARAM = "fpzs_view_param_cache";

    /**
     * Default amount pattern: thousands grouping with two decimals, so 1234.5 renders as
     * "1,234.50"; updateInvoiceGrid shadows it with a precision-based pattern for currency-bearing
     * invoice types.
     */
    private static final String format = "###,##0.00";

    // 操作配置列表
    private static final String OPERATE_ENTRY = "operate_entry";
    // 操作配置列表
    private static final String OPERATE_ENTRY1 = "operate_entry1";
    // 操作配置id
    private static final String OPERATE_TYPE = "operate_type";

    /**
     * 发票助手
     */
    public static final String FPZS_SOURCESYS = "发票助手";

    /**
     * 移动端采集
     */
    public static final String MOBILE_SOURCESYS = "移动端采集";

    /**
     * 推送发票缓存
     */
    public static final String CAHCE_PUSH_INVOICE = "CAHCE_PUSH_INVOICE";

    public FpzsMainService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * 缓存提交发票列表 并查询发票详情
     * 
     * @param pageId
     * @param invoiceArray
     * @param attachArray
     * @return true 重复 false 不重复
     */
    public static Pair<JSONObject, Boolean> cacheInvoiceList(String pageId, Map<String, Object> customParam,
        JSONArray invoiceArray, JSONArray attachArray) {
        // Becomes true only when a freshly queried invoice's serialNo is already in the page
        // cache; it is returned as the right side of the pair in both the locked and queued paths.
        boolean repeatFlag = false;
        // Nothing to merge: the left side is null, so the caller has no new data and no pending
        // entry is queued.
        if (CollectionUtils.isEmpty(invoiceArray) && CollectionUtils.isEmpty(attachArray)) {
            return Pair.of(null, repeatFlag);
        }
        // Pending-batch list for this page: callers that never get the lock push here, and the
        // next caller holding the lock drains it; deleteListCache removes the same key.
        String listCacheKey = "listsinvoice_" + pageId;
        // One lock name per pageId serialises every read-modify-write of this page's invoice
        // cache; try-with-resources releases the lock object when the method leaves.
        try (DLock lock = DLock.create("showSelectInvoice" + pageId,
            ResManager.loadKDString("刷新卡片锁", "FpzsMainService_0", "imc-rim-common", new Object[0]))) {
            int times = 0;
            // Retry count comes from configuration with a default of 40; each attempt passes 500
            // to tryLock, so this count bounds how long a caller keeps trying before it falls back
            // to the pending list.
            int maxTimes = RimConfigUtils.getPageSizeFromConfig(40, "rim_fpzs", "cache_invoicelist_times");
            while (times < maxTimes) {// 加锁
                times++;
                // On success the whole merge runs and returns inside this block, so the loop only
                // repeats after a failed tryLock; the finally clause unlocks even when a query
                // throws.
                if (lock.tryLock(500)) {
                    long starttime = System.currentTimeMillis();
                    try {
                        // Null arrays are replaced so that pending batches drained below can be
                        // appended with addAll.
                        if (invoiceArray == null) {
                            invoiceArray = new JSONArray();
                        }
                        if (attachArray == null) {
                            attachArray = new JSONArray();
                        }
                        // 添加列表中的待处理数据
                        String rpop = null;
                        // Drains every batch that other callers pushed with lpush when they missed
                        // the lock, so one locked pass merges all outstanding uploads for the page
                        // before anything is queried.
                        while (StringUtils.isNotEmpty((rpop = CacheHelper.rpop(listCacheKey)))) {
                            JSONObject json = JSON.parseObject(rpop);
                            JSONArray invoiceArray1 = json.getJSONArray("invoiceArray");
                            JSONArray attachArray1 = json.getJSONArray("attachArray");
                            if (!CollectionUtils.isEmpty(invoiceArray1)) {
                                invoiceArray.addAll(invoiceArray1);
                            }
                            if (!CollectionUtils.isEmpty(attachArray1)) {
                                attachArray.addAll(attachArray1);
                            }
                        }
                        // 已经保存过发票的数据
                        List<Long> invoiceIds = new ArrayList<>(8);
                        // 未入库的发票数据
                        List<Long> uncheckInvoiceIds = new ArrayList<>(8);
                        // 单据数据的map集合
                        List<Map<String, Object>> showInvoiceArray = new ArrayList<>(16);
                        // 防止缓存丢失，从前台取出
                        Map<String, Long> invoiceSeqMap = new HashMap<>(16);
                        // A single timestamp string for the whole call; combined with each array
                        // index through getInvoiceSeq, it gives invoices without an uploadSeq a
                        // sequence that keeps their order within this batch.
                        String uploadIndex = String.valueOf(System.currentTimeMillis());
                        // Classification order matters: a non-empty unCheckId wins over mainId,
                        // and rows with neither are treated as not stored and converted straight
                        // into display rows.
                        for (int index = 0; index < invoiceArray.size(); index++) {
                            JSONObject invoice = invoiceArray.getJSONObject(index);
                            String mainId = invoice.getString("mainId");
                            String unCheckId = invoice.getString("unCheckId");
                            if (StringUtils.isNotEmpty(unCheckId)) {
                                uncheckInvoiceIds.add(Long.parseLong(unCheckId));
                            } else if (StringUtils.isNotEmpty(mainId)) {
                                invoiceIds.add(Long.parseLong(mainId));
                            } else {
                                // 未保存的发票直接转换为展示结构
                                dealUnSaveInvoice(invoice);
                                showInvoiceArray.add(invoice);
                            }
                            // 保存整个上传数组的序号，转换成字符串的形式，放到map中
                            Long uploadSeq = invoice.getLong("uploadSeq");
                            // The sequence map is keyed by serialNo, falling back to mainId; the
                            // lookup after the verify query tries serialNo first and then the
                            // result's mainId, so either key finds the sequence.
                            String seqMapKey = invoice.getString("serialNo");
                            if (StringUtils.isEmpty(seqMapKey)) {
                                seqMapKey = mainId; // 未入库的取mainId作为serialNo
                            }
                            // An existing uploadSeq from the front end is kept as-is; only rows
                            // without one get a generated value, so rows from earlier uploads keep
                            // their earlier position.
                            if (uploadSeq == null) {
                                invoiceSeqMap.put(seqMapKey, RecognitionCheckService.getInvoiceSeq(uploadIndex, 0, index));
                            } else {
                                invoiceSeqMap.put(seqMapKey, uploadSeq);
                            }
                        }
                        logger.info("cacheInvoiceList dealUnSaveInvoice or getInvoiceSeq 耗时：{}", System.currentTimeMillis() - starttime);
                        
                        long starttime2 = System.currentTimeMillis();
                        // 获取缓存中，已存在的发票
                        JSONObject cacheJson = getInvoiceDataCache(pageId);
                        logger.info("已经存在的数据:{}-{}-{}", pageId, cacheJson.size(), cacheJson);
                        if (!cacheJson.isEmpty()) {
                            // Sequences of already-cached invoices overwrite anything from this
                            // batch with the same key, so re-uploading a cached invoice does not
                            // move it in the list.
                            for (Map.Entry<String, Object> obj : cacheJson.entrySet()) {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> invoice = (Map<String, Object>)obj.getValue();
                                Object uploadSeq = invoice.get("uploadSeq");
                                if (uploadSeq != null) {
                                    invoiceSeqMap.put(obj.getKey(), BigDecimalUtil.transDecimal(uploadSeq).longValue());
                                }
                            }
                        }
                        // The verify, attachment and duplicate-check queries below all go through
                        // this multi-tenant plugin service instance.
                        AbstractFpzsPluginService service = AbstractFpzsPluginService.newInstance();
                        logger.info("cacheInvoiceList getInvoiceDataCache deal 耗时：{}", System.currentTimeMillis() - starttime2);
                        
                        // The verify query runs only when at least one saved or unchecked id was
                        // collected; unsaved rows were already converted by dealUnSaveInvoice.
                        if (!CollectionUtils.isEmpty(invoiceIds) || !CollectionUtils.isEmpty(uncheckInvoiceIds)) {
                            // 根据发票id 去查询查验表，查询发票展示信息
                            JSONArray list = service.verifyByMainIds(customParam, invoiceIds, uncheckInvoiceIds);
                            for (int i = 0; i < list.size(); i++) {
                                JSONObject invoice = list.getJSONObject(i);
                                String serialNo = invoice.getString("serialNo");
                                // 已经存在的发票，直接替换掉
                                if (null != cacheJson.get(serialNo)) {
                                    repeatFlag = true;
                                    cacheJson.remove(serialNo);
                                }
                                // Restores the upload order onto the queried row; the row's mainId
                                // is used as the fallback key for rows whose sequence was stored
                                // under mainId.
                                Long seq = invoiceSeqMap.get(serialNo);// uploadSeq解决缓存对发票的排序问题
                                if (seq == null) {
                                    seq = invoiceSeqMap.get(invoice.getString("mainId"));
                                }
                                // mainId is removed from the display row before it is cached and
                                // shown.
                                invoice.remove("mainId");
                                invoice.put("uploadSeq", seq);
                                showInvoiceArray.add(invoice);
                            }
                        }
                        // Cached invoices that were not re-queried in this call are carried over
                        // unchanged, so earlier uploads stay in the list.
                        if (!cacheJson.isEmpty()) {
                            for (Map.Entry<String, Object> obj : cacheJson.entrySet()) {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> invoice = (Map<String, Object>)obj.getValue();
                                showInvoiceArray.add(invoice);
                            }
                        }
                        // 根据uploadSeq重新按整个数组的index重新排序
                        long start3 = System.currentTimeMillis();
                        // Ascending sort on uploadSeq restores upload order across old and new
                        // rows; for example rows with sequences 5, 2 and 9 end up ordered 2, 5, 9.
                        Collections.sort(showInvoiceArray, (o1, o2) -> {
                            Long uploadSeq1 = BigDecimalUtil.transDecimal(o1.get("uploadSeq")).longValue();
                            Long uploadSeq2 = BigDecimalUtil.transDecimal(o2.get("uploadSeq")).longValue();
                            return uploadSeq1.compareTo(uploadSeq2);
                        });
                        // 整理排序后的顺序
                        JSONObject dataJson = new JSONObject(true);
                        List<String> serialList = Lists.newArrayList();
                        for (Map<String, Object> invoice : showInvoiceArray) {
                            String serialNo = String.valueOf(invoice.get("serialNo"));
                            serialList.add(serialNo);
                            dataJson.put(serialNo, invoice);
                        }
                        // One batched attachment query for all serialNos; each row gets its list
                        // under attachList, and rows without attachments get whatever the map
                        // holds for them, which may be null.
                        if (!serialList.isEmpty()) { // 对排序后的序列号，查询附件
                            Map<String, List<Map<String, Object>>> attachMap =
                                service.queryAttachBySerialNosCondition(serialList);
                            if (attachMap != null) {
                                for (Map<String, Object> invoice : showInvoiceArray) {
                                    String serialNo = String.valueOf(invoice.get("serialNo"));
                                    invoice.put("attachList", attachMap.get(serialNo));
                                }
                            }
                        }

                        logger.info("排序后的发票数据结构:{}-{}-{}", pageId, dataJson.size(), dataJson);
                        logger.info("cacheInvoiceList sort 重新排序耗时：{}", System.currentTimeMillis() - start3);

                        // 上传发票校验重复字段信息
                        long start4 = System.currentTimeMillis();
                        // The duplicate check may return a different object, and that returned
                        // object is what gets cached, returned and used for the status updates
                        // below.
                        dataJson = service.verifySequenceNoCondition(customParam, dataJson);
                        // 发票缓存
                        setInvoiceDataCache(pageId, SerializationUtils.toJsonString(dataJson));
                        // 缓存附件数据
                        if (!CollectionUtils.isEmpty(attachArray)) {
                            // Attachments are merged into the page's attachment cache by id rather
                            // than replacing it.
                            cacheAttach(pageId, attachArray);
                        }
                        logger.info("cacheInvoiceList verifySequenceNo setInvoiceDataCache 耗时：{}-{}", pageId,
                            System.currentTimeMillis() - start4);
                        logger.info("cacheInvoiceList总耗时:{}-{}", pageId, System.currentTimeMillis() - starttime);
                        // 记录锁定状态
                        Long rimUser = getRimUser(customParam);
                        Long userId = getUserId(customParam);
                        // Each invoice now in the cache has its status updated using its
                        // errorLevel and its invoice type converted from the aws type code.
                        for (String serialNo : dataJson.keySet()) {
                            JSONObject invoice = dataJson.getJSONObject(serialNo);
                            String errorLevel = invoice.getString("errorLevel");
                            String invoiceType = invoice.getString("invoiceType");
                            VerifyUtil.updateDataStatus(errorLevel, serialNo,
                                InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType), Boolean.TRUE, rimUser, true,
                                userId);
                        }
                        // Left side is the ordered, duplicate-checked cache content, right side
                        // the repeat flag.
                        return Pair.of(dataJson, repeatFlag);
                    } finally {
                        // The lock is released whether the merge succeeds or throws.
                        lock.unlock();
                    }
                } else {
                    // A missed attempt only logs; the while loop tries again until maxTimes
                    // attempts have been used.
                    logger.info("cacheInvoiceList no get lock times :{}-{}", pageId, times);
                }
            }
        }
        // 未获取到锁，放入待处理列表
        JSONObject json = new JSONObject();
        // Reached only after every attempt failed: the batch is parked on the pending list for the
        // next lock holder or for getListCache, and the pageId is pushed onto a shared key list.
        json.put("invoiceArray", invoiceArray);
        json.put("attachArray", attachArray);
        logger.info("cacheInvoiceList no get lock to list:{}-{}", pageId, json.toJSONString());
        CacheHelper.lpush(listCacheKey, json.toJSONString());
        CacheHelper.lpush("rim_cache_list_keys", pageId);
        // A null left side tells the caller the data was queued rather than merged.
        return Pair.of(null, repeatFlag);
    }

    /**
     * Loads the attachments linked to one invoice: relation rows with relation_type "3" give
     * attach ids, which are then loaded as full rim_attach objects and converted to maps; an empty
     * serialNo returns null.
     */
    public static List<Map<String, Object>> queryAttachBySerialNo(String serialNo) {
        if (StringUtils.isEmpty(serialNo)) {
            return null;
        }
        QFilter qFilters = new QFilter("relation_id", "=", serialNo);
        qFilters.and(new QFilter("relation_type", "=", "3"));
        DynamicObjectCollection attach =
            QueryServiceHelper.query("rim_attach_relation", "relation_id,attach_id", new QFilter[] {qFilters});
        List<Long> attIdList = Lists.newArrayList();
        // Collects every attach_id in query order; an empty collection still reaches the load call
        // with an empty id array.
        attach.stream().forEach(c -> {

            Long attId = c.getLong("attach_id");
            attIdList.add(attId);

        });
        MainEntityType attachEntityType = EntityMetadataCache.getDataEntityType("rim_attach");
        DynamicObject[] attachList = BusinessDataServiceHelper.load(attIdList.toArray(), attachEntityType);
        List<Map<String, Object>> result = DynamicObjectUtil.dynamicObjects2ListMap(attachList, true);
        logger.info("发票serialNo:{}, 附件：{}", serialNo, result);
        return result;
    }

    /**
     * Batch form of queryAttachBySerialNo: one relation query for all serialNos, then one load per
     * serialNo; an empty input returns null and serialNos without relation rows are simply absent
     * from the map.
     */
    public static Map<String, List<Map<String, Object>>> queryAttachBySerialNos(List<String> serialNos) {
        if (serialNos.isEmpty()) {
            return null;
        }
        Map<String, List<Map<String, Object>>> result = Maps.newHashMap();
        QFilter qFilters = new QFilter("relation_id", "in", serialNos);
        qFilters.and(new QFilter("relation_type", "=", "3"));
        DynamicObjectCollection attach =
            QueryServiceHelper.query("rim_attach_relation", "relation_id,attach_id", new QFilter[] {qFilters});
        if (!CollectionUtils.isEmpty(attach)) {
            // Groups attach ids per relation_id as comma-joined text; for rows (A,11), (A,12),
            // (B,13) the map becomes A to "11,12" and B to "13".
            Map<String, StringBuilder> map = Maps.newHashMap();
            for (DynamicObject att : attach) {
                String relationId = att.getString("relation_id");
                StringBuilder attachId = new StringBuilder(att.getString("attach_id"));
                StringBuilder savedValue = map.get(relationId);
                if (savedValue != null) {
                    map.put(relationId, savedValue.append(',').append(attachId));
                } else {
                    map.put(relationId, attachId);
                }
            }
            // Each grouped string is split back into longs and loaded with one call per serialNo,
            // so the result maps serialNo to its attachment maps.
            for (Map.Entry<String, StringBuilder> entry : map.entrySet()) {
                String relationId = entry.getKey();
                MainEntityType attachEntityType = EntityMetadataCache.getDataEntityType("rim_attach");
                String[] attachIds = entry.getValue().toString().split(",");
                DynamicObject[] attachList = BusinessDataServiceHelper.load(
                    Arrays.stream(attachIds).map(s -> Long.parseLong(s.trim())).toArray(), attachEntityType);
                List<Map<String, Object>> attachs = DynamicObjectUtil.dynamicObjects2ListMap(attachList, true);
                result.put(relationId, attachs);
            }
        }
        return result;
    }

    /**
     * 处理未存储DB的发票
     *
     * @param invoiceJson
     */
    private static void dealUnSaveInvoice(JSONObject invoiceJson) {
        // Rows not yet in the database are marked errorLevel "0", which isFilter treats as
        // filtered, so updateInvoiceGrid places them in the error list.
        invoiceJson.put("errorLevel", "0");
        // Starts from the generic forbid message and switches to one carrying errorMsg when the
        // row supplies a non-blank error text.
        invoiceJson.put("validateMessage_html", VerifyConstant.getForbidHtml());
        if (StringUtils.isNotBlank(invoiceJson.getString("errorMsg"))) {
            invoiceJson.put("validateMessage_html", VerifyConstant.getForbidHtml(invoiceJson.getString("errorMsg")));
        }
        // Builds comma-terminated tags for the info column: "ty_" plus the aws type when one is
        // known, then "ch_3" for VAT invoice types, giving for example "ty_<awsType>,ch_3,".
        String awsType = InputInvoiceTypeEnum.getAwsType(invoiceJson.getLong("invoiceType"));
        StringBuilder invoice_info = new StringBuilder();
        if (StringUtils.isNotEmpty(awsType)) {
            invoice_info.append("ty_").append(awsType).append(',');
        }
        if (InvoiceConvertUtils.isVatInvoiceType(invoiceJson.getLong("invoiceType"))) {// 电子普通发票、电子专用发票标识
            invoice_info.append("ch_3").append(',');
        }
        // A generated serialNo gives the row a key for the ordered page cache and the grid row
        // key, since every later step indexes rows by serialNo.
        if (StringUtils.isEmpty(invoiceJson.getString("serialNo"))) {
            invoiceJson.put("serialNo", UUID.randomUUIDZero());
        }
        invoiceJson.put("invoice_info", invoice_info);
        // Marks the row as not stored.
        invoiceJson.put("notInDB", "1");// 不在库里
    }

    // ======================================================更新发票列表开始============================================================
    /**
     * 更新发票列表
     *
     * @param plugin
     * @param invoiceArray
     */
    public static void updateInvoiceGrid(AbstractFormPlugin plugin, JSONObject invoiceArray) {
        // Shortcut that shows the problem list as well, with the attach and edit buttons enabled.
        updateInvoiceGrid(plugin, invoiceArray, Boolean.TRUE);
    }

    /**
     * Builds one column list, renders every cached invoice into HTML cells, splits rows into an
     * import list and an error list, and sends each list to its custom control; with showFilter
     * false all rows go to the import control.
     */
    public static void updateInvoiceGrid(AbstractFormPlugin plugin, JSONObject invoiceArray, Boolean showFilter) {
        logger.info("发票编辑修改结果：" + invoiceArray);
        // billType is read from the form parameters; a value of "personTicket" adds the
        // invoice-label column.
        Object billType = plugin.getView().getFormShowParameter().getCustomParam("billType");
        // 设置表头，生成表格列
        Long orgId = BigDecimalUtil.transDecimal(plugin.getView().getFormShowParameter().getCustomParam("orgId"))
            .longValue();
        // The page-cache flag must be the exact string "true" to add the currency column; any
        // other value or absence leaves it out.
        String showOversea = (String)plugin.getPageCache().get("showOversea");
        List<Column> columnList = new ArrayList<>(8);
        // The status column comes first and the operate column last; their sticky styles keep them
        // in view while the middle columns scroll.
        columnList
            .add(new Column(ResManager.loadKDString("提示", "FpzsMainService_3", "imc-rim-common", new Object[0]), "status",
                "text-align:left;width:50px;position: sticky;z-index: 2;left: 50px", 0)); // 加了一列隐藏序号列，序号从左边1开始
        columnList
            .add(new Column(ResManager.loadKDString("销方名称", "FpzsMainService_4", "imc-rim-common", new Object[0]),
                "salerName", "text-align:left;min-width:100px;overflow:hidden;", 1));
        columnList
            .add(new Column(ResManager.loadKDString("发票号码", "FpzsMainService_5", "imc-rim-common", new Object[0]),
                "invoiceNo", "text-align:left;min-width:100px;"));
        columnList
            .add(new Column(ResManager.loadKDString("开票日期", "FpzsMainService_6", "imc-rim-common", new Object[0]),
                "invoiceDate", "text-align:left;min-width:100px;"));
        columnList.add(new Column(ResManager.loadKDString("税额", "FpzsMainService_7", "imc-rim-common", new Object[0]),
            "totalTaxAmount", "text-align:left;min-width:70px;"));
        columnList
            .add(new Column(ResManager.loadKDString("价税合计", "FpzsMainService_8", "imc-rim-common", new Object[0]),
                "totalAmount", "text-align:left;min-width:70px;"));
        if ("true".equals(showOversea)) {
            columnList.add(new Column(ResManager.loadKDString("币别", "FpzsMainService_23", "imc-rim-common", new Object[0]),
                "currencyName", "text-align:left;width:70px;"));
        }
        // The label column is added only for that bill type; its cells trigger one database load
        // per row below.
        if ("personTicket".equals(billType + "")) { // 个人消费只有名称
            columnList.add(new Column(ResManager.loadKDString("发票标签", "FpzsMainService_22", "imc-rim-common", new Object[0]),
                "invoiceClass", "text-align:left;width:70px;"));
        }
        // The info column depends on a global invoice configuration switch rather than on the row
        // data.
        if (InvoiceConfigUtils.showInvoiceInfo()) {
            columnList.add(new Column(ResManager.loadKDString("发票信息", "FpzsMainService_9", "imc-rim-common", new Object[0]),
                "invoice_info", "text-align:left;width:230px;"));
        }
        columnList
            .add(new Column(ResManager.loadKDString("操作列", "FpzsMainService_10", "imc-rim-common", new Object[0]),
                "operate", "text-align:left;width:70px;position: sticky;z-index: 2;right: 0"));
        // Client context path, prefixed to the status icon paths so the images resolve on the
        // client.
        String contextPath = RequestContext.get().getClientFullContextPath();
        InvoiceInfoLabelService service = new InvoiceInfoLabelService();
        List<List<Column>> dataImportList = new ArrayList<>(16);
        List<List<Column>> dataErrorList = new ArrayList<>(16);
        // 1-based row counter over all rows, import and error alike; it only decides on which side
        // the tooltip opens.
        int i = 0;

        if (!ObjectUtils.isEmpty(invoiceArray)) {
            // Rows appear in the iteration order of the JSON object; when it came from
            // cacheInvoiceList that is uploadSeq order.
            for (Map.Entry<String, Object> entry : invoiceArray.entrySet()) {
                i++;
                JSONObject obj = (JSONObject)entry.getValue();
                String invoiceType = obj.getString("invoiceType");
                String level = (String)obj.get("errorLevel");
                String validateMessage = obj.getString("validateMessage_html");
                List<Column> data = new ArrayList<>(8);
                // Hidden row-key cell carrying serialNo, which identifies the row to the control.
                data.add(new Column("rowkey", "rowkey", null, obj.getString("serialNo")));
                for (Column column : columnList) {
                    // 电子发票（普通发票）和电子发票 (增值税专用发票)隐藏开票日期内容
                    boolean typeFlag = "11".equals(invoiceType) || "14".equals(invoiceType);
                    boolean fieldFlag = "invoiceDate".equals(column.getField());

                    // For these two types the date cell is emptied and the rest of the formatting
                    // is skipped for that column.
                    if (typeFlag && fieldFlag) {
                        data.add(column.clone(""));
                        continue;
                    }

                    StringBuilder text = new StringBuilder();
                    if ("operate".equals(column.getField())) {
                        String showAttachUpload = plugin.getPageCache().get("showAttachUpload");
                        // The attach button appears unless showOperateFpzs stored "false" for the
                        // attach-upload operation, unless the validation message reports missing
                        // required fields, and only when showFilter is true.
                        if ((StringUtils.isEmpty(showAttachUpload) || !"false".equals(showAttachUpload))
                            && (StringUtils.isEmpty(validateMessage) || !validateMessage.contains(ResManager
                                .loadKDString("发票必要字段缺失", "FpzsMainService_11", "imc-rim-common", new Object[0])))
                            && showFilter) {// 附件按钮
                            text.append(
                                "<span class=\"_2fitdDwA unukSyOk kdfont kdfont-fujian3 kd-hover-color click_class\" clickkey=\"addAttach\" title=\"")
                                .append(ResManager.loadKDString("上传附件", "FpzsMainService_12", "imc-rim-common",
                                    new Object[0]))
                                .append("\">&nbsp;</span>");

                        }
                        // Edit and preview share the same click key and differ only in icon and
                        // title; preview is used when canEdit fails or the filter view is off.
                        if (canEdit(obj) && showFilter) {
                            text.append(
                                "<span class=\"_2fitdDwA unukSyOk kdfont kdfont-bianji kd-hover-color click_class\" clickkey=\"viewInvoice\" title=\"")
                                .append(ResManager.loadKDString("编辑", "FpzsMainService_13", "imc-rim-common",
                                    new Object[0]))
                                .append("\"></span>");
                        } else {
                            text.append(
                                "<span class=\"_2fitdDwA unukSyOk kdfont kdfont-yanjing kd-hover-color click_class\" clickkey=\"viewInvoice\" title=\"")
                                .append(ResManager.loadKDString("预览", "FpzsMainService_14", "imc-rim-common",
                                    new Object[0]))
                                .append("\"></span>");
                        }

                    } else if ("status".equals(column.getField())) {
                        String icons = null;
                        // Levels "0" and "1" get the failure icon and "2" the reminder icon; any
                        // other level leaves the status cell empty.
                        if ("0".equals(level) || "1".equals(level)) {// 错误
                            icons = "icons/pc/state/fail_28_28.png";
                        } else if ("2".equals(level)) {// 警告
                            icons = "icons/pc/state/remind_28_28.png";
                        }

                        if (icons != null) {
                            // The first four rows open their tooltip below the icon and later rows
                            // above it, e.g. row 5 gets topTip.
                            if (i > 4) {
                                text.append("<a class=\"outTipsText topTip\"><img class=\"tipIcon\" src=\"");
                            } else {
                                text.append("<a class=\"outTipsText bottomTip\"><img class=\"tipIcon\" src=\"");
                            }
                            text.append(contextPath);
                            text.append(icons).append("\"/><div class=\"tipsText\" style=\"display:block;\">");
                            // The validation message is inserted as HTML without encoding because
                            // it already carries markup built for display.
                            text.append(obj.getString("validateMessage_html"));
                            text.append("</div></a>&nbsp;");
                        } else {
                            text.append("");
                        }
                    } else if ("invoice_info".equals(column.getField())) {
                        // The comma-separated tags built by dealUnSaveInvoice or the verify query
                        // are turned into display content by InvoiceInfoLabelService.
                        text.append(service.getInvoiceInfoShowContent(obj.getString(column.getField())));
                    } else if ("invoiceClass".equals(column.getField())) {
                        Map<String, Object> mainMap = Maps.newHashMap();
                        String serialNo = obj.getString("serialNo");
                        // Loads the stored invoice by serial_no to resolve its label names; a row
                        // with no stored invoice passes null on to initInvoiceClass.
                        DynamicObject invoiceMulClassInfo = BusinessDataServiceHelper.loadSingle("rim_invoice",
                            "id,mul_class,mul_class.name", new QFilter[] {new QFilter("serial_no", "=", serialNo)});
                        InvoiceClassService.getInstance().initInvoiceClass(mainMap, invoiceMulClassInfo);
                        Object invoiceClassName = mainMap.get("invoiceClassName");
                        String className = "";
                        if (invoiceClassName != null) {
                            className = invoiceClassName.toString();
                        }
                        // Label names are HTML-encoded, and an absent name becomes an empty cell.
                        text.append(DynamicObjectUtil.htmlEncode(className));
                    } else if ("currencyName".equals(column.getField())) {
                        // Only the listed foreign and receipt types show their stored currency
                        // name; every other type shows the fixed label for the domestic currency.
                        if ("30".equals(invoiceType) || InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().toString()
                            .equals(invoiceType) || "31".equals(invoiceType)
                            || InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().toString().equals(invoiceType)) {
                            Object value = obj.get(column.getField());
                            if (value == null) {
                                text.append("");
                            } else {
                                text.append(DynamicObjectUtil.htmlEncode(value));
                            }
                        } else {
                            text.append("人民币");
                        }
                    } else if ("invoiceNo".equals(column.getField())) {
                        // Train tickets show the printing sequence number and tax proofs the
                        // tax-paid proof number in the invoice-number column; textAppend encodes
                        // them or appends nothing for null.
                        if (InputInvoiceTypeEnum.TRAIN_INVOICE.getAwsType().equals(invoiceType)) { // 火车票的发票号码取订票序列号
                            Object value = obj.get("printingSequenceNo");
                            textAppend(text, value);
                        } else if (InputInvoiceTypeEnum.TAX_PROOF.getAwsType().equals(invoiceType)) {
                            Object value = obj.get("taxPaidProofNo");
                            textAppend(text, value);
                        } else {
                            Object value = obj.get(column.getField());
                            if (value == null) {
                                text.append("");
                            } else {
                                text.append(DynamicObjectUtil.htmlEncode(value));
                            }
                        }
                    } else {
                        Object value = obj.get(column.getField());
                        if (value == null) {
                            text.append("");
                        } else if ("totalTaxAmount".equals(column.getField()) || "totalAmount".equals(column.getField())) {
                            if (InputInvoiceTypeEnum.containCurrencyId(BigDecimalUtil.transDecimal(invoiceType).longValue())
                                || InputInvoiceTypeEnum.containCurrencyIdByAwsType(invoiceType)) { // 外币金额按实际精度格式化
                                BigDecimal bigDecimalValue = BigDecimalUtil.transDecimal(value);
                                int scale = bigDecimalValue.scale();
                                String format = CurrencyUtils.getDeliFormatByPrecision(scale);
                                text.append(BigDecimalUtil.format(BigDecimalUtil.transDecimal(value), format));
                            } else {
                                text.append(BigDecimalUtil.format(BigDecimalUtil.transDecimal(value), format));
                            }

                        } else {
                            // Remaining plain fields are HTML-encoded before they are placed in
                            // the cell.
                            text.append(DynamicObjectUtil.htmlEncode(value));
                        }
                    }
                    // Each column contributes one cell, so every row has the row-key cell plus one
                    // cell per column in the same order.
                    data.add(column.clone(text.toString()));
                }

                // Rows with errorLevel "0" go to the error list; all other levels, including
                // warnings, stay in the import list.
                if (isFilter(obj)) {
                    dataErrorList.add(data);
                } else {
                    dataImportList.add(data);
                }

            }
        }

        String pageId = plugin.getView().getPageId();
        CustomControl control;
        JSONObject map;
        // 如果不显示筛选框，则全部展示在你上传发票列表中，不显示问题列表
        if (!showFilter) {
            dataImportList.addAll(dataErrorList);
            dataErrorList.clear();
        }

        // Payload holds the columns, the rows, a table id of pageId plus "import", the loadData
        // operation and a timestamp, which makes consecutive payloads differ.
        control = (CustomControl)plugin.getControl("customcontrol_import");
        map = new JSONObject();
        map.put("clomuns", columnList);
        map.put("data", dataImportList);
        map.put("tableId", pageId + "import");
        map.put("operate", "loadData");
        map.put("time", System.currentTimeMillis());
        control.setData(map);
        // The error control gets the same columns with its own rows and a table id ending in
        // "error".
        if (showFilter) {
            control = (CustomControl)plugin.getControl("customcontrol_error");
            map = new JSONObject();
            map.put("clomuns", columnList);
            map.put("data", dataErrorList);
            map.put("tableId", pageId + "error");
            map.put("operate", "loadData");
            map.put("time", System.currentTimeMillis());
            control.setData(map);
        }

    }

    // ======================================================更新发票列表结束============================================================

    /**
     * 判断是否是过滤掉的发票
     *
     * @param obj
     * @return true 过滤掉
     */
    public static Boolean isFilter(JSONObject obj) {
        // A null row counts as filtered; otherwise only errorLevel "0" is filtered, so "1" (also
        // drawn with the failure icon) stays in the import list.
        if (obj == null) {
            return Boolean.TRUE;
        }
        String level = (String)obj.get("errorLevel");
        return "0".equals(level);
    }

    /**
     * 是否可以编辑
     *
     * @param invoiceJson
     * @return
     */
    public static Boolean canEdit(JSONObject invoiceJson) {
        // A non-empty expense status other than "1" blocks editing; types that need checking are
        // also locked once checkStatus is "1". For example a row with expenseStatus "2" is
        // view-only whatever its check status.
        String expenseStatus = invoiceJson.getString("expenseStatus");
        if (StringUtils.isNotEmpty(expenseStatus) && !"1".equals(expenseStatus)) {
            return Boolean.FALSE;
        }
        String invoiceType = invoiceJson.getString("invoiceType");
        String checkStatus = invoiceJson.getString("checkStatus");
        Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
        if (InputInvoiceTypeEnum.needCheck(type) && "1".equals(checkStatus)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @SdkDeprecated
    public static JSONObject getInvoiceDataCache(String pageId) {
        // Parsed as LinkedHashMap so the serialNo order written by cacheInvoiceList survives; a
        // missing or empty cache yields a new empty object, never null.
        String cache = CacheHelper.get(CACHE_INVOICE_DATA + pageId);
        if (StringUtils.isNotEmpty(cache)) {
            return new JSONObject(JSONObject.parseObject(cache, LinkedHashMap.class));
        }
        return new JSONObject();

    }

    /**
     * 获取列表中的数据
     *
     * @param pageId
     */
    public static void getListCache(String pageId) {
        // Pops a single pending batch and merges it with the page's stored custom parameters;
        // cacheInvoiceList then drains any remaining batches itself once it holds the lock.
        String listCacheKey = "listsinvoice_" + pageId;
        String rpop = CacheHelper.rpop(listCacheKey);
        if (StringUtils.isNotEmpty(rpop)) {
            JSONObject json = JSON.parseObject(rpop);
            JSONArray invoiceArray = json.getJSONArray("invoiceArray");
            JSONArray attachArray = json.getJSONArray("attachArray");
            Map<String, Object> customParam = getCustomParam(pageId);
            cacheInvoiceList(pageId, customParam, invoiceArray, attachArray);
        }

    }

    /**
     * 删除列表中所有的缓存及数据
     *
     * @param pageId
     */
    public static void deleteListCache(String pageId) {

        // Drops every per-page list key, including the pending-batch list that cacheInvoiceList
        // reads, and then starts an asynchronous clean-up of the shared cache.
        CacheHelper.remove("listsinvoice_" + pageId);
        CacheHelper.remove("listscaner_" + pageId);
        CacheHelper.remove("lists_his_invoice_" + pageId);
        CacheHelper.remove("lists_his_attach_" + pageId);
        // 尝试删除缓存中的历史数据，这些数据未正常删除
        ThreadPools.executeOnceIncludeRequestContext("AsyncFpzsDeleteListCache", () -> CommonUtils.deleteCache(1000));
    }

    /**
     * 缓存发票的自定义参数
     *
     * @param plugin
     * @param content
     */
    public static void cacheCustomParam(AbstractFormPlugin plugin, String content) {
        // Stores the caller's text unchanged under the same key that the building overloads write.
        plugin.getPageCache().put(CAHCE_CUSTOM_PARAM, content);
    }

    /**
     * 缓存发票的自定义参数
     *
     * @param plugin
     * @return
     */
    public static JSONObject cacheCustomParam(AbstractFormPlugin plugin) {
        // Builds the parameters from the current form's show parameters.
        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        return cacheCustomParam(plugin, customParams);
    }

    /**
     * 缓存发票的自定义参数
     *
     * @param plugin
     * @param customParams
     * @return
     */
    public static JSONObject cacheCustomParam(AbstractFormPlugin plugin, Map<String, Object> customParams) {
        // Two sources: with an eventCode the parameters come from the cache entry that
        // createEventCode wrote; without one they come from the form parameters. Either way the
        // result is stored in the page cache and returned, except when the event code has expired.
        String jsonStr = SerializationUtils.toJsonString(customParams);
        logger.info("cacheCustomParam:" + jsonStr);
        JSONObject jsonObj = JSON.parseObject(jsonStr);
        String eventCode = jsonObj.getString("eventCode");
        RequestContext requestContext = RequestContext.get();
        if (StringUtils.isNotEmpty(eventCode)) {// 通过redis的key_value去获取自定义参数
            JSONObject json = new JSONObject();
            String body = CacheHelper.get("rim_event_code:" + eventCode);
            // An expired or unknown event code shows an error notification and returns an empty
            // object without writing the page cache.
            if (body == null) {
                plugin.getView()
                    .showErrorNotification(ResManager.loadKDString("eventCode已失效", "FpzsMainService_15",
                        "imc-rim-common", new Object[0]));
                return json;
            }
            JSONObject bodyJson = JSON.parseObject(body);
            // sourceSys falls back from the body's own value to the resolved resource and then to
            // the assistant's default source name.
            String resource = FpzsCommonService.getResource(bodyJson);// 来源系统

            json.put("resource", resource);
            String sourceSys = bodyJson.getString("sourceSys");
            if (StringUtils.isEmpty(sourceSys)) {
                sourceSys = resource;
            }
            if (StringUtils.isEmpty(sourceSys)) {
                sourceSys = FPZS_SOURCESYS;
            }
            json.put("sourceSys", sourceSys);
            json.put("billType", bodyJson.getString("billType"));// 单据类型或者应用编号
            json.put("billNo", bodyJson.getString("billNo"));// 单据编号
            json.put("billId", bodyJson.getString("billId"));// 费用id
            if (StringUtils.isNotEmpty(bodyJson.getString("multiTenant"))) {
                json.put("multiTenant", bodyJson.getString("multiTenant"));// 多税号信息
            }
            // pushType defaults to "socket" when the caller gives none.
            String pushType = bodyJson.getString("pushType");
            if (StringUtils.isEmpty(pushType)) {
                pushType = "socket";
            }
            json.put("pushType", pushType); // 数据推送方式
            json.put("showBillData", bodyJson.getString("showBillData")); // 单据详情数据展示方式
            // socket:socket无刷新 webapi:走api接口 control:自定义控件展现 blank:单据页面下打开发票助手 frame:当前页面打开发票助手
            json.put("linkKey", bodyJson.getString("linkKey")); // 数据推送成功后，js重定向的唯一标识
            json.put("closedCallBackUrl", bodyJson.getString("closedCallBackUrl"));// 发票助手关闭回调url

            json.put("openType", bodyJson.getString("openType"));// 打开窗口方式

            // 为了兼容发票助手原有操作
            json.put("indexPageId", bodyJson.getString("linkKey")); // 存储前面传过来的页面ID
            json.put("entityId", bodyJson.getString("billType"));

            json.put("viewPage", "");

            json.put("billTaxNo", bodyJson.getString("billTaxNo"));// 费用主体的税号用于获取税筹

            json.put("rim_user", bodyJson.get("rim_user")); // 获取rim_user的id
            
            json.put("openId", bodyJson.getString("openId"));
            json.put(InvoiceSaveConstant.OPERATE_USER_ID, bodyJson.getString(InvoiceSaveConstant.OPERATE_USER_ID));
            // An orgId below 1, including a missing one, falls back to the login organisation, and
            // the tax number is always derived from the final orgId.
            Long orgId = BigDecimalUtil.transDecimal(bodyJson.get("orgId")).longValue();
            if (orgId < 1) {// 表明没有获取到组织id的，用登录组织去取
                orgId = requestContext.getOrgId();

            }
            json.put("taxNo", TenantUtils.getTaxNoByOrgId(orgId)); // 获取登录组织对应的税号;
            json.put("orgId", orgId);
            json.put("org_id", orgId);
            if (StringUtils.isNotEmpty(bodyJson.getString("baseUrl"))) { // 撒点用的baseurl
                json.put("baseurl", bodyJson.getString("baseUrl"));
            }

            // 处理购销方信息
            VerifyService.convertBuyerInfo(bodyJson, json);
            VerifyService.convertSalerInfo(bodyJson, json);

            // Custom fields are applied last, first from the form parameters and then from the
            // event body, so the body wins on shared keys and either can overwrite fields set
            // above.
            addCustomFields(jsonObj, json);
            addCustomFields(bodyJson, json);
            logger.info("cacheCustomParam:" + json);
            // Each entry through an event code is recorded in the expense log with the full
            // parameter JSON.
            InvoiceLog.insertExpenseLog(ResManager.loadKDString("外部系统接入发票助手", "FpzsMainService_16", "imc-rim-common",
                new Object[0]), json.getString("billId"), json.getString("billNo"), json.toJSONString());
            plugin.getPageCache().put(CAHCE_CUSTOM_PARAM, json.toJSONString()); // 缓存自定义参数

            return json;
        }
        // Direct-entry branch: parameters come from the form itself and no event-code lookup
        // happens.
        JSONObject json = new JSONObject();

        String resource = FpzsCommonService.getResource(jsonObj);// 来源系统
        String fromMobile = jsonObj.getString("fromMobile");
        json.put("billType", jsonObj.getString("billType"));// 单据类型
        json.put("billNo", jsonObj.getString("billNo"));// 单据编号
        json.put("billId", jsonObj.getString("billId"));// 费用id
        json.put("closedCallBackUrl", jsonObj.getString("closedCallBackUrl"));// 发票助手关闭回调url

        json.put("openType", jsonObj.getString("openType"));// 打开窗口方式
        json.put("entityId", jsonObj.getString("entityId"));// 关联业务对象
        json.put("viewPage", jsonObj.getString("viewPage"));// 打开某分录的key

        json.put("linkKey", jsonObj.getString("linkKey")); // 数据推送成功后，js重定向的唯一标识
        json.put("showBillData", jsonObj.getString("showBillData")); // 是否展示费用数据

        json.put("resource", resource);// 表头的发票来源标识

        // A delete value of "2" is carried through only when it is exactly "2";
        // convertCustomParam2Business repeats the same rule.
        String userDelete = jsonObj.getString("delete");
        if ("2".equals(userDelete)) {// 限制发票助手的线上排查
            json.put("delete", "2");
        }
        // An empty sourceSys is replaced by the assistant's default source name.
        String sourceSys = jsonObj.getString("sourceSys");
        if (StringUtils.isEmpty(sourceSys)) {
            json.put("sourceSys", FPZS_SOURCESYS);
        } else {
            json.put("sourceSys", jsonObj.getString("sourceSys"));
        }
        String invoiceBox = jsonObj.getString("invoiceBox");
        if (StringUtils.isEmpty(sourceSys)) {
            json.put("invoiceBox", invoiceBox);
        }

        Long orgId = BigDecimalUtil.transDecimal(jsonObj.get("orgId")).longValue();
        if (orgId < 1) {// 表明没有获取到组织id的，用登录组织去取
            orgId = requestContext.getOrgId();
        }
        // In this branch the operate user is always the current request user, unlike the
        // event-code branch which takes it from the body.
        json.put(InvoiceSaveConstant.OPERATE_USER_ID, RequestContext.get().getUserId());
        json.put("orgId", orgId);
        json.put("org_id", orgId);
        // Bill and reimbursement user fields are copied only for the two expense resources; every
        // other source gets rim_user 0.
        if ("expense_mobile".equals(resource) || "expense_pc".equals(resource)) {
            json.put("rim_user", jsonObj.get("rim_user")); // 获取rim_user的id
            json.put("bill_user", jsonObj.getString("bill_user")); // 获取bill_user的id
            json.put("reimburser", jsonObj.get("reimburser")); // 获取reimburser的id
            json.put("reimburserName", jsonObj.get("reimburserName")); // 获取reimburserName
        } else {
            json.put("rim_user", 0L);
        }
        // openId is the MD5 of tenant id plus user id, the same formula createEventCode uses for a
        // resolved platform user.
        json.put("openId", MD5.md5Hex(requestContext.getTenantId() + requestContext.getUserId())); // 保存第一次进入的用户id
        JSONArray companyInfo = jsonObj.getJSONArray("companyInfo");
        json.put("companyInfo", companyInfo);

        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        // Explicit company info drives the buyer fields; otherwise, only when isOperation is true,
        // the buyer tax number and name come from the organisation's invoice configuration.
        if (companyInfo != null) {
            VerifyService.convertBuyerInfo(jsonObj, json);

        } else {
            boolean isOperation = jsonObj.getBooleanValue("isOperation");
            if (isOperation) {
                JSONObject invoiceCfg = InvoiceConfigUtils.getInvoiceConfig(orgId);

                if (invoiceCfg != null) {
                    json.put("buyer_tax_no", invoiceCfg.get("buyer_tax_no"));// 购方税号
                    json.put("buyer_name", invoiceCfg.get("buyer_name"));// 购方名称
                }
            }
        }
        VerifyService.convertSalerInfo(jsonObj, json);
        json.put("taxNo", taxNo);

        // An explicit fpzsPageId wins; otherwise the view's page id is used, except for mobile
        // entries with the config flag "1" and a billId, where an MD5 of orgId, resource,
        // entityId, billId and user id gives the same id every time that user reopens that bill.
        String fpzsPageId = jsonObj.getString("fpzsPageId");
        if (StringUtils.isEmpty(fpzsPageId)) {
            String sameIndexPageId = RimConfigUtils.getConfig("mobile_index_same_indexPageId");
            boolean flag = StringUtils.isNotBlank(jsonObj.getString("billId"));
            String pageId = plugin.getView().getPageId();
            if ("1".equals(fromMobile) && "1".equals(sameIndexPageId) && flag) {// 移动端指定pageid
                String md5Hex = MD5.md5Hex(json.getLong("orgId") + jsonObj.getString("resource")
                    + jsonObj.getString("entityId") + jsonObj.getString("billId") + requestContext.getUserId());
                if (StringUtils.isNotBlank(md5Hex)) {
                    pageId = md5Hex;
                    logger.info("存储固定的pageId:" + pageId);
                }
            }// 避免在同一个浏览器中打开相同页面
            json.put("indexPageId", pageId);// 存储前面传过来的页面ID
        } else {
            json.put("indexPageId", fpzsPageId);// 存储前面传过来的页面ID
        }
        // Only the form's customFields are merged in this branch.
        addCustomFields(jsonObj, json);
        logger.info("cacheCustomParam:" + json);
        logger.info("移动端首页pageId：{}", plugin.getView().getPageId());
        InvoiceLog.insertExpenseLog(ResManager.loadKDString("进入发票助手", "FpzsMainService_17", "imc-rim-common", new Object[0]),
            json.getString("billId"), json.getString("billNo"),
            json.toJSONString());
        // Stored as JSON text; getCustomParam and getBusinessParam read it back by pageId.
        plugin.getPageCache().put(CAHCE_CUSTOM_PARAM, json.toJSONString()); // 缓存自定义参数
        return json;
    }

    /**
     * Copies every key of a nested customFields object into the result; a missing object is
     * skipped and any failure, such as customFields not being an object, is ignored.
     */
    private static void addCustomFields(JSONObject json, JSONObject returnJson) {
        try {
            JSONObject customFields = json.getJSONObject("customFields");
            if (customFields != null) {
                returnJson.putAll(customFields);
            }
        } catch (Exception e) {

        }
    }

    public static Map<String, Object> getCustomParam(AbstractFormPlugin plugin) {
        return getCustomParam(plugin.getView().getPageId());
    }

    /**
     * Reads the page cache by pageId, so it works outside the form's own request; returns an empty
     * map when nothing was cached.
     */
    public static Map<String, Object> getCustomParam(String pageId) {
        IPageCache pageCache = new PageCache(pageId);
        String cache = pageCache.get(CAHCE_CUSTOM_PARAM);
        if (StringUtils.isNotEmpty(cache)) {
            return JSON.parseObject(cache);
        }
        return new HashMap<>(16);
    }

    /**
     * 获取发票助手-rest
     * 
     * @param pageId
     * @return
     */
    public static JSONObject getBusinessParam(String pageId, String collectType) {
        // Builds the task parameters for a collect type from the page's cached custom parameters;
        // the overseas tab adds recogType "2".
        JSONObject businessParam = new JSONObject();
        logger.info("移动端首页pageId2：" + pageId);
        PageCache cache = new PageCache(pageId);
        String jsonStr = new PageCache(pageId).get(CAHCE_CUSTOM_PARAM);
        // Read from the same page cache as the custom parameters.
        String tabSelect = cache.get("tabSelect");// 发票查验（取值 tab_company 取值 tab_person 取值 tab_oversea）
        businessParam.put("collect_type", collectType);
        if (!StringUtils.isEmpty(jsonStr)) {
            JSONObject paramObj = JSON.parseObject(jsonStr);
            convertCustomParam2Business(businessParam, paramObj);
        }
        if ("tab_oversea".equals(tabSelect)) {
            // tabSelect 的取值是 tab_company 、tab_person 、tab_oversea ，对应前台代码 company_invoice、personal_invoice 、
            // oversea_store
            businessParam.put("recogType", "2");
        }
        // collect_type : 任务服务中 暂时取值 2:影像智能任务 1 : pdf处理任务
        logger.info("发票助手业务参数：" + businessParam);
        return businessParam;
    }

    /**
     * Renames cached keys into task keys: orgId to org_id, taxNo to tax_no, rim_user defaulting to
     * 0, and resource taken from sourceSys when present, else from resource.
     */
    private static void convertCustomParam2Business(JSONObject businessParam, Map<String, Object> paramObj) {
        if (businessParam == null || paramObj == null) {
            return;
        }
        String sourceSys = (String)paramObj.get("sourceSys");
        businessParam.put("org_id", paramObj.get("orgId"));
        businessParam.put("tax_no", paramObj.get("taxNo"));
        Object rim_user = paramObj.get("rim_user");
        if (rim_user != null) {
            businessParam.put("rim_user", rim_user);
        } else {
            businessParam.put("rim_user", 0L);
        }
        String userDelete = (String)paramObj.get("delete");
        if ("2".equals(userDelete)) {// 限制发票助手的线上排查
            businessParam.put("delete", "2");
        }
        if (!StringUtils.isEmpty(sourceSys)) {
            businessParam.put("resource", sourceSys);// 来源 改为通过第三方登录的这个sourceSys，如果为空，则用resource
        } else {
            businessParam.put("resource", paramObj.get("resource"));// 来源
        }
        businessParam.put(InvoiceSaveConstant.OPERATE_USER_ID, paramObj.get(InvoiceSaveConstant.OPERATE_USER_ID));
    }

    /**
     * 获取发票助手-rest
     * 
     * @param customParams
     * @return
     */
    public static JSONObject getBusinessParam(Map<String, Object> customParams, String collectType) {
        // Same mapping as the pageId overload but from a supplied map, without the overseas tab
        // check.
        JSONObject businessParam = new JSONObject();
        convertCustomParam2Business(businessParam, customParams);
        businessParam.put("collect_type", collectType);
        logger.info("发票助手业务参数：" + businessParam);
        return businessParam;
    }

    /**
     * 获取操作列表
     *
     * @param billType
     * @param configKey
     * @param orgId
     * @return
     */
    public static JSONObject getOperateConfigMap(String billType, String configKey, Long orgId) {
        // Returns the operation configuration for a bill type: defaults with every operation "1"
        // when billType is empty or no configuration applies, an empty object when the chosen
        // configuration has no text under configKey, otherwise the parsed JSON.
        JSONObject configMap = new JSONObject();
        if (StringUtils.isEmpty(billType)) {
            return defaultOperateConfig(configKey, "1");
        }
        DynamicObject fpzsConfigObj = getConfigObj(billType, orgId);
        if (fpzsConfigObj != null) {
            String pcConfigStr = fpzsConfigObj.getString(configKey);// 获取相应的配置
            if (StringUtils.isNotEmpty(pcConfigStr)) {
                configMap = JSONObject.parseObject(pcConfigStr);
                // Configurations whose cv value is below 1, including those with none, have the
                // company-invoice operation turned off for pur_invoice.
                int cv = BigDecimalUtil.transDecimal(configMap.get("cv")).intValue();
                if (cv < 1) {
                    if ("pur_invoice".equals(billType)) {
                        configMap.put("operate_company_invoice", "0");
                    }
                }
            }
        } else { // 重置一下配置，设置一些默认值
            configMap = defaultOperateConfig(configKey, "1");
        }
        return configMap;
    }

    /**
     * Candidates are enabled configurations that are either public or list the organisation,
     * newest first; the highest getLevel score wins. A missing or non-positive orgId uses the
     * login organisation.
     */
    public static DynamicObject getConfigObj(String billType, Long orgId) {
        if (orgId == null || orgId <= 0) {
            orgId = RequestContext.get().getOrgId();
        }
        QFilter fpzsConfigFilter = new QFilter("status", "=", "1");
        QFilter scopeFilter =
            new QFilter("scope", "=", true).or("rim_fpzs_config_org.org", "=", orgId);
        String fields = PropertieUtil.getAllPropertiesSplitByComma("rim_fpzs_config", true);
        DynamicObject config = null;
        DynamicObject[] fpzsConfigObjs = BusinessDataServiceHelper.load("rim_fpzs_config", fields,
            new QFilter[] {fpzsConfigFilter, scopeFilter}, "modifydate desc");
        if (!ObjectUtils.isEmpty(fpzsConfigObjs)) {
            Integer level = 0;
            // The strict comparison keeps the first, most recently modified configuration on equal
            // scores; every getLevel result is at least 1, so a non-empty candidate list always
            // yields a configuration.
            for (DynamicObject obj : fpzsConfigObjs) {
                Integer templevel = getLevel(obj, billType, orgId);
                if (templevel > level) {
                    config = obj;
                    level = templevel;
                }
            }
        }
        if (config != null) {
            logger.info("配置id:{},number:{},billType:{},org:{}", config.get("id"), config.get("schema_number"),
                billType, orgId);
        }
        return config;
    }

    /**
     * 获取数据的权重
     *
     * @param object
     * @param paramBillType
     * @param paramOrg
     * @return
     */
    private static Integer getLevel(DynamicObject object, String paramBillType, Long paramOrg) {
        // Scores a configuration: organisation-specific ones (20 to 25) beat public ones (10 to
        // 15), which beat the rest (1 or 8). Within a group, listing the bill type beats "suitable
        // for other bills", which beats an empty bill list; e.g. a public config listing the bill
        // type scores 15 but an org config with no bill list scores 23.
        boolean scope = object.getBoolean("scope");
        String suitableBillTypes = object.getString("suitable_bill_types");
        DynamicObjectCollection billTypes = object.getDynamicObjectCollection("rim_fpzs_config_entry");
        DynamicObjectCollection orgs = object.getDynamicObjectCollection("rim_fpzs_config_org");
        Set<Long> orgSet = orgs.stream().map(s -> DynamicObjectUtil.getDynamicObjectLongValue(s.get("org")))
            .collect(Collectors.toSet());
        Set<String> billTypeSet =
            billTypes.stream().map(s -> s.getString("bill_number")).collect(Collectors.toSet());
        if (scope) {// 公开配置
            if (CollectionUtils.isEmpty(billTypeSet)) {
                return 13;
            }
            if (StringUtils.isNotEmpty(paramBillType) && billTypeSet.contains(paramBillType)) {// 包含配置
                return 15;
            }
            if ("1".equals(suitableBillTypes)) {// 适用于其他单据
                return 14;
            }
            return 10;
        }
        // 定制配置
        if (orgSet.contains(paramOrg)) {// 包含配置
            if (CollectionUtils.isEmpty(billTypeSet)) {
                return 23;
            }
            if (StringUtils.isNotEmpty(paramBillType) && billTypeSet.contains(paramBillType)) {// 包含配置
                return 25;
            }
            if ("1".equals(suitableBillTypes)) {// 适用于其他单据
                return 24;
            }
            return 20;
        }
        // 排除的配置
        // 在排除的单据类别中
        if (billTypeSet.contains(paramBillType)) {
            return 8;
        }
        return 1;
    }

    /**
     * 操作配置
     *
     * @param formPlugin
     * @param billType
     * @param tab
     * @param orgId
     * @param userId
     * @return
     */
    public static Boolean showOperateFpzs(AbstractFormPlugin formPlugin, String billType, String tab, Long orgId,
        Long userId) {
        // The tab suffix decides everything below, so an empty tab name is rejected with a
        // business exception.
        if (StringUtils.isEmpty(tab)) {
            throw new KDBizException(ResManager.loadKDString("FpzsMainService-showOperateFpzs不能传入空的tab页签名",
                "FpzsMainService_18", "imc-rim-common", new Object[0]));
        }
        // Always reads the PC configuration, falling back to defaults as described in
        // getOperateConfigMap.
        JSONObject pcConfigMap = getOperateConfigMap(billType, "pc_config_tag", orgId);
        IFormView view = formPlugin.getView();
        IDataModel model = view.getModel();

        String operateSuffix = "";// 发票、附件操作列表分开
        String[] defaultOperate = new String[0]; // 默认操作
        Boolean showTab = Boolean.TRUE; // 是否显示此tab选项
        String entityId = view.getEntityId();
        // Tab names are matched by suffix; invoice, attach and oversea tabs check tab permission
        // only when billType is set, while the contract tab always checks it. An unmatched suffix
        // keeps an empty operation list and ends in FALSE.
        if (tab.endsWith("invoice")) {// 发票tabkey
            defaultOperate = FpzsConstant.default_operate;
            String invoiceShowType = (String)pcConfigMap.get("pc_invoice");
            if (StringUtils.isNotEmpty(billType)) {
                showTab = getPermissionResult(invoiceShowType, "2V028XVEL=BE", entityId, orgId, userId);
            }
        } else if (tab.endsWith("attach")) {// 附件tabkey
            defaultOperate = FpzsConstant.default_attach_operate;
            operateSuffix = "_attach";
            String invoiceShowType = (String)pcConfigMap.get("pc_attach");
            if (StringUtils.isNotEmpty(billType)) {
                showTab = getPermissionResult(invoiceShowType, "2V02Q0K5CRVZ", entityId, orgId, userId);
            }
        } else if (tab.endsWith("oversea")) {// 海外发票tabkey
            defaultOperate = FpzsConstant.default_oversea_operate;
            String invoiceShowType = (String)pcConfigMap.get("pc_oversea");
            if (StringUtils.isNotEmpty(billType)) {
                showTab = getPermissionResult(invoiceShowType, "2V023RWTG3GO", entityId, orgId, userId);
            }
        } else if (tab.endsWith("contract")) {// 合同tabkey
            defaultOperate = FpzsConstant.default_contract_operate;
            operateSuffix = "_contract";
            String invoiceShowType = (String)pcConfigMap.get("pc_contract");
            showTab = getPermissionResult(invoiceShowType, "2V02J5HYVQMX", entityId, orgId, userId);
        }
        // A hidden tab returns before any entry rows are cleared or created.
        if (!showTab) {
            return showTab;
        }
        // Existing operation rows are cleared before rebuilding so repeated calls do not duplicate
        // them; the second entry is cleared only when the model returns it.
        model.deleteEntryData(OPERATE_ENTRY.concat(operateSuffix));
        DynamicObjectCollection entryEntity = model.getEntryEntity(OPERATE_ENTRY1);
        if (entryEntity != null) {
            model.deleteEntryData(OPERATE_ENTRY1);
        }
        int tabCount = 0;

        // Each default operation is checked on its own: a missing config value becomes "2",
        // meaning a permission check for that operation's permission item.
        for (String name : defaultOperate) {

            String showType = getShowType(pcConfigMap, name);
            String permItem = (String)FpzsConstant.createPermMap().get(name);
            Boolean showCurrentItem = getPermissionResult(showType, permItem, entityId, orgId, userId);
            if (!showCurrentItem) {
                // A denied attach upload is remembered in the page cache, and updateInvoiceGrid
                // then hides the per-row attach button.
                if ("operate_attach_upload".equals(name)) {
                    formPlugin.getPageCache().put("showAttachUpload", "false");
                }
                continue;
            }

            // Both upload operations configure the shared upload control; Excel import is enabled
            // only for show type "1", and "0" also hides the template download button.
            if ("operate_upload".equals(name) || "pc_oversea_file_upload".equals(name)) {
                CustomControl uploadControl = (CustomControl)formPlugin.getControl("custom_upload");
                String title = "";
                if ("operate_upload".equals(name)) {
                    title = FpzsConstant.getOperateTip(
                        ResManager.loadKDString(
                            "从电脑本地选择发票（增值税电子/纸质发票、火车汽车飞机票、定额发票等）上传，支持文件格式PDF、OFD、图片、EXCEL",
                            "FpzsMainService_19", "imc-rim-common", new Object[0]),
                        "operate_upload");
                } else {
                    title = FpzsConstant.getOperateTip(
                        ResManager.loadKDString("选取本地文件，支持上传图片、PDF格式的发票", "FpzsConstant_19",
                            "imc-rim-common", new Object[0]),
                        "pc_oversea_file_upload");
                }
                String excelImportType = getShowType(pcConfigMap, "operate_excel_import");
                ScannerService.initUpload(uploadControl, "1".equals(excelImportType), title, name);
                if ("0".equals(excelImportType)) {// 自定义的按钮
                    formPlugin.getView().setVisible(Boolean.FALSE, new String[] {"excel_download"});
                }
            }

            // Only permitted operations get a row, and each one is counted.
            showOperateInfo(view, name, operateSuffix);
            tabCount++;
        }
        // A visible tab with no permitted operation is reported as hidden.
        if (tabCount == 0) {// 没有配置可以操作的按钮
            return Boolean.FALSE;
        }
        return showTab;
    }

    /**
     * 检测权限结果
     *
     * @param configShowType
     * @param permItem
     * @param formId
     * @param orgId
     * @param userId
     * @return
     */
    public static Boolean getPermissionResult(String configShowType, String permItem, String formId, Long orgId,
        Long userId) {
        // "1" always shows; "2" or an empty value asks the permission service and shows only for a
        // positive result; any other value, such as "0", hides.
        if ("1".equals(configShowType)) {// 显示
            return Boolean.TRUE;
        } else if ("2".equals(configShowType) || StringUtils.isEmpty(configShowType)) {// 权限
            // 检测权限
            int checkPerm = PermissionServiceHelper.checkPermission(userId, orgId, "rim", formId, permItem);
            if (checkPerm <= 0) {// 没有权限
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Uses the request's organisation and user; the user id string must parse as a long.
     */
    public static Boolean getPermissionResult(String configShowType, String permItem, String formId) {
        RequestContext request = RequestContext.get();
        return getPermissionResult(configShowType, permItem, formId, request.getOrgId(),
            Long.parseLong(request.getUserId()));
    }

    /**
     * 设置每一个操作列表的参
     *
     * @param view
     * @param operateType
     */
    private static void showOperateInfo(IFormView view, String operateType, String operateSuffix) {
        // Adds one entry row for an operation and sets its icon, name and tooltip through the
        // client proxy on that row index. Operations whose name contains "oversea" use the second
        // entry with the "1" keys, e.g. pc_oversea_file_upload goes to operate_entry1 and
        // operate_type1.
        IDataModel model = view.getModel();
        ClientViewProxy client = (ClientViewProxy)view.getService(IClientViewProxy.class);
        int index = 0;
        String opreateName = FpzsConstant.getOperateName(operateType);
        Map<String, Object> pmap = new HashMap<>(2);
        Map<String, String> iconMap = FpzsConstant.createIconMap();
        Map<String, Object> operateIconPropMap = new HashMap<>(2);
        operateIconPropMap.put("bgik", iconMap.get(operateType));
        Map<String, Object> operateHoverPropMap = new HashMap<>(4);
        String operateIconKey = "operate_icon";
        String operateTypeKey = "operate_type_name";
        String methodKey = OPERATE_ENTRY.concat(operateSuffix);
        if (operateType.contains("oversea")) { // 海外发票操作列表方式一样，但是id不一样
            operateIconKey = "operate_icon1";
            operateTypeKey = "operate_type_name1";
            methodKey = OPERATE_ENTRY1.concat(operateSuffix);
            index = model.createNewEntryRow(OPERATE_ENTRY1.concat(operateSuffix));
            model.setValue(OPERATE_TYPE.concat("1").concat(operateSuffix), operateType, index);
        } else {
            index = model.createNewEntryRow(OPERATE_ENTRY.concat(operateSuffix));
            model.setValue(OPERATE_TYPE.concat(operateSuffix), operateType, index);
        }
        String tip = FpzsConstant.getOperateTips(operateType);
        Map<String, Object> tips = new HashMap<>(2);
        tips.put("type", "text");
        tips.put("content", new LocaleString(tip));
        operateHoverPropMap.put("tips", tips);
        operateHoverPropMap.put("text", opreateName);
        pmap.put(operateIconKey.concat(operateSuffix), operateIconPropMap);
        pmap.put(operateTypeKey.concat(operateSuffix), operateHoverPropMap);
        client.invokeControlMethod(methodKey, "setCustomProperties", index, pmap);
    }

    /**
     * 默认的操作列表配置
     *
     * @return
     */
    public static JSONObject defaultOperateConfig(String configKey, String showType) {
        // PC defaults are used when configKey is empty or contains "pc"; all default and attach
        // operations get showType, and then the fixed keys below are set, so they keep these
        // values whatever showType is.
        if (StringUtils.isEmpty(configKey) || configKey.contains("pc")) { // PC端配置参数
            JSONObject pcConfig = new JSONObject();
            for (int i = 0; i < FpzsConstant.default_operate.length; i++) {
                pcConfig.put(FpzsConstant.default_operate[i], showType);
            }
            pcConfig.put("operate_excel_import", showType);
            for (int i = 0; i < FpzsConstant.default_attach_operate.length; i++) {
                pcConfig.put(FpzsConstant.default_attach_operate[i], showType);
            }
            pcConfig.put("operate_company_invoice", "0"); // 默认关闭专票
            pcConfig.put("operate_person_invoice", "0");
            pcConfig.put("pc_oversea_company", "0"); // 默认关闭企业添加海外发票
            pcConfig.put("pc_invoice", "1");
            pcConfig.put("pc_oversea", "0");
            pcConfig.put("pc_contract", "1");
            pcConfig.put("pc_attach", "1");
            return pcConfig;
        } else {// 移动端配置参数
            // Mobile defaults: every mobile operation and both pocket entries get showType, and
            // all three mobile tabs are switched on.
            JSONObject mobileConfig = new JSONObject();
            for (int i = 0; i < FpzsConstant.default_mob_invoice_operate.length; i++) {
                mobileConfig.put(FpzsConstant.default_mob_invoice_operate[i], showType);
            }
            for (int i = 0; i < FpzsConstant.default_mob_attach_operate.length; i++) {
                mobileConfig.put(FpzsConstant.default_mob_attach_operate[i], showType);
            }
            for (int i = 0; i < FpzsConstant.default_mob_oversea_operate.length; i++) {
                mobileConfig.put(FpzsConstant.default_mob_oversea_operate[i], showType);
            }
            mobileConfig.put("mob_invoice_pocket", showType);
            mobileConfig.put("mob_attach_pocket", showType);
            mobileConfig.put("mobile_invoice", "1");
            mobileConfig.put("mobile_attach", "1");
            mobileConfig.put("mobile_oversea", "1");
            return mobileConfig;
        }

    }

    /**
     * 获取对应的显示内容
     *
     * @param typeObject
     * @param type
     * @return
     */
    private static String getShowType(Map<String, Object> typeObject, String type) {
        // A null map or empty value returns "2", which getPermissionResult turns into a permission
        // check.
        if (typeObject == null) {
            return "2";
        }
        String show = (String)typeObject.get(type);
        if (StringUtils.isEmpty(show)) {
            return "2";
        }
        return show;
    }

    /**
     * 设置发票缓存
     *
     * @param data
     */
    public static void setInvoiceDataCache(String pageId, String data) {
        // Expiry of 3600 is passed each time the merged invoices are written.
        CacheHelper.put(CACHE_INVOICE_DATA + pageId, data, 3600);

    }

    /**
     * 发票附件信息缓存
     *
     * @param data
     */
    public static void setAttachDataCache(String pageId, String data) {
        // Written with the same 3600 expiry as the invoice cache.
        CacheHelper.put(CACHE_ATTACH_DATA + pageId, data, 3600);
    }

    /**
     * 获取发票附件信息缓存
     *
     * @return
     */
    public static JSONArray getAttachDataCache(String pageId) {
        String cache = CacheHelper.get(CACHE_ATTACH_DATA + pageId);
        if (StringUtils.isNotEmpty(cache)) {
            // Returns an empty array, never null, when nothing is cached.
            return JSONArray.parseArray(cache);
        }
        return new JSONArray();
    }

    /**
     * 删除发票附件信息缓存
     *
     * @param pageId
     */
    public static void removeAttachDataCache(String pageId) {
        CacheHelper.remove(CACHE_ATTACH_DATA + pageId);
    }

    /**
     * 增量附件缓存
     *
     * @param attachArray
     */
    private static void cacheAttach(String pageId, JSONArray attachArray) {
        // Incremental merge by attachment id: cached ids are collected and only new ids from the
        // incoming array are appended. For example cached ids 1 and 2 plus incoming 2 and 3 give
        // 1, 2, 3.
        JSONArray result = new JSONArray();
        JSONArray attachDataCache = getAttachDataCache(pageId);
        List<Long> existIds = Lists.newArrayList();
        if (!attachDataCache.isEmpty()) {
            for (int k = 0; k < attachDataCache.size(); k++) {
                JSONObject attachCacheInfo = attachDataCache.getJSONObject(k);
                Long attachCacheId = attachCacheInfo.getLong("id");
                if (!existIds.contains(attachCacheId)) {
                    existIds.add(attachCacheId);
                }
            }

            for (int i = 0; i < attachArray.size(); i++) {// 发票附件名增量
                JSONObject attachInfo = attachArray.getJSONObject(i);
                Long attachId = attachInfo.getLong("id");
                if (!existIds.contains(attachId)) { // 新增的进行缓存处理
                    result.add(attachInfo);
                }
            }
            attachDataCache.addAll(result);
            setAttachDataCache(pageId, attachDataCache.toJSONString());
        } else {
            // With an empty cache the incoming array is written as-is, without checking for
            // duplicates inside it.
            setAttachDataCache(pageId, SerializationUtils.toJsonString(attachArray));
        }

    }

    /**
     * Serialises attachment merges per page with its own lock name; up to 30 attempts, after which
     * the attachments are neither cached nor queued.
     */
    public static void cacheAttachList(String pageId, String attachArrayStr) {
        try (DLock lock = DLock.create("cacheAttach" + pageId,
            ResManager.loadKDString("刷新卡片锁", "FpzsMainService_0", "imc-rim-common", new Object[0]))) {
            int times = 0;
            while (times < 30) {// 加锁
                times++;
                if (lock.tryLock(500)) {
                    try {
                        // Raising the counter past 30 ends the loop after this one successful
                        // merge.
                        times = 200;
                        cacheAttach(pageId, JSON.parseArray(attachArrayStr));
                        logger.info("发票助手缓存附件信息:{}", attachArrayStr);
                    } finally {
                        lock.unlock();
                    }
                }
            }
        }

    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * 获取查看发票的参数
     *
     * @param plugin
     * @return
     */
    public static Map<String, Object> getViewCustomParam(AbstractFormPlugin plugin) {
        return getViewCustomParam(plugin.getView().getPageId());
    }

    /**
     * 获取查看发票的参数
     *
     * @param pageId
     * @return
     */
    public static Map<String, Object> getViewCustomParam(String pageId) {
        // Same pattern as getCustomParam, but under the view-parameter key.
        IPageCache pageCache = new PageCache(pageId);
        String cache = pageCache.get(CAHCE_VIEW_CUSTOM_PARAM);
        if (StringUtils.isNotEmpty(cache)) {
            return JSON.parseObject(cache);
        }
        return new HashMap<>(16);
    }

    /**
     * 缓存查看发票自定义参数
     *
     * @param plugin
     * @return
     */
    public static JSONObject cacheViewCustomParam(AbstractFormPlugin plugin) {
        // Builds the view parameters from the form parameters and stores them under the view key.
        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        JSONObject viewCustomParam = getViewCustomParam(customParams);
        plugin.getPageCache().put(CAHCE_VIEW_CUSTOM_PARAM, viewCustomParam.toJSONString());
        return viewCustomParam;
    }

    /**
     * 查看发票的自定义参数
     *
     * @param customParams
     * @return
     */
    public static JSONObject getViewCustomParam(Map<String, Object> customParams) {

        // Two sources like cacheCustomParam, but an expired event code silently returns an empty
        // object, and nothing is written to any cache here.
        String jsonStr = SerializationUtils.toJsonString(customParams);
        JSONObject jsonObj = JSONObject.parseObject(jsonStr);
        String eventCode = jsonObj.getString("eventCode");
        JSONObject json = new JSONObject();
        if (StringUtils.isNotEmpty(eventCode)) {
            String body = CacheHelper.get("rim_event_code:" + eventCode);
            if (body == null) {
                return json;
            }
            JSONObject bodyJson = JSONObject.parseObject(body);
            String resource = FpzsCommonService.getResource(bodyJson);// 来源系统
            json.put("resource", resource);
            json.put("billType", bodyJson.getString("billType"));// 单据类型或者应用编号
            json.put("billNo", bodyJson.getString("billNo"));// 单据编号
            json.put("billId", bodyJson.getString("billId"));// 费用id
            json.put("pushType", bodyJson.getString("pushType")); // 数据推送方式
            // socket:socket无刷新 webapi:走api接口 control:自定义控件展现 blank:单据页面下打开发票助手 frame:当前页面打开发票助手
            json.put("linkKey", bodyJson.getString("linkKey")); // 数据推送成功后，js重定向的唯一标识
            json.put("entityId", bodyJson.getString("billType"));// 关联业务对象为了兼容发票助手的查看对象
            json.put("viewPage", bodyJson.getString("viewPage"));// 打开某分录的key
            json.put("billTaxNo", bodyJson.getString("billTaxNo"));// 费用主体的税号用于获取税筹

            json.put("closedCallBackUrl", bodyJson.getString("closedCallBackUrl"));// 发票助手关闭回调url
            json.put("openType", bodyJson.getString("openType"));// 打开窗口方式

            // Either key name is accepted for the serial-number list; serialNos wins when both are
            // present.
            JSONArray serialNos = bodyJson.getJSONArray("serialNos");
            if (serialNos == null) {
                serialNos = bodyJson.getJSONArray("serialList");
            }
            json.put("serialNos", serialNos);

            /**
             * 关联报销单的费用id， 统计关联费用id，防止本地删除费用数据库未同步
             */
            Object relevanceExpenseId = jsonObj.get("relevanceExpenseId");
            if (relevanceExpenseId instanceof String) {// 发票助手采集到的发票数据
                String[] relevanceExpenseIdArr = ((String)relevanceExpenseId).split(",");
                json.put("relevanceExpenseId",
                    Arrays.stream(relevanceExpenseIdArr).collect(Collectors.toList()));
            } else if (relevanceExpenseId instanceof JSONArray) {
                json.put("relevanceExpenseId", relevanceExpenseId);
            }

            // Same organisation fallback as the assistant parameters: a value below 1 uses the
            // login organisation.
            Long orgId = BigDecimalUtil.transDecimal(bodyJson.get("orgId")).longValue();
            if (orgId < 1) {// 表明没有获取到组织id的，用登录组织去取
                orgId = RequestContext.get().getOrgId();

            }
            json.put("orgId", orgId);
            json.put("org_id", orgId);
            // 处理购销方信息
            VerifyService.convertBuyerInfo(bodyJson, json);
            VerifyService.convertSalerInfo(bodyJson, json);

        } else {
            String resource = FpzsCommonService.getResource(jsonObj);// 来源系统
            json.put("resource", resource);
            json.put("billType", jsonObj.getString("billType"));// 单据类型
            json.put("billNo", jsonObj.getString("billNo"));// 单据编号
            json.put("billId", jsonObj.getString("billId"));// 费用id
            json.put("closedCallBackUrl", jsonObj.getString("closedCallBackUrl"));// 发票助手关闭回调url
            json.put("openType", jsonObj.getString("openType"));// 打开窗口方式

            // Falls back to expenseId when billId is empty.
            if (StringUtils.isEmpty(jsonObj.getString("billId"))) {// 要兼容旧的业务参数
                json.put("billId", jsonObj.getString("expenseId"));// 费用id
            }
            json.put("entityId", jsonObj.getString("entityId"));// 关联业务对象
            json.put("viewPage", jsonObj.getString("viewPage"));// 打开某分录的key
            Long orgId = BigDecimalUtil.transDecimal(jsonObj.get("orgId")).longValue();
            if (orgId < 1) {// 表明没有获取到组织id的，用登录组织去取
                orgId = RequestContext.get().getOrgId();

            }
            json.put("orgId", orgId);
            json.put("org_id", orgId);
            JSONArray serialNos = jsonObj.getJSONArray("serialNos");
            if (serialNos == null) {
                serialNos = jsonObj.getJSONArray("serialList");
            }
            json.put("serialNos", serialNos); // 查看发票详情的入参不限制重复
            /**
             * 关联报销单的费用id， 统计关联费用id，防止本地删除费用数据库未同步
             */
            Object relevanceExpenseId = jsonObj.get("relevanceExpenseId");
            if (relevanceExpenseId instanceof String) {// 发票助手采集到的发票数据
                String[] relevanceExpenseIdArr = ((String)relevanceExpenseId).split(",");
                json.put("relevanceExpenseId",
                    Arrays.stream(relevanceExpenseIdArr).collect(Collectors.toList()));
            } else if (relevanceExpenseId instanceof JSONArray) {
                json.put("relevanceExpenseId", relevanceExpenseId);
            }

            // 处理购销方信息
            VerifyService.convertBuyerInfo(jsonObj, json);
            VerifyService.convertSalerInfo(jsonObj, json);
        }
        logger.info("查看发票参数:{}", json);
        return json;

    }

    /**
     * 获取RIM_USER的id
     * 
     * @param param
     * @return
     */
    public static Long getRimUser(Map<String, Object> param) {
        // Returns 0 for a null map or a missing rim_user value.
        if (param == null) {
            return 0L;
        }
        Object rimUser = param.get("rim_user");
        if (rimUser != null) {
            return BigDecimalUtil.transDecimal(rimUser).longValue();
        }
        return 0L;
    }

    /**
     * 生成事件码
     *
     * @param json
     * @return
     */
    public static String createEventCode(JSONObject json) {
        // Prepares the parameters an outside system hands to the assistant and stores them under a
        // new random event code, which cacheCustomParam and getViewCustomParam read later.
        RequestContext context = RequestContext.get();
        json.put("UserName", context.getUserName());
        String extenduserId = json.getString("userId");
        String userType = json.getString("userType");
        String resource = json.getString("resource");
        Pair<String, String> userInfo = getUser(extenduserId, userType);
        Long rimUser = 0L;
        String openId = null;
        String userId = null;
        // When the given user is not a platform user, the openId is built from tenant, resource
        // and external id, a rim user is created only for a non-empty external id, and the operate
        // user is the request user.
        if (userInfo == null) {
            openId = MD5.md5Hex(context.getTenantId() + resource + extenduserId);
            if (!StringUtils.isEmpty(extenduserId)) {
                rimUser = RimUserService.createRimUser(extenduserId, resource, "third", openId, "");
            }
            userId = context.getUserId();
        } else {
            // A resolved platform user becomes the operate user and replaces UserName, and the
            // openId uses the same tenant-plus-user formula as cacheCustomParam.
            userId = userInfo.getLeft();
            json.put("UserName", userInfo.getRight());
            openId = MD5.md5Hex(context.getTenantId() + userId);
        }

        json.put("rim_user", rimUser); // 获取rim_user的id
        json.put("openId", openId);
        json.put(InvoiceSaveConstant.OPERATE_USER_ID, userId);

        // Organisation lookup goes by third-party org number, then by org number or bill tax
        // number, and finally falls back to the request organisation so later steps always see an
        // orgId.
        String thirdOrg = json.getString("thirdOrg");
        Long orgId = TenantUtils.getOrgByThirdOrgNo(thirdOrg); // 根据第三方id获取组织信息
        if (orgId <= 0) {
            orgId = TenantUtils.getOrgByNumberOrTaxNo(json.getString("orgNumber"), json.getString("billTaxNo"));
        }
        if (orgId > 0) {
            json.put("orgId", orgId);
        } else {
            json.put("orgId", context.getOrgId()); // 为了避免后续报错，给一个参数
        }
        String eventCode = UUID.randomUUIDZero();
        // 发票助手默认失效时间为1小时
        int timeout = BigDecimalUtil.transDecimal(RimConfigUtils.getConfig("event_code_timeout")).intValue();
        if (timeout < 1) {
            timeout = 3600;
        }
        CacheHelper.put("rim_event_code:" + eventCode, json.toJSONString(), timeout);
        return eventCode;
    }

    /**
     *
     * @param userId
     * @param userType
     *            1 number 2 userid 3 tel 4 e-mail
     *
     * @return
     */
    public static Pair<String, String> getUser(String userId, String userType) {
        // userType selects the lookup field: "1" number, "2" numeric id, "3" phone, "4" email. A
        // non-positive id or an unknown type throws MsgException with code "0001" or "0002"; an
        // empty argument or an unknown user returns null.
        if (StringUtils.isNotEmpty(userType) && StringUtils.isNotEmpty(userId)) {
            QFilter filter = null;
            if ("1".equals(userType)) {
                filter = new QFilter("number", "=", userId);
            } else if ("2".equals(userType)) {
                Long id = BigDecimalUtil.transDecimal(userId).longValue();
                if (id <= 0) {
                    throw new MsgException("0001",
                        ResManager.loadKDString("userId参数错误", "FpzsMainService_24", "imc-rim-common", new Object[0]));
                }
                filter = new QFilter("id", "=", id);
            } else if ("3".equals(userType)) {
                filter = new QFilter("phone", "=", userId);
            } else if ("4".equals(userType)) {
                filter = new QFilter("email", "=", userId);
            }
            if (filter == null) {
                throw new MsgException("0002",
                    ResManager.loadKDString("userType参数错误", "FpzsMainService_25", "imc-rim-common", new Object[0]));
            }
            DynamicObject receiverObj =
                BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,name", filter.toArray());
            if (receiverObj == null) {
                return null;
            }
            ILocaleString localeString = receiverObj.getLocaleString("name");
            String name = "";
            if (localeString != null) {
                name = localeString.getLocaleValue();
            }
            // Returns the user id as text with the localized name, or an empty name when none is
            // set.
            return Pair.of(String.valueOf(receiverObj.getLong("id")), name);
        }
        return null;
    }

    /**
     * 上传发票校验响应结果清除html_msg消息
     * 
     * @param returnData
     */
    public static void clearPushInvoiceHtmlMsg(JSONObject returnData) {

        // Strips display HTML from a push response in place: validateMessage_html from each
        // invoice and htmlMsg from each verify entry; failures are logged and never rethrown.
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        try {
            JSONArray invoiceData = returnData.getJSONArray("invoiceData");
            if (CollectionUtils.isEmpty(invoiceData)) {
                return;
            }
            for (int i = 0; i < invoiceData.size(); i++) {
                JSONObject invoice = invoiceData.getJSONObject(i);
                if (invoice == null) {
                    continue;
                }
                invoice.remove("validateMessage_html");// 去掉html的提示信息
                JSONArray verifyResult = invoice.getJSONArray("verifyResult");
                if (CollectionUtils.isEmpty(verifyResult)) {
                    continue;
                }
                JSONArray newVerifyResult = new JSONArray();
                for (int j = 0; j < verifyResult.size(); j++) {
                    JSONObject verify = verifyResult.getJSONObject(j);
                    newVerifyResult.add(verify);
                    if (verify == null) {
                        continue;
                    }
                    verify.remove("htmlMsg");
                }
                invoice.put("verifyResult", newVerifyResult);
            }
        } catch (Exception e) {
            logger.error("clearPushInvoiceHtmlMsg报错", e);
        }
    }

    /**
     * The key is the constant plus expenseId plus the trimmed entityId, or the trimmed resource
     * when entityId is empty; for example expenseId "E1" and entityId " bill " give the constant
     * followed by "E1bill".
     */
    public static String getPushInvoiceKey(String expenseId, String entityId, String resource) {
        if (StringUtils.isNotEmpty(entityId)) {
            return CAHCE_PUSH_INVOICE + expenseId + StringUtils.trimToEmpty(entityId);
        } else {
            return CAHCE_PUSH_INVOICE + expenseId + StringUtils.trimToEmpty(resource);
        }
    }

    /**
     * 缓存费控已经关联的发票
     *
     * @param expenseId
     * @param entityId
     * @param resource
     * @param serialNos
     */
    public static void cacheFpzsPushInvoices(String expenseId,
        String entityId, String resource, JSONArray serialNos) {
        // An empty serial list removes the entry instead of storing an empty array; otherwise it
        // is kept with an expiry of 3600 times 2.
        String key = getPushInvoiceKey(expenseId, entityId, resource);
        if (CollectionUtils.isEmpty(serialNos)) {
            CacheHelper.remove(key);
        } else {
            CacheHelper.put(key, serialNos.toJSONString(), 3600 * 2);
        }
    }

    /**
     * 获取发票的操作人，没有传入则获取当前用户
     * 
     * @param customParams
     * @return
     */
    public static Long getUserId(Map<String, Object> customParams) {
        // The map must not be null; an operate user id that comes out as 0 is replaced by the
        // current request user.
        Long userId = BigDecimalUtil.transDecimal(customParams.get(InvoiceSaveConstant.OPERATE_USER_ID)).longValue();
        if(userId == 0){
            userId = Long.valueOf(RequestContext.get().getUserId());
        }
        return userId;
    }

    /**
     * Appends nothing for null and the HTML-encoded text otherwise.
     */
    private static void textAppend(StringBuilder text, Object value) {
        if(value == null){
            text.append("");
        } else{
            text.append(DynamicObjectUtil.htmlEncode(value));
        }
    }

    /**
     * 加载附件类型
     *
     * @return List<ComboItem>
     */
    public static List<ComboItem> loadAttachType() {
        // Only enabled attachment types are listed; each item shows the type name and carries the
        // id as text, and rows without an id are skipped.
        QFilter filter = new QFilter("enable", "=", "1");
        DynamicObjectCollection collect =
            QueryServiceHelper.query("bdm_attach_type", "id,number,name,simplify_name,remark", filter.toArray());
        List<ComboItem> list = new ArrayList<>(collect.size());
        for (DynamicObject obj : collect) {
            Object id = obj.get("id");
            if(id != null){
                ComboItem itme = new ComboItem();
                itme.setCaption(new LocaleString(obj.getString("name")));
                itme.setValue(id.toString());
                list.add(itme);
            }
        }
        return list;
    }
}
