/*
 * Runs one uploaded file through recognition and checking on a worker thread and reports progress
 * to the page that uploaded it. A subclass supplies recognition(), and run() turns its errcode
 * into a file status. handle() receives each page's recognized items, tags telecom and education
 * invoices, and pushes invoices and attachments into the page's invoice cache. Per-file statuses
 * and failure causes are stored in two cache entries per page id, each a JSON map from file url to
 * value. They are written under a page-wide lock, and the static query and clear methods serve the
 * polling page.
 */
package kd.imc.rim.common.invoice.recognition;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.invoice.recognition.listener.IRecognitionListener;
import kd.imc.rim.common.invoice.recognition.listener.RecognitionListenerResult;
import kd.imc.rim.common.untrans.RimConstellationUntrans;
import kd.imc.rim.common.utils.CacheHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 扫描仪/移动端上传文件的异步识别查验任务：识别结果逐页推送到页面的发票缓存，
 * 文件的处理状态（waiting/success/fail）和失败原因缓存在页面下，供页面轮询。
 */
public abstract class RecognitionCheckParentTask implements Runnable, IRecognitionListener {

    private static final Log logger = LogFactory.getLog(RecognitionCheckParentTask.class);

    /**
     * Prefix of the cache key that holds the page's url-to-status map; the full key is this prefix
     * followed by the page id.
     */
    private static final String CACHE_FILE = "listscaner_";

    /**
     * Prefix of the cache key for the page's url-to-failure-cause map.
     */
    private static final String CACHE_CAUSE = "scaner_cause_";

    /**
     * Passed as the timeout to every CacheHelper.put in this class, so each status or cause write
     * renews the entry's lifetime.
     */
    private static final int CACHE_TIME_OUT = 3600;

    /**
     * One of three values stored per url: a file starts as waiting in the constructor and run()
     * moves it to success or fail.
     */
    public static final String STATUS_WAITING = "waiting";

    public static final String STATUS_SUCCESS = "success";

    public static final String STATUS_FAIL = "fail";

    /**
     * 通讯费类商品（税收分类简称）
     */
    private static final List<String> TELECOM_GOODS = Arrays.asList(RimConstellationUntrans.RecognitionCheckParentTask_100,
            RimConstellationUntrans.RecognitionCheckParentTask_101, RimConstellationUntrans.RecognitionCheckParentTask_102,
            RimConstellationUntrans.RecognitionCheckParentTask_103, RimConstellationUntrans.RecognitionCheckParentTask_104,
            RimConstellationUntrans.RecognitionCheckParentTask_105, RimConstellationUntrans.RecognitionCheckParentTask_106,
            RimConstellationUntrans.RecognitionCheckParentTask_107, RimConstellationUntrans.RecognitionCheckParentTask_108,
            RimConstellationUntrans.RecognitionCheckParentTask_109, RimConstellationUntrans.RecognitionCheckParentTask_110);

    /**
     * 保教费类商品
     */
    private static final List<String> EDUCATION_GOODS = Arrays.asList(RimConstellationUntrans.RecognitionCheckParentTask_111,
            RimConstellationUntrans.RecognitionCheckParentTask_112);

    /**
     * Request context captured on the submitting thread and installed on the worker thread at the
     * start of run().
     */
    protected final RequestContext ctx;

    protected final String source;

    protected final String pageId;

    /**
     * Never null: a null argument becomes an empty object, so subclasses can copy it without
     * checks.
     */
    protected final JSONObject businessParam;

    /**
     * Passed through unchanged to FpzsMainService.cacheInvoiceList with each page's items.
     */
    protected final Map<String, Object> customParam;

    /**
     * The file's address, used as the key in both cached maps, so two uploads with the same url
     * share one status entry.
     */
    protected final String url;

    protected final String fileName;

    protected RecognitionCheckParentTask(RequestContext ctx, String source, String pageId, JSONObject businessParam,
            Map<String, Object> customParam, String url, String fileName) {
        this.ctx = ctx;
        this.source = source;
        this.pageId = pageId;
        this.businessParam = businessParam == null ? new JSONObject() : businessParam;
        this.customParam = customParam;
        this.url = url;
        this.fileName = fileName;
        // The page starts polling as soon as the task is queued, so the file is registered before
        // the task runs.
        putFileStatus(pageId, url, STATUS_WAITING, null);
    }

    /**
     * 识别查验文件，返回识别查验结果（errcode、description、data）
     */
    protected abstract JSONObject recognition();

    @Override
    public void run() {
        // The worker thread does not have the caller's context, so it is copied first and the
        // recognition and save calls below run under the submitting request's context.
        RequestContext.copyAndSet(ctx);
        logger.info("{}识别查验开始:{},{}", source, pageId, fileName);
        try {
            JSONObject result = recognition();
            // Only errcode "0000" counts as success. A null result stores a localized generic
            // failure text as the cause, and any other code stores the result's description.
            if (result != null && "0000".equals(result.getString("errcode"))) {
                putFileStatus(pageId, url, STATUS_SUCCESS, null);
            } else {
                String cause = result == null ? ResManager.loadKDString("处理失败", "RecognitionCheckParentTask_0", "imc-rim-common")
                        : result.getString("description");
                putFileStatus(pageId, url, STATUS_FAIL, cause);
            }
        } catch (Throwable t) {
            // Catching Throwable rather than only Exception means an error never leaves the file
            // as waiting. The cause is the throwable's message; if that is null, it is stored as
            // an empty string.
            logger.error("识别查验失败:" + fileName, t);
            putFileStatus(pageId, url, STATUS_FAIL, t.getMessage());
        }
    }

    /**
     * 每页识别结果：发票归类后放入页面的发票缓存，附件放入附件缓存
     */
    @Override
    public void handle(RecognitionListenerResult result) {
        JSONArray recognitionInvoice = result.getRecognitionInvoice();
        // A null or empty page changes neither cache, and no classification runs.
        if (recognitionInvoice == null || recognitionInvoice.isEmpty()) {
            return;
        }
        JSONArray invoiceArray = new JSONArray();
        JSONArray attachArray = new JSONArray();
        for (int i = 0; i < recognitionInvoice.size(); i++) {
            JSONObject item = recognitionInvoice.getJSONObject(i);
            // Attachments come as stored attachment rows; invoices carry their type.
            if (StringUtils.isNotEmpty(item.getString("invoiceType"))) {
                invoiceArray.add(item);
            } else {
                attachArray.add(item);
            }
        }
        // Classification runs before caching, so the cached invoices already carry
        // invoiceClassName.
        classOfInvoice(invoiceArray);
        Pair<JSONObject, Boolean> cacheResult = FpzsMainService.cacheInvoiceList(pageId, customParam, invoiceArray, attachArray);
        // A TRUE right-hand value from cacheInvoiceList sets a page flag under pageId +
        // "scannerProcessRepeat". A false or null result leaves any earlier flag in place.
        if (cacheResult != null && Boolean.TRUE.equals(cacheResult.getRight())) {
            CacheHelper.put(pageId + "scannerProcessRepeat", "true", CACHE_TIME_OUT);
        }
    }

    /**
     * 按商品名称给已入库的发票加上默认标签：电信服务类为通讯费，幼儿园保教费为保教费
     */
    public static void classOfInvoice(JSONArray invoiceArray) {
        if (invoiceArray == null || invoiceArray.isEmpty()) {
            return;
        }
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject invoice = invoiceArray.getJSONObject(i);
            // Only invoices with a serialNo can be matched to a stored rim_invoice row. Invoices
            // without one are skipped, as are those whose goods match no class or whose class has
            // no default id.
            if (invoice == null || StringUtils.isEmpty(invoice.getString("serialNo"))) {
                continue;
            }
            String className = getClassNameByGoods(invoice.getJSONArray("items"));
            if (className == null) {
                continue;
            }
            Long classId = InvoiceClassService.getInstance().getDefaultClassId(className);
            if (classId == null) {
                continue;
            }
            // Loads only id and mul_class of the invoice with this serial number; if no row is
            // found, the invoice is skipped.
            DynamicObject main = BusinessDataServiceHelper.loadSingle("rim_invoice", "id,mul_class",
                    new QFilter[]{new QFilter("serial_no", "=", invoice.getString("serialNo"))});
            if (main == null) {
                continue;
            }
            DynamicObjectCollection mulClass = main.getDynamicObjectCollection("mul_class");
            // Invoices that already carry a tag keep it; only untagged ones are classified.
            if (!mulClass.isEmpty()) {
                continue;
            }
            // Adds one class reference, saves the row, and only then marks the JSON, so
            // invoiceClassName appears only on invoices that were actually tagged.
            mulClass.addNew().set("fbasedataid_id", classId);
            SaveServiceHelper.save(new DynamicObject[]{main});
            invoice.put("invoiceClassName", className);
        }
    }

    /**
     * Scans the items in order and returns the first class found, matching by substring, and
     * within one item telecom terms are tried before education terms. For example, with items
     * whose goodsName is empty, then one containing an education term, then one containing a
     * telecom term, the result is the education class from the second item.
     */
    private static String getClassNameByGoods(JSONArray items) {
        if (items == null) {
            return null;
        }
        for (int i = 0; i < items.size(); i++) {
            String goodsName = items.getJSONObject(i).getString("goodsName");
            if (StringUtils.isEmpty(goodsName)) {
                continue;
            }
            for (String telecom : TELECOM_GOODS) {
                if (goodsName.contains(telecom)) {
                    return InvoiceClassService.CLASS_TELECOM;
                }
            }
            for (String education : EDUCATION_GOODS) {
                if (goodsName.contains(education)) {
                    return InvoiceClassService.CLASS_EDUCATION;
                }
            }
        }
        return null;
    }

    /**
     * 页面上传文件的处理状态：key 为文件地址，value 为 waiting/success/fail
     */
    public static JSONObject queryCacheFile(String pageId) {
        // Returns null, not an empty map, when the page has no entry or the entry is empty.
        String cache = CacheHelper.get(CACHE_FILE + pageId);
        return StringUtils.isEmpty(cache) ? null : JSONObject.parseObject(cache);
    }

    /**
     * 页面上传文件的失败原因：key 为文件地址
     */
    public static JSONObject queryCacheCause(String pageId) {
        String cache = CacheHelper.get(CACHE_CAUSE + pageId);
        return StringUtils.isEmpty(cache) ? null : JSONObject.parseObject(cache);
    }

    /**
     * 清除页面的文件状态和失败原因
     */
    public static void clearCacheFile(String pageId) {
        // Removes both maps; the scannerProcessRepeat flag set in handle is left untouched.
        CacheHelper.remove(CACHE_FILE + pageId);
        CacheHelper.remove(CACHE_CAUSE + pageId);
    }

    /**
     * Reads, updates and writes back the page's map while holding the lock, so two files finishing
     * together cannot both read the old map and lose one status. For example, starting from {u1:
     * waiting, u2: waiting}, u1 succeeding gives {u1: success, u2: waiting}. Causes are only added
     * on fail, so a later success for the same url leaves its old cause in the cause map.
     */
    private static void putFileStatus(String pageId, String url, String status, String cause) {
        // Several files of one page finish concurrently, so the page's status map is updated under
        // a lock.
        try (DLock lock = DLock.create("rim_scanner_file_" + pageId)) {
            lock.lock();
            try {
                JSONObject files = queryCacheFile(pageId);
                if (files == null) {
                    files = new JSONObject();
                }
                files.put(url, status);
                CacheHelper.put(CACHE_FILE + pageId, files.toJSONString(), CACHE_TIME_OUT);
                if (STATUS_FAIL.equals(status)) {
                    JSONObject causes = queryCacheCause(pageId);
                    if (causes == null) {
                        causes = new JSONObject();
                    }
                    causes.put(url, StringUtils.defaultString(cause));
                    CacheHelper.put(CACHE_CAUSE + pageId, causes.toJSONString(), CACHE_TIME_OUT);
                }
            } finally {
                // Unlocking in finally releases the lock even if a cache call throws;
                // try-with-resources then closes it.
                lock.unlock();
            }
        }
    }
}
